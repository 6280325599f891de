/*
 * Shows a list of popular area names loaded on a background thread and, when a row is tapped,
 * loads that area's data on a second thread before opening the map screen. Both threads report
 * back by sending a Message to the shared handler, whose what code picks the outcome: 0 numbers
 * and binds the list, 1 shows a connection toast, 2 opens PopularAreaMapActivity. The load thread
 * replaces popularAreas, and the handler reads it on the main thread, so the list is bound only
 * after that message arrives. A progress dialog is shown before each thread starts, and the thread
 * dismisses it when it ends.
 */
package com.norvato.android.populararea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.freeway.BitmapUtils;

import traffic.popularArea.PopularAreaUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import traffic.web.PrefStore;

public class PopularAreaListActivity extends Activity {
	/**
	 * Gates only the Log.d calls in this class.
	 */
	static boolean debugMode = true;
	DisplayMetrics displayMetrics = new DisplayMetrics();

	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	private Tracker analyticsTracker;
	/**
	 * Each row map is read by its "name", "count" and "routeID" keys; the load thread replaces the
	 * whole list.
	 */
	List<HashMap<String, String>> popularAreas = new ArrayList<HashMap<String, String>>();
	/**
	 * Used both as the analytics screen name and as the event category for row taps.
	 */
	private String screenName = "熱點區域路況";
	private ProgressDialog progressDialog;
	ListView listView ;

	@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// Rows are numbered before binding so the adapter finds "count"; the cast throws
				// if the fetched list is not an ArrayList.
				addRowNumbers((ArrayList<HashMap<String, String>> )popularAreas);
				bindAdapter();
				break;
			case 1:
				Toast.makeText(PopularAreaListActivity.this , "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show() ;
				break ;
			case 2:
				openMap();
				break ;				
			}
		}
	};
	private void openMap() {
		Intent intent = new Intent();
		intent.setClass(PopularAreaListActivity.this, PopularAreaMapActivity.class);
		startActivityForResult(intent, 1);
	}
	private class PopularAreaLoadThread extends Thread {
		@Override
		public void run() {
			if(debugMode) Log.d("PopularAreaListActivity", "LoadPopularArea") ;
			Message message = null ;
			// Starts at 0 and takes PopularAreaUpdater.lastError after the fetch, so a zero error
			// makes the handler bind the list.
			int what = 0 ;
			try {
				Looper.prepare() ;
				String cacheVersion = getResources().getText(R.string.version).toString() ;
				popularAreas = PopularAreaUpdater.fetchPopularAreaNames(cacheVersion) ;
				what = PopularAreaUpdater.lastError ;
			} catch (Exception e) {
				e.printStackTrace();
				what = 1 ;
			} finally{
				// The finally block sends exactly one message per run, even when the fetch throws,
				// and always dismisses the dialog.
				message = new Message() ;
				message.what = what ;
				handler.sendMessage(message) ;					
				progressDialog.dismiss();
			}
			
		}
	}
	/**
	 * Each call replaces progressDialog, and a finishing thread dismisses whichever dialog the
	 * field holds at that moment.
	 */
	private void showLoading(){ 
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("載入資料...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	/**
	 * Writes a 1-based label in place, so three areas get "1.", "2." and "3.".
	 */
	private void addRowNumbers(ArrayList<HashMap<String, String>> popularAreas) {
		for( int j=0; j < popularAreas.size(); ++j ){
			popularAreas.get(j).put("count" , "" + (j+1) + "."); 
		}
	}

	/**
	 * The from and to arrays pair "name" with subscribeName and "count" with subscribeNameCount,
	 * position by position.
	 */
	private void bindAdapter() {
		SimpleAdapter arrayAdapter =  new  SimpleAdapter(
				this,
				popularAreas,
				R.layout.subscribelist_name, 
				new String[]{"name", "count"}, 
				new int[] {R.id.subscribeName, R.id.subscribeNameCount}
				);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> clickview, View view, int position, long id) {
				@SuppressWarnings("rawtypes")
				HashMap map = (HashMap )clickview.getAdapter().getItem(position);
				if(map != null){
					// A row without "routeID" gives null, which is still logged, sent as the event
					// label and passed to the thread.
					String routeId = (String )map.get("routeID") ;
					if(debugMode ) Log.d("PopularAreaListActivity", "routeID=" + routeId) ;
					analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel(routeId).build());
					// The network is checked before the dialog is shown, so an offline tap only
					// shows a toast.
					if ( isNetworkAvailable() ) {
						showLoading() ;
						new RouteDataThread(routeId).start();
					}else{
						Toast.makeText(PopularAreaListActivity.this , "網路連線有問題\n請重新檢查是否連線至網路!", Toast.LENGTH_LONG).show();
					}					
				}
			}
		});
	}

	private class RouteDataThread extends Thread{
		String routeId ;
		public RouteDataThread(String routeId) {
			this.routeId = routeId ;
		}
		@Override
		public void run() {
			Message message = null ;
			// Stays 2 (open the map) unless the updater reports a non-zero lastError, which
			// replaces it, or the load throws, which sends 1.
			int what = 2 ;
			try {
				Looper.prepare() ;
				// lastDataPopularArea is set before loading so the updater holds the chosen route id.
				PopularAreaUpdater.lastDataPopularArea = routeId ;
				// With the agreement, the uuid is sent, and coordinates are added only when a
				// location fix exists.
				if (PrefStore.isPrivacyAgreement() ) {
					if( LocationTracker.lastFix != null ){
						// String concatenation turns the double coordinates into decimal strings.
						PopularAreaUpdater.loadPopularArea(routeId, "" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude() );
					}else{
						PopularAreaUpdater.loadPopularArea(routeId, "" + PrefStore.getUuid(), "", "" );	
					}
				} else { // no privacy agreement: send neither uuid nor location
					PopularAreaUpdater.loadPopularArea(routeId, "", "", "");
				}
				// For example, lastError 1 gives what 1 and the connection toast, while 0 keeps 2
				// and opens the map.
				int error = PopularAreaUpdater.lastError ;
				if( error != 0 ) what = error ;
				else  what = 2 ;//Entry Map
			} catch (Exception e) {
				e.printStackTrace();
				what = 1 ;
			} finally{
				message = new Message() ;
				message.what = what ;
				PopularAreaListActivity.this.handler.sendMessage(message) ;				
				progressDialog.dismiss();
			}
		}
	}	
	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; a null active network gives false.
	 */
	public boolean isNetworkAvailable(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ;
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo() ;
		if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
			return true ;
		}else return false ;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.populararea);
		AnalyticsApplication application = (AnalyticsApplication) getApplication() ;
		analyticsTracker = application.getTracker() ;
		analyticsTracker.setScreenName(screenName); 
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build()) ;
		if (debugMode) Log.d("PopularAreaListActivity", "Analytics, sent screen name: " + screenName) ;
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);	//取得螢幕寬、長px值		
		// The updater receives this activity as its context before either thread can run.
		PopularAreaUpdater.context = this ;
		
		RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.popularArea_Layout1);
		double[] layoutScale = {1.000, 0.120};
		double[] positionScale = {0.005, 0.001, 0.005, 0.001};
		BitmapUtils.applyPercentLayout(relativeLayout, displayMetrics.widthPixels, displayMetrics.heightPixels, layoutScale, positionScale);
		
		backgroundLayout = (RelativeLayout) this.findViewById(R.id.popularArea_Layout2);
		backgroundLayout.setBackgroundResource(R.drawable.main_bg);
		
		RelativeLayout layout3 = (RelativeLayout)this.findViewById(R.id.popularArea_Layout3) ;
		// Stretches layout3 to the full screen width and pins it to the parent's bottom.
		RelativeLayout.LayoutParams layout3Param = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout3Param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout3.setLayoutParams(layout3Param);
		View blankView = new View(this);
		// For a 1920 px tall screen, the minimum height is (int)(1920 × 0.015) = 28 px.
		blankView.setMinimumHeight((int)(displayMetrics.heightPixels * 0.015)) ;
		
		listView = (ListView) findViewById(R.id.listView_popularArea);
		// The dialog is created before the thread starts, so the thread's dismiss call finds a
		// dialog.
		showLoading();
		new PopularAreaLoadThread().start();
		
		// Only RouteDataThread reads PrefStore, and it starts after a row tap, which comes after
		// this call.
		PrefStore.init(this);
		
		Button btn4Title = (Button)this.findViewById(R.id.button_popularAreaTitle) ;
		ViewGroup.LayoutParams layoutParams = btn4Title.getLayoutParams();
        // Both sides scale with the screen width; at 1080 px the button is 166 px wide and 140 px
        // tall.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.154);
        layoutParams.height = (int) (displayMetrics.widthPixels * 0.130);
        btn4Title.setLayoutParams(layoutParams);
        btn4Title.setOnClickListener(new BackClickListener());           
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the background drawable's callback from the layout when the activity is torn
		// down.
		backgroundLayout.getBackground().setCallback(null);
		// Recycles the bitmap only when the drawable exists and the bitmap has not already been
		// recycled.
		if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) {
			backgroundDrawable.getBitmap().recycle();
		}
	}
	/**
	 * Finishes the activity when the title button is pressed.
	 */
	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	}
}
