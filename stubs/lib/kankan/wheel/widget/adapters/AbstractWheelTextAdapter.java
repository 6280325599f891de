/* Stand-in for the android-wheel library (kankan.wheel), which no registry serves: the members this app calls. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Makes one row view per item from a layout, putting the item's text into its text view. */
public abstract class AbstractWheelTextAdapter {
    /** No layout or no text view id: the row (or the layout's root) is the text view itself. */
    public static final int NO_RESOURCE = 0;

    protected final Context context;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, ViewGroup parent) {
        // Here NO_RESOURCE gives a bare TextView. In the library TEXT_VIEW_ITEM_RESOURCE does
        // that, and NO_RESOURCE gives no view.
        View view = itemResource == NO_RESOURCE ? new TextView(context)
                : LayoutInflater.from(context).inflate(itemResource, parent, false);
        TextView text = (TextView) (itemTextResource == NO_RESOURCE ? view : view.findViewById(itemTextResource));
        text.setText(getItemText(index));
        return view;
    }
}
