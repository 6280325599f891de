/*
 * Shows one swipeable page per freeway section, each tab titled with a scaled freeway icon, and
 * can open a towing-service screen for a chosen section. onCreate sizes the views from the display
 * metrics, starts LoadRoadDataTask and builds the position marker drawable. The task fills
 * sectionInfos and towingInfos from RoadAssistanceLoader on a background thread, then calls
 * showPages, which installs a RoadPagerAdapter. roadmapImages, freewayImages and sectionNames are
 * parallel arrays read by page position, so they must keep the same length and order.
 * openTowingService passes a section's towing list and its page position to TowingServiceActivity.
 */
package com.norvato.android.roadassistance;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import evvodex.RoadAssistanceLoader;
import evvodex.SectionFragmentFactory;
import evvodex.TowingService;

import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import traffic.web.PrefStore;
import traffic.web.ViewSizer;

import app.freeway.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//道路救援首頁
@SuppressLint("SetJavaScriptEnabled")
public class RoadAssistanceActivity extends FragmentActivity {

	/**
	 * Filled in onCreate; every pixel size on this screen is derived from its widthPixels and
	 * heightPixels.
	 */
	DisplayMetrics displayMetrics;
	ViewPager viewPager;
	Drawable positionDrawable;

	/**
	 * Its length sets how many pages RoadPagerAdapter creates, and entry i belongs to
	 * sectionNames[i] and freewayImages[i].
	 */
	Integer[] roadmapImages = {
		R.drawable.roadmap1,
		R.drawable.roadmap2,
		R.drawable.roadmap3,
		R.drawable.roadmap4,
		R.drawable.roadmap5,
		R.drawable.roadmap6,
		R.drawable.roadmap8,
		R.drawable.roadmap10,
		R.drawable.roadmap3_2,
		R.drawable.roadmap1_2
	};
	
	/**
	 * Tab icons decoded by getPageTitle; TowingServiceActivity keeps a copy in the same order and
	 * indexes it by the position passed in openTowingService.
	 */
	Integer[] freewayImages = {
		R.drawable.freeway_1,
		R.drawable.freeway_2,
		R.drawable.freeway_3,
		R.drawable.freeway_4,
		R.drawable.freeway_5,
		R.drawable.freeway_6,
		R.drawable.freeway_8,
		R.drawable.freeway_10,
		R.drawable.freeway_3_2,
		R.drawable.freeway_1_2
	};
	
	/**
	 * Used as keys into sectionInfos and towingInfos and as the section string handed to the
	 * towing screen.
	 */
	String[] sectionNames = {
			"國道1號",
			"國道2號",
			"國道3號",
			"國道4號",
			"國道5號",
			"國道6號",
			"國道8號",
			"國道10號",
			"國道3甲",
			"汐五高架"
	};	
	
	/**
	 * Both maps are replaced by the loader's maps in doInBackground, so before loading finishes
	 * they are the empty maps created here.
	 */
	public HashMap<String, List<HashMap<String, Object>>> sectionInfos = new HashMap<String, List<HashMap<String, Object>>>();
	public HashMap<String, List<TowingService>> towingInfos = new HashMap<String, List<TowingService>>();

	/**
	 * With loaded false each page is a blank Fragment, so the tab strip still shows every section
	 * title after a failed load.
	 */
	public void showPages(boolean loaded) {
		RoadPagerAdapter roadpagerAdapter = new RoadPagerAdapter(getSupportFragmentManager(), loaded);
		viewPager.setAdapter(roadpagerAdapter);
	}

	/**
	 * An inSampleSize of 1 decodes at full resolution; callers scale the result afterwards.
	 */
	public BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;			// make a pixel purgeable
		options.inInputShareable = true;	// if 'inPurgeable' is set, 'inputShareable' indicates whether a shallow copy of the data should be made
		options.inSampleSize = 1;			// If set to a value > 1, requests the decoder to subsample the original image, returning a smaller image
		return options;
	}

	/**
	 * RGB_565 stores 2 bytes per pixel and no alpha channel; the stream is closed after decoding,
	 * and an IOException on close is only printed.
	 */
	public Bitmap decodeRawBitmap(Context context, int resourceId) {
		InputStream is = context.getResources().openRawResource(resourceId);
		BitmapFactory.Options options = createDecodeOptions();
		options.inPurgeable = true;			// make a pixel purgeable
		options.inInputShareable = true;	// if 'inPurgeable' is set, 'inputShareable' indicates whether a shallow copy of the data should be made
		options.inSampleSize = 1;			// If set to a value > 1, requests the decoder to subsample the original image, returning a smaller image
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * The towing list for the section is cast to Serializable for the bundle, so the loader's list
	 * type must implement it or the cast throws; the list is null when towingInfos has no entry
	 * for the section.
	 */
	public void openTowingService(int position, String section) {
		Intent intent = new Intent();
		intent.setClass(RoadAssistanceActivity.this, TowingServiceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("section", section);
		bundle.putSerializable("sectionTowingInfo", (Serializable) towingInfos.get(section));
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * onPreExecute shows a spinner the user cannot cancel, doInBackground loads the data, and
	 * onPostExecute dismisses the spinner and builds the pages.
	 */
	class LoadRoadDataTask extends AsyncTask<Void, Void, Integer> {
		ProgressDialog progressDialog;

		@Override
		protected Integer doInBackground(Void... arg0) {
			RoadAssistanceLoader loader = new RoadAssistanceLoader(RoadAssistanceActivity.this);
			// Without the privacy agreement all three arguments are empty; with it the UUID is
			// sent, and coordinates only when a last fix exists. The "" + concatenation turns a
			// null UUID into the text "null".
			if (PrefStore.isPrivacyAgreement()) {
				if (LocationTracker.lastFix != null) {
					loader.loadRoadAssistance(
							"" + PrefStore.getUuid(),
							"" + LocationTracker.lastFix.getLatitude(),
							"" + LocationTracker.lastFix.getLongitude()
						);
				} else {
					loader.loadRoadAssistance(
							"" + PrefStore.getUuid(),
							"",
							""
						);
				}
			} else {
				loader.loadRoadAssistance(
						"",
						"",
						""
					);
			}
			// Assigned on the background thread; onPostExecute, which reads them through the
			// adapter, runs only after this method returns.
			RoadAssistanceActivity.this.sectionInfos = loader.sectionInfos;
			RoadAssistanceActivity.this.towingInfos = loader.towingInfos;
			loader.setIcon(RoadAssistanceActivity.this.positionDrawable);
			// A failed value of 0 means success; any other value leads to blank pages and a
			// connection error toast.
			return loader.failed;
		}

		@Override
		protected void onPostExecute(Integer result) {
			this.progressDialog.dismiss();
			if (result == 0) {
				RoadAssistanceActivity.this.showPages(true);
			} else {
				RoadAssistanceActivity.this.showPages(false);
				Toast.makeText(RoadAssistanceActivity.this, "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show();
			}
			
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(RoadAssistanceActivity.this);
			this.progressDialog.setMessage("載入道路救援資料...");
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadassistance_main);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Must run before the task executes, because doInBackground reads the privacy flag and
		// UUID from PrefStore.
		PrefStore.init(RoadAssistanceActivity.this);
		
		// 載入道路救援資料
		LoadRoadDataTask loadRoadDataTask = new LoadRoadDataTask();
		loadRoadDataTask.execute();

		// 設定頁面整體佈局
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.roadassistance_layout1);		
		// The title bar gets the full width and 12% of the height; on a 1080x1920 screen 0.12 *
		// 1920 = 230.4, so about 230 pixels tall.
		double[] sizePercents = {1.0, 0.12};
		double[] marginPercents = {0.005, 0.001, 0.005, 0.001};
		BitmapUtils.applyPercentLayout(layout, displayMetrics.widthPixels, displayMetrics.heightPixels, sizePercents, marginPercents);
		layout = (RelativeLayout) findViewById(R.id.roadassistance_layout2);
		layout.setBackgroundColor(Color.parseColor("#DCDCDC"));
		
		layout = (RelativeLayout) findViewById(R.id.roadassistance_layout3);
		// Full screen width, pinned to the bottom of its parent.
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(relLayoutParams);

		// 設定左上角回首頁的功能紐
		Button button_closeRoadAss = (Button) findViewById(R.id.button_roadassistanceTitle);
		ViewGroup.LayoutParams params = button_closeRoadAss.getLayoutParams();
        // Both sides come from the width, so on a 1080-pixel-wide screen the button is 166 by 140
        // pixels (166.32 and 140.4 truncated).
        params.width = (int)(displayMetrics.widthPixels * 0.154);
        params.height = (int)(displayMetrics.widthPixels * 0.130);
        button_closeRoadAss.setLayoutParams(params);
        button_closeRoadAss.setOnClickListener(new RoadCloseListener());

		// 設定國道列與滑動頁面的屬性
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		Drawable tabStripBackground = getResources().getDrawable(R.drawable.roadbar);
		Bitmap roadbarBitmap = ((BitmapDrawable)tabStripBackground).getBitmap();
		// Stretched to full width and one fifteenth of the height, e.g. 1920 / 15 = 128 pixels
		// tall.
		roadbarBitmap = Bitmap.createScaledBitmap(roadbarBitmap, displayMetrics.widthPixels, displayMetrics.heightPixels / 15, true);
		tabStripBackground = new BitmapDrawable(getResources(), roadbarBitmap);
		tabStripBackground.setBounds(0, 0, tabStripBackground.getIntrinsicWidth(), tabStripBackground.getIntrinsicHeight());
		pagerTabStrip.setBackgroundDrawable(tabStripBackground);

		// 設定頁面的圖示
		ImageView i = (ImageView)findViewById(R.id.pagerImage);
        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(i, displayMetrics.widthPixels/3, (int)(displayMetrics.heightPixels / 9.7));
        // setImageAlpha exists only from API 16, so older devices use setAlpha; 150 of 255 is
        // about 59% opaque.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	i.setAlpha(150);
		} else {
			i.setImageAlpha(150);
		}

		// 移動圖標
		Bitmap positionBitmap = decodeRawBitmap(this, R.drawable.roadassistancepos);
		Resources res = this.getResources();
		// Scaled to a square of width / 6.5, e.g. 1080 / 6.5 = 166.15, truncated to 166 pixels;
		// the same size is used for the tab icons.
		positionBitmap = Bitmap.createScaledBitmap(positionBitmap, (int)(displayMetrics.widthPixels / 6.5), (int)(displayMetrics.widthPixels / 6.5), true);
		positionDrawable = new BitmapDrawable(res, positionBitmap);
	}

	// 關閉道路救援服務
	class RoadCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			RoadAssistanceActivity.this.finish();
		} // end onClick
	} // End RoadCloseListener

	/**
	 * Creates every page's fragment up front in the constructor, so the data must already be in
	 * sectionInfos when showPages(true) runs.
	 */
	class RoadPagerAdapter extends FragmentPagerAdapter {
	    
	    private List<Fragment> fragments = new ArrayList<Fragment>();
	   
	    public RoadPagerAdapter(FragmentManager fm, boolean loaded) {
			super(fm);
            for (int i = 0; i < roadmapImages.length; i++) {
		        String sectionName = sectionNames[i];

    			Fragment fragment;
            	if (loaded) {
    			    // Passes whatever the map holds for the name, which is null if the loader
    			    // returned no entry for that section.
    			    List<HashMap<String, Object>> segments = sectionInfos.get(sectionName);
                    fragment = SectionFragmentFactory.create(segments, displayMetrics, i);
            	} else {
                    fragment = new Fragment();
            	}
                fragments.add(fragment);
            }
		} // End constructor

		@Override
		public int getCount() {
	        return fragments == null ? 0 :fragments.size();
		} // End getCount

		@Override
		public CharSequence getPageTitle(int position) {
			// Decodes and scales the icon on every call; the title is a single space whose
			// character is drawn as the icon through an ImageSpan aligned to the bottom.
			Bitmap bitmap = decodeRawBitmap(RoadAssistanceActivity.this, freewayImages[position]);
			Resources res = getResources();
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(displayMetrics.widthPixels / 6.5), (int)(displayMetrics.widthPixels / 6.5), true);
			Drawable icon = new BitmapDrawable(res, scaledBitmap);
	        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
	        ssb.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        if (bitmap != null && !bitmap.isRecycled()) {
	        	bitmap.recycle();
	        }
			return ssb;
		} // End getPageTitle

		@Override
		public Fragment getItem(int position) {
	        // Positions come from the pager and stay below getCount, which equals the list size.
	        return fragments == null || fragments.size() == 0 ? null : fragments.get(position);
		}

	} // End class RoadPagerAdapter

	@Override
	protected void onDestroy() {
		super.onDestroy();
	} // End onDestroy
	
}
