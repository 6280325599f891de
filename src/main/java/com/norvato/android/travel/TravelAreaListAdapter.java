/*
 * Feeds an ExpandableListView from two parallel lists: groupNames gives one header per group, and
 * childNames holds one list of child labels per group index, so it needs at least as many lists as
 * there are group names. Group rows show a white title over the roadbar bitmap, stretched to full
 * screen width. Child rows show a black label beside an icon, found by exact label text in
 * cityPairImages, with chtlogo as the fallback. Views passed in for reuse are filled again rather
 * than inflated, and the icon and background sizes are fractions of the given display metrics.
 */
package com.norvato.android.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.android.traffic.plus.R;

import traffic.web.ViewSizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TravelAreaListAdapter extends BaseExpandableListAdapter {
	List<String> groupNames;
	List<List<String>> childNames;

	DisplayMetrics displayMetrics;

	private Context context;

	/**
	 * Keys must match child label text exactly, including the " -> " separator and its spaces.
	 * Many pairs appear in both directions and map to the same drawable. The map is public, static
	 * and mutable, so changes are seen by every adapter.
	 */
	public static Map<String, Integer> cityPairImages = new HashMap<String, Integer>() {
		{
			put("埔里 -> 日月潭", R.drawable.province21);
			put("埔里 -> 清境", R.drawable.province14);
			put("鹿谷 -> 溪頭", R.drawable.county151);
			put("三芝 -> 野柳", R.drawable.province2);
			put("蘇澳 -> 花蓮", R.drawable.province9);
			put("花蓮 -> 蘇澳", R.drawable.province9);
			put("大湖 -> 苗栗交流道", R.drawable.province6);
			put("苗栗交流道 -> 大湖", R.drawable.province6);
			put("中埔交流道 -> 阿里山", R.drawable.province18);
			put("阿里山 -> 中埔交流道", R.drawable.province18);
			put("伊達邵 -> 魚池市區", R.drawable.province21);
			put("魚池市區 -> 伊達邵", R.drawable.province21);
			put("枋寮 -> 鵝鑾鼻", R.drawable.province26);
			put("鵝鑾鼻 -> 枋寮", R.drawable.province26);
			put("蘇澳 -> 頭城", R.drawable.province9);
			put("頭城 -> 蘇澳", R.drawable.province9);
			put("鳳鼻順豐休息站 -> 賞蟹步道", R.drawable.province61);
			put("賞蟹步道 -> 鳳鼻順豐休息站", R.drawable.province61);
			put("台灣中油南海站 -> 富基市民活動中心", R.drawable.province2);
			put("富基市民活動中心 -> 台灣中油南海站", R.drawable.province2);
			put("國6埔里端 -> 清境農場", R.drawable.province14);
			put("清境農場 -> 國6埔里端", R.drawable.province14);
		}
	};

	public TravelAreaListAdapter(Context context,
			List<String> groups, List<List<String>> childs, DisplayMetrics displayMetrics) {
		this.groupNames = groups;
		this.childNames = childs;
		this.context = context;
		this.displayMetrics = displayMetrics;
	}
	

	public Object getChild(int groupPosition, int childPosition) {
		// Out-of-range positions throw IndexOutOfBoundsException from the inner lists.
		return childNames.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup viewGroup) {
		String text = (String) getChild(groupPosition, childPosition);

		if (null == view) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so a reused row keeps this view tree and only its text
			// and icon are reset below.
			view = layoutInflater.inflate(R.layout.travelarealist_child, null);
		}
		TextView tv = (TextView) view.findViewById(R.id.child_tv);
		tv.setText(text);
		tv.setTextColor(Color.BLACK);
		ImageView imageView = (ImageView) view.findViewById(R.id.child_iv);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Icon box is a sixth of screen width by an eleventh of screen height, with integer
		// division: a 1080x1920 screen gives 180 by 174 pixels.
		ViewSizer.setSize(imageView, displayMetrics.widthPixels / 6, displayMetrics.heightPixels / 11);

		// Labels with no entry, including any with different spacing, fall back to the chtlogo
		// icon.
		if (cityPairImages.containsKey(text))
			imageView.setImageResource(cityPairImages.get(text));
		else
			imageView.setImageResource(R.drawable.chtlogo);

		return view;
	}

	public int getChildrenCount(int groupPosition) {
		return childNames.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	public int getGroupCount() {
		return groupNames.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("NewApi")
	public View getGroupView(int groupPosition, boolean arg1, View view,
			ViewGroup viewGroup) {
		
		if (null == view) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.travelarealist_group, null);
		}
		
		// title background init
		Bitmap bm = BitmapFactory.decodeResource(view.getResources(),
				 R.drawable.roadbar);
		// The roadbar bitmap is decoded and scaled again on every call, even for reused views. Its
		// height is a twentieth of screen height, for example 1920 / 20 = 96 pixels.
		Bitmap bitmapButton = Bitmap.createScaledBitmap(
				bm, displayMetrics.widthPixels, displayMetrics.heightPixels/20, true);
		BitmapDrawable mBackground = new BitmapDrawable(view.getResources(), bitmapButton);
		// Bounds match the scaled bitmap's own size, so the drawable starts at the view's origin.
		mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
		
		// setBackground only exists from API 16 (JELLY_BEAN), which is why the method suppresses
		// the NewApi lint check; older devices use the older setter.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {  
			view.setBackgroundDrawable(mBackground);  
		} else {  
			view.setBackground(mBackground);  
		}
		
		TextView text = (TextView) view.findViewById(R.id.group_tv);

		text.setTextColor(Color.WHITE);
		
		text.setText(groupNames.get(groupPosition));
		return view;
	}

	public boolean hasStableIds() {
		// False tells the list that ids may not identify the same item after the data changes.
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so the list reports clicks on any child row.
		return true;
	}

}
