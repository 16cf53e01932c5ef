// Replacement for android-wheel (outside library): told when a wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
