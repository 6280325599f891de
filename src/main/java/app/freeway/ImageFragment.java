/*
 * Builds one pager page that shows a single drawable decoded by BitmapUtils.decodeSampledBitmap at
 * about the screen's resolution. newInstance stores the drawable id and the screen size in the
 * arguments, and onCreateView reads them back to decode.
 */
package app.freeway;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/** One page of the road map pager: a road map drawable decoded to the screen size. */
public class ImageFragment extends Fragment {

	/**
	 * The values go into the arguments bundle rather than fields, so a fragment the framework
	 * recreates still has them.
	 */
	public static ImageFragment newInstance(int imageRes, DisplayMetrics metrics) {
		ImageFragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		args.putInt("imageRes", imageRes);
		args.putInt("width", metrics.widthPixels);
		args.putInt("height", metrics.heightPixels);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Built in code: no layout is inflated and the container is not used.
		ImageView imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(BitmapUtils.decodeSampledBitmap(getResources(), args.getInt("imageRes"),
				args.getInt("width"), args.getInt("height")));
		return imageView;
	}
}
