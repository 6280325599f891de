/*
 * Feeds a grid with one fixed-size ImageView per drawable id, in array order; the position doubles
 * as the item id.
 */
package app.freeway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/** Grid cells of cellWidth x cellHeight px, each showing one of the drawables. */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Its length is the item count, and getItem returns the id at a position.
	 */
	private Integer[] imageIds;

	public ImageAdapter(Context context, int cellWidth, int cellHeight, Integer[] imageIds) {
		this.context = context;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.imageIds = imageIds;
	}

	public int getCount() {
		return imageIds.length;
	}

	public Object getItem(int position) {
		return imageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The grid hands back recycled cells; only a new cell gets size and scale type, since
		// neither changes per cell.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Set on every call because a recycled cell still shows the image of its previous
		// position.
		imageView.setImageResource(imageIds[position]);
		return imageView;
	}
}
