/*
 * Shows a speed list for one subscribed road, keeps it current from SubscribeApi on a background
 * loop, and marks the entry nearest the user. A worker thread sleeps for the chosen interval or
 * until it is interrupted. It then calls fetchFusionInfo or fetchSpeedInfo, depending on the
 * account, and posts message 257 so updateHandler redraws through refreshView on the main thread.
 * Callers ask for an immediate fetch by setting refreshNow and interrupting the thread; running
 * and autoRefreshOff stop or pause the loop. onCreate points LocationTracker's static fields at
 * this screen's list, adapter and coordinates, and onDestroy clears them again. Settings, location
 * settings and the map are started for results with request codes 3, 4 and 5.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.RefreshSet;
import com.norvato.android.traffic.plus.TrafficMainActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.freeway.BitmapUtils;
import app.torrotia.RoadAdapter;

import traffic.web.AdWebLoader;
import traffic.web.PrefStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity whose static autoFollow and needsTimeCheck flags are shared by every instance and read
 * by other classes; the remaining state belongs to one screen.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SubscribeListInfo extends Activity
{
    /**
     * Created anew on each route-button press; dismissed by updateHandler when that fetch
     * finishes, or in onDestroy.
     */
    private ProgressDialog loadingDialog;
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * Set in onCreate and used again in onResume, which relies on onCreate having run first.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Refresh periods in milliseconds: 5, 10, 20 and 30 minutes. The index is
     * PrefStore.getSubscribeCycle(), so a stored cycle must be 0 to 3; for example, cycle 2 gives
     * 1200000 ms.
     */
    private static final int[] REFRESH_INTERVALS = new int[]{300000, 600000, 1200000, 1800000};
    ImageView gpsIcon;
    WebView adWebView;
    RoadAdapter adapter;
    boolean analyticsLogging = false;
    /**
     * While true and a location fix exists, refreshView scrolls the list to the nearest entry and
     * marks it.
     */
    public static boolean autoFollow = true;
    RelativeLayout bottomLayout;
    Bitmap iconBitmap;
    ListView listView;
    ImageButton mapButton;
    DisplayMetrics displayMetrics;
    /**
     * Set before each interrupt that should fetch at once, so the loop skips its sleep; cleared by
     * updateHandler after the redraw.
     */
    private volatile boolean refreshNow;
    /**
     * When true, the next onResume skips the staleness check and resets the flag; onStop also
     * resets it, so a resume after a stop does check.
     */
    public static boolean needsTimeCheck = true;
    /**
     * Loop condition of the worker; cleared in onStop and onDestroy, set again in onResume.
     */
    volatile boolean running;
    /**
     * Milliseconds between timed fetches; it stays 0 until onCreate sets it, which happens before
     * the thread starts.
     */
    int refreshInterval;
    /**
     * Wraps a RefreshThread instance in a plain Thread. run executes on this outer thread, so
     * interrupting refreshThread is what cuts a sleep short.
     */
    Thread refreshThread;

    /**
     * Fetch loop. It runs each fetch on this thread and hands every redraw to the main thread
     * through the handlers.
     */
    private class RefreshThread extends Thread {
        public void run() {
            // Read once when the loop starts, so a later change of SubscribeApi.account only takes
            // effect in a thread started afterwards.
            String account = SubscribeApi.account;
            while (running) {
                try {
                    // While auto refresh is off, only an explicit request triggers a fetch.
                    if (refreshNow || !autoRefreshOff) {
                        // A timed fetch sleeps first, so after start the first timed fetch comes
                        // one full interval later. An explicit request fetches straight away.
                        if (!refreshNow) {
                            Thread.sleep(refreshInterval);
                        }
                        // A route switch shows the loading dialog instead, so the title-bar
                        // spinner is skipped for it.
                        if (!routeSelected) {
                            showProgressHandler.sendEmptyMessage(0);
                        }
                        // These accounts use the fusion endpoint; every other account uses the
                        // speed endpoint with the same three arguments.
                        if (account.equals("taipei") || account.equals("newtaipei") || account.equals("taichung") || account.equals(
                                "alternateRoad") || account.equals("kaohsiung") || account.equals("keelung")) {
                            // The UUID and position are sent only with privacy agreement. Without
                            // a fix the coordinates are empty strings, and without agreement all
                            // three arguments are empty.
                            if (PrefStore.isPrivacyAgreement()) {
                                if (LocationTracker.lastFix != null) {
                                    SubscribeApi.fetchFusionInfo("" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
                                } else {
                                    SubscribeApi.fetchFusionInfo("" + PrefStore.getUuid(), "", "");
                                }
                            } else {
                                SubscribeApi.fetchFusionInfo("", "", "");
                            }
                        } else if (PrefStore.isPrivacyAgreement()) {
                            if (LocationTracker.lastFix != null) {
                                SubscribeApi.fetchSpeedInfo("" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
                            } else {
                                SubscribeApi.fetchSpeedInfo("" + PrefStore.getUuid(), "", "");
                            }
                        } else {
                            SubscribeApi.fetchSpeedInfo("", "", "");
                        }
                        // Reached only if the fetch returned without throwing. An exception skips
                        // the redraw, and the loop goes round again.
                        Message message = new Message();
                        message.what = 257;
                        updateHandler.sendMessage(message);
                    } else {
                        // Auto refresh off: wait for the interrupt of an explicit request.
                        Thread.sleep(refreshInterval);
                    }
                } catch (Exception exception) {
                    // An interrupt cuts the wait short for an immediate refresh.
                }
            }
        }
    }

    /**
     * Image shown on the map button; recycled together with iconBitmap in onDestroy.
     */
    Bitmap scaledIconBitmap;
    /**
     * Prefix of every analytics screen name and event this screen sends, joined with "_" and the
     * route id.
     */
    private String roadTitle = "都市重要道路_時速";

    class GpsIconClickListener implements OnClickListener {
        GpsIconClickListener() {
        }

        /**
         * The toggle follows the static flag, so it reflects a change made by onActivityResult or
         * the GPS dialog as well.
         */
        public void onClick(View v) {
            if (!SubscribeListInfo.autoFollow) {
                enableAutoFollow();
            } else {
                disableAutoFollow();
            }
        }
    }

    class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
        OpenLocationSettingsListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            // Request code 4 makes onActivityResult check the location providers again when the
            // user comes back.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
        }
    }

    class DeclineGpsListener implements DialogInterface.OnClickListener {
        DeclineGpsListener() {
        }

        /**
         * Turns following off for this session only; the stored preference is not changed here.
         */
        public void onClick(DialogInterface dialog, int which) {
            SubscribeListInfo.autoFollow = false;
            gpsIcon.setImageResource(R.drawable.autofollow2);
            Toast.makeText(SubscribeListInfo.this, "未開啟GPS定位，無法啟動自動跟隨服務!", Toast.LENGTH_SHORT).show();
        }
    }

    private Handler hideProgressHandler;
    /**
     * Set by the route buttons so the loop skips the spinner and updateHandler dismisses the
     * dialog; refreshView clears it at its end.
     */
    boolean routeSelected;
    private Handler showProgressHandler;
    Handler updateHandler;
    /**
     * When true, the loop only sleeps and fetches only on an explicit refreshNow request.
     */
    private volatile boolean autoRefreshOff;

    /**
     * Handlers built with no looper argument bind to the thread that constructs them. Android
     * constructs activities on the main thread, so these handlers run on the UI thread even when
     * refreshThread sends the message.
     */
    public SubscribeListInfo() {
        running = true;
        // Created here but started only in onCreate, once refreshInterval is set.
        refreshThread = new Thread(new RefreshThread());
        displayMetrics = new DisplayMetrics();
        refreshNow = false;
        autoRefreshOff = false;
        refreshInterval = 0;
        iconBitmap = null;
        scaledIconBitmap = null;
        routeSelected = false;
        hideProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                setProgressBarIndeterminateVisibility(false);
            }
        };
        showProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                setProgressBarIndeterminateVisibility(true);
            }
        };
        // Reads routeSelected before refreshView clears it, which decides whether the dialog or
        // the spinner is closed.
        updateHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 257) {
                    if (routeSelected) {
                        loadingDialog.dismiss();
                    } else {
                        hideProgressHandler.sendEmptyMessage(0);
                    }
                    // Cleared here so the loop goes back to timed sleeps, or to idle waits when
                    // auto refresh is off.
                    refreshNow = false;
                    refreshView(false);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Builds the auto-follow toggle and stores it in gpsIcon, which later toggles and dialogs
     * update. It picks its icon from autoFollow, so it must run after that flag is decided.
     */
    private RelativeLayout buildGpsLayout() {
        RelativeLayout layout = new RelativeLayout(this);
        gpsIcon = new ImageView(this);
        int i;
        if (autoFollow) {
            i = R.drawable.autofollow1;
        } else {
            i = R.drawable.autofollow2;
        }
        gpsIcon.setImageResource(i);
        gpsIcon.setOnClickListener(new GpsIconClickListener());
        // Square icon sized from the screen width
        int screenWidth = displayMetrics.widthPixels;
        // With a 1080 px wide screen, 1080 / 6.27 gives 172 px for both sides.
        int gpsWidth = (int) (screenWidth / 6.27d);
        RelativeLayout.LayoutParams gpsLp = new RelativeLayout.LayoutParams(gpsWidth, (int) (screenWidth / 6.27d));
        gpsLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        gpsLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(gpsIcon, gpsLp);
        return layout;
    }

    /**
     * The dialog can be cancelled, so the user may close it before the fetch ends; updateHandler
     * still calls dismiss on it afterwards.
     */
    private void showLoadingDialog() {
        // A dialog still shown for an earlier press goes before the new one replaces it.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage("下載資料中...");
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.show();
    }

    /**
     * Asks for an immediate fetch when the data's own timestamp is more than ten minutes old,
     * using the same refreshNow-plus-interrupt path as the menu item.
     */
    private void refreshIfStale() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        long curTime = date.getTime();
        // If SubscribeApi.time does not parse, oldTime stays 0, the difference is the whole epoch
        // time, and a refresh is always requested.
        long oldTime = 0;
        try {
            oldTime = dateFormat.parse(SubscribeApi.time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, data from 10:00:00 checked at 10:10:01 gives 601000 ms, which is over
        // 600001, so a refresh is requested.
        if (curTime - oldTime > 600001) {  // 10min
            refreshNow = true;
            refreshThread.interrupt();
        }
    }

    /**
     * "Yes" opens the system location settings with request code 4; "no" turns following off and
     * shows the off icon.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("設定");
        builder.setMessage("欲使用自動跟隨服務需使用GPS，是否前往設定頁面開啟GPS?");
        builder.setPositiveButton("是", new OpenLocationSettingsListener());
        builder.setNegativeButton("否", new DeclineGpsListener());
        builder.show();
    }

    /**
     * Sizes the bottom strip that holds the ad: true gives the plain full-width layout, false
     * gives a fixed percentage height.
     */
    private void applyBottomLayout(boolean useDefault) {
        // The field is nulled in onDestroy, so it is looked up again if a late redraw arrives.
        if (bottomLayout == null) {
            bottomLayout = (RelativeLayout) findViewById(R.id.relative_subscribeListSpeed3);
        }
        if (useDefault) {
            // Full width at the bottom, with no fixed height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayout.setLayoutParams(lp);
        } else {
            // Full width and 8% of screen height, with 0.1% margins; a 1920 px tall screen gets a
            // 153 px strip.
            BitmapUtils.applyPercentLayoutWithRule(bottomLayout, displayMetrics.widthPixels, displayMetrics.heightPixels, new double[]{1.0d, 0.08d}, new double[]{0.001d, 0.001d, 0.001d, 0.001d}, RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    /**
     * Redraws the screen from SubscribeApi's current data. listChanged is true only on the first
     * call from onCreate, which binds the adapter.
     */
    private void refreshView(boolean listChanged) {
        String account = SubscribeApi.account;
        // Set on every call, so the ad loader always uses this activity.
        AdWebLoader.context = this;
        // Only these city accounts show an ad. The others hide it without taking space.
        if (account.equals("taipei") || account.equals("newtaipei") || account.equals("taichung") || account.equals("kaohsiung") || account.equals("keelung")) {
            applyBottomLayout(false);
            adWebView.setVisibility(View.VISIBLE);
            AdWebLoader.loadCityAd(adWebView, account);
        } else {
            applyBottomLayout(true);
            adWebView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.subscribelist_speedTime)).setText("更新:" + SubscribeApi.time);
        // The adapter is null only after onDestroy cleared it; it is then rebuilt from the current
        // speed list.
        if (adapter == null) {
            adapter = new RoadAdapter(this, SubscribeApi.routeSpeeds, displayMetrics);
        }
        // An empty list closes the screen, but the rest of this method still runs.
        if (adapter.isEmpty()) {
            finish();
        }
        // Binding the adapter resets the marked entry to the first row.
        if (listChanged) {
            LocationTracker.lastSelectedIndex = 0;
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        // Looked up again only after onDestroy nulled the field.
        if (listView == null) {
            listView = (ListView) findViewById(R.id.ListView_subscribespeed);
        }
        // After a route switch, LocationTracker gets the new route's coordinates, the selection
        // starts over, and the nearest point is recomputed if the tracker has at least one fix.
        if (routeSelected) {
            LocationTracker.longitudes = SubscribeApi.gpsXList;
            LocationTracker.latitudes = SubscribeApi.gpsYList;
            LocationTracker.lastSelectedIndex = 0;
            if (!(TrafficMainActivity.locationTracker == null || TrafficMainActivity.locationTracker.getFixCount() < 1)) {
                LocationTracker.updateNearestPoint(LocationTracker.lastLocation);
            }
        }
        // Scrolls and marks only on a plain refresh, with following on, a known nearest point (not
        // -1) and at least one fix; a route switch skips it for that round.
        if (autoFollow && LocationTracker.nearestIndex != -1 && !listChanged && TrafficMainActivity.locationTracker != null && TrafficMainActivity.locationTracker.getFixCount() > 0 && !routeSelected) {
            listView.setSelection(LocationTracker.selectedIndex);
            adapter.markPositions(LocationTracker.lastSelectedIndex, LocationTracker.nearestIndex);
        }
        // Cleared here so the next timed fetch shows the spinner again; updateHandler has already
        // read the flag.
        if (routeSelected) {
            routeSelected = false;
        }
    }

    /**
     * The icon switches to on before the provider check. When no provider is enabled, the settings
     * dialog decides, and declining there turns the icon back off. The preference and toast are
     * applied in both branches.
     */
    private void enableAutoFollow() {
        gpsIcon.setImageResource(R.drawable.autofollow1);
        if (LocationTracker.networkEnabled || LocationTracker.gpsEnabled) {
            autoFollow = true;
            if (!(TrafficMainActivity.locationTracker == null || TrafficMainActivity.locationTracker.getFixCount() < 1)) {
                LocationTracker.updateNearestPoint(LocationTracker.lastLocation);
            }
        } else {
            showGpsSettingsDialog();
        }
        PrefStore.setSubscribeAutofollow(true);
        Toast.makeText(this, "啟動自動跟隨服務", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the mark from the last selected row through the adapter, so the adapter must be set.
     */
    private void disableAutoFollow() {
        adapter.clearIcon(LocationTracker.lastSelectedIndex);
        gpsIcon.setImageResource(R.drawable.autofollow2);
        autoFollow = false;
        PrefStore.setSubscribeAutofollow(false);
        Toast.makeText(this, "解除自動跟隨服務", Toast.LENGTH_SHORT).show();
    }

    /**
     * Code 3 is the refresh settings screen and code 4 the location settings. Code 5, the map, has
     * no branch here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean newAutoFollow;
        if (requestCode == 3) {
            // A static flag set by RefreshSet. It is consumed here, so a later return does not
            // apply the same settings twice.
            if (RefreshSet.refreshRequested) {
                RefreshSet.refreshRequested = false;
                newAutoFollow = PrefStore.isSubscribeAutofollow();
                // Switches only when the stored value differs, so no toast appears when nothing
                // changed.
                if (autoFollow != newAutoFollow) {
                    if (!newAutoFollow) {
                        disableAutoFollow();
                    } else {
                        enableAutoFollow();
                    }
                }
                // Turning refresh on reads the new interval and also fetches at once through
                // refreshNow.
                if (PrefStore.isSubscribeRefresh()) {
                    autoRefreshOff = false;
                    refreshInterval = REFRESH_INTERVALS[PrefStore.getSubscribeCycle()];
                    refreshNow = true;
                } else {
                    refreshNow = false;
                    autoRefreshOff = true;
                }
                // Wakes a sleeping loop in both cases, so the new setting takes effect now instead
                // of after the old interval.
                refreshThread.interrupt();
            }
        } else if (requestCode == 4) {
            // The providers are read again after the user leaves the settings screen, and both the
            // flag and the icon follow the result.
            if (!(LocationTracker.gpsEnabled || LocationTracker.networkEnabled)) {
                autoFollow = false;
                gpsIcon.setImageResource(R.drawable.autofollow2);
                Toast.makeText(this, "未開啟GPS定位，無法啟動自動跟隨服務!", Toast.LENGTH_SHORT).show();
            } else {
                autoFollow = true;
                if (!(TrafficMainActivity.locationTracker == null || TrafficMainActivity.locationTracker.getFixCount() < 1)) {
                    LocationTracker.updateNearestPoint(LocationTracker.lastLocation);
                }
                gpsIcon.setImageResource(R.drawable.autofollow1);
            }
        }
    }

    /**
     * Builds the screen, binds LocationTracker to it, decides auto-follow, starts the fetch loop
     * and, when the intent carries a two-route item, wires the route buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The indeterminate progress bar is used by the show and hide progress handlers. It must be
        // requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.subscribelist_speed_main);
        // SubscribeApi gets this activity as its context before any fetch is started below.
        SubscribeApi.context = this;
        System.out.println("subscribe: "+ new Date());
		tracker = ((AnalyticsApplication) getApplication()).getTracker();
        tracker.setScreenName(roadTitle + "_" + SubscribeApi.routeId);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (analyticsLogging)
	        Log.d("SubscribeListInfo", "Analytics, sent screen name: "+roadTitle + "_" + SubscribeApi.routeId); 
		
        firebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeListInfo.this);
        Bundle b = new Bundle();
        b.putString("name", "Click~"+roadTitle + "_" + SubscribeApi.routeId);
        b.putString("full_text", roadTitle);
        firebaseAnalytics.logEvent("click_city_view", b);

        int height;
        // Fills displayMetrics, which is empty until here; every size computed below depends on
        // it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Header strip: full width and 12% of screen height.
        BitmapUtils.applyPercentLayout((RelativeLayout) findViewById(R.id.relative_subscribeListSpeed1), width, height, new double[]{1.0d, 0.12d}, new double[]{0.005d, 0.001d, 0.005d, 0.001d});

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative_subscribeListSpeed2);
        rl.setBackgroundColor(Color.parseColor("#DCDCDC"));

        // Starts with the full-width bottom layout; refreshView then switches it by account.
        bottomLayout = (RelativeLayout) findViewById(R.id.relative_subscribeListSpeed3);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(lp);
        adWebView = (WebView) findViewById(R.id.AdWebViewSubscribeSpeed);

        listView = (ListView) findViewById(R.id.ListView_subscribespeed);
        listView.setKeepScreenOn(true);
        TextView name = (TextView) findViewById(R.id.subscribelist_speedName);
        name.setText(SubscribeApi.routeName);
        Button btnBack = (Button) findViewById(R.id.button_subscribeSpeedTitle);
        
    	ViewGroup.LayoutParams btnparam = btnBack.getLayoutParams();
    	// The back button is 17% by 13% of screen width; on a 1080 px screen that is 183 by 140
    	// px.
    	btnparam.width = (int)(displayMetrics.widthPixels * .17);
    	btnparam.height = (int)(displayMetrics.widthPixels * .13);
    	btnBack.setLayoutParams(btnparam);
    	
        btnBack.setOnClickListener(new BackClickListener());
        mapButton = (ImageButton) findViewById(R.id.button_subscribeSpeedMap);
        
    	ViewGroup.LayoutParams imagebtnparam = mapButton.getLayoutParams();
    	// The map button is 15.4% by 13% of width; at 1080 px that is 166 by 140 px.
    	imagebtnparam.width = (int)(displayMetrics.widthPixels * .154);
    	imagebtnparam.height = (int)(displayMetrics.widthPixels * .13);
    	mapButton.setLayoutParams(imagebtnparam);
    	
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon);
        // The icon is scaled to 12% by 10% of width; at 1080 px that is 129 by 108 px.
        scaledIconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (displayMetrics.widthPixels * 0.12d), (int) (displayMetrics.widthPixels * 0.1d), true);
        mapButton.setImageBitmap(scaledIconBitmap);
        mapButton.setOnClickListener(new MapClickListener());
        // Created here, so the first refreshView call only binds this adapter and does not build
        // one.
        adapter = new RoadAdapter(this, SubscribeApi.routeSpeeds, displayMetrics);
        // PrefStore is initialised before the preference reads that follow.
        PrefStore.init(this);
        // These static fields tie LocationTracker to this screen until onDestroy resets them.
        LocationTracker.routeListView = listView;
        LocationTracker.mode = "subscribe";
        LocationTracker.longitudes = SubscribeApi.gpsXList;
        LocationTracker.latitudes = SubscribeApi.gpsYList;
        LocationTracker.appContext = this;
        LocationTracker.routeAdapter = adapter;
        refreshView(true);
        // The stored preference decides following. It is turned on only when a provider is
        // enabled; otherwise the settings dialog is shown.
        if (PrefStore.isSubscribeAutofollow()) {
            if (LocationTracker.networkEnabled || LocationTracker.gpsEnabled) {
                autoFollow = true;
                if (!(TrafficMainActivity.locationTracker == null || TrafficMainActivity.locationTracker.getFixCount() < 1)) {
                    LocationTracker.updateNearestPoint(LocationTracker.lastLocation);
                }
            } else {
                showGpsSettingsDialog();
            }
        } else {
            autoFollow = false;
        }
        RelativeLayout r3 = (RelativeLayout) findViewById(R.id.relative_subscribeListSpeed4);
        r3.addView(buildGpsLayout());
        // Must be set before start, or the first timed sleep would last 0 ms.
        refreshInterval = REFRESH_INTERVALS[PrefStore.getSubscribeCycle()];
        refreshThread.start();
        // The thread is already started and may be sleeping. The interrupt wakes it so it sees
        // autoRefreshOff and stops timed fetches.
        if (!PrefStore.isSubscribeRefresh()) {
            refreshNow = false;
            autoRefreshOff = true;
            refreshThread.interrupt();
        }
        // Makes the onResume that follows onCreate skip the staleness check, since the data was
        // just shown.
        needsTimeCheck = true;
        final Button firstRouteButton = (Button) findViewById(R.id.btn_firstRoute);
        ViewGroup.LayoutParams btnfirstlp = firstRouteButton.getLayoutParams();
        // Each route button takes half the width and 8% of the height.
        btnfirstlp.width = (int)(displayMetrics.widthPixels * .5);
        btnfirstlp.height = (int)(displayMetrics.heightPixels * .08);
        firstRouteButton.setLayoutParams(btnfirstlp);
        final Button secondRouteButton = (Button) findViewById(R.id.btn_secondRoute);
        ViewGroup.LayoutParams btnsecondlp = secondRouteButton.getLayoutParams();
        btnsecondlp.width = (int)(displayMetrics.widthPixels * .5);
        btnsecondlp.height = (int)(displayMetrics.heightPixels * .08);
        secondRouteButton.setLayoutParams(btnsecondlp);
        
        LinearLayout btnLinearLayout = (LinearLayout) findViewById(R.id.btnLinearLayout);
        Bundle bundle = getIntent().getExtras();
        // The "item" extra is a serialized map whose "name" replaces the title. Its "firstName",
        // "secondName", "routeID" and "secondRouteID" entries drive the two buttons.
        if (bundle != null && bundle.containsKey("item")) {
            final HashMap<String, String> routeItem = (HashMap) bundle.getSerializable("item");
            name.setText(routeItem.get("name"));
            // The buttons appear only when a second route exists, with the first one shown as
            // pressed.
            if (routeItem.containsKey("secondName")) {
                btnLinearLayout.setVisibility(View.VISIBLE);
                firstRouteButton.setBackgroundResource(R.drawable.road_press);
                firstRouteButton.setTextColor(Color.BLACK);
                secondRouteButton.setBackgroundResource(R.drawable.road_nonpress);
                secondRouteButton.setTextColor(Color.WHITE);
                firstRouteButton.setText(routeItem.get("firstName"));
                secondRouteButton.setText(routeItem.get("secondName"));
            } else {
                btnLinearLayout.setVisibility(View.GONE);
            }
            firstRouteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    firstRouteButton.setBackgroundResource(R.drawable.road_press);
                    firstRouteButton.setTextColor(Color.BLACK);
                    secondRouteButton.setBackgroundResource(R.drawable.road_nonpress);
                    secondRouteButton.setTextColor(Color.WHITE);
                    // A switch sets the route id, marks routeSelected so the loading dialog is
                    // used, and interrupts the loop with refreshNow set so it fetches at once.
                    SubscribeApi.routeId = routeItem.get("routeID");
                    routeSelected = true;
                    refreshNow = true;
                    showLoadingDialog();
                    refreshThread.interrupt();
                }
            });
            secondRouteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    firstRouteButton.setBackgroundResource(R.drawable.road_nonpress);
                    firstRouteButton.setTextColor(Color.WHITE);
                    secondRouteButton.setBackgroundResource(R.drawable.road_press);
                    secondRouteButton.setTextColor(Color.BLACK);
                    SubscribeApi.routeId = routeItem.get("secondRouteID");
                    routeSelected = true;
                    refreshNow = true;
                    showLoadingDialog();
                    refreshThread.interrupt();
                }
            });
            // Returning here skips the line below that hides the buttons.
            return;
        }
        // Without an "item" extra there are no routes to switch between.
        btnLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Item ids 0 and 1 match the cases in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "設定").setIcon(R.drawable.setup);
        menu.add(0, 1, 1, "即時更新").setIcon(R.drawable.upgrade);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the loop, restores LocationTracker's main-screen mode, drops the static references to
     * this screen and frees the two bitmaps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressHandler.sendEmptyMessage(0);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared before the interrupt, so a sleeping loop wakes, finds running false and exits.
        running = false;
        LocationTracker.lastSelectedIndex = 0;
        LocationTracker.mode = "mainActivity";
        refreshThread.interrupt();
        if (bottomLayout != null) {
            bottomLayout = null;
        }
        // Nulling these lets a late redraw look the views up again, and keeps LocationTracker from
        // holding this activity.
        adapter = null;
        LocationTracker.routeAdapter = null;
        listView = null;
        LocationTracker.routeListView = null;
        LocationTracker.appContext = null;
        if (!(iconBitmap == null || iconBitmap.isRecycled())) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        if (!(scaledIconBitmap == null || scaledIconBitmap.isRecycled())) {
            scaledIconBitmap.recycle();
            scaledIconBitmap = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 0:
                // Lets the resume after the settings screen skip the staleness check, unless
                // onStop cleared the flag in between.
                needsTimeCheck = true;
                Intent intent = new Intent();
                intent.setClass(this, RefreshSet.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "subscribe");
                intent.putExtras(bundle);
                startActivityForResult(intent, 3);
                break;
            case 1:
                // Fetches even with auto refresh off, because refreshNow takes the fetch branch of
                // the loop.
                refreshNow = true;
                refreshThread.interrupt();
                break;
        }
        return true;
    }

    /**
     * Restarts the loop if it has ended, then checks whether the data is stale.
     */
    @Override
    protected void onResume() {
        super.onResume();
    	firebaseAnalytics.setCurrentScreen(SubscribeListInfo.this, roadTitle + "_" + SubscribeApi.routeId, null);
        // A loop still sleeping since onStop sees running true again and carries on, so a new
        // thread is started only when the old one has ended.
        running = true;
        if (!refreshThread.isAlive()) {
            refreshThread = null;
            refreshThread = new Thread(new RefreshThread());
            refreshThread.start();
        }
        if (!needsTimeCheck) {
            refreshIfStale();
        } else {
            needsTimeCheck = false;
        }
    }

    /**
     * Clearing running ends the loop after its current sleep and any fetch that follows. The flag
     * reset makes the next resume check staleness.
     */
    @Override
    protected void onStop() {
        super.onStop();
        needsTimeCheck = false;
        running = false;
    }

    /**
     * Closes this screen, which runs onDestroy and stops the loop.
     */
    class BackClickListener implements OnClickListener {
        BackClickListener() {
        }

        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Opens the map for the current route id, passed as "sno". onActivityResult has no branch for
     * code 5, so coming back only runs onResume.
     */
    class MapClickListener implements OnClickListener {
        MapClickListener() {
        }

        public void onClick(View v) {
            needsTimeCheck = true;
            Intent intent = new Intent();
            intent.setClass(SubscribeListInfo.this, SubscribeRoadMapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("sno", SubscribeApi.routeId);
            intent.putExtras(bundle);
            startActivityForResult(intent, 5);
        }
    }
}
