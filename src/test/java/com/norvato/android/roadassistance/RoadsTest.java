/*
 * Robolectric tests of the airport, city-road and road-assistance screens, and of the launch
 * statistics the airport screen records. openSpeeds is shared: it opens SubscribeListInfo from
 * whatever intent a list screen last started and checks its title and rows. The airport tests
 * depend on static state: AirportRouteActivity.statisticsItemSet collects records across screens,
 * and TrafficMainActivity.locationTracker and LocationTracker.lastFix decide what those records
 * hold. The @Before method resets these, so each test starts with no records, no tracker and no
 * fix.
 */
package com.norvato.android.roadassistance;

import static testsupport.Ui.next;
import static testsupport.Ui.text;
import static com.norvato.android.travel.TravelTest.fromHome;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;

import com.norvato.android.airport.AirportRouteActivity;
import com.norvato.android.imroad.ImportantRoadActivity;
import com.norvato.android.subscribe.SubscribeListInfo;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.TrafficMainActivity;

import evvodex.RoadAssistanceLoader;
import roads.RoadNames;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Ui;
import traffic.web.CimobileRecord;
import traffic.web.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class RoadsTest {
    @Before
    public void server() {
        stubserver.StubServer.start();
        // PrefStore is initialised with a plain Activity so the preference calls in these tests
        // have a context.
        PrefStore.init(Robolectric.buildActivity(Activity.class).get());
        // The statistics list is static and a screen adds to it on launch, so it is emptied; the
        // tests index records from 0.
        AirportRouteActivity.statisticsItemSet.clear();
        TrafficMainActivity.releaseLocationTracker();
        // With no last fix, a launch record has no position, which
        // launchStatisticCarriesTheFixAndDeviceOnlyAfterAgreement relies on for its first record.
        LocationTracker.lastFix = null;
        LocationTracker.mode = "mainActivity";
    }

    /** Opens the route's speed screen from a route list and waits for its rows. */
    static SubscribeListInfo openSpeeds(Activity list, String name) {
        SubscribeListInfo info = Robolectric.buildActivity(SubscribeListInfo.class, next(list)).setup().get();
        assertEquals(name, text(info.getWindow().getDecorView(), R.id.subscribelist_speedName));
        ListView speeds = info.findViewById(R.id.ListView_subscribespeed);
        assertTrue(speeds.getAdapter().getCount() > 1);
        return info;
    }

    @Test
    public void airportRouteOpensItsSpeeds() {
        AirportRouteActivity a = Robolectric.buildActivity(AirportRouteActivity.class, fromHome(2)).setup().get();
        ListView rows = a.findViewById(R.id.listView_airportRoute);
        Ui.waitFor("the airport routes", () -> rows.getAdapter() != null);
        // Four airport routes; row 1 is the one clicked, so its name must match the title of the
        // speed screen it opens.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("桃園機場→台北", ((HashMap<?, ?>) rows.getAdapter().getItem(1)).get("name"));
        rows.performItemClick(null, 1, 1);
        openSpeeds(a, "桃園機場→台北");
    }

    @Test
    public void airportOpenedDirectlyAsksPrivacyTracksAndUploadsOnTheWayOut() {
        PrefStore.setPrivacyAgreement(false);
        Context app = RuntimeEnvironment.getApplication();
        // A launcher intent limited to this app's package; the loop checks that the airport screen
        // is one of the launcher's entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0))
            listed |= r.activityInfo.name.equals(AirportRouteActivity.class.getName());
        assertTrue(listed);
        // Building the screen from that launcher intent opens it directly instead of from the home
        // screen, which is the case under test.
        ActivityController<AirportRouteActivity> c = Robolectric.buildActivity(AirportRouteActivity.class,
                launcher.setClassName(app, AirportRouteActivity.class.getName())).setup();
        AirportRouteActivity a = c.get();
        AlertDialog privacy = null;
        // The privacy dialog is found by its title among all dialogs shown, since others may show
        // too.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "服務條款".equals(shadowOf((AlertDialog) d).getTitle().toString())) privacy = (AlertDialog) d;
        assertNotNull(privacy);
        // Opening directly creates the shared location tracker.
        assertNotNull(TrafficMainActivity.locationTracker);
        CimobileRecord launch = AirportRouteActivity.statisticsItemSet.get(0);
        // Before agreement, the launch record holds a single space for both position and device
        // id; the type is 'I'.
        assertEquals(" ", launch.getGpsX());
        assertEquals(" ", launch.getUuid());
        assertEquals('I', launch.getType());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The agreement is saved off the click, so the test waits for the preference.
        Ui.waitFor("the agreement", PrefStore::isPrivacyAgreement);

        a.findViewById(R.id.button_airportTitle).performClick();
        // The title button goes to the main screen and names the airport screen as its source.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(TrafficMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Airport", home.getStringExtra("SOURCE"));

        // Destroying the screen releases the tracker and sends the statistics; the list empties
        // once the upload is done.
        c.pause().stop().destroy();
        assertNull(TrafficMainActivity.locationTracker);
        Ui.waitFor("the statistics upload", () -> AirportRouteActivity.statisticsItemSet.isEmpty());
    }

    @Test
    public void launchStatisticCarriesTheFixAndDeviceOnlyAfterAgreement() {
        PrefStore.setPrivacyAgreement(true);
        // After agreement the device id 4242 is recorded as the text "4242".
        PrefStore.setUuid(4242);
        // The first launch has no fix, so its position is a single space; the second launch, after
        // lastFix is set, records latitude in gpsX and longitude in gpsY.
        Robolectric.buildActivity(AirportRouteActivity.class).setup();
        Location fix = new Location("gps");
        fix.setLatitude(25.0478);
        fix.setLongitude(121.517);
        LocationTracker.lastFix = fix;
        Robolectric.buildActivity(AirportRouteActivity.class).setup();
        List<CimobileRecord> records = AirportRouteActivity.statisticsItemSet;
        // Neither screen is destroyed, so nothing is uploaded and both records remain, in launch
        // order.
        assertEquals(2, records.size());
        assertEquals(" ", records.get(0).getGpsX());
        assertEquals("4242", records.get(0).getUuid());
        assertEquals("25.0478", records.get(1).getGpsX());
        assertEquals("121.517", records.get(1).getGpsY());
        assertEquals("4242", records.get(1).getUuid());
        assertTrue(records.get(1).getDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; returns the first
     * match in child order, or null if there is none.
     */
    static TextView label(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = label(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void cityLabelListsItsRoutesWhichOpenTheirSpeeds() throws Exception {
        ImportantRoadActivity city = Robolectric.buildActivity(ImportantRoadActivity.class, fromHome(3)).setup().get();
        ListView rows = city.findViewById(R.id.listView_importantroad);
        Ui.waitFor("the Taipei roads", () -> rows.getAdapter() != null);
        // Taipei's roads load first; row items are maps keyed by "name".
        assertEquals("市民大道", ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("name"));
        View pager = city.findViewById(R.id.slideMenu);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) pager).getAdapter().getCount());
        // The label search covers every page the pager has laid out, so a city on another page can
        // still be found.
        assertNotNull(label(pager, "高雄市"));

        ListAdapter taipei = rows.getAdapter();
        // Picking Keelung replaces the adapter, so the test waits for a different adapter object,
        // not a changed count.
        label(pager, "基隆市").performClick();
        Ui.waitFor("the Keelung roads", () -> rows.getAdapter() != taipei);
        WebView ad = city.findViewById(R.id.AdWebViewImportantRoad);
        // The ad page follows the picked city.
        assertTrue(shadowOf(ad).getLastLoadedUrl().endsWith("/city/AdWeb.jsp?city=keelung"));
        assertEquals(2, rows.getAdapter().getCount());
        // Both directions of a road share one row: the name without its direction, with the two
        // directions as firstName and secondName.
        HashMap<?, ?> second = (HashMap<?, ?>) rows.getAdapter().getItem(1);
        assertEquals("信一路", second.get("name"));
        assertEquals("南向", second.get("firstName"));
        assertEquals("北向", second.get("secondName"));
        assertEquals("2.", second.get("count"));

        rows.performItemClick(null, 1, 1);
        SubscribeListInfo info = openSpeeds(city, "信一路");
        // The speed screen's second button carries the other direction's name.
        assertEquals("北向", text(info.getWindow().getDecorView(), R.id.btn_secondRoute));

        city.findViewById(R.id.button_imroadTitle2).performClick();
        assertEquals("資訊說明", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // a road listed in one direction only keeps its own row
        ArrayList<HashMap<String, String>> routes = new ArrayList<>();
        // Two directions of one road and one single-direction road go in; buildRouteList and
        // routeEntries are private, so they are reached through reflection.
        for (String name : new String[] {"信一路(南向)", "信一路(北向)", "中正路(東向)"})
            routes.add(new HashMap<>(Map.of("name", name, "routeID", name)));
        Method build = ImportantRoadActivity.class.getDeclaredMethod("buildRouteList", ArrayList.class);
        build.setAccessible(true);
        build.invoke(city, routes);
        Field entries = ImportantRoadActivity.class.getDeclaredField("routeEntries");
        entries.setAccessible(true);
        List<?> shown = (List<?>) entries.get(city);
        // Three entries become 2 rows: the two directions merge, and the single one keeps its full
        // name as routeID, has no secondName, and is numbered "2.".
        assertEquals(2, shown.size());
        assertEquals(Map.of("name", "中正路", "routeID", "中正路(東向)", "firstName", "東向", "count", "2."), shown.get(1));
    }

    @Test
    public void cityPickedWhileTheLastStillLoadsListsItsRoadsOnce() throws Exception {
        // Only create() runs, so loadRoute is called while the screen's own first load may still
        // be under way.
        ImportantRoadActivity city = Robolectric.buildActivity(ImportantRoadActivity.class).create().get();
        city.loadRoute(RoadNames.secondPageFirstRoad);
        // Waits for the loader thread; the list must then hold the road page's 2 rows once, not
        // twice.
        Ui.join("RouteLoader");
        ListView rows = city.findViewById(R.id.listView_importantroad);
        Ui.waitFor("the roads", () -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("2.", ((HashMap<?, ?>) rows.getAdapter().getItem(1)).get("count"));
    }

    @Test
    public void sectionOpensItsTowingServicesAndTheCallButtonDials() {
        RoadAssistanceActivity a = Robolectric.buildActivity(RoadAssistanceActivity.class, fromHome(5)).setup().get();
        // The freeway pages arrive from the server, so the test waits for the pager's adapter and
        // then for the first page's view.
        Ui.waitFor("the freeway pages", () -> a.viewPager.getAdapter() != null);
        assertEquals(10, a.viewPager.getAdapter().getCount());
        ListFragment n1 = (ListFragment) ((FragmentPagerAdapter) a.viewPager.getAdapter()).getItem(0);
        Ui.waitFor("the sections", () -> n1.getView() != null);
        ListView sections = n1.getListView();
        // Freeway 1 has 23 sections; row 6 is the one clicked.
        assertEquals(23, sections.getAdapter().getCount());
        assertEquals("五股-林口", ((HashMap<?, ?>) sections.getAdapter().getItem(6)).get("section"));
        sections.performItemClick(null, 6, 6);

        TowingServiceActivity t = Robolectric.buildActivity(TowingServiceActivity.class, next(a)).setup().get();
        assertEquals("五股-林口", text(t.getWindow().getDecorView(), R.id.towingservice_text1));
        ListView services = t.findViewById(R.id.listView_towingService);
        assertEquals(2, services.getAdapter().getCount());
        // Each row is built fresh with getView so the test reads that row's own views.
        View row = services.getAdapter().getView(1, null, services);
        assertEquals("桃園道路救援", text(row, R.id.towingServiceName));
        assertEquals("03-355-0102", text(row, R.id.towingServiceTel));
        assertEquals("0800-001-102", text(row, R.id.towingServiceTelFree));
        assertEquals(R.drawable.carassistance, shadowOf(((android.widget.ImageView) row.findViewById(R.id.towingServiceCarImg)).getDrawable()).getCreatedFromResId());
        // Row 1 shows only the car icon; row 0 also shows the truck icon.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.towingServiceTruckImg).getVisibility());
        assertEquals(View.VISIBLE, services.getAdapter().getView(0, null, services).findViewById(R.id.towingServiceTruckImg).getVisibility());
        row.findViewById(R.id.towingServiceCallImg).performClick();
        Intent dial = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // The call button opens the toll-free number as an ACTION_VIEW tel: URI.
        assertEquals("tel:0800-001-102", dial.getDataString());
    }

    @Test
    public void eachFreewayMarksTheSectionNearestTheFix() {
        Context app = RuntimeEnvironment.getApplication();
        RoadAssistanceLoader without = new RoadAssistanceLoader(app);
        // Empty coordinates give a load with no position, so every section's img is 0.
        without.loadRoadAssistance("", "", "");
        assertEquals(10, without.sectionInfos.size());
        for (HashMap<String, Object> s : without.sectionInfos.get("國道1號")) assertEquals(0, s.get("img"));

        // The loader reads the shared static tracker, so one is installed and given a fix.
        TrafficMainActivity.locationTracker = new LocationTracker((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), app);
        Location fix = new Location("gps");
        fix.setLatitude(25.0720); // 東湖
        fix.setLongitude(121.6160);
        TrafficMainActivity.locationTracker.onLocationChanged(fix);
        // nearestIndex is set to 0 only for this load and put back to -1 afterwards, the value
        // resetStatics also uses.
        LocationTracker.nearestIndex = 0;
        RoadAssistanceLoader with = new RoadAssistanceLoader(app);
        with.loadRoadAssistance("", "25.0720", "121.6160");
        LocationTracker.nearestIndex = -1;
        List<HashMap<String, Object>> n1 = with.sectionInfos.get("國道1號");
        for (HashMap<String, Object> s : n1)
            assertEquals(s.get("section").toString(), "汐止系統-東湖".equals(s.get("section")) ? R.drawable.roadassistancepos : 0, s.get("img"));
        // Node positions read longitude first: the third section ends at 121.616,25.072, the fix's
        // coordinates.
        assertEquals("121.662,25.068", n1.get(2).get("nodeStartGps"));
        assertEquals("121.616,25.072", n1.get(2).get("nodeEndGps"));
    }
}
