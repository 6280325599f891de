/*
 * Lets the user pick a start and an end freeway section from two linked wheels, then submits the
 * pair as a route subscription through a page loaded into a WebView that stays hidden.
 * onCreateView fills the static area and section arrays once from a bundled JSON asset. It wires
 * the area wheel so that settling on an area refills the section wheel, and uses the shared flag
 * userSelectingStart to decide whether the confirm button writes the start fields or the end
 * fields. The subscribe button checks that both points exist, that a user id and login source are
 * set and that the points differ, then asks for a name. Confirming the name shows a progress
 * dialog and calls loadSubscribeRoute, whose page answers through a JavaScript prompt; an OK reply
 * posts a message to messageHandler, which clears the start and end labels and icons.
 */
package app.torrotia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norvato.android.subscribe.AddSubscriptionTabActivity;
import com.norvato.android.subscribe.SubscribeList;
import com.norvato.android.traffic.plus.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import traffic.web.ViewSizer;

public class FreewaySubscribeFragment extends Fragment {


    /**
     * Raw "Freeway" array from the asset, kept after parsing; areaNames and sectionNames are built
     * from it.
     */
    private JSONArray arr_freeway;
    /**
     * Static, so it is shared by every instance and parsing reruns only while it is null or empty.
     * Index i here matches row i of sectionNames and entry i of imgFreewayIcon, because the
     * confirm handler indexes all three with the area wheel position.
     */
    static String[] areaNames;
    /**
     * Jagged array with one row of section names per area, in asset order.
     */
    static String[][] sectionNames;
    /**
     * The same rows keyed by area name; if two areas share a name, the later list replaces the
     * earlier one.
     */
    static HashMap<String, List<String>> sectionMap = new HashMap<String, List<String>>();
    /**
     * Both stay null until the confirm button sets them, and the subscribe button uses null to
     * tell which point is still missing.
     */
    String startPoint, endPoint;
    WebView wv;
    ProgressDialog workingDialog;
    /**
     * True while the area wheel is being dragged, so onChanged skips refilling the section wheel
     * until onScrollingFinished does it once.
     */
    private boolean wheelScrolled = false;
    TextView startSubscribe, endSubscribe;
    ImageView startImage, endImage;
    /**
     * Section names without the area prefix, used for the labels and the default subscription
     * name.
     */
    String endSection, startSection;
    String subscribeName = "";

    /**
     * Indexed by area wheel position, so it needs at least one entry per area; it holds 22, and an
     * asset with more areas would throw ArrayIndexOutOfBoundsException on confirm.
     */
    private Integer[] imgFreewayIcon = {
            R.drawable.freeway_1,
            R.drawable.freeway_1_2,
            R.drawable.freeway_2,
            R.drawable.freeway_3,
            R.drawable.freeway_4,
            R.drawable.freeway_5,
            R.drawable.freeway_6,
            R.drawable.freeway_8,
            R.drawable.freeway_10,
            R.drawable.freeway_3_2,
            R.drawable.highway_62_s,
            R.drawable.highway_64_s,
            R.drawable.highway_66_s,
            R.drawable.highway_68_s,
            R.drawable.highway_72_s,
            R.drawable.highway_74_s,
            R.drawable.highway_76_s,
            R.drawable.highway_78_s,
            R.drawable.highway_82_s,
            R.drawable.highway_84_s,
            R.drawable.highway_86_s,
            R.drawable.highway_88_s
    };


    /**
     * Builds the request from startPoint, endPoint, the user id, the encoded name and the login
     * source, and loads it into wv. The outcome comes back through onJsPrompt. workingDialog must
     * already exist, because onProgressChanged dismisses it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadSubscribeRoute() {

        // WebView calls must run on the UI thread, so the work is posted there.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // startPoint and endPoint have the form "area;section", set by the confirm button;
                // for example area "A" and section "B" give "A;B". The typed name is encoded.
                String url = "https://subscriptions.example/TrafficInfo/PhoneSubscribe/v2/getRoute.jsp"
                        + "?start=" + startPoint
                        + "&end=" + endPoint + "&uid="
                        + SubscribeList.userId + "&name=" + Uri.encode(subscribeName)
                        + "&source=android" + "&account_source=" + SubscribeList.loginAuth;

                System.out.println(url);
                try {
                    // JavaScript is enabled so the page can call prompt(); on API 11 and later,
                    // three named bridge objects that some WebView builds expose to page scripts
                    // are removed.
                    WebSettings ws = wv.getSettings();
                    ws.setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        wv.removeJavascriptInterface("accessibility");
                        wv.removeJavascriptInterface("accessibilityTraversal");
                        wv.removeJavascriptInterface("searchBoxJavaBridge_");
                    }
                    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    // Returning true after loadUrl keeps every followed link inside this WebView
                    // instead of passing it to another app.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onLoadResource(WebView view, String url) {
                            super.onLoadResource(view, url);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    wv.loadUrl(url);
                    // Replaces the client set just above with SectionWebViewClient, which
                    // overrides nothing, so from here on link handling falls back to WebViewClient
                    // defaults.
                    wv.setWebViewClient(new SectionWebViewClient(getContext()));
                    // The page reports its result by calling prompt(); the message text "OK" marks
                    // success.
                    wv.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                            if (message.equals("OK")) {
                                // Static flag that lets the hosting tab activity see that a route
                                // was added.
                                AddSubscriptionTabActivity.isAddNewRoute = true;
                                Toast.makeText(getActivity(), "新增訂閱成功!", Toast.LENGTH_LONG).show();

                                // clear the current selection once the route is subscribed
                                Message message1 = new Message();
                                // 257 is the code handleMessage checks before it clears the
                                // selection views.
                                message1.what = 257;
                                messageHandler.sendMessage(message1);
                            } else {
                                // Any other prompt text is shown to the user followed by a
                                // please-try-later suffix.
                                Toast.makeText(getActivity(), message + " 請稍候再試!", Toast.LENGTH_LONG).show();
                            }
                            // confirm completes the page's prompt call, and returning true stops
                            // WebView from showing its own prompt dialog.
                            result.confirm("ok");
                            return true;
                        }

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            // Dismisses the dialog each time a load reaches 100 percent.
                            if (newProgress == 100)
                                workingDialog.dismiss();
                            super.onProgressChanged(view, newProgress);
                        }

                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * handleMessage touches views, so that must be the UI thread.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Only code 257 clears the two labels and icons; resource 0 removes the image.
            // startPoint and endPoint keep their values, so a second subscribe can reuse them.
            if (msg.what == 257) {
                startSubscribe.setText("");
                endSubscribe.setText("");
                startImage.setImageResource(0);
                endImage.setImageResource(0);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set by the start and end picker buttons and read by the confirm button to choose which
     * fields to fill.
     */
    boolean userSelectingStart = true;

    /**
     * Ignores its context and inherits every WebViewClient default.
     */
    public class SectionWebViewClient extends WebViewClient {

        public SectionWebViewClient(Context context) {

        }

    }


    /**
     * Gives the section wheel a new adapter over row areaWheelIndex and selects the middle entry:
     * a row of 7 selects index 3, a row of 1 selects index 0.
     */
    private void populateCityWheel(WheelView cityWheel, String[][] citiesNames, int areaWheelIndex) {
        cityWheel.setViewAdapter(new CountryWheelAdapter(getActivity(), citiesNames[areaWheelIndex]));
        cityWheel.setCurrentItem(citiesNames[areaWheelIndex].length / 2);
    }


    /**
     * Reads all of freewaySection.txt with a single read into a buffer sized by available() and
     * decodes it as UTF-8. Returns null when opening or reading throws IOException.
     */
    public String readFreewayFile() {
        String jsonStr = "";
        try {
            InputStream inputStream = getActivity().getAssets().open("freewaySection.txt");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            jsonStr = new String(buffer, "UTF-8");
            return jsonStr;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects an object whose "Freeway" array holds entries with a string "area" and a string
     * array "section". areaNames and sectionNames are allocated before the loop, so a
     * JSONException partway through leaves the later entries null.
     */
    public void parseFreewayJson() {
        String jsonStr = readFreewayFile();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            arr_freeway = jsonObj.getJSONArray("Freeway");
            areaNames = new String[arr_freeway.length()];
            sectionNames = new String[arr_freeway.length()][];
            for (int i = 0; i < arr_freeway.length(); i++) {
                JSONObject c = arr_freeway.getJSONObject(i);
                // The casts throw ClassCastException if an area or section value is not a string.
                String area = (String) c.get("area");
                areaNames[i] = area;
                JSONArray sectionArr = c.getJSONArray("section");
                List<String> sections = new ArrayList<String>();
                String[] tmpString = new String[sectionArr.length()];
                for (int j = 0; j < sectionArr.length(); j++) {
                    String freewaySection = (String) sectionArr.get(j);
                    sections.add(freewaySection);
                    tmpString[j] = freewaySection;
                }
                sectionMap.put(area, sections);
                sectionNames[i] = tmpString;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves a string array as wheel rows using the country_layout row, whose country_name text
     * view gets each item. Both the area wheel and the section wheel use it.
     */
    public static class CountryWheelAdapter extends AbstractWheelTextAdapter {

        String[] items;

        public CountryWheelAdapter(Context context, String[] areaNames) {
            super(context, R.layout.country_layout, 0);
            setItemTextResource(R.id.country_name);
            items = areaNames;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }


        @Override
        protected CharSequence getItemText(int index) {
            return items[index];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.addsubscriptionfreeway, container, false);
        // Screen width drives every size below; at 1080 pixels wide, each route icon is set to 120
        // by 120.
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        // Parses only when the static arrays are missing or empty, so later instances reuse the
        // first parse.
        if (areaNames == null || sectionNames == null ||
                areaNames.length == 0 || sectionNames.length == 0)
            parseFreewayJson();


        startSubscribe = (TextView) rootView.findViewById(R.id.textViewAddSubscribeFreeway2);
        endSubscribe = (TextView) rootView.findViewById(R.id.textViewAddSubscribeFreeway4);

        startImage = (ImageView) rootView.findViewById(R.id.imgViewAddSubscribeFreeway1);
        startImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ViewSizer.setSize(startImage, display.widthPixels / 9, display.widthPixels / 9);

        endImage = (ImageView) rootView.findViewById(R.id.imgViewAddSubscribeFreeway2);
        endImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ViewSizer.setSize(endImage, display.widthPixels / 9, display.widthPixels / 9);

        wv = (WebView) rootView.findViewById(R.id.webAddSubscribeFreeway);
        // The WebView is only used to send the request and is never made visible here.
        wv.setVisibility(View.GONE);

        final WheelView countryWheel = (WheelView) rootView.findViewById(R.id.country);
        countryWheel.setVisibleItems(7);
        countryWheel.setViewAdapter(new CountryWheelAdapter(this.getActivity(), areaNames));
        countryWheel.setMinimumWidth(display.widthPixels / 2);
        countryWheel.setCurrentItem(0);

        final WheelView cityWheel = (WheelView) rootView.findViewById(R.id.city);
        cityWheel.setVisibleItems(7);
        cityWheel.setMinimumWidth(display.widthPixels / 2);

        // The section wheel starts on area 0's row, matching the area wheel's initial item.
        populateCityWheel(cityWheel, sectionNames, 0);

        // onChanged fires for every item change; while a drag is in progress wheelScrolled
        // suppresses refills, and onScrollingFinished refills once from the final item.
        countryWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!wheelScrolled) {
                    populateCityWheel(cityWheel, sectionNames, newValue);
                }
            }
        });

        countryWheel.addScrollingListener(new OnWheelScrollListener() {
                           @Override
                           public void onScrollingStarted(WheelView wheel) {
                               wheelScrolled = true;
                           }

                           @Override
                           public void onScrollingFinished(WheelView wheel) {
                               wheelScrolled = false;
                               populateCityWheel(cityWheel, sectionNames, countryWheel.getCurrentItem());

                           }
                       }
        );
        // The wheels and confirm button stay hidden until one of the two picker buttons is
        // pressed.
        countryWheel.setVisibility(View.GONE);
        cityWheel.setVisibility(View.GONE);

        final Button confirmButton = (Button) rootView.findViewById(R.id.btnAddSubscribeFreeway4);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryWheel.setVisibility(View.GONE);
                cityWheel.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                // Both branches read both wheels at tap time. Area index 2 with section index 5
                // gives startSection = sectionNames[2][5], icon imgFreewayIcon[2], and startPoint
                // = areaNames[2] + ";" + that section.
                if (userSelectingStart) {
                    startSection = sectionNames[countryWheel.getCurrentItem()][cityWheel.getCurrentItem()];
                    startImage.setImageResource(imgFreewayIcon[countryWheel.getCurrentItem()]);
                    startSubscribe.setText(startSection);
                    startPoint = areaNames[countryWheel.getCurrentItem()] + ";" + startSection;
                } else {
                    endSection = sectionNames[countryWheel.getCurrentItem()][cityWheel.getCurrentItem()];
                    endImage.setImageResource(imgFreewayIcon[countryWheel.getCurrentItem()]);
                    endSubscribe.setText(endSection);
                    endPoint = areaNames[countryWheel.getCurrentItem()] + ";" + endSection;
                }

            }
        });

        // Opens the picker for the start point. At 1080 pixels wide, 0.148 and 0.11 give 159 by
        // 118 after truncation.
        Button areaBtn = (Button) rootView.findViewById(R.id.btnAddSubscribeFreeway1);
        ViewGroup.LayoutParams areaParam = areaBtn.getLayoutParams();
        double btnWidth = 0.148;
        areaParam.width = (int) (display.widthPixels * btnWidth);
        areaParam.height = (int) (display.widthPixels * 0.11);
        areaBtn.setLayoutParams(areaParam);
        areaBtn.setBackgroundResource(R.drawable.search_button);
        areaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryWheel.setVisibility(View.VISIBLE);
                cityWheel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                userSelectingStart = true;

            }
        });

        // Opens the same picker, but for the end point.
        Button sectionBtn = (Button) rootView.findViewById(R.id.btnAddSubscribeFreeway2);
        ViewGroup.LayoutParams sectionParam = sectionBtn.getLayoutParams();
        double btnWidth2 = 0.148;
        sectionParam.width = (int) (display.widthPixels * btnWidth2);
        sectionParam.height = (int) (display.widthPixels * 0.11);
        sectionBtn.setLayoutParams(sectionParam);
        sectionBtn.setBackgroundResource(R.drawable.search_button);
        sectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryWheel.setVisibility(View.VISIBLE);
                cityWheel.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                userSelectingStart = false;
            }
        });

        // At 1080 pixels wide, 0.23 and 0.14 give 248 by 151.
        Button subscribeBtn = (Button) rootView.findViewById(R.id.btnAddSubscribeFreeway3);
        ViewGroup.LayoutParams subscribeParam = subscribeBtn.getLayoutParams();
        subscribeParam.width = (int) (display.widthPixels * 0.23);
        subscribeParam.height = (int) (display.widthPixels * 0.14);
        subscribeBtn.setLayoutParams(subscribeParam);
        subscribeBtn.setBackgroundResource(R.drawable.button_qfreeway);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses one of three messages: start missing, end missing, or both missing.
                if (startPoint == null || endPoint == null) {
                    if (startPoint == null && endPoint != null) {
                        Toast.makeText(getActivity(), "請先選擇起點交流道!", Toast.LENGTH_LONG).show();
                        return;
                    } else if (endPoint == null && startPoint != null) {
                        Toast.makeText(getActivity(), "請先選擇終點交流道!", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Toast.makeText(getActivity(), "請先選擇起終點交流道!", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {

                    // An empty user id or login source stops the request before any dialog.
                    if (SubscribeList.userId.equals("") || SubscribeList.loginAuth.equals("")) {
                        Toast.makeText(getActivity(), "無法正常抓取使用者帳號，請重新登入再訂閱!", Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        // Compares the full "area;section" strings, so the same section name under
                        // two different areas counts as different points.
                        if (startPoint.equals(endPoint)) {
                            Toast.makeText(getActivity(), "請選擇不同起終點交流道!", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            final EditText text = new EditText(getActivity());
                            // The default name is both section names with the interchange word
                            // removed, joined by the "to" character: "A交流道" and "B交流道" give "A至B".
                            text.setText(startSection.replace("交流道", "") + "至" + endSection.replace("交流道", ""));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("請輸入訂閱名稱");
                            builder.setCancelable(false);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setView(text);
                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The name must be stored before loadSubscribeRoute, which
                                    // builds the request URL from subscribeName.
                                    subscribeName = text.getText().toString();
                                    // Created before loadSubscribeRoute runs, since
                                    // onProgressChanged dismisses it; it is cancelable, so the
                                    // user may close it before the page finishes.
                                    workingDialog = new ProgressDialog(getActivity());
                                    workingDialog.setMessage("上傳資料中...");
                                    workingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    workingDialog.setCancelable(true);
                                    workingDialog.show();
                                    loadSubscribeRoute();
                                }
                            });

                            // Cancel only closes the dialog, and nothing is sent.
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                            return;
                        }
                    }
                }
            }
        });
        return rootView;
    }


}
