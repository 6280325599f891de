/*
 * Shows a row of region tabs above an expandable list of routes grouped by category, and opens a
 * route screen for the route the user picks. Tapping a tab calls loadArea, which starts
 * RouteLoaderThread. That thread reads the region through TravelInfo, posts the new group and
 * child lists to the UI thread, then sends message 0 so the handler refreshes and expands the
 * list. Tapping a child records selectedGroup and selectedChild and starts
 * RouteDetailLoaderThread, which refreshes TravelInfo for that road, builds endpoints and the
 * static routeList, then sends 1 or 2; both open TravelRouteActivity. The worker threads, the
 * handler and the click listeners all share the selection fields, routeMap and the name lists.
 */
package com.norvato.android.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import app.freeway.BitmapUtils;
import app.freeway.TrafficEvent;
import route.RoadSegment;
import traffic.web.PrefStore;
import util.TabCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint({ "SetJavaScriptEnabled" })
public class TravelAreaListActivity extends Activity{

	DisplayMetrics metrics = new DisplayMetrics();
	// Static, so it is not tied to one activity instance; every detail load clears it, and
	// fillRouteList refills it.
	public static List<RoadSegment> routeList = new ArrayList<RoadSegment>();
	private ProgressDialog progressDialog;
	private ProgressDialog detailProgressDialog;

	// Route info
	TravelAreaListAdapter adapter;
	ExpandableListView listView;
	// Maps each category name to its routes, in the order used by groupNames and childNames; it is
	// replaced only inside the runnable the loader posts to the UI thread.
	HashMap<String, List<RouteInfo>> routeMap;
	
	// One inner array per page. With a single row here, pages holds one tab row of four tabs, and
	// onCreate never makes the next button visible.
	private String[][] regions = new String[][] { {"北部","中部","南部","東部"} };
	// Written by loadArea on the UI thread before the loader thread starts, then read by that
	// thread.
	private String pendingArea = "";
	
	// page
	private int currentPage = 0;
	private ArrayList<View> pages = null;
	private ViewGroup pagesContainer = null;
	private ViewPager viewPager = null;
	private ImageView previousButton = null;
	private ImageView nextButton = null;
	
	// tabs
	private ArrayList<TextView> tabViews = new ArrayList<TextView>();
	// Counts tabs across all rows, so only the very first tab built gets the pressed look,
	// matching the region onCreate loads.
	private TabCounter tabCounter = new TabCounter();
	private TextView selectedTab = null;
	// Set by the child click listener, then read by the detail thread and by startRouteActivity to
	// find the chosen route.
	int selectedGroup;
	int selectedChild;
	
	// Expandable ListViews
	List<String> groupNames = new ArrayList<String>();
	List<List<String>> childNames = new ArrayList<List<String>>();
	
	// Background
	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TravelInfo.appContext = TravelAreaListActivity.this;
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		
		// page control
		pagesContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.travelarealist_main, null);
		setContentView(pagesContainer);
		pages = new ArrayList<View>();
		for (int i = 0; i < regions.length; i++) {
			View view = createTabRow(regions[i], screenWidth);
			pages.add(view);
		}
		
		// Page
		previousButton = (ImageView) findViewById(R.id.ivPreviousButton_travellistarea);
		// Top padding is 2.5% of screen height, so a screen 1920 pixels high gives 48 pixels.
		previousButton.setPadding(5, (int)(metrics.heightPixels * 0.025), 0, 0);
		nextButton = (ImageView) findViewById(R.id.ivNextButton_travellistarea);
		nextButton.setPadding(0, (int)(metrics.heightPixels * 0.025), 5, 0);
		
		previousButton.setOnClickListener(new PreviousButtonClickListener());
		nextButton.setOnClickListener(new NextButtonClickListener());
		
		// Only a multi-page set shows the next button at start; after that, onPageSelected
		// controls both buttons.
		if (pages.size() > 1) {
			nextButton.setVisibility(View.VISIBLE);
		}
		
		viewPager = (ViewPager) pagesContainer.findViewById(R.id.slideMenu_travelarealist);
		RoutePagerAdapter pagerAdapter = new RoutePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Expandable listview
		listView = (ExpandableListView) findViewById(R.id.expandablelistView_travellistarea);
		// The adapter holds these exact list objects, so the loader updates them in place with
		// clear and addAll rather than assigning new lists.
		adapter = new TravelAreaListAdapter(TravelAreaListActivity.this, groupNames, childNames, metrics);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new RouteChildClickListener());

		// Load the first region by default
		loadArea(regions[0][0]);
	
		// top bar
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.travelarealist_layout1);
		// Top bar is full width and 12% of screen height, with margins given as fractions of the
		// screen.
		BitmapUtils.applyPercentLayout(layout, metrics.widthPixels, metrics.heightPixels, new double[]{1.00,0.12}, new double[]{0.005, 0.001, 0.005, 0.001});
		
		// Background
		backgroundLayout = (RelativeLayout) findViewById(R.id.travelarealist_layout2);
		Resources resources = this.getResources();
		// Decodes the background sampled toward screen width and 90% of screen height; onDestroy
		// recycles this bitmap.
		Bitmap backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.main_bg, metrics.widthPixels, (int)(metrics.heightPixels * 0.9));
		backgroundDrawable = new BitmapDrawable(resources, backgroundBitmap);
		backgroundLayout.setBackground(backgroundDrawable);
		
		// initializations
		PrefStore.init(TravelAreaListActivity.this);
		
		// bottom bar
		RelativeLayout subLayout= (RelativeLayout) findViewById(R.id.travelarealist_layout3);
		// Bottom bar spans the full screen width and is pinned to the bottom of its parent.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT ); 
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		subLayout.setLayoutParams( rlp ); 
	
		Button titleBtn = (Button) findViewById(R.id.button_travelarealistTitle);
		ViewGroup.LayoutParams buttonLayoutPar = titleBtn.getLayoutParams();
		// Width is 15.4% and height 13% of screen width, so a 1080-pixel-wide screen gives a 166
		// by 140 button.
		buttonLayoutPar.width = (int)(screenWidth * 0.154);
		buttonLayoutPar.height = (int)(screenWidth * 0.13);
		titleBtn.setLayoutParams(buttonLayoutPar);
		titleBtn.setOnClickListener(new BackButtonClickListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the drawable's callback so it no longer refers to the view, then recycles the
		// bitmap unless it is already recycled.
		Drawable drawable = backgroundLayout.getBackground();
		drawable.setCallback(null);
		if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) {
			backgroundDrawable.getBitmap().recycle();
		}
		
		System.gc();
	}
	
	// Builds one horizontal row with a TextView per tag, each a quarter of the screen wide. The
	// tag stores the label, which the click listener uses as the area key.
	public View createTabRow(String[] tags, int screenWidth) {
		LinearLayout result = new LinearLayout(this);
		result.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams llp =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		llp.gravity = Gravity.CENTER;
		for (int i = 0; i < tags.length; i++) {
			TextView tv = new TextView(this);
			tv.setTag(tags[i]);
			tv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth/4, ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setText(tags[i]);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(tabClickListener);
			tv.setTextSize(18f);
			if (++tabCounter.count == 1) { // isFirst
				tv.setBackgroundResource(R.drawable.road_press);
				tv.setTextColor(Color.BLACK);
			}
			result.addView(tv, llp);
			tabViews.add(tv);
		}
		return result;
	}
	
	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String clickedTag = view.getTag().toString();
			if (view.isClickable())
			{
				selectedTab = (TextView)view;
				selectedTab.setBackgroundResource(R.drawable.road_press);
				selectedTab.setTextColor(Color.BLACK);
				for (int i = 0; i < tabViews.size(); i++) {
					if (!clickedTag.equals(tabViews.get(i).getText())) {
						// setBackground exists from API 16; older versions fall back to
						// setBackgroundDrawable.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							tabViews.get(i).setBackground(null);
						} else {
							tabViews.get(i).setBackgroundDrawable(null);
						}
						tabViews.get(i).setTextColor(Color.WHITE);
					}
				}
				loadArea(clickedTag);
			}
		}
	};

	// Every call creates a new dialog and a new thread; the field points at the latest dialog,
	// which that thread dismisses when it finishes.
	public void loadArea(String tag) {
		pendingArea = tag;

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("載入資料...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();
		new RouteLoaderThread().start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				// By the time message 0 arrives, the runnable the loader posted earlier has
				// already swapped in the new lists. Resetting the adapter and expanding every
				// group then shows all routes.
				case 0:
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
					for(int i = 0;i < adapter.getGroupCount(); i++)
						 listView.expandGroup(i);
					
					break;
				// 1 means the service reported error state 1, and 2 covers every other outcome;
				// both open the route screen the same way.
				case 1:
					startRouteActivity();
					break;
				case 2:
					startRouteActivity();
					break;
			}
		}
	};

	private class RouteLoaderThread extends Thread
	{
	    public void run() 
	    {
	    	// Always 0: the list shows what loaded, which is nothing after a failed load
	    	int what = 0;
	    	try
	    	{
				// Gives this worker thread its own message queue; loop() is never called on it.
				Looper.prepare();
				
	    		// Passes the selected area tag and the app's version string resource.
	    		final HashMap<String, List<RouteInfo>> loadedMap = TravelInfo.loadViewpoints(pendingArea, getResources().getText(R.string.version).toString());
	    		
	    		// Add categories
				final List<String> loadedGroups = new ArrayList<String>();
				// The groups and children are filled from keySet() and values() of the same
				// unchanged map, which iterate in matching order, so index i in both lists refers
				// to the same category.
				for(String id:loadedMap.keySet())
					loadedGroups.add(id);
	    		
	    		// Add routes
	    		final List<List<String>> loadedChildren = new ArrayList<List<String>>();
	    		// Each category's routes become a list of viewpoint names at the same index as the
	    		// category in loadedGroups.
	    		for(List<RouteInfo> list: loadedMap.values())
	    		{
	    			List<String> temp = new ArrayList<String>();
	    			for (RouteInfo rInfo: list)
	    			{
	    				temp.add(rInfo.getViewpointName());
	    			}
	    			loadedChildren.add(temp);
	    		}
				// Built here and handed to the UI thread, where the attached adapter reads the
				// lists; it runs before the message below.
				handler.post(new Runnable() {
					// Runs on the UI thread. The handler's queue is first in, first out, so this
					// runs before message 0, which is sent later.
					public void run() {
						routeMap = loadedMap;
						groupNames.clear();
						groupNames.addAll(loadedGroups);
						childNames.clear();
						childNames.addAll(loadedChildren);
					}
				});
	    	}
	    	catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Sent from finally, so the handler refreshes the list and the dialog closes even
				// when loading throws.
				Message m = new Message();
	    		m.what = what;
	    		handler.sendMessage(m);
	    		
	    		progressDialog.dismiss();
			}
	    }
	}
	
	class RouteChildClickListener implements ExpandableListView.OnChildClickListener
	{
		public boolean onChildClick(
				ExpandableListView parent,
				View v,
				int groupPosition,
				int childPosition,
				long id)
		{
			System.out.println("travel click: " + new Date());
			// Stored for the detail thread and for startRouteActivity, which read the same route
			// at this group and child index.
			selectedGroup = groupPosition;
			selectedChild = childPosition;
			detailProgressDialog = new ProgressDialog(TravelAreaListActivity.this);
			detailProgressDialog.setMessage("載入資料...");
			detailProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			detailProgressDialog.setCancelable(true);
			detailProgressDialog.show();
			new RouteDetailLoaderThread().start();
			// Returning false lets the list's default child-click handling run as well.
			return false;
		}
	}
	
	private void startRouteActivity()
	{
		// Passes the route name from childNames, and the km, road id and serial number from the
		// matching RouteInfo, using request code 1.
		Intent intent = new Intent();
		intent.setClass(TravelAreaListActivity.this, TravelRouteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("travelName", childNames.get(selectedGroup).get(selectedChild));
		bundle.putString("travelRouteKm", routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getKm());
		bundle.putString("roadid", routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getRoadId());
		bundle.putString("route_sno", routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getSno());
		
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	
	class BackButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	}
	
	class PreviousButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Moves by one page; onPageSelected then sets currentPage to the page the pager
			// actually shows.
			currentPage--;
			viewPager.setCurrentItem(currentPage);
		}
	}
	
	class NextButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			currentPage++;
			viewPager.setCurrentItem(currentPage);
		}
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageSelected(int page) {
			// numPages is the index of the last page. With 3 pages it is 2: page 0 shows only
			// next, page 1 shows both buttons, and page 2 shows only previous.
			int numPages = pages.size() - 1;
			currentPage = page;
			if (page >= 0 && page < numPages) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.INVISIBLE);
			}
			
			if (page > 0 && page <= numPages) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	class RoutePagerAdapter extends PagerAdapter {
	    @Override
	    public int getCount() {
	        // The page views are built once in onCreate and reused for every pager position.
	        return pages.size();
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	    
	    @Override
	    public int getItemPosition(Object obj) { 
	        return super.getItemPosition(obj);
	    }
	    
	    @Override
	    public void startUpdate(View container) {
	    }
	    
	    @Override
	    public Object instantiateItem(View view, int position) {
	        ((ViewPager) view).addView(pages.get(position));
	        // The page view itself is the key, which is why isViewFromObject compares by identity.
	        return pages.get(position);
	    }
	    
	    @Override
	    public void destroyItem(View view, int position, Object obj) {
	        ((ViewPager) view).removeView(pages.get(position));
	    }
	
	    @Override
	    public void finishUpdate(View view) {
	    }
	    
	    @Override
	    public Parcelable saveState() {
	        // Returns no state, so nothing about the pages is saved or restored.
	        return null;
	    }
	    
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    }
	}
	
	// The points of the route shown, set by the detail load; one row each.
	static String[] endpoints;

	// Fills routeList with one row per endpoint from TravelInfo's latest load. The route screen
	// calls it again after each refresh.
	static void fillRouteList() {
		// For each endpoint index, gathers the cameras and events whose id equals that index and
		// the segment whose code equals it. Indexes with no match get empty lists or a null
		// segment.
		routeList.clear();
		for (int endpoint = 0; endpoint < endpoints.length; ++endpoint) {
			List<app.freeway.RoadSegment> cctvList = new ArrayList<app.freeway.RoadSegment>();
			for (app.freeway.RoadSegment rs : TravelInfo.cctvList) {
				// With endpoints [X, A, B, Y], a camera with id 2 goes into B's row.
				if (rs.getId() == endpoint) {
					cctvList.add(rs);
				}
			}

			List<TrafficEvent> eventList = new ArrayList<TrafficEvent>();
			for (TrafficEvent te : TravelInfo.eventList) {
				if (te.getId() == endpoint) {
					eventList.add(te);
				}
			}

			RouteInfo segment = null;
			// The loop does not stop at a match, so when several segments share a code, the last
			// one wins.
			for (RouteInfo route : TravelInfo.segments) {
				if (route.getCode() == endpoint) {
					segment = route;
				}
			}

			RoadSegment roadSegmentInfo = new RoadSegment(endpoints[endpoint], segment, cctvList, eventList);
			routeList.add(roadSegmentInfo);
		}
	}

	// Fetches details for the selected route and adds one row per endpoint to routeList.
	private class RouteDetailLoaderThread extends Thread
	{
		public void run() 
		{
			// Cleared first, so an error state or an exception leaves routeList empty when the
			// route screen opens.
			routeList.clear();
			// Reported as 2 unless the service answers with state 1
			int what = 2;
			try
	    	{
				Looper.prepare();
				
		    	// The device id and last location are sent only after privacy agreement. With
		    	// agreement but no fix, latitude and longitude are empty; without agreement, only
		    	// the road id is sent.
		    	if(PrefStore.isPrivacyAgreement()){
		    		if(LocationTracker.lastFix!=null){
						TravelInfo.refreshTravelInfo(
								routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getRoadId(),
								""+PrefStore.getUuid(),
								""+LocationTracker.lastFix.getLatitude(),
								""+LocationTracker.lastFix.getLongitude());
					}else{
						TravelInfo.refreshTravelInfo(
								routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getRoadId(),
								""+PrefStore.getUuid(),
								"",
								"");
					}
		    	}else{
					TravelInfo.refreshTravelInfo(
							routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getRoadId(),
							"",
							"",
							"");
		    	}
		    	
		    	// Read after the refresh: 0 builds the rows, 1 reports 1, and any other value
		    	// leaves what at 2 with routeList empty.
		    	int errorState = TravelInfo.errorState;
	    		if (errorState == 0)
	    		{
	    			// The viewpoint name must contain " -> ". Without it source[1] throws, the catch below
	    			// swallows it, and the handler still receives 2.
	    			String[] source = childNames.get(selectedGroup).get(selectedChild).split(" -> ");
	    			
	    			// Insert the remark's endpoints between the route's start and end
	    			String remark = routeMap.get(groupNames.get(selectedGroup)).get(selectedChild).getRemark();
	    			// A remark equal to the text "null" means there are no intermediate points, so
	    			// the endpoints are just the name's start and end.
	    			if (!remark.equals("null")) {
	    				String[] remarks = remark.split(";");
	    				// For example, name "X -> Y" with remark "A;B" gives endpoints [X, A, B,
	    				// Y]. Each index is then matched against segment, camera and event ids.
	    				endpoints = new String[remarks.length + 2];
	    				for (int i = 0; i < remarks.length; ++i) {
	    					endpoints[i + 1] = remarks[i];
	    				}
	    				endpoints[0] = source[0];
	    				endpoints[remarks.length + 1] = source[1];
	    			} else {
	    				endpoints = new String[] {source[0], source[1]};
	    			}
	    		fillRouteList();
	    		}
	    		else if (errorState == 1)
	    		{	
		    		what = 1;
	    		}
	    	}
	    	catch (Exception e)
			{
				e.printStackTrace();
			}
	    	finally
	    	{
	    		// Sent from finally, so the handler opens the route screen and the dialog closes
	    		// on every path, including exceptions.
	    		Message m = new Message();
	    		m.what = what;
	    		handler.sendMessage(m);
	    		detailProgressDialog.dismiss();
	    	}
		}
	}
}
