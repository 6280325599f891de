/*
 * Binds an expandable list whose groups are AreaInfo entries and whose child rows each pair one NW
 * camera with one SE camera at the same index. getGroupView draws the area bar, name, kilometre
 * mark and both speed panels, and hides the panels once the group is expanded. getChildView
 * repeats those panels, rewrites each camera address and starts one ImageLoadTask per side. Each
 * camera ImageView carries the group and child index as tags, and both the load task and the click
 * handler read them back, so a recycled view answers for its latest binding. Clicking a camera
 * starts ShowcctvAdapter with that side's whole camera list and the tapped index.
 */
package app.freeway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.android.traffic.plus.AreaInfo;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.ShowcctvAdapter;

import traffic.web.ViewSizer;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Each group is one AreaInfo. Child row i shows camera i from getNwCctv on the right and
 * camera i from getSeCctv on the left.
 */
@SuppressLint("ShowToast")
public class FreewayCctvAdapter extends BaseExpandableListAdapter {
	/**
	 * Must be an Activity, because both camera click handlers cast it to start ShowcctvAdapter for
	 * a result; it also inflates rows and shows the opening Toast.
	 */
	private Context context;
	/**
	 * The caller's list is kept as given and read by position on every call, so changes made to
	 * that list are seen on later calls.
	 */
	List<AreaInfo> cctvGroups;
	/**
	 * Screen size in pixels; every image size below is a fraction of widthPixels or heightPixels.
	 */
	private DisplayMetrics metrics;

	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, String> idToLabel = new HashMap<Integer, String>();

	public FreewayCctvAdapter(Context context, List<AreaInfo> groups,
			DisplayMetrics metrics) {
		this.context = context;
		this.cctvGroups = groups;
		this.metrics = metrics;
		// Shown each time an adapter is constructed.
		Toast.makeText(context, "點選交流道可開啟即時靜態影像!", Toast.LENGTH_LONG).show();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole AreaInfo for the group; getChildView picks the camera for
		// childPosition from its NW and SE lists.
		return this.cctvGroups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions, which matches hasStableIds returning false.
		return childPosition;
	}

	/**
	 * Fetches one frame off the UI thread and sets it on the UI thread. Any failure yields null,
	 * which clears the image. A frame arriving after the cell was bound to another row is dropped.
	 */
	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The view to fill, plus a snapshot of its two tags taken when the task is created;
		 * onPostExecute compares them with the view's tags at delivery time.
		 */
		ImageView target;
		Object group, position;

		public ImageLoadTask(ImageView target) {
			this.target = target;
			this.group = target.getTag();
			this.position = target.getTag(R.string.cctvTitle);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first argument is used, and getChildView passes exactly one rewritten
			// address.
			String urlDisplay = params[0];
			Bitmap bm = null;
			// An exception from a bad address, a network failure or a stream error is logged and
			// leaves bm null; decodeStream also returns null for data it cannot decode.
			try {
				URL aURL = new URL(urlDisplay);
				InputStream is = aURL.openStream();

				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				Log.e("Error", "FreewayStaticCctvAdapter DownloadImage Error:"
						+ e.getMessage());
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Group is compared by identity and position by value. Example: a cell bound to group
			// A row 2 starts a load and is rebound to group A row 3 before it finishes; the
			// position tag is now 3, so the frame for row 2 is dropped.
			if (target.getTag() == group && position.equals(target.getTag(R.string.cctvTitle)))
				target.setImageBitmap(result);
		}

	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// cctvGroup is the whole area, and childPosition indexes both its NW and SE camera lists,
		// which may differ in length.
		final AreaInfo cctvGroup = (AreaInfo) getChild(groupPosition,
				childPosition);

		View cctvView;
		// The layout is inflated with a null parent, so layout params on its root element in the
		// XML are not applied.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cctvView = inflater.inflate(R.layout.freeway_staticcctv_child, null);
		} else {
			cctvView = convertView;
		}

		final ImageView imageBlack = (ImageView) cctvView
				.findViewById(R.id.imageblack);
		// Width is pinned to one fifteenth of the screen width, e.g. 72 px on a 1080 px wide
		// screen; getGroupView sizes this spacer the same way.
		imageBlack.setMinimumWidth(metrics.widthPixels / 15);
		imageBlack.setMaxWidth(metrics.widthPixels / 15);
		imageBlack.setMinimumHeight(metrics.heightPixels / 18);
		imageBlack.setScaleType(ImageView.ScaleType.FIT_CENTER);

		final ImageView imageSESpeed = (ImageView) cctvView
				.findViewById(R.id.speedSEimage);
		// The child row repeats the group's speed panels, sized widthPixels/5 by heightPixels/6.5,
		// e.g. 216 by 295 on a 1080 by 1920 screen.
		imageSESpeed.setImageResource(cctvGroup.getSeBackground());
		imageSESpeed.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imageSESpeed, metrics.widthPixels / 5,
                (int) (metrics.heightPixels / 6.5)) ;

		final ImageView imageNWSpeed = (ImageView) cctvView
				.findViewById(R.id.speedNWimage);
		imageNWSpeed.setImageResource(cctvGroup.getNwBackground());
		imageNWSpeed.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imageNWSpeed, metrics.widthPixels / 5,
                (int) (metrics.heightPixels / 6.5)) ;

		final TextView textViewSE = (TextView) cctvView
				.findViewById(R.id.speedSEText);
		textViewSE.setText(cctvGroup.getSeSpeed());

		final TextView textViewNW = (TextView) cctvView
				.findViewById(R.id.speedNWText);
		textViewNW.setText(cctvGroup.getNwSpeed());


		final ImageView cctvNW = (ImageView) cctvView
				.findViewById(R.id.rightCctvImage);
		// Tags are reset on every bind, before the task snapshots them and before the branch
		// below, so a load started for this view's previous binding no longer matches and is
		// dropped, even when this row has no camera.
		cctvNW.setTag(cctvGroup);
		cctvNW.setTag(R.string.cctvTitle, childPosition);

		// Created on every bind but executed only when a camera exists at this index; an AsyncTask
		// can run only once, so a task is never reused.
		final ImageLoadTask nwDownloadTask = new ImageLoadTask(cctvNW);

		// Rows past the end of the shorter list get a blank, unclickable image. Example: 3 NW and
		// 5 SE cameras give 5 rows, and rows 3 and 4 show only the left image.
		if (childPosition < cctvGroup.getNwCctv().size()) {
			String url = cctvGroup.getNwCctv().get(childPosition).getUrl();
			// Rewrite checked in order: bmjpg becomes jpg, otherwise mjpg/video.cgi becomes
			// jpg/image.cgi, otherwise /snapshot is appended, so .../mjpg/video.cgi turns into
			// .../jpg/image.cgi. Only the rewritten address is fetched; the list sent on click
			// keeps the stored addresses.
			if (url.contains("bmjpg")) {
				url = url.replace("bmjpg", "jpg");
			} else {
			    if (url.contains("mjpg/video.cgi")) {
			        url = url.replace("mjpg/video.cgi", "jpg/image.cgi");
			    } else {
			        url = url + "/snapshot";
			    }
			}
			nwDownloadTask.execute(url);
			cctvNW.setClickable(true);
			cctvNW.setScaleType(ImageView.ScaleType.FIT_XY);
			// The camera box is widthPixels/3 by heightPixels/6.5, e.g. 360 by 295 on a 1080 by
			// 1920 screen, and FIT_XY stretches the frame to fill it.
			ViewSizer.setSize(cctvNW, metrics.widthPixels / 3,
                    (int) (metrics.heightPixels / 6.5)) ;

			cctvNW.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Group and index come from the clicked view's tags rather than the captured
					// locals, so they reflect what the view shows at click time.
					AreaInfo cctvGroup = (AreaInfo) v.getTag();
					final int initialPosition = (Integer) v
							.getTag(R.string.cctvTitle);
					Intent myIntent = new Intent();
					myIntent.setClass(context, ShowcctvAdapter.class);

					//assign value to a bundle and pass to activity
					Bundle bundle = new Bundle();
					// The whole NW list goes to the viewer with the tapped index as initialPos;
					// the cast requires the list object returned by getNwCctv to be Serializable
					// at runtime.
					bundle.putSerializable("cctv", (Serializable) cctvGroup
							.getNwCctv());
					bundle.putString("source", "freeway");
					bundle.putInt("initialPos", initialPosition);
					// The hosting Activity receives request code 1 in onActivityResult.
					myIntent.putExtras(bundle);
					((Activity) context).startActivityForResult(myIntent, 1);
				}
			});
		} else {
			// Clearing the bitmap stops a recycled cell from keeping the frame from its earlier
			// binding.
			cctvNW.setImageBitmap(null);
            cctvNW.setClickable(false);
    		System.out.println("cctvNW:"+cctvNW.isClickable());
        }

		// The SE side repeats the same steps on the left image using getSeCctv, so a change to
		// tagging, rewriting or sizing has to be made on both sides.
		final ImageView cctvSE = (ImageView) cctvView
				.findViewById(R.id.leftCctvImage);
		cctvSE.setTag(cctvGroup);
		cctvSE.setTag(R.string.cctvTitle, childPosition);

		final ImageLoadTask seDownloadTask = new ImageLoadTask(cctvSE);
		if (childPosition < cctvGroup.getSeCctv().size()) {
			String url = cctvGroup.getSeCctv().get(childPosition).getUrl();
			if (url.contains("bmjpg")) {
				url = url.replace("bmjpg", "jpg");
			} else {
                if (url.contains("mjpg/video.cgi")) {
                    url = url.replace("mjpg/video.cgi", "jpg/image.cgi");
                } else {
                    url = url + "/snapshot";
                }
            }
            seDownloadTask.execute(url);
			cctvSE.setClickable(true);
			cctvSE.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewSizer.setSize(cctvSE, metrics.widthPixels / 3,
					(int) (metrics.heightPixels / 6.5)) ;

			cctvSE.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AreaInfo cctvGroup = (AreaInfo) v.getTag();
					final int initialPosition = (Integer) v
							.getTag(R.string.cctvTitle);
					Intent myIntent = new Intent();
					myIntent.setClass(context, ShowcctvAdapter.class);

					//assign value to a bundle and pass to activity
					Bundle bundle = new Bundle();
					// This handler passes the SE list, so initialPos indexes into the SE cameras.
					bundle.putSerializable("cctv", (Serializable) cctvGroup
							.getSeCctv());
					bundle.putString("source", "freeway");
					bundle.putInt("initialPos", initialPosition);
					myIntent.putExtras(bundle);
					((Activity) context).startActivityForResult(myIntent, 1);
				}
			});
		} else {
			cctvSE.setImageBitmap(null);
            cctvSE.setClickable(false);
		}

		return cctvView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rows equal the longer of the two camera lists, with a floor of 1. An area with 0 NW and
		// 0 SE cameras still expands to one row whose two images are both blank.
		int count = 0;
		if (cctvGroups.get(groupPosition).getNwCctv().size() > cctvGroups
				.get(groupPosition).getSeCctv().size())
			count = cctvGroups.get(groupPosition).getNwCctv().size();
		else
			count = cctvGroups.get(groupPosition).getSeCctv().size();

		if (count == 0)
			count = 1;

		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.cctvGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.cctvGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final AreaInfo cctvGroup = (AreaInfo) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.freeway_staticcctv_group,
					null);
		}

		// The area's bar is always set first, so a recycled group view never keeps a light icon
		// chosen for a group it showed earlier.
		ImageView freewayStatus = ((ImageView) convertView
				.findViewById(R.id.freeway_image));
		// freeway image
		freewayStatus.setImageResource(cctvGroup.getBarRes());
		freewayStatus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The bar box is widthPixels/1.5 by heightPixels/8.8, e.g. 720 by 218 on a 1080 by 1920
		// screen.
		ViewSizer.setSize(freewayStatus, (int)(metrics.widthPixels/1.5),
				(int)(metrics.heightPixels/8.8)) ;
        

		// Collapsed groups that have cameras switch to a light icon: green stays green and any
		// other bar shows red.
		if (!isExpanded && ( cctvGroup.getNwCctv().size() != 0 ||
                cctvGroup.getSeCctv().size() != 0)) {
			int barRes = cctvGroup.getBarRes();

			// The match is by resource id, so only the exact freeway_green drawable keeps the
			// green light.
			if (barRes == R.drawable.freeway_green)
				freewayStatus.setImageResource(R.drawable.freeway_green_light);
			else
				freewayStatus.setImageResource(R.drawable.freeway_red_light);
		}

		final TextView freewayText = (TextView) convertView
				.findViewById(R.id.img_text);
		freewayText.setText(cctvGroup.getAreaName());

		final TextView freewayTextKM = (TextView) convertView
				.findViewById(R.id.imgKM_text);
		freewayTextKM.setText(cctvGroup.getAreaKm() + " KM");


		// The spacer and both speed panels show only while the group is collapsed; once it is
		// expanded, the child rows show their own copies instead.
		final ImageView imageBlack = (ImageView) convertView
				.findViewById(R.id.imageblack);
		imageBlack.setMinimumWidth(metrics.widthPixels / 15);
		imageBlack.setMaxWidth(metrics.widthPixels / 15);
		imageBlack.setMinimumHeight(metrics.heightPixels / 18);
		imageBlack.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (isExpanded) {
			imageBlack.setVisibility(View.GONE);
		} else {
			imageBlack.setVisibility(View.VISIBLE);
		}

		final ImageView imageSESpeed = (ImageView) convertView
				.findViewById(R.id.speedSEimage);
		imageSESpeed.setImageResource(cctvGroup.getSeBackground());
		imageSESpeed.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imageSESpeed, metrics.widthPixels / 5,
				(int) (metrics.heightPixels / 6.5)) ;

		if (isExpanded) {
			imageSESpeed.setVisibility(View.GONE);
		} else {
			imageSESpeed.setVisibility(View.VISIBLE);
		}

		final ImageView imageNWSpeed = (ImageView) convertView
				.findViewById(R.id.speedNWimage);
		imageNWSpeed.setImageResource(cctvGroup.getNwBackground());
		imageNWSpeed.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imageNWSpeed, metrics.widthPixels / 5,
				(int) (metrics.heightPixels / 6.5)) ;

		if (isExpanded) {
			imageNWSpeed.setVisibility(View.GONE);
		} else {
			imageNWSpeed.setVisibility(View.VISIBLE);
		}

		final TextView textViewSE = (TextView) convertView
				.findViewById(R.id.speedSEText);
		textViewSE.setText(cctvGroup.getSeSpeed());
		if (isExpanded) {
			textViewSE.setVisibility(View.GONE);
		} else {
			textViewSE.setVisibility(View.VISIBLE);
		}

		final TextView textViewNW = (TextView) convertView
				.findViewById(R.id.speedNWText);
		textViewNW.setText(cctvGroup.getNwSpeed());
		if (isExpanded) {
			textViewNW.setVisibility(View.GONE);
		} else {
			textViewNW.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids are positions, which shift when the list changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
}
