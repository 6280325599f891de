/*
 * Shows the travel time and segment list for one road, named by the "roadid" extra, and keeps them
 * current from a background loop. The loop sleeps ten minutes, or skips one sleep when refreshNow
 * is set. It then calls TravelInfo.refreshTravelInfo and posts message 2, so refreshViews runs on
 * the main thread and reads TravelInfo's static fields. The running and refreshNow flags are
 * shared between the threads: running is cleared in onStop and onDestroy and set again in
 * onResume. onResume also restarts an ended loop and forces a refresh when the data is over ten
 * minutes old.
 */
package com.norvato.android.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.android.subscribe.SubscribeRoadMapActivity;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import app.freeway.BitmapUtils;
import route.RouteAdapter;
import traffic.web.AdWebLoader;
import traffic.web.PrefStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class TravelRouteActivity extends Activity {
	String travelName;
	String roadId;

	DisplayMetrics dm = new DisplayMetrics();

	/**
	 * The RouteUpdateThread is used only as a Runnable; the outer Thread is the one that is
	 * started and interrupted.
	 */
	Thread updateThread = new Thread(new RouteUpdateThread());

	boolean running = true;
	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes between refreshes.
	 */
	int refreshIntervalMs = 1000 * 60 * 10;

	TextView speedText;
	TextView speedTimeText;
	TextView normalTimeText;

	RelativeLayout contentLayout = null;

	/**
	 * When true, the loop skips its next sleep once and clears the flag.
	 */
	boolean refreshNow = false;

	ExpandableListView routeExpandableList;

	ListView travelListView;
	RouteAdapter listAdapter; 

	private ProgressDialog pd;

	ImageButton mapButton = null;
	Bitmap mapIcon = null;
	Bitmap scaledMapIcon = null;

	ImageView chtImage;
	@SuppressLint("HandlerLeak")
	private Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Codes 0 and 1 show feedback toasts. Code 2 comes from the update loop after a
			// refresh that did not throw; it hides the progress indicator and redraws.
			switch(msg.what){
			case 0:
				Toast.makeText(TravelRouteActivity.this, "感謝您回報的資訊!", Toast.LENGTH_LONG).show(); 
				break;
			case 1:
				Toast.makeText(TravelRouteActivity.this, "網路連線異常!請稍候再重新上傳!", Toast.LENGTH_LONG).show(); 
				break;
			case 2:  //更新API資料完成
				hideProgressHandler.sendEmptyMessage(0); 
				refreshViews();
				break;
			}
		} 
	};
	//關閉讀取
	@SuppressLint("HandlerLeak")
	private Handler hideProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, because the handler was created there during construction;
			// the loop sends to it instead of touching the window itself.
			TravelRouteActivity.this.setProgressBarIndeterminateVisibility(false);
		}
	};
	//開啟讀取
	@SuppressLint("HandlerLeak")
	private Handler showProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			TravelRouteActivity.this.setProgressBarIndeterminateVisibility(true);
		}
	};
	private class RouteUpdateThread extends Thread {

		@Override
		public void run() {
			// Each pass checks running, so a cleared flag ends the loop only after the current
			// sleep or refresh finishes.
			while (running) {
				try {
					try {
						// An interrupt during the sleep throws InterruptedException, caught below,
						// so that pass skips the refresh. checkDataExpired sets refreshNow before
						// interrupting, so the next pass refreshes without sleeping.
						if (!refreshNow) Thread.sleep(refreshIntervalMs);
						else {
							refreshNow = false;
						}
						showProgressHandler.sendEmptyMessage(0);
						// Without the privacy agreement, no uuid or coordinates are sent. With it
						// but no location fix, only the uuid is sent, with empty coordinates.
						if(PrefStore.isPrivacyAgreement()){
							if(LocationTracker.lastFix != null)
								TravelInfo.refreshTravelInfo(roadId, PrefStore.getUuid()+"", LocationTracker.lastFix.getLatitude() + "", LocationTracker.lastFix.getLongitude() + "");
							else TravelInfo.refreshTravelInfo(roadId, PrefStore.getUuid()+"", "", "");
						}
						else TravelInfo.refreshTravelInfo(roadId, "", "", "");
						// Reached only when the refresh returned normally, so a failed refresh
						// leaves the progress indicator shown.
						Message msg = new Message(); 
						msg.what = 2;
						toastHandler.sendMessage(msg);
					} catch (Exception e) {
						// Any exception, interruption included, is printed and the loop goes on.
						System.out.println("UpdateTravelRouteInfo:thread exception");
					}
				} finally {
				}
			}
		}
	}

	/**
	 * Data counts as stale when more than 600001 ms have passed since TravelInfo.updateTime, read
	 * as local time. For example, data 11 minutes old gives 660000 > 600001 and forces a refresh.
	 * An empty updateTime skips the check, and an unparsable one prints a ParseException.
	 */
	private void checkDataExpired() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nowTime = new Date().getTime();
		try {
			if (!TravelInfo.updateTime.equals(""))
				if (nowTime - simpleDateFormat.parse(TravelInfo.updateTime).getTime() > 1000 * 60 * 10 + 1) {
					// The flag is set before the interrupt, so the woken loop sees it on its next
					// pass.
					refreshNow = true;
					// wakes the thread from its sleep, so the refresh runs now
					updateThread.interrupt();
				}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run on the main thread, since it touches views; it is called from onCreate and from
	 * message 2.
	 */
	private void refreshViews() {
		//更新UI資料
		if (TravelInfo.segments == null || speedText == null) {
			// Missing segment data ends the screen: the loop is stopped and the activity closes.
			running = false;
			updateThread.interrupt();
			finish();
			return;
		}
		String colorTag;
		if (TravelInfo.totalTravelTime != 0) {
			// Integer division by 60 gives whole minutes and drops the remainder: 1250 becomes 20.
			speedText.setText("目前約" + TravelInfo.totalTravelTime / 60 + "分鐘");
			speedText.setVisibility(View.VISIBLE);
			colorTag = TravelInfo.areaStatus;
			// "green".equals also handles a null status, so null or any unknown value is shown in
			// gray.
			if("green".equals(colorTag)) speedText.setTextColor(Color.parseColor("#32CD32"));
			else if("yellow".equals(colorTag)) speedText.setTextColor(Color.parseColor("#EFB102"));
			else if("red".equals(colorTag)) speedText.setTextColor(Color.RED);
			else speedText.setTextColor(Color.GRAY);
			normalTimeText.setText("順暢時約" + (TravelInfo.totalNormalTime / 60) + "分鐘");
			chtImage.setVisibility(ImageView.VISIBLE);
		} else {
			// A zero total hides the speed text and logo and shows the no-data message instead.
			speedText.setVisibility(View.GONE);
			chtImage.setVisibility(ImageView.GONE);
			normalTimeText.setText("此地區目前無旅行時間，請查看CCTV");
		}
		speedTimeText.setText(TravelInfo.updateTime);
		// The rows are rebuilt from the latest load; the adapter reads TravelAreaListActivity.routeList.
		if (TravelInfo.errorState == 0) TravelAreaListActivity.fillRouteList();
		// Setting the adapter again after notifying makes the list rebuild all its rows from the
		// refilled route list.
		listAdapter.notifyDataSetChanged();
		travelListView.setAdapter(listAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TravelInfo.appContext = this;
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.travelarearoute_main);
		PrefStore.init(this);
		
		Date d = new Date();
		System.out.println("travel start:"+d);

		// Every size on this screen, and in the adapter, is taken from these metrics.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int height = dm.heightPixels;
		final int width = dm.widthPixels;

		RelativeLayout h1 = (RelativeLayout) findViewById(R.id.relative_travelAreaRoute1);
		BitmapUtils.applyPercentLayout(h1, width, height, new double[] { 1.0, .12 }, new double[] { 0.005, 0.001, 0.005, 0.001 });
		contentLayout = (RelativeLayout) findViewById(R.id.relative_travelAreaRoute2);
		contentLayout.setBackgroundColor(Color.parseColor("#DCDCDC"));

		RelativeLayout h3 = (RelativeLayout) findViewById(R.id.relative_travelAreaRoute3);
		BitmapUtils.applyPercentLayoutWithRule(h3, dm.widthPixels, dm.heightPixels, new double[] { 1.0, 0.08 }, new double[] { 0.005, 0.001, 0.005, 0.001 }, RelativeLayout.ALIGN_PARENT_BOTTOM);

		Button titleButton = (Button) findViewById(R.id.button_travelAreaRouteTitle);

		// button_travelAreaRouteTitle
		ViewGroup.LayoutParams params = titleButton.getLayoutParams();
		// Both sizes scale with width only: on a 1080-pixel-wide screen they are 183 by 140 pixels
		// after truncation.
		params.width = (int) (dm.widthPixels * 0.17);
		params.height = (int) (dm.widthPixels * 0.13);
		titleButton.setLayoutParams(params);
		titleButton.setOnClickListener(new FinishClickListener());

		// The extras used here are route_sno, travelName, travelRouteKm and roadid.
		Bundle bundle = this.getIntent().getExtras();

		//setup the mapbutton
		mapButton = (ImageButton) findViewById(R.id.button_travelRouteMap);
		params = mapButton.getLayoutParams();
		params.width = (int) (dm.widthPixels * 0.154);
		params.height = (int) (dm.widthPixels * 0.13);
		mapButton.setLayoutParams(params);

		mapIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.map_icon);
		// Scaled to 12% by 10% of screen width, so 129 by 108 pixels at 1080 wide.
		scaledMapIcon = Bitmap.createScaledBitmap(mapIcon, (int) (dm.widthPixels * 0.12), (int) (dm.widthPixels * .10), true);
		mapButton.setImageBitmap(scaledMapIcon);
		// The sno is captured once here, so the map always opens this route.
		mapButton.setOnClickListener(new OpenMapListener(bundle.getString("route_sno")));


		travelName = bundle.getString("travelName");
		TextView nameText = (TextView) findViewById(R.id.travelarearouteNameText);
		nameText.setText(travelName);

		// 更新時間字串
		speedTimeText = (TextView) findViewById(R.id.travelarearoute_speedTime);

		TextView km = (TextView) findViewById(R.id.travelarearoutekm);
		km.setText("共" + bundle.getString("travelRouteKm") + "公里");

		//AdWebLoader
		roadId = bundle.getString("roadid");
		WebView mAdView = (WebView) findViewById(R.id.adWebview);
		// roadId is also what the update loop sends, so it has to be set before the thread starts
		// below.
		AdWebLoader.loadTravelAreaAd(mAdView, roadId);
		AdWebLoader.context = this;

		// CHTLogo
		chtImage = (ImageView)findViewById(R.id.chtimg);
		chtImage.setImageResource(R.drawable.cht_simple);
		chtImage.setMaxHeight(dm.heightPixels/20);
		chtImage.setMaxWidth(dm.heightPixels/20);
		chtImage.setAdjustViewBounds(true);

		// 速度顯示文字
		speedText = (TextView) findViewById(R.id.travelroutespeedtext);

		// 順暢時間文字
		normalTimeText = (TextView) findViewById(R.id.travelarearouteNormalTime);
		
		travelListView = (ListView) findViewById(R.id.ListView_travel);
		// The adapter wraps the shared static TravelAreaListActivity.routeList, which refreshViews
		// refills, so notifying it shows the new rows.
		listAdapter = new RouteAdapter(this, TravelAreaListActivity.routeList, dm);

		routeExpandableList = (ExpandableListView) findViewById(R.id.expandablelistView_travel);
		travelListView.setVisibility(ListView.VISIBLE);
		routeExpandableList.setVisibility(ListView.GONE);

		// The first draw uses whatever TravelInfo already holds. The thread then sleeps ten
		// minutes, unless onResume, which runs next, finds the data stale and wakes it.
		refreshViews();
		updateThread.start();
	}

	@Override
	protected void onDestroy() {
		// Hides the progress indicator in case a refresh was still showing it.
		if (this.hideProgressHandler != null) this.hideProgressHandler.sendEmptyMessage(0);
		if (pd != null) pd.dismiss();
		running = false;
		updateThread.interrupt();

		// Clears the background drawable's callback, so the drawable no longer refers to the
		// layout.
		contentLayout.getBackground().setCallback(null);

		routeExpandableList = null;

		// The map bitmaps are recycled only when still live, and then nulled, so this runs at most
		// once for each.
		if ((mapIcon != null) && (!mapIcon.isRecycled())) {
			mapIcon.recycle();
			mapIcon = null;
		}
		if ((scaledMapIcon != null) && (!scaledMapIcon.isRecycled())) {
			scaledMapIcon.recycle();
			scaledMapIcon = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;

		// A Thread cannot be started twice, so an ended loop is replaced. A loop still sleeping
		// after onStop keeps going, because running was set back to true above.
		if (!updateThread.isAlive()) {
			updateThread = null;
			updateThread = new Thread(new RouteUpdateThread());
			updateThread.start();
		}
		// Runs on every resume, including the first one after onCreate.
		checkDataExpired();
	}

	class FinishClickListener implements View.OnClickListener {

		public void onClick(View arg0) {
			finish();
		}

	};

	class OpenMapListener implements View.OnClickListener {
		String sno;
		public OpenMapListener(String sno) {
			System.out.println("sno:" + sno);
			this.sno = sno;
		}

		public void onClick(View v) {
			System.out.println("TravelRouteActivity click");
			// The map screen receives the route's sno under the "sno" key.
			Intent i = new Intent();
			i.setClass(TravelRouteActivity.this, SubscribeRoadMapActivity.class);
			Bundle b = new Bundle();
			b.putString("sno", sno);
			i.putExtras(b);
			startActivity(i);
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the flag is cleared: a sleeping loop leaves when it next wakes, unless onResume
		// sets running again first.
		running = false;
	}
	
}
