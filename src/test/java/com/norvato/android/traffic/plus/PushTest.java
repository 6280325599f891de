/*
 * Robolectric tests of a Firebase push from arrival to opened screen. The push helper builds the
 * RemoteMessage, and MyFirebaseMessagingService.onMessageReceived gets it. The service enqueues
 * WorkManager work, and that work loads the route and posts a notification whose content intent
 * opens SubscribeListInfo. setUp installs a WorkManager whose executors are synchronous, so the
 * work finishes inside onMessageReceived. The last test swaps in an executor that only queues,
 * then clears the service's static fields before running the work, to act as a later process.
 * Route ids come from SubscribeJobsTest.serverRoutes, so the route load finds a real route.
 */
package com.norvato.android.traffic.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeJobsTest;
import com.norvato.android.subscribe.SubscribeListInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric's application, used for the NotificationManager and for WorkManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Statics are reset before each test, since they would otherwise carry over between tests
        // run in the same JVM, such as SubscribeApi.routeId, which the last test checks.
        SubscribeJobsTest.resetStatics();
        // Both executors run tasks on the calling thread, so enqueued work has already finished
        // when onMessageReceived returns; without this the notification would not exist yet when
        // the test reads it.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).build();
        // setDelegate replaces the WorkManager instance the app's code obtains, so the service
        // enqueues onto this configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(new SynchronousExecutor()), true));
    }

    /**
     * With notification true the bundle also carries the notification title and body keys, making
     * it a notification message; false gives a data-only message, which dataOnlyPushShowsNothing
     * expects to post nothing. The data keys are always present.
     */
    private static RemoteMessage push(boolean notification, String routeId) {
        Bundle b = new Bundle();
        if (notification) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", "路況通知");
            b.putString("gcm.n.body", "市民大道 壅塞");
        }
        // These data values feed the notification. The title is routeName, and the text joins the
        // notification title and traffic with ": ".
        b.putString("routeName", "市民大道(東向)");
        b.putString("routeID", routeId);
        b.putString("traffic", "壅塞");
        return new RemoteMessage(b);
    }

    @Test
    public void pushLoadsRouteAndNotificationOpensIt() {
        String id = SubscribeJobsTest.serverRoutes("taipei").get("市民大道(東向)").get("routeID");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push(true, id));
        // Drains tasks posted to the main thread so that anything the work posted there has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("市民大道(東向)", n.extras.getString(Notification.EXTRA_TITLE));
        // Worked example: notification title "路況通知" plus ": " plus traffic "壅塞" gives "路況通知: 壅塞".
        assertEquals("路況通知: 壅塞", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads back the Intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SubscribeListInfo.class.getName(), open.getComponent().getClassName());

        SubscribeListInfo info = Robolectric.buildActivity(SubscribeListInfo.class, open).setup().get();
        assertEquals("市民大道(東向)", ((TextView) info.findViewById(R.id.subscribelist_speedName)).getText().toString());
        // More than one row shows that the route's data was loaded for the screen, not just its
        // name passed through.
        assertTrue(((ListView) info.findViewById(R.id.ListView_subscribespeed)).getAdapter().getCount() > 1);
    }

    @Test
    public void dataOnlyPushShowsNothing() {
        // Route id "1001" is never loaded here; only the missing notification keys decide that
        // nothing is posted.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push(false, "1001"));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void workRunInALaterProcessStillNotifiesItsMessage() {
        List<Runnable> later = new ArrayList<>();
        // The executor only collects the work's runnables, while the task executor stays
        // synchronous so the enqueue itself completes.
        Configuration config = new Configuration.Builder().setExecutor(later::add).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(new SynchronousExecutor()), true));
        String id = SubscribeJobsTest.serverRoutes("taipei").get("市民大道(東向)").get("routeID");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push(true, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One queued runnable means the service enqueued exactly one piece of work and ran none of
        // it.
        assertEquals("the work waits", 1, later.size());
        // the process ends; a new one, with none of the service's fields, runs the queued work
        MyFirebaseMessagingService.appContext = null;
        MyFirebaseMessagingService.routeName = MyFirebaseMessagingService.routeId = MyFirebaseMessagingService.traffic = null;
        later.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertNotNull(n);
        // SubscribeApi.routeId matching the message's id shows that the work loaded the route
        // named in the push.
        assertEquals("the route loaded is the message's", id, SubscribeApi.routeId);
        assertEquals("市民大道(東向)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("路況通知: 壅塞", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
