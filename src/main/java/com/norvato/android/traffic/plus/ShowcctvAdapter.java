/*
 * Plays a live MJPEG camera stream chosen from a list of road segments passed in the intent, and
 * lets the user switch cameras by tapping list rows. onCreate builds numbered row labels from the
 * segment names, plays the starting camera and records a CctvEntry for it in the static
 * historyEntries list; each tap records another entry and plays that camera. playStream stops the
 * current stream thread, then LoadSourceTask opens the new source in the background and hands it
 * to the MjpegView, or shows an error if it fails. onPause tears down the surface and clears
 * mjpegView, and onResume replays the static currentStreamUrl. onDestroy uploads the history and
 * frees the bitmaps.
 */
package com.norvato.android.traffic.plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvato.android.mjpeg.MjpegView;
import com.norvato.android.subscribe.SubscribeListInfo;

import stream.StreamSource;
import app.freeway.BitmapUtils;
import app.freeway.CctvListAdapter;
import app.freeway.RoadSegment;
import traffic.web.CctvEntry;
import traffic.web.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ShowcctvAdapter extends Activity{

	/**
	 * Set to null by onPause and onDestroy; playStream looks it up and configures it again when it
	 * is null.
	 */
	MjpegView mjpegView = null;
	/**
	 * Index of the camera to play first, taken from the optional "initialPos" extra; it defaults
	 * to 0.
	 */
	int startIndex = 0;
	CctvListAdapter cctvAdapter;
	int selectedIndex;
	private DisplayMetrics screenMetrics;
	
	private static final List<String> publishPermissions = Arrays.asList("publish_actions");	
	
    /**
     * Cleared by onPause; nothing in this class sets it back to true, so after the first pause
     * every onResume replays the stream.
     */
    boolean isActive = true;
    /**
     * The URL last passed to playStream, kept so onResume can restart the same camera.
     */
    public static String currentStreamUrl;
    /**
     * Static, so entries build up across instances. One entry is added for the starting camera and
     * one for each tap, and the list is uploaded in onDestroy.
     */
    public static List<CctvEntry> historyEntries = new ArrayList<CctvEntry>();
     	RelativeLayout backgroundLayout=null;
     	private BitmapDrawable backgroundDrawable=null;
     	Bitmap cachedBitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cctv_main);
		FreewayTrafficApi.appContext = this;
		
		screenMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_cctv1);
		double[] takePercents = { 1.0, 0.12 };
		double[] margins = { 0.005, 0.001, 0.005, 0.001 };	// left, top, right, bottom
		BitmapUtils.applyPercentLayout(layout, screenMetrics.widthPixels, screenMetrics.heightPixels, takePercents, margins);

		// init mainlayout
		backgroundLayout = (RelativeLayout)findViewById(R.id.relativelayout_cctv2);
		Bitmap bitMap = BitmapUtils.decodeSampledBitmap(getResources(), 
		                   R.drawable.main_bg, screenMetrics.widthPixels, (int)(screenMetrics.heightPixels*0.9));
		this.backgroundDrawable = new BitmapDrawable(bitMap);
		backgroundLayout.setBackgroundDrawable(backgroundDrawable);		
		
		// Create bottom layout
		RelativeLayout.LayoutParams rl_para;
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativelayout_cctv3);  
		rl_para = new RelativeLayout.LayoutParams(screenMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(rl_para);
		
		// Set up list view
		final ListView lv= (ListView)findViewById(R.id.ListView02);
		mjpegView = (MjpegView) findViewById(R.id.Mjpegview1);
		SurfaceHolder holder = mjpegView.getHolder();
		// The surface size is set directly to the full width and 46% of the height: 1920 tall
		// gives 883.
		mjpegView.surfaceChanged(holder, 2, screenMetrics.widthPixels, (int)(screenMetrics.heightPixels*0.46));
		mjpegView.setDisplayMode(1);
		mjpegView.setOverlayEnabled(true);
				
		
		// Get CCTV list passed in the intent
		Bundle bundle = this.getIntent().getExtras();
	    // The extras must hold a serializable list of RoadSegment under "cctv" and a "source"
	    // string, and startIndex must fall inside that list.
	    final List<RoadSegment> cctv = (List<RoadSegment>) bundle.getSerializable("cctv");
	    final String source = bundle.getString("source");
	    
	    // pick up index
	    if(bundle.containsKey("initialPos"))
	    	startIndex = bundle.getInt("initialPos");
		
		// Any source other than "freeway" counts as the subscription screen and sets that screen's
		// static flag instead.
		if(source.equals("freeway"))
			FreewayActivity.skipResume = true;
		else
			SubscribeListInfo.needsTimeCheck = true;
		
		CctvEntry entry;
		String myCctvIntro = cctv.get(startIndex).getName();
		// Takes the text between the first '(' and the first ')': "X (A到B)" gives "A到B". A name
		// without both brackets gives "".
		if(myCctvIntro.indexOf("(")!=-1 && myCctvIntro.indexOf(")")!=-1 )
			myCctvIntro = myCctvIntro.substring(myCctvIntro.indexOf("(")+1, 
												myCctvIntro.indexOf(")"));
		else
			myCctvIntro = "";
		cctv.get(startIndex).getCode();
		
		PrefStore.init(this);		
		// Without the privacy agreement the entry gets single-space coordinates and no uuid. With
		// it, the uuid is included, and the coordinates come from LocationTracker.lastFix when a
		// fix exists, otherwise single spaces.
		if(!PrefStore.isPrivacyAgreement())
			entry = new CctvEntry( " ", " ", cctv.get(startIndex).getName(), cctv.get(startIndex).getUrl(), source, "");
		else{
			if(LocationTracker.lastFix==null)
				entry = new CctvEntry(" ", " ", cctv.get(startIndex).getName(), cctv.get(startIndex).getUrl(), source, "" + PrefStore.getUuid());
			else
				entry = new CctvEntry("" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude(), cctv.get(startIndex).getName(), cctv.get(startIndex).getUrl(), source, "" + PrefStore.getUuid());
		}
		historyEntries.add(entry);;

		if(myCctvIntro.indexOf("到")!=-1)
			myCctvIntro = myCctvIntro.substring(	0, 
							myCctvIntro.indexOf("到"));
		// Stored before playback starts, so a pause that arrives during loading still resumes this
		// camera.
		currentStreamUrl = cctv.get(startIndex).getUrl();
		playStream(cctv.get(startIndex).getUrl());//Playing stream
			
	    final ArrayList<HashMap<String, String>> mList =
	            new ArrayList<HashMap<String, String>>();
		// Row label example: "X (A到B)" shows "A到B" because the bracket part contains 到, while "X
		// (A)" and "X" keep the full name.
		for(int position=0;position<cctv.size();position++)
	    {
			String callName = cctv.get(position).getName();
			String intro;
			if(callName.indexOf("(")!=-1 && callName.indexOf(")")!=-1 )
					intro = callName.substring(	callName.indexOf("(")+1, 
													callName.indexOf(")"));
			else
				intro = "";
			// show the part in brackets when it names a section
			if(intro.indexOf("到")!=-1)
				callName = intro;
			
	    	HashMap<String, String> map = new HashMap<String, String>();	    	
			// Evaluated left to right as int addition and then string concatenation, so position 0
			// gives "1.".
			map.put("count", position+1+".");

	    	map.put("url", callName);    	
	    	mList.add(map);
	    }
	
		String[] from = new String[] {
	    		"url"
	   	    ,	"count"
	    };
	    int[] to = new int[] { 
	    		R.id.cctvrowtext
	    	,	R.id.cctvrowCount
	    };
	    cctvAdapter = new CctvListAdapter(               
            								this,             
            								mList,
            								R.layout.cctv_row,           
            								from,
            								to,
            								startIndex,
            								screenMetrics
            								);
	    
	    lv.setAdapter(cctvAdapter);
	    lv.setSelection(startIndex);
	    // Repeats the onCreate steps for the tapped row: record a history entry, play its stream,
	    // then rebuild the list.
	    lv.setOnItemClickListener(new OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) { 
	            	
	        		String myCctvIntro = cctv.get(position).getName();
	        		if(myCctvIntro.indexOf("(")!=-1 && myCctvIntro.indexOf(")")!=-1 )
	        			myCctvIntro = myCctvIntro.substring(myCctvIntro.indexOf("(")+1, 
	        												myCctvIntro.indexOf(")"));
	        		else
	        			myCctvIntro = "";
		        	// Records the tapped segment's code; nothing else in this class reads it.
		        	selectedIndex = cctv.get(position).getCode();
	        		CctvEntry entry;
	        		if(!PrefStore.isPrivacyAgreement())
	        			entry = new CctvEntry( " ", " ", cctv.get(position).getName(), cctv.get(position).getUrl(), source, "");
	        		else{
	        			if(LocationTracker.lastFix==null)
	        				entry = new CctvEntry(" ", " ", cctv.get(position).getName(), cctv.get(position).getUrl(), source, "" + PrefStore.getUuid());
	        			else
	        				entry = new CctvEntry("" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude(), cctv.get(position).getName(), cctv.get(position).getUrl(), source, "" + PrefStore.getUuid());
	        		}
	        		
	        		historyEntries.add(entry);
	        		
	        		if(myCctvIntro.indexOf("到")!=-1)
	        			myCctvIntro = myCctvIntro.substring(	0, 
	        							myCctvIntro.indexOf("到"));
	        		currentStreamUrl = cctv.get(position).getUrl();
	        		playStream(cctv.get(position).getUrl());
	        		
	        		cctvAdapter.notifyDataSetChanged();
	            	// Rebuilds the adapter over the same rows with the tapped position in place of
	            	// startIndex, then reattaches it and scrolls to that row.
	            	cctvAdapter = new CctvListAdapter(               
							ShowcctvAdapter.this,             
							mList,
							R.layout.cctv_row,           
							new String[] {"url", "count"},
							new int[] { R.id.cctvrowtext, R.id.cctvrowCount},
							position,
							screenMetrics
							);
					lv.setAdapter(cctvAdapter);
					lv.setSelection(position);				
	    }
	    }); 
		
		Button mInformationButton = (Button) this.findViewById(R.id.button_cctvMainTitle);
		mInformationButton.setTextColor(Color.WHITE);
		ViewGroup.LayoutParams params = mInformationButton.getLayoutParams();
		params.width = (int)(screenMetrics.widthPixels*0.17);
		params.height = (int)(screenMetrics.widthPixels*0.13);
		mInformationButton.setLayoutParams(params);
		mInformationButton.setOnClickListener(new BackClickListener());
		
		Button mShareButton = (Button) this.findViewById(R.id.button_cctvShareTitle);
		mShareButton.setBackgroundResource(R.drawable.facebook);
		params = mShareButton.getLayoutParams();
		// The share button is a square of 11% of the width: 1080 wide gives 118.
		params.width = (int)(screenMetrics.widthPixels*0.11);
		params.height = (int)(screenMetrics.widthPixels*0.11);
		mShareButton.setLayoutParams(params);
		mShareButton.setOnClickListener(new ShareClickListener());
			
	}
	
	/**
	 * Opens the stream off the UI thread and shows a cancelable progress dialog from onPreExecute
	 * until the result or a cancellation arrives.
	 */
	private class LoadSourceTask extends AsyncTask<String, Void, StreamSource>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected StreamSource doInBackground(String... params) 
		{
			// The result stays null when the URL is null or when opening throws; onPostExecute
			// treats null as a load failure.
			StreamSource source = null;
			
			try
			{
				if(params[0] != null)
					source = StreamSource.open(params[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return source;
		}

		@Override
		protected void onPostExecute(StreamSource result) 
		{
			if(result != null)
			{
				// onPause may have cleared mjpegView while the source was loading; in that case
				// the opened source is not handed to any view.
				if(mjpegView != null)
				{
					// Unpauses and marks the source ready before handing it over, undoing the
					// sourceReady=false set in playStream.
					mjpegView.paused = false;
					mjpegView.sourceReady = true;
					mjpegView.setSource(result);
				}
			}
			else
			{
				if(mjpegView != null)
				{
					mjpegView.showLoadError();
				}
			}
				
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled()
		{
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(ShowcctvAdapter.this);
			progressDialog.setMessage("載入資料...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Ignores its parameters and uploads the static historyEntries list on a background thread.
	 */
	private class SaveHistoryTask extends AsyncTask<List<CctvEntry>,Void, Integer>
	{
		@Override
		protected Integer doInBackground(List<CctvEntry>... params) 
		{
			FreewayTrafficApi.uploadCctvStatistics(historyEntries);
			return null;
		}
	}
	
	/**
	 * May run after onPause has cleared mjpegView, so it first looks up and configures the view
	 * again with the same values onCreate uses.
	 */
	private void playStream(String streamPath)
	{
		if(mjpegView == null)
		{
			mjpegView = (MjpegView) findViewById(R.id.Mjpegview1);
			SurfaceHolder holder = mjpegView.getHolder();
			mjpegView.surfaceChanged(holder,2,screenMetrics.widthPixels, (int)(screenMetrics.heightPixels*0.46));
			mjpegView.setDisplayMode(1);
			mjpegView.setOverlayEnabled(true);
		}
		
		// refresh		
		mjpegView.paused = false;
		// Stops the previous stream's thread and clears sourceReady; LoadSourceTask sets it back
		// to true only when opening succeeds.
		if(mjpegView.thread != null)
			mjpegView.thread.interrupt();
		mjpegView.sourceReady=false; 	

		// loading
		new LoadSourceTask().execute(streamPath);		
	}
	
	class ShareClickListener implements OnClickListener
	{
		
		public void onClick(View v) 
		{
		}
	}	
	
	class BackClickListener implements OnClickListener
	{
		
		public void onClick(View v) 
		{
			ShowcctvAdapter.this.finish();
		}
	}
	
    @Override
    protected void onDestroy() 
    {
    	if(mjpegView != null)
    	{
        	//Check thread interrupt
        	if(!mjpegView.thread.isInterrupted())
        		mjpegView.thread.interrupt();

        	mjpegView = null;
    	}

		// Save the usage information
		if(historyEntries.size() != 0)
			new SaveHistoryTask().execute(historyEntries);
    	// The drawable is detached from its layout before the bitmap is recycled, the same order
    	// RefreshSet uses.
    	this.backgroundLayout.getBackground().setCallback(null);
    	 	if(this.backgroundDrawable!=null && (!this.backgroundDrawable.getBitmap().isRecycled())){
        	this.backgroundDrawable.getBitmap().recycle();
    	}
    	
    	backgroundLayout = null;
    	
    	if(cachedBitmap!= null && !cachedBitmap.isRecycled())
    	{
    		cachedBitmap.recycle();
    	}
    	
    	super.onDestroy();
    }	
    
    @Override
    public void onPause(){
		super.onPause();
		// Marks that the stream was stopped, so onResume knows to restart it.
		isActive = false;
		
		if(mjpegView != null)
		{
			// The surface is torn down on a separate thread. Clearing mjpegView here, not there,
			// makes the next playStream look the view up again without the thread clearing it after.
			final MjpegView view = mjpegView;
			new Thread(new Runnable() {
				@Override
				public void run() {
					view.surfaceDestroyed(view.getHolder());
				}
			}).start();
			mjpegView = null;
		}
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// On the first resume after onCreate, isActive is still true, so the stream onCreate
		// started is not opened a second time.
		if(!isActive)
			playStream(currentStreamUrl);
	}
	
}
