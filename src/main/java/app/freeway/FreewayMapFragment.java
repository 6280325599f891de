/*
 * Shows the freeway road maps as swipeable pages, one ImageFragment for each roadmapImages entry,
 * under a tab strip whose titles are freeway icons drawn as image spans. The query button at the
 * bottom right sends currentPage and the matching freewayImages icon to loadRoute on the hosting
 * FreewayTabActivity. roadmapImages and freewayImages are parallel arrays: index i of one belongs
 * with index i of the other, so both must keep the same length and order. onCreateView fills
 * metrics before it builds the pager adapter and the button, and every size here is a fraction of
 * it.
 */
package app.freeway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.norvato.android.traffic.plus.FreewayTabActivity;
import com.norvato.android.traffic.plus.R;

import traffic.web.ViewSizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FreewayMapFragment extends Fragment {
	DisplayMetrics metrics=new DisplayMetrics();
	/**
	 * Page index the query button sends; the first page is 0.
	 */
	int currentPage=0;
		
	//創建查詢路況
	private RelativeLayout createQueryLayout() {
		RelativeLayout reLayout=new RelativeLayout(getActivity());


		final Button button = new Button(getActivity());
        button.setText("查詢路況");
        button.setTextSize(16);
        button.setBackgroundResource(R.drawable.button_qfreeway);
        
        button.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The cast requires the fragment to be hosted by FreewayTabActivity; any other
				// host throws ClassCastException on click.
				FreewayTabActivity activity=(FreewayTabActivity)getActivity();
				// currentPage is read at click time, not when the button was built.
				activity.loadRoute(currentPage, freewayImages[currentPage]);
			}
		});
        
        RelativeLayout.LayoutParams lp_menu = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_menu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_menu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        reLayout.addView(button, lp_menu);
        
        //set query button size
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = (int) (metrics.widthPixels/3.5);
        params.height = metrics.widthPixels/8;
        button.setLayoutParams(params);
        
        return reLayout;
	}	
	/**
	 * 22 road maps, one pager page each, in the same order as freewayImages.
	 */
	Integer[] roadmapImages= {R.drawable.roadmap1, R.drawable.roadmap2, 
			R.drawable.roadmap3, R.drawable.roadmap4,
			R.drawable.roadmap5, R.drawable.roadmap6,
			R.drawable.roadmap8, R.drawable.roadmap10,
			R.drawable.roadmap3_2, R.drawable.roadmap1_2,
			R.drawable.roadmap62, R.drawable.roadmap64,
			R.drawable.roadmap66, R.drawable.roadmap68,
			R.drawable.roadmap72, R.drawable.roadmap74,
			R.drawable.roadmap76, R.drawable.roadmap78,
			R.drawable.roadmap82, R.drawable.roadmap84,
			R.drawable.roadmap86, R.drawable.roadmap88};
	
	Integer[] freewayImages= {
			R.drawable.freeway_1, R.drawable.freeway_2,
			R.drawable.freeway_3, R.drawable.freeway_4,
			R.drawable.freeway_5, R.drawable.freeway_6,
			R.drawable.freeway_8, R.drawable.freeway_10,
			R.drawable.freeway_3_2, R.drawable.freeway_1_2,
			R.drawable.highway_62_s, R.drawable.highway_64_s,
			R.drawable.highway_66_s, R.drawable.highway_68_s,
			R.drawable.highway_72_s, R.drawable.highway_74_s,
			R.drawable.highway_76_s, R.drawable.highway_78_s,
			R.drawable.highway_82_s, R.drawable.highway_84_s,	
			R.drawable.highway_86_s,	R.drawable.highway_88_s	
	};
	
	/**
	 * inSampleSize 1 decodes at full size, keeping every pixel.
	 */
	public BitmapFactory.Options createBitmapOptions() {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPurgeable=true;
    	options.inInputShareable=true;
    	
		options.inSampleSize = 1;
    	
    	return options;
    	
    }
    
    /**
     * Decodes a drawable resource's raw bytes at full size in RGB_565, two bytes per pixel with no
     * alpha, and returns what BitmapFactory yields, which is null when the data cannot be decoded.
     */
    public Bitmap loadResourceBitmap(Context context, int resId){
		Resources res =context.getResources();
		InputStream is=res.openRawResource(resId);
		BitmapFactory.Options options =createBitmapOptions();
	    	options.inPurgeable = true;
	    	options.inInputShareable = true;

	    	options.inSampleSize = 1;
	    		    	
	    	options.inPreferredConfig = Bitmap.Config.RGB_565;
	    
	    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
	    try {
	    	// A failure to close is only logged, and the decoded bitmap is still returned.
	    	is.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return bitmap;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.freewaymap, container, false);
		// Must run before the pager adapter is created, because each ImageFragment receives
		// metrics and createQueryLayout reads it.
		getActivity()
		 	.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Alpha is on a 0–255 scale, so 150 draws the pager bar image at about 59% opacity.
		int barAlpha=150;

		ViewPager viewPager = (ViewPager)v.findViewById(R.id.viewPager);
		viewPager.setAdapter(new RoadmapPagerAdapter(getChildFragmentManager()));
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		
		PagerTabStrip tabStrip = (PagerTabStrip) v.findViewById(R.id.pagerTabStrip);		
		
		//paging title style
		Bitmap bitmap0 = ((BitmapDrawable)getResources().getDrawable(R.drawable.roadbar)).getBitmap();
		// Stretches the road bar to the full width and a fifteenth of the height, e.g. 1080 by 128
		// on a 1080 by 1920 screen.
		Bitmap bitmap  = Bitmap.createScaledBitmap(bitmap0, metrics.widthPixels, (metrics.heightPixels/15), true);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		tabStrip.setBackgroundDrawable(drawable);
		
		//query button
		ImageView pagerBarImage = (ImageView)v.findViewById(R.id.pagerImage);
		pagerBarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(pagerBarImage, (metrics.widthPixels/3), (int)(metrics.heightPixels/9.7)) ;
		
		
		// setImageAlpha exists only from Jelly Bean on; older versions use the int setAlpha, and
		// both take the same 0–255 range.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			pagerBarImage.setAlpha(barAlpha);
		else
			pagerBarImage.setImageAlpha(barAlpha);
		RelativeLayout re = (RelativeLayout)v.findViewById(R.id.freewaymapRelative);
		// The query layout is added after the pager, so RelativeLayout draws it above the earlier
		// children.
		re.addView(createQueryLayout());
		return v;
	}
	
	class RoadmapPagerAdapter extends FragmentPagerAdapter{
		private List<Fragment> pages=new ArrayList<Fragment>();
		
		public RoadmapPagerAdapter (FragmentManager fm) {
			super(fm);
			// Every page is built up front, one for each roadmapImages entry.
			for (int i=0;i<roadmapImages.length;i++) {
				pages.add(ImageFragment.newInstance(roadmapImages[i],metrics));
			}
		}
		
	    @Override
		public int getCount() {
			return pages==null ? 0 : pages.size();
		}

		@Override
		public CharSequence getPageTitle (int position) {
			// The icon is decoded again on every title request. position ranges over the roadmap
			// pages, so freewayImages must be at least as long as roadmapImages.
			final Bitmap bitmap
                 = loadResourceBitmap(getActivity(), freewayImages[position]);
			Resources res = getResources();
			// A square widthPixels/6.5 on each side, e.g. 166 px on a 1080 px wide screen.
			Bitmap imagebitmap =Bitmap.createScaledBitmap(bitmap, (int)(metrics.widthPixels / 6.5) , 
					(int)(metrics.widthPixels / 6.5), true);
			final Drawable d = new BitmapDrawable(res, imagebitmap);		
			SpannableStringBuilder sb = new SpannableStringBuilder(" "); // placeholder for the image span
			 
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			// The span covers index 0 to 1, exactly the one placeholder character, and aligns the
			// icon to the bottom of the line.
			sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Scaling to the size it already has returns the same bitmap, which the span still draws.
			if (bitmap != null && bitmap != imagebitmap && !bitmap.isRecycled())
				bitmap.recycle();
			
			return sb;
		}

		@Override
		public Fragment getItem(int pos) {
			if (pages==null || pages.size()==0)
				return null;
			else
				return pages.get(pos);
		}
	}
}
