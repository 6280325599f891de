/*
 * Shows a four-column grid of freeway and highway icons, sizes three layout regions and two
 * buttons from the screen size, and loads an ad into a web view. Tapping a cell checks
 * connectivity, shows a spinner, stores the tapped position and starts a worker thread. That
 * thread writes the area index and icon into static fields of FreewayTrafficApi and calls
 * loadFreewayData unless routeInfos already holds that area. It then posts a result code to a
 * main-thread handler: 0 opens FreewayActivity and 1 shows an error toast. The title button closes
 * the screen, and the second button opens FreewayGeneralActivity.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.freeway.BitmapUtils;
import app.freeway.ImageAdapter;

import traffic.web.AdWebLoader;
import traffic.web.PrefStore;

public class FreewayMainActivity extends Activity {

	/**
	 * The grid position doubles as the area index, so the order of this array must not change.
	 * Each entry's drawable id is also passed on as FreewayTrafficApi.areaIcon.
	 */
	private Integer[] freewayImages = {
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
		    R.drawable.highway_86_s, R.drawable.highway_88_s,};

	/**
	 * Set on the UI thread before the worker starts and read by that worker; Thread.start() makes
	 * the write visible to it.
	 */
	int selectedPosition = 0;
	/**
	 * Set to 1 only by the worker, which runs after a tap has created progressDialog, so onStop
	 * can dismiss that dialog without a null check; back press resets it to 0.
	 */
	int loadState = 0;
	/**
	 * A new dialog is made for each tap; the worker dismisses it only on failure, and otherwise
	 * onStop dismisses it once the next screen covers this one.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onBackPressed() {
		loadState = 0;
		finish();
	}
	
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){        
        public void handleMessage(Message msg){
        	switch(msg.what){
        	case 0:
        		openFreewayActivity();
        		break;
        	case 1:        		
				Toast.makeText(FreewayMainActivity.this, "網路連線異常!請稍候再試!",
						Toast.LENGTH_LONG).show();
        		break;
        	}                           
        }
    };
    
    private void openFreewayActivity()
	{
		Intent intent = new Intent();
		intent.setClass(FreewayMainActivity.this, FreewayActivity.class);
		// Request code 1 keeps this launch apart from the general screen, which uses 2.
		startActivityForResult(intent, 1);
	}
    
	public boolean isNetworkAvailable() {	    
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();

	    // getActiveNetworkInfo returns null when no network is active, which counts as
	    // unavailable.
	    if (netInfo == null 
	    		|| !netInfo.isConnected() 
	    		|| !netInfo.isAvailable()) {
	        return false;
	    }  
	   
	    return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freeway_main);
		
		RelativeLayout rLayout;
		DisplayMetrics displayMetrics = new DisplayMetrics();
        	        
        // Every size below is derived from these pixel dimensions.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
        
        // Must run before a tap, because the worker reads the privacy flag and UUID from
        // PrefStore.
        PrefStore.init(this);
        // This screen is an entry of its own; the data calls read the CA through this context.
        FreewayTrafficApi.appContext = this;
        
        GridView gridview = (GridView) findViewById(R.id.GridView01);
        // Each cell is a square a quarter of the screen wide, matching the four columns set below;
        // a 1080-px-wide screen gives 270-px cells.
        gridview.setAdapter(new ImageAdapter(this, displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 4, freewayImages));

        gridview.setOnItemClickListener(new ItemClickListener());
        gridview.setNumColumns(4);
        
        // 設定 RelativeLayout 顯示區域的寬度與高度
        rLayout = (RelativeLayout)findViewById(R.id.freewaymain_layout1);
        
        double[] ratioArray = { 1.0, 0.12 };
		double[] ratiosPadding = { 0.005, 0.001, 0.005, 0.001 };

        BitmapUtils.applyPercentLayout(    
        		rLayout,    
        		displayMetrics.widthPixels,    
                displayMetrics.heightPixels, 
                ratioArray,
                ratiosPadding);
        
        // 設定 RelativeLayout 顯示區域的寬度與高度
        rLayout = (RelativeLayout)findViewById(R.id.freewaymain_layout2);
        
        double[] ratioArray2 = { 1.0, 1.0 };
		// The top and bottom ratios equal the header height at 118 and the footer height at 144,
		// so the grid sits between those two bars.
		double[] ratiosMargin2 = { 0.005, 0.12, 0.005, 0.07 };

        BitmapUtils.applyPercentLayout(    
        		rLayout,    
        		displayMetrics.widthPixels,    
                displayMetrics.heightPixels,
                ratioArray2,
                ratiosMargin2);  
        
        // 設定 RelativeLayout 顯示區域的寬度與高度
        rLayout = (RelativeLayout)findViewById(R.id.freewaymain_layout3);
        
        double[] ratioArray3 = { 1.0, 0.07 };
        double[] ratioMargin3 = { 0.005, 0.001, 0.005, 0.001 };

        BitmapUtils.applyPercentLayoutWithRule(    
        		rLayout,    
        		displayMetrics.widthPixels,    
                displayMetrics.heightPixels,
                ratioArray3,
                ratioMargin3,
			    RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        //AdWebView
        WebView adWebViewFreewayMain = (WebView) findViewById(R.id.AdWebViewFreewayMain);
        AdWebLoader.loadFreewayAd(adWebViewFreewayMain);
        
        AdWebLoader.context = this;
        
        Button btnTitle = (Button) findViewById(R.id.button_freewayMainTitle);
        ViewGroup.LayoutParams layoutParams = btnTitle.getLayoutParams();
        // The cast truncates: on a 1080-px-wide screen the title button becomes 166 × 118 px.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.154);
        layoutParams.height = (int) (displayMetrics.widthPixels * 0.11);
        
        btnTitle.setLayoutParams(layoutParams);
        btnTitle.setOnClickListener(new CloseClickListener());
        
        Button button2 = (Button) findViewById(R.id.button_freewayMain2);
        
        RelativeLayout.LayoutParams button2Params = new RelativeLayout.LayoutParams(
        		(int) (displayMetrics.widthPixels * 0.23), 
        		(int) (displayMetrics.widthPixels * 0.11));
        button2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button2Params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        button2.setLayoutParams(button2Params);
        button2.setOnClickListener(new GeneralClickListener());
        
        // Only warns; the screen is still fully built, and each tap checks the network again.
        if (!isNetworkAvailable()) {
			Toast.makeText(this, "網路連線有問題\n請重新檢查是否連線至網路!",
					Toast.LENGTH_LONG).show();
		}
        
	}
		
	class CloseClickListener implements View.OnClickListener
	{
		public void onClick(View val)
		{
			FreewayMainActivity.this.finish();
		}
	}
	
	class GeneralClickListener implements View.OnClickListener
	{
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(FreewayMainActivity.this, FreewayGeneralActivity.class);
			startActivityForResult(intent, 2);	
		}
		
	}

	@Override
	protected void onStop() {
		if (loadState == 1) {
			progressDialog.dismiss();
		}

		super.onStop();
	}
    
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {

			// With no network no dialog is shown and no thread starts.
			if (!isNetworkAvailable()) {
				Toast.makeText(FreewayMainActivity.this, "網路連線有問題\n請重新檢查是否連線至網路!",
					Toast.LENGTH_LONG).show();
			}
			else {
				progressDialog = new ProgressDialog(FreewayMainActivity.this);
				progressDialog.setMessage("載入資料...");
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();

				selectedPosition = position;
				new DataLoadThread().start();
			}
		}
		
	}
	
	
	private class DataLoadThread extends Thread {

		public void run() {
			Message msg;
			int result = 0;

			try {
				// Gives this worker thread a Looper so called code that creates a Handler does not
				// throw; loop() is never run, and each tap uses a new thread, so prepare() runs
				// once per thread.
				Looper.prepare();
				loadState = 1;
				FreewayTrafficApi.areaIndex = selectedPosition;
				FreewayTrafficApi.areaIcon = freewayImages[selectedPosition];
				
				// Areas already in routeInfos skip the network load. reloadNow records 0 for a
				// fresh load and 1 for a cached one.
				if (!FreewayTrafficApi.routeInfos.containsKey(selectedPosition)) {
					// The UUID is sent only after the privacy agreement, and the last location fix
					// only if one exists; otherwise the matching arguments are empty strings.
					if (PrefStore.isPrivacyAgreement()) {
						if (null != LocationTracker.lastFix) 
							FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), ""+LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
						else
							FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), "", "");
					}
					else {
						FreewayTrafficApi.loadFreewayData("", "", "");
					}
					FreewayTrafficApi.reloadNow.put(selectedPosition, 0); 
					
					// After a fresh load the API's error flag becomes the result; the cached path
					// keeps result at 0.
					result = FreewayTrafficApi.errorFlag;
				} 
				else {
					FreewayTrafficApi.reloadNow.put(selectedPosition, 1); 
				}			
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception is reported to the handler as 1, the network-error toast.
				result = 1;
			} finally {
				// The finally block always posts, so the UI gets exactly one result per tap, even
				// after an exception.
				msg = new Message();
				msg.what = result;
				handler.sendMessage(msg);

				if (result == 1) {
					// On failure the spinner is closed here. On success it stays up while
					// FreewayActivity opens and is closed in onStop.
					progressDialog.dismiss();
				}
			}
		}

	}
	
}
