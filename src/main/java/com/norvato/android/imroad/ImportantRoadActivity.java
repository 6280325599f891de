/*
 * Shows pages of road labels in a ViewPager above a route list, and turns taps into background
 * loads whose results come back through one Handler. A label tap stores the road's route name in
 * the static routeName, sends an analytics event, loads an ad and starts RouteLoader, which
 * fetches that road's routes and posts code 2 with the list. The handler pairs routes of the same
 * road into rows and binds them to the ListView. A row tap starts SubscribeLoader, whose code 0
 * opens SubscribeListInfo with the chosen row; code 1 from either thread shows a network error
 * toast. Both threads read routeName and routeID, which the UI thread sets just before starting
 * them.
 */
package com.norvato.android.imroad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeListInfo;
import com.norvato.android.subscribe.SubscribeLogin;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.freeway.BitmapUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import traffic.web.AdWebLoader;
import traffic.web.PrefStore;

import roads.RoadNames;

public class ImportantRoadActivity extends Activity {

	private static String TAG = "ImportantRoadActivity";
	/**
	 * Gates the Log.d calls in onCreate and RouteLoader.
	 */
	private static  boolean debugLogging = true;
	ListView listView;
	/**
	 * Pointed by each RouteLoader run at the list that run builds.
	 */
	List<HashMap<String, String>> routes = new ArrayList<HashMap<String, String>>();
	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Rows shown by the ListView; buildRouteList clears and refills this same list on every load,
	 * and setupRouteList wraps it in a new adapter.
	 */
	ArrayList<HashMap<String, String>> routeEntries = new ArrayList<HashMap<String, String>>();
	/**
	 * Map of the tapped row, sent to SubscribeListInfo as the "item" extra.
	 */
	HashMap<String, String> selectedRoute;
	/**
	 * Static, so the worker threads and AdWebLoader read the name set by the latest loadRoute
	 * call.
	 */
	public static String routeName = "";
	String routeID;
	/**
	 * Shown while SubscribeLoader runs; it is not cancelable, so the user waits for the thread's
	 * result.
	 */
	private ProgressDialog subscribeLoadingDialog;
	private ProgressDialog routeLoadingDialog;
	/**
	 * Nothing in this class sets this to true; when it is true, the next onResume sets
	 * returnedFromSubscribe.
	 */
	boolean waitingForReturn = false;
	static boolean returnedFromSubscribe;
	RelativeLayout headerLayout;

	/**
	 * Each inner array becomes one ViewPager page, so here the first page holds four labels and
	 * the second holds one.
	 */
	private String[][] roadGroups = { 
			{ RoadNames.firstPageFirstRoad, RoadNames.firstPageSecondRoad, RoadNames.firstPageThirdRoad, RoadNames.firstPageFourthRoad },
			{ RoadNames.secondPageFirstRoad } };
	/**
	 * Mirrors the pager index; the arrow buttons step it and onPageSelected overwrites it.
	 */
	private int currentPage = 0;
	private ArrayList<View> pageViews = null;
	private ViewGroup rootView = null;
	private ViewPager viewPager = null;
	private ImageView previousButton = null;
	private ImageView nextButton = null;
	/**
	 * Every label from every page, in creation order, so a tap can reset the highlight of all the
	 * others.
	 */
	private ArrayList<TextView> roadButtons = new ArrayList<TextView>();
	/**
	 * Its count field goes up once per created label; the label for which it reaches 1 is drawn
	 * selected.
	 */
	private RoadNames counter = new RoadNames();
	private TextView selectedRoadView = null;
	private WebView adWebView;

	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	
	/*--for GA Tracking--*/
	private Tracker tracker;
	/**
	 * Used both as the analytics screen name and as the category of every event sent here.
	 */
	private String screenName = "都市重要道路";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*--Start Analytics--*/
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// getTracker creates the tracker on first use and returns the same one afterwards.
		tracker = application.getTracker();
		tracker.setScreenName(screenName);

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		if (debugLogging)
			Log.d(TAG, "Analytics, sent screen name: " + screenName);
		
		// Width sizes the labels, buttons and info icon; height sizes padding and the background
		// bitmap.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int screenWidth = metrics.widthPixels;
		
		SubscribeApi.context = this;
		// Runs before any SubscribeLoader, which reads the privacy flag and UUID from PrefStore.
		PrefStore.init(this);

		// Inflated without a parent; rootView is kept to find the ViewPager below.
		rootView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.importantroad_main, null);

		setContentView(rootView);
		
		/*--ad web view--*/
		adWebView = (WebView)this.findViewById(R.id.AdWebViewImportantRoad);

		pageViews = new ArrayList<View>();

		// Builds one page view per road group, all up front, so the adapter only attaches and
		// detaches them.
		for (int i = 0; i < roadGroups.length; i++) {
			pageViews.add(createRoadRow(roadGroups[i], screenWidth));
		}

		previousButton = (ImageView) findViewById(R.id.ivPreviousButton);
		// Top padding is 2.5% of screen height, e.g. 48 px on a 1920 px tall screen.
		previousButton.setPadding(5,(int) (metrics.heightPixels * 0.025), 0, 0);

		nextButton = (ImageView) findViewById(R.id.ivNextButton);
		nextButton.setPadding(0, (int) (metrics.heightPixels * 0.025), 5, 0);

		previousButton.setOnClickListener(new PreviousPageListener());
		nextButton.setOnClickListener(new NextPageListener());
		// The next arrow is revealed here only when there is a second page; after that
		// onPageSelected controls both arrows.
		if (pageViews.size() > 1)
			nextButton.setVisibility(View.VISIBLE);

		viewPager = (ViewPager) rootView.findViewById(R.id.slideMenu);
		viewPager.setAdapter(new RoadPagerAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		listView = (ListView) findViewById(R.id.listView_importantroad);

		backgroundLayout = (RelativeLayout) findViewById(R.id.importantroad_layout2);
		Resources resources = getResources();
		// Decodes the background at full width by 80% of height, e.g. 1080 x 1536 on a 1080 x 1920
		// screen; the drawable is kept in a field so onDestroy can recycle its bitmap.
		backgroundDrawable = new BitmapDrawable(BitmapUtils.decodeSampledBitmap(resources,
				R.drawable.main_bg, metrics.widthPixels, (int)(metrics.heightPixels*0.8)));
		backgroundLayout.setBackgroundDrawable(backgroundDrawable);
		
		//title 
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.importantroad_layout1);
		BitmapUtils.applyPercentLayout(titleLayout, metrics.widthPixels, metrics.heightPixels, 
				new double[]{1,0.12}, new double[]{0.005,0.001,0.005,0.001}); 

		titleLayout.setBackgroundResource(R.drawable.title_background);
		
		//title2
		headerLayout = (RelativeLayout) findViewById(R.id.importantroad_layout3);
		BitmapUtils.applyPercentLayoutWithRule(headerLayout, metrics.widthPixels, metrics.heightPixels, 
				new double[]{1,0.08}, new double[]{0.001,0.001,0.001,0.001}, RelativeLayout.ALIGN_PARENT_BOTTOM); 
		
		// Loads the first road of the first page; it must come after tracker and adWebView are
		// set, because loadRoute uses both.
		loadRoute(roadGroups[0][0]);
		
		Button titleLeftButton = (Button) findViewById(R.id.button_imroadTitle);
		android.view.ViewGroup.LayoutParams leftButtonParams = titleLeftButton
				.getLayoutParams();
		// On a 1080 px wide screen this button becomes 166 x 140 px.
		leftButtonParams.width = (int) (0.154 * screenWidth);
		leftButtonParams.height = (int) (0.13 * screenWidth);
		titleLeftButton.setLayoutParams(leftButtonParams);
		titleLeftButton.setOnClickListener(new CloseClickListener());

		Button titleRightButton = (Button) findViewById(R.id.button_imroadTitle2);
		android.view.ViewGroup.LayoutParams rightButtonParams = titleRightButton
				.getLayoutParams();
		// Wider than the left button: 291 x 140 px on a 1080 px wide screen.
		rightButtonParams.width = (int) (0.27 * screenWidth);
		rightButtonParams.height = (int) (0.13 * screenWidth);
		titleRightButton.setLayoutParams(rightButtonParams);
		titleRightButton.setOnClickListener(new ShowInfoClickListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A dialog still showing when the activity goes away is dismissed here first.
		if(subscribeLoadingDialog != null && subscribeLoadingDialog.isShowing())
			subscribeLoadingDialog.dismiss();

		// Detaches the drawable from the view before its bitmap is recycled; isRecycled guards
		// against recycling twice.
		backgroundLayout.getBackground().setCallback(null);
		if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) 
			backgroundDrawable.getBitmap().recycle();

		System.gc();
	}
	
	@Override
	protected void onRestart() {
		// Runs before onResume after a stop, so the finishing branch in onResume acts only on a
		// resume that had no restart before it.
		returnedFromSubscribe = false;
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after waitingForReturn was set only marks the return; a later resume
		// that still sees returnedFromSubscribe dismisses the route dialog and closes the
		// activity.
		if (waitingForReturn) {
			returnedFromSubscribe = true;
			waitingForReturn = false;
		}
		else if (returnedFromSubscribe){
			returnedFromSubscribe = false;
			routeLoadingDialog.dismiss();
			finish();
		}
	}
	
	/**
	 * Returns one horizontal row holding a label per road name; each label keeps its name as its
	 * tag, which the click listener passes to loadRoute.
	 */
	public View createRoadRow(String[] labels, int screenWidth)  {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		for (int k = 0; k < labels.length; k++) {
			TextView tv = new TextView(this);
			tv.setTag(labels[k]);
			// addView below is given the shared weighted params, and those take the place of the
			// params set here.
			tv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth/4, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setText(labels[k]);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(roadClickListener);
			tv.setTextSize(16);

			// Only the very first road label starts out selected
			if (++counter.count == 1) {
				tv.setBackgroundResource(R.drawable.road_press);
				tv.setTextColor(Color.BLACK);
			}

			ll.addView(tv, params);
			roadButtons.add(tv);
		}
		return ll;
	}
	
	/**
	 * Each call shows a fresh loading dialog and starts a new RouteLoader; earlier threads keep
	 * running and still post their own results.
	 */
	public void loadRoute(String location) {
		routeName = RoadNames.getRouteName(location);

		// GA Tracking
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(screenName)
				.setAction("Push")
				.setLabel(routeName)
				.build());
		
		AdWebLoader.context = this;
		AdWebLoader.loadCityAd(adWebView, routeName);

		routeLoadingDialog = new ProgressDialog(this);
		routeLoadingDialog.setMessage("載入資料...");
		routeLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		routeLoadingDialog.setCancelable(true);
		routeLoadingDialog.show();

		new RouteLoader().start();
	}
	
	/**
	 * Highlights the tapped label, resets every label whose text differs from the tapped tag, then
	 * loads that road.
	 */
	View.OnClickListener roadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String location = v.getTag().toString();
			
			if(v.isClickable()) {
				selectedRoadView = (TextView)v;
				selectedRoadView.setBackgroundResource(R.drawable.road_press);
				selectedRoadView.setTextColor(Color.BLACK);
				
				for (int i = 0; i < roadButtons.size(); i++) {
					if (!location.equals(roadButtons.get(i).getText())) {
						roadButtons.get(i).setBackgroundDrawable(null);
						roadButtons.get(i).setTextColor(Color.WHITE);
					}
				}
				
				loadRoute(location);
			}
		}
	};

	class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}
	/**
	 * Click to show some info about the data
	 */
	class ShowInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Scales the icon to a square of one fifteenth of the screen width, e.g. 72 px at 1080
			// px.
			Bitmap src = ((BitmapDrawable) ImportantRoadActivity.this.getResources().getDrawable(R.drawable.cht_simple)).getBitmap();
			Bitmap dest = Bitmap.createScaledBitmap(src, metrics.widthPixels/15, metrics.widthPixels/15, true);

			Drawable drawable = new BitmapDrawable(getResources(), dest);
			String titleTV = ImportantRoadActivity.this.getResources().getText(R.string.imRoadTitle2).toString();
			String spanedString = " 圖示表範例公司獨家提供之交通資訊)";
			final SpannableStringBuilder ssBuilder = new SpannableStringBuilder(titleTV + spanedString);
			drawable.setBounds( 0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			// The image span covers one character, the leading space of the appended text, so the
			// icon sits right after the title.
			ssBuilder.setSpan(imageSpan, titleTV.length(), titleTV.length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			AlertDialog.Builder ab = new AlertDialog.Builder(ImportantRoadActivity.this);
			ab.setTitle("資訊說明");
			ab.setMessage(ssBuilder);
			// The handler is empty; the button only closes the dialog.
			ab.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ab.show();
		}
	}

	/**
	 * No bounds check here; onPageSelected hides this arrow on the first page.
	 */
	class PreviousPageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			currentPage--;
			viewPager.setCurrentItem(currentPage);
		}
	}

	class NextPageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			currentPage++;
			viewPager.setCurrentItem(currentPage);
		}
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * With two pages max is 1: page 0 shows next and hides previous, page 1 hides next and
		 * shows previous.
		 */
		@Override
		public void onPageSelected(int idx) {
			int max = pageViews.size() - 1;
			currentPage = idx;
			if (idx >= 0 && idx < max)
				nextButton.setVisibility(View.VISIBLE);
			else
				nextButton.setVisibility(View.INVISIBLE);
			if (idx > 0 && idx <= max)
				previousButton.setVisibility(View.VISIBLE);
			else
				previousButton.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Serves the prebuilt pages; instantiateItem returns the page view itself as the key, so
	 * isViewFromObject can compare by identity.
	 */
	class RoadPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(pageViews.get(position));
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null gives the pager no adapter state to restore.
			return null;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));

			return pageViews.get(position);
		}
	}
	
	// Route list parsing thread
	private class RouteLoader extends Thread {

		/**
		 * Runs off the UI thread and hands its result to messageHandler, which builds the list on
		 * the UI thread.
		 */
		@Override
		public void run() 
		{
			// 2 builds the list from this load's own list, which a later load neither clears nor
			// replaces; an exception posts 1, the network error.
			int result = 2;
			ArrayList<HashMap<String, String>> loaded = new ArrayList<HashMap<String, String>>();
		    try
		    {
		    	if(debugLogging) Log.d(TAG, "LoadImportantRoute");
		    	// Gives this worker thread a Looper, which Android requires before a Handler can
		    	// be created on it.
		    	Looper.prepare();
				
		    	// Points the shared field at this run's own list before the fetch replaces it.
		    	routes = loaded;
		    	
		    	SubscribeLogin.appContext = ImportantRoadActivity.this;
		        routes = loaded = SubscribeLogin.fetchRouteNames(routeName, "cht");
				// The state reported by SubscribeLogin becomes the message code, so 0, 1 and 2
				// trigger their handler cases and any other value is ignored.
				result = SubscribeLogin.routeLoadState;
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		        result = 1;
		    }
		    finally
		    {
		        Message msg = new Message();
		        msg.what = result;
		        msg.obj = loaded;
		        // The message is posted before the dialog is dismissed.
		        messageHandler.sendMessage(msg);

		        routeLoadingDialog.dismiss();
		    }
		}
	}
	
	/**
	 * Fetches data for the tapped row in the background and posts a code: 0 opens
	 * SubscribeListInfo and 1 shows the network error.
	 */
	private class SubscribeLoader extends Thread {

		@Override
		public void run() 
		{
			// An exception posts 1, the network error, instead of opening SubscribeListInfo.
			int result = 0;
		    try
		    {
		    	Looper.prepare();
				
		    	SubscribeApi.reset();
		    	SubscribeApi.account = routeName;
		    	SubscribeApi.routeId = routeID;
		    	
				// The UUID is sent only after the privacy agreement, and the location only when
				// LocationTracker has a last fix; the "" + concatenation turns each value into a
				// string.
				if(PrefStore.isPrivacyAgreement()) 
				{
					if (LocationTracker.lastFix != null)
						SubscribeApi.fetchFusionInfo("" + PrefStore.getUuid(), 
								"" + LocationTracker.lastFix.getLatitude(), 
								"" + LocationTracker.lastFix.getLongitude());
					else
						SubscribeApi.fetchFusionInfo("" + PrefStore.getUuid(), "", "");
				}
				else {
					SubscribeApi.fetchFusionInfo("", "", "");
				}
		        
		        // errorFlag becomes the message code; 0 opens the subscribe list.
		        result = SubscribeApi.errorFlag;
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		        result = 1;
		    }
		    finally
		    {
		        // Dismissed before the result is posted, so the dialog is gone before the next
		        // screen or toast appears.
		        subscribeLoadingDialog.dismiss();

		        Message msg = new Message();
		        msg.what = result;
		        messageHandler.sendMessage(msg);
		    }
		}
	}
	
	/**
	 * Created on the UI thread as a field, so both worker threads' messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 0: //start subscribe list
					startSubscribeList();
					break;
				case 1:
					Toast.makeText(ImportantRoadActivity.this, "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show();
					break;
				case 2:
					// msg.obj holds the list that RouteLoader built in its run.
					buildRouteList((ArrayList<HashMap<String, String>>) msg.obj);
					setupRouteList();
					break;
			}
		}
	};
	
	public boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}

	private void startSubscribeList()
	{
		Intent i = new Intent();
		i.setClass(this, SubscribeListInfo.class);
		Bundle bd = new Bundle();

		// The row map is passed whole; HashMap is Serializable.
		bd.putSerializable("item", selectedRoute);
		
		i.putExtras(bd);
		startActivityForResult(i, 1);
	}
	
	// Pairs consecutive routes of the same road into one row
	private void buildRouteList(ArrayList<HashMap<String, String>> routes) 
	{
		// Each name must look like "road(part)", since both split results are indexed. A route
		// waits as item; the next route either joins it as the second half of a row or, on a
		// different road, sends item out alone and takes over the waiting place. Example: A(x),
		// A(y), B(z) gives row "1." A with x and y, then row "2." B with z; A(x), B(y) gives "1."
		// A and "2." B.
		HashMap<String, String> item;
		HashMap<String, String> nextItem;
		// Rows from an earlier load do not carry over.
		routeEntries.clear();
		
		int numOfSecond = 0;
		int count = 0;
		String curFsName = ""; // current first search name
		String nextFsName; // next first search name

		item = new HashMap<String, String>();
		
		for (int i = 0; i < routes.size(); i++)	
		{
			nextItem = routes.get(i);

			// An odd count means a route is waiting for a partner.
			if ((count != 0) && (count % 2 == 1))
			{
				nextFsName = nextItem.get("name").split("\\(")[0];
				
				if(curFsName.equals(nextFsName)){
					item.put("secondRouteID", nextItem.get("routeID"));
					// nextItem's name is still raw here; it is cut down to the road part only on
					// the next line of the loop.
					item.put("secondName", nextItem.get("name").split("\\(")[1].replaceAll("\\)", ""));
					numOfSecond++;
				}
				else {
					// The extra step flips parity, so the route prepared below becomes the one
					// waiting for a partner.
					count++;
					numOfSecond++;
				}

				item.put("count", numOfSecond +".");
				
				/* Add this row to route entries */
				routeEntries.add(item);
			}

			item = routes.get(i);
			curFsName = item.get("name").split("\\(")[0];
			// Rewrites the map in place: firstName gets the part inside the brackets and name is
			// cut down to the road part.
			item.put("firstName", item.get("name").split("\\(")[1].replaceAll("\\)", ""));
			item.put("name", curFsName);

			count++;
		}

		// An odd count means the last route found no partner and was only prepared: it gets a row
		// of its own.
		if (count % 2 == 1) {
			item.put("count", ++numOfSecond + ".");
			routeEntries.add(item);
		}
	}
	
	/**
	 * The list shows the road name and the row number; a row tap sends its first route's ID and
	 * road name to SubscribeLoader.
	 */
	private void setupRouteList(){
		/* Set adapter for list */
		SimpleAdapter listAdapter = new SimpleAdapter(
				this, 
				routeEntries,
				R.layout.subscribelist_name,
				new String[] { "name", "count"}, 
				new int[] { R.id.subscribeName, R.id.subscribeNameCount});

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view,
					int position, 
					long id) 
			{
				selectedRoute = (HashMap<String, String>)parent.getAdapter().getItem(position);
				
				SubscribeApi.routeName = selectedRoute.get("name");
				// The first route of the pair; secondRouteID is not read here.
				routeID = selectedRoute.get("routeID");

				System.out.println("subscribe:" + routeID + " " + (new Date()));
				
				// GA Tracking
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(screenName)
						.setAction("Push")
						.setLabel(routeID)
						.build());

				// Without a network no thread starts and only a toast is shown.
				if(isNetworkAvailable()){
					subscribeLoadingDialog = new ProgressDialog(ImportantRoadActivity.this);
					subscribeLoadingDialog.setMessage("載入資料...");
					subscribeLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					subscribeLoadingDialog.setCancelable(false);
					subscribeLoadingDialog.show();
					
					new SubscribeLoader().start();
				}
				else {
					Toast.makeText(ImportantRoadActivity.this, 
							"網路連線有問題\n請重新檢查是否連線至網路!", 
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
