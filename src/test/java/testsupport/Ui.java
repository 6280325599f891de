/*
 * Helpers for Robolectric UI tests, built around waitFor, which idles the main looper and polls a
 * condition until a deadline. next uses waitFor to catch a started activity. join waits on worker
 * threads without idling the looper, and the text helpers read a TextView found by id.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** The app loads on its own threads and posts back to the main thread: wait for that. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is set once. The assertion comes after the check, so the condition is
        // tested one last time after each idle.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs whatever the app's threads have posted before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits (20 s at most) for the app's running threads of the class so named; the main looper is not run meanwhile. */
    public static void join(String threadClass) {
        // Scans every live thread and matches on simple class name only; each matching thread gets
        // its own 20 s join.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (t.getClass().getSimpleName().equals(threadClass)) t.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity starts, once it has started one. */
    public static Intent next(Activity activity) {
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek leaves the intent in place while waiting, and get then takes it off, so a second
        // call waits for the screen after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of the view found by the ids in turn, each inside the one before. */
    public static String text(View view, int... ids) {
        // Each id is looked up inside the view found for the one before it, and the last view must
        // be a TextView.
        for (int id : ids) view = view.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
