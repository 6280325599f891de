/*
 * Lets a logged-in user record a GPS track and upload it as a subscription route. The start button
 * moves a persisted state from "record" (idle) to "stop" (recording), shows an ongoing
 * notification and creates a shared static LocationTracker, asking the user to enable GPS first if
 * it is off. The stop button stops the tracker, resets the state and, when the shared
 * LocationTracker.fixHistory holds at least two fixes, asks for a name and uploads the fixes on a
 * worker thread. The upload result returns through the handler, which shows a toast and closes the
 * progress dialog.
 */
package app.torrotia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.norvato.android.subscribe.AddSubscriptionTabActivity;
import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeList;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import traffic.web.PrefStore;
import traffic.web.ViewSizer;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class AddSubscriptionFragment extends Fragment{
	NotificationManager notificationManager;
	// Static, so it is shared by every instance of this fragment: a tracker started before the
	// view is destroyed is still found and stopped by a later instance.
	static LocationTracker tracker = null;
	// Created in the name dialog's confirm button just before the upload thread starts, and
	// dismissed by the handler when the result arrives.
	private ProgressDialog progressDialog;
	ImageButton startButton, stopButton;
	boolean stopped;
	// Written on the main thread before the upload thread starts, then read by that thread.
	String subscribeName;
	TextView statusText;
	// Runs on the main thread, so upload results from the worker thread can touch views here. A
	// result of 0 is success and 1 is failure. Once the user has left the page (no activity) the
	// result shows no toast.
	private Handler	handler	 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case 0:
        			AddSubscriptionTabActivity.isAddNewRoute = true;
        			if (getActivity() != null)
        				Toast.makeText(getActivity(), "新增訂閱成功!", Toast.LENGTH_LONG).show();
        			// Fixes are cleared only on success, so after a failure they remain for
        			// another upload attempt.
        			LocationTracker.fixHistory.clear();
        		break;
        		case 1:
        			if (getActivity() != null)
        				Toast.makeText(getActivity(), "新增訂閱路徑失敗!連線異常!請再次按下停止鍵重新上傳!", Toast.LENGTH_LONG).show();
        		break;
        		default:
        			// unknown result codes leave the progress dialog open
        			return;
        	}
        	progressDialog.dismiss();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View linearLayout = inflater.inflate(R.layout.addsubscription, container, false);
    	DisplayMetrics display = new DisplayMetrics();
		// Both buttons are sized to a third of the screen width: a 1080 px wide display gives 360
		// x 360.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);	
		// Assigns a static context to SubscribeApi before any upload can run.
		SubscribeApi.context = getActivity();
		startButton = (ImageButton)linearLayout.findViewById(R.id.addStart);
    	startButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ViewSizer.setSize(startButton, display.widthPixels / 3, display.widthPixels / 3);
		startButton.setOnClickListener(new RecordClickListener());
        
        stopButton = (ImageButton)linearLayout.findViewById(R.id.addStop);
        stopButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	ViewSizer.setSize(stopButton, display.widthPixels / 3, display.widthPixels / 3);
        stopButton.setOnClickListener(new StopClickListener());
       
        TextView textViewAddSubscribe = (TextView)linearLayout.findViewById(R.id.textViewAddSubscribe)	;
        textViewAddSubscribe.setText("新增訂閱路徑有以下2種方式:");
        TextView textViewAddSubscribe2 = (TextView)linearLayout.findViewById(R.id.textViewAddSubscribe2)	;
        textViewAddSubscribe2.setText("1.輸入起點終點地址，請至");
        TextView textViewAddSubscribe3 = (TextView)linearLayout.findViewById(R.id.textViewAddSubscribe3)	;
        textViewAddSubscribe3.setMovementMethod(LinkMovementMethod.getInstance()); 
        TextView textViewAddSubscribe4 = (TextView)linearLayout.findViewById(R.id.textViewAddSubscribe4)	;
        textViewAddSubscribe4.setText("2.使用底下開始鍵記錄您常行駛之路段GPS軌跡當作訂閱路徑，使用此服務之前請先確認您有打開GPS，按下開始之後可跳至其他頁面仍可持續記錄，想停止並儲存可從狀態列中的通知回至此版面。");
        statusText =  (TextView)linearLayout.findViewById(R.id.textViewAddSubscribe7);
        
		notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// PrefStore must be initialised before getAddSubscribeState is read below.
		PrefStore.init(getActivity());
		
		// The stored state names the next action. "record" means idle with start active; any other
		// value (the code writes "stop") means a recording is in progress. This lets a fragment
		// reopened from the notification show the right buttons.
		if (PrefStore.getAddSubscribeState().equals("record")) {
			startButton.setImageResource(R.drawable.record);
			stopButton.setImageResource(R.drawable.no_stop);
			statusText.setText("請點選開始鍵記錄路徑");
		} else {
			startButton.setImageResource(R.drawable.no_record);
			stopButton.setImageResource(R.drawable.stop);
			statusText.setText("路徑記錄中...請點選停止鍵上傳路徑");
		}
		return linearLayout;
    }
    
    // Non-cancelable dialog. "Yes" opens the system location settings with request code 1, which
    // onActivityResult handles. "No" undoes everything RecordClickListener did: it restores the
    // idle state, stops and drops the tracker, and removes the notification.
    private void promptEnableGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("設定");
		builder.setMessage("欲使用新增訂閱服務需使用GPS衛星定位，是否前往設定頁面開啟GPS?");
		builder.setCancelable(false);
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startButton.setImageResource(R.drawable.record);
				stopButton.setImageResource(R.drawable.no_stop);
				PrefStore.setAddSubscribeState("record");
				statusText.setText("請點選開始鍵記錄路徑");
				stopped = true;
				if(tracker != null){
					tracker.stop();
					tracker = null;
				}
				// Id 0 matches the id used in showNotification.
				notificationManager.cancel(0);
            	Toast.makeText(getActivity(), "請先打開衛星GPS再重新啟動開始鍵!", Toast.LENGTH_LONG).show();
        	}
        });
        builder.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (!LocationTracker.gpsEnabled) {
				startButton.setImageResource(R.drawable.record);
				stopButton.setImageResource(R.drawable.no_stop);
				PrefStore.setAddSubscribeState("record");
				statusText.setText("請點選開始鍵記錄路徑");
				if(tracker != null){
					tracker.stop();
					tracker = null;
				}
				notificationManager.cancel(0);
            	Toast.makeText(getActivity(), "請先打開衛星GPS再重新啟動開始鍵!", Toast.LENGTH_LONG).show();
            } else tracker.setRecording(true);
        }
    }
	
    // Makes the network call off the main thread. m.what takes SubscribeApi.errorFlag, and any
    // exception maps to 1. Because the send sits in finally, every run posts exactly one message
    // to the handler.
    private class SubscribeUploadThread extends Thread{
		public void run(){	
			Message m = new Message();
			try {
				SubscribeApi.addRoute(LocationTracker.fixHistory, subscribeName);
				m.what = SubscribeApi.errorFlag;
			} catch (Exception e) {
				e.printStackTrace();
				m.what = 1;
			} finally {
				handler.sendMessage(m);
			}
		}
	}
    
	// Acts only in the idle "record" state. It also needs both SubscribeList.userId and loginAuth
	// to be non-empty; otherwise it only shows a toast.
	private class RecordClickListener implements ImageButton.OnClickListener {
	    public void onClick(View v) {
	    	if(PrefStore.getAddSubscribeState().equals("record")){
	    		if((!SubscribeList.userId.equals("")) && !SubscribeList.loginAuth.equals("")){
	    			showNotification("記錄您的路徑中...", R.drawable.app_btn_green);
					Toast.makeText(getActivity(), "開始記錄路徑...", Toast.LENGTH_LONG).show();
					PrefStore.setAddSubscribeState("stop");
					startButton.setImageResource(R.drawable.no_record);
					stopButton.setImageResource(R.drawable.stop);
					statusText.setText("路徑記錄中...請點選停止鍵上傳路徑");
					// An existing tracker is kept as it is. A new one gets mode "addsubscribe"
					// before construction, starts location updates, and turns recording on only if
					// GPS is already enabled; otherwise the prompt decides.
					if (tracker == null){
						LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
						LocationTracker.mode = "addsubscribe";
						tracker = new LocationTracker(lm, getActivity());
						tracker.startRecordingUpdates();
						if (!LocationTracker.gpsEnabled)
		            		promptEnableGps();
		            	else tracker.setRecording(true);
					}
					stopped = false;
	    		}else{
	    			Toast.makeText(getActivity(), "無法正常抓取使用者帳號，請重新登入再訂閱!", Toast.LENGTH_LONG).show();
	    		}
	    	}
		}
	}	
	
	private class StopClickListener implements ImageButton.OnClickListener {
		EditText nameInput;
	    public void onClick(View v) {
	    	// Acts while recording, or while idle with fixes kept from a declined discard or a failed
	    	// upload, which it offers to upload again. The tracker is stopped and the state reset
	    	// before the name dialog, so no fixes are added while the user types.
	    	if (PrefStore.getAddSubscribeState().equals("stop") || LocationTracker.fixHistory.size() >= 2){
				startButton.setImageResource(R.drawable.record);
				stopButton.setImageResource(R.drawable.no_stop);
				PrefStore.setAddSubscribeState("record");
				statusText.setText("請點選開始鍵記錄路徑");
				stopped = true;
				if (tracker != null) {
					tracker.setRecording(false);
					tracker.stop();
					tracker = null;
				}
				notificationManager.cancel(0);
				// A route needs at least two fixes. With zero or one, the fixes are discarded and
				// a failure toast is shown instead.
				if(LocationTracker.fixHistory.size() >= 2){
					nameInput = new EditText(getActivity());
					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());			
					dialog.setTitle("上傳訂閱路徑，請輸入訂閱名稱(必填)");
					dialog.setCancelable(false);
					dialog.setIcon(android.R.drawable.ic_dialog_info);
					dialog.setView(nameInput);
		        	dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							subscribeName = nameInput.getText().toString();
							// An empty name is replaced by the current local time in yyyy-MM-dd
							// HH:mm:ss form.
							if("".equals(subscribeName)){
								SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								subscribeName = sdfDateTime.format(new Date());
								Toast.makeText(getActivity(), "訂閱名稱已幫您預設為目前時間值", Toast.LENGTH_LONG).show();
							}
							
							progressDialog = new ProgressDialog(getActivity());  
							progressDialog.setMessage("上傳資料中...");  
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
							// The user may dismiss the spinner early; the handler still calls
							// dismiss when the result arrives.
							progressDialog.setCancelable(true);  
							progressDialog.show();
							SubscribeUploadThread subscribeUploadThread = new SubscribeUploadThread();
							subscribeUploadThread.start();
						}
					});
					// Cancelling asks for confirmation. "Yes" clears the fixes. "No" keeps them,
					// so fixHistory stays at two or more, and the next stop tap opens the name
					// dialog again even though the state is idle.
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(getActivity())
                            .setTitle("確認取消")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage("取消將會消除您剛剛記錄之軌跡點，是否仍要取消?")
                            .setPositiveButton("是",new DialogInterface.OnClickListener() {             
                                public void onClick(DialogInterface dialog, int whichButton) {                 
                                	LocationTracker.fixHistory.clear();
                                	Toast.makeText(getActivity(), "已刪除剛剛記錄之軌跡!", Toast.LENGTH_LONG).show();
                                }         
                            })         
                            .setNegativeButton("否",new DialogInterface.OnClickListener() { 
                                public void onClick(DialogInterface dialog, int whichButton) {   
                                	if(LocationTracker.fixHistory.size() >= 2)
                                		Toast.makeText(getActivity(), "請再次按下停止鍵重新上傳!", Toast.LENGTH_LONG).show();
                                }             
                            })
                            .show();	
						}
					});
                    dialog.show();
		    	}else{
		    		LocationTracker.fixHistory.clear();
		    		Toast.makeText(getActivity(), "新增訂閱路徑失敗!路徑中未有GPS點或GPS點過少!", Toast.LENGTH_LONG).show();
		    	}
	    	}
		}    
	}
	
	// Posts the ongoing notification under id 0, which is not auto-cancelled, so it stays until a
	// stop path calls cancel(0). Tapping it reopens the hosting activity's class through a
	// PendingIntent with request code 0 and FLAG_UPDATE_CURRENT.
	private void showNotification(String message, int icon) {
		Intent intent = new Intent(getActivity(), getActivity().getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(
			0,
			new NotificationCompat.Builder(getActivity())
				.setSmallIcon(icon)
				.setContentTitle("路徑訂閱通知")
			.setContentText(message)
			.setContentIntent(pendingIntent).
		 	setTicker("路況快易通").
		 	setWhen(System.currentTimeMillis()).
		 	setAutoCancel(false).
		 	setOngoing(true).
		 	setDefaults(Notification.DEFAULT_ALL).build()
		);
	}
}
