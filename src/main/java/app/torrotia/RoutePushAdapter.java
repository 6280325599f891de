/*
 * Shows one list row per subscribed route, each row a map of string fields read by key ("name",
 * "send_week", "send_time", "status", "routeID"). getView fills a new or recycled row with the
 * route name, highlighted send days, a time button and an on/off toggle. The time button opens
 * SubscribeRoutePushSetTime for a result. The toggle writes the new status into the shared items
 * list first, then sends it to the server on a background task. updateRouteStatus reverts the
 * status if the server reply is not "OK". A server call is made only while registrationId is
 * non-empty.
 */
package app.torrotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeRoutePushSetTime;
import com.norvato.android.traffic.plus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RoutePushAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Public and changed in place by the toggle handler and updateRouteStatus; row positions index
	 * straight into it.
	 */
	public ArrayList<HashMap<String, String>> items;
	/**
	 * An empty value blocks every status update, and the toggle handler only shows a toast.
	 */
	String registrationId;
	
    public RoutePushAdapter(Context context , ArrayList<HashMap<String, String>> list , String id) {
        this.context = context;
        this.items = list;
        registrationId = id;
    }

    @Override
    public int getCount() {
    	// A null list is shown as an empty list rather than failing.
    	if(items == null) {
    		return 0;
    	}
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    

    @Override
    public long getItemId(int position) {
        return position;
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // A recycled convertView keeps its old contents, so every field below is set again on each
        // call.
        final HashMap<String,String> item = (HashMap<String, String>) getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.subscribepushset_row, null);
        }
        
		TextView routeName = (TextView) itemView.findViewById(R.id.textViewRouteName);
		routeName.setText(item.get("name"));
		routeName.setTextColor(Color.BLACK);
		
		// Flags are read by index, Sunday first, so "0;1;1;1;1;1;0" colours Monday to Friday blue
		// and greys Sunday and Saturday.
		String[] sendday = item.get("send_week").split(";");
		TextView[] weekday = {  (TextView) itemView.findViewById(R.id.textViewSun),
                				(TextView) itemView.findViewById(R.id.textViewMon),
                				(TextView) itemView.findViewById(R.id.textViewTue),
                				(TextView) itemView.findViewById(R.id.textViewWed),
                				(TextView) itemView.findViewById(R.id.textViewThu),
                				(TextView) itemView.findViewById(R.id.textViewFri),
                				(TextView) itemView.findViewById(R.id.textViewSat) };
		
	    for (int i = 0; i < sendday.length; i++) {
	    	//sun <-> sat
	        if (sendday[i].equals("1")) {
	        	weekday[i].setTextColor(Color.parseColor("#006BDC"));
	        } else {
	        	weekday[i].setTextColor(Color.GRAY);
	        }
	    }
	    final Button buttonSet = (Button) itemView.findViewById(R.id.buttonSet);
	    buttonSet.setText(item.get("send_time"));
	    // The tag is reset on each bind, so a recycled button's listener reads the position it
	    // currently shows.
	    buttonSet.setTag(position);
	    buttonSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				HashMap<String,String> route = items.get(index);
				Intent intent = new Intent();
				intent.setClass(context, SubscribeRoutePushSetTime.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", route);
				bundle.putString("regID", registrationId);
				// The receiving activity gets the route, the registration id and the row index,
				// and returns its result under request code 1; context must be an Activity or the
				// cast below throws.
				bundle.putInt("position", index);
				intent.putExtras(bundle);
				((Activity) context).startActivityForResult(intent, 1);
			}
		});
		
		final ToggleButton toggle = (ToggleButton) itemView.findViewById(R.id.toggleButtonSet);
		// Only "Y" checks the toggle; any other status value leaves it unchecked.
		if(item.get("status").equals("Y")) {
			toggle.setChecked(true);
		} else {
			toggle.setChecked(false);
		}
		toggle.setTag(position);
		toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				HashMap<String,String> route = items.get(index);
				// By the time onClick runs, isChecked already holds the state the click switched
				// to, and the map is updated before the server answers.
				if(toggle.isChecked()) {
					route.put("status", "Y");
					if(!registrationId.equals("")) {
						updateRouteStatus(route.get("routeID"), "Y", registrationId, index, route);
					} else {
						Toast.makeText(context, "無法取得手機識別碼，無法設定路況推播功能!請再重新設定!" , Toast.LENGTH_LONG).show();
					}
				} else {
					route.put("status", "N");
					if(!registrationId.equals("")) {
						updateRouteStatus(route.get("routeID"), "N", registrationId, index, route);
					} else {
						Toast.makeText(context, "無法取得手機識別碼，無法設定路況推播功能!請再重新設定!" , Toast.LENGTH_LONG).show();
					}
				}
				
			}
		});
	    
        return itemView;
    }
    
    /**
     * The server call runs off the UI thread in doInBackground, and onPostExecute handles the
     * reply on the UI thread; position and item are captured when the task is created.
     */
    private void updateRouteStatus(final String routeId, final String status , final String regId, final int position , final HashMap<String, String> item) {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The static SubscribeApi.context is set before each call, so the API uses this
				// adapter's context.
				SubscribeApi.context = context;
				return SubscribeApi.setPushStatus(routeId, status, regId);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Only the exact reply "OK" counts as success; a failed call gives null.
				if ("OK".equals(result)) {
					Toast.makeText(context, "設定成功!", Toast.LENGTH_LONG).show();
					// Removing and re-adding at the same index puts the updated map back without
					// changing the list's size or order.
					items.remove(position);
					items.add(position, item);
		        } else {
		        	Toast.makeText(context, "設定失敗!請稍候再試!", Toast.LENGTH_LONG).show();
		        	// The row goes back to the status the server kept.
		        	item.put("status", status.equals("Y") ? "N" : "Y");
		        	// Redraws the rows so the toggle matches the reverted status.
		        	notifyDataSetChanged();
		        }
			}
        }.execute(null, null, null);
	}
}
