/*
 * Copies the pager's selected page into the public currentPage field of the FreewayMapFragment it
 * was given; scroll events are ignored.
 */
package app.freeway;

import androidx.viewpager.widget.ViewPager;

/** Keeps FreewayMapFragment.currentPage on the page shown, for its query button. */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
	private FreewayMapFragment fragment;

	public PageChangeListener(FreewayMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		// Written straight into the fragment's field; no other state is touched.
		fragment.currentPage = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
