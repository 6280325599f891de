/*
 * Robolectric tests of the travel-time screens: the area list opened from the home grid, a route
 * screen with one row per endpoint, the header text and colour, and a region load that fails. The
 * tests read loaded values back from TravelInfo's static fields, such as segments, totals,
 * updateTime, areaStatus and errorState, and the route screen shows those same fields. Because the
 * fields are static, a test that sets them by hand must set every one the screen reads before
 * building it. The last route controller built is kept in a field so it is destroyed after each
 * test.
 */
package com.norvato.android.travel;

import static testsupport.Ui.next;
import static testsupport.Ui.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;

import com.norvato.android.subscribe.SubscribeRoadMapActivity;
import com.norvato.android.traffic.plus.EventAdapter;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.ShowcctvAdapter;
import com.norvato.android.traffic.plus.TrafficMainActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class TravelTest {
    /**
     * The route screen built by the current test, kept so the After method can destroy it. A test
     * that builds several screens destroys the earlier ones itself and leaves only the last one
     * here.
     */
    private ActivityController<TravelRouteActivity> route;

    @Before
    public void server() {
        // Started before every test, since the route and area loads asserted below depend on it
        // being up.
        stubserver.StubServer.start();
    }

    @After
    public void stopRefresh() {
        // JUnit makes a new instance for each test, so route is still null here when the test
        // built no route screen, as in the refused-region test.
        if (route != null) route.destroy();
    }

    /** Opens the home screen and taps the grid entry; returns the screen it starts. */
    public static Intent fromHome(int position) {
        // Location and phone-state permissions are granted on the application before the home
        // screen is built, so it is set up with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TrafficMainActivity home = Robolectric.buildActivity(TrafficMainActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.GridView01);
        // The clicked view is null and the id equals the position; the shadow then returns the
        // intent that click started, or null if it started nothing.
        grid.performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits for the screen a started: loads post back before it opens. */
    static int image(View v, int id) {
        ImageView i = v.findViewById(id);
        // Returns the resource id the shown drawable was created from, so rows can be compared
        // with R.drawable constants; an ImageView with no drawable gives 0.
        return i.getDrawable() == null ? 0 : shadowOf(i.getDrawable()).getCreatedFromResId();
    }

    /** The server's colour rule: travel time over the free-flow time, below 1.25 green, below 1.6 yellow. */
    static int statusImage(int seconds, int freeSeconds) {
        // The cast comes first so the ratio is not truncated: 1500 s over 1440 free is about 1.04,
        // green; 2000 over 1440 is about 1.39, yellow; a ratio of exactly 1.25 already counts as
        // yellow. With freeSeconds 0 the ratio is infinite or NaN, and both fall through to the
        // crowded image.
        double ratio = (double) seconds / freeSeconds;
        return ratio < 1.25 ? R.drawable.smooth_se_back : ratio < 1.6 ? R.drawable.ok_se_back : R.drawable.crowd_se_back;
    }

    @Test
    public void regionTabListsViewpointsAndARouteOpensWithItsStretches() throws Exception {
        // Grid position 4 on the home screen starts this area list, and its intent is passed on so
        // the list is built as if opened from there.
        TravelAreaListActivity list = Robolectric.buildActivity(TravelAreaListActivity.class, fromHome(4)).setup().get();
        ExpandableListView groups = list.findViewById(R.id.expandablelistView_travellistarea);
        ExpandableListAdapter a = groups.getExpandableListAdapter();
        Ui.waitFor("the northern viewpoints", () -> a.getGroupCount() == 2);
        assertEquals("陽明山", a.getGroup(0));
        assertEquals("北投 -> 竹子湖", a.getChild(0, 1));
        assertEquals("九份", a.getGroup(1));

        // The tab strip is the first child of the slide menu, and its child 3 is the eastern tab.
        LinearLayout tabs = (LinearLayout) ((android.view.ViewGroup) list.findViewById(R.id.slideMenu_travelarealist)).getChildAt(0);
        assertEquals("東部", ((TextView) tabs.getChildAt(3)).getText());
        tabs.getChildAt(3).performClick();
        Ui.join("RouteLoaderThread");
        // the shown lists change only on the main thread
        assertEquals("陽明山", a.getGroup(0));
        // Just after the click the adapter still held the northern groups, so the eastern ones are
        // waited for here rather than asserted at once.
        Ui.waitFor("the eastern viewpoints", () -> "太魯閣".equals(a.getGroup(0)));
        assertEquals("東海岸", a.getGroup(1));
        assertEquals("花蓮 -> 太魯閣", a.getChild(0, 0));

        // Flat position 1 is the first child of group 0 when that group is expanded, and the id
        // passed is that child's id; the click must start the route screen for road TE01.
        groups.performItemClick(null, 1, a.getChildId(0, 0));
        Intent opened = next(list);
        assertEquals("TE01", opened.getStringExtra("roadid"));
        // Stored in the field so the After method destroys it.
        route = Robolectric.buildActivity(TravelRouteActivity.class, opened).setup();
        TravelRouteActivity r = route.get();
        assertEquals("花蓮 -> 太魯閣", text(r.getWindow().getDecorView(), R.id.travelarearouteNameText));
        // The distance label is the sum of the two stretches, 20 km plus 5 km.
        assertEquals("共25公里", text(r.getWindow().getDecorView(), R.id.travelarearoutekm));
        // free flow at 50 km/h: 20 km in 1440 s and 5 km in 360 s
        assertEquals("順暢時約30分鐘", r.normalTimeText.getText().toString());
        // Free-flow seconds for each stretch, in the same order as TravelInfo.segments; 1440 plus
        // 360 is 1800 s, the 30 minutes in the label above.
        int[] free = {1440, 360};
        ListView rows = r.findViewById(R.id.ListView_travel);
        // Three rows for two stretches: there is one row per endpoint, and the last endpoint
        // starts no stretch.
        assertEquals(3, rows.getAdapter().getCount());
        int total = 0;
        String[] names = {"花蓮", "新城", "太魯閣"};
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(names[i], text(row, R.id.roadname));
            // The destination row has no stretch after it, so it shows no time and its status
            // image is not checked.
            if (i == 2) {
                assertEquals("", text(row, R.id.travelTimeTextView));
                continue;
            }
            // Times are read from the loaded segments rather than fixed here. Each row shows whole
            // minutes by integer division, so 1530 s shows as 25.
            int seconds = TravelInfo.segments.get(i).getTravelTime();
            total += seconds;
            assertEquals(seconds / 60 + "分", text(row, R.id.travelTimeTextView));
            assertEquals(statusImage(seconds, free[i]), image(row, R.id.image_status));
        }
        // The header divides the summed seconds once, so it can differ from the sum of the row
        // minutes: two stretches of 90 s show 1 minute each but 3 minutes in total.
        assertEquals("目前約" + total / 60 + "分鐘", r.speedText.getText().toString());
        // The update-time label is parsed with this pattern and must be under a minute old, which
        // ties it to this load rather than to a value left from earlier.
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.speedTimeText.getText().toString()).getTime();
        assertTrue(age < 60000);

        View first = rows.getAdapter().getView(0, null, rows), second = rows.getAdapter().getView(1, null, rows);
        // A fresh row view is taken for each row. The first stretch's camera button must not be
        // clickable, while the second's opens the camera list.
        assertFalse(first.findViewById(R.id.travel_cctvbutton).isClickable());
        second.findViewById(R.id.travel_cctvbutton).performClick();
        Intent cameras = shadowOf(r).getNextStartedActivity();
        assertEquals(ShowcctvAdapter.class.getName(), cameras.getComponent().getClassName());
        assertEquals("travel", cameras.getStringExtra("source"));
        // Each extra is cast to the list type the screen put in it; the first camera's code and
        // the first event's text come from the loaded data.
        assertEquals(4007, ((List<RoadSegment>) cameras.getSerializableExtra("cctv")).get(0).getCode());
        second.findViewById(R.id.travel_eventbutton).performClick();
        Intent events = shadowOf(r).getNextStartedActivity();
        assertEquals(EventAdapter.class.getName(), events.getComponent().getClassName());
        assertEquals("台8線 新城 落石 單線雙向通車", ((List<TrafficEvent>) events.getSerializableExtra("event")).get(0).getEvent());
        // The map screen receives the route id as its sno extra.
        r.mapButton.performClick();
        Intent map = shadowOf(r).getNextStartedActivity();
        assertEquals(SubscribeRoadMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("TE01", map.getStringExtra("sno"));
    }

    /**
     * Builds the route screen from hand-set state that has no times, then makes the data look old
     * and checks that a pause and resume loads fresh times into both the header and the rows.
     */
    @Test
    public void staleDataRefreshesTheTimesAndTheRowsOnReturn() {
        // the screen as left by a load without travel times
        TravelInfo.appContext = RuntimeEnvironment.getApplication();
        // Route TE01 is loaded first. Then the endpoints are set and the segments cleared, so
        // fillRouteList builds rows with no stretches behind them. The totals and update time are
        // zeroed, as a load without times would leave them.
        TravelInfo.refreshTravelInfo("TE01", "", "", "");
        TravelAreaListActivity.endpoints = new String[] {"花蓮", "新城", "太魯閣"};
        TravelInfo.segments.clear();
        TravelAreaListActivity.fillRouteList();
        TravelInfo.totalTravelTime = 0;
        TravelInfo.updateTime = "";
        route = Robolectric.buildActivity(TravelRouteActivity.class, new Intent().putExtra("roadid", "TE01")).setup();
        TravelRouteActivity r = route.get();
        ListView rows = r.findViewById(R.id.ListView_travel);
        View stale = rows.getAdapter().getView(0, null, rows);
        assertEquals("", text(stale, R.id.travelTimeTextView));
        // With no times, the row shows an empty time and the go image instead of a status colour.
        assertEquals(R.drawable.go, image(stale, R.id.image_status));
        // TIMED_WAITING means the update thread is inside a timed sleep or wait, so the resume
        // below happens while it is idle rather than in the middle of a refresh.
        Ui.waitFor("the refresh thread's sleep", () -> r.updateThread.getState() == Thread.State.TIMED_WAITING);

        // A date far in the past marks the data as stale, and the resume is expected to notice
        // this and reload.
        TravelInfo.updateTime = "2000-01-01 08:00:00";
        route.pause().resume();
        // Done when the update time is no longer the one set above and the three endpoints have
        // their two stretches again.
        Ui.waitFor("the refresh", () -> !TravelInfo.updateTime.startsWith("2000") && TravelInfo.segments.size() == 2);
        Ui.waitFor("the refreshed times", () -> r.speedText.getVisibility() == View.VISIBLE);
        // The header and the row are compared with whatever the refresh loaded, read back from
        // TravelInfo.
        assertEquals("目前約" + TravelInfo.totalTravelTime / 60 + "分鐘", r.speedText.getText().toString());
        assertEquals(TravelInfo.updateTime, r.speedTimeText.getText().toString());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(TravelInfo.segments.get(0).getTravelTime() / 60 + "分", text(row, R.id.travelTimeTextView));
    }

    @Test
    public void headerColourFollowsTheRouteStatus() {
        // Each status string maps to one header colour; only these four values are checked.
        Object[][] cases = {{"green", Color.parseColor("#32CD32")}, {"yellow", Color.parseColor("#EFB102")},
                {"red", Color.RED}, {"unknown", Color.GRAY}};
        TravelAreaListActivity.endpoints = new String[] {"A", "B", "C"};
        TravelInfo.segments.clear();
        TravelInfo.updateTime = "";
        // 600 s of free flow shows as 10 minutes, and 750 s of travel shows as 12, because 12.5
        // minutes are truncated.
        TravelInfo.totalNormalTime = 600;
        TravelInfo.errorState = 0;
        // A new screen is built for each case and destroyed before the next one, so only one
        // screen at a time reads the static state.
        for (Object[] c : cases) {
            TravelInfo.areaStatus = (String) c[0];
            TravelInfo.totalTravelTime = 750;
            route = Robolectric.buildActivity(TravelRouteActivity.class, new Intent().putExtra("roadid", "TE01")).setup();
            assertEquals("目前約12分鐘", route.get().speedText.getText().toString());
            assertEquals(c[1], route.get().speedText.getCurrentTextColor());
            assertEquals("順暢時約10分鐘", route.get().normalTimeText.getText().toString());
            route.destroy();
        }
        // A zero total with two endpoints is the case with no times: the travel-time header is
        // hidden, and the free-flow label carries the no-data message instead.
        TravelInfo.totalTravelTime = 0;
        TravelAreaListActivity.endpoints = new String[] {"A", "B"};
        route = Robolectric.buildActivity(TravelRouteActivity.class, new Intent().putExtra("roadid", "TE01")).setup();
        TravelRouteActivity r = route.get();
        assertEquals(View.GONE, r.speedText.getVisibility());
        assertEquals("此地區目前無旅行時間，請查看CCTV", r.normalTimeText.getText().toString());
        ListView rows = r.findViewById(R.id.ListView_travel);
        assertEquals("", text(rows.getAdapter().getView(0, null, rows), R.id.travelTimeTextView));
    }

    @Test
    public void regionTheServerRefusesLeavesTheListEmpty() {
        // Built with no intent, unlike in the first test, and it still shows the northern region
        // first.
        TravelAreaListActivity list = Robolectric.buildActivity(TravelAreaListActivity.class).setup().get();
        ExpandableListAdapter a = ((ExpandableListView) list.findViewById(R.id.expandablelistView_travellistarea)).getExpandableListAdapter();
        Ui.waitFor("the northern viewpoints", () -> a.getGroupCount() == 2);
        // A region the stub server refuses: the failed load must empty the list and set errorState
        // to 1.
        list.loadArea("西部");
        Ui.waitFor("the failed load", () -> a.getGroupCount() == 0 && TravelInfo.errorState == 1);
        // The latest dialog must be closed after the failure, and no screen may have been started.
        Ui.waitFor("the empty list", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
