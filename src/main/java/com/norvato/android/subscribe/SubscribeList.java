/*
 * Shows a signed-in user's subscribed routes and lets them open a route, refresh the list, add,
 * reorder or delete routes, set push notifications, and link or unlink a member account. onCreate
 * reads the account, ids, token and first route list from the launching intent and fills
 * subscribeRoutes, which backs the normal list. Edit mode swaps in a drag-sort list built from a
 * copy of those rows. Each server call runs on its own worker thread, which dismisses its progress
 * dialog and posts an integer code to messageHandler. On the UI thread, the handler then shows a
 * toast, reloads the list or opens the next screen. Sub-screens are started for results under
 * request codes 1 to 4, and onActivityResult reacts to codes 2, 3 and 4.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.freeway.BitmapUtils;

import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import traffic.web.PrefStore;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "SetJavaScriptEnabled" })
public class SubscribeList extends Activity 
{
	
	ListView subscribeListView;
	Button chtButton = null;
	Button manageButton = null;
	SimpleAdapter listAdapter;
	// Drag-sort adapter for edit mode, rebuilt by setupEditAdapter when edit mode opens and when
	// push settings return; showEditConfirmDialog reads its routes and removedRouteIds.
	RouteListAdapter editAdapter;
	MatrixCursor routeCursor;
	Button logoutButton = null;
	Button refreshButton = null;
	Button addRouteButton = null;
	DisplayMetrics metrics = new DisplayMetrics();
	// True from a route tap until LoadRoutesThread, onStop or onDestroy dismisses loadDataDialog;
	// while it is set, further taps start no new load.
	boolean isLoading = false;
	// Rows of the normal list; the tap handler reads each map's name and routeID, and
	// addRoutesToList or the rebuild loops give each a 1-based count label such as "2.".
	ArrayList<HashMap<String,String>> subscribeRoutes = new ArrayList<HashMap<String,String>>();
	boolean isChtBound = false;
	// Decides whether the right-hand title button logs out or opens push settings, and which of
	// the two lists is visible.
	boolean isEditMode = false;
	// Filled from the launching intent in onCreate and read by the worker threads when they call
	// SubscribeApi.
	public static String userId = "";
	public static String loginAuth = "";
	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	private ProgressDialog loadDataDialog; 
	private ProgressDialog updateListDialog;
	private ProgressDialog addChtDialog; 
	private ProgressDialog cancelChtDialog; 
	private ProgressDialog uploadListDialog; 
	private ProgressDialog uploadDeleteDialog;
	String selectedRouteId;
	// Session token from the launching intent, passed to the sort, delete, bind and unbind calls.
	static String token = "";
	DragSortListView dragSortListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
       
       setContentView(R.layout.subscribelist_main);
       // Stored in SubscribeApi's static context field before any route load or server call from
       // this screen starts.
       SubscribeApi.context = this;

       getWindowManager().getDefaultDisplay().getMetrics(metrics);

       // PrefStore is initialised here because later code reads the reg id, uuid and privacy
       // agreement from it.
       PrefStore.init(this);

       // The normal list starts visible and the drag-sort list hidden; EditClickListener swaps the
       // two.
       subscribeListView = (ListView)findViewById(R.id.listView_subscriblist);
       subscribeListView.setVisibility(View.VISIBLE);
       dragSortListView = (DragSortListView)findViewById(R.id.dragdroplist);
       dragSortListView.setVisibility(View.GONE);
       
       Bundle bundle = this.getIntent().getExtras();
       String uName = bundle.getString("account");
       // An account name other than empty or a single space gets a suffix character before the
       // title text; otherwise the title text follows the name unchanged.
       if(!(uName.equals("")) && !(uName.equals(" ")))
    	   uName = uName + "的" ;
       TextView title = (TextView)findViewById(R.id.textView_subscribeListTitle);
       title.setText(uName + getResources().getText(R.string.subscribeListTitle).toString());
       userId = bundle.getString("uid");
       loginAuth = bundle.getString("loginAuth");
       // The first route list arrives as a serializable extra; addRoutesToList numbers it before
       // setupListAdapter binds it.
       ArrayList<HashMap<String,String>> routes = (ArrayList<HashMap<String,String>>)bundle.getSerializable("subscribeList");
       token = bundle.getString("token");
       addRoutesToList(routes);
       setupListAdapter();
       
       RelativeLayout rLayout3 = (RelativeLayout)findViewById(R.id.subscribe_layout3);
       double[] layout3ParamWidthRatio = {1, 0.12};
       double[] layout3ParamPosRatio = {0.005, 0.001, 0.005, 0.001};
       BitmapUtils.applyPercentLayout(  rLayout3, 
    		   metrics.widthPixels, 
    		   metrics.heightPixels, 
    		   layout3ParamWidthRatio, 
    		   layout3ParamPosRatio);
       
       backgroundLayout = (RelativeLayout)findViewById(R.id.subscribe_layout4);
       Resources r = this.getResources();
       // Decodes the background at screen width and 90% of screen height, so a 1080x1920 screen
       // asks for 1080x1728; the bitmap is recycled in onDestroy.
       Bitmap backImage = BitmapUtils.decodeSampledBitmap(r, R.drawable.main_bg, metrics.widthPixels, (int)(metrics.heightPixels*0.9));
       backgroundDrawable = new BitmapDrawable(backImage);
       backgroundLayout.setBackgroundDrawable(backgroundDrawable);
       
       RelativeLayout rLayout5 = (RelativeLayout)findViewById(R.id.subscribe_layout5);
       RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(metrics.widthPixels,RelativeLayout.LayoutParams.WRAP_CONTENT);
       layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       rLayout5.setLayoutParams(layoutParam);
       
       Button backButton = (Button)findViewById(R.id.button_subscribelistTitle);
       ViewGroup.LayoutParams params = backButton.getLayoutParams();
       // Both sides are derived from screen width only: on a 1080 px wide screen the back button
       // is 166 px wide (0.154) and 140 px tall (0.13).
       params.width = (int)(metrics.widthPixels*0.154);
       params.height = (int)(metrics.widthPixels*0.13);
       backButton.setLayoutParams(params);
       backButton.setOnClickListener(new BackClickListener());
       
       logoutButton = (Button)findViewById(R.id.button_subscribelistLogout);
       // The logout button is 0.17 of the width here (183 px on a 1080 px screen) and 0.13 tall;
       // EditClickListener later replaces these params.
       RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams((int)(metrics.widthPixels*0.17), (int)(metrics.widthPixels*0.13));
       btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
       logoutButton.setLayoutParams(btnParams);
       logoutButton.setOnClickListener(new LogoutClickListener());
       
       
       refreshButton = (Button)findViewById(R.id.button_sub5);
       refreshButton.setOnClickListener(new RefreshClickListener());
       Drawable drawable = this.getResources().getDrawable(R.drawable.refresh);
       // setCompoundDrawables draws with the drawable's own bounds, so each icon is given a square
       // of width/18, which is 60 px on a 1080 px screen.
       drawable.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
       refreshButton.setCompoundDrawables(drawable,null,null,null);
       
       addRouteButton = (Button)findViewById(R.id.button_sub6);
       addRouteButton.setOnClickListener(new AddRouteClickListener());
       Drawable drawable2 = this.getResources().getDrawable(R.drawable.addsubscribe);
       drawable2.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
       addRouteButton.setCompoundDrawables(drawable2,null,null,null);
       
       chtButton = (Button)findViewById(R.id.button_sub7);
       
       LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.linearLayoutSubscibe);
       Intent intent = this.getIntent();
       isChtBound = intent.getExtras().getBoolean("isBind");
       // When loginAuth is "cht", the member button is hidden and unclickable and the weight sum
       // drops to 5; otherwise the sum is 9 and the label follows the isBind extra.
       if(!loginAuth.equals("cht"))
       {
    	   buttonLayout.setWeightSum(9);
    	   if(isChtBound)
           {
        	   chtButton.setText("取消ACME會員連結");
           }
        	   
           else
           {
        	   chtButton.setText("與ACME會員連結");
           }
       }
       else
       {
    	   chtButton.setVisibility(View.GONE);
    	   chtButton.setClickable(false);
    	   buttonLayout.setWeightSum(5);
       }
       chtButton.setOnClickListener(new ChtClickListener());
       
       Drawable chtDrawable = this.getResources().getDrawable(R.drawable.chtlogo_small);
       chtDrawable.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
       chtButton.setCompoundDrawables(chtDrawable,null,null,null);
       
       manageButton = (Button)findViewById(R.id.button_sub8);
       Drawable manageDrawable = this.getResources().getDrawable(R.drawable.edit_android);
       manageDrawable.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
       manageButton.setCompoundDrawables(manageDrawable,null,null,null);
       manageButton.setOnClickListener(new EditClickListener());
       
	}
	
	// Shows a cancelable spinner and reloads route names on RefreshListThread; the result comes
	// back in messageHandler case 2. Called by the refresh button, after a link or unlink
	// succeeds, and after a route is added.
	private void refreshList()
	{
		updateListDialog = new ProgressDialog(this);
		updateListDialog.setMessage("更新列表中...");
		updateListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		updateListDialog.setCancelable(true);
		updateListDialog.show();
		
		
		RefreshListThread refreshListThread = new RefreshListThread();
		refreshListThread.start();
	}
	
	// Requests the Firebase instance id asynchronously. On success the token is saved with
	// PrefStore.setRegId and, if non-empty, passed to the push settings screen. Without Play
	// services only a toast is shown, besides checkPlayServices' own dialog or finish.
	private void fetchPushToken()
	{
		if (checkPlayServices())
        {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
			{
				@Override
				public void onComplete(Task<InstanceIdResult> task)
		        {
					// A failed task or a null result returns without any message to the user.
					if (!task.isSuccessful())
					{
						return;
					}

					if (task.getResult() == null) {
						return;
					}

					String refreshedToken = task.getResult().getToken();

					Log.i("SubscribeListToken", "token " + refreshedToken);

					// The token is stored before the empty check, so an empty token is saved as
					// well.
					PrefStore.setRegId(refreshedToken);

					if (!refreshedToken.equals(""))
					{
						openRoutePushSet(refreshedToken);
					}
					else
					{
						Toast.makeText(SubscribeList.this,"無法取得手機識別碼，無法進行路況推播功能!請稍候再試!",Toast.LENGTH_LONG).show();
					}
		        }
			});
        }
        else
        {
        	Toast.makeText(getApplicationContext(),
    				"進行路況通知服務需先取得最新google服務設定!",Toast.LENGTH_LONG).show();
        }
	}
	
	// Returns false for any result other than SUCCESS, showing the dialog under request code 9000
	// when isUserRecoverableError accepts the code and closing this activity otherwise.
	private boolean checkPlayServices()
	{
		final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS)
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	// Binds subscribeRoutes to a new SimpleAdapter, mapping the name and count keys to the two row
	// text views, and installs the tap handler. It is called from onCreate and from messageHandler
	// case 2, so a reload replaces the adapter rather than notifying it.
	private void setupListAdapter()
	{
		listAdapter = new SimpleAdapter(this,subscribeRoutes, R.layout.subscribelist_name,new String[]{"name","count"}, new int[]{R.id.subscribeName,R.id.subscribeNameCount});
		subscribeListView.setAdapter(listAdapter);
		subscribeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{				
				HashMap<String,String> selectedRoute = (HashMap<String, String>) parent.getAdapter().getItem(position);
				
				// The name and id are stored before the network check: SubscribeApi.routeName is
				// static, and selectedRouteId is read later by LoadRoutesThread.
				SubscribeApi.routeName = selectedRoute.get("name"); 
				selectedRouteId = selectedRoute.get("routeID");
				if(isNetworkConnected())
				{
					// isLoading keeps a second tap from starting another load; the dialog is not
					// cancelable, so it stays up until the thread or onStop ends it.
					if(!isLoading)
					{
						isLoading = true;
						
						loadDataDialog = new ProgressDialog(SubscribeList.this);
						loadDataDialog.setMessage("載入資料...");
						loadDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadDataDialog.setCancelable(false);
						loadDataDialog.show();
						
						LoadRoutesThread loadRouteThread = new LoadRoutesThread();
						loadRouteThread.start();
					}
				}
				else
				{
					Toast.makeText(SubscribeList.this,"網路連線有問題\n請重新檢查是否連線至網路!",Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	
	
	// Loads speed info for the tapped route through SubscribeApi's static fields.
	// SubscribeApi.errorFlag becomes the handler code, so 0 opens SubscribeListInfo.
	public class LoadRoutesThread extends Thread
	{
		public void run()
		{
			// A new Message has what 0; an exception below reports a network error instead.
			Message message = new Message();
			try 
			{
				// Prepares a Looper on this worker before the SubscribeApi calls; every tap
				// creates a fresh thread, so prepare runs only once per thread.
				Looper.prepare();
				// Shared SubscribeApi state is reset before the new account and route id are
				// written into it.
				SubscribeApi.reset();
				SubscribeApi.account = userId;
				SubscribeApi.routeId = selectedRouteId;
				// The device uuid and location are sent only once the privacy agreement is
				// accepted. Without a LocationTracker instance the coordinates go as empty
				// strings, and without the agreement all three arguments are empty.
				if(PrefStore.isPrivacyAgreement())
				{
					String currentLatitude = "";
					String currentLongitude = "";
					if(LocationTracker.instance != null)
					{
						double latitude = LocationTracker.instance.getLatitude();
						double longitude = LocationTracker.instance.getLongitude();
						currentLatitude = ""+latitude;
						currentLongitude = ""+longitude;
					}
					SubscribeApi.fetchSpeedInfo(""+PrefStore.getUuid(),""+currentLatitude,""+currentLongitude);
				}
				else
				{
					SubscribeApi.fetchSpeedInfo("","","");
				}
			     
				message.what = SubscribeApi.errorFlag;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				message.what = 1;
				
			} finally
			{	
				// The flag is checked because onStop or onDestroy may already have dismissed the
				// dialog and cleared it.
				if(isLoading)
				{
					loadDataDialog.dismiss();
					isLoading = false;
				}
				
				messageHandler.sendMessage(message);
			}
		}
	}
	
	
	// Asks whether to keep the edit. Yes copies editAdapter.routes into subscribeRoutes in their
	// new order, refreshes the list, then uploads the order and any deletions on separate threads.
	// No leaves subscribeRoutes untouched, so the list shows its pre-edit order.
	private void showEditConfirmDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(SubscribeList.this);
		ad.setTitle("確認排序或刪除路徑");
		ad.setMessage("是否更新排序或刪除路徑?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Refilled with fresh maps holding only the five route keys plus a renumbered
				// count, so three routes become "1.", "2.", "3." in edited order.
				subscribeRoutes.clear();
				
				String updateRouteIds = "";
				
				for(int i = 0; i < editAdapter.routes.size(); i++)
				{
					HashMap<String,String> route = new HashMap<String,String>();
					route.put("name", editAdapter.routes.get(i).get("name"));
					route.put("routeID", editAdapter.routes.get(i).get("routeID"));
					route.put("send_time", editAdapter.routes.get(i).get("send_time"));
					route.put("send_week", editAdapter.routes.get(i).get("send_week"));
					route.put("status", editAdapter.routes.get(i).get("status"));
					route.put("count", (i+1) + ".");
					// Ids are joined with a trailing ';' that is trimmed below: ids a, b and c
					// give "a;b;c;" and then "a;b;c".
					updateRouteIds += editAdapter.routes.get(i).get("routeID") + ";";
					subscribeRoutes.add(route);
				}
				listAdapter.notifyDataSetChanged();
				
				
				// Skipped when the edited list is empty, so no order upload happens after every
				// route has been removed.
				if(updateRouteIds.length() != 0)
				{
					updateRouteIds = updateRouteIds.substring(0,updateRouteIds.length()-1);
					uploadListDialog = new ProgressDialog(SubscribeList.this);
					uploadListDialog.setMessage("上傳資料中...");
					uploadListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					uploadListDialog.setCancelable(true);
					uploadListDialog.show();
					
					SaveRouteOrderThread saveOrderThread = new SaveRouteOrderThread(updateRouteIds);
					saveOrderThread.start();
					
				}
				
				String deleteRouteIds = editAdapter.removedRouteIds;
				
				System.out.println(deleteRouteIds);
				
				// The removed ids are read from the adapter and lose their last character like the
				// order string; the two uploads run independently, and each posts its own message.
				if(deleteRouteIds.length() != 0)
				{
					deleteRouteIds = deleteRouteIds.substring(0,deleteRouteIds.length()-1);
					uploadDeleteDialog = new ProgressDialog(SubscribeList.this);
					uploadDeleteDialog.setMessage("上傳資料中...");
					uploadDeleteDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					uploadDeleteDialog.setCancelable(true);
					uploadDeleteDialog.show();
					
					DeleteRoutesThread deleteThread = new DeleteRoutesThread(deleteRouteIds);
					deleteThread.start();
				}
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

			}
		});
		ad.show();
	}
	
	// Uploads the ';'-joined ids as the new route order with the session token. A success keeps
	// code 2 with no obj, so the handler rebinds the adapter over the current subscribeRoutes.
	private class SaveRouteOrderThread extends Thread
	{
		String routeIds;
		
		public SaveRouteOrderThread(String routeIds)
		{
			this.routeIds = routeIds;
		}
		public void run()
		{
			Message message = new Message();
			message.what = 2;
			try 
			{
				String response = SubscribeApi.sortRoutes(routeIds, token);
				// A failed call (no reply) counts as ERROR.
				String code = "ERROR";

				if (response != null)
				{
					code = response;
					try
					{
						// The reply is read as JSON with a response field; if parsing fails, code
						// keeps the raw reply text and what is set to 1.
						JSONObject ssoRes = new JSONObject(response);
						code = ssoRes.getString("response");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						message.what = 1;
					}
				}

				// SubscribeLogin.routeLoadState is shared static state; a value of 1 there turns
				// the result into a network error whatever the reply was.
				if(SubscribeLogin.routeLoadState == 1 || code.equals("ERROR"))
				{
					message.what = 1;
				}
				else if(code.equals("使用者未登入!"))
				{
					message.what = 7;
				}
				// otherwise keeps 2 (reload the list), or 1 after an unreadable response
			}
			catch(Exception e)
			{
				// An exception from the call itself reports a network error.
				e.printStackTrace();
				message.what = 1;
				
			} finally
			{	
				// Dismissed in finally so the spinner closes on every outcome before the message
				// is posted.
				uploadListDialog.dismiss();
				messageHandler.sendMessage(message);
			}
		}
	}
	
	// Follows the same flow as SaveRouteOrderThread, but sends the removed ids to
	// SubscribeApi.deleteRoute and closes uploadDeleteDialog.
	private class DeleteRoutesThread extends Thread
	{
		String deleteRouteIds;
		
		public DeleteRoutesThread(String routeIds)
		{
			this.deleteRouteIds = routeIds;
		}
		public void run()
		{
			Message message = new Message();
			message.what = 2;
			try 
			{
				String response = SubscribeApi.deleteRoute(deleteRouteIds, token);
				// A failed call (no reply) counts as ERROR.
				String code = "ERROR";

				if (response != null)
				{
					code = response;
					try
					{
						JSONObject ssoRes = new JSONObject(response);
						code = ssoRes.getString("response");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						message.what = 1;
					}
				}

				if(SubscribeLogin.routeLoadState == 1 || code.equals("ERROR"))
				{
					message.what = 1;
				}
				else if(code.equals("使用者未登入!"))
				{
					message.what = 7;
				}
				// otherwise keeps 2 (reload the list), or 1 after an unreadable response
			}
			catch(Exception e)
			{
				// As with reordering, an exception from the call reports a network error.
				e.printStackTrace();
				message.what = 1;
				
			} finally
			{	
				uploadDeleteDialog.dismiss();
				messageHandler.sendMessage(message);
			}
		}
	}
	
	// Links the account using the sn returned by the member login screen. Here a reply that is not
	// JSON, or has no response field, throws to the outer catch and reports 1. A reply of "repeat"
	// gives 5, and any other reply counts as success 4.
	private class BindChtThread extends Thread
	{
		String sn;
		public BindChtThread(String cht_sn) {
			sn = cht_sn;
		}
		public void run()
		{
			Message message = new Message();
			message.what = 4;
			try 
			{
				String response = SubscribeApi.bindAccount(sn, userId, loginAuth, token);
				String code = "";

				if (response != null)
				{
					JSONObject ssoRes = new JSONObject(response);
					code = ssoRes.getString("response");
				}
				else
				{
					code = "ERROR";
				}

				if(SubscribeLogin.routeLoadState == 1 || code.equals("ERROR"))
				{
					message.what = 1;
				}
				else if(code.equals("repeat"))
				{
					message.what = 5;
				}
				else if(code.equals("使用者未登入!"))
				{
					message.what = 7;
				}
				else
				{
					message.what = 4;
				}
				

			}
			catch(Exception e)
			{
				e.printStackTrace();
				message.what = 1;
				
			} finally
			{	
				addChtDialog.dismiss();
				messageHandler.sendMessage(message);
			}
		}
	}
	
	// Removes the member link for userId; success keeps 6, which relabels the button and reloads
	// the list.
	private class UnbindChtThread extends Thread
	{
		public void run()
		{
			Message message = new Message();
			message.what = 6;
			try 
			{
				String response = SubscribeApi.unbindAccount(userId, loginAuth, token);
				// A failed call (no reply) counts as ERROR.
				String code = "ERROR";

				if (response != null)
				{
					code = response;
					try
					{
						JSONObject ssoRes = new JSONObject(response);
						code = ssoRes.getString("response");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						message.what = 1;
					}
				}

				if(SubscribeLogin.routeLoadState == 1 || code.equals("ERROR"))
				{
					message.what = 1;
				}
				else if(code.equals("使用者未登入!"))
				{
					message.what = 7;
				}
				// otherwise keeps 6 (unbound), or 1 after an unreadable response

			}
			catch(Exception e)
			{
				e.printStackTrace();
				message.what = 1;

			} finally
			{	
				cancelChtDialog.dismiss();
				messageHandler.sendMessage(message);
			}
		}
	}
	
	
	
	
	private class RefreshListThread extends Thread
	{
		public void run()
		{
			Message message = new Message();
			message.what = 2;
			try 
			{
				// SubscribeLogin.appContext is pointed at this activity before fetchRouteNames
				// runs.
				SubscribeLogin.appContext = SubscribeList.this;
				ArrayList<HashMap<String,String>> routeNameList = SubscribeLogin.fetchRouteNames(userId,loginAuth);
				
				// SubscribeLogin.routeLoadState doubles as the handler code. Only 2 hands the new
				// routes to case 2, which replaces subscribeRoutes on the UI thread.
				message.what = SubscribeLogin.routeLoadState;

				if(message.what == 2)
				{
					message.obj = routeNameList;
				}
			}
			catch(Exception e)
			{
				// An exception leaves what at 2 with no obj, so the handler just rebinds the
				// adapter over the existing rows.
				e.printStackTrace();
				
			} finally
			{	
				updateListDialog.dismiss();
				messageHandler.sendMessage(message);
			}
		}
	}
	
	// 0 opens the route info, 1 network error, 2 shows the list again, 3 nothing subscribed,
	// 4 account linked, 5 account already linked, 6 link removed, 7 not logged in
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
 					openSubscribeListInfo();
	            	break;
				case 1:
					Toast.makeText(SubscribeList.this,"網路連線異常!請稍候再試!",Toast.LENGTH_LONG).show();
		           	break;
				case 2:
					// Only a successful RefreshListThread attaches obj; other senders of code 2
					// rebind over unchanged rows.
					if(msg.obj != null)
					{
						subscribeRoutes.clear();
						addRoutesToList((ArrayList<HashMap<String,String>>)msg.obj);
					}
					setupListAdapter();
					break;
				case 3:
 					Toast.makeText(SubscribeList.this,"您尚未訂閱交通資訊!",Toast.LENGTH_LONG).show();
	            	break;
				case 4:
					Toast.makeText(SubscribeList.this,"已成功跟ACME會員連結!",Toast.LENGTH_LONG).show();
					// After a link or unlink, the list is reloaded and isChtBound and the label
					// flip, so the next tap does the opposite action.
					refreshList();
					isChtBound = true;
					chtButton.setText("取消ACME會員連結");
					break;
				case 5:
					Toast.makeText(SubscribeList.this,"此ACME會員之前已連結過，請先取消之前的帳號連結!",Toast.LENGTH_LONG).show();
					break;
				case 6:
					Toast.makeText(SubscribeList.this,"已成功取消與ACME會員連結!",Toast.LENGTH_LONG).show();
					refreshList();
					isChtBound = false;
					chtButton.setText("與ACME會員連結");
					break;
				case 7:
					Toast.makeText(SubscribeList.this,"登入異常或尚未登入!請重新登入",Toast.LENGTH_LONG).show();
					break;
 				default:
	         		break;
			}
		}
	};

	// True only when an active network exists and reports both connected and available; a route
	// tap checks this before loading.
	public boolean isNetworkConnected() 
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net_info = cm.getActiveNetworkInfo(); 
		if(net_info != null && net_info.isConnected() && net_info.isAvailable())
		{
			return true;
		}
		
		return false;
	}

	private void openSubscribeListInfo()
	{
		Intent intent = new Intent();
		intent.setClass(this, SubscribeListInfo.class);
		// Request code 1 has no branch in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	// Passes the current rows and the push token; the screen's result returns under request code 4
	// with the edited list.
	private void openRoutePushSet(String uniqueToken)
	{
		Intent intent = new Intent();
		intent.setClass(this, SubscribeRoutePushSet.class);
		Bundle mBundle = new Bundle();  
		mBundle.putSerializable("subscribeList", subscribeRoutes);
		mBundle.putString("regID", uniqueToken);  
		intent.putExtras(mBundle);     
		startActivityForResult(intent, 4);
	}
	
	// Appends to subscribeRoutes without clearing it, writing a 1-based count into each caller's
	// map in place. An empty list queues message 1 when SubscribeLogin.routeLoadState is 1, or 3
	// otherwise; because it is queued, the toast appears after the caller returns.
	private void addRoutesToList(ArrayList<HashMap<String,String>> routeNames)
	{
		if(routeNames.size()==0)
		{
			Message message = new Message();
			if(SubscribeLogin.routeLoadState == 1)
				message.what = 1;
			else
				message.what = 3;

			messageHandler.sendMessage(message);
		}
		for(int i = 0; i < routeNames.size(); i++)
		{
			routeNames.get(i).put("count", (i+1) + ".");
			subscribeRoutes.add(routeNames.get(i));
		}
	}
	
	// Returns result 1 with isCheckout "notcheckout", the same as the system back key, while
	// logout returns "checkout".
	class BackClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) 
		{
			Intent intent = new Intent();
			intent.putExtra("isCheckout", "notcheckout");
			setResult(1, intent);
			finish();
		}
		
	}
	
	// Builds a new drag-sort adapter over a shallow copy of routes, so reordering the copy leaves
	// the caller's list order alone while the maps stay shared. The MatrixCursor gives each row an
	// _id equal to its index, such as 0, 1 and 2 for three routes, next to its name.
	public void setupEditAdapter(ArrayList<HashMap<String,String>> routes)
	{
		ArrayList<HashMap<String,String>> routesTemp = new ArrayList<HashMap<String,String>>(routes);
		
		String[] from = {"name"};
		int[] to = {R.id.subscribeName};
		editAdapter = new RouteListAdapter(
				this, R.layout.subscribelist_editrow, null,
			     from,
			     to,
			     0,
			     routesTemp);
		dragSortListView.setAdapter(editAdapter);
		routeCursor = new MatrixCursor(new String[] { "_id", "name" });
		
		for(int i = 0; i < routesTemp.size(); i++)
		{
			routeCursor.newRow().add(i).add(routesTemp.get(i).get("name"));
		}
		editAdapter.changeCursor(routeCursor);
		
	}
	
	// When linked, asks before unlinking; otherwise opens ChtMemLogin under request code 3, whose
	// success result starts BindChtThread.
	class ChtClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) 
		{
			if(isChtBound)
			{
				showCancelChtDialog();
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(SubscribeList.this, ChtMemLogin.class);
				startActivityForResult(intent, 3);
			}
		}
		
	}
	
	// Uses request code 2; onActivityResult refreshes only when that screen reports isAddNewRoute.
	class AddRouteClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) 
		{
			Intent intent = new Intent();
			intent.setClass(SubscribeList.this, AddSubscriptionTabActivity.class);
			startActivityForResult(intent, 2);
		}
		
	}
	
	class RefreshClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) 
		{
			refreshList();		
		}
		
	}
	// In edit mode this button opens push settings. It reuses the reg id stored in PrefStore
	// unless that is empty or a single space, in which case a token is fetched first. Outside edit
	// mode it logs out by returning result 1 with isCheckout "checkout".
	class LogoutClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) 
		{
			if(isEditMode)
			{
				String regID = PrefStore.getRegId(); 
				
				if(regID.equals("") || regID.equals(" "))
					fetchPushToken();
				else
					openRoutePushSet(regID);
			}
			else
			{
				Intent intent = new Intent();
				intent.putExtra("isCheckout", "checkout");
				setResult(1, intent);
				finish();
			}
		}
		
	}
	
	// Toggles edit mode. Entering disables the member, refresh and add buttons, dims them with a
	// translucent gray multiply filter, swaps the lists and builds the edit adapter from
	// subscribeRoutes. Leaving applies a white multiply filter, which keeps colours as they are,
	// clears RouteListAdapter.moveLog, shows the normal list and asks whether to save.
	class EditClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) 
		{
			if(isEditMode)
			{
				isEditMode = false;
				chtButton.setClickable(true);
				chtButton.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
				refreshButton.setClickable(true);
				refreshButton.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
				addRouteButton.setClickable(true);
				addRouteButton.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
				manageButton.setText("管理");
				Drawable manageDrawable = SubscribeList.this.getResources().getDrawable(R.drawable.edit_android);
				manageDrawable.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
				manageButton.setCompoundDrawables(manageDrawable,null,null,null);
				RouteListAdapter.moveLog = "";
				logoutButton.setText("登出");
				logoutButton.setBackgroundResource(R.drawable.button_right_arrow);
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams((int)(metrics.widthPixels*0.154), (int)(metrics.widthPixels*0.13));
				btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			    logoutButton.setLayoutParams(btnParams);
				subscribeListView.setVisibility(View.VISIBLE);
				dragSortListView.setVisibility(View.GONE);
				showEditConfirmDialog();
			}
			else
			{
				isEditMode = true;
				chtButton.setClickable(false);
				chtButton.getBackground().setColorFilter(0x777F7F7F, PorterDuff.Mode.MULTIPLY);
				refreshButton.setClickable(false);
				refreshButton.getBackground().setColorFilter(0x777F7F7F, PorterDuff.Mode.MULTIPLY);
				addRouteButton.setClickable(false);
				addRouteButton.getBackground().setColorFilter(0x777F7F7F, PorterDuff.Mode.MULTIPLY);
				manageButton.setText("完成");
				Drawable manageDrawable = SubscribeList.this.getResources().getDrawable(R.drawable.finish_android);
				manageDrawable.setBounds(0,0,metrics.widthPixels/18,metrics.widthPixels/18);
				manageButton.setCompoundDrawables(manageDrawable,null,null,null);
				logoutButton.setText("路況\n通知");
				logoutButton.setBackgroundResource(R.drawable.button_title);
				// In edit mode the button gets double height, 0.26 of the width (280 px on a 1080
				// px screen), to fit its two-line label.
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams((int)(metrics.widthPixels*0.154), (int)(metrics.widthPixels*0.26));
				btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			    logoutButton.setLayoutParams(btnParams);
				subscribeListView.setVisibility(View.GONE);
				dragSortListView.setVisibility(View.VISIBLE);
				setupEditAdapter(subscribeRoutes);
			}
		}
		
	}
	
	// Confirms before unlinking: Yes shows a cancelable spinner and starts UnbindChtThread, and No
	// does nothing.
	private void showCancelChtDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(SubscribeList.this);
		ad.setTitle("取消與ACME會員連結");
		ad.setMessage("確認取消與ACME會員連結?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				cancelChtDialog = new ProgressDialog(SubscribeList.this);
				cancelChtDialog.setMessage("取消與ACME會員連結中...");
				cancelChtDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				cancelChtDialog.setCancelable(true);
				cancelChtDialog.show();
				UnbindChtThread unbindThread = new UnbindChtThread();
				unbindThread.start();
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

			}
		});
		ad.show();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// Closes a pending route-load spinner when the screen leaves view; LoadRoutesThread's
		// finally then skips its own dismiss because isLoading is false.
		if(isLoading)
		{
			loadDataDialog.dismiss();
			isLoading = false;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent();
		intent.putExtra("isCheckout", "notcheckout");
		setResult(1, intent);
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
	    if(isLoading)
		{
			loadDataDialog.dismiss();
			isLoading = false;
		}
		
		// Detaches the background's callback and recycles the decoded bitmap before System.gc, so
		// the large image is released when the screen is destroyed.
		backgroundLayout.getBackground().setCallback(null);
		
		if(backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled())
			backgroundDrawable.getBitmap().recycle();
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int rCode, int resultCode, Intent data) 
	{
        super.onActivityResult( rCode, resultCode, data);
        
		 if(rCode == 2)
		 {
			 if(data != null)
			 {
				 boolean isAddNewRoute = data.getBooleanExtra("isAddNewRoute", false);
				 if(isAddNewRoute)
				 {
					 Toast.makeText(this,"請稍候1分鐘後再點選新增的路徑!",Toast.LENGTH_LONG).show();
					 refreshList();
				 }
			 }
		 }
		 else if(rCode == 3)
		 {
			 if(data != null)
			 {
				 // Only a result whose authorize extra is "success" starts binding, using its sn
				 // extra.
				 if(data.getCharSequenceExtra("authorize").equals("success"))
				 {
					 String sn = (String) data.getCharSequenceExtra("sn");
					 addChtDialog = new ProgressDialog(SubscribeList.this);
					 addChtDialog.setMessage("新增與ACME會員連結中...");
					 addChtDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					 addChtDialog.setCancelable(true);
					 addChtDialog.show();
					 BindChtThread bindThread = new BindChtThread(sn);
					 bindThread.start();
				 }
			 }
		 }
		 else if(rCode == 4)
		 {
			 // Push settings return the full list under "list"; subscribeRoutes is rebuilt from it
			 // with fresh maps and renumbered counts before the edit moves are replayed.
			 ArrayList<HashMap<String,String>> routesData = (ArrayList<HashMap<String,String>>)data.getSerializableExtra("list");
			 subscribeRoutes.clear();
			 
			for(int i=0;i<routesData.size();i++)
			{
				HashMap<String,String> route = new HashMap<String,String>();
				route.put("name",routesData.get(i).get("name"));
				route.put("routeID",routesData.get(i).get("routeID"));
				route.put("send_time",routesData.get(i).get("send_time"));
				route.put("send_week",routesData.get(i).get("send_week"));
				route.put("status",routesData.get(i).get("status"));
				route.put("count", (i+1) + ".");
				subscribeRoutes.add(route);
			}
			
			// moveLog holds "from,to" moves and single removed indexes, separated by ';'
			if(!RouteListAdapter.moveLog.equals(""))
			{
				System.out.println("edit:"+RouteListAdapter.moveLog);
				// For example, with routesData [A,B,C,D] and moveLog "0,2;1", A moves from 0 to 2,
				// giving [B,C,A,D], and then index 1 is removed, giving [B,A,D]. The replay
				// changes only routesData, so subscribeRoutes keeps the returned order while the
				// edit list shows the replayed one.
				String[] moveAry = RouteListAdapter.moveLog.split(";");
				
				for(String moveItem : moveAry)
				{
					if(moveItem.indexOf(",")!=-1)
					{
						int from = Integer.parseInt(moveItem.split(",")[0]);
						int to = Integer.parseInt(moveItem.split(",")[1]);
						HashMap<String,String> temp = routesData.get(from);
						routesData.remove(from);
						routesData.add(to, temp);
					}
					else
					{
						int removedIndex = Integer.parseInt(moveItem);
						routesData.remove(removedIndex);
					}
				}
				
				
			}
			
			// The new edit adapter keeps the routes removed before push settings were opened.
			String removedRouteIds = editAdapter.removedRouteIds;
			setupEditAdapter(routesData);
			editAdapter.removedRouteIds = removedRouteIds;
			
		 }
        
    }
	
}
