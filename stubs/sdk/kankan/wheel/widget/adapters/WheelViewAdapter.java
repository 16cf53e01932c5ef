// Replacement for android-wheel (outside library): the items of a wheel.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
