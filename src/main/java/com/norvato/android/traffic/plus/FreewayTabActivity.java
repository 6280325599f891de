/*
 * Shows freeway traffic in two tabs, a list fragment and a map fragment, inside a FragmentTabHost,
 * with header, content and footer regions sized from screen fractions, an ad web view, a close
 * button and a prediction button. Switching tabs logs an analytics event and swaps the tab
 * backgrounds and text colours. The prediction button and the public loadRoute method each show a
 * spinner, fetch data through FreewayTrafficApi on a new thread, and post a result code to the
 * main-thread handler. The handler opens FreewayActivity on code 0, shows a network error toast on
 * 1, or opens the travel-time prediction screen on 2. The spinner field is replaced by each load,
 * so each task keeps its own copy and dismisses that one when it finishes.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.freeway.BitmapUtils;
import app.freeway.FreewayIconFragment;
import app.freeway.FreewayMapFragment;
import traffic.web.AdWebLoader;
import traffic.web.PrefStore;
import traffic.web.ViewSizer;

/**
 * Deprecation warnings are suppressed for the whole class, which uses ProgressDialog, the
 * no-argument Handler constructor and getDefaultDisplay.
 */
@SuppressWarnings("deprecation")
public class FreewayTabActivity extends FragmentActivity
{
    /**
     * Filled once in onCreate; every pixel size below is derived from its width and height.
     */
    DisplayMetrics displayMetrics;
    private FragmentTabHost tabHost;
    /**
     * Points at the most recent spinner; each load overwrites it before starting its thread.
     */
    private ProgressDialog progressDialog;
    boolean debug = true;
    private Tracker tracker;
    /**
     * Used both as the analytics screen name and as the category of every event this activity
     * sends.
     */
    private String screenName = "國快道路況";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freewaytab);

        if (debug) {
            Log.d("FreewayTabActivity", "onCreate");
        }

        // Get tracker.
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.d("FreewayTabActivity", "Analytics, sent screen name: " + screenName);

        displayMetrics = new DisplayMetrics();
        // Example: on a 1080×1920 screen, widthPixels is 1080 and heightPixels is 1920, the
        // numbers used in the examples below.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SpannableStringBuilder tab1Title = new SpannableStringBuilder("列表");
        SpannableStringBuilder tab2Title = new SpannableStringBuilder("地圖");

        // AbsoluteSizeSpan(int) takes pixels, not sp, and the range 0..2 covers both characters of
        // each two-character title.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(23);
        tab1Title.setSpan(absoluteSizeSpan, 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tab2Title.setSpan(absoluteSizeSpan, 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        //Set up fragment tab host
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; fragments for the tabs are placed into the container
        // realtabcontent.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tab1 title and icon
        View tab1View = layoutInflater.inflate(R.layout.tabhost_indicator, null);
        final TextView tab1TextView = (TextView) tab1View.findViewById(R.id.tab_indicator_title);
        tab1TextView.setText("列表");
        tab1TextView.setTextColor(Color.WHITE);

        ImageView tab1_img = (ImageView) tab1View.findViewById(R.id.tab_indicator_img);
        tab1_img.setImageResource(R.drawable.list_icon);
        tab1_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Icons are square at one seventeenth of the screen height, e.g. 1920 / 17 = 112 px with
        // integer division.
        ViewSizer.setSize(tab1_img, displayMetrics.heightPixels / 17, displayMetrics.heightPixels / 17);

        // The tags "icon" and "map" are the ids the change listener compares, and the order of
        // addTab makes the list tab child 0 and the map tab child 1.
        tabHost.addTab(tabHost.newTabSpec("icon").setIndicator(tab1View), FreewayIconFragment.class, null);

        // Tab2 title and icon
        View tab2View = layoutInflater.inflate(R.layout.tabhost_indicator, null);
        final TextView tab2TextView = (TextView) tab2View.findViewById(R.id.tab_indicator_title);
        tab2TextView.setText("地圖");
        tab2TextView.setTextColor(Color.GRAY);

        ImageView tab2_img = (ImageView) tab2View.findViewById(R.id.tab_indicator_img);
        tab2_img.setImageResource(R.drawable.map_icon);
        tab2_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ViewSizer.setSize(tab2_img, displayMetrics.heightPixels / 17, displayMetrics.heightPixels / 17);

        tabHost.addTab(tabHost.newTabSpec("map").setIndicator(tab2View), FreewayMapFragment.class, null);

        // freewaytab2 marks the selected tab and freewaytab1 the other, so this initial state
        // matches the list tab being selected, the same as the listener's "icon" branch.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.freewaytab2);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.freewaytab1);
        // Each tab is one thirteenth of the screen height, e.g. 1920 / 13 = 147 px.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = displayMetrics.heightPixels/13;
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = displayMetrics.heightPixels/13;

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // Any id other than "icon" takes the map branch; only the two ids added above
                // exist.
                if (tabId.equals("icon")) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("列表").build());

                    tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.freewaytab2);
                    tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.freewaytab1);
                    tab1TextView.setTextColor(Color.WHITE);
                    tab2TextView.setTextColor(Color.GRAY);
                } else {
                    tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("地圖").build());

                    tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.freewaytab2);
                    tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.freewaytab1);
                    tab1TextView.setTextColor(Color.GRAY);
                    tab2TextView.setTextColor(Color.WHITE);
                }
            }
        });

        RelativeLayout mainLayout1 = (RelativeLayout) findViewById(R.id.freewaymain_layout1);
        double mainSize1[] = {1, 0.12};
        double marginSize1[] = {0.005, 0.001, 0.005, 0.001}; //left top right bottom
        // The fractions line up: layout 1 is 0.12 of the height and layout 3 is 0.08, which equal
        // layout 2's top and bottom margins, so layout 2 sits between them.
        BitmapUtils.applyPercentLayout(mainLayout1, displayMetrics.widthPixels, displayMetrics.heightPixels,
                mainSize1, marginSize1);

        RelativeLayout mainLayout2 = (RelativeLayout) findViewById(R.id.freewaymain_layout2);
        double mainSize2[] = {1,1};
        double marginSize2[] = {0.005, 0.12, 0.005, 0.08};
        BitmapUtils.applyPercentLayout(mainLayout2, displayMetrics.widthPixels, displayMetrics.heightPixels,
                mainSize2, marginSize2);

        RelativeLayout mainLayout3 = (RelativeLayout) findViewById(R.id.freewaymain_layout3);
        double mainSize3[] = {1, 0.08};
        double marginSize3[] = {0.005, 0.001, 0.005, 0.001};
        // Only this footer region gets ALIGN_PARENT_BOTTOM, which pins it to the bottom of its
        // parent.
        BitmapUtils.applyPercentLayoutWithRule(mainLayout3, displayMetrics.widthPixels, displayMetrics.heightPixels,
                mainSize3, marginSize3, RelativeLayout.ALIGN_PARENT_BOTTOM);

        WebView AdWebView = (WebView) findViewById(R.id.AdWebViewFreewayMain);
        AdWebLoader.loadFreewayAd(AdWebView);
        AdWebLoader.context = this;

        Button closeButton = (Button) findViewById(R.id.button_freewayMainTitle);
        ViewGroup.LayoutParams buttonCloseParam = closeButton.getLayoutParams();
        // Example: 1080 × 0.154 = 166.32, truncated to 166 px wide, and 1080 × 0.130 = 140.4,
        // truncated to 140 px high; both sides scale with the width only.
        buttonCloseParam.width = (int) (displayMetrics.widthPixels * 0.154);
        buttonCloseParam.height = (int) (displayMetrics.widthPixels * 0.130);
        closeButton.setLayoutParams(buttonCloseParam);
        closeButton.setOnClickListener(new CloseClickListener());

        Button predictButton = (Button) findViewById(R.id.button_freewayMain2);
        // Example: 1080 × 0.27 = 291.6 → 291 px wide and 1080 × 0.13 = 140.4 → 140 px high.
        RelativeLayout.LayoutParams buttonParam2 = new RelativeLayout.LayoutParams((int) (displayMetrics.widthPixels * 0.27), (int) (displayMetrics.widthPixels * 0.13));
        buttonParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParam2.addRule(RelativeLayout.CENTER_IN_PARENT); //垂直置中
        predictButton.setLayoutParams(buttonParam2);
        predictButton.setOnClickListener(new PredictClickListener());

        // LoadRouteTask reads PrefStore through isPrivacyAgreement and getUuid, so it is
        // initialized here, before any route load can start from this activity.
        PrefStore.init(this);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Codes other than 0, 1 and 2 are ignored.
            switch (msg.what) {
                case 0:
                    // go to FreewayActivity
                    openFreewayActivity();
                    break;
                case 1:
                    Toast.makeText(FreewayTabActivity.this, "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // 預測行車時間
                    Intent activityIntent = new Intent();
                    activityIntent.setClass(FreewayTabActivity.this, FreewayPredictTravelTimeMainActivity.class);
                    // Request code 2, distinct from the 1 used for FreewayActivity.
                    FreewayTabActivity.this.startActivityForResult(activityIntent, 2);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection; it does not wait for or guarantee one.
        System.gc();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivity =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the null check
        // turns into false.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.isAvailable()) {
            return true;
        }
        return false;
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class PredictClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The event is sent before the network check, so a tap is counted even when offline.
            tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("預測旅行時間").build());

            if (isNetworkConnected()) {
                progressDialog = new ProgressDialog(FreewayTabActivity.this);
                progressDialog.setMessage("載入資料...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                loadAllDataAsync();
            } else {
                Toast.makeText(FreewayTabActivity.this, "網路連線有問題\n請重新檢查是否連線至網路!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadAllDataAsync() {
        // Each call starts a separate thread, and each thread carries the dialog that was current
        // when its task was built.
        new Thread(new FetchDataTask()).start();
    }

    class FetchDataTask implements Runnable {
        /**
         * This initializer runs when loadAllDataAsync builds the task, right after onClick assigns
         * a new spinner, so the task dismisses that spinner even if a later tap replaces the
         * field.
         */
        private final ProgressDialog dialog = progressDialog;

        @Override
        public void run() {
            // The default code is 0. If either load throws, the network error code 1 is sent.
            Message m = new Message();
            m.what = 0;
            try {
                // Gives the new thread its own Looper; since every task runs on a fresh thread,
                // prepare is called once per thread.
                Looper.prepare();
                FreewayTrafficApi.loadFreewayInfo();

                //load predict central date
                FreewayTrafficApi.loadPredictDates();

                // errorFlag 1 is kept and shows the toast; any other value becomes 2 and opens the
                // prediction screen, e.g. errorFlag 0 gives 2.
                m.what = FreewayTrafficApi.errorFlag;
                if (m.what != 1)
                    m.what = 2;
            } catch (Exception e) {
                e.printStackTrace();
                m.what = 1;
            } finally {
                // In finally, so the handler gets a code and the spinner closes both after success
                // and after an exception.
                handler.sendMessage(m);
                dialog.dismiss();
            }
        }
    }

    private void openFreewayActivity() {
        Intent activityIntent = new Intent();
        activityIntent.setClass(FreewayTabActivity.this, FreewayActivity.class);
        // Request code 1, distinct from the prediction screen's 2.
        FreewayTabActivity.this.startActivityForResult(activityIntent, 1);
    }

    /**
     * The area, icon and spinner are copied into each task, so every thread keeps the values
     * from its own call.
     */
    private void loadRouteAsync(int areaIndex, int areaIcon) {
        final ProgressDialog dialog = progressDialog;

        class LoadRouteTask implements Runnable {

            private int areaIcon;
            private int areaIndex;

            LoadRouteTask(int areaIndex, int areaIcon) {
                this.areaIndex = areaIndex;
                this.areaIcon = areaIcon;
            }

            @Override
            public void run() {
                Message m = new Message();
                m.what = 0;
                try {
                    Looper.prepare();
                    // Set on every run, also for an area already loaded, so these statics name the
                    // area of the route task that ran last.
                    FreewayTrafficApi.areaIndex = areaIndex;
                    FreewayTrafficApi.areaIcon = areaIcon;
                    // routeInfos is checked by area. A known area skips the download, records 1 in
                    // reloadNow and sends code 0. A new area is downloaded, records 0, and
                    // sends errorFlag.
                    if (!FreewayTrafficApi.routeInfos.containsKey(areaIndex)) {
                        // Without privacy agreement all three arguments are empty; with it the
                        // UUID is sent, and coordinates only when a fix exists; "" + turns each
                        // value into a string.
                        if (PrefStore.isPrivacyAgreement()) {
                            if (LocationTracker.lastFix != null) {
                                FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
                            } else {
                                FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), "", "");
                            }
                        } else {
                            FreewayTrafficApi.loadFreewayData("","","");
                        }

                        FreewayTrafficApi.reloadNow.put(areaIndex, 0);
                        // The code is taken from errorFlag as it is, so here 2 opens the
                        // prediction screen, unlike FetchDataTask, which maps every value other
                        // than 1 to 2.
                        m.what = FreewayTrafficApi.errorFlag;
                    } else {
                        FreewayTrafficApi.reloadNow.put(areaIndex, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    m.what = 1;
                } finally {
                    // A known area leaves the code at 0, so it goes straight to FreewayActivity.
                    handler.sendMessage(m);
                    dialog.dismiss();
                }
            }
        }

        new Thread(new LoadRouteTask(areaIndex, areaIcon)).start();
    }

    /**
     * Creates a new spinner per call and starts a thread only when a network is connected;
     * otherwise it only shows a toast.
     */
    public void loadRoute(int areaIndex, int areaIcon) {
        if (isNetworkConnected()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("載入資料...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();

            loadRouteAsync(areaIndex, areaIcon);
        } else {
            Toast.makeText(this, "網路連線有問題\n請重新檢查是否連線至網路!", Toast.LENGTH_LONG).show();
        }
    }
}
