/*
 * Drives the freeway screens end to end under Robolectric against StubServer, then checks the
 * rules behind them: speed bands, travel times, nearest-section tracking, feedback counts, event
 * ranges and refresh intervals. The tests share static state in FreewayTrafficApi,
 * LocationTracker, TrafficMainActivity and ShowcctvAdapter, so setUp clears it before each test
 * and tearDown clears it again. A screen started by another screen is built by open from the
 * intent its launcher queued, while speedList builds a FreewayActivity directly, the way the tab's
 * load does. Every FreewayActivity built is recorded so tearDown can take it down, and private
 * logic is reached by reflection.
 */
package com.norvato.android.traffic.plus;

import static testsupport.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.norvato.android.common.TouchImageView;
import com.norvato.android.populararea.PopularAreaMapActivity;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;
import stubserver.StubServer;
import testsupport.Ui;
import traffic.popularArea.PopularAreaUpdater;
import traffic.web.PrefStore;

/**
 * The freeway jobs, each from its start on the real screens, against the stand-in server (stubs/data),
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FreewayTest {
    /**
     * Controllers of every FreewayActivity a test builds, through open or speedList; tearDown
     * walks each one back so no periodic reload outlives its test.
     */
    private final List<ActivityController<?>> speedLists = new ArrayList<>();

    @Before
    public void setUp() {
        // The server starts before anything loads; the lines after it reset shared statics so a
        // test never sees areas, a position or viewer history left by an earlier one.
        StubServer.start();
        FreewayTrafficApi.routeInfos.clear();
        // Some tests set this back to null afterwards to start from a launcher with no context
        // set.
        FreewayTrafficApi.appContext = RuntimeEnvironment.getApplication();
        TrafficMainActivity.locationTracker = null;
        LocationTracker.lastFix = LocationTracker.lastLocation = null;
        // An index of -1 means no section is marked; the nearest-section test relies on
        // nearestIndex starting at -1.
        LocationTracker.nearestIndex = LocationTracker.selectedIndex = -1;
        ShowcctvAdapter.historyEntries.clear();
        // Cleared so waits on getTextOfLatestToast only see a toast shown by the current test.
        ShadowToast.reset();
    }

    /** Ends the speed lists' refresh threads; leaves no area data, fix or viewing behind. */
    @After
    public void tearDown() {
        // setup() leaves screens resumed, so each is walked back through pause and stop before
        // destroy, the order a screen leaves in.
        for (ActivityController<?> c : speedLists) c.pause().stop().destroy();
        FreewayTrafficApi.routeInfos.clear();
        TrafficMainActivity.locationTracker = null;
        LocationTracker.lastFix = LocationTracker.lastLocation = null;
        ShowcctvAdapter.historyEntries.clear();
    }

    /** Waits for the screen `from` starts and builds it with the intent it sent. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        // Polls because some screens start the next one only after a background load; peek leaves
        // the intent queued so the next line can take it.
        Ui.waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails on a wrong screen before building it, so a test never runs against the wrong
        // activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the returned screen is shown and its lists
        // are filled.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Only the speed list is tracked, since it is the screen tearDown must stop.
        if (type == FreewayActivity.class) speedLists.add(c);
        return c.get();
    }

    /** As FreewayTabActivity's load: the area's data unless loaded, then its speed list. */
    FreewayActivity speedList(int area) {
        // The speed list reads these statics during setup, so they are set before the screen is
        // built; loadFreewayData also takes its area from areaIndex, as the other tests use it.
        FreewayTrafficApi.areaIndex = area;
        FreewayTrafficApi.areaIcon = R.drawable.freeway_1;
        // Loads only when routeInfos has no entry for the area, so an area already loaded by the
        // test, or altered by it, is kept as it is.
        if (!FreewayTrafficApi.routeInfos.containsKey(area)) FreewayTrafficApi.loadFreewayData("", "", "");
        // Set before building, as the nearest-section test also does, so the new screen reads it
        // in setup.
        FreewayTrafficApi.reloadNow.put(area, 0);
        ActivityController<FreewayActivity> c = Robolectric.buildActivity(FreewayActivity.class).setup();
        speedLists.add(c);
        return c.get();
    }

    /**
     * Builds row i from the adapter with no recycled view, so the row reflects the data at call
     * time even if the list has never been laid out.
     */
    static View row(FreewayActivity fa, int i) {
        ListView list = fa.findViewById(R.id.ListView01);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Follows the path from the home grid through the area icons into the first area's speed list,
     * then checks its rows, the colour of every speed and the layers joined to sections: cameras,
     * works, signs, weather, coordinates and detour.
     */
    @Test
    public void iconTabLoadsTheAreaAndOpensItsSpeedList() {
        // Granted before the home screen is built, so its setup runs with location and phone state
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Undoes setUp's assignment so the run starts with no context set, as when the app is
        // opened from home.
        FreewayTrafficApi.appContext = null;
        TrafficMainActivity home = Robolectric.buildActivity(TrafficMainActivity.class).setup().get();
        ((GridView) home.findViewById(R.id.GridView01)).performItemClick(null, 0, 0);
        FreewayTabActivity tab = open(home, FreewayTabActivity.class);
        GridView icons = tab.findViewById(R.id.GridView01);
        // One icon per area index; speedColoursAndTravelTimes loops the same 22 areas.
        assertEquals(22, icons.getAdapter().getCount());
        icons.performItemClick(null, 0, 0);
        FreewayActivity fa = open(tab, FreewayActivity.class);

        // N1 of roads.txt: 24 interchanges, so 23 sections and the end row
        assertEquals(24, ((ListView) fa.findViewById(R.id.ListView01)).getAdapter().getCount());
        // The update line carries the load time as yyyy-MM-dd HH:mm:ss after its label.
        assertTrue(text(fa.findViewById(R.id.freewaytext)).matches("更新:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        View first = row(fa, 0);
        assertEquals("基隆端-八堵", text(first, R.id.row_name));
        assertEquals("0.0 KM", text(first, R.id.row_km));
        assertEquals("高雄端", text(row(fa, 23), R.id.row_name));
        // Rows 0 to 22 have speeds in both directions; row 23 is the end row. Each background must
        // be the drawable band picks, e.g. 45 southbound gives littlecrowded_se_back.
        for (int i = 0; i < 23; i++) {
            for (int side : new int[] {R.id.row_se, R.id.row_nw}) {
                TextView speed = row(fa, i).findViewById(side).findViewById(R.id.row_speed);
                int v = Integer.parseInt(speed.getText().toString());
                assertEquals(band(v, side == R.id.row_se), shadowOf(speed.getBackground()).getCreatedFromResId());
            }
        }
        // the layers: cameras 1001 (S) and 1002 (N) at 2 km, the all-day works 24-26 km southbound
        // and the sign at 21 km, the weather zone of 基隆, the popular area P02 as detour
        AreaInfo keelung = FreewayTrafficApi.routeInfos.get(0).get(0), taipei = FreewayTrafficApi.routeInfos.get(0).get(5);
        RoadSegment cam = keelung.getSeCctv().get(0);
        // The camera's meters hold its kilometre, 2.0, and its name joins the section name with
        // that kilometre.
        assertEquals(Arrays.asList(2.0, "https://traffic.example/cctv/1001/mjpg/video.cgi", "基隆端-八堵 2K", 1001),
                Arrays.asList(cam.getMeters(), cam.getUrl(), cam.getName(), cam.getCode()));
        assertEquals(1002, keelung.getNwCctv().get(0).getCode());
        // Only a direction with a camera gets a clickable camera icon; section 1 southbound has
        // none.
        assertTrue(row(fa, 0).findViewById(R.id.row_se).findViewById(R.id.row_cctv).isClickable());
        assertFalse(row(fa, 1).findViewById(R.id.row_se).findViewById(R.id.row_cctv).isClickable());
        TrafficEvent works = taipei.getSeEvents().get(0);
        assertEquals(Arrays.asList("台北-五股 南向 內側車道施工 請減速慢行", "C"), Arrays.asList(works.getEvent(), works.getType()));
        assertTrue(row(fa, 5).findViewById(R.id.row_se).findViewById(R.id.row_event).isClickable());
        List<TrafficEvent> atYuanshan = FreewayTrafficApi.routeInfos.get(0).get(4).getSeEvents(); // congestion first, if any
        TrafficEvent sign = atYuanshan.get(atYuanshan.size() - 1);
        // The sign's minutes come from the server data, so only the text pattern and type W are
        // checked.
        assertTrue(sign.getEvent().matches("往新竹系統 \\d+分鐘") && sign.getType().equals("W"));
        assertEquals(R.drawable.weather_m03, keelung.getWeatherIcon());
        assertTrue(keelung.getTemperature().matches("\\d+"));
        // gpsXByArea holds latitudes and gpsYByArea longitudes, the same lists the nearest-section
        // test reads.
        assertEquals(Arrays.asList(25.129, 121.74), Arrays.asList(FreewayTrafficApi.gpsXByArea.get(0).get(0), FreewayTrafficApi.gpsYByArea.get(0).get(0)));
        assertEquals("P02", FreewayTrafficApi.popularRouteIds.get(0));
        // The icon the tab set for area 0 shows at the head of the list.
        assertEquals(R.drawable.freeway_1, shadowOf(((ImageView) fa.findViewById(R.id.imageView_freeway_main)).getDrawable()).getCreatedFromResId());
    }

    /**
     * An unknown area code makes the load fail: the tab shows the connection toast, stores nothing
     * for the area and starts no screen.
     */
    @Test
    public void iconTabLoadErrorShowsTheToast() {
        FreewayTabActivity tab = Robolectric.buildActivity(FreewayTabActivity.class).setup().get();
        String code = FreewayTrafficApi.areaCodes[2];
        // areaCodes is shared static state, so the real code is put back in finally even if the
        // wait times out.
        FreewayTrafficApi.areaCodes[2] = "N99"; // an area the server does not know
        try {
            ((GridView) tab.findViewById(R.id.GridView01)).performItemClick(null, 2, 2);
            Ui.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            FreewayTrafficApi.areaCodes[2] = code;
        }
        assertEquals("網路連線異常!請稍候再試!", ShadowToast.getTextOfLatestToast());
        assertFalse(FreewayTrafficApi.routeInfos.containsKey(2));
        assertEquals(null, shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void mapTabPagesTheRoadMapsAndLoadsThePageShown() {
        FreewayTabActivity tab = Robolectric.buildActivity(FreewayTabActivity.class).setup().get();
        ((FragmentTabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        // Idling lets the tab change and its fragment complete before the pager is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = tab.findViewById(R.id.viewPager);
        assertEquals(22, pager.getAdapter().getCount());
        // Each page title carries one ImageSpan icon at its start.
        assertEquals(1, ((Spanned) pager.getAdapter().getPageTitle(3)).getSpans(0, 1, ImageSpan.class).length);
        // Showing page 3 makes area 3 the one the query button loads, with icon freeway_4.
        pager.setCurrentItem(3);
        ViewGroup map = tab.findViewById(R.id.freewaymapRelative);
        // The query button is the first child of the last child of the map layout.
        Button query = (Button) ((ViewGroup) map.getChildAt(map.getChildCount() - 1)).getChildAt(0);
        assertEquals("查詢路況", query.getText().toString());
        query.performClick();
        FreewayActivity fa = open(tab, FreewayActivity.class);
        assertEquals(3, FreewayTrafficApi.areaIndex);
        assertEquals(R.drawable.freeway_4, FreewayTrafficApi.areaIcon);
        assertEquals("台中港-清水", text(row(fa, 0), R.id.row_name));
    }

    @Test
    public void spinnerSwitchesTrafficWeatherSimpleAndDetour() {
        // Area 0 is loaded and its list opened with the default traffic mode, which hides
        // temperatures.
        FreewayActivity fa = speedList(0);
        Spinner modes = fa.findViewById(R.id.choice_spinner);
        assertEquals(4, modes.getAdapter().getCount()); // N1 has the detour P02
        View row = row(fa, 0);
        assertEquals(View.GONE, row.findViewById(R.id.row_temperature).getVisibility());

        // Selecting weather and idling lets the selection callback run; rows built afterwards show
        // the section's temperature with °C and hide the speeds.
        modes.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        row = row(fa, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_temperature).getVisibility());
        assertEquals(FreewayTrafficApi.routeInfos.get(0).get(0).getTemperature() + "°C", text(row, R.id.row_temperature));
        assertEquals(View.GONE, row.findViewById(R.id.row_se).findViewById(R.id.row_speed).getVisibility());

        // Simple mode swaps the flat list for the expandable one, with groups 0 and 1 opened.
        modes.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView simple = fa.findViewById(R.id.expandablelistView_freeway);
        assertEquals(View.VISIBLE, simple.getVisibility());
        assertEquals(View.GONE, fa.findViewById(R.id.ListView01).getVisibility());
        assertTrue(simple.isGroupExpanded(0) && simple.isGroupExpanded(1));
        // Child 0 of group 0 is the camera cell of 基隆, whose left image is the southbound camera
        // 1001.
        View cams = simple.getExpandableListAdapter().getChildView(0, 0, false, null, simple);
        ImageView snapshot = cams.findViewById(R.id.leftCctvImage);
        // The snapshot loads in the background, so the click waits until an image is shown.
        Ui.waitFor("the camera snapshot", () -> snapshot.getDrawable() != null);
        snapshot.performClick();
        Intent viewer = shadowOf(fa).getNextStartedActivity();
        assertEquals(ShowcctvAdapter.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the segment list under the extra "cctv", with camera 1001 first.
        assertEquals(1001, ((List<RoadSegment>) viewer.getSerializableExtra("cctv")).get(0).getCode());
        // a cell reused while its snapshots load (frames come in order): its old frames stay out
        List<AreaInfo> groups = FreewayTrafficApi.routeInfos.get(0);
        int g = 0;
        while (groups.get(g).getSeCctv().isEmpty() || !groups.get(g).getNwCctv().isEmpty()) g++; // a southbound camera only
        View reused = simple.getExpandableListAdapter().getChildView(0, 0, false, null, simple);
        // Rebinds the cell built for group 0 to group g while group 0's snapshots may still be
        // loading.
        simple.getExpandableListAdapter().getChildView(g, 0, false, reused, simple);
        ImageView nw = reused.findViewById(R.id.rightCctvImage), se = reused.findViewById(R.id.leftCctvImage);
        Ui.waitFor("the southbound snapshot", () -> se.getDrawable() != null);
        // The right image keeps a BitmapDrawable whose bitmap is null, so no frame of group 0's
        // northbound camera shows in a cell with none.
        assertEquals(null, ((BitmapDrawable) nw.getDrawable()).getBitmap()); // cleared: no camera

        // Detour mode loads P02, records no error and opens the popular-area map, then the spinner
        // is back at simple mode, position 2.
        modes.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        Ui.waitFor("the detour map", () -> shadowOf(fa).peekNextStartedActivity() != null);
        assertEquals(PopularAreaMapActivity.class.getName(), shadowOf(fa).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("P02", 0), Arrays.asList(PopularAreaUpdater.lastDataPopularArea, PopularAreaUpdater.lastError));
        assertNotNull(PopularAreaUpdater.popularArea);
        assertEquals(2, modes.getSelectedItemPosition());
    }

    @Test
    public void menuRefreshesNowAndSettingsChangeTheInterval() {
        FreewayActivity fa = speedList(0);
        // Held by reference, so the wait sees RoadListAdapter.routeInfos replaced by any new list,
        // even one with equal content.
        List<AreaInfo> before = FreewayTrafficApi.routeInfos.get(0);
        // Menu item 1 asks for an immediate reload; item 0 opens the settings with mode "freeway".
        shadowOf(fa).clickMenuItem(1);
        Ui.waitFor("the reload", () -> RoadListAdapter.routeInfos != before);

        shadowOf(fa).clickMenuItem(0);
        Intent settings = shadowOf(fa).getNextStartedActivity();
        assertEquals("freeway", settings.getStringExtra("mode"));
        RefreshSet set = Robolectric.buildActivity(RefreshSet.class, settings).setup().get();
        ((Spinner) set.findViewById(R.id.spinner1)).setSelection(2);
        set.findViewById(R.id.refreshbutton1).performClick();
        try {
            List<AreaInfo> shown = RoadListAdapter.routeInfos;
            // Hands the settings result back with request code 1; the screen takes 20 * 60000 ms
            // as its interval and reloads at once.
            shadowOf(fa).receiveResult(settings, 1, shadowOf(set).getResultIntent());
            assertEquals(20 * 60000, fa.refreshTime);
            Ui.waitFor("the reload", () -> RoadListAdapter.routeInfos != shown);
        } finally {
            // Stores cycle 0, 5 minutes, so later tests start from it.
            PrefStore.setFreewayCycle(0);
        }
        // a reload that ends after a rotation destroyed the screen: the old screen drops it
        speedLists.get(0).recreate();
        // The message reaches the handler of the screen destroyed by recreate; the test passes
        // only if handling it there raises nothing.
        fa.refreshHandler.sendEmptyMessage(0x101);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraViewerPlaysSwitchesAndUploadsTheViews() throws InterruptedException {
        // Loads area 0 without a screen, only to take two of its cameras.
        FreewayTrafficApi.areaIndex = 0;
        FreewayTrafficApi.loadFreewayData("", "", "");
        ArrayList<RoadSegment> cams = new ArrayList<>();
        cams.add(FreewayTrafficApi.routeInfos.get(0).get(0).getSeCctv().get(0));
        // Cameras of sections 0 and 2, so the viewer list has two rows.
        cams.add(FreewayTrafficApi.routeInfos.get(0).get(2).getSeCctv().get(0));
        Bundle extras = new Bundle();
        extras.putSerializable("cctv", cams);
        extras.putString("source", "freeway");
        ActivityController<ShowcctvAdapter> c = Robolectric.buildActivity(ShowcctvAdapter.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowcctvAdapter.class).putExtras(extras)).setup();
        ShowcctvAdapter viewer = c.get();
        // Waits until the stream view has its source and its reading thread runs.
        Ui.waitFor("the first stream", () -> viewer.mjpegView.sourceReady && viewer.mjpegView.thread.isAlive());
        // Kept to check that switching cameras ends this thread and starts another.
        Thread first = viewer.mjpegView.thread;
        ListView list = viewer.findViewById(R.id.ListView02);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("汐止系統-東湖 12K", text(list.getAdapter().getView(1, null, list), R.id.cctvrowtext));

        list.performItemClick(null, 1, 1);
        // A row click switches the stream; currentStreamUrl must then hold the second camera's
        // address.
        Ui.waitFor("the second stream", () -> viewer.mjpegView.sourceReady && viewer.mjpegView.thread != first);
        assertEquals(cams.get(1).getUrl(), ShowcctvAdapter.currentStreamUrl);
        Ui.waitFor("the first stream to stop", () -> !first.isAlive());
        Thread.sleep(1200); // two frames of the server's stream, read without a load error
        assertTrue(viewer.mjpegView.thread.isAlive());
        // One history entry per camera watched.
        assertEquals(2, ShowcctvAdapter.historyEntries.size());

        c.pause().stop().destroy();
        // Destroying the viewer uploads the history, which empties historyEntries.
        Ui.waitFor("the views uploaded", () -> ShowcctvAdapter.historyEntries.isEmpty());
    }

    @Test
    public void eventViewerListsTheEventsAndTheFeedbackCounts() {
        // Three reports at N1 km 24 southbound before the list opens: two 塞車 and one 車禍, so the
        // event screen shows 3 reports, 67% (2 of 3), 33% and 0% construction.
        for (String report : new String[] {"塞車", "塞車", "車禍"}) FreewayTrafficApi.uploadFeedback("N1", "24", "S", report, "");
        FreewayActivity fa = speedList(0);
        // Section 5 southbound holds the works event, so its event icon is clickable.
        row(fa, 5).findViewById(R.id.row_se).findViewById(R.id.row_event).performClick(); // 台北-五股
        EventAdapter events = open(fa, EventAdapter.class);
        assertEquals(View.VISIBLE, events.findViewById(R.id.relativelayout_event4).getVisibility());
        assertTrue(text(events.findViewById(R.id.feedbacktitletime)).endsWith(" 30分鐘內總計回報數:3次"));
        assertEquals(Arrays.asList("67%", "33%", "0%"), Arrays.asList(text(events.findViewById(R.id.feedbackblockcount)),
                text(events.findViewById(R.id.feedbackaccidentcount)), text(events.findViewById(R.id.feedbackconstuctioncount))));
        ListView list = events.findViewById(R.id.ListView_event);
        View works = list.getAdapter().getView(0, null, list);
        assertEquals("台北-五股 南向 內側車道施工 請減速慢行", text(works, R.id.textevent_event));
        // An event of type C shows the construction icon.
        assertEquals(R.drawable.construction, shadowOf(((ImageView) works.findViewById(R.id.imageViewEvent)).getDrawable()).getCreatedFromResId());
        // The event screen lists every southbound event of the section, as stored in routeInfos.
        assertEquals(FreewayTrafficApi.routeInfos.get(0).get(5).getSeEvents().size(), list.getAdapter().getCount());
    }

    @Test
    public void freewayMainOpensSpeedListsAndTheOverviewMaps() throws IOException {
        FreewayTrafficApi.appContext = null; // a launcher entry of its own
        FreewayMainActivity main = Robolectric.buildActivity(FreewayMainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.GridView01)).performItemClick(null, 1, 1);
        FreewayActivity fa = open(main, FreewayActivity.class);
        assertEquals("機場端-大園", text(row(fa, 0), R.id.row_name));

        main.findViewById(R.id.button_freewayMain2).performClick();
        FreewayGeneralActivity overview = open(main, FreewayGeneralActivity.class);
        TouchImageView map = overview.findViewById(R.id.imageViewTrafficGeneralMain);
        Ui.waitFor("the north map", () -> map.getDrawable() != null);
        // The overview shows a hint that a long press on an interchange opens its speeds.
        assertEquals("長按交流道中間可跳至詳細時速頁面", ShadowToast.getTextOfLatestToast());
        pressMap(map, dot("n", false)); // the westernmost dot: 後龍, where F72 starts
        FreewayActivity section = open(overview, FreewayActivity.class);
        // Pressing 後龍 loads area 14 and opens its list at section 0, passed as the intent extra
        // "section".
        assertEquals(14, FreewayTrafficApi.areaIndex);
        assertEquals(0, section.getIntent().getIntExtra("section", -1));
        assertEquals(0, section.section);

        // Kept so the wait can see the south map replace it.
        Drawable north = map.getDrawable();
        overview.findViewById(R.id.button_freewaySouth).performClick();
        Ui.waitFor("the south map", () -> map.getDrawable() != north);
        // over twice the map area's width and height (320x352 here): decoded at half its size
        BufferedImage served = ImageIO.read(new URL("https://maps.example/TrafficInfo/AndroidData/v1/freeway/map/s_4.png"));
        Bitmap south = ((BitmapDrawable) map.getDrawable()).getBitmap();
        // E.g. a 700x800 picture would be shown as 350x400.
        assertEquals(Arrays.asList(served.getWidth() / 2, served.getHeight() / 2), Arrays.asList(south.getWidth(), south.getHeight()));
        pressMap(map, dot("s", true)); // the southernmost dot: 林邊, N3's last interchange
        assertEquals(17, open(overview, FreewayActivity.class).section);
        // 林邊 belongs to area 2 and opens its list at section 17.
        assertEquals(2, FreewayTrafficApi.areaIndex);
        // The loading dialog of the last press; a press on empty sea must open no new one and
        // start no screen.
        Dialog loading = ShadowDialog.getLatestDialog();
        pressMap(map, new float[] {0.02f, 0.98f}); // the sea in the south-west corner: no load, no screen
        assertEquals(loading, ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(overview).peekNextStartedActivity());
    }

    /** The centre of the westernmost (or southernmost) interchange dot, dark grey, in the served picture of region r. */
    static float[] dot(String r, boolean south) throws IOException {
        // Reads the served picture itself, so the dot is found at the size it was drawn.
        BufferedImage img = ImageIO.read(new URL("https://maps.example/TrafficInfo/AndroidData/v1/freeway/map/" + r + "_4.png"));
        List<int[]> dark = new ArrayList<>();
        // Scans with x outer, so dark.get(0) is the first dark pixel of the leftmost column
        // holding one: the westernmost.
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xffffff) == 0x404040) dark.add(new int[] {x, y});
        // For south the dark pixel with the largest y is taken; max fails if the picture has no
        // dark pixel at all.
        int[] edge = south ? dark.stream().max(Comparator.comparingInt(p -> p[1])).get() : dark.get(0);
        // Holds the sum of x, the sum of y and the number of pixels.
        float[] centre = new float[3];
        for (int[] p : dark) {
            // Only pixels within 6 on both axes of the edge pixel count, so other dots stay out of
            // the mean; e.g. an edge at (10, 200) takes x 4 to 16 and y 194 to 206.
            if (Math.abs(p[0] - edge[0]) > 6 || Math.abs(p[1] - edge[1]) > 6) continue;
            centre[0] += p[0];
            centre[1] += p[1];
            centre[2]++;
        }
        // Returns the mean as shares of width and height, so pressMap can place it on the map at
        // whatever size it was decoded, such as the half-size south map.
        return new float[] {centre[0] / centre[2] / img.getWidth(), centre[1] / centre[2] / img.getHeight()};
    }

    /** A long press on the map at a point of its picture, given as shares of its width and height. */
    static void pressMap(TouchImageView map, float[] at) {
        // Scales shares to drawable pixels, then maps them through the image matrix into view
        // coordinates, so the press lands on the dot whatever the view's scale and offset.
        float[] p = {at[0] * map.getDrawable().getIntrinsicWidth(), at[1] * map.getDrawable().getIntrinsicHeight()};
        map.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // A second of main-looper time between down and up lets the long-press callback posted on
        // down run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    @Test
    public void predictionButtonLoadsTheFreewaysAndDates() {
        FreewayTabActivity tab = Robolectric.buildActivity(FreewayTabActivity.class).setup().get();
        tab.findViewById(R.id.button_freewayMain2).performClick();
        Ui.waitFor("the prediction screen", () -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals(FreewayPredictTravelTimeMainActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        // The prediction load fills the ten freeway names in this order and the sections of each.
        assertEquals(Arrays.asList("國道1號", "國1高架", "國道2號", "國道3號", "國道3甲", "國道4號", "國道5號", "國道6號", "國道8號", "國道10號"),
                Arrays.asList(FreewayTrafficApi.areaNames));
        assertEquals("基隆端", FreewayTrafficApi.sectionsByArea[0][0]);
        // The first date is today and the last one is later.
        assertEquals(LocalDate.now().toString(), FreewayTrafficApi.minDate);
        assertTrue(FreewayTrafficApi.maxDate.compareTo(FreewayTrafficApi.minDate) > 0);
    }

    // ---- the rules ----

    /** The speed background loadVdSpeed gives: 20 km/h bands, 80 and up smooth, outside 0-249 no reading. */
    static int band(int v, boolean se) {
        // Readings below 0 or from 250 up mean no reading, e.g. -1 gives no_speed_se_back.
        if (v < 0 || v >= 250) return se ? R.drawable.no_speed_se_back : R.drawable.no_speed_nw_back;
        // E.g. 45 passes the checks for 20 and 40 and stops at 60: littlecrowded; 79 is ok and 80
        // smooth.
        if (v < 20) return se ? R.drawable.verycrowd_se : R.drawable.verycrowd_nw;
        if (v < 40) return se ? R.drawable.crowd_se_back : R.drawable.crowd_nw_back;
        if (v < 60) return se ? R.drawable.littlecrowded_se_back : R.drawable.littlecrowded_nw_back;
        return v < 80 ? (se ? R.drawable.ok_se_back : R.drawable.ok_nw_back) : (se ? R.drawable.smooth_se_back : R.drawable.smooth_nw_back);
    }

    /** The travel time text: seconds under a minute, minutes under an hour, else hours and minutes. */
    static String travelTime(double km, int v) {
        // Minutes are km / speed * 60; e.g. 3 km at 90 gives 2.0, "2分"; 0.5 km at 100 gives 0.3,
        // 18 seconds, "18秒"; 100 km at 60 gives 100, "1時 40分".
        double min = km / v * 60;
        return min < 1 ? Math.round(min * 60) + "秒" : min < 60 ? Math.round(min) + "分" : (int) min / 60 + "時 " + Math.round(min % 60) + "分";
    }

    @Test
    public void speedColoursAndTravelTimesFollowEachSectionsSpeed() {
        // Every one of the 22 areas must load with no error.
        for (int area = 0; area < 22; area++) {
            FreewayTrafficApi.areaIndex = area;
            FreewayTrafficApi.loadFreewayData("", "", "");
            assertEquals(0, FreewayTrafficApi.errorFlag);
            List<AreaInfo> rows = FreewayTrafficApi.routeInfos.get(area);
            for (int i = 0; i < rows.size(); i++) {
                AreaInfo r = rows.get(i);
                // Areas above 9 get the red bar, areas 0 to 9 the green one.
                assertEquals(area > 9 ? R.drawable.freeway_red : R.drawable.freeway_green, r.getBarRes());
                if (i == rows.size() - 1) { // the end row: no speeds
                    assertEquals(Arrays.asList("", "", 0, 0, "", ""), Arrays.asList(r.getSeSpeed(), r.getNwSpeed(),
                            r.getSeBackground(), r.getNwBackground(), r.getSeTime(), r.getNwTime()));
                    continue;
                }
                // A section's length is the next row's start kilometre minus its own.
                double km = Double.parseDouble(rows.get(i + 1).getAreaKm()) - Double.parseDouble(r.getAreaKm());
                int se = Integer.parseInt(r.getSeSpeed()), nw = Integer.parseInt(r.getNwSpeed());
                assertEquals(band(se, true), r.getSeBackground());
                assertEquals(band(nw, false), r.getNwBackground());
                assertEquals(travelTime(km, se), r.getSeTime());
                assertEquals(travelTime(km, nw), r.getNwTime());
                for (TrafficPoint p : new TrafficPoint[] {r.getSePrediction(), r.getNwPrediction()}) { // flowing now, slow later
                    // A prediction only appears where the speed now is 60 or more and the
                    // predicted one under 60, with a delay in steps of 15 minutes.
                    if (p != null) assertTrue((p == r.getSePrediction() ? se : nw) >= 60 && p.getSpeed() < 60 && p.getPredictDelay() % 15 == 0);
                }
            }
        }
    }

    @Test
    public void nearestSectionIsTheClosestInterchangeOfTheAreaShown() {
        FreewayTrafficApi.areaIndex = 2;
        FreewayTrafficApi.loadFreewayData("", "", "");
        // Creates locationTracker, which later readings are fed to.
        TrafficMainActivity.startLocationTracking(RuntimeEnvironment.getApplication());
        Location fix = new Location("gps");
        fix.setLatitude(24.97); // between 中和 (24.99, 121.49) and 鶯歌系統 (24.955, 121.35), nearer 中和
        fix.setLongitude(121.46);
        TrafficMainActivity.locationTracker.onLocationChanged(fix); // before the list: not in front
        assertEquals(-1, LocationTracker.nearestIndex);
        FreewayTrafficApi.reloadNow.put(2, 0);
        // Opening the list marks the nearest section from the position received before: index 4,
        // 中和.
        ActivityController<FreewayActivity> c = Robolectric.buildActivity(FreewayActivity.class).setup();
        speedLists.add(c);
        assertEquals(4, LocationTracker.nearestIndex); // marked on opening, from the fix before
        assertTrue(((ImageView) row(c.get(), 4).findViewById(R.id.row_position)).getDrawable() != null);
        List<Double> lat = FreewayTrafficApi.gpsXByArea.get(2), lon = FreewayTrafficApi.gpsYByArea.get(2);
        // A position 0.001 degrees north-west of each interchange must pick that interchange, so
        // every index is checked.
        for (int i = 0; i < lat.size(); i++) {
            fix.setLatitude(lat.get(i) + 0.001);
            fix.setLongitude(lon.get(i) - 0.001);
            TrafficMainActivity.locationTracker.onLocationChanged(fix);
            assertEquals(i, LocationTracker.nearestIndex);
        }
        c.pause().stop().destroy();
        fix.setLatitude(lat.get(0));
        fix.setLongitude(lon.get(0));
        TrafficMainActivity.locationTracker.onLocationChanged(fix); // the list closed: nothing to mark
        // After the list is destroyed nearestIndex keeps the last value, not 0.
        assertEquals(lat.size() - 1, LocationTracker.nearestIndex);
        // Removed so tearDown does not take this destroyed screen down again.
        speedLists.remove(c);
    }

    @Test
    public void feedbackIsCountedPerSectionDirectionAndKind() {
        // Each report is km, direction and kind; E goes to the southbound counts and W to the
        // northbound ones.
        String[][] reports = {{"6", "E", "塞車"}, {"7", "E", "施工"}, {"9", "E", "塞車"}, {"6", "W", "車禍"}, {"12", "W", "塞車"}};
        for (String[] r : reports) FreewayTrafficApi.uploadFeedback("N8", r[0], r[1], r[2], "");
        FreewayTrafficApi.loadFeedbackStats("N8");
        assertEquals(0, FreewayTrafficApi.errorFlag);
        // kept at the start km of the section (新吉 5.0, 新市 10.0); counts {塞車, 車禍, other}
        assertEquals("[2, 0, 1]", Arrays.toString(FreewayTrafficApi.seFeedbackCounts.get(5.0)));
        assertEquals("[0, 1, 0]", Arrays.toString(FreewayTrafficApi.nwFeedbackCounts.get(5.0)));
        assertEquals("[1, 0, 0]", Arrays.toString(FreewayTrafficApi.nwFeedbackCounts.get(10.0)));
        // A section and direction with no report has no entry, not a row of zeros.
        assertEquals(null, FreewayTrafficApi.seFeedbackCounts.get(10.0));
        FreewayTrafficApi.loadFeedbackStats("N99"); // refused
        // A refused load sets errorFlag to 1.
        assertEquals(1, FreewayTrafficApi.errorFlag);
    }

    @Test
    public void eventsJoinEverySectionTheyTouch() throws Exception {
        // The method is private, so it is reached by reflection and called static, with a null
        // target.
        Method collect = FreewayTrafficApi.class.getDeclaredMethod("collectEventsInRange", double.class, double.class, List.class, List.class);
        collect.setAccessible(true);
        // events is shared static state, so its contents are saved and put back in finally.
        List<TrafficEvent> saved = new ArrayList<>(FreewayTrafficApi.events);
        FreewayTrafficApi.events.clear();
        Object[][] events = {{"in S", 12, 13, "S"}, {"over S", 5, 30, "E"}, {"over N", 30, 5, "N"}, {"into W", 15, 9, "W"},
                {"at the end", 20, 25, "S"}, {"past", 21, 30, "S"}, {"no end", -1, 12, "S"}, {"no way", 12, 13, "X"}};
        for (Object[] e : events) { // as loadEvents: text, r_origin, r_dest, dir, time, type
            FreewayTrafficApi.events.add(new TrafficEvent((String) e[0], (Integer) e[1], (Integer) e[2], (String) e[3], "", "A"));
        }
        List<TrafficEvent> se = new ArrayList<>(), nw = new ArrayList<>();
        try {
            // For the range 10 to 20: S and E events go to the southbound list, N and W to the
            // northbound one; a span counts when it touches the range, ends included, so 20-25
            // joins and 21-30 does not. Origin -1 is left out though 12 is in range, and so is
            // direction X. Order follows the events list.
            collect.invoke(null, 10.0, 20.0, se, nw);
        } finally {
            FreewayTrafficApi.events.clear();
            FreewayTrafficApi.events.addAll(saved);
        }
        List<String> seTexts = new ArrayList<>(), nwTexts = new ArrayList<>();
        for (TrafficEvent e : se) seTexts.add(e.getEvent());
        for (TrafficEvent e : nw) nwTexts.add(e.getEvent());
        assertEquals(Arrays.asList("in S", "over S", "at the end"), seTexts);
        assertEquals(Arrays.asList("over N", "into W"), nwTexts);
    }

    @Test
    public void refreshIntervalFollowsTheSettings() {
        // Indexed by the stored cycle: 0 is 5 minutes, 3 is 30.
        int[] minutes = {5, 10, 20, 30};
        FreewayActivity fa = speedList(0); // the settings store ready
        try {
            // Each turn builds a new screen, which reads the stored cycle in setup; counting down
            // leaves 0 stored at the end.
            for (int cycle = 3; cycle >= 0; cycle--) {
                PrefStore.setFreewayCycle(cycle);
                fa = speedList(0);
                assertEquals(minutes[cycle] * 60000, fa.refreshTime);
                assertFalse(fa.refreshDisabled);
            }
            // With automatic refresh off the screen is flagged disabled, yet a reload asked for
            // from the menu still replaces the list.
            PrefStore.setFreewayRefresh(false);
            fa = speedList(0);
            assertTrue(fa.refreshDisabled);
            List<AreaInfo> shown = RoadListAdapter.routeInfos;
            shadowOf(fa).clickMenuItem(1); // a reload asked for still comes
            Ui.waitFor("the reload", () -> RoadListAdapter.routeInfos != shown);
        } finally {
            // Turns automatic refresh back on for the tests that follow.
            PrefStore.setFreewayRefresh(true);
        }
    }

    @Test
    public void failedDetourAndStreamLoadsSaySo() {
        FreewayTrafficApi.areaIndex = 0;
        FreewayTrafficApi.loadFreewayData("", "", "");
        // Replaces area 0's detour id after its load, so speedList keeps it.
        FreewayTrafficApi.popularRouteIds.put(0, "P99"); // a detour the server does not know
        FreewayActivity unknownDetour = speedList(0);
        ((Spinner) unknownDetour.findViewById(R.id.choice_spinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        Ui.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("網路連線異常!請稍候再試!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(unknownDetour).getNextStartedActivity());

        Bundle extras = new Bundle(); // a camera the server does not have
        // A camera whose address the server does not serve, so the stream cannot start.
        extras.putSerializable("cctv", new ArrayList<>(Arrays.asList(new RoadSegment(1, "", "https://traffic.example/cctv/9999", "9999", 9999))));
        extras.putString("source", "freeway");
        ActivityController<ShowcctvAdapter> c = Robolectric.buildActivity(ShowcctvAdapter.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowcctvAdapter.class).putExtras(extras)).setup();
        ShowcctvAdapter viewer = c.get();
        // The latest dialog is the viewer's loading dialog; it closes when the stream fails,
        // leaving no thread running and no source ready.
        Dialog loading = ShadowDialog.getLatestDialog();
        Ui.waitFor("the stream to fail", () -> !loading.isShowing());
        assertFalse(viewer.mjpegView.thread.isAlive());
        assertFalse(viewer.mjpegView.sourceReady);
        c.pause().stop().destroy(); // closed before any stream started
    }
}
