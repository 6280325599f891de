/*
 * Packs a road's section rows, its index and an icon size into fragment arguments.
 * SectionListFragment rebuilds its list from those arguments in onViewCreated, so a fragment that
 * the framework recreates from its arguments gets the same page without create being called again.
 * Each row shows the "section" text and the "img" drawable in the platform's activity_list_item
 * layout. A tap reads the section name back from the same row map and passes it, with roadIndex,
 * to the host activity.
 */
package evvodex;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.norvato.android.roadassistance.RoadAssistanceActivity;

import traffic.web.ViewSizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds RoadAssistanceActivity's page for one road: the list of its sections (the loader's rows,
 * keys "section" and "img"), the nearest one marked. A tap opens the towing services of that
 * section. The host must be a RoadAssistanceActivity.
 */
public class SectionFragmentFactory {

	// A null list (the road had no entry) gives an empty page.
	public static Fragment create(List<HashMap<String, Object>> sections, DisplayMetrics displayMetrics, int roadIndex) {
		Bundle args = new Bundle();
		// Copying into an ArrayList gives a Serializable list whatever List type the caller passed
		// in.
		args.putSerializable("sections", sections == null ? new ArrayList<HashMap<String, Object>>() : new ArrayList<HashMap<String, Object>>(sections));
		args.putInt("roadIndex", roadIndex);
		// The marker gets the size of RoadAssistanceActivity's position icon, width / 6.5.
		args.putInt("iconSize", (int) (displayMetrics.widthPixels / 6.5));
		Fragment fragment = new SectionListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static class SectionListFragment extends ListFragment {
		/**
		 * Set in onViewCreated; onListItemClick relies on it, since taps can only arrive after the
		 * view exists.
		 */
		List<HashMap<String, Object>> sections;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			sections = (List<HashMap<String, Object>>) getArguments().getSerializable("sections");
			final int iconSize = getArguments().getInt("iconSize");
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), sections, android.R.layout.activity_list_item,
					new String[] { "section", "img" }, new int[] { android.R.id.text1, android.R.id.icon });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String text) {
					// Returning false lets SimpleAdapter bind the text view itself.
					if (!(view instanceof ImageView)) {
						return false;
					}
					// 0 clears the image of a recycled row
					((ImageView) view).setImageResource((Integer) data);
					// Each icon is a square, iconSize pixels on each side.
					ViewSizer.setSize(view, iconSize, iconSize);
					return true;
				}
			});
			setListAdapter(adapter);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			((RoadAssistanceActivity) getActivity()).openTowingService(getArguments().getInt("roadIndex"), (String) sections.get(position).get("section"));
		}
	}
}
