/*
 * Lists cameras through SimpleAdapter's own row binding, then adjusts each row: a minimum height
 * of one fourteenth of the screen, and a highlight colour on the one row chosen at construction.
 */
package app.freeway;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/** The camera list of the stream viewer; the row of the camera playing is highlighted. */
public class CctvListAdapter extends SimpleAdapter {
	/**
	 * Fixed at construction with no setter, so highlighting another row needs a new adapter.
	 */
	private int selectedPosition;
	private DisplayMetrics metrics;

	public CctvListAdapter(Context context, List<HashMap<String, String>> data, int resource,
			String[] from, int[] to, int selectedPosition, DisplayMetrics metrics) {
		super(context, data, resource, from, to);
		this.selectedPosition = selectedPosition;
		this.metrics = metrics;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// E.g. a 1920 px high screen gives rows of at least 137 px.
		row.setMinimumHeight(metrics.heightPixels / 14);
		// Every row gets a colour, so a recycled view that was highlighted is reset to
		// transparent.
		row.setBackgroundColor(position == selectedPosition ? Color.rgb(255, 214, 120) : Color.TRANSPARENT);
		return row;
	}
}
