package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.populararea.PopularAreaMapActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.freeway.BitmapUtils;
import app.freeway.FreewayCctvAdapter;
import traffic.popularArea.PopularAreaUpdater;
import traffic.web.AdWebLoader;
import traffic.web.PrefStore;
import traffic.web.ViewSizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "SimpleDateFormat" })
public class FreewayActivity extends Activity {
	ExpandableListView expandableListView_freeway;
	ListView	listview;
	RoadListAdapter roadListAdapter;
	FreewayCctvAdapter cctvAdapter;
	private ProgressDialog busyLoadingDialog;
	private Tracker tracker;
	private FirebaseAnalytics firebaseAnalytics;
	
	boolean logOutput=false;

	// Thread that updates the UI periodically
	Thread freewayUpdateT = new Thread(new FreewayRefreshThread());
	volatile boolean threadEnabled = true;

    // Update intervals
	private static final int[] refreshTimes = {300000, 600000, 1200000, 1800000};
	
	// Display metrics
	DisplayMetrics dm = new DisplayMetrics();

	// Screen name for logging
	private String screen = "國快道路況_時速";
	
	// Refresh cycle
	int refreshTime=0;
	
	// Indicates refresh is disabled
	boolean refreshDisabled=false;
	
	// Indicates that refresh is requested
	boolean doRefresh=false;
	
	// True selects traffic mode, false selects weather mode
	boolean trafficMode=true;
	
	// Index of the selected section
	int section=-1;
	
	// True means no sections have been selected
	boolean noSection = true;
	
	// Code for the current popular area
	String popularRouteId="-1";
	
	// Spinner selection mode - 0 is traffic mode, 1 is weather mode
	// 2 is simple mode, 3 is popular areas
	int sMode=0;

	// Flag to skip the refresh check on resume
	static public boolean skipResume=true;
	
    // Shows a cancelable loading dialog while the popular area data is loaded
	private void showLoadingDialog(){
		busyLoadingDialog = new ProgressDialog(this);
		busyLoadingDialog.setMessage("載入資料...");
		busyLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		busyLoadingDialog.setCancelable(true);

		busyLoadingDialog.show();
	};

	// Hides the title bar progress indicator
	private Handler handlerHideProgress = new Handler() {
		// These handlers are created while the activity is built on the main thread. Messages from
		// the worker threads are therefore handled on the UI thread.
		public void handleMessage(Message msg) {
		    setProgressBarIndeterminateVisibility(false);
		}
	};
	
	// Shows progress bar
	private Handler handlerShowProgress = new Handler() {
		public void handleMessage(Message msg) {
		    setProgressBarIndeterminateVisibility(true);
		}
	};
	
	// Check the loaded data against the last update time to see if the
	// display needs to be refreshed
	private void checkRefreshTimeout() {
    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date timeItIs = new Date();
    	long timeItWas = 0;

    	try {
        	timeItWas=fmt.parse(FreewayTrafficApi.updateTimes.get(FreewayTrafficApi.areaIndex)).getTime();
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
		// 600001 ms is just over ten minutes since the server's update time. If the time can't be
		// parsed, timeItWas stays 0, the difference is huge, and a refresh is always forced.
		if (timeItIs.getTime()-timeItWas>600001L) {
        	// Force a refresh that skips the sleep
    		doRefresh=true;
    		FreewayTrafficApi.reloadNow.put(FreewayTrafficApi.areaIndex,1);
    		freewayUpdateT.interrupt();
		}
	}
	
	// Updates the screen - we use it because we only update 1 list since we're no
    // longer using tabs and we want to unify the code
	private void updateList() {
    	TextView updateTime = (TextView) this.findViewById(R.id.freewaytext);
    	updateTime.setText("更新:"+FreewayTrafficApi.updateTimes.get(FreewayTrafficApi.areaIndex));
    	
    	// Update data
		RoadListAdapter.trafficMode = trafficMode;
    	RoadListAdapter.routeInfos = FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex); 

    	// finish() doesn't return from this method. The rest of it still runs on the empty
    	// adapter.
    	if (roadListAdapter.isEmpty()) {
    		LocationTracker.mode = "mainActivity";
    		freewayUpdateT.interrupt();
    		this.finish();
    	}
    	
    	listview.setAdapter(roadListAdapter);

    	// Scroll to the nearest section when a location fix exists
		LocationTracker locationTracker = TrafficMainActivity.locationTracker;
    	if ((locationTracker != null) && (locationTracker.getFixCount()>=1)) {
    		if (LocationTracker.selectedIndex != -1) {
    			if (section == -1) {
    				listview.setSelection(LocationTracker.selectedIndex);
    			}
    			else {
    				listview.setSelection(section);
    	    		if (noSection) section=-1;
    			}
    			roadListAdapter.highlightNearest(LocationTracker.nearestIndex);
    		}
    	}
    	
		if (section>=0) {
			listview.setSelection(section);
			if (noSection==false) noSection=true;
		}

		roadListAdapter.notifyDataSetChanged();
	}
	
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 1) {
    	    // RefreshSet sets this flag; it is cleared here so a later result doesn't reapply the
    	    // same settings.
    	    if(RefreshSet.refreshRequested) {
    	    	RefreshSet.refreshRequested = false;
    	    	if (PrefStore.isFreewayRefresh()) {
            		refreshDisabled=false;
            		// The new cycle takes effect on the thread's next sleep.
            		refreshTime=refreshTimes[PrefStore.getFreewayCycle()];
            		// Simulate 1 thread loop to bypass sleep
            		FreewayTrafficApi.reloadNow.put(FreewayTrafficApi.areaIndex,1);
    			}
    			else
            		refreshDisabled=true;
    	    	freewayUpdateT.interrupt();
    	    }
    	}
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (logOutput) Log.d("FreewayActivity", "freewayCode:"+FreewayTrafficApi.areaCodes[FreewayTrafficApi.areaIndex]);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.freeway_speed_main);

        // PopularAreaUpdater and AdWebLoader hold this activity in static fields for their
        // callbacks.
        PopularAreaUpdater.context=this;

        // Get the Tracker.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		tracker = application.getTracker();
		tracker.setScreenName(screen+"_"+FreewayTrafficApi.areaCodes[FreewayTrafficApi.areaIndex]);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		if (logOutput) Log.d("FreewayActivity", "Analytics, sent screen name: " + screen+"_"+FreewayTrafficApi.areaCodes[FreewayTrafficApi.areaIndex]);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("name", "Click~"+screen+"_"+FreewayTrafficApi.areaCodes[FreewayTrafficApi.areaIndex]);
		bundle.putString("full_text", screen);
		firebaseAnalytics.logEvent("click_road_view", bundle);
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		System.out.println("freeway start:"+(new Date()));

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.relativelayout_freeway1);
        BitmapUtils.applyPercentLayout(layout1, dm.widthPixels, dm.heightPixels, new double[]{1.0, 0.12}, new double[]{0.001, 0.001, 0.005, 0.001});

        RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.relativelayout_freeway2);
        layout2.setBackgroundColor(Color.parseColor("#DCDCDC"));
        
        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.relativelayout_freeway3);
        BitmapUtils.applyPercentLayoutWithRule(layout3, dm.widthPixels, dm.heightPixels, new double[]{1.0, 0.08}, new double[]{0.001, 0.001, 0.001, 0.001}, RelativeLayout.ALIGN_PARENT_BOTTOM);

        WebView webview1 = (WebView) findViewById(R.id.AdWebViewFreewaySpeed);
        AdWebLoader.loadFreewayAd(webview1); 

		AdWebLoader.context=this;
		
        ImageView areaIconImage = (ImageView) findViewById(R.id.imageView_freeway_main);
        listview = (ListView) findViewById(R.id.ListView01);

    	Button titleButton = (Button)findViewById(R.id.button_freewaySpeedTitle);
		ViewGroup.LayoutParams lp = titleButton.getLayoutParams();
		// Sizes follow the screen width, e.g. 1080 px wide gives a 183×140 button.
		lp.width=(int)(dm.widthPixels*0.17);
		lp.height=(int)(dm.widthPixels*0.13);
		titleButton.setLayoutParams(lp);   

		titleButton.setOnClickListener(new FreewayCloseClickListener());
    	
		Bundle extras = getIntent().getExtras();
        // Section passed in by the caller
		if(extras !=null)
		{
			// getInt gives 0 when the caller sent extras without a "section" key.
			section = extras.getInt("section");
			// Only when the area's flag is still 1 at creation is the requested section kept for
			// an extra update; see updateList.
			if (FreewayTrafficApi.reloadNow.get(FreewayTrafficApi.areaIndex)==1) {
				noSection = false;
			}
		}     
 
		// LocationTracker keeps static references to this list and activity. onDestroy sets them
		// back to null.
		LocationTracker.routeListView = listview;
		LocationTracker.mode = "freeway";

    	// Coordinates of the current area's sections: GPSX is the latitude, GPSY the longitude
    	LocationTracker.latitudes=FreewayTrafficApi.gpsXByArea.get(FreewayTrafficApi.areaIndex);
    	LocationTracker.longitudes=FreewayTrafficApi.gpsYByArea.get(FreewayTrafficApi.areaIndex);

		LocationTracker.appContext=this;

    	// Activity was loaded while location fix was already in, so check against last location
    	LocationTracker locationTracker = TrafficMainActivity.locationTracker;
    	if ((locationTracker != null) && (locationTracker.getFixCount()>=1)) {
    		LocationTracker.autoScroll = true;
    		// The nearest point is computed before the adapter is built, so updateList can scroll
    		// to it.
    		LocationTracker.updateNearestPoint(LocationTracker.lastLocation);
    	}

    	// Build the list adapter for the current area
    	roadListAdapter = new RoadListAdapter(this, FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex), 
    			dm);
		updateList();

        // Init the preference store
        PrefStore.init(this);

        // Mode spinner handling
    	final Spinner s = (Spinner) this.findViewById(R.id.choice_spinner);

    	ViewGroup.LayoutParams lp_spin = s.getLayoutParams();
		// Spinner height is 10% of the width, e.g. 108 px on a 1080 px wide screen.
		lp_spin.height=(int)(dm.widthPixels*0.1);
		s.setLayoutParams(lp_spin);  
    	
		s.setBackgroundResource(android.R.drawable.editbox_dropdown_dark_frame); 

    	String choice_array[] = {"交通", "氣象", "簡易模式"};
    	int resID[]={R.drawable.trafficicon, R.drawable.weathericon, R.drawable.easyicon};

    	// Get popular area code
        popularRouteId = FreewayTrafficApi.popularRouteIds.get(FreewayTrafficApi.areaIndex);
        
        // "-1" means the area has no popular route, so the fourth spinner entry (position 3) is
        // left out.
        if (!popularRouteId.equals("-1")) {
        	// Add the detour option when the area has a popular route
			choice_array = new String[]{"交通","氣象","簡易模式","替代道路"};
			resID = new int[]{R.drawable.trafficicon, R.drawable.weathericon, R.drawable.easyicon, R.drawable.detouricon};
        }
		
		ArrayList<HashMap<String,Object>> arraylist = new ArrayList<HashMap<String,Object>>();
		
		// choice_array and resID must have the same length; entries pair up by index.
		for(int i=0 ; i<choice_array.length ; i++){
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("text",choice_array[i]);
			map.put("img",resID[i]);
			arraylist.add(map);
		
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this,
				arraylist,
				R.layout.spinner_indicator,
				new String[] { "text", "img" },
				new int[] { R.id.spinner_indicator_title, R.id.spinner_indicator_img }
		);
    	
		// 設定下拉的樣式
		adapter.setDropDownViewResource(R.layout.spinner_indicator);
		// 設定物件給此 Spinner，接著就能使用 Spinner 顯示清單
		s.setAdapter(adapter);

    	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
	    	public void onItemSelected( 
	    		AdapterView<?> parent, View v, int position, 
	    			long id) { 
	    			expandableListView_freeway = (ExpandableListView) findViewById(R.id.expandablelistView_freeway);
	    			// Positions match choice_array: 0 traffic, 1 weather, 2 simple, 3 detour.
	    			if (position == 2) {
	    				// Simple mode after selection
	    				sMode = 2;
	    				expandableListView_freeway.setVisibility(v.VISIBLE);
	    		    	listview.setVisibility(v.GONE);
	    		    	
	    		    	cctvAdapter = new FreewayCctvAdapter(FreewayActivity.this, FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex),
	        	    			 dm); 
	    		    	expandableListView_freeway.setAdapter(cctvAdapter);

	    				LocationTracker locationTracker = TrafficMainActivity.locationTracker;
	    				// Activity was loaded while location fix was already in, so check against last location
	    				if ((locationTracker != null) && (locationTracker.getFixCount()>=1)) {
	    					if (LocationTracker.selectedIndex != -1) {
	    						// Select the nearest section and expand it
								expandableListView_freeway.setSelection(LocationTracker.selectedIndex);
	    		    	    	expandableListView_freeway.expandGroup(LocationTracker.nearestIndex);
	    		    	    	
	    		    	    	// Besides the nearest group, one neighbour is expanded at each end
	    		    	    	// of the list and both neighbours in the middle. For example,
	    		    	    	// nearest 0 opens groups 0 and 1; the last index n-1 opens n-1 and
	    		    	    	// n-2.
	    		    	    	if (LocationTracker.nearestIndex==0) {
	    		    	    		// Expand group 2
	    		    	    		expandableListView_freeway.expandGroup(1);
	    		    	    	}
	    		    	    	else if (LocationTracker.nearestIndex==FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex).size()-1) {
	    		    	    		// Expand 2nd to last group
	    		    	    		expandableListView_freeway.expandGroup(LocationTracker.nearestIndex-1);
	    		    	    	}
	    		    	    	else {
	    		    	    		// Expand neighbor groups
	    		    	    		expandableListView_freeway.expandGroup(LocationTracker.nearestIndex-1);
	    		    	    		expandableListView_freeway.expandGroup(LocationTracker.nearestIndex+1);
	    		    	    	}
	    					}
	    					else {
		    					expandableListView_freeway.expandGroup(0);
		    					expandableListView_freeway.expandGroup(1);
		    		    	}
	    				}
	    				else {
	    					expandableListView_freeway.expandGroup(0);
	    					expandableListView_freeway.expandGroup(1);
	    				}

    			    	expandableListView_freeway.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
    			    		public boolean onGroupClick(ExpandableListView parent, View v,
    			    				int groupPosition, long id) {
    			    			boolean expanded = parent.isGroupExpanded(groupPosition);
    			    			int ngroup1 = groupPosition-1;
    			    			int ngroup2 = groupPosition+1;
    			    			
    			    			if (expanded==false) {
    			    				// Expand the current group and its neighbors
    		    			    	parent.expandGroup(groupPosition);
    		    			    	if (ngroup1>=0) {
    		    			    		parent.expandGroup(ngroup1);
    		    			    	}
    		    			    	// The upper bound comes from the current area's route list, so
    		    			    	// the neighbour index stays within the groups the adapter
    		    			    	// holds.
    		    			    	if (ngroup2<FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex).size()) {
    		    			    		expandableListView_freeway.expandGroup(ngroup2);
    		    			    	}
    			    			}
    			    			else {
    		    			    	// Just collapse the current group
    			    				parent.collapseGroup(groupPosition);
    			    			}
    			    			// Returning true consumes the click, so the view's default toggle
    			    			// doesn't undo the expand or collapse done here.
    			    			return true;
    			    		}
    			    	});       	
	    			}
	    			else if (position == 0) {
	    				sMode = 0;
	    				listview.setVisibility(v.VISIBLE);
	        	    	expandableListView_freeway.setVisibility(v.GONE);
	        	    	trafficMode=true;
	        	    	RoadListAdapter.trafficMode=true;
	    	        	roadListAdapter.notifyDataSetChanged();
	    			}
	    			else if(position == 1) {
	    				sMode = 1;
	    				listview.setVisibility(v.VISIBLE);
	        	    	expandableListView_freeway.setVisibility(v.GONE);
	    	        	trafficMode=false;
	    	        	RoadListAdapter.trafficMode = false;
	    	        	// Display a toast if weather data is missing
	    	        	if (FreewayTrafficApi.routeInfos.get(FreewayTrafficApi.areaIndex).get(0).getTemperature().equals("")) {
	    	        		Toast.makeText(FreewayActivity.this, "目前暫時無天氣資訊，請稍後再試!", Toast.LENGTH_LONG).show();
    					}
	    	        	roadListAdapter.notifyDataSetChanged();
	    			}
	    			else if(position == 3) {
	    				showLoadingDialog();
	    			    new FreewayRoadDataThread(popularRouteId).start();
	    			    // Resets the spinner to the previous mode so "替代道路" never stays selected.
	    			    // This fires onItemSelected again for that mode and re-runs its branch.
	    			    s.setSelection(sMode);
	    			}
	    		} 
	    	    public void onNothingSelected(AdapterView<?> arg0) { 
    	    	} 
    	}); 

		areaIconImage.setImageResource(FreewayTrafficApi.areaIcon);
        areaIconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // For example, 1080×1920 gives a 180×174 image.
        ViewSizer.setSize(areaIconImage, dm.widthPixels/6, dm.heightPixels/11);
        
        // Construct the freeway refresh thread
    	refreshTime=refreshTimes[PrefStore.getFreewayCycle()];
        freewayUpdateT.start();
        
    	// With periodic refresh off, doRefresh still allows a load whenever the thread is woken
    	// with the area flag set.
    	if (!PrefStore.isFreewayRefresh()) {
        	refreshDisabled=true;
        	doRefresh=true;
        	freewayUpdateT.interrupt();
        }

    	// Makes the first onResume skip checkRefreshTimeout.
    	skipResume=true;
        
    }
 
    private class FreewayRefreshThread extends Thread {
			public void run() {
	        	while (threadEnabled) {
		            try {
		                // Data loads only on a pending manual or forced refresh, or while periodic
		                // refresh is on.
		                if (doRefresh==true || refreshDisabled==false) {
		                    // reloadNow for the current area works as a one-shot flag. 0 means
		                    // sleep a full cycle; 1 means skip the sleep once and reset it to 0.
		                    // Callers set it to 1 before interrupt() so a refresh loads at once
		                    // instead of waiting out the cycle.
		                    if (FreewayTrafficApi.reloadNow.get(FreewayTrafficApi.areaIndex)==0) { 
		                    	Thread.sleep(refreshTime);
		                    }
		                    else {
		                    	// Skip the sleep this time and reset the flag
		                    	FreewayTrafficApi.reloadNow.put(FreewayTrafficApi.areaIndex,0);
		                    }
		
		                        handlerShowProgress.sendEmptyMessage(0);
		                                                 
		                    // Load the data, with user id and location only after the privacy agreement
		                	if(PrefStore.isPrivacyAgreement() == true){
		                        // Location does not exist
			                	if(LocationTracker.lastFix == null) {
		    	                	FreewayTrafficApi.loadFreewayData(""+PrefStore.getUuid(), "", "");
		    	                }
								else{
		    	                	FreewayTrafficApi.loadFreewayData(""+PrefStore.getUuid(), LocationTracker.lastFix.getLatitude()+"",LocationTracker.lastFix.getLongitude()+"");
		    	                	
		    	                }
		                    }
		                    else{
		                    	FreewayTrafficApi.loadFreewayData("", "", "");
		                    }
		                	
							Message msg = new Message();
							// 0x101 is the only code refreshHandler acts on.
							msg.what = 0x101;
		                    refreshHandler.sendMessage(msg);
		                    
		                }
		                else {
		                	// Periodic refresh off: wait for the interrupt of a refresh request.
		                	Thread.sleep(refreshTime);
		                }
		            } 
		            catch (Exception e) {
		            	System.out.println("Freeway:thread exception");
		            	handlerHideProgress.sendEmptyMessage(0);
		            }
	        	}
		}
    }

    // Handler that updates the UI when the thread gets new data
	Handler refreshHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The worker thread can still post after finish() or after a rotation destroyed the
			// activity, so updates to a finishing or destroyed activity are dropped.
			if (!isFinishing() && !isDestroyed()) {
				if(msg.what==0x101) {
					handlerHideProgress.sendEmptyMessage(0);
					// Clears a manual refresh request once its data is on screen.
					doRefresh=false;
					updateList();
				}
			}
			super.handleMessage(msg);
		}
	};

	// Opens the popular area map when the road data loaded, or shows a toast on network errors
	@SuppressLint("HandlerLeak")
	private Handler roadDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Show a toast for network errors
			switch(msg.what){
			// 0 is treated as success and opens the popular area map; 1 shows a network error
			// toast. Any other code is ignored.
			case 0:
				Intent intent = new Intent();
								
				intent.setClass(FreewayActivity.this, PopularAreaMapActivity.class);
				startActivityForResult(intent, 2);	
				break;
			case 1:
				Toast.makeText(FreewayActivity.this, "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	  	
	private class FreewayRoadDataThread extends Thread{
		String areaCode;
		
		public FreewayRoadDataThread(String areaCode) {
			this.areaCode=areaCode;
		}
		
		public void run() {
			Message msg;
			int error = 0;
			
			try {
				// Gives this worker thread a Looper. Each run uses a new thread, so prepare() is
				// called only once per thread.
				Looper.prepare();
				
				// Records which area code the popular area data was requested for.
				PopularAreaUpdater.lastDataPopularArea = areaCode;
				
				if(PrefStore.isPrivacyAgreement() == true){
                    // Location does not exist
                	if(LocationTracker.lastFix == null)
						PopularAreaUpdater.loadPopularArea(areaCode,""+PrefStore.getUuid(), "", "");
		    	    else{
		    	    	
						PopularAreaUpdater.loadPopularArea(areaCode,""+PrefStore.getUuid(), LocationTracker.lastFix.getLatitude()+"",LocationTracker.lastFix.getLongitude()+"");
		    	    }
                }
                else{
                	PopularAreaUpdater.loadPopularArea(areaCode,"","","");
                }
				
				error = PopularAreaUpdater.lastError;
				
			} catch (Exception e) {
				e.printStackTrace();
				error = 1;
			} finally {
				// Report the result and hide the loading dialog after the thread finishes
				msg = new Message();
				// error is PopularAreaUpdater.lastError, or 1 when the load threw.
				msg.what = error;
				roadDataHandler.sendMessage(msg);
				busyLoadingDialog.dismiss();
			}
		}
	}
	
     // Creates the options menu items
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "設定").setIcon(R.drawable.setup);
		menu.add(0, 1, 1, "即時更新").setIcon(R.drawable.upgrade);
	    return super.onCreateOptionsMenu(menu);
	}
	
	// Function that handles options menu click events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
        case 0: 
			skipResume = true;
        	Intent intent = new Intent();
			intent.setClass(this, RefreshSet.class);
			Bundle bundle = new Bundle();
            bundle.putString("mode", "freeway");
            intent.putExtras(bundle);
			startActivityForResult(intent, 1);
        	break;
        	
        case 1: 
        	// A manual refresh loads even when periodic refresh is off.
        	doRefresh=true;
    		// Simulate 1 thread loop to bypass sleep
    		FreewayTrafficApi.reloadNow.put(FreewayTrafficApi.areaIndex,1);
    		freewayUpdateT.interrupt();
        	break;
        }        
        return true;
	}
	
	
	
	@Override 
	protected void onDestroy() {
		handlerHideProgress.sendEmptyMessage(0);
		// Ends the refresh loop after its current pass; the interrupt wakes it from sleep.
		threadEnabled=false;
		freewayUpdateT.interrupt();
		LocationTracker.mode = "mainActivity";
		// Empties the label map held by the simple mode adapter, if one was built.
		if(cctvAdapter!=null){
			if(cctvAdapter.idToLabel!=null){
				cctvAdapter.idToLabel.clear();
			}
		}
		listview = null;
		expandableListView_freeway=null;
		cctvAdapter=null;
		roadListAdapter=null;
		LocationTracker.routeListView = null;
		LocationTracker.appContext = null;
		super.onDestroy(); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		firebaseAnalytics.setCurrentScreen(this, (screen+"_"+FreewayTrafficApi.areaCodes[FreewayTrafficApi.areaIndex]) , null);
		threadEnabled=true;
		
		// A Thread can't be started twice, so a finished one is replaced with a new instance.
		if (!freewayUpdateT.isAlive()) {
			freewayUpdateT=null;
			freewayUpdateT = new Thread(new FreewayRefreshThread());
			freewayUpdateT.start();
		}
        
        // The staleness check is skipped on the resume that directly follows onCreate, since the
        // list was just built.
        if (!skipResume) {
			checkRefreshTimeout();
        }
        else {
			skipResume = false;
        }
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // Stops the loop without interrupting it, so a sleeping thread ends only after its sleep.
	    // If onResume runs first, threadEnabled is true again and the same thread carries on.
	    threadEnabled=false;
	    // Reset skipResume flag
	    skipResume=false;
	  }
	
	  // Handles clicks on the title bar button
	  class FreewayCloseClickListener implements View.OnClickListener{
			public void onClick(View v) {
				FreewayActivity.this.finish();
			}				
		}
	
}
