/*
 * Contract for asking which daily heartbeats are due for an app; each HeartBeat also carries a
 * fixed integer code.
 */
package ratelimit;

public interface HeartBeatInfo {

  /**
   * Represents which heartbeats are due, in the following order:
   * NONE, SDK, GLOBAL, COMBINED
   */
  enum HeartBeat {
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

    HeartBeat(int value) {
      this.value = value;
    }

    /**
     * The code is the value given at declaration, so it stays the same even if the constants are
     * reordered.
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * The implementation treats this argument as the key passed to the SDK check.
   */
  HeartBeat getHeartBeatCode(String appId);
}
