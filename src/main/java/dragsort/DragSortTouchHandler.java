/*
 * Turns touches on a DragSortListView into sort drags, tap removals and swipe removals. onTouch
 * passes events to a GestureDetector that calls back into this class. Once a drag has started in
 * fling-remove mode, it also passes them to a fling-only detector. onDown, onLongPress and
 * onScroll find the touched row with findHandlePosition, which also records the row's left and
 * top, and then call startDrag. Its flags allow vertical movement for sorting, or horizontal
 * movement when flinging is set. A removal drag ends through stopDragWithVelocity on a fast fling
 * or on release past half the list width.
 */
package dragsort;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

public class DragSortTouchHandler extends SimpleFloatViewManager implements View.OnTouchListener, GestureDetector.OnGestureListener {

    // removeMode and dragMode take DragSortController's values: CLICK_REMOVE removes on tap,
    // FLING_REMOVE on fling; ON_DOWN drags on down, ON_DRAG on move, ON_LONG_PRESS on long press
    private int removeMode, dragMode, dragHandleId, tapHandleId, swipeHandleId, floatX, downX, downY, childLeft, childTop;

    // drag related
    private boolean sortEnabled = true, flingRemoveEnabled = false, flinging = false, touchActive;

    // position of target to drag or remove
    private int swipePosition = -1, tapPosition = -1;
    /**
     * Adapter position, headers included, of the row whose drag handle was under the last down, or
     * -1; onLongPress and onScroll read it later in the same gesture.
     */
    private int downPosition = -1;

    // whether the last startDrag call started a drag
    private boolean dragStarted = false;

    private DragSortListView listView;

    private GestureDetector gestureDetector, flingDetector;

    private int[] location = new int[2];
    /**
     * Horizontal speed, in pixels per second as GestureDetector reports it, that a fling must
     * exceed to remove the item.
     */
    private float flingThreshold = 500;
    private int touchSlop;

    public DragSortTouchHandler(DragSortListView dragSortListView, int dragHandleId, int dragMode, int removeMode, int tapHandleId, int swipeHandleId) {
        super(dragSortListView);

        listView = dragSortListView;
        gestureDetector = new GestureDetector(dragSortListView.getContext(), this);
        flingDetector = new GestureDetector(dragSortListView.getContext(), flingListener);
        // Long press is off here so only the main detector reports long presses.
        flingDetector.setIsLongpressEnabled(false);

        touchSlop = ViewConfiguration.get(dragSortListView.getContext()).getScaledTouchSlop();

        this.dragHandleId = dragHandleId;
        this.tapHandleId = tapHandleId;
        this.swipeHandleId = swipeHandleId;
        this.setRemoveMode(removeMode);
        this.setDragMode(dragMode);
    }

    @Override
    public void onDragFloatView(View item, Point currPos, Point firstPt) {
        // if invoked, item is being dragged by the floating View
        if (flingRemoveEnabled && flinging) {
            // floatX holds the float view's x only during a removal drag; onTouch and
            // flingListener compare it with the list width.
            floatX = currPos.x;
        }
    }

    public int getDragHandlePosition(MotionEvent ev) {
        return findHandlePosition(ev, dragHandleId);
    }

    public int getSwipeHandlePosition(MotionEvent ev) {
        return findHandlePosition(ev, swipeHandleId);
    }

    public void setDragMode(int m) {
        dragMode = m;
    }

    public void setFlingRemoveEnabled(boolean b) {
        flingRemoveEnabled = b;
    }

    public void setRemoveMode(int m) {
        removeMode = m;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        if (flingRemoveEnabled && removeMode == DragSortController.CLICK_REMOVE) {
            // tapPosition is refreshed only when tap removal is active; onSingleTapUp checks the
            // same conditions before using it.
            tapPosition = findHandlePosition(ev, tapHandleId);
        }
        // Runs after the tap lookup because findHandlePosition overwrites childLeft and childTop,
        // and the startDrag just below needs the drag handle's row origin.
        downPosition = getItemPosition(ev);

        // start dragging right away when dragging begins on down
        if (downPosition != -1 && dragMode == DragSortController.ON_DOWN) {
            startDrag(downPosition, (int) ev.getX() - childLeft, (int) ev.getY() - childTop);
        }

        flinging = false;
        touchActive = true;
        floatX = 0;
        // Last lookup of the gesture, so a found swipe handle leaves its row in childLeft and
        // childTop for onScroll and onLongPress.
        swipePosition = getSwipePosition(ev);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        if (flingRemoveEnabled && removeMode == DragSortController.CLICK_REMOVE && tapPosition != -1) {
            // removeItem counts rows without headers; with one header, adapter position 3 removes
            // item 2.
            listView.removeItem(tapPosition - listView.getHeaderViewsCount());
        }
        return true;
    }

    public int getItemPosition(MotionEvent ev) {
        return getDragHandlePosition(ev);
    }

    public int getSwipePosition(MotionEvent ev) {
        // Swipe positions are looked up only in FLING_REMOVE mode; otherwise the result is -1.
        return removeMode == DragSortController.FLING_REMOVE ? getSwipeHandlePosition(ev) : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (listView.isDragEnabled() && !listView.listViewIntercepted()) {
            gestureDetector.onTouchEvent(ev);
            // Flings are tracked only after a drag has started, in fling-remove mode with
            // FLING_REMOVE.
            if (flingRemoveEnabled && dragStarted && removeMode == DragSortController.FLING_REMOVE) {
                flingDetector.onTouchEvent(ev);
            }
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (flingRemoveEnabled && flinging) {
                        // On release, a float view moved more than half the list width either way
                        // removes the item; with a 1000 px list, floatX -600 removes and 400 does
                        // not.
                        if ((floatX < 0 ? -floatX : floatX) > listView.getWidth() / 2) {
                            listView.stopDragWithVelocity(true, 0);
                        }
                    }
                    // fall through
                case MotionEvent.ACTION_CANCEL:
                    flinging = false;
                    dragStarted = false;
                    break;
            }
        }
        return false;
    }

    public void setSortEnabled(boolean b) {
        sortEnabled = b;
    }

    public boolean startDrag(int position, int dX, int dY) {
        int dragFlags = 0;
        if (sortEnabled && !flinging) {
            // Sorting drags along y and removal along x. One needs !flinging and the other needs
            // flinging, so the two sets never combine.
            dragFlags |= DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y; // flags for sorting
        }
        if (flingRemoveEnabled && flinging) {
            dragFlags |= DragSortListView.DRAG_POS_X | DragSortListView.DRAG_NEG_X; // flags for removal
        }
        // Records whether the list accepted the drag; while true, onScroll starts no other drag
        // and onTouch feeds flingDetector.
        dragStarted = listView.startDrag(position - listView.getHeaderViewsCount(), dragFlags, dX, dY);
        return dragStarted;
    }

    /**
     * Checks for the touch of an item's drag handle (specified by the handleId param), and returns the
     * position of
     * the item being touched.
     * <p>
     * If no item was touched, then -1 is returned.
     */
    public int findHandlePosition(MotionEvent ev, int handleId) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int touchPos = listView.pointToPosition(x, y); // includes headers/footers

        // Only content rows qualify; with 1 header, 1 footer and a count of 10, positions 1 to 8
        // pass.
        final int numHeaders = listView.getHeaderViewsCount();
        final int numFooters = listView.getFooterViewsCount();
        final int count = listView.getCount();

        // if item is a header or footer do nothing
        if (touchPos == AdapterView.INVALID_POSITION || touchPos < numHeaders || touchPos >= count - numFooters) {
            return -1;
        }

        final ListView listView = this.listView;
        final int firstItemPos = listView.getFirstVisiblePosition();

        // getChildAt indexes visible children, so with first visible 5 and touchPos 7 the child is
        // index 2.
        int viewIndex = touchPos - firstItemPos;
        View item = listView.getChildAt(viewIndex);

        // no dragging if we are not getting an X or Y in the drag handler
        // region

        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();

        // A handleId of 0 makes the whole row the handle; a row without the handle view yields -1.
        View dragBox = handleId == 0 ? item : item.findViewById(handleId);

        if (dragBox != null) {
            dragBox.getLocationOnScreen(location);

            // Strict bounds in screen coordinates, so a touch exactly on the handle's edge misses.
            if (rawX > location[0] && rawY > location[1] && rawX < location[0] + dragBox.getWidth() && rawY < location[1] + dragBox.getHeight()) {
                // Shared with the callers: startDrag offsets are the touch point minus this row
                // origin.
                childLeft = item.getLeft();
                childTop = item.getTop();

                return touchPos;
            }
        }

        return -1;

    }

    private GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingRemoveEnabled && flinging) {
                // With a 1000 px list w is 200, so a rightward fling over 500 removes the item
                // unless the float view already sits more than 200 px to the left, and a leftward
                // fling mirrors this.
                int w = listView.getWidth() / 5;
                if (velocityX > flingThreshold) {
                    if (floatX > -w) {
                        listView.stopDragWithVelocity(true, velocityX);
                    }
                } else if (velocityX < -flingThreshold) {
                    if (floatX < w) {
                        listView.stopDragWithVelocity(true, velocityX);
                    }
                }

                // Cleared either way, so a fling ends the removal attempt whether or not it
                // removed the item.
                flinging = false;
            }
            return false;
        }
    };

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        // Only in ON_LONG_PRESS mode. The offsets come from the recorded down point.
        if (downPosition != -1 && dragMode == DragSortController.ON_LONG_PRESS) {
            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startDrag(downPosition, downX - childLeft, downY - childTop);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        int x1 = (int) e1.getX();
        int y1 = (int) e1.getY();
        int x2 = (int) e2.getX();
        int y2 = (int) e2.getY();
        // Offsets use the current point e2, relative to the row origin last recorded by
        // findHandlePosition.
        int deltaX = x2 - childLeft;
        int deltaY = y2 - childTop;

        // At most one drag per gesture, and only once onDown found a drag or swipe target and the
        // swipe was not abandoned.
        if (touchActive && !dragStarted && (downPosition != -1 || swipePosition != -1)) {

            if (downPosition != -1) {
                // Vertical movement past touchSlop starts a sort drag in ON_DRAG mode; horizontal
                // movement in any mode but ON_DOWN sets flinging first, so startDrag gets the
                // removal flags and drags swipePosition.
                if (dragMode == DragSortController.ON_DRAG && Math.abs(y2 - y1) > touchSlop && sortEnabled) {
                    startDrag(downPosition, deltaX, deltaY);
                } else if (dragMode != DragSortController.ON_DOWN && Math.abs(x2 - x1) > touchSlop && flingRemoveEnabled) {
                    flinging = true;
                    startDrag(swipePosition, deltaX, deltaY);
                }
            } else if (swipePosition != -1) {
                if (Math.abs(x2 - x1) > touchSlop && flingRemoveEnabled) {
                    flinging = true;
                    startDrag(swipePosition, deltaX, deltaY);
                } else if (Math.abs(y2 - y1) > touchSlop) {
                    // Vertical movement abandons the swipe, so later scrolls in this gesture do
                    // nothing.
                    touchActive = false;
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {

    }

}
