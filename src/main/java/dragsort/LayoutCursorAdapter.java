package dragsort;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortCursorAdapter;

/**
 * Cursor adapter that inflates its rows and drop-down rows from a single layout resource.
 */
public abstract class LayoutCursorAdapter extends DragSortCursorAdapter {
    private int layoutRes;
    private int dropDownLayoutRes;
    private LayoutInflater inflater;


    public LayoutCursorAdapter(Context context, int layoutRes, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // Rows and drop-down rows share one layout, and dropDownLayoutRes is never changed here.
        this.layoutRes = dropDownLayoutRes = layoutRes;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row view from the layout resource.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the view to it.
        return inflater.inflate(layoutRes, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutRes, parent, false);
    }


}
