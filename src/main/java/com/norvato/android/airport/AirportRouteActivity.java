/*
 * Shows a list of airport routes and opens a route's detail screen when one is picked. onCreate
 * logs a usage record, sizes views from screen metrics and starts SubscribeLoadThread, which
 * fetches route names into alldata and posts a code to handler. handler runs on the main thread
 * and fills the list, shows a network error or opens SubscribeListInfo. Picking a row starts
 * RouteLoadThread, which loads that route's speed data and posts through the same handler. Static
 * type, finalExit and statisticsItemSet are shared across instances; onDestroy uploads statistics
 * and frees the background bitmap.
 */
package com.norvato.android.airport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import app.freeway.BitmapUtils;

import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeListInfo;
import com.norvato.android.subscribe.SubscribeLogin;
import com.norvato.android.traffic.plus.FreewayTrafficApi;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.TrafficMainActivity;

import traffic.web.CimobileRecord;
import traffic.web.PrefStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@SuppressLint({ "SimpleDateFormat", "SetJavaScriptEnabled" })
public class AirportRouteActivity extends Activity {

	ListView listView_airportRoute;
	private ProgressDialog pd1;
	private ProgressDialog pd;
	// Replaced by the worker thread and read by handler case 2, whose cast fails unless the
	// fetched list is an ArrayList.
	List<HashMap<String, String>> alldata = new ArrayList<HashMap<String, String>>();
	DisplayMetrics dm = new DisplayMetrics();
	// Adapter rows; each map has "name", "routeID" and the "count" label added by addRouteItem.
	ArrayList<HashMap<String, String>> routeItems = new ArrayList<HashMap<String, String>>();
	// True when opened without extras; then back goes to TrafficMainActivity and onDestroy may
	// release location tracking.
	boolean apilogin = false;
	boolean leavemycht = false;
	public static String type = "";
	int deviceId;
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Static, so it outlives an instance; set in onResume after request 5 returns, cleared by
	// onRestart and onDestroy.
	static boolean finalExit = false;
	// Appended on each direct entry; onDestroy uploads it when not empty, and nothing here clears
	// it.
	public static List<CimobileRecord> statisticsItemSet = new ArrayList<CimobileRecord>();
	RelativeLayout airportRoute_layout2;
	private BitmapDrawable bitmapDrawable = null;

	@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent i = new Intent();
				i.setClass(AirportRouteActivity.this, SubscribeListInfo.class);
				startActivityForResult(i, 1);
				break;
			case 1:// 網路連線異常
				Toast.makeText(AirportRouteActivity.this, "網路連線異常!請稍候再試!",
						Toast.LENGTH_LONG).show();
				break;
			case 2:// 顯示路線列表
				addRouteItem((ArrayList<HashMap<String, String>>) alldata);
				showSubscribeList();
				break;
			}
		}
	};
	String routeID;

	// Only the request code matters. Code 2 means TrafficMainActivity, opened by the back button,
	// has returned, so this screen closes too.
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 2)
			AirportRouteActivity.this.finish();

		if (requestCode == 5) {
			leavemycht = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airportroute);
		SubscribeApi.context = AirportRouteActivity.this;

		PrefStore.init(AirportRouteActivity.this);
		deviceId = PrefStore.getUuid();
		// 0 means no id is stored yet; the new hash is saved for later launches and only then
		// copied to TrafficMainActivity.deviceId.
		if (deviceId == 0) {
			deviceId = computeDeviceHash();

			PrefStore.setUuid(deviceId);
			TrafficMainActivity.deviceId = deviceId;
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			apilogin = true;
			SubscribeLogin.appVersion = getResources().getText(R.string.version)
					.toString();

			CimobileRecord item;
			// The dialog does not block, so this launch's record stays blank whatever the answer;
			// device id and location are logged only if the user agreed earlier.
			if (!PrefStore.isPrivacyAgreement()) {
				showPrivacyDialog();
				String sysDate = sDateFormat.format(new java.util.Date());
				item = new CimobileRecord(" ", " ", 'I', sysDate, " ");
			} else {
				String latitude = " ";
				String longitude = " ";

				if (LocationTracker.lastFix != null) {
					latitude = "" + LocationTracker.lastFix.getLatitude();
					longitude = "" + LocationTracker.lastFix.getLongitude();
				}
				String sysDate = sDateFormat.format(new java.util.Date());
				String tmpdevice = "" + deviceId;
				item = new CimobileRecord(latitude, longitude, 'I', sysDate,
						tmpdevice);
			}

			statisticsItemSet.add(item);
		} else {
			apilogin = false;
		}
		// Read by both worker threads as the fetch type and as SubscribeApi.account.
		type = "airplane";
		pd1 = new ProgressDialog(AirportRouteActivity.this);
		pd1.setMessage("載入資料...");
		pd1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd1.setCancelable(true);
		pd1.show();

		// Its result reaches the handler only after onCreate returns, so the views found below are
		// ready by then.
		new SubscribeLoadThread().start();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		listView_airportRoute = (ListView) findViewById(R.id.listView_airportRoute);

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.airportRoute_layout1);
		double[] layout1_hw = { 1.0, 0.120 };
		double[] layout1_mrgn = { 0.005, 0.001, 0.005, 0.001 };
		BitmapUtils.applyPercentLayout(layout1, dm.widthPixels, dm.heightPixels,
				layout1_hw, layout1_mrgn);

		airportRoute_layout2 = (RelativeLayout) findViewById(R.id.airportRoute_layout2);
		Resources res = getResources();
		// Decoded at screen width and 90% of height; the drawable is kept so onDestroy can recycle
		// its bitmap.
		Bitmap bmp = BitmapUtils.decodeSampledBitmap(res, R.drawable.main_bg,
				dm.widthPixels, (int) (dm.heightPixels * 0.9));
		bitmapDrawable = new BitmapDrawable(bmp);
		airportRoute_layout2.setBackgroundDrawable(bitmapDrawable);

		RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.airportRoute_layout3);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				dm.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout3.setLayoutParams(params);

		Button buttonBack = (Button) findViewById(R.id.button_airportTitle);
		ViewGroup.LayoutParams backButtonParams = buttonBack.getLayoutParams();
		// Both sides come from screen width, keeping the shape; e.g. 1080 px wide gives 166 by 140
		// px.
		backButtonParams.width = (int) (dm.widthPixels * 0.154);
		backButtonParams.height = (int) (dm.widthPixels * 0.130);
		buttonBack.setLayoutParams(backButtonParams);
		buttonBack.setOnClickListener(new BackClickListener());

		if (bundle == null && TrafficMainActivity.locationTracker == null)
			TrafficMainActivity
					.startLocationTracking(getApplicationContext());
	}

	// Null ids become the text "null" through concatenation, so they still hash.
	private int computeDeviceHash() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = ""
				+ android.provider.Settings.Secure.getString(getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String tmpId = deviceUuid.toString();
		return tmpId.hashCode();
	}

	private void showPrivacyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("服務條款");
		// Not cancelable, so one button must be pressed; false keeps device id and location out of
		// later requests.
		builder.setCancelable(false);
		builder.setMessage(getResources()
				.getText(R.string.privacyAgreement_new).toString());
		builder.setPositiveButton("我同意", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrefStore.setPrivacyAgreement(true);
			}
		});
		builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrefStore.setPrivacyAgreement(false);
			}
		});

		builder.show();
	}

	private class SubscribeLoadThread extends Thread {
		@Override
		public void run() {
			// Stays 2 if the fetch throws, so the list is still built from whatever alldata holds.
			int what = 2;
			try {
				// Gives this new thread a Looper, which Android requires before a Handler is
				// created on it.
				Looper.prepare();
				SubscribeLogin.appContext = AirportRouteActivity.this;
				alldata = SubscribeLogin.fetchRouteNames(type,
						"cht");

				what = SubscribeLogin.routeLoadState;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.what = what;

				// Posted in finally so the handler hears back even after an exception.
				handler.sendMessage(msg);
				pd1.dismiss();
			}

		}
	}

	// A tap stores the row's name in SubscribeApi and its id in routeID, then loads the route only
	// when the network is up.
	private void showSubscribeList() {
		SimpleAdapter adapter = new SimpleAdapter(AirportRouteActivity.this,
				routeItems, R.layout.subscribelist_name, new String[] { "name",
						"count" }, new int[] { R.id.subscribeName,
						R.id.subscribeNameCount });
		listView_airportRoute.setAdapter(adapter);
		listView_airportRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> item = (HashMap<String, String>) parent
						.getAdapter().getItem(position);
				SubscribeApi.routeName = item.get("name");

				routeID = item.get("routeID");
				if (!isNetworkAvailable()) {
					Toast.makeText(AirportRouteActivity.this,
							"網路連線有問題\n請重新檢查是否連線至網路!", Toast.LENGTH_LONG)
							.show();
				} else {
					pd = new ProgressDialog(AirportRouteActivity.this);
					pd.setMessage("載入資料...");
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setCancelable(false);
					pd.show();
					new RouteLoadThread().start();
				}

			}
		});

	}

	private class RouteLoadThread extends Thread {
		@Override
		public void run() {
			// An exception sends 1, the network error, instead of opening the route info screen.
			int what = 0;
			try {
				Looper.prepare();
				SubscribeApi.reset();
				SubscribeApi.account = type;
				SubscribeApi.routeId = routeID;
				// Without agreement all three values are empty; with it the device id is sent,
				// plus location when a fix exists.
				if (PrefStore.isPrivacyAgreement()) {
					if (LocationTracker.lastFix != null) {
						SubscribeApi.fetchSpeedInfo("" + deviceId, ""
								+ LocationTracker.lastFix.getLatitude(), ""
								+ LocationTracker.lastFix.getLongitude());
					} else {
						SubscribeApi.fetchSpeedInfo("" + deviceId, "", "");
					}
				} else {
					SubscribeApi.fetchSpeedInfo("", "", "");
				}
				// The API's error flag becomes the handler code; 0 opens the route info screen.
				what = SubscribeApi.errorFlag;
			} catch (Exception e) {
				e.printStackTrace();
				what = 1;
			} finally {
				pd.dismiss();
				Message msg = new Message();
				msg.what = what;
				handler.sendMessage(msg);
			}
		}
	}

	// Needs an active network that is both connected and available.
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.isAvailable())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	// Numbers rows from 1, e.g. the third gets "3.". The maps are changed in place; routeItems is
	// not cleared, so a second call adds the rows again.
	private void addRouteItem(ArrayList<HashMap<String, String>> subscribeData) {
		for (int i = 0; i < subscribeData.size(); i++) {
			HashMap<String, String> item = subscribeData.get(i);
			item.put("count", (i + 1) + ".");
			routeItems.add(item);
		}
	}

	// On direct entry, opens TrafficMainActivity with SOURCE=Airport and request code 2, which
	// onActivityResult answers by finishing.
	class BackClickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (apilogin) {

				Intent i = new Intent();
				i.setClass(AirportRouteActivity.this, TrafficMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("SOURCE", "Airport");
				i.putExtras(bundle);

				startActivityForResult(i, 2);
			} else
				AirportRouteActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		if (statisticsItemSet.size() != 0) {
			FreewayTrafficApi.appContext = this;
			// Off the main thread, where Android refuses network calls
			new Thread() {
				public void run() {
					FreewayTrafficApi.uploadCimobileStatistics(statisticsItemSet);
				}
			}.start();
		}
		// Detaching the callback drops the drawable's link to the view; recycling frees the bitmap
		// now rather than at garbage collection.
		airportRoute_layout2.getBackground().setCallback(null);
		if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
			bitmapDrawable.getBitmap().recycle();
		}

		// Released only on direct entry, and kept when finalExit is set.
		if (apilogin && !finalExit) {
			TrafficMainActivity.releaseLocationTracker();
		}

		if (finalExit) {
			finalExit = false;
		}
		System.gc();
	}

	@Override
	protected void onRestart() {
		finalExit = false;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from request 5 only marks finalExit here; a later resume without onRestart in
		// between closes the screen.
		if (leavemycht) {
			finalExit = true;
			leavemycht = false;
		} else if (finalExit) {
			pd1.dismiss();
			this.finish();
		}

	}
}
