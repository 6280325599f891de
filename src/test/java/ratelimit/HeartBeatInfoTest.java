/*
 * Runs DefaultHeartBeatInfo inside a Firebase ComponentRuntime and drives its heartbeat codes
 * through the times stored in the FirebaseAppHeartBeat preferences. Each getHeartBeatCode call
 * reports which heartbeats are due and also records new times, so every assertion depends on the
 * calls made before it.
 */
package ratelimit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeartBeatInfoTest {

    @Test
    public void levelsFollowStoredTimes() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run runs component work on the calling thread. The Context is registered as a
        // component beside the heartbeat component.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(DefaultHeartBeatInfo.getComponent())
                .build();
        HeartBeatInfo heartBeatInfo = runtime.get(HeartBeatInfo.class);
        SharedPreferences prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
        long dayAgo = System.currentTimeMillis() - 86400000L;

        // nothing stored: both heartbeats are due, and the times are stored
        assertEquals(HeartBeatInfo.HeartBeat.COMBINED, heartBeatInfo.getHeartBeatCode("fire-traffic"));
        // The first call stored both times, so an immediate second call finds neither heartbeat
        // due.
        assertEquals(HeartBeatInfo.HeartBeat.NONE, heartBeatInfo.getHeartBeatCode("fire-traffic"));
        // another sdk shares the global time
        assertEquals(HeartBeatInfo.HeartBeat.SDK, heartBeatInfo.getHeartBeatCode("fire-other"));
        // Moving the global time back a day makes only the global heartbeat due for fire-traffic,
        // whose own time was stored a moment ago.
        prefs.edit().putLong("fire-global", dayAgo).commit();
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, heartBeatInfo.getHeartBeatCode("fire-traffic"));
        // just under a day is not yet due
        prefs.edit().putLong("fire-traffic", dayAgo + 60000).commit();
        // The SDK time is now a minute short of a day old, so it is not due. The call above has
        // just refreshed the global time, so nothing is due.
        assertEquals(HeartBeatInfo.HeartBeat.NONE, heartBeatInfo.getHeartBeatCode("fire-traffic"));
        // getValue gives the number for a level; COMBINED, both heartbeats due, is 3.
        assertEquals(3, HeartBeatInfo.HeartBeat.COMBINED.getValue());
    }
}
