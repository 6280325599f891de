/*
 * Robolectric tests of the subscription feature: member login, the route list, route details,
 * manage mode, member binding and push settings, all against StubServer. The public static helpers
 * double as a toolkit for AddRouteTest, so that file can open Alice's list, read dialogs and
 * toasts, fetch pages and hand results back. The screens keep their data in statics of
 * SubscribeApi, LocationTracker, PrefStore and RouteListAdapter, which resetStatics clears before
 * each test. The server's routes outlive a test, so tests that add routes give them time-based
 * names and compare against what serverRoutes reports.
 */
package com.norvato.android.subscribe;

import static testsupport.Ui.next;
import static testsupport.Ui.text;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.norvato.android.traffic.plus.EventAdapter;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.RefreshSet;
import com.norvato.android.traffic.plus.ShowcctvAdapter;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.freeway.TrafficEvent;
import app.torrotia.RoadSegment;
import testsupport.Ui;
import traffic.web.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {
    /**
     * Account numbers used with the server: ALICE and BOB sign in with "cht", FB with "fb". WORK
     * is one of Alice's routes.
     */
    public static final String ALICE = "10001", BOB = "10002", FB = "1000020001", WORK = "上班(國道1號)";

    @Before
    public void reset() throws Exception {
        resetStatics();
    }

    /** Starts the stand-in server and clears the statics the screens keep between tests. */
    public static void resetStatics() throws Exception {
        stubserver.StubServer.start();
        // PrefStore's private static prefs field is nulled through reflection so it holds nothing
        // from an earlier test's application.
        java.lang.reflect.Field prefs = PrefStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Both statics point at this test's application, for the API calls and the login screen.
        SubscribeApi.context = SubscribeLogin.appContext = RuntimeEnvironment.getApplication();
        SubscribeApi.reset();
        // refreshAndManageModeReorderAndDelete asserts the exact contents of moveLog, so it starts
        // empty.
        RouteListAdapter.moveLog = "";
        SubscribeListInfo.autoFollow = true;
        LocationTracker.mode = "mainActivity";
        // Clearing the fixes, fix history and provider flags stops GPS state from one test leaking
        // into the next; nearestIndex goes back to -1.
        LocationTracker.lastFix = LocationTracker.lastLocation = null;
        LocationTracker.gpsEnabled = LocationTracker.networkEnabled = false;
        LocationTracker.fixHistory.clear();
        LocationTracker.lastSelectedIndex = 0;
        LocationTracker.nearestIndex = -1;
    }

    /** A login as SubscribeLogin saves it, daysAgo days ago; returns its token. */
    static String saveLogin(String sn, String auth, int daysAgo) {
        // authorize answers with ";"-separated parts, and the token is the second: "x;abc" gives
        // "abc".
        String token = SubscribeApi.authorize(sn).split(";")[1];
        prefs().edit().putString("Usr_sn", sn).putString("Usr_nickName", "n").putString("LoginAuth", auth)
                .putString("token", token).putLong("LoginTime", System.currentTimeMillis() - daysAgo * 86400000L).commit();
        return token;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UsrInfo", 0);
    }

    /** The launcher entry with a saved login goes straight on to the account's route list. */
    public static SubscribeList openList(String sn, String auth) {
        // With a login saved today, SubscribeLogin starts the list at once; next(login) takes that
        // intent.
        saveLogin(sn, auth, 0);
        SubscribeLogin login = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        return Robolectric.buildActivity(SubscribeList.class, next(login)).setup().get();
    }

    /** Hands the finished screen's result to its caller, copied through a Parcel as between processes. */
    public static void back(Activity caller, Intent request, Activity done) {
        // The result goes through a Parcel, so the caller gets a separate copy and every extra
        // must be parcelable. The position is reset to 0 before reading back.
        Parcel p = Parcel.obtain();
        shadowOf(done).getResultIntent().writeToParcel(p, 0);
        p.setDataPosition(0);
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), Intent.CREATOR.createFromParcel(p));
        p.recycle();
    }

    public static List<String> shown(Activity list) {
        return names(((ListView) list.findViewById(R.id.listView_subscriblist)).getAdapter());
    }

    /**
     * Rows are either RoadSegment objects or maps with a "name" key; any other item type fails the
     * cast.
     */
    static List<String> names(ListAdapter a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            out.add(o instanceof RoadSegment ? ((RoadSegment) o).getName() : (String) ((Map<?, ?>) o).get("name"));
        }
        return out;
    }

    /** The account's routes as the server lists them to the last login. */
    public static Map<String, HashMap<String, String>> serverRoutes(String sn) {
        // A LinkedHashMap keeps the server's order, which tests compare; a duplicate name keeps
        // only the later route.
        Map<String, HashMap<String, String>> out = new LinkedHashMap<>();
        for (HashMap<String, String> m : SubscribeLogin.fetchRouteNames(sn, "cht")) out.put(m.get("name"), m);
        return out;
    }

    /** The points of the account's route as its speeds list them: longitude, latitude. */
    public static List<double[]> routePoints(String sn, String name) {
        // Selects the route by setting SubscribeApi's static account and routeId, then fetches;
        // gpsXList and gpsYList are read pairwise, longitude then latitude.
        SubscribeApi.routeId = serverRoutes(sn).get(name).get("routeID");
        SubscribeApi.account = sn;
        SubscribeApi.fetchSpeedInfo("", "", "");
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < SubscribeApi.gpsXList.size(); i++) out.add(new double[] {SubscribeApi.gpsXList.get(i), SubscribeApi.gpsYList.get(i)});
        return out;
    }

    public static void toast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text never satisfies a
        // later wait.
        Ui.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static AlertDialog dialog() {
        // Waits until the latest alert dialog is showing, so callers get the dialog just opened
        // and not a dismissed one.
        Ui.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the showing dialog's positive button (the dialog hands the click on through the main looper). */
    public static void confirm() {
        dialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean signedIn(String token) {
        try {
            // sortRoutes with an empty order serves as a sign-in probe: only the not-signed-in
            // response counts as signed out.
            return !new JSONObject(SubscribeApi.sortRoutes("", token)).getString("response").equals("使用者未登入!");
        } catch (org.json.JSONException e) {
            // The JSON error becomes unchecked, so this can be used inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    /** ChtMemLogin left by the member page's js://webview callback with the member: the result it sets. */
    public static Intent memberLogin(Intent page, String sn) {
        ChtMemLogin member = Robolectric.buildActivity(ChtMemLogin.class, page).setup().get();
        WebView web = member.findViewById(R.id.WebView1);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "js://webview?sn=" + sn + "&nickname=%E5%B0%8F%E8%89%BE");
        Ui.waitFor("member result", member::isFinishing);
        // A member login finishes with result code 3, which callers pass on to receiveResult.
        assertEquals(3, shadowOf(member).getResultCode());
        return shadowOf(member).getResultIntent();
    }

    /** A page fetched as a WebView would (its non-ASCII text encoded). */
    public static String fetch(String url) throws Exception {
        // toASCIIString percent-encodes non-ASCII characters such as a Chinese route name in the
        // query, as a WebView would, and the body is read as UTF-8.
        try (InputStream in = new URL(new URI(url).toASCIIString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Adds a freeway route to the member through the route page, as the freeway tab's page does. */
    static void addByPage(String uid, String name, String start, String end) throws Exception {
        // start and end are "road;interchange". The route page answers with prompt("OK") when the
        // route is added.
        assertTrue(fetch("https://subscriptions.example/TrafficInfo/PhoneSubscribe/v2/getRoute.jsp?start=" + start + "&end=" + end
                + "&uid=" + uid + "&name=" + name + "&source=android&account_source=cht").contains("prompt(\"OK\")"));
    }

    static SubscribeListInfo openInfo(SubscribeList list, String name) {
        ((ListView) list.findViewById(R.id.listView_subscriblist)).performItemClick(null, shown(list).indexOf(name), 0);
        return Robolectric.buildActivity(SubscribeListInfo.class, next(list)).setup().get();
    }

    /** Runs the step with the network down: every HTTPS call is refused. */
    public static void offline(Runnable step) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            step.run();
        } finally {
            // Cleared in finally, so later steps and tests reach the server even if the step
            // throws.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    static int res(View row, int id) {
        // The resource id the row's ImageView drawable was created from, for comparing icons.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ---- the jobs ----

    @Test
    public void memberLoginOpensRouteListUntilLogout() {
        SubscribeLogin login = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        login.findViewById(R.id.chtregbtn).performClick();
        ChtMemReg reg = Robolectric.buildActivity(ChtMemReg.class, next(login)).setup().get();
        WebView regPage = reg.findViewById(R.id.WebView1);
        // The registration screen loads the register page; load and progress callbacks are played
        // by hand since the WebView does not run.
        assertEquals("https://members.example/register/select.jsp", shadowOf(regPage).getLastLoadedUrl());
        shadowOf(regPage).getWebViewClient().onLoadResource(regPage, "https://members.example/register/select.jsp");
        shadowOf(regPage).getWebChromeClient().onProgressChanged(regPage, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 100 dismisses the registration screen's progress dialog.
        assertFalse(reg.progressDialog.isShowing());

        login.findViewById(R.id.chtloginbtn).performClick();
        Intent page = next(login);
        // The member result is handed to the login screen, which then starts the list for Alice.
        shadowOf(login).receiveResult(page, 3, memberLogin(page, ALICE));
        SubscribeList list = Robolectric.buildActivity(SubscribeList.class, next(login)).setup().get();
        assertEquals("小艾的訂閱路線", text(list, R.id.textView_subscribeListTitle));
        assertTrue(shown(list).containsAll(List.of(WORK, "回家(國道3號)")));
        String token = prefs().getString("token", "");
        // The token saved on login must be accepted by the server.
        assertTrue(signedIn(token));

        SubscribeLogin again = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        // A second login screen finds the saved login, starts the list at once and shows no login
        // button.
        Intent saved = next(again);
        assertEquals(SubscribeList.class.getName(), saved.getComponent().getClassName());
        assertNull(again.findViewById(R.id.chtloginbtn));

        list.findViewById(R.id.button_subscribelistLogout).performClick();
        // Logging out returns a result to the login screen, which shows its buttons again and
        // clears the saved member number.
        back(again, saved, list);
        assertNotNull(again.findViewById(R.id.chtloginbtn));
        assertEquals("", prefs().getString("Usr_sn", ""));
        // Checkout reaches the server asynchronously, so the token is polled until refused.
        Ui.waitFor("checked out", () -> !signedIn(token));
    }

    @Test
    public void routeTapShowsItsStretchesCamerasEventsAndMap() throws Exception {
        SubscribeListInfo info = openInfo(openList(ALICE, "cht"), WORK);
        assertEquals(WORK, text(info, R.id.subscribelist_speedName));
        assertEquals("更新:" + SubscribeApi.time, text(info, R.id.subscribelist_speedTime));
        ListView rows = info.findViewById(R.id.ListView_subscribespeed);
        ListAdapter a = rows.getAdapter();
        int n = a.getCount();
        assertEquals("汐止系統", names(a).get(0));
        assertEquals("桃園", names(a).get(n - 1));
        View first = a.getView(0, null, rows);
        // The first stretch's background follows colour() for a non-fusion route; the last stretch
        // has no data.
        assertEquals(colour((RoadSegment) a.getItem(0), false), res(first, R.id.imagespeed_background));
        assertEquals(R.drawable.nodata, res(a.getView(n - 1, null, rows), R.id.imagespeed_background));

        boolean camera = false, event = false;
        // The last stretch is skipped since it has no cameras or events; each button opens its
        // screen with that stretch's list as an extra.
        for (int i = 0; i < n - 1; i++) {
            RoadSegment seg = (RoadSegment) a.getItem(i);
            View row = a.getView(i, null, rows);
            if (!camera && !seg.getCctvs().isEmpty()) {
                row.findViewById(R.id.subscribe_cctvbutton).performClick();
                Intent cctv = next(info);
                assertEquals(ShowcctvAdapter.class.getName(), cctv.getComponent().getClassName());
                assertEquals(seg.getCctvs(), cctv.getSerializableExtra("cctv"));
                camera = true;
            }
            if (!event && !seg.getEvents().isEmpty()) {
                row.findViewById(R.id.subscribe_eventbutton).performClick();
                Intent ev = next(info);
                assertEquals(EventAdapter.class.getName(), ev.getComponent().getClassName());
                assertEquals(seg.getEvents(), ev.getSerializableExtra("event"));
                event = true;
            }
        }
        // The route must have at least one stretch with cameras and one with events, or the
        // buttons went untested.
        assertTrue(camera && event);

        info.findViewById(R.id.button_subscribeSpeedMap).performClick();
        SubscribeRoadMapActivity map = Robolectric.buildActivity(SubscribeRoadMapActivity.class, next(info)).setup().get();
        WebView page = map.findViewById(R.id.subscriberoadmap_webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The map page is addressed by the current routeId.
        assertEquals("https://traffic.example/TrafficInfo/viewmap/viewmap.jsp?sno=" + SubscribeApi.routeId, url);
        assertTrue(fetch(url).contains("<title>" + WORK + "</title>"));
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(Looper.getMainLooper()).idle();
        // onPageStarted shows the progress dialog once the looper has run.
        assertTrue(map.progressDialog.isShowing());
    }

    @Test
    public void infoFollowsGpsFixAndRefreshesOnMenuAndSettings() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A started tracker listens to the shadowed GPS provider, so the simulated fix reaches the
        // info screen.
        new LocationTracker(lm, RuntimeEnvironment.getApplication()).start();
        SubscribeListInfo info = openInfo(openList(ALICE, "cht"), WORK);
        ListView rows = info.findViewById(R.id.ListView_subscribespeed);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix 0.0001° of longitude east of the third point puts the car icon on row 2.
        fix.setLongitude(SubscribeApi.gpsXList.get(2) + 0.0001);
        fix.setLatitude(SubscribeApi.gpsYList.get(2));
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.car, res(rows.getAdapter().getView(2, null, rows), R.id.subscribe_position));

        // "stale" is a marker: the refresh is done once SubscribeApi.time changes and the screen
        // shows the new value.
        SubscribeApi.time = "stale";
        shadowOf(info).clickMenuItem(1);
        Ui.waitFor("refresh", () -> !SubscribeApi.time.equals("stale") && text(info, R.id.subscribelist_speedTime).equals("更新:" + SubscribeApi.time));

        shadowOf(info).clickMenuItem(0);
        Intent settings = next(info);
        RefreshSet set = Robolectric.buildActivity(RefreshSet.class, settings).setup().get();
        ((Spinner) set.findViewById(R.id.spinnerSubscribe)).setSelection(1);
        set.findViewById(R.id.refreshbutton1).performClick();
        SubscribeApi.time = "stale";
        back(info, settings, set);
        assertEquals(600000, info.refreshInterval);
        Ui.waitFor("refresh", () -> !SubscribeApi.time.equals("stale"));
    }

    @Test
    public void switchingDirectionLoadsTheOtherRoute() {
        Map<String, HashMap<String, String>> city = serverRoutes("taipei");
        // A two-direction item as the city list builds it, with both route ids from the taipei
        // account.
        HashMap<String, String> item = new HashMap<>(Map.of("name", "市民大道", "firstName", "東向", "secondName", "西向",
                "routeID", city.get("市民大道(東向)").get("routeID"), "secondRouteID", city.get("市民大道(西向)").get("routeID")));
        SubscribeApi.account = "taipei";
        SubscribeApi.routeId = item.get("routeID");
        // SubscribeApi already holds the east direction's data when the screen opens.
        SubscribeApi.fetchFusionInfo("", "", "");
        SubscribeListInfo info = Robolectric.buildActivity(SubscribeListInfo.class, new Intent().putExtra("item", item)).setup().get();
        ListAdapter rows = ((ListView) info.findViewById(R.id.ListView_subscribespeed)).getAdapter();
        List<String> east = names(rows);
        assertEquals("市民大道", text(info, R.id.subscribelist_speedName));

        info.findViewById(R.id.btn_secondRoute).performClick();
        // The west direction is loaded when routeName changes and the rows differ; its stretches
        // are the east ones in reverse.
        Ui.waitFor("other direction", () -> "市民大道(西向)".equals(SubscribeApi.routeName) && !names(rows).equals(east));
        List<String> west = names(rows);
        Collections.reverse(west);
        assertEquals(east, west);
        assertEquals(item.get("secondRouteID"), SubscribeApi.routeId);
        // After switching, the button's text is black.
        assertEquals(Color.BLACK, ((TextView) info.findViewById(R.id.btn_secondRoute)).getCurrentTextColor());
    }

    /** Refresh shows routes added elsewhere; manage mode's drag and removal, kept across the push settings, sent on leaving. */
    @Test
    public void refreshAndManageModeReorderAndDelete() throws Exception {
        // The server keeps routes between runs, so names carry a 0 to 99999 suffix. A is added
        // before the list opens; B and C only appear after refresh.
        String tag = "" + System.nanoTime() % 100000;
        addByPage(BOB, "A" + tag, "國道1號;台北", "國道1號;林口");
        SubscribeList list = openList(BOB, "cht");
        for (String n : new String[] {"B", "C"}) addByPage(BOB, n + tag, "國道1號;台北", "國道1號;林口");
        list.findViewById(R.id.button_sub5).performClick();
        Ui.join("RefreshListThread");
        ((ListView) list.findViewById(R.id.listView_subscriblist)).onTouchModeChanged(true);
        Ui.waitFor("refreshed", () -> shown(list).contains("C" + tag));
        // A registration id is set so the push settings screen opens later; without one it is
        // refused with a toast.
        PrefStore.setRegId("reg-1");
        List<String> expected = shown(list);
        list.findViewById(R.id.button_sub8).performClick();
        DragSortListView drag = list.findViewById(R.id.dragdroplist);
        // moveItem(0, 2) turns [a, b, c, …] into [b, c, a, …], and removeItem(1) then drops c;
        // expected is changed the same way.
        drag.moveItem(0, 2);
        expected.add(2, expected.remove(0));
        drag.removeItem(1);
        // The removal completes only after the 2 seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String deleted = expected.remove(1);
        // moveLog records the move as "from,to;" and the removal as "index;".
        assertEquals("0,2;1;", RouteListAdapter.moveLog);

        // In manage mode this button opens the push settings; coming back must keep the unsaved
        // order and removal in editAdapter.
        list.findViewById(R.id.button_subscribelistLogout).performClick();
        Intent pushIntent = next(list);
        SubscribeRoutePushSet push = Robolectric.buildActivity(SubscribeRoutePushSet.class, pushIntent).setup().get();
        push.onBackPressed();
        back(list, pushIntent, push);
        List<String> edit = new ArrayList<>();
        for (HashMap<String, String> r : list.editAdapter.routes) edit.add(r.get("name"));
        assertEquals(expected, edit);

        list.findViewById(R.id.button_sub8).performClick();
        // Leaving manage mode asks for confirmation and then sends the order and the removal; the
        // server's order is polled until it matches.
        confirm();
        assertEquals(expected, shown(list));
        Ui.waitFor("server order", () -> new ArrayList<>(serverRoutes(BOB).keySet()).equals(expected));
        assertFalse(serverRoutes(BOB).containsKey(deleted));
    }

    @Test
    public void bindAndUnbindMemberAccount() {
        SubscribeList list = openList(FB, "fb");
        TextView bind = list.findViewById(R.id.button_sub7);
        // A list for the "fb" account offers binding and does not hold Alice's routes.
        assertEquals("與ACME會員連結", bind.getText().toString());
        assertFalse(shown(list).contains(WORK));

        bind.performClick();
        Intent page = next(list);
        // Binding to member 99999 fails with the network-error toast; binding to Alice succeeds,
        // shows her routes and changes the button to unbind.
        shadowOf(list).receiveResult(page, 3, memberLogin(page, "99999"));
        toast("網路連線異常!請稍候再試!");
        bind.performClick();
        page = next(list);
        shadowOf(list).receiveResult(page, 3, memberLogin(page, ALICE));
        toast("已成功跟ACME會員連結!");
        Ui.waitFor("alice's routes", () -> shown(list).contains(WORK));
        assertEquals("取消ACME會員連結", bind.getText().toString());

        // Unbinding offline fails and leaves the button as unbind; unbinding online restores the
        // own routes and the bind label.
        offline(() -> {
            bind.performClick();
            confirm();
            toast("網路連線異常!請稍候再試!");
        });
        assertEquals("取消ACME會員連結", bind.getText().toString());
        bind.performClick();
        confirm();
        toast("已成功取消與ACME會員連結!");
        Ui.waitFor("own routes", () -> !shown(list).contains(WORK));
        assertEquals("與ACME會員連結", bind.getText().toString());
    }

    @Test
    public void pushSettingsSentToServerAndShown() {
        SubscribeList list = openList(ALICE, "cht");
        PrefStore.setRegId("reg-1");
        list.findViewById(R.id.button_sub8).performClick();
        // In manage mode the logout button opens the push settings for the list.
        list.findViewById(R.id.button_subscribelistLogout).performClick();
        Intent pushIntent = next(list);
        SubscribeRoutePushSet push = Robolectric.buildActivity(SubscribeRoutePushSet.class, pushIntent).setup().get();
        ListView rows = push.findViewById(R.id.listView_subscribepushset);
        int pos = names(rows.getAdapter()).indexOf(WORK);
        // A toggle offline reports failure; the row is built again afterwards so its checked state
        // is read fresh.
        offline(() -> {
            ((ToggleButton) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.toggleButtonSet)).performClick();
            toast("設定失敗!請稍候再試!");
        });
        View row = rows.getAdapter().getView(pos, null, rows);
        ToggleButton toggle = row.findViewById(R.id.toggleButtonSet);
        // The server must end with the opposite status: "N" if the toggle was on, "Y" if it was
        // off.
        String want = toggle.isChecked() ? "N" : "Y";
        toggle.performClick();
        toast("設定成功!");
        assertEquals(want, serverRoutes(ALICE).get(WORK).get("status"));

        row.findViewById(R.id.buttonSet).performClick();
        Intent timeIntent = next(push);
        SubscribeRoutePushSetTime time = Robolectric.buildActivity(SubscribeRoutePushSetTime.class, timeIntent).setup().get();
        ((TimePicker) time.findViewById(R.id.timePicker1)).setHour(8);
        ((TimePicker) time.findViewById(R.id.timePicker1)).setMinute(5);
        // Days in Sunday-first order, so i == 1 is Monday and i == 3 is Wednesday; the server
        // stores this as "0;1;0;1;0;0;0".
        int[] days = {R.id.checkBoxSun, R.id.checkBoxMon, R.id.checkBoxTue, R.id.checkBoxWed, R.id.checkBoxThu, R.id.checkBoxFri, R.id.checkBoxSat};
        for (int i = 0; i < 7; i++) ((CheckBox) time.findViewById(days[i])).setChecked(i == 1 || i == 3);
        time.findViewById(R.id.button_subscrbiepushsetTimeTitle).performClick();
        Ui.waitFor("saved", time::isFinishing);
        assertEquals("設定成功!", ShadowToast.getTextOfLatestToast());
        back(push, timeIntent, time);
        row = rows.getAdapter().getView(pos, null, rows);
        // The row shows the new time, chosen days in blue and the rest in grey; saving the time
        // also leaves the status "Y".
        assertEquals("08:05", ((TextView) row.findViewById(R.id.buttonSet)).getText().toString());
        assertEquals(Color.parseColor("#006BDC"), ((TextView) row.findViewById(R.id.textViewMon)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.textViewSun)).getCurrentTextColor());
        HashMap<String, String> stored = serverRoutes(ALICE).get(WORK);
        assertEquals(List.of("08:05", "0;1;0;1;0;0;0", "Y"), List.of(stored.get("send_time"), stored.get("send_week"), stored.get("status")));
    }

    // ---- rules and error paths ----

    @Test
    public void loginExpiresAfter30Days() {
        // A login 29 days old still opens the list.
        saveLogin(ALICE, "cht", 29);
        SubscribeLogin fresh = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        assertEquals(SubscribeList.class.getName(), next(fresh).getComponent().getClassName());

        // At 31 days the login screen stays, resets LoginTime to 0, checks the token out and
        // starts nothing.
        String token = saveLogin(ALICE, "cht", 31);
        SubscribeLogin old = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        assertNotNull(old.findViewById(R.id.chtloginbtn));
        assertEquals(0L, prefs().getLong("LoginTime", 0));
        Ui.waitFor("checked out", () -> !signedIn(token));
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    @Test
    public void failedLoginsSaveNothing() {
        SubscribeLogin login = Robolectric.buildActivity(SubscribeLogin.class).setup().get();
        // The fb button alone starts nothing.
        login.findViewById(R.id.fbloginbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.chtloginbtn).performClick();
        Intent page = next(login);
        shadowOf(login).receiveResult(page, 3, memberLogin(page, "99999"));
        // Each worker thread is joined and the looper idled after it, so whatever it posts runs
        // before the next wait.
        Ui.join("LoginThread");
        shadowOf(Looper.getMainLooper()).idle();
        Ui.join("RouteLoadThread");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotNull(login.findViewById(R.id.chtloginbtn));
        assertEquals("", prefs().getString("Usr_sn", ""));
    }

    /** The colour of a stretch's speed: city roads (R) 15/30, other roads 40/60/80; grey without a speed. */
    static int colour(RoadSegment seg, boolean fusion) {
        // Icons run red, orange, yellow, green, grey, in the fusion or plain set.
        int[] icons = fusion ? new int[] {R.drawable.speed_fusion_r, R.drawable.speed_fusion_o, R.drawable.speed_fusion_y, R.drawable.speed_fusion_g,
                R.drawable.speed_fusion_gray} : new int[] {R.drawable.speed_r, R.drawable.speed_o, R.drawable.speed_y, R.drawable.speed_g, R.drawable.speed_gray};
        // A blank speed gives grey. A city road uses index 0 under 15, 2 under 30, else 3, never
        // orange: speed 20 gives yellow. Other roads use 0 under 40, 1 under 60, 2 under 80, else
        // 3: speed 55 gives orange.
        if (seg.getSpeed().trim().isEmpty()) return icons[4];
        int v = Integer.parseInt(seg.getSpeed());
        return icons[seg.getRoadImage() == R.drawable.road_coffee_w ? (v < 15 ? 0 : v < 30 ? 2 : 3) : (v < 40 ? 0 : v < 60 ? 1 : v < 80 ? 2 : 3)];
    }

    /** Loads a route through SubscribeApi's public calls and checks each stretch against the server's rules. */
    static List<RoadSegment> load(String account, String routeId, boolean fusion, int roadImage) throws Exception {
        SubscribeApi.account = account;
        SubscribeApi.routeId = routeId;
        if (fusion) SubscribeApi.fetchFusionInfo("", "", "");
        else SubscribeApi.fetchSpeedInfo("", "", "");
        // errorFlag 0 marks a successful fetch; time must parse as yyyy-MM-dd HH:mm:ss or parse
        // throws.
        assertEquals(0, SubscribeApi.errorFlag);
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SubscribeApi.time);
        // Copied so a later fetch into SubscribeApi cannot change the list returned.
        List<RoadSegment> segs = new ArrayList<>(SubscribeApi.routeSpeeds);
        for (int i = 0; i < segs.size(); i++) {
            RoadSegment seg = segs.get(i);
            assertEquals(roadImage, seg.getRoadImage());
            // Each point must lie within longitude 119 to 123 and latitude 21 to 26.
            assertTrue(SubscribeApi.gpsXList.get(i) > 119 && SubscribeApi.gpsXList.get(i) < 123 && SubscribeApi.gpsYList.get(i) > 21 && SubscribeApi.gpsYList.get(i) < 26);
            // Cameras and events carry the index of the stretch they belong to.
            for (app.freeway.RoadSegment cam : seg.getCctvs()) assertEquals(i, cam.getId());
            for (TrafficEvent ev : seg.getEvents()) assertEquals(i, ev.getId());
            // Every stretch but the last is coloured by speed; the last is the route's end, with
            // no data, speed, cameras or events.
            if (i < segs.size() - 1) assertEquals(colour(seg, fusion), seg.getBackgroundRes());
        }
        RoadSegment last = segs.get(segs.size() - 1);
        assertEquals(R.drawable.nodata, last.getBackgroundRes());
        assertTrue(last.getSpeed().isEmpty() && last.getCctvs().isEmpty() && last.getEvents().isEmpty());
        return segs;
    }

    @Test
    public void subscribeApiParsesSpeedsWithColoursByRoadType() throws Exception {
        openList(ALICE, "cht");
        addByPage(ALICE, "T62", "台62線;八堵", "台62線;瑞芳");
        String work = serverRoutes(ALICE).get(WORK).get("routeID");
        // The T62 route added through the page uses the red road image and runs from its start
        // interchange to its end.
        List<RoadSegment> h = load(ALICE, serverRoutes(ALICE).get("T62").get("routeID"), false, R.drawable.freeway_red_w);
        assertEquals(List.of("八堵", "瑞芳"), List.of(h.get(0).getName(), h.get(h.size() - 1).getName()));
        assertEquals("T62", SubscribeApi.routeName);
        SubscribeApi.routeId = "999999";
        // An unknown route id sets errorFlag 1 and leaves routeSpeeds as the last good fetch left
        // it.
        SubscribeApi.fetchSpeedInfo("", "", "");
        assertEquals(1, SubscribeApi.errorFlag);
        assertEquals(h.size(), SubscribeApi.routeSpeeds.size());

        boolean cameras = false, signs = false;
        // Alice's WORK route must have stretches with cameras and events whose text begins with 往.
        for (RoadSegment seg : load(ALICE, work, false, R.drawable.freeway_green_w)) {
            cameras |= !seg.getCctvs().isEmpty();
            for (TrafficEvent ev : seg.getEvents()) signs |= ev.getEvent().startsWith("往");
        }
        assertTrue(cameras && signs);
        // A city road loads through the fusion call and uses the city road image.
        load("taipei", serverRoutes("taipei").get("市民大道(東向)").get("routeID"), true, R.drawable.road_coffee_w);
    }

    @Test
    public void pushSettingsNeedRegistrationAndSignIn() {
        SubscribeList list = openList(ALICE, "cht");
        list.findViewById(R.id.button_sub8).performClick();
        list.findViewById(R.id.button_subscribelistLogout).performClick();
        // Without a registration id, the push settings screen does not open; this toast shows
        // instead.
        toast("進行路況通知服務需先取得最新google服務設定!");

        HashMap<String, String> info = serverRoutes(ALICE).get(WORK);
        // send_week is Sunday-first, so "1;0;0;0;0;0;1" checks Sunday and Saturday; 21:30 sets the
        // picker's hour to 21.
        info.putAll(Map.of("send_time", "21:30", "send_week", "1;0;0;0;0;0;1"));
        Intent timeIntent = new Intent().putExtra("info", info).putExtra("regID", "").putExtra("position", 0);
        SubscribeRoutePushSetTime time = Robolectric.buildActivity(SubscribeRoutePushSetTime.class, timeIntent).setup().get();
        assertEquals(21, ((TimePicker) time.findViewById(R.id.timePicker1)).getHour());
        assertTrue(((CheckBox) time.findViewById(R.id.checkBoxSat)).isChecked());
        assertFalse(((CheckBox) time.findViewById(R.id.checkBoxMon)).isChecked());
        time.findViewById(R.id.button_subscrbiepushsetTimeTitle).performClick();
        // With an empty regID, saving is refused with a toast and the screen stays open.
        toast("無法取得手機識別碼，無法設定路況推播功能!請再重新設定!");
        assertFalse(time.isFinishing());

        SubscribeRoutePushSetTime down = Robolectric.buildActivity(SubscribeRoutePushSetTime.class, timeIntent.putExtra("regID", "reg-1")).setup().get();
        // With a regID but no network, the screen finishes and reports failure.
        offline(() -> {
            down.findViewById(R.id.button_subscrbiepushsetTimeTitle).performClick();
            Ui.waitFor("answered", down::isFinishing);
        });
        assertEquals("設定失敗!請稍候再試!", ShadowToast.getTextOfLatestToast());

        // After the token is checked out, saving fails the same way, and the result still carries
        // the unchanged send_week.
        SubscribeApi.checkoutAuthorize(SubscribeList.token);
        time = Robolectric.buildActivity(SubscribeRoutePushSetTime.class, timeIntent).setup().get();
        time.findViewById(R.id.button_subscrbiepushsetTimeTitle).performClick();
        Ui.waitFor("answered", time::isFinishing);
        toast("設定失敗!請稍候再試!");
        assertEquals("1;0;0;0;0;0;1", ((HashMap<?, ?>) shadowOf(time).getResultIntent().getSerializableExtra("info")).get("send_week"));
    }

    @Test
    public void signedOutListReportsLoginError() {
        SubscribeList list = openList(ALICE, "cht");
        // The token is checked out on the server, so leaving manage mode reports a login error.
        SubscribeApi.checkoutAuthorize(SubscribeList.token);
        list.findViewById(R.id.button_sub8).performClick();
        list.findViewById(R.id.button_sub8).performClick();
        confirm();
        toast("登入異常或尚未登入!請重新登入");
    }

    /** Manage mode left with the network down: a failed reorder, then a failed removal of every route, each reported. */
    @Test
    public void failedSaveOfManagedListReported() {
        SubscribeList list = openList(ALICE, "cht");
        List<String> before = new ArrayList<>(serverRoutes(ALICE).keySet());
        DragSortListView drag = list.findViewById(R.id.dragdroplist);
        // Step 0 leaves manage mode after one move, step 1 after removing every route, each
        // removal at position 0 with 2 seconds of looper time. Both saves are made offline.
        for (int step = 0; step < 2; step++) {
            list.findViewById(R.id.button_sub8).performClick();
            if (step == 0) drag.moveItem(0, 1);
            else for (int i = 0; i < before.size(); i++) {
                drag.removeItem(0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            list.findViewById(R.id.button_sub8).performClick();
            // Old toasts are cleared so the wait below can only be met by this save's toast.
            ShadowToast.reset();
            offline(() -> {
                confirm();
                Ui.join("SaveRouteOrderThread");
                Ui.join("DeleteRoutesThread");
                toast("網路連線異常!請稍候再試!");
            });
            ((ListView) list.findViewById(R.id.listView_subscriblist)).onTouchModeChanged(true);
            // Neither failed save changes the server's order or its routes.
            assertEquals(before, new ArrayList<>(serverRoutes(ALICE).keySet()));
        }
    }
}
