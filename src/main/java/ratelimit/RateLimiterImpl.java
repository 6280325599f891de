package ratelimit;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class RateLimiterImpl implements RateLimiter {

  private RateLimitStorage limiter;

  RateLimiterImpl(Context context) {
    limiter = RateLimitStorage.getInstance(context);
  }

  public static Component<RateLimiter> getComponent() {
    return Component.builder(RateLimiter.class).add(Dependency.required(Context.class)).factory(ComponentFactory.getInstance()).build();
  }

  @Override
  public RateLimitLevel getLevel(String key) {
    // A single timestamp feeds both checks, so both judge the same instant.
    long timestamp = System.currentTimeMillis();
    boolean isSdkLimited = limiter.isSdkLimited(key, timestamp);
    boolean isGlobalLimited = limiter.isGlobalLimited(timestamp);
    // COMBINED is checked first. Otherwise a global limit is reported before an SDK limit.
    if (isSdkLimited && isGlobalLimited) {
      return RateLimitLevel.COMBINED;
    }
    if (isGlobalLimited) {
      return RateLimitLevel.GLOBAL;
    }
    if (isSdkLimited) {
      return RateLimitLevel.SDK;
    }
    return RateLimitLevel.NONE;
  }
}
