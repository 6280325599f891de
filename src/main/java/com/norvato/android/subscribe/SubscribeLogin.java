/*
 * Signs a user in and opens the subscription list, either with a saved session or after a fresh
 * login. On launch it restores the session from the "UsrInfo" preferences. If the session is
 * missing or over 30 days old, it shows the login buttons; otherwise it loads routes straight
 * away. A member login result or a Facebook callback sets userSn, nickName and loginType, then
 * LoginThread authorizes and posts message 1. resultHandler answers 1 by starting RouteLoadThread,
 * which fetches route names over HTTPS and posts 0. Message 0 opens SubscribeList. Static fields
 * carry the token, context and bind flag into the static fetch.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norvato.android.traffic.plus.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.freeway.BitmapUtils;
import traffic.web.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"WorldReadableFiles","HandlerLeak","HandlerLeak", "SetJavaScriptEnabled"})
public class SubscribeLogin extends Activity 
{
	// Only gates the entry log line in fetchRouteNames.
	private static boolean debugLog =true;
	// Timeouts are in milliseconds: 22 s to connect and 25 s to read the route request.
	private static int connectTimeout = 22000;
	private static int readTimeout    = 25000;
	String userSn = "";
	String nickName =""; 
	private ProgressDialog loadingDialog;
	// Written by RouteLoadThread off the main thread, and read by resultHandler case 0 only after
	// that thread posts its message.
	public ArrayList<HashMap<String, String>> subscribeList= new ArrayList<HashMap<String, String>>();
	// Milliseconds since the epoch from the saved session, or 0 when none is saved.
	private long loginTime=0;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	// Taken from the route response's isBind flag and passed on to SubscribeList.
	static boolean isBind =false;
	static String token = "";
	// Set to 2 at the start of every route fetch and to 1 when that fetch throws.
	public static int routeLoadState =2;
	// Sent as the version field of the route request.
	public static String appVersion; 
	// The static fetchRouteNames has no activity of its own, so it opens its certificate asset
	// through this.
	public static Context appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must be set before any route fetch starts, because fetchRouteNames reads assets through
		// appContext.
		appContext=this;	
		SubscribeApi.context = this;
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Runs before the expiry check because it fills loginType and loginTime.
		loadUserInfo();
		// The limit is 30 days: 30*24*60*60*1000 = 2,592,000,000 ms, which is why the factors are
		// long literals. A fresh install has an empty loginType and skips the check.
		long currentTime = new Date().getTime();
		
		//如果登入很久了(30天)就再登入一次
		if ((!loginType.equals("")) && (currentTime - loginTime  > 30L * 24L * 60L * 60L * 1000L)  )
		{
			// The logout thread reads the static token, and clearUserInfo only removes the
			// preference entries, so the old token is still sent.
			new LogoutThread().start();
			clearUserInfo();
			// Clearing userSn makes the next test fall through to the login view.
			userSn = "";
		}
		
		//not logged in
		if (userSn.equals("") || loginType.equals("") )
		{
			initLoginView();
		}else{
			//自動登入
			loadingDialog = new ProgressDialog(SubscribeLogin.this);  
			loadingDialog.setMessage("載入資料...");
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			loadingDialog.setCancelable(true);
			// Dismissed in the finally block of RouteLoadThread.
			loadingDialog.show();  
			
			new RouteLoadThread().start();
		}
    }
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		//釋放圖片占用的記憶體
		if (backgroundLayout != null) {
			// Detaches the drawable from the view before its bitmap is recycled; backgroundLayout
			// is only non-null once initLoginView has run.
			backgroundLayout.getBackground().setCallback(null);
			// The isRecycled test keeps a bitmap from being recycled twice.
			if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) {
				backgroundDrawable.getBitmap().recycle();
			}
		}
		System.gc();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	//清空登入資訊
	private void clearUserInfo()
	{
		// Removes exactly the five keys that saveUserInfo writes; commit writes them
		// synchronously.
		SharedPreferences settings = getSharedPreferences("UsrInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.remove("Usr_sn");
		editor.remove("Usr_nickName");
		editor.remove("LoginTime");
		editor.remove("LoginAuth");
		editor.remove("token");
		
		editor.commit();
	}
	
	private void loadUserInfo()
	{
		SharedPreferences settings = getSharedPreferences("UsrInfo", MODE_PRIVATE);
		// The empty-string defaults make a missing entry count as not logged in inside onCreate.
		userSn = settings.getString("Usr_sn","");
		nickName = settings.getString("Usr_nickName", "");
		loginTime= settings.getLong("LoginTime", 0);
		loginType= settings.getString("LoginAuth", "");
		token =settings.getString("token", "");
	}
	
	private void saveUserInfo()
	{
		SharedPreferences settings = getSharedPreferences("UsrInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("Usr_sn", userSn);
		editor.putString("Usr_nickName", nickName);
		// Stamps the current time rather than the loaded loginTime, so every successful save
		// restarts the 30-day window.
		editor.putLong("LoginTime", new Date().getTime());
		editor.putString("LoginAuth", loginType);
		editor.putString("token", token);
		
		editor.commit();
	}
	
	//loginType cht or fb
	String loginType;
	
	//訪問會員登入頁面
	private void startChtLogin()
	{
		Intent intent = new Intent();
		intent.setClass(SubscribeLogin.this,ChtMemLogin.class);
		// Request code 3 is answered in onActivityResult from the authorize, sn and nickName
		// extras.
		startActivityForResult(intent, 3);
	}
	
	//訪問會員註冊頁面
	private void startRegister()
	{
		Intent intent = new Intent();
		intent.setClass(SubscribeLogin.this,ChtMemReg.class);
		// onActivityResult has no branch for request code 4, so this result is ignored.
		startActivityForResult(intent, 4);
	}
	
	private LoginManager loginManager;
	private CallbackManager callbackManager;
	private void loginFacebook(String id, String name)
	{
		// LoginThread authorizes the userSn field; id and name are only logged here.
		Log.d("SubscribeLogin","Facebook id:"+id);
		Log.d("SubscribeLogin","Facebook name:"+name);
	    loginType ="fb";
		new LoginThread().start();
	}
	
	private void startFacebookLogin()
	{
		if (com.facebook.Profile.getCurrentProfile() != null) {
			Profile profile = Profile.getCurrentProfile();
			String id = profile.getId();
			String name = profile.getName();
			loginFacebook(id, name);
	    }

		// The callback is registered with callbackManager, and it fires only because
		// onActivityResult forwards every result to that manager.
		loginManager.setLoginBehavior(com.facebook.login.LoginBehavior.NATIVE_WITH_FALLBACK);
		List<String> permissionNeeds = Arrays.asList("public_profile");
 		loginManager.logInWithReadPermissions(this, permissionNeeds);
	    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
	    {
			@Override
			public void onSuccess(LoginResult loginResult) 
			{
				AccessToken accessToken = loginResult.getAccessToken();
				// The account number becomes the access token's user id, and the nickname comes
				// from the current profile.
				userSn=""+accessToken.getUserId();
				Profile profile = Profile.getCurrentProfile();
				nickName = profile.getName();
				loginFacebook(userSn, nickName);
			}

			@Override
			public void onCancel() 
			{
				Log.d("SubscribeLogin","Facebook onCancel");
			}

			@Override
			public void onError(FacebookException exception) 
			{
				Log.d("SubscribeLogin","Facebook onError:"+exception.toString());
			}
		});
	}
	
	// Posts account, account_source, version and token as a form body, then reads JSON with a
	// boolean isBind and a subscribeName array. Each item's name, sno, send_time, send_week and
	// status go into a map, with sno stored under routeID. Failures are caught, set routeLoadState
	// to 1, and return whatever was collected, possibly nothing.
	public static ArrayList<HashMap<String, String>> fetchRouteNames(String sn,String authType)
	{
		if (debugLog)
		  Log.d("SubscribeLogin","getRouteName");
		
		routeLoadState =2;
		
		ArrayList<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
		
		InputStream in = null,certIn = null;
		String response=null;
		OutputStream out = null;
		
		try 
		{
			//Create key store(憑證)
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The trust store built below holds only this certificate, so the server chain must
			// lead to it.
			certIn = appContext.getAssets().open("PublicCA_64.crt");//Trust server CA
			Certificate ca = cf.generateCertificate(certIn);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty key store, ready for the single entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
		
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			// Create an SSLContext that uses our TrustManager
			final SSLContext sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(null, tmf.getTrustManagers(), null);
				
			URL url = new URL("https://service.example/TrafficInfo/AndroidData/v5/subscribe/SubscribeRouteName.jsp?");
	        HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
	        httpConn.setSSLSocketFactory(sslcontext.getSocketFactory());
	
	        httpConn.setRequestMethod("POST");
	        httpConn.setConnectTimeout(connectTimeout);
	        httpConn.setReadTimeout(readTimeout);    	        
 	        httpConn.setDoOutput(true);
 	        
 	        // Values are joined as they are. For example, sn "123" and authType "fb" give
 	        // "account=123&account_source=fb&version=...&token=...".
 	        String postParams = 	"account="+sn+"&"+
					"account_source="+authType+"&"+
			        "version="+appVersion+
			        "&token="+
					token;
 	        
 	        out = httpConn.getOutputStream();
 	        // getBytes() encodes with the platform default charset.
 	        out.write(postParams.getBytes());
 	        out.flush();
 	       
 	        // Reading the status code completes the request.
 	        int respCode = httpConn.getResponseCode();
			     
	        if (respCode == HttpsURLConnection.HTTP_OK) {
	            in = httpConn.getInputStream();
	            response = StreamUtil.readStreamAsString(in).trim().replace("\n", "");	
	        }else{
	        	System.out.println("SubscribeLogin responseCode ="+respCode);
	        }
	        
	        // A non-200 status leaves response null, so this line throws and the catch sets
	        // routeLoadState to 1, with an empty list.
	        JSONObject jsonObject = new JSONObject(response);
	        
	        isBind = jsonObject.getBoolean("isBind");
	        		
		    JSONArray names = jsonObject.getJSONArray("subscribeName");
		    
		    // Items are appended in server order; an exception part way through keeps the entries
		    // already added.
		    for(int i = 0; i< names.length(); i++)
		    {
		    	JSONObject obj = names.getJSONObject(i);
		    	HashMap<String, String> m = new HashMap<String, String>();
		    	 
		    	 m.put("name",obj.getString("name"));
		    	 m.put("routeID", obj.getString("sno"));
		    	 m.put("send_time",obj.getString("send_time"));
		    	 m.put("send_week",obj.getString("send_week"));
		    	 m.put("status",obj.getString("status"));		    	 
		    	 content.add(m);
		    }
 	      
		}catch (Exception e) {
 	    	routeLoadState = 1;
 	    	e.printStackTrace();
 	    }finally{
 	    	try {
				if (out != null) out.close();
				if (in != null)  in.close();
				if (certIn != null) certIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
 	    }
		
		return content;
	}
	
	private void openSubscribeList(List<HashMap<String, String>> ls)
	{
		Intent intent = new Intent();
		intent.setClass(SubscribeLogin.this,SubscribeList.class);
		
		Bundle bundle = new Bundle();
		
		//pass data
		bundle.putString("account",nickName);
		// The cast holds because callers pass an ArrayList of HashMaps, both of which are
		// Serializable.
		bundle.putSerializable("subscribeList",  (Serializable) ls);
		bundle.putString("uid",userSn);
		bundle.putString("loginAuth",loginType);//Auth type & account
		bundle.putBoolean("isBind",isBind);
		bundle.putString("token",token);
		
		intent.putExtras(bundle);
		// Request code 1 leads to the isCheckout handling in onActivityResult.
		startActivityForResult(intent, 1);
	}
		
	private class RouteLoadThread extends Thread
	{
		public void run()
		{
			try
			{
				// fetchRouteNames catches its own errors, so this catch rarely runs.
				subscribeList = fetchRouteNames(userSn, loginType);
			}catch (Exception e) {
				e.printStackTrace();
	        } finally{
				// loadingDialog is null when the load starts from the login view, since it is
				// created only on auto-login.
				if(loadingDialog !=null )
			        loadingDialog.dismiss();
			    
			    // Message 0 is always sent, so SubscribeList opens even after a failed fetch, with
			    // an empty list.
			    Message m = new Message();
			    m.what = 0;
			    resultHandler.sendMessage(m);
		    }
		}
	}
	
	private class LoginThread extends Thread
	{
		
		public void run()
		{
			boolean authorized = false;
			try
			{
				// The reply is split on ';'. For example, "ok;abc" sets token to "abc". Any other
				// first part leaves authorized false.
				String ret = SubscribeApi.authorize(userSn);
				
				if (ret.split(";")[0].equals("ok")) {
					token = ret.split(";")[1];
					// Saving before posting the message lets the next launch auto-login with this
					// token.
					saveUserInfo();
					authorized = true;
				}
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Routes load only after an accepted login; a refused or failed one stays on the
				// login view.
				if (authorized) {
					Message m= new Message();
					m.what = 1;
					resultHandler.sendMessage(m);
				}
			}
		}
	}
	
	private class LogoutThread extends Thread
	{
		public void run()
		{
			try
			{
				// Errors are only logged; the local sign-out carries on whatever the server
				// returns.
				SubscribeApi.checkoutAuthorize(token).equals("ok");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,  resultCode,  data);
		
		// The Facebook SDK must see every result for its login callback to fire.
		if (callbackManager!=null) //facebook result
			callbackManager.onActivityResult(requestCode, resultCode, data);
		
		//from SubscribeList
		if(requestCode == 1)
		{
			//if check out (處理登出)
			CharSequence isCheckOut = data.getCharSequenceExtra("isCheckout");
			// "checkout" signs out and returns to the login view; any other value, or no extra,
			// closes the activity.
			if (isCheckOut != null)
			{
				if (isCheckOut.equals("checkout"))
				{
					//logout
				    new LogoutThread().start();
					clearUserInfo();
					if (loginManager != null)
						loginManager.logOut();
					
					// Rebuilds the login screen, which also creates a fresh CallbackManager.
					initLoginView();
				}else{
					finish();//APP離開
				}
			}else if (isCheckOut ==null){
				finish();//APP離開
			}
		}
		
		//會員登入時,接收登入結果
		if (requestCode == 3)
		{
			if (data!=null)
			{	
				// Only a "success" authorize extra starts authorization; anything else leaves the
				// login view in place.
				if (data.getCharSequenceExtra("authorize").equals("success")) {
					userSn = (String) data.getCharSequenceExtra("sn");
					nickName = (String) data.getCharSequenceExtra("nickName");
					loginType ="cht";
					new LoginThread().start();
				}
			}
		}
		
		if (requestCode == 2)
		{
			if (data!=null)
			{	
				if (data.getCharSequenceExtra("authorize").equals("success")) {
					userSn = (String) data.getCharSequenceExtra("sn");
					nickName = (String) data.getCharSequenceExtra("nickName");
					loginType 	= "fb";
					saveUserInfo();
					// This branch fetches on the calling thread and opens the list directly,
					// without LoginThread or the handler.
					ArrayList<HashMap<String, String>> ls = SubscribeLogin.fetchRouteNames(userSn,"fb");
					openSubscribeList(ls);
				}
			}
		}
		
	}
	
	// Created on the main thread during construction, so handleMessage runs there: 0 opens the
	// list and 1 starts the route load.
	private android.os.Handler resultHandler = new android.os.Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 0:
					openSubscribeList(subscribeList);
				    break;
				case 1:
					new RouteLoadThread().start();
					break;
				default:
					break;
			}
		}
	};
	
	private void initLoginView()
	{
		 // All sizes below come from the display metrics captured in onCreate.
		 setContentView(R.layout.subscribe_login);
		 RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.login_relativelayout1);
		 double[] rate1 = new double[]{1.0, 0.12};
		 
		 BitmapUtils.applyPercentLayout(layout1, this.displayMetrics.widthPixels,
				this.displayMetrics.heightPixels, rate1 ,
				new double[]{0.005,0.001,0.005,0.001});
		 
		 backgroundLayout = (RelativeLayout)findViewById(R.id.login_relativelayout2);
		 // Decoded for the full width and 90% of the height; a 1080x1920 screen requests
		 // 1080x1728.
		 Bitmap bm = BitmapUtils.decodeSampledBitmap(
				this.getResources(),
				R.drawable.main_bg, 
				this.displayMetrics.widthPixels,
				(int)(this.displayMetrics.heightPixels * 0.9));
		 
		 // Kept in a field so onDestroy can recycle its bitmap.
		 backgroundDrawable = new BitmapDrawable(bm);
		 backgroundLayout.setBackgroundDrawable(backgroundDrawable);
		 
		 RelativeLayout layout3 = (RelativeLayout)findViewById(R.id.login_relativelayout3);
		 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.displayMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 layout3.setLayoutParams(lp);
		 
		  
		 Button bt;
		 bt = (Button)findViewById(R.id.chtloginbtn);
		 ViewGroup.LayoutParams buttonLayoutParams =  bt.getLayoutParams();
		 // Each login button is 80% of the screen width and a quarter of it tall: 1080 px gives
		 // 864x270.
		 buttonLayoutParams.width = (int)(this.displayMetrics.widthPixels  * 0.8);
		 buttonLayoutParams.height = (int)(this.displayMetrics.widthPixels  * 0.25);
		 bt.setLayoutParams(buttonLayoutParams);
		 bt.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View arg0) {
				startChtLogin();	
			}
		 });
		 
		 Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chtlogo);
		 // Icon height is heightPixels/9 and width widthPixels/5 in integer division: 1920 and
		 // 1080 give 213 and 216.
		 Drawable scaledDrawable = scaleBitmap(bitmap,this.displayMetrics.heightPixels /9,this.displayMetrics.widthPixels / 5);	
		 bt.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
		 
		//Facebook Login
		//------------------------------
		loginManager = LoginManager.getInstance();
		callbackManager = CallbackManager.Factory.create();
			
		bt = (Button)findViewById(R.id.fbloginbtn);
		ViewGroup.LayoutParams buttonLayoutParams1 =  bt.getLayoutParams();
		buttonLayoutParams1.width = (int)(this.displayMetrics.widthPixels  * 0.8);
		buttonLayoutParams1.height = (int)(this.displayMetrics.widthPixels  * 0.25);
		bt.setLayoutParams(buttonLayoutParams1);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 startFacebookLogin();
			}
		});
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.facebook);
		scaledDrawable = scaleBitmap(bitmap,this.displayMetrics.heightPixels /9,this.displayMetrics.widthPixels / 5);	
		bt.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
		
		
		//-------------------------------
		bt = (Button)findViewById(R.id.chtregbtn);
		ViewGroup.LayoutParams buttonLayoutParams2 =  bt.getLayoutParams();
		buttonLayoutParams2.width = (int)(this.displayMetrics.widthPixels  * 0.8);
		buttonLayoutParams2.height = (int)(this.displayMetrics.widthPixels  * 0.25);
		bt.setLayoutParams(buttonLayoutParams2);
		bt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				startRegister();
			}
		});
		
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chtlogo);
		scaledDrawable = scaleBitmap(bitmap,this.displayMetrics.heightPixels /9,this.displayMetrics.widthPixels / 5);	
		bt.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
		
		 bt=(Button)findViewById(R.id.button_loginTitle);
		 buttonLayoutParams =  bt.getLayoutParams();
		 // The title button is 0.154 and 0.13 of the width: 1080 px gives 166x140 after
		 // truncation.
		 buttonLayoutParams.width = (int)(this.displayMetrics.widthPixels  * 0.154);
		 buttonLayoutParams.height = (int)(this.displayMetrics.widthPixels  * 0.13);
		 bt.setLayoutParams(buttonLayoutParams);
		 bt.setOnClickListener(new Button.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)  
			 {
				 finish();
			 }
		 });
	}
	
	// Scales each axis on its own, so aspect ratio is not kept: a 100x50 source sized to height
	// 213 and width 216 scales by 2.16 and 4.26. Filtering is off, so pixels are not smoothed.
	public Drawable scaleBitmap(Bitmap bitmap,int height,int width){
		 	int aheight = bitmap.getHeight();
		    int awidth  = bitmap.getWidth();
		    float scaleWidth  = ((float) width) / awidth;
		    float scaleHeight = ((float) height) / aheight;

		    // CREATE A MATRIX FOR THE MANIPULATION
		    Matrix matrix = new Matrix();
		    // RESIZE THE BIT MAP
		    matrix.postScale(scaleWidth, scaleHeight);

		    // "RECREATE" THE NEW BITMAP
		    Bitmap resizedBitmap = Bitmap.createBitmap(
		            bitmap, 0, 0, awidth, aheight, matrix, false);
		    
		    return new BitmapDrawable(resizedBitmap);
	}
}
