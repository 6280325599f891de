/*
 * Robolectric tests of the launcher TrafficMainActivity against stubserver.StubServer. They cover
 * the permission request, the privacy dialog, the version and announcement checks, the grid's
 * navigation, back-to-exit and the session upload. The checks run on threads whose classes are
 * nested in TrafficMainActivity, so launch grants the permissions, builds the activity and calls
 * settle. settle waits for those threads to end, then drains the main looper so that the dialogs
 * they post are showing. dialog finds a showing AlertDialog by title. Uploads are counted through
 * the server's user statistics reply, and setUp clears the agreement and the remembered
 * announcement so both dialogs can appear.
 */
package com.norvato.android.traffic.plus;

import static testsupport.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;

import com.norvato.android.airport.AirportRouteActivity;
import com.norvato.android.imroad.ImportantRoadActivity;
import com.norvato.android.populararea.PopularAreaListActivity;
import com.norvato.android.roadassistance.RoadAssistanceActivity;
import com.norvato.android.travel.TravelAreaListActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import testsupport.Ui;
import traffic.web.PrefStore;

/** The launcher: permissions, privacy, version and announcement checks, the grid, leaving. */
@RunWith(RobolectricTestRunner.class)
public class TrafficMainActivityTest {
    /**
     * The three permissions the activity requests; answer asserts the request names exactly three.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    /**
     * Extra keys of the system permission request intent; answer echoes the names and fills the
     * results under them.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app at an older version than the server's latest (the data's 4.1.0). */
    public static class OlderApp extends TrafficMainActivity {
        /**
         * Cached so every getResources call returns the same wrapped instance.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources r = super.getResources();
                // Wraps the real Resources and changes only getText for R.string.version, which
                // now reports "0.9.0"; every other lookup goes to the real resources.
                resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.version ? "0.9.0" : super.getText(id);
                    }
                };
            }
            return resources;
        }
    }

    @Before
    public void setUp() {
        stubserver.StubServer.start();
        PrefStore.init(Robolectric.buildActivity(Activity.class).get());
        PrefStore.setPrivacyAgreement(false);
        PrefStore.setAnnounceVersion("");
        PrefStore.setAnnounceDatetime("");
        // Zeroed so that a later 300000 shows the version check set it from the server reply.
        LocationTracker.sendIntervalMs = 0;
    }

    /** Launches with every permission granted and waits for the version and announcement checks. */
    private static <T extends TrafficMainActivity> ActivityController<T> launch(Class<T> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        settle();
        return c;
    }

    /** Waits until the version check and the announcement check it starts have posted their results. */
    private static void settle() {
        ThreadGroup group = Thread.currentThread().getThreadGroup(); // a started thread is in it until its run ends
        Ui.waitFor("version and announcement checks", () -> {
            // Sixteen spare slots cover threads started between activeCount and enumerate.
            // enumerate returns how many it filled, so only that prefix is streamed.
            Thread[] threads = new Thread[group.activeCount() + 16];
            return Arrays.stream(threads, 0, group.enumerate(threads))
                    .noneMatch(t -> t.getClass().getName().startsWith(TrafficMainActivity.class.getName() + "$"));
        });
        // The checks post their dialogs to the main thread, and these only show once the looper
        // runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog with this title, or null. */
    private static AlertDialog dialog(String title) {
        // Shown dialogs pile up across launches until ShadowDialog.reset, so the loop keeps the
        // last showing match.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs whatever the button's handler posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAsksPrivacyOnceAgreedAndShowsTheGrid() {
        TrafficMainActivity home = launch(TrafficMainActivity.class).get();
        // Seven items, one for each screen in eachGridItemOpensItsScreenAndOfflineOnlyAbout.
        assertEquals(7, ((GridView) home.findViewById(R.id.GridView01)).getAdapter().getCount());
        assertEquals(PrefStore.getUuid(), TrafficMainActivity.deviceId);
        // The device id equals the stored uuid and is non-zero, so a uuid was generated and stored
        // rather than left at zero.
        assertTrue(TrafficMainActivity.deviceId != 0);
        AlertDialog privacy = dialog("範例企業客戶個人資料蒐集告知條款");
        click(privacy, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PrefStore.isPrivacyAgreement());
        // Clears the dialog list so the next lookup can only find a dialog from the relaunch.
        ShadowDialog.reset();
        launch(TrafficMainActivity.class);
        click(dialog("範例企業客戶個人資料蒐集告知條款"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(PrefStore.isPrivacyAgreement());
        ShadowDialog.reset();
        launch(TrafficMainActivity.class);
        assertNull(dialog("範例企業客戶個人資料蒐集告知條款"));
    }

    @Test
    public void currentVersionGetsNoPromptAndTheServersInterval() {
        launch(TrafficMainActivity.class);
        // 300000 ms (five minutes) is the interval the server returns with the version check.
        assertEquals(300000, LocationTracker.sendIntervalMs);
        assertNull(dialog("更新版本"));
    }

    @Test
    public void olderAppGetsTheUpdatePromptAndNoAnnouncementForIt() {
        OlderApp home = launch(OlderApp.class).get();
        assertEquals(300000, LocationTracker.sendIntervalMs);
        // The announcement check sends the app's version, and for 0.9.0 the server returns an
        // empty reply, so no notice is shown.
        assertNull("the server has none for 0.9.0 (empty reply)", dialog("公告"));
        click(dialog("更新版本"), AlertDialog.BUTTON_POSITIVE);
        // Confirming the update prompt opens the app's store page with ACTION_VIEW.
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.norvato.android.traffic.plus", market.getDataString());
    }

    @Test
    public void announcementConfirmedWithTheBoxTickedIsNotShownAgain() {
        launch(TrafficMainActivity.class);
        AlertDialog notice = dialog("公告");
        assertEquals("新增國道旅行時間預測功能\n歡迎多加利用", String.valueOf(shadowOf(notice).getMessage()));
        // The box starts ticked, so confirming stores the notice's version and time, and a
        // relaunch with the same pair shows nothing.
        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A03", PrefStore.getAnnounceVersion());
        assertEquals("2024-09-20 10:00:00", PrefStore.getAnnounceDatetime());
        ShadowDialog.reset();
        launch(TrafficMainActivity.class);
        assertNull(dialog("公告"));
    }

    @Test
    public void announcementReturnsWhenUntickedOrItsTimeDiffers() {
        launch(TrafficMainActivity.class);
        AlertDialog notice = dialog("公告");
        ((CheckBox) notice.findViewById(R.id.checkBox1)).setChecked(false);
        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", PrefStore.getAnnounceVersion());
        // Same version as the server's but a different time, so the notice counts as new and shows
        // again.
        PrefStore.setAnnounceVersion("A03");
        PrefStore.setAnnounceDatetime("2024-01-01 00:00:00");
        ShadowDialog.reset();
        launch(TrafficMainActivity.class);
        assertNotNull(dialog("公告"));
    }

    @Test
    public void eachGridItemOpensItsScreenAndOfflineOnlyAbout() {
        TrafficMainActivity home = launch(TrafficMainActivity.class).get();
        GridView grid = home.findViewById(R.id.GridView01);
        Class<?>[] screens = {FreewayTabActivity.class, PopularAreaListActivity.class, AirportRouteActivity.class,
                ImportantRoadActivity.class, TravelAreaListActivity.class, RoadAssistanceActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Grid position i opens screens[i]; only the airport screen at position 2 gets the
            // SOURCE extra "Main".
            grid.performItemClick(null, i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            if (i == 2) assertEquals("Main", opened.getStringExtra("SOURCE"));
        }
        // A null active network makes the device offline: position 0 opens nothing and shows the
        // connection toast, while position 6 (About) still opens.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("網路連線有問題\n請重新檢查是否連線至網路!", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 6, 6);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheDeviceVersionAndPrivacyWhichItsButtonChanges() {
        PrefStore.setPrivacyAgreement(true);
        TrafficMainActivity home = launch(TrafficMainActivity.class).get();
        ((GridView) home.findViewById(R.id.GridView01)).performItemClick(null, 6, 6);
        // Opens About with the exact intent the grid started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("產品序號:" + PrefStore.getUuid(), text(about, R.id.textAboutNumber));
        assertEquals("路況資訊 V4.1.0", text(about, R.id.textAbout1));
        assertEquals("您已同意服務條款", text(about, R.id.textAboutPrivacy));
        String[] labels = {"您不同意服務條款", "您已同意服務條款"};
        // Negative and then positive: each answer sets the agreement and picks the label, index 0
        // for refused and 1 for agreed.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            about.findViewById(R.id.button_aboutPrivacy).performClick();
            click(dialog("服務條款"), button);
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, PrefStore.isPrivacyAgreement());
            assertEquals(labels[button == AlertDialog.BUTTON_POSITIVE ? 1 : 0], text(about, R.id.textAboutPrivacy));
        }
        about.findViewById(R.id.button_aboutTitle).performClick();
        assertTrue(about.isFinishing());
    }

    /** The server's count of user statistics records ("ok;count"), after this probe's own record. */
    private static int userStatistics() throws Exception {
        URL url = new URL("https://service.example/TrafficInfo/AndroidData/v3/statistics/UserStatistics.jsp?UUID=probe&startTime=s&endTime=e");
        String reply = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply has the form "ok;count", and the text after the first ';' is parsed, so
        // "ok;12" gives 12.
        return Integer.parseInt(reply.substring(reply.indexOf(';') + 1).trim());
    }

    @Test
    public void backTwiceClosesAndTheSessionIsUploaded() throws Exception {
        // AsyncTasks run inline, so the session upload started on destroy has finished before the
        // second probe.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PrefStore.setPrivacyAgreement(true); // the upload then carries the device id and network type
        ActivityController<TrafficMainActivity> c = launch(TrafficMainActivity.class);
        TrafficMainActivity home = c.get();
        // The first press only warns; a second press within 3 s finishes.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals("請再按一次Back鍵結束程式!", ShadowToast.getTextOfLatestToast());
        home.lastBackPressTime -= 3001; // the first press is now over 3 s old: the count starts again
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // This probe's own record is counted in before. The app's upload and the second probe add
        // one each, giving before + 2.
        int before = userStatistics();
        c.pause().stop().destroy();
        assertEquals("the app's record came between the probes", before + 2, userStatistics());
    }

    /** Answers the permission request as the system would: each asked permission gets this result (none: null). */
    private static void answer(TrafficMainActivity home, Integer result) {
        // The permission request appears as an activity started for result; its intent carries the
        // asked names.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(NAMES);
        assertEquals(3, names.length);
        int[] results = new int[names.length];
        Arrays.fill(results, result == null ? 0 : result);
        // RESULT_OK with null data stands for an empty answer; otherwise each name is echoed with
        // the same result.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, result == null ? null : new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A launch where the user refuses; rationale: whether the system offers one for location. */
    private ActivityController<TrafficMainActivity> refused(boolean rationale) {
        shadowOf(app).denyPermissions(ASKED);
        // Whether a rationale is offered for fine location decides between explaining and asking
        // again, or leaving at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, rationale);
        ActivityController<TrafficMainActivity> c = Robolectric.buildActivity(TrafficMainActivity.class).setup();
        answer(c.get(), PackageManager.PERMISSION_DENIED);
        return c;
    }

    @Test
    public void refusedPermissionsExplainOrLeave() throws Exception {
        TrafficMainActivity home = refused(true).get();
        AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("此APP需要使用「位置」權限，請先同意授權", String.valueOf(shadowOf(why).getMessage()));
        click(why, AlertDialog.BUTTON_POSITIVE);
        // Confirming the explanation asks again; refusing once more and pressing the negative
        // button finishes with a toast.
        answer(home, PackageManager.PERMISSION_DENIED); // asked again
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
        assertEquals("抱歉，無權限授予，無法使用路況快易通+", ShadowToast.getTextOfLatestToast());

        ActivityController<TrafficMainActivity> c = refused(false);
        home = c.get();
        // With no rationale the activity finishes, points to the system settings and never fills
        // the grid, so its adapter stays null.
        assertTrue(home.isFinishing());
        assertEquals("請至「設定」-->「應用程式」開啟路況快易通+ 所需權限", ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) home.findViewById(R.id.GridView01)).getAdapter());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int before = userStatistics();
        c.pause().stop().destroy();
        // Only this probe's records are added, so the refused launch started no session to upload.
        assertEquals("no session started, none uploaded", before + 1, userStatistics());
    }

    @Test
    public void permissionsGrantedOnRequestStartTheMainFlowAnEmptyAnswerLeaves() {
        shadowOf(app).denyPermissions(ASKED);
        TrafficMainActivity home = Robolectric.buildActivity(TrafficMainActivity.class).setup().get();
        // Permissions are granted before the answer is delivered, so any check of the permission
        // state that the activity makes after the result sees them granted.
        shadowOf(app).grantPermissions(ASKED);
        answer(home, PackageManager.PERMISSION_GRANTED);
        assertEquals(7, ((GridView) home.findViewById(R.id.GridView01)).getAdapter().getCount());
        settle();
        shadowOf(app).denyPermissions(ASKED);
        home = Robolectric.buildActivity(TrafficMainActivity.class).setup().get();
        // An empty answer finishes the activity.
        answer(home, null);
        assertTrue(home.isFinishing());
    }

    /** The server's announcement, with no lines. */
    @Implements(FreewayTrafficApi.class)
    public static class EmptyAnnouncement {
        /**
         * Replaces FreewayTrafficApi.checkAnnounce for the one test that lists this shadow. The
         * new version makes the notice show, and the empty message array gives an empty message.
         */
        @Implementation
        protected static String checkAnnounce(String version) {
            return "{\"version\":\"A04\",\"announcetime\":\"2024-10-01 10:00:00\",\"message\":[]}";
        }
    }

    @Test
    @Config(shadows = EmptyAnnouncement.class)
    public void announcementWithoutLinesIsShownEmpty() {
        launch(TrafficMainActivity.class);
        AlertDialog notice = dialog("公告");
        assertNotNull(notice);
        assertEquals("", String.valueOf(shadowOf(notice).getMessage()));
    }

    @Test
    public void checksEndingAfterTheUserLeftShowNoDialog() {
        shadowOf(app).grantPermissions(ASKED);
        // Only create runs, so the checks start, and then the activity finishes and is destroyed
        // before they end; after settle no dialog may appear on the finished activity.
        ActivityController<TrafficMainActivity> c = Robolectric.buildActivity(TrafficMainActivity.class).create();
        c.get().finish();
        c.destroy();
        settle();
        assertNull(dialog("公告"));
    }
}
