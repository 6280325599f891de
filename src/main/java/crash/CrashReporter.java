package crash;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

public final class CrashReporter {

  /**
   * Checks that both arguments are present; the exception itself is not stored.
   * @param context must not be null
   * @param throwable must not be null
   * @return always false
   */
  public static boolean reportException(Context context, Throwable throwable) {
    // This method never throws: a null argument is logged here, and the result is false either
    // way.
    try {
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(throwable);
    } catch (Exception e) {
      Log.e("CrashUtils", "Error adding exception to DropBox!", e);
    }
    return false;
  }
}
