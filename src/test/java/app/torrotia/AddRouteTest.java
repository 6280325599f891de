/*
 * Robolectric tests of the add-route screen reached from Alice's subscription list. The GPS tab
 * turns simulated location fixes into LocationTracker.fixHistory and uploads them when Stop is
 * pressed. The freeway tab picks start and end interchanges on wheels, asks for a name, and
 * finishes through the route page's JavaScript prompt. Every test calls openAdd first, which fills
 * the list, request and add fields that the other helpers read. backShows then hands the add
 * screen's result back to the list. Statics shared with SubscribeJobsTest are reset before each
 * test, so one test's fixes or tracker never reach the next.
 */
package app.torrotia;

import static com.norvato.android.subscribe.SubscribeJobsTest.ALICE;
import static com.norvato.android.subscribe.SubscribeJobsTest.confirm;
import static com.norvato.android.subscribe.SubscribeJobsTest.dialog;
import static com.norvato.android.subscribe.SubscribeJobsTest.fetch;
import static testsupport.Ui.next;
import static com.norvato.android.subscribe.SubscribeJobsTest.openList;
import static com.norvato.android.subscribe.SubscribeJobsTest.shown;
import static com.norvato.android.subscribe.SubscribeJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.norvato.android.subscribe.AddSubscriptionTabActivity;
import com.norvato.android.subscribe.SubscribeJobsTest;
import com.norvato.android.subscribe.SubscribeList;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class AddRouteTest {
    /**
     * The application's LocationManager, driven through its Robolectric shadow to enable GPS and
     * to push simulated fixes.
     */
    private final LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    /**
     * Set by openAdd: the route list that opened the add screen, the intent it started, and the
     * add screen built from that intent.
     */
    private SubscribeList list;
    /**
     * Kept so backShows can hand the add screen's result back against the request that started it.
     */
    private Intent request;
    private AddSubscriptionTabActivity add;

    @Before
    public void reset() throws Exception {
        // Starts the server and clears the subscription and LocationTracker statics, including
        // fixHistory, which several tests assert on.
        SubscribeJobsTest.resetStatics();
        // The fragment's tracker is static, so it is cleared here; otherwise one built in an
        // earlier test would be reused.
        AddSubscriptionFragment.tracker = null;
        // simulateLocation only reaches listeners of an enabled provider, so GPS is switched on
        // before any test feeds fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Alice's list and its add button: the add screen on the GPS tab or the freeway tab. */
    private void openAdd(boolean freeway) {
        list = openList(ALICE, "cht");
        // button_sub6 on the list starts the add screen; next(list) takes the intent it started,
        // so the click must come first.
        list.findViewById(R.id.button_sub6).performClick();
        request = next(list);
        add = Robolectric.buildActivity(AddSubscriptionTabActivity.class, request).setup().get();
        // Tab index 1 is the freeway tab; the GPS tab is the default at index 0.
        if (freeway) ((FragmentTabHost) add.findViewById(R.id.tabhost)).setCurrentTab(1);
        // Waits for the chosen tab's content: the country wheel on the freeway tab, the Start
        // button on the GPS tab.
        Ui.waitFor("tab", () -> add.findViewById(freeway ? R.id.country : R.id.addStart) != null);
    }

    /** Back on the list, which reloads its routes after an added one. */
    private void backShows(String route) {
        // Leaving the add screen sets its result; back() then delivers that result to the list,
        // which reloads and must show the new name.
        add.onBackPressed();
        SubscribeJobsTest.back(list, request, add);
        Ui.waitFor("new route", () -> shown(list).contains(route));
    }

    /**
     * Feeds one GPS fix at the given longitude and latitude; `second` is a step number, spaced 2 s
     * apart so each fix is newer than the last.
     */
    private void fix(double lon, double lat, int second) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        // Both clocks are advanced together; for step 3, wall time gains 6000 ms and elapsed
        // realtime gains 6,000,000,000 ns.
        l.setTime(System.currentTimeMillis() + second * 2000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 2000_000_000L);
        shadowOf(lm).simulateLocation(l);
        // Runs the main looper so the simulated fix reaches the listeners before the caller
        // asserts on fixHistory.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the name dialog; returns the name it offered. */
    private String name(String name) {
        // The name dialog's custom view is the EditText; the text already in it is the name the
        // screen suggested.
        EditText input = (EditText) shadowOf(dialog()).getView();
        String offered = input.getText().toString();
        input.setText(name);
        // confirm() presses the positive button and idles the looper so the click is handled.
        confirm();
        return offered;
    }

    private String text(int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsTabRecordsFixesAndUploadsThem() {
        openAdd(false);
        // The points of Alice's WORK route as the server lists them, so the recorded fixes lie on
        // a real route.
        List<double[]> points = SubscribeJobsTest.routePoints(ALICE, SubscribeJobsTest.WORK);
        add.findViewById(R.id.addStart).performClick();
        assertEquals("路徑記錄中...請點選停止鍵上傳路徑", text(R.id.textViewAddSubscribe7));
        // Only the first four points are fed, at steps 0 to 3, so fixHistory must hold exactly 4
        // entries.
        for (int i = 0; i < 4; i++) fix(points.get(i)[0], points.get(i)[1], i);
        assertEquals(4, LocationTracker.fixHistory.size());
        add.findViewById(R.id.addStop).performClick();
        // declining the discard keeps the fixes, which Stop offers to upload again
        for (int i = 0; i < 2; i++) {
            // Two dialogs are declined in turn, each followed by idling so the next dialog or
            // toast appears.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        toast("請再次按下停止鍵重新上傳!");
        add.findViewById(R.id.addStop).performClick();
        // nanoTime % 100000 gives a suffix from 0 to 99999, so repeated runs against the same
        // server get distinct names; the & and % must survive the upload to appear in the list
        // unchanged.
        String route = "GPS" + System.nanoTime() % 100000 + " & 5%";
        name(route);
        toast("新增訂閱成功!");
        // A successful upload empties fixHistory.
        assertTrue(LocationTracker.fixHistory.isEmpty());
        backShows(route);
    }

    @Test
    public void gpsTabWithTooFewFixesUploadsNothing() {
        openAdd(false);
        add.findViewById(R.id.addStart).performClick();
        // A single fix is below what Stop accepts, so the failure toast shows and nothing is
        // uploaded.
        fix(121.6, 25.06, 0);
        add.findViewById(R.id.addStop).performClick();
        toast("新增訂閱路徑失敗!路徑中未有GPS點或GPS點過少!");
        assertTrue(LocationTracker.fixHistory.isEmpty());
        // isAddNewRoute stays false, so the list has no new route to reload.
        assertFalse(AddSubscriptionTabActivity.isAddNewRoute);
    }

    /** Picks area and section on the wheels for the start (or end) button. */
    private void pick(int button, String area, String section) {
        // The start or end button opens the wheels; btnAddSubscribeFreeway4 confirms the choice
        // shown on them.
        add.findViewById(button).performClick();
        // The area wheel's position is the area's index in areaNames; the section wheel then
        // indexes sectionNames for that area.
        int a = Arrays.asList(FreewaySubscribeFragment.areaNames).indexOf(area);
        ((WheelView) add.findViewById(R.id.country)).setCurrentItem(a);
        ((WheelView) add.findViewById(R.id.city)).setCurrentItem(Arrays.asList(FreewaySubscribeFragment.sectionNames[a]).indexOf(section));
        add.findViewById(R.id.btnAddSubscribeFreeway4).performClick();
    }

    /** The route page the tab's WebView loaded, fetched; its prompt handed to the WebChromeClient as the page would. */
    private String sendRoutePage() throws Exception {
        WebView web = add.findViewById(R.id.webAddSubscribeFreeway);
        // The WebView does not run the page here, so the test fetches the URL it was last told to
        // load.
        String url = shadowOf(web).getLastLoadedUrl();
        String page = fetch(url);
        // The prompt's argument is a JavaScript string literal, the text between "prompt(" (7
        // characters) and ");</script>". Wrapping it in brackets lets JSONArray parse and unescape
        // it; for prompt("OK");</script> the slice is "OK" with its quotes, and getString(0) gives
        // OK.
        String message = new JSONArray("[" + page.substring(page.indexOf("prompt(") + 7, page.indexOf(");</script>")) + "]").getString(0);
        // JsResult.ResultReceiver is not public, so it is loaded by name and a JsPromptResult is
        // built through reflection.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        JsPromptResult result = (JsPromptResult) JsPromptResult.class.getConstructor(receiver)
                .newInstance(Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (p, m, a) -> null));
        // Hands the page's message to the tab's WebChromeClient, as a real page's prompt() would.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, url, message, "", result);
        return message;
    }

    @Test
    public void freewayTabSendsPickedRouteThroughRoutePage() throws Exception {
        openAdd(true);
        pick(R.id.btnAddSubscribeFreeway1, "國道3號", "木柵");
        pick(R.id.btnAddSubscribeFreeway2, "國道3號", "大溪");
        // The start label shows the start section, even after the end was picked second.
        assertEquals("木柵", text(R.id.textViewAddSubscribeFreeway2));
        add.findViewById(R.id.btnAddSubscribeFreeway3).performClick();
        String route = "FW" + System.nanoTime() % 100000;
        // The suggested name is the start and end sections joined; the name returned by name() is
        // the one offered before it was replaced.
        assertEquals("木柵至大溪", name(route));
        assertEquals("OK", sendRoutePage());
        toast("新增訂閱成功!");
        // After a successful add, the start label is emptied for the next route.
        assertEquals("", text(R.id.textViewAddSubscribeFreeway2));
        backShows(route);
    }

    @Test
    public void freewayTabRefusals() throws Exception {
        openAdd(true);
        // Submitting with no interchanges picked is refused before any name dialog.
        add.findViewById(R.id.btnAddSubscribeFreeway3).performClick();
        toast("請先選擇起終點交流道!");
        pick(R.id.btnAddSubscribeFreeway1, "國道1號", "台北");
        // The same interchange as start and end is refused.
        pick(R.id.btnAddSubscribeFreeway2, "國道1號", "台北");
        add.findViewById(R.id.btnAddSubscribeFreeway3).performClick();
        toast("請選擇不同起終點交流道!");

        pick(R.id.btnAddSubscribeFreeway2, "國道1號", "林口");
        add.findViewById(R.id.btnAddSubscribeFreeway3).performClick();
        // An empty name still loads the route page; the refusal comes from the page's answer and
        // shows as a toast.
        name("");
        sendRoutePage();
        toast("請輸入路線名稱 請稍候再試!");
        assertFalse(AddSubscriptionTabActivity.isAddNewRoute);
    }

    /** The upload's answer after the user has left the add screen shows nothing and keeps the app running. */
    @Test
    public void uploadEndingAfterLeavingThePage() {
        openAdd(false);
        add.findViewById(R.id.addStart).performClick();
        fix(121.6, 25.06, 0);
        // Two fixes are enough to upload, unlike the single fix in
        // gpsTabWithTooFewFixesUploadsNothing.
        fix(121.61, 25.06, 1);
        add.findViewById(R.id.addStop).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("GPS" + System.nanoTime() % 100000);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask handles only the click, so the upload starts but its answer cannot reach the
        // screen yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The GPS fragment is removed with commitNow, so it is already gone when the upload's
        // answer arrives.
        add.getSupportFragmentManager().beginTransaction().remove(add.getSupportFragmentManager().findFragmentByTag("gps")).commitNow();
        // Waits for the upload thread to end, then idles so its answer is delivered to the removed
        // fragment; the test fails if that delivery throws.
        Ui.join("SubscribeUploadThread");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationTracker.fixHistory.isEmpty());
    }
}
