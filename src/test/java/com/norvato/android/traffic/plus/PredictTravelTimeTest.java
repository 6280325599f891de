/*
 * Robolectric tests drive the travel-time prediction screen and its result page against the stub
 * server. Before each test, the shared static state (the PrefStore preference field, route
 * history, chosen interchanges) is reset and the area and date tables are reloaded. This matters
 * because the activities and FreewayTrafficApi keep their data in static fields that outlive a
 * single activity. The helpers follow the user's path: pick both ends on wheel dialogs, press
 * query, choose a date, choose a 15-minute slot, then read the started intent or the rendered
 * rows. Result-page checks compare the screen with FreewayTrafficApi.predictionResult, the reply
 * most recently loaded.
 */
package com.norvato.android.traffic.plus;

import static testsupport.Ui.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Ui;
import traffic.web.PrefStore;

/** The travel-time prediction: route, date and slot pickers, history, and the result page. */
@RunWith(RobolectricTestRunner.class)
public class PredictTravelTimeTest {
    /**
     * Tomorrow is used for queries because today's slot picker starts at the current time, so a
     * fixed hour such as 7:15 may already be past today; every slot of tomorrow is offered.
     */
    static final LocalDate TOMORROW = LocalDate.now().plusDays(1);
    // Wheel positions once the areas are sorted: 國道3甲 4 (台北端 0), 國道5號 6 (宜蘭 4), 國道1號 0 (台北 5)
    static final int[] N3A_TAIPEI = {4, 0}, N5_YILAN = {6, 4}, N1_TAIPEI = {0, 5};

    /** As FreewayTabActivity's prediction button leaves things; a first run of the screen. */
    @Before
    public void loaded() throws Exception {
        // The server has to be running before the two loads at the end of this method fetch from
        // it.
        stubserver.StubServer.start();
        // The static prefs field is set to null by reflection, so preferences from a previous test
        // are not held over into this one.
        java.lang.reflect.Field prefs = PrefStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Empty interchange strings are the unset state, so a query without picks toasts for a
        // missing start or end.
        FreewayPredictTravelTimeMainActivity.routeHistory = new ArrayList<>();
        FreewayPredictTravelTimeMainActivity.startInterchange = FreewayPredictTravelTimeMainActivity.endInterchange = "";
        // The context has to be in place before the loads below use FreewayTrafficApi.
        FreewayTrafficApi.appContext = RuntimeEnvironment.getApplication();
        // These two calls fill areaNames, sectionsByArea, sectionCodes, sectionNames and maxDate,
        // which both the tests and the wheel and date dialogs read.
        FreewayTrafficApi.loadFreewayInfo();
        FreewayTrafficApi.loadPredictDates();
    }

    static void idle() {
        // Runs every task posted to the main looper, so click handlers, dialog changes and label
        // updates finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FreewayPredictTravelTimeMainActivity open() {
        // Each call builds a new activity through create, start and resume, which lets a test
        // check that history survives into a later instance.
        return Robolectric.buildActivity(FreewayPredictTravelTimeMainActivity.class).setup().get();
    }

    /** The wheel dialog of the start or end button: area, then section. */
    static void pick(FreewayPredictTravelTimeMainActivity main, int button, int[] areaSection) {
        // The area wheel is set before the section wheel because the section wheel's items depend
        // on the chosen area. Confirming with the positive button writes the pick onto the screen.
        main.findViewById(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) d.findViewById(R.id.country)).setCurrentItem(areaSection[0]);
        ((WheelView) d.findViewById(R.id.city)).setCurrentItem(areaSection[1]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void route(FreewayPredictTravelTimeMainActivity main, int[] start, int[] end) {
        pick(main, R.id.btnPredictTTFreeway1, start);
        pick(main, R.id.btnPredictTTFreeway2, end);
    }

    /** The date picker (already open) on the given day, then the slot picker shown for it. */
    static AlertDialog date(LocalDate day) {
        // DatePickerDialog months are zero-based, so March (3) is passed as 2. After confirming,
        // the newest dialog is the slot picker opened for that day.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Sets the slot picker to hour:minute and confirms; waits for the spinner to go. */
    static void slot(AlertDialog slots, int hour, int minute) {
        ((android.app.TimePickerDialog) slots).updateTime(hour, minute);
        slots.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the newest dialog is no longer showing. That marks the end of the prediction
        // load, whether it ends by starting the result page or by failing.
        Ui.waitFor("prediction load", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static List<String> rows(ListView list) {
        // Each row is built with no recycled view. Only the ids a row actually contains are read,
        // each followed by '|'. A history row therefore reads "台北端 -> |宜蘭|" and a result row reads
        // "name|time|speed|".
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : new int[] {R.id.textViewPredictTTFreeway1, R.id.textViewPredictTTFreeway2, R.id.freewayname, R.id.travelTimeTextView, R.id.speedTextView}) {
                TextView t = row.findViewById(id);
                if (t != null) s.append(t.getText()).append('|');
            }
            out.add(s.toString());
        }
        return out;
    }

    static Intent resultPage(String start, String end, String time) {
        // Mirrors the extras the main screen sends. Each interchange is the part after the
        // underscore, so "國道3甲_台北端" gives "台北端"; a name without an underscore would throw.
        return new Intent().putExtra("predictTime", time).putExtra("start", start).putExtra("end", end)
                .putExtra("startInterchange", start.split("_")[1]).putExtra("endInterchange", end.split("_")[1]);
    }

    /**
     * First opens the start dialog and cancels it, so the route set afterwards comes only from
     * route(). The query then must start the result page and add one history row that a fresh
     * activity also shows.
     */
    @Test
    public void routeQueryOpensThePredictionAndJoinsHistory() {
        FreewayPredictTravelTimeMainActivity main = open();
        main.findViewById(R.id.btnPredictTTFreeway1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) d.findViewById(R.id.country)).setCurrentItem(N3A_TAIPEI[0]);
        ViewGroup city = d.findViewById(R.id.city);
        assertEquals("木柵", ((TextView) city.getChildAt(3).findViewById(R.id.country_name)).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        route(main, N3A_TAIPEI, N5_YILAN);
        assertEquals("台北端", text(main, R.id.textViewPredictTTFreeway2));
        assertEquals("宜蘭", text(main, R.id.textViewPredictTTFreeway4));

        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        slot(date(TOMORROW), 7, 15);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(FreewayPredictTravelTimeActivity.class.getName(), page.getComponent().getClassName());
        // The intent's time keeps the unpadded hour ("7:15:00"), while the result page shows a
        // padded hour ("07:00:00") once it steps slots.
        assertEquals(TOMORROW + " 7:15:00", page.getStringExtra("predictTime"));
        assertEquals("國道3甲_台北端", page.getStringExtra("start"));
        assertEquals("國道5號_宜蘭", page.getStringExtra("end"));
        assertEquals(Arrays.asList("台北端 -> |宜蘭|"), rows(main.findViewById(R.id.dragdroplist)));
        assertEquals(Arrays.asList("台北端 -> |宜蘭|"), rows(open().findViewById(R.id.dragdroplist)));
    }

    @Test
    public void resultShowsTimesChartAndRowsOfEachSlot() throws Exception {
        String day = TOMORROW.toString();
        // Loads the reply first, which fills predictionResult; shows() compares the freshly opened
        // page against it.
        FreewayTrafficApi.loadPredictionTravelTime(FreewayTrafficApi.sectionCodes.get("國道3甲_台北端"), FreewayTrafficApi.sectionCodes.get("國道5號_宜蘭"), day, "7:15:00");
        FreewayPredictTravelTimeActivity page = Robolectric.buildActivity(FreewayPredictTravelTimeActivity.class,
                resultPage("國道3甲_台北端", "國道5號_宜蘭", day + " 7:15:00")).setup().get();
        List<String> first = shows(page, day + " 7:15:00");
        assertEquals("國道3甲_台北端", first.get(0).split("\\|")[0]);
        assertTrue(first.get(first.size() - 1).startsWith("國道5號_宜蘭|"));

        // One step back moves 15 minutes to 07:00 and must change the rows. One step forward
        // returns to 07:15 and must give exactly the first rows again.
        page.findViewById(R.id.imgBtnPreTime).performClick();
        Ui.waitFor("earlier slot", () -> text(page, R.id.TextViewPredictTime).equals(day + " 07:00:00"));
        assertNotEquals(first, shows(page, day + " 07:00:00"));
        page.findViewById(R.id.imgBtnAfterTime).performClick();
        Ui.waitFor("later slot", () -> text(page, R.id.TextViewPredictTime).equals(day + " 07:15:00"));
        assertEquals(first, shows(page, day + " 07:15:00"));
    }

    /** Checks the page against the server's reply and returns its section rows. */
    static List<String> shows(FreewayPredictTravelTimeActivity page, String time) throws Exception {
        // Reads whatever reply was loaded last, so callers wait for the page's time label before
        // calling this.
        JSONObject r = FreewayTrafficApi.predictionResult;
        assertEquals(time, text(page, R.id.TextViewPredictTime));
        assertEquals("預計旅行時間:" + duration(r.getInt("queryPredictTravelTime")), text(page, R.id.TextViewPredictTT));
        // substring(11, 16) takes the hour and minute that follow the 11-character date prefix of
        // the reply's date-time strings.
        assertEquals("當日最佳出發時間為:" + r.getString("bestStartTime").substring(11, 16) + "  預計:" + duration(r.getInt("bestTravelTime")),
                text(page, R.id.TextViewPredictBestTT));
        assertEquals("當日不建議出發時間為:" + r.getString("worstStartTime").substring(11, 16) + "  預計:" + duration(r.getInt("worstTravelTime")),
                text(page, R.id.TextViewPredictWorstTT));
        JSONArray day = r.getJSONArray("predictTravelTime");
        LineChartView chart = page.findViewById(R.id.chart);
        List<PointValue> points = chart.getLineChartData().getLines().get(0).getValues();
        // 96 points means a whole day of 15-minute slots (24 × 4). Y is in minutes, truncated from
        // seconds; 125 s plots as 2.
        assertEquals(96, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(day.getJSONObject(i).getInt("predictTravelTime") / 60, points.get(i).getY(), 0);
            assertEquals(day.getJSONObject(i).getString("predictTime").substring(11, 16),
                    new String(chart.getLineChartData().getAxisXBottom().getValues().get(i).getLabelAsChars()));
        }
        // tt and speed have one entry per leg between consecutive stations. The last station has
        // no leg, so its row ends "name|||".
        String[] stations = r.getString("route").split(";"), tt = r.getString("ttList").split(";"), speed = r.getString("speedList").split(";");
        List<String> rows = rows(page.findViewById(R.id.ListView01));
        assertEquals(stations.length, rows.size());
        for (int i = 0; i < stations.length - 1; i++) {
            int s = Integer.parseInt(tt[i]);
            // Row times drop the seconds in the minute range, unlike duration(): 125 s shows as
            // "2分", and 3725 s as "1時2分".
            String time1 = s < 60 ? s + "秒" : s < 3600 ? s / 60 + "分" : s / 3600 + "時" + s / 60 % 60 + "分";
            assertEquals(FreewayTrafficApi.sectionNames.get(stations[i]) + "|" + time1 + "|" + speed[i] + "km/hr|", rows.get(i));
        }
        assertEquals(FreewayTrafficApi.sectionNames.get(stations[stations.length - 1]) + "|||", rows.get(rows.size() - 1));
        return rows;
    }

    static String duration(int s) {
        // 45 gives "45秒", 125 gives "2分5秒", and 3725 gives "1時2分", since seconds are dropped once
        // hours appear.
        return s < 60 ? s + "秒" : s < 3600 ? s / 60 + "分" + s % 60 + "秒" : s / 3600 + "時" + s / 60 % 60 + "分";
    }

    @Test
    public void areasAreSortedByTheirNumberWithTheirSections() {
        // Areas are ordered by freeway number, each variant after its base: 國1高架 follows 國道1號 and
        // 國道3甲 follows 國道3號. Index 4 is therefore 國道3甲.
        assertArrayEquals(new String[] {"國道1號", "國1高架", "國道2號", "國道3號", "國道3甲", "國道4號", "國道5號", "國道6號", "國道8號", "國道10號"},
                FreewayTrafficApi.areaNames);
        assertArrayEquals(new String[] {"汐止系統", "堤頂", "環北", "五股"}, FreewayTrafficApi.sectionsByArea[1]);
        assertArrayEquals(new String[] {"台北端", "木柵", "深坑"}, FreewayTrafficApi.sectionsByArea[4]);
    }

    @Test
    public void slotsStartAtNowTodayAndEndAtTheLastHourOnTheLastDate() {
        // maxDate is an ISO date string, the last day the prediction covers.
        LocalDate last = LocalDate.parse(FreewayTrafficApi.maxDate);
        FreewayPredictTravelTimeMainActivity main = open();
        route(main, N3A_TAIPEI, N5_YILAN);
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        android.widget.DatePicker days = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The minimum is compared as a local date because it may carry any time of today. The
        // maximum must be exactly midnight of the last day.
        assertEquals(LocalDate.now(), LocalDate.ofInstant(java.time.Instant.ofEpochMilli(days.getMinDate()), ZoneId.systemDefault()));
        assertEquals(last.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), days.getMaxDate());
        // The clock is read on both sides of opening today's picker, because the first slot can
        // roll over between the two reads.
        LocalTime before = LocalTime.now();
        Dialog today = date(LocalDate.now());
        LocalTime after = LocalTime.now();
        NumberPicker hours = picker(today, "hour"), minutes = picker(today, "minute");
        // The minute picker holds slot indexes 0 to 3 shown as quarter hours, so its value is an
        // index rather than minutes.
        assertArrayEquals(new String[] {"00", "15", "30", "45"}, minutes.getDisplayedValues());
        assertEquals(3, minutes.getMaxValue());
        String shown = hours.getMinValue() + ":" + minutes.getValue();
        assertTrue(shown, shown.equals(firstSlot(before)) || shown.equals(firstSlot(after)));
        today.cancel();
        // At 22:45 the first slot is 22 with index 3. At 22:46 it rolls to hour 23, index 0.
        for (int[] at : new int[][] {{22, 45, 22, 3}, {22, 46, 23, 0}}) { // minute 45 keeps its hour; past it, 00 of the next
            Dialog slots = new FreewayPredictTravelTimeMainActivity.TimeSlotPickerDialog(main, null, at[0], at[1], true, true, false);
            slots.show();
            idle();
            assertEquals(at[2] + ":" + at[3], picker(slots, "hour").getMinValue() + ":" + picker(slots, "minute").getValue());
            slots.cancel();
        }

        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        Dialog lastDay = date(last);
        // On the last date hours run only from 0 to 18, ending at the 18:45 slot.
        assertEquals(0, picker(lastDay, "hour").getMinValue());
        assertEquals(18, picker(lastDay, "hour").getMaxValue());
        lastDay.cancel();

        // the result page steps to the slot before only while it is not past, to the one after up to 18:45 of the last date
        FreewayTrafficApi.loadPredictionTravelTime(FreewayTrafficApi.sectionCodes.get("國道3甲_台北端"), FreewayTrafficApi.sectionCodes.get("國道5號_宜蘭"), last.toString(), "18:30:00");
        // On the last date at 18:30 both arrows show, and at 18:45 the next arrow is hidden. At
        // today 00:00 the earlier slot is past, so the previous arrow is hidden.
        String[] times = {last + " 18:30:00", last + " 18:45:00", LocalDate.now() + " 00:00:00"};
        int[][] shownButtons = {{View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.INVISIBLE}, {View.INVISIBLE, View.VISIBLE}};
        for (int i = 0; i < times.length; i++) {
            FreewayPredictTravelTimeActivity page = Robolectric.buildActivity(FreewayPredictTravelTimeActivity.class,
                    resultPage("國道3甲_台北端", "國道5號_宜蘭", times[i])).setup().get();
            // The time string is the assertion message, so a failure names the case that broke.
            assertEquals(times[i], shownButtons[i][0], page.findViewById(R.id.imgBtnPreTime).getVisibility());
            assertEquals(times[i], shownButtons[i][1], page.findViewById(R.id.imgBtnAfterTime).getVisibility());
        }
    }

    static NumberPicker picker(Dialog d, String name) {
        // The hour and minute pickers are looked up by the platform's own view ids inside the time
        // picker.
        return d.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    /** The first slot the picker offers today: "hour:slot index" (a slot of the next hour past minute 45). */
    static String firstSlot(LocalTime t) {
        // For example, 10:07 gives ceil(7/15)=1, so "10:1". 10:45 gives "10:3". 10:50 gives hour
        // 11 and ceil(50/15)=4, and 4 % 4 = 0, so "11:0".
        return (t.getMinute() <= 45 ? t.getHour() : t.getHour() + 1) + ":" + (int) Math.ceil(t.getMinute() / 15f) % 4;
    }

    /**
     * New routes are appended, so the older query is the first row. Moving and removing rows must
     * persist into activities opened later.
     */
    @Test
    public void historyRowsReorderRemoveAndRequery() {
        FreewayPredictTravelTimeMainActivity main = open();
        route(main, N3A_TAIPEI, N5_YILAN);
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        slot(date(TOMORROW), 9, 0);
        route(main, N1_TAIPEI, N5_YILAN);
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        slot(date(TOMORROW), 9, 0);
        DragSortListView list = main.findViewById(R.id.dragdroplist);
        assertEquals(Arrays.asList("台北端 -> |宜蘭|", "台北 -> |宜蘭|"), rows(list));

        list.moveItem(1, 0);
        idle();
        assertEquals(Arrays.asList("台北 -> |宜蘭|", "台北端 -> |宜蘭|"), rows(list));
        FreewayPredictTravelTimeMainActivity next = open();
        list = next.findViewById(R.id.dragdroplist);
        assertEquals(Arrays.asList("台北 -> |宜蘭|", "台北端 -> |宜蘭|"), rows(list));
        list.removeItem(0);
        idle();
        assertEquals(Arrays.asList("台北端 -> |宜蘭|"), rows(list));
        list = open().findViewById(R.id.dragdroplist);
        assertEquals(Arrays.asList("台北端 -> |宜蘭|"), rows(list));

        // The list belongs to the activity made by the last open(), which is the one whose history
        // click is tested.
        FreewayPredictTravelTimeMainActivity third = (FreewayPredictTravelTimeMainActivity) list.getContext();
        // A different start is picked on purpose. The history click must query the row's own route
        // and ignore the current pick, and it must not add a duplicate row.
        pick(third, R.id.btnPredictTTFreeway1, N1_TAIPEI);
        shadowOf(list).performItemClick(0);
        idle();
        slot(date(TOMORROW), 10, 30);
        Intent page = shadowOf(third).getNextStartedActivity();
        assertEquals("國道3甲_台北端", page.getStringExtra("start"));
        assertEquals(TOMORROW + " 10:30:00", page.getStringExtra("predictTime"));
        assertEquals(Arrays.asList("台北端 -> |宜蘭|"), rows(list));
    }

    @Test
    public void queryNeedsBothEndsAndAFailedLoadToasts() {
        FreewayPredictTravelTimeMainActivity main = open();
        // No idle is needed here because the missing-end toasts appear straight from the click,
        // before any dialog.
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        assertEquals("請輸入起點交流道", ShadowToast.getTextOfLatestToast());
        pick(main, R.id.btnPredictTTFreeway1, N5_YILAN);
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        assertEquals("請輸入終點交流道", ShadowToast.getTextOfLatestToast());
        // the server finds no route from a section to itself
        pick(main, R.id.btnPredictTTFreeway2, N5_YILAN);
        main.findViewById(R.id.button_queryPredictTTRoute).performClick();
        idle();
        slot(date(TOMORROW), 8, 0);
        // The failure toast comes only after the load ends. No result page may be started.
        Ui.waitFor("toast", () -> "網路連線異常!請稍候再試!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
