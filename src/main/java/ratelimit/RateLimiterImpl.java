package ratelimit;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class RateLimiterImpl implements RateLimiter {

  private HeartBeatStorage storage;

  RateLimiterImpl(Context context) {
    storage = HeartBeatStorage.getInstance(context);
  }

  public static Component<RateLimiter> getComponent() {
    return Component.builder(RateLimiter.class).add(Dependency.required(Context.class)).factory(ComponentFactory.getInstance()).build();
  }

  @Override
  public RateLimitLevel getLevel(String key) {
    // A single timestamp feeds both checks, so both judge the same instant.
    long timestamp = System.currentTimeMillis();
    boolean sdkHeartBeatDue = storage.isSdkHeartBeatDue(key, timestamp);
    boolean globalHeartBeatDue = storage.isGlobalHeartBeatDue(timestamp);
    // COMBINED is checked first. Otherwise a due global heartbeat is reported before an SDK one.
    if (sdkHeartBeatDue && globalHeartBeatDue) {
      return RateLimitLevel.COMBINED;
    }
    if (globalHeartBeatDue) {
      return RateLimitLevel.GLOBAL;
    }
    if (sdkHeartBeatDue) {
      return RateLimitLevel.SDK;
    }
    return RateLimitLevel.NONE;
  }
}
