/*
 * Runs the app's main menu screen. On create it checks location and phone-state permissions and
 * requests any that are missing. Once they are granted, startMainFlow sets up analytics,
 * preferences, the privacy prompt, the two-column icon grid, the stored device id, location
 * tracking, the push token and a notification channel. It also starts a background version check
 * that chains into an announcement check, and both post to messageHandler, which shows their
 * dialogs on the main thread. Grid taps open the feature screens, and onDestroy uploads usage
 * statistics and releases the location tracker and background.
 */
package com.norvato.android.traffic.plus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvato.android.airport.AirportRouteActivity;
import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.imroad.ImportantRoadActivity;
import com.norvato.android.populararea.PopularAreaListActivity;
import com.norvato.android.roadassistance.RoadAssistanceActivity;
import com.norvato.android.subscribe.SubscribeLogin;
import com.norvato.android.travel.TravelAreaListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.freeway.BitmapUtils;
import app.freeway.ImageAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import traffic.web.PrefStore;

public class TrafficMainActivity extends Activity 
{
	/**
	 * Runs off the main thread and asks for the announcement for this app version. The expected
	 * JSON has a version, an announcetime and a message array. A null response ends quietly, and a
	 * parse error is only printed. When the version or time differs from the pair stored in
	 * PrefStore, it posts a what=1 message whose bundle keys must match those read in
	 * showAnnouncement.
	 */
	private class AnnouncementThread extends Thread 
	{
		@Override
		public void run() 
		{
			String resultJsonObject = FreewayTrafficApi.checkAnnounce( getResources().getText( R.string.version ).toString() );
			if( resultJsonObject == null )
				return;
			try 
			{
				JSONObject jsonObject = new JSONObject( resultJsonObject );
				String version         = jsonObject.getString( "version" );
				String announceTime    = jsonObject.getString( "announcetime" );
				JSONArray jsonArray    = jsonObject.getJSONArray( "message" );
				String message         = "";
				// Lines are joined with a newline after each one. For example, ["A","B"] becomes
				// "A\nB\n", and the substring below trims it to "A\nB"; no lines leave it empty.
				for (int i = 0; i < jsonArray.length(); i++) 
				{
					message += jsonArray.getString( i ) + "\n";
				}
				if( message.length() > 0 )
					message = message.substring( 0, message.length() - 1 );
				// Either field is enough to trigger the dialog. For example, the same version with
				// a new announcetime is still shown. The stored pair changes only when the user
				// confirms with the checkbox ticked.
				if ( !version.equals(PrefStore.getAnnounceVersion()) || 
					 !announceTime.equals(PrefStore.getAnnounceDatetime()) ) 	
				{
					// 通知螢幕呈現公告訊息, 並更新公告版本號與時間
					Message messageSend = new Message();
					// The what value 1 routes the message to showAnnouncement in messageHandler.
					messageSend.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString( "version", version );
					bundle.putString( "datetime", announceTime );
					bundle.putString( "message", message );
					messageSend.setData(bundle);
					messageHandler.sendMessage(messageSend);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * The position is an index into menuIcons, so reordering that array means updating this switch
	 * and the About exception above as well. Each item starts its screen with its own request
	 * code.
	 */
	private class MenuItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// With no connection, a toast is shown instead of opening a screen, except About (6),
			// which needs no connection.
			if( !isNetworkConnected() && position != 6 )
			{
				Toast.makeText( TrafficMainActivity.this, "網路連線有問題\n請重新檢查是否連線至網路!", Toast.LENGTH_LONG ).show();
			}
			else
			{
				Intent it = new Intent();
				switch (position) 
				{
					case 0: // 國快道
						// Only the freeway, popular area and important road items send an
						// analytics event before opening.
						analyticsTracker.send(new HitBuilders.EventBuilder().setCategory( screenName ).setAction( "Push" ).setLabel( "國快道" ).build());
						it.setClass( TrafficMainActivity.this, FreewayTabActivity.class );
						startActivityForResult( it, 1 );
						break;
					case 1: // 熱點區域路況
						analyticsTracker.send(new HitBuilders.EventBuilder().setCategory( screenName ).setAction( "Push" ).setLabel( "熱點區域路況" ).build());
						it.setClass( TrafficMainActivity.this, PopularAreaListActivity.class );
						startActivityForResult( it, 8 );
						break;
					case 2: // 機場聯外道路
						it.setClass( TrafficMainActivity.this, AirportRouteActivity.class );
						// The airport screen receives a SOURCE extra with the value "Main".
						Bundle args = new Bundle();
						args.putString( "SOURCE", "Main" );
						it.putExtras( args );
						startActivityForResult( it, 3 );
						break;
					case 3: // 都市重要道路
						analyticsTracker.send(new HitBuilders.EventBuilder().setCategory( screenName ).setAction( "Push" ).setLabel( "都市重要道路" ).build());
						it.setClass( TrafficMainActivity.this, ImportantRoadActivity.class );
						startActivityForResult( it, 4 );
						break;
					case 4: // 旅遊地區路況
						it.setClass( TrafficMainActivity.this, TravelAreaListActivity.class );
						startActivityForResult( it, 5 );
						break;
					case 5: // 道路救援中心
						it.setClass( TrafficMainActivity.this, RoadAssistanceActivity.class );
						startActivityForResult( it, 6 );
						break;
					case 6: // 關於
						it.setClass( TrafficMainActivity.this, AboutActivity.class );
						startActivityForResult( it, 7 );
						break;
				}
			}
		}
	}

	/**
	 * This is the request code checked in onRequestPermissionsResult to recognise the answer to
	 * checkPermissions.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 123459;

	/**
	 * Assigned the application context in startMainFlow. It is public static, so other classes can
	 * read it.
	 */
	public static Context appContext;
	/**
	 * Created by startLocationTracking and stopped and cleared by releaseLocationTracker.
	 */
	public static LocationTracker locationTracker;
	/**
	 * An int hash from buildDeviceId, cached in PrefStore. A stored value of 0 is treated as "not
	 * yet built".
	 */
	public static int deviceId;
	/**
	 * Gates only a debug log in startMainFlow.
	 */
	boolean analyticsEnabled = false;
	
	/**
	 * The array order fixes grid positions 0 to 6, and MenuItemClickListener's switch depends on
	 * those positions.
	 */
	private Integer[] menuIcons = {
			R.drawable.imagebutton_freeway, 
			R.drawable.imagebutton_populararea, 
			R.drawable.imagebutton_airport, 
			R.drawable.imagebutton_imroad, 
			R.drawable.imagebutton_travelarea, 
			R.drawable.imagebutton_roadassistance, 
			R.drawable.imagebutton_about 
	};

	/**
	 * Kept so that onDestroy can detach the callback of the background set in startMainFlow.
	 */
	RelativeLayout contentLayout     = null;
	private BitmapDrawable backgroundDrawable = null;
	/**
	 * backPressCount and lastBackPressTime implement press-back-twice-within-3000-ms to exit.
	 */
	private int backPressCount       = 0;
	long lastBackPressTime           = 0;
	/**
	 * Stays null until startMainFlow runs, and onDestroy uses that null to skip the statistics
	 * upload.
	 */
	String startTimeText;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Tracker analyticsTracker;
	
	/**
	 * The screen name for tracker
	 */
	private String screenName = "首頁_HiNet路況快易通";
	
	/**
	 * The statistics task starts first, while the activity's values are still set. The tracker and
	 * background bitmap are released afterwards, and super.onDestroy comes last.
	 */
	@Override
	protected void onDestroy() 
	{
		// Statistics are sent on the way out, using the start time recorded in startMainFlow; a
		// launch that ended before startMainFlow (permissions refused) sends none.
		if( startTimeText != null )
		{
			AnalyticsSendTask analyticsSendTask = new AnalyticsSendTask();
			analyticsSendTask.execute();
		}
		releaseLocationTracker();

		
		// Clearing the callback stops the background drawable from holding a reference to this
		// activity's view.
		if( contentLayout != null )
			contentLayout.getBackground().setCallback(null);
		if( (backgroundDrawable != null) && !backgroundDrawable.getBitmap().isRecycled() )
			backgroundDrawable.getBitmap().recycle();
		
		System.gc();	
		
		super.onDestroy();
	}

	/**
	 * First press at t=0 sets the count to 1, records the time and shows a toast. A second press
	 * at t=2000 gives a gap of 2000 ms or less, so the count is 2 and the activity finishes. If
	 * the second press comes at t=4000 instead, the gap exceeds 3000, the count resets and then
	 * becomes 1, and the toast shows again. Only a first press updates lastBackPressTime.
	 */
	@Override
	public void onBackPressed() 
	{
		Date currentTime =  new Date();
		
		if( ( currentTime.getTime() - lastBackPressTime ) > 3000 )
		{
			backPressCount = 0;
		}
		
		if( ( ( ++backPressCount ) == 1 ) )
		{
			lastBackPressTime = currentTime.getTime();
			Toast.makeText( this, "請再按一次Back鍵結束程式!", Toast.LENGTH_SHORT ).show();
		}
		else
		{
			finish();
		}
	}

	@SuppressLint({
			"HandlerLeak",
			"HandlerLeak",
			"HandlerLeak"
	})
	private Handler messageHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// A check that ends after the user has left has no window left to show its dialog on.
			if( isFinishing() || isDestroyed() )
				return;
			switch ( msg.what ) 
			{
				case 0: // 更新訊息
					showUpdateDialog();
					break;
				case 1: // 公告訊息
                    showAnnouncement(msg.getData());
					break;
			}

		}
	};



    /**
     * Asks the server whether this version is current, and posts what=0 when the answer is
     * "old_version". The finally block always starts AnnouncementThread, so the two checks run one
     * after the other. Any update message is queued before any announcement message.
     */
    private class VersionCheckThread extends Thread 
    {
        @Override
        public void run() 
        {
            try 
            {
                String newVersion = FreewayTrafficApi.checkVersion(getResources().getText(R.string.version).toString());
                if ("old_version".equals(newVersion)) 
                {
                    Message message = new Message();
                    message.what = 0;
                    messageHandler.sendMessage(message);
                }
            } catch (Exception e) 
            {
                // A failed version check still lets the announcement check run
            } finally {
                new AnnouncementThread().start();
            }
        }
    }

    /**
     * The layout must be set before checkPermissions, because startMainFlow looks up views in it.
     * startMainFlow is reached only through the permission check.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        checkPermissions();
    }

    /**
     * Uploads usage statistics in the background. With the privacy agreement accepted, it sends
     * the device id and network type. Otherwise it sends empty strings for both, and the start
     * time is still sent.
     */
    private class AnalyticsSendTask extends AsyncTask<Void, Integer, Void> 
    {
        @Override
        protected Void doInBackground(Void... arg0) 
        {
            if (PrefStore.isPrivacyAgreement()) 
            {
                // Concatenation turns the int into its decimal text, so -12345 becomes "-12345".
                FreewayTrafficApi.uploadUserStatistics(deviceId + "", startTimeText, getNetworkTypeName());
            } else 
            {
                FreewayTrafficApi.uploadUserStatistics("", startTimeText, "");
            }
            return null;
        }
    }

	/**
	 * Collects whichever of the three permissions are not granted. If any are missing, only those
	 * are requested, and the answer arrives in onRequestPermissionsResult. If none are missing,
	 * startMainFlow runs directly. The OK buttons of the permission dialogs call this again.
	 */
	private void checkPermissions() 
	{
		List<String> notGrantedPermissions = new ArrayList<String>();
		int accessFineLocationPermssion  = androidx.core.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION );
		int accessCoarseLocationPermssion  = androidx.core.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION );

		int accessReadPhoneStatePermission  = androidx.core.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.READ_PHONE_STATE );

		if ( accessFineLocationPermssion != PackageManager.PERMISSION_GRANTED ) 
		{
			notGrantedPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if ( accessCoarseLocationPermssion != PackageManager.PERMISSION_GRANTED ) 
		{
			notGrantedPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if ( accessReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED ) 
		{
			notGrantedPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
		}
		if ( !notGrantedPermissions.isEmpty() )
		{
			Log.d("TrafficMainActivity", "There are some permissions not granted by user, ask again-------");

			androidx.core.app.ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_CODE_PERMISSIONS);

		}
		else
		{
			Log.d("TrafficMainActivity", "All permissions are granted by user, progress normal action to launch app-------");
			startMainFlow();
		}
	}

	/**
	 * Static and repeatable: after the first call clears the field, later calls find null and do
	 * nothing.
	 */
	public static void releaseLocationTracker()
	{
		if (locationTracker != null)
		{
			locationTracker.stop();
			locationTracker = null;

		}
	}

	/**
	 * Builds a UUID from the hash of the ANDROID_ID text and the hash of Build.SERIAL, then
	 * returns the hash of that UUID's string. The same inputs always give the same int.
	 */
	private int buildDeviceId() 
    {
        String m_serial = Build.SERIAL;
        Context context = getApplicationContext();
        String androidId;
        
        PackageManager packageManager = context.getPackageManager();
        int checkPermission = packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        if ( PackageManager.PERMISSION_GRANTED  == checkPermission ) 
        {
            // The empty-string concatenation turns a null lookup result into the text "null"
            // rather than a null reference.
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } 
        else 
        {
            Log.e("getImei", "no permission");
            androidId = null;
        }
        System.out.println("androidId:"+androidId);
        // Each int hashCode is widened to a long, with sign extension, to fill one half of the
        // UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), m_serial.hashCode());
        String uniqueId = deviceUuid.toString();
        return uniqueId.hashCode();
    }
    
    /**
     * Maps the telephony network type code to a short label, and any code not listed returns the
     * empty string. When READ_PHONE_STATE is not granted it first shows the permission dialog, and
     * the switch below still runs.
     */
    private String getNetworkTypeName() 
    {
    	final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (androidx.core.content.ContextCompat.checkSelfPermission ( this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) 
		{
			DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which) 
					{
					case DialogInterface.BUTTON_POSITIVE:
						// OK runs checkPermissions again, which re-requests whatever is still
						// missing.
						checkPermissions();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Toast.makeText(getApplicationContext(), "抱歉，無權限授予，無法使用路況快易通+", Toast.LENGTH_LONG).show();
						finish();
						break;
					}
				}
			};
			showPermissionDialog("此APP需要使用「電話」權限，請先同意授權", dialogOnClickListener );
		}
		
        // For example, NETWORK_TYPE_LTE gives "LTE", and NETWORK_TYPE_UNKNOWN gives "unknown".
        switch (telephonyManager.getNetworkType()) 
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
        }
        return "";
    }

	/**
	 * Runs only after permissions are granted. The analytics tracker is fetched before any event
	 * is sent. The privacy dialog does not block, so setup continues while it is open.
	 */
	private void startMainFlow() {

		// Get the tracker for GA
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		analyticsTracker = application.getTracker();
		// Sent screen name for tracker
		analyticsTracker.setScreenName(screenName);
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

		if (analyticsEnabled)
		{
			Log.d("TrafficMainActivity", "Analytics, sent screen name: " + screenName);
		}

		// PrefStore.init must come before the isPrivacyAgreement and getUuid calls below and
		// before the background threads that read PrefStore.
		FreewayTrafficApi.appContext = this;
		PrefStore.init(this);
		// Records the launch time in the yyyy/MM/dd HH:mm:ss pattern for the statistics upload in
		// onDestroy.
		startTimeText = dateFormat.format( Long.valueOf(new Date().getTime()));
		if (!PrefStore.isPrivacyAgreement())
		{
			showPrivacyDialog();
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		//get gridview resource
		GridView gridView = (GridView) findViewById(R.id.GridView01);
		// Each icon cell is widthPixels/2.8 square, truncated to an int. On a 1080-pixel-wide
		// screen that is 385 pixels, so two columns use 770 pixels.
		gridView.setAdapter(new ImageAdapter( this, (int)(dm.widthPixels/2.8), (int)(dm.widthPixels/2.8),menuIcons ));
		gridView.setOnItemClickListener( new MenuItemClickListener());
		// Row spacing and top padding are both one-sixtieth of the screen height, which is 32
		// pixels on a 1920-pixel-tall screen.
		gridView.setVerticalSpacing( dm.heightPixels/ 60 );
		gridView.setNumColumns( 2 );
		gridView.setPadding(0, dm.heightPixels/ 60, 0, 0 );

		//get banner layout resource

		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.main_layout1);
		double[] ratio1      = new double[]{ 1.0,0.12 };
        double[] delta1      = new double[]{ 0.001, 0.001, 0.001, 0.001 };
        BitmapUtils.applyPercentLayout( layout1, dm.widthPixels, dm.heightPixels, ratio1, delta1 );

        //get main screen background resource
		contentLayout = (RelativeLayout) findViewById(R.id.main_layout2);
        contentLayout.setBackgroundResource(R.drawable.main_bg  );
				
		//get bottom layout resource
		RelativeLayout layout3 = (RelativeLayout)findViewById(R.id.main_layout3);
		// The bottom layout spans the full screen width, wraps its height and is pinned to the
		// parent's bottom.
		RelativeLayout.LayoutParams layout3Params = new RelativeLayout.LayoutParams( dm.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT );
		layout3Params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		layout3.setLayoutParams( layout3Params );
		
		// The id is built once and saved, so later launches reuse it. If buildDeviceId ever
		// returned 0, it would be rebuilt on every launch.
		deviceId = PrefStore.getUuid();
        if (deviceId == 0) 
        {
            deviceId = buildDeviceId();
            PrefStore.setUuid( deviceId );
        }

        (   new VersionCheckThread( ) ).start();      		// check version
		
		appContext=getApplicationContext();
		// The tracker is stored in the static field, so releaseLocationTracker in onDestroy can
		// stop it.
		startLocationTracking( appContext );

		SubscribeLogin.appVersion = getResources().getText(R.string.version).toString();
		registerPushToken();

		//Create the notification channel on Android O and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("trafficinfo_notification_channel_id",
					"trafficinfo_notification_channel_name",
					NotificationManager.IMPORTANCE_LOW);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * The dialog cannot be dismissed without choosing. Either choice is saved, and it decides what
	 * AnalyticsSendTask uploads. Declining saves false, so the dialog appears again on the next
	 * launch.
	 */
	private void showPrivacyDialog() {
		// show privacy agreement instruction
		AlertDialog.Builder privacyAlertDialog = new AlertDialog.Builder(this);
		privacyAlertDialog.setTitle("範例企業客戶個人資料蒐集告知條款");
		privacyAlertDialog.setCancelable(false);
		privacyAlertDialog.setMessage(getResources().getText(R.string.privacyAgreement_new).toString());
		
		privacyAlertDialog.setPositiveButton( "我同意", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						PrefStore.setPrivacyAgreement(true);
					}
				}
		);
		
		privacyAlertDialog.setNegativeButton( "不同意", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						PrefStore.setPrivacyAgreement(false);
					}
				}
		);
		privacyAlertDialog.show();
	}

	/**
	 * The checkbox starts ticked. Confirming with it ticked stores this version and datetime, so
	 * AnnouncementThread stops posting the same announcement. Unticking it leaves the stored pair
	 * unchanged, so the announcement returns on the next launch.
	 */
	private void showAnnouncement(Bundle data) 
	{
		final String version = data.getString("version");
		final String datetime = data.getString("datetime");
		String message = data.getString("message");

		View view = View.inflate( this, R.layout.announce, null );
		final CheckBox checkBox = ( CheckBox )view.findViewById( R.id.checkBox1 );

		checkBox.setText("不再顯示此訊息");
		checkBox.setTextColor(Color.WHITE);
		checkBox.setChecked(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("公告");
		builder.setMessage(message);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton("確定",
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which) 
							{
						if (checkBox.isChecked())
						{
							PrefStore.setAnnounceVersion(version);
							PrefStore.setAnnounceDatetime(datetime);
						}
						dialog.cancel();
							}
				});
		builder.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showPermissionDialog(String message,  DialogInterface.OnClickListener dialogOnClickListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton("OK", dialogOnClickListener)
				.setNegativeButton("Cancel", dialogOnClickListener)
				.create().show();
	}

	/**
	 * The map starts with seven permissions set to 0, which is PERMISSION_GRANTED, and the entries
	 * for requested permissions are then overwritten with their results. Permissions that were not
	 * requested keep 0 and count as granted. For example, if only READ_PHONE_STATE was requested
	 * and denied, its entry becomes -1 (PERMISSION_DENIED) and the denied branch runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)
	{
		Log.d("TrafficMainActivity", "Permission callback called-------");
		switch (requestCode)
		{
		case REQUEST_CODE_PERMISSIONS:
		{
			Map<String, Integer> perms = new HashMap<String, Integer>();

			perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
			perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);	
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);			
			perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
			perms.put(Manifest.permission.CAMERA, 0);
			perms.put(Manifest.permission.READ_PHONE_STATE, 0);			
			perms.put(Manifest.permission.PROCESS_OUTGOING_CALLS, 0);

			Log.d("TrafficMainActivity", "grantResults.length=" + grantResults.length);
			DialogInterface.OnClickListener dialogOnClickListener;
			String message;
			
			// An empty result array, as when the request is interrupted, leads to the settings
			// toast and the activity finishing.
			if(grantResults.length > 0)
			{
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED)
				{
					// All Permissions Granted
					Log.d ("TrafficMainActivity", "all permissions are granted, go to lunch app");
					startMainFlow();
					
				} 
				else
				{
					// 	Permission Denied
					Log.d("TrafficMainActivity", "Some permissions are not granted ask again ");
					
					// Explain why the permission is needed and ask again
					if ( androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_FINE_LOCATION )
							|| androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) )
					{
						dialogOnClickListener = new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which) 
								{
								case DialogInterface.BUTTON_POSITIVE:
									// OK restarts the check, so only permissions still missing are
									// requested again.
									checkPermissions();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									Toast.makeText(getApplicationContext(), "抱歉，無權限授予，無法使用路況快易通+", Toast.LENGTH_LONG).show();
									finish();
									break;
								}
							}
						};
						message = "此APP需要使用「位置」權限，請先同意授權";
						showPermissionDialog( message, dialogOnClickListener );
					} 
					else if ( androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.READ_PHONE_STATE )
							|| androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.PROCESS_OUTGOING_CALLS ) ) 
					{					
						dialogOnClickListener = new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which) 
								{
								case DialogInterface.BUTTON_POSITIVE:
									checkPermissions();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									Toast.makeText(getApplicationContext(), "抱歉，無權限授予，無法使用路況快易通+", Toast.LENGTH_LONG).show();
									finish();
									break;
								}
							}
						};
						message = "此APP需要使用「電話」權限，請先同意授權";
						showPermissionDialog( message, dialogOnClickListener );
					}
					else
					{
						// Permission Denied, user does not what to be ask again
						// user can enable permission by going to Android default setting of APP			
						Toast.makeText(this, "請至「設定」-->「應用程式」開啟路況快易通+ 所需權限", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
			else
			{
				// grantResults.length<=0
				// Permission Denied
				// user can enable permission by going to Android default setting of APP			
				Toast.makeText(this, "請至「設定」-->「應用程式」開啟路況快易通+ 所需權限", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

	}
	
    /**
     * Static, so it can be called with any context. It sets LocationTracker.mode to "mainActivity"
     * before starting the tracker stored in the static field.
     */
    public static void startLocationTracking( Context context )
    {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationTracker = new LocationTracker( locationManager, context );
		LocationTracker.mode = "mainActivity";
		locationTracker.start();		
    }
    
	/**
	 * "Yes" opens the app's store listing through an ACTION_VIEW intent on a market URI; "No" only
	 * closes the dialog.
	 */
	private void showUpdateDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( "更新版本" );
		builder.setMessage( "有最新版本可提供下載，是否前往更新?" );
		builder.setPositiveButton( "是", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Uri uri = Uri.parse( "market://details?id=com.norvato.android.traffic.plus" );
					Intent it = new Intent( Intent.ACTION_VIEW, uri );
					startActivity( it );
				}
			}
		);
		
		builder.setNegativeButton( "否", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{

				}
			}
		);
		builder.show();
	}
	    
	/**
	 * Returns true only when an active network exists and is both connected and available. With no
	 * active network it returns false.
	 */
	public boolean isNetworkConnected () 
	{
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if ( null != networkInfo && networkInfo.isConnected() && networkInfo.isAvailable()) 
		{
			return true;
		}
		
		return false;
	}

	/**
	 * The token request is asynchronous. A failed task or a null result returns without changing
	 * anything, and a new token is saved only when it differs from the stored registration id.
	 */
	public void registerPushToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() 
			{
				@Override
				public void onComplete(Task<InstanceIdResult> task) 
				{
					if (!task.isSuccessful())
					{
						return;
					}

					// Get new Instance ID token
					if ( task.getResult() == null )
					{
						return;
					}
					String token = task.getResult().getToken();
					Log.i("TrafficMainToken", "token received");
					if (!PrefStore.getRegId().equals(token)) 
					{
						PrefStore.setRegId(token);
					}
				}
			}
		);
	}
}
