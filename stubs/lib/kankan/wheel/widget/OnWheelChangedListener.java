/* Stand-in for the android-wheel library (kankan.wheel), which no registry serves: the members this app calls. */
package kankan.wheel.widget;

/** Told each time the wheel's current item changes. */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
