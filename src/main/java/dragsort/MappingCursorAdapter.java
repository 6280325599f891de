package dragsort;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds cursor column from[i] to view to[i]. The loop runs over to, so from must be at least as
 * long.
 */
public class MappingCursorAdapter extends LayoutCursorAdapter {
    protected int[] toIds;
    protected int[] columnIndices;

    public interface ViewBinder {
        boolean setViewValue(View view, Cursor cursor, int columnIndex);
    }

    public interface StringConverter {
        CharSequence convertToString(Cursor cursor);
    }

    private ViewBinder viewBinder;
    private StringConverter stringConverter;
    private int textColumnIndex = -1;
    String[] fromColumns;

    public MappingCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, flags);
        this.toIds = to;
        this.fromColumns = from;
        updateColumnIndices(c, from);
    }

    /**
     * A null cursor clears the indices. Otherwise the array is reused when its length matches, and
     * an unknown column name throws IllegalArgumentException.
     */
    private void updateColumnIndices(Cursor c, String[] from) {
        if (c == null) {
            this.columnIndices = null;
            return;
        }


        int len = from.length;
        if (this.columnIndices == null || this.columnIndices.length != len) {
            this.columnIndices = new int[len];
        }

        for (int i = 0; i < len; i++) {
            this.columnIndices[i] = c.getColumnIndexOrThrow(from[i]);
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Precedence is the converter, then the fixed text column, then the superclass.
        if (stringConverter != null) {
            return stringConverter.convertToString(cursor);
        } else if (textColumnIndex > -1) {
            return cursor.getString(textColumnIndex);
        } else {
            return super.convertToString(cursor);
        }
    }

    /**
     * Binds all of the field names passed into the "from" parameter of the
     * constructor with their corresponding cursor columns as specified in the
     * "to" parameter.
     * <p>
     * If a view is neither a TextView nor an ImageView, an
     * {@link IllegalStateException} is thrown.
     * </p>
     *
     * @param view    Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data. The cursor is already
     *                moved to the correct position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewBinder binder = this.viewBinder;
        final int[] TIDS = toIds;
        final int count = TIDS.length;
        final int[] FROM = columnIndices;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(TIDS[i]);
            // Ids missing from the row are skipped.
            if (v != null) {
                boolean bound = false;
                if (binder != null) {
                    // A binder that returns true skips the default binding for that view.
                    bound = binder.setViewValue(v, cursor, FROM[i]);

                }

                if (!bound) {
                    String text = cursor.getString(FROM[i]);
                    // A null column value binds as empty text.
                    if (text == null) {
                        text = "";
                    }

                    if (v instanceof TextView) {
                        bindText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        bindImage((ImageView) v, text);
                    } else {
                        throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
    }


    @Override
    public Cursor swapCursor(Cursor c) {
        // The indices are refreshed for the new cursor's columns before the superclass takes it.
        updateColumnIndices(c, this.fromColumns);
        return super.swapCursor(c);
    }

    /**
     * Sets the binder used to bind data to views.
     *
     * @param viewBinder the binder used to bind data to views, can be null to
     *                   remove the existing binder
     */
    public void setViewBinder(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }


    public void bindImage(ImageView v, String value) {
        try {
            // A numeric value is used as a resource id, for example "12" gives 12. Anything else
            // is parsed as a URI.
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    public void bindText(TextView v, String text) {
        v.setText(text);
    }

}
