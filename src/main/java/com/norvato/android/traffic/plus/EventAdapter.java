/*
 * Shows a list of traffic events passed in the starting intent, with an optional panel of feedback
 * counts. onCreate sizes the header, footer and back button from the screen's pixels. It then
 * reads from the extras the events, an optional array of counts, a source tag and two time
 * strings, and raises a static flag on FreewayActivity or SubscribeListInfo according to the
 * source. Each of the first three counts becomes a rounded percentage of the sum and, when
 * nonzero, a progress-bar bitmap scaled to that share of 70% of screen width. Events are mapped
 * through getEventIcon into rows for a SimpleAdapter.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norvato.android.subscribe.SubscribeListInfo;

import app.freeway.BitmapUtils;
import app.freeway.TrafficEvent;

import traffic.web.ViewSizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class EventAdapter extends Activity {
	
	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	
	/**
	 * Chooses an icon by the first character only, so "A" and "A12" both give the accident icon.
	 * Null or empty codes fall back to the other icon, while a nonempty code with an unlisted
	 * first letter returns 0, which is not a drawable id.
	 */
	public static int getEventIcon(String eventCode) {
		if (eventCode != null && !eventCode.equals("")) {
			switch (eventCode.charAt(0)) {
				case 'A':
					return R.drawable.accident;
				case 'B':
					return R.drawable.failure;
				case 'C':
					return R.drawable.construction;
				case 'W':
					return R.drawable.cms;
				case 'N':
					return R.drawable.normal;
				case 'M':
					return R.drawable.control;
				case 'S':
					return R.drawable.obstacle;
				case 'J':
					return R.drawable.block;
				case 'T':
					return R.drawable.disaster;
				case 'Z':
					return R.drawable.other;
				default:
					// unknown codes get no icon
					return 0;
			}
		}
		return R.drawable.other;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_main);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
		//relative layout
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativelayout_event1);
        double[] layoutpercent = {1, 0.12};
        double[] layoutPadding = {0.005, 0.001, 0.005, 0.001};
        BitmapUtils.applyPercentLayout(layout, dm.widthPixels, dm.heightPixels, layoutpercent, layoutPadding);
		
		backgroundLayout = (RelativeLayout) findViewById(R.id.relativelayout_event2);
		backgroundLayout.setBackgroundResource(R.drawable.main_bg);
		
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.relativelayout_event3);
		RelativeLayout.LayoutParams footerlayoutParams = new RelativeLayout.LayoutParams(dm.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		footerlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footer.setLayoutParams(footerlayoutParams);
		
		ListView listEvent = (ListView) findViewById(R.id.ListView_event);
		Button buttonBack = (Button) findViewById(R.id.button_eventMainTitle);
		ViewGroup.LayoutParams p = buttonBack.getLayoutParams();
		p.width = (int)(dm.widthPixels * 0.17) ;
		p.height = (int)(dm.widthPixels * 0.13);
		buttonBack.setLayoutParams(p);
		buttonBack.setOnClickListener(new FinishClickListener());
		RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.relativelayout_event4);
		
		Bundle extras = getIntent().getExtras();
		// The cast is unchecked; the list must have been stored as a Serializable under "event".
		List<TrafficEvent> events = (List<TrafficEvent>) extras.getSerializable("event");
		int[] feedback = extras.getIntArray("feedback");//feedback[0]:壅塞事件回報數;feedback[1]:事故事件回報數;feedback[2]:工程事件回報數
		String source = extras.getString("source");
		// Only one of two static flags held by other classes is raised here, chosen by whether
		// source equals "freeway"; nothing in this activity clears either flag.
		if (source.equals("freeway")) {
			FreewayActivity.skipResume = true;
		} else {
			SubscribeListInfo.needsTimeCheck = true;
		}
		
		int totalFeedback = 0;
		// Without a feedback array the whole feedback panel is hidden and no percentages are
		// computed.
		if (feedback == null) {
			feedbackLayout.setVisibility(View.GONE);
		} else {
			ImageView feedbackImage = (ImageView) findViewById(R.id.feedbackimg);
			feedbackImage.setImageResource(R.drawable.feedback);
			feedbackImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ViewSizer.setSize(feedbackImage, (int)(dm.heightPixels * 0.06), (int)(dm.heightPixels * 0.06));
			
			// Sums every entry, though only the first three are shown below.
			for (int i=0; i<feedback.length; i++) {
				totalFeedback += feedback[i];
			}
			
			// view1 is hidden only when feedback exists and the event list is empty; without
			// feedback it stays as laid out.
			if (events.isEmpty()) { findViewById(R.id.view1).setVisibility(View.GONE); }
			
			TextView feedbackTitleTime = (TextView) findViewById(R.id.feedbacktitletime);
			String time1 = extras.getString("time1");
			String time2 = extras.getString("time2");
			// Takes the part after the first space and keeps its first five characters, so a value
			// like "ab 12:34:56" shows 12:34; each time string needs a space followed by at least
			// five characters.
			feedbackTitleTime.setText("\u81ea" + time1.split(" ")[1].substring(0, 5) + "~" + time2.split(" ")[1].substring(0, 5)
					+" 30\u5206\u9418\u5167\u7e3d\u8a08\u56de\u5831\u6578:" + totalFeedback + "\u6b21");
			
			// feedback percentage
			float feedbackPercent = (float)feedback[0] / totalFeedback;
			TextView feedbackBlockCount = (TextView) findViewById(R.id.feedbackblockcount);
			feedbackBlockCount.setText(Math.round(feedbackPercent * 100) + "%");
			// The bar is drawn only for a nonzero count, which keeps the scaled bitmap from
			// reaching zero width.
			if (feedback[0] != 0) {
				ImageView blockImage = (ImageView) findViewById(R.id.feedbackblockimg);
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar);
				int b_w = b.getWidth(), b_h = b.getHeight();
				// Bar width is this share of 70% of screen width; e.g. 1080 wide with a 0.5 share
				// gives 378 pixels, so scaleW = 378 / b_w. Height is heightPixels / 32 in integer
				// division, e.g. 1920 / 32 = 60, so scaleH = 60 / b_h.
				float scaleW = (float) (0.7 * dm.widthPixels * feedbackPercent) / b_w;
				float scaleH = (float) (dm.heightPixels / 32) / b_h;
				
				Matrix m = new Matrix();
				m.postScale(scaleW, scaleH);
				// Creates a new filtered bitmap from the whole source scaled by the matrix,
				// replacing the decoded one in b.
				b = Bitmap.createBitmap(b, 0, 0, b_w, b_h, m, true);
				blockImage.setImageBitmap(b);
			}
			
			// Same computation for the second count and, below, the third, each against the same
			// total.
			feedbackPercent = (float)feedback[1] / totalFeedback;
			TextView feedbackAccidentCount = (TextView) findViewById(R.id.feedbackaccidentcount);
			feedbackAccidentCount.setText(Math.round(feedbackPercent * 100) + "%");
			if (feedback[1] != 0) {
				ImageView accidentImage = (ImageView) findViewById(R.id.feedbackaccidentimg);
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar);
				int b_w = b.getWidth(), b_h = b.getHeight();
				float scaleW = (float) (0.7 * dm.widthPixels * feedbackPercent) / b_w;
				float scaleH = (float) (dm.heightPixels / 32) / b_h;
				
				Matrix m = new Matrix();
				m.postScale(scaleW, scaleH);
				b = Bitmap.createBitmap(b, 0, 0, b_w, b_h, m, true);
				accidentImage.setImageBitmap(b);
			}
			
			feedbackPercent = (float)feedback[2] / totalFeedback;
			TextView feedbackConstructionCount = (TextView) findViewById(R.id.feedbackconstuctioncount);
			feedbackConstructionCount.setText(Math.round(feedbackPercent * 100) + "%");
			if (feedback[2] != 0) {
				ImageView constructionImage = (ImageView) findViewById(R.id.feedbackconstuctionimg);
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar);
				int b_w = b.getWidth(), b_h = b.getHeight();
				float scaleW = (float) (0.7 * dm.widthPixels * feedbackPercent) / b_w;
				float scaleH = (float) (dm.heightPixels / 32) / b_h;
				
				Matrix m = new Matrix();
				m.postScale(scaleW, scaleH);
				b = Bitmap.createBitmap(b, 0, 0, b_w, b_h, m, true);
				constructionImage.setImageBitmap(b);
			}
		}
		
		ArrayList<HashMap<String, Object>> array=new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item;
		
		// Each row map uses keys that line up by position with the three view ids given to
		// SimpleAdapter below.
		for(TrafficEvent te : events)
		{
			item=new HashMap<String, Object>();
			item.put("event", te.getEvent());
			item.put("time", te.getTime());
			// SimpleAdapter applies an int stored under "img" to the ImageView as an image
			// resource id.
			item.put("img", getEventIcon(te.getType()));
			array.add(item);
		}
		
		listEvent.setAdapter(new SimpleAdapter(this,array,R.layout.event_row,
				new String[]{"event","time","img"},
				new int[]{R.id.textevent_event,R.id.textevent_time,R.id.imageViewEvent}
				));
    }
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
        
        // Detaches the background drawable's callback so it no longer points at this layout once
        // the activity is gone.
        backgroundLayout.getBackground().setCallback(null);
        
        if ( backgroundDrawable != null &&  !backgroundDrawable.getBitmap().isRecycled() )
        {
        	backgroundDrawable.getBitmap().recycle();
        }
    }
	
	/**
	 * Ends this activity when the back button is tapped.
	 */
	class FinishClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			EventAdapter.this.finish();
		}
	};

}
