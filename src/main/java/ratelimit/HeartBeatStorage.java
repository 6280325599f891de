/*
 * Keeps one long timestamp per tag in a private preferences file. isGlobalHeartBeatDue is the same
 * check under the fixed tag "fire-global", so the global time and each SDK's time are stored side
 * by side. Every instance opens the same file, and the check locks on the class, not on the
 * instance.
 */
package ratelimit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last heartbeat time per tag in shared preferences. A check answers true, and stores
 * the new time, when the tag has no time yet or its time is a day or more old.
 */
final class HeartBeatStorage {
  private static final String PREFERENCES_NAME = "FirebaseAppHeartBeat";
  private static final String GLOBAL = "fire-global";
  /**
   * 24 × 60 × 60 × 1000 milliseconds.
   */
  private static final long ONE_DAY_MILLIS = 86400000L;

  private final SharedPreferences preferences;

  private HeartBeatStorage(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /** Every instance reads and writes the same preferences file. */
  static HeartBeatStorage getInstance(Context context) {
    return new HeartBeatStorage(context);
  }

  boolean isSdkHeartBeatDue(String tag, long millis) {
    // getInstance makes a new object on each call, so the lock is on the class; this keeps the
    // read, compare and write atomic across all instances in the process.
    synchronized (HeartBeatStorage.class) {
      // With 1000 stored, a call at 1000 + 86399999 returns false; a call at 1000 + 86400000
      // returns true and stores the new time.
      if (preferences.contains(tag) && millis - preferences.getLong(tag, -1) < ONE_DAY_MILLIS) {
        return false;
      }
      // apply updates the in-memory preferences at once and writes to disk later, so the next
      // check already sees the new time.
      preferences.edit().putLong(tag, millis).apply();
      return true;
    }
  }

  boolean isGlobalHeartBeatDue(long millis) {
    return isSdkHeartBeatDue(GLOBAL, millis);
  }
}
