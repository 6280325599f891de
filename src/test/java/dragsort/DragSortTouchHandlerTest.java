/*
 * Drives a DragSortListView through DragSortTouchHandler with real touch events sent through an
 * activity window, and records the drop and remove callbacks as text. install builds a four-row
 * list with zero-length drop and remove animations, sets the handler as both float view manager
 * and touch listener, and lays the list out. touch then sends one event at the middle of a given
 * row and idles the main looper after each one, so the list reacts before the next event.
 */
package dragsort;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragSortTouchHandlerTest {
    /**
     * Each drop or remove appends one line, so a test compares the whole sequence at once.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private DragSortListView list;
    /**
     * Set by each down event and reused by the moves and the up that follow, because every event
     * of one gesture carries the same down time.
     */
    private long downTime;

    private DragSortTouchHandler install(int dragMode, int removeMode) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zero animation durations let a drop or remove finish within the looper idle, so the
        // listeners have already fired when the assertions run.
        list = new DragSortListView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drop_animation_duration, "0")
                .addAttribute(R.attr.remove_animation_duration, "0")
                .build());
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"N1", "N3", "N5", "N6"}));
        list.setDropListener((from, to) -> calls.add("drop " + from + " " + to));
        list.setRemoveListener(which -> calls.add("remove " + which));
        // the handle arguments are 0: the whole row is the handle
        DragSortTouchHandler handler = new DragSortTouchHandler(list, 0, dragMode, removeMode, 0, 0);
        // The same handler serves as float view manager and as touch listener.
        list.setFloatViewManager(handler);
        list.setOnTouchListener(handler);
        activity.setContentView(list);
        // Idling lays the rows out, so getChildAt and the row locations are ready for touch.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    /** A touch at the middle of the row, in window coordinates, sent through the activity. */
    private void touch(int action, int row) {
        View child = list.getChildAt(row);
        int[] location = new int[2];
        child.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // x is 20 px inside the row's left edge and y is its vertical middle, both in window
        // coordinates, since the event enters through the activity.
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, location[0] + 20, location[1] + child.getHeight() / 2, 0);
        activity.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downStartsDragAndUpDrops() {
        // Drag mode 0 with remove mode 1: a down on row 0, moves over rows 1 and 2, and a lift
        // there drop item 0 at position 2.
        install(0, 1);
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 1);
        touch(MotionEvent.ACTION_MOVE, 2);
        touch(MotionEvent.ACTION_UP, 2);
        assertEquals(List.of("drop 0 2"), calls);
    }

    @Test
    public void tapOnRowRemovesItInClickRemoveMode() {
        // Drag mode 1 and remove mode 0 with fling removal on: a down and up on row 1 with no
        // movement removes item 1 and drops nothing.
        install(1, 0).setFlingRemoveEnabled(true);
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
        assertEquals(List.of("remove 1"), calls);
    }
}
