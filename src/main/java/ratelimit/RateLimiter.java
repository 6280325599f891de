package ratelimit;

public interface RateLimiter {

  /**
   * Represents the RateLimiter rate limiting levels in the following order:
   * NONE, SDK, GLOBAL, COMBINED
   */
  enum RateLimitLevel {
    /** No heartbeat is due at either level. */
    NONE(0),
    /** The sdk's heartbeat is due: a day has passed since its last one. */
    SDK(1),
    /** The global heartbeat is due. */
    GLOBAL(2),
    /** Heartbeats are due at both levels. */
    COMBINED(3);

    /**
     * The values 0 to 3 follow declaration order, from no heartbeat due to both.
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
