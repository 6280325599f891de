/*
 * Robolectric tests of the popular-area screens. The list shows the areas the server returns, and
 * tapping one loads that area's URLs into the static PopularAreaUpdater.popularArea and starts the
 * map screen. The map screen shows the traffic or no-traffic image, an update time for the traffic
 * image only, and remembers the traffic toggle across screens. A second test calls
 * PopularAreaUpdater directly to show that an area the server refuses sets lastError and leaves
 * the last loaded area in place.
 */
package com.norvato.android.populararea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvato.android.traffic.plus.R;
import com.norvato.android.travel.TravelTest;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Ui;
import traffic.popularArea.PopularAreaUpdater;
import traffic.web.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class PopularAreaTest {
    @Before
    public void server() {
        // Each test needs the server running before any screen loads its data.
        stubserver.StubServer.start();
    }

    @Test
    public void areaOpensItsTrafficMapWithTimeAndTheToggleIsRemembered() throws Exception {
        PopularAreaListActivity list = Robolectric.buildActivity(PopularAreaListActivity.class, TravelTest.fromHome(1)).setup().get();
        ListView rows = list.findViewById(R.id.listView_popularArea);
        Ui.waitFor("the areas", () -> rows.getAdapter() != null);
        // The server lists four areas; row items are maps, and "count" is the one-based row number
        // with a dot, so row 1 reads "2.".
        assertEquals(4, rows.getAdapter().getCount());
        HashMap<?, ?> second = (HashMap<?, ?>) rows.getAdapter().getItem(1);
        assertEquals("林口-桃園", second.get("name"));
        assertEquals("2.", second.get("count"));

        // With this preference on, the map screen opens with the traffic toggle checked.
        PrefStore.setFreewayDetourTraffic(true);
        rows.performItemClick(null, 1, 1);
        Intent opened = Ui.next(list);
        // The click loads area P02, and its six URLs are built from that area's image folder.
        PopularAreaUrls urls = PopularAreaUpdater.popularArea;
        String base = "https://data.example/TrafficInfo/AndroidData/v2/popularArea/image/P02/";
        assertEquals("林口-桃園", urls.getTitle());
        assertEquals(base + "traffic.png", urls.getTrafficMapUrl());
        assertEquals(base + "traffic_time", urls.getTrafficTimeUrl());
        assertEquals(base + "static.png", urls.getNoTrafficMapUrl());
        assertEquals(base + "free.png", urls.getImageUrl());
        assertEquals(base + "free_time", urls.getTimeUrl());

        PopularAreaMapActivity map = Robolectric.buildActivity(PopularAreaMapActivity.class, opened).setup().get();
        TextView time = map.findViewById(R.id.textView_detourTime);
        assertEquals("林口-桃園", ((TextView) map.findViewById(R.id.textView_popularAreaMapTitle)).getText().toString());
        // The map loads off the main thread, so the test waits for a bitmap and then checks that
        // the image view shows that same bitmap.
        Ui.waitFor("the traffic map", () -> map.currentBitmap != null);
        assertSame(map.currentBitmap, ((android.graphics.drawable.BitmapDrawable) map.mapView.getDrawable()).getBitmap());
        // the server draws the traffic map every 5 minutes
        String shown = time.getText().toString();
        // The minute ends in 0 or 5 and the seconds are 00, matching the comment's 5-minute step.
        assertTrue(shown, shown.matches("圖片更新:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d[05]:00"));
        // substring(5) drops the 5-character label before the date. At 10:07:30, a stamp of
        // 10:05:00 gives 150000 ms; 6 minutes allows one full step plus margin.
        long age = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shown.substring(5)).getTime();
        assertTrue(age >= 0 && age < 6 * 60000);

        CheckedTextView traffic = map.findViewById(R.id.checkTraffic);
        assertTrue(traffic.isChecked());
        Bitmap withTraffic = map.currentBitmap;
        traffic.performClick();
        assertFalse(traffic.isChecked());
        // Turning traffic off swaps in another bitmap, and the update time is blank for the map
        // without traffic.
        Ui.waitFor("the map without traffic", () -> map.currentBitmap != withTraffic);
        assertEquals("", time.getText().toString());

        Bitmap before = map.currentBitmap;
        map.findViewById(R.id.imageView_detour_refresh).performClick();
        // Refresh loads a new bitmap object even for the same map, so the test compares
        // references.
        Ui.waitFor("the reloaded map", () -> map.currentBitmap != before);
        assertEquals("", time.getText().toString());

        // A new map screen from the same intent opens with traffic unchecked, so the toggle was
        // stored, not only shown.
        PopularAreaMapActivity again = Robolectric.buildActivity(PopularAreaMapActivity.class, opened).setup().get();
        assertFalse(((CheckedTextView) again.findViewById(R.id.checkTraffic)).isChecked());
    }

    @Test
    public void areaTheServerRefusesRaisesTheErrorAndKeepsTheLastMap() {
        // loadPopularArea is called here without any screen, so its static context is set first.
        PopularAreaUpdater.context = RuntimeEnvironment.getApplication();
        PopularAreaUpdater.loadPopularArea("P03", "", "", "");
        PopularAreaUrls last = PopularAreaUpdater.popularArea;
        // The server refuses P99: lastError becomes 1 and popularArea is still the very object P03
        // loaded.
        PopularAreaUpdater.loadPopularArea("P99", "", "", "");
        assertEquals(1, PopularAreaUpdater.lastError);
        assertSame(last, PopularAreaUpdater.popularArea);
    }
}
