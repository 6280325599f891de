/*
 * Edits one route's push schedule. The route name, send time and weekdays come from the "info" map
 * extra and fill a TextView, a TimePicker and seven day checkboxes. Saving writes the picked time
 * and days back into that map and marks it active. When a registration ID is present, SavePushTask
 * then uploads the settings through SubscribeApi.setPushTime. After the upload, whatever its
 * outcome, the map and its list position go back to the caller with result code 1; cancelling
 * finishes with no result.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvato.android.traffic.plus.R;

import app.freeway.BitmapUtils;

import java.util.HashMap;

/**
 * <p>Title: SubscribeRoutePushSetTime.java</p>
 * <p>Description: set push time</p>
 */
@SuppressLint("SetJavaScriptEnabled")
public class SubscribeRoutePushSetTime extends Activity {

    TimePicker timePicker;
    /**
     * Taken from the map's "routeID" entry and sent with each upload.
     */
    String routeId;
    /**
     * Filled from the "regID" extra; an empty value stops SaveClickListener from uploading.
     */
    String regId = "";
    /**
     * This same map object is updated on save and returned to the caller, so its "send_time",
     * "send_week" and "status" entries carry the new settings.
     */
    HashMap<String, String> pushInfo;
    /**
     * This route's index in the caller's list, passed back unchanged so the caller replaces the
     * right entry.
     */
    int position;

    RelativeLayout backgroundLayout = null;
    private BitmapDrawable backgroundDrawable = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
       setContentView(R.layout.subscribepushsettime);
	   // Hands this activity to SubscribeApi through its static field before this screen makes any
	   // API call.
	   SubscribeApi.context = this;
       DisplayMetrics metrics = new DisplayMetrics();
       getWindowManager().getDefaultDisplay().getMetrics(metrics);
       // 基底
       RelativeLayout layout1 = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSetTime_layout1);
       double[] percentSize = {1, 0.12};
       double[] percentMargins = {0.005, 0.001, 0.005, 0.001};
       BitmapUtils.applyPercentLayout(layout1, metrics.widthPixels, metrics.heightPixels, percentSize, percentMargins);

       // 背景顯示
       this.backgroundLayout = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSetTime_layout2);
       this.backgroundLayout.setBackgroundResource(R.drawable.main_bg);

       // 尾端修改
       RelativeLayout layout3 = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSetTime_layout3);
       RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(metrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
       layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       layout3.setLayoutParams(layoutParams);
       //獲取參數
	   Intent myintent = getIntent();
	   Bundle bundle = myintent.getExtras();
	   regId = bundle.getString("regID");
	   pushInfo = (HashMap<String, String>) bundle.getSerializable("info");
	   position = bundle.getInt("position");
	   routeId = pushInfo.get("routeID");
       // 路線名稱顯示
       TextView textView_routeName = (TextView) this.findViewById(R.id.textView_subscrbiepushsetTimeTitle);
       textView_routeName.setText(pushInfo.get("name"));
       // 放入timePicker
       String[] time = pushInfo.get("send_time").split(":");
       this.timePicker = (TimePicker) this.findViewById(R.id.timePicker1);
       timePicker.setCurrentHour(Integer.parseInt(time[0]));
       timePicker.setCurrentMinute(Integer.parseInt(time[1]));
       // 星期設定
       String week[] = pushInfo.get("send_week").split(";");
       CheckBox boxs[] = new CheckBox[7];
       boxs[0] = (CheckBox) this.findViewById(R.id.checkBoxSun);
       boxs[1] = (CheckBox) this.findViewById(R.id.checkBoxMon);
       boxs[2] = (CheckBox) this.findViewById(R.id.checkBoxTue);
       boxs[3] = (CheckBox) this.findViewById(R.id.checkBoxWed);
       boxs[4] = (CheckBox) this.findViewById(R.id.checkBoxThu);
       boxs[5] = (CheckBox) this.findViewById(R.id.checkBoxFri);
       boxs[6] = (CheckBox) this.findViewById(R.id.checkBoxSat);
       for (int i = 0; i < week.length; i++) {
    	   if (week[i].equals("1"))
    		   boxs[i].setChecked(true);
    	   else
    		   boxs[i].setChecked(false);
       }
	    // save 修改
	    Button button_save = (Button) this.findViewById(R.id.button_subscrbiepushsetTimeTitle);
	    ViewGroup.LayoutParams buttonAdLayoutParams = button_save.getLayoutParams();
	    buttonAdLayoutParams.width = (int)(metrics.widthPixels * 0.154);
	    buttonAdLayoutParams.height = (int)(metrics.widthPixels * 0.13);
	    button_save.setLayoutParams(buttonAdLayoutParams);
	    button_save.setOnClickListener(new SaveClickListener(boxs));
       
	    // cancel 修改
	    Button button_cancel = (Button) this.findViewById(R.id.button_subscrbiepushsetTimeCancel);
	    ViewGroup.LayoutParams cancelAdLayoutParams = button_cancel.getLayoutParams();
	    cancelAdLayoutParams.width = (int)(metrics.widthPixels * 0.154);
	    cancelAdLayoutParams.height = (int)(metrics.widthPixels * 0.13);
	    button_cancel.setLayoutParams(cancelAdLayoutParams);
	    button_cancel.setOnClickListener(new CancelClickListener());
    }
	
    /** 取消 */
	class CancelClickListener implements View.OnClickListener {
	 	@Override
    	public void onClick(View v) {
	 		SubscribeRoutePushSetTime.this.finish();
	    }
     }
	
   /** 儲存 */
   class SaveClickListener implements View.OnClickListener {
	  /**
	   * The seven day boxes in Sunday-to-Saturday order, handed over from onCreate.
	   */
	  CheckBox boxs[];
	  public SaveClickListener(CheckBox boxs[]) {
		  this.boxs = boxs;
	  }
	  
      @Override
      public void onClick(View v) {
			String week = "";
			//取得選擇星期
			for (CheckBox box : boxs){
				if (box.isChecked())
					week += "1;";
				else
	    	   		week += "0;";   
			}
			// Drops the trailing semicolon. With seven boxes the string is never empty, for
			// example "1;0;0;0;0;0;1".
			week = week.substring(0, week.length() - 1);
			// Clearing focus commits a value still being typed into the picker before it is read.
			timePicker.clearFocus();	    	   
			String hour = timePicker.getCurrentHour() + "";
			String min = timePicker.getCurrentMinute() + "";
			// Pads to two digits so the stored value matches the "HH:mm" form that onCreate
			// parses: 9 and 5 become "09:05".
			if (hour.length() == 1)
				hour = "0" + hour;
			if (min.length() == 1)
				min = "0" + min;
			String time = hour +":"+ min;
			pushInfo.put("send_time", time);
			pushInfo.put("send_week", week);
			pushInfo.put("status", "Y");
			//上傳推播設定
		    if (!regId.equals("")){
		    	SavePushTask savePush = new SavePushTask();
		    	savePush.execute(week, time);
		    } else {
		    	Toast.makeText(SubscribeRoutePushSetTime.this, "無法取得手機識別碼，" +
		    			"無法設定路況推播功能!請再重新設定!", Toast.LENGTH_LONG).show();	    	
		    }  	 
      }
   }
	
   /** 設定推播時間 */
   class SavePushTask extends AsyncTask<String, Integer, String> {
       ProgressDialog progressDialog;
       @Override
       protected String doInBackground(String... params) {
		   // Arguments arrive as (week, time) from SaveClickListener and are passed to setPushTime
		   // in the order (time, week).
		   String week = params[0];
		   String time = params[1];
		   return SubscribeApi.setPushTime(routeId, regId, time, week);
	   }
	   @Override
       protected void onPostExecute(String result) {
           progressDialog.cancel();
           // Only the exact reply "OK" counts as success; a failed call gives null.
           if ("OK".equals(result))
        	   Toast.makeText(SubscribeRoutePushSetTime.this, "設定成功!", Toast.LENGTH_LONG).show();
           else 
               Toast.makeText(SubscribeRoutePushSetTime.this, "設定失敗!請稍候再試!", Toast.LENGTH_LONG).show();
	   	   // Runs on success and failure alike, so the caller's list shows the new settings even
	   	   // when the server did not accept them.
	   	   Intent intent = new Intent();
    	   intent.putExtra("position", position);
    	   intent.putExtra("info", pushInfo);
    	   setResult(1, intent);
	       SubscribeRoutePushSetTime.this.finish();
       }

       @Override
       protected void onPreExecute() {
           progressDialog = new ProgressDialog(SubscribeRoutePushSetTime.this);
           progressDialog.setMessage("上傳資訊...");
           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           // Cancelling the dialog only closes it; the task keeps running and still finishes the
           // screen.
           progressDialog.setCancelable(true);
           progressDialog.show();
       }
   }
   
   protected void onDestroy() {
       super.onDestroy();
       if (this.backgroundLayout != null) {
           // Detaches the background drawable from its view once the activity is destroyed.
           this.backgroundLayout.getBackground().setCallback(null);
           if (this.backgroundDrawable != null) {
               if (!this.backgroundDrawable.getBitmap().isRecycled()) {
            	   this.backgroundDrawable.getBitmap().recycle();
               }
		   }
       }
   }
   

}
