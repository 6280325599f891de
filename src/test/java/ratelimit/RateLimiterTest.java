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
public class RateLimiterTest {

    @Test
    public void levelsFollowStoredTimes() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(RateLimiterImpl.getComponent())
                .build();
        RateLimiter limiter = runtime.get(RateLimiter.class);
        SharedPreferences prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
        long dayAgo = System.currentTimeMillis() - 86400000L;

        // nothing stored: both heartbeats are due, and the times are stored
        assertEquals(RateLimiter.RateLimitLevel.COMBINED, limiter.getLevel("fire-traffic"));
        assertEquals(RateLimiter.RateLimitLevel.NONE, limiter.getLevel("fire-traffic"));
        // another sdk shares the global time
        assertEquals(RateLimiter.RateLimitLevel.SDK, limiter.getLevel("fire-other"));
        prefs.edit().putLong("fire-global", dayAgo).commit();
        assertEquals(RateLimiter.RateLimitLevel.GLOBAL, limiter.getLevel("fire-traffic"));
        // just under a day is not yet due
        prefs.edit().putLong("fire-traffic", dayAgo + 60000).commit();
        assertEquals(RateLimiter.RateLimitLevel.NONE, limiter.getLevel("fire-traffic"));
        assertEquals(3, RateLimiter.RateLimitLevel.COMBINED.getValue());
    }
}
