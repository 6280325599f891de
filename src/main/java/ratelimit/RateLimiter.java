package ratelimit;

public interface RateLimiter {

  /**
   * Represents the RateLimiter rate limiting levels in the following order:
   * NONE, SDK, GLOBAL, COMBINED
   */
  enum RateLimitLevel {
    /** Not rate limited at either level. */
    NONE(0),
    /** Exceeded the rate limit level at the sdk. */
    SDK(1),
    /** Exceeded the rate limit level globally. */
    GLOBAL(2),
    /** Exceeded rate limit level at both levels. */
    COMBINED(3);

    /**
     * The values 0 to 3 follow declaration order, from least to most limited.
     */
    private final int value;

    RateLimitLevel(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The implementation treats this argument as the key passed to the SDK check.
   */
  RateLimitLevel getLevel(String appId);
}
