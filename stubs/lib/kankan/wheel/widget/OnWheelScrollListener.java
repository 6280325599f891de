/* Stand-in for the android-wheel library (kankan.wheel), which no registry serves: the members this app calls. */
package kankan.wheel.widget;

/** Told when a touch scroll of the wheel starts and when it ends. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
