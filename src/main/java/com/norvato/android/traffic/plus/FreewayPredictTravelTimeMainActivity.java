/*
 * Lets the user pick a start and end freeway interchange, a date and a quarter-hour time, then
 * loads a predicted travel time on a worker thread and opens FreewayPredictTravelTimeActivity with
 * it. The choices live in static fields (interchange names, icon ids, keys, predictDate,
 * predictClock), so the static DatePickerFragment and TimeSlotPickerDialog can read and write them
 * without an activity reference. The order is: pick both interchanges (through
 * showInterchangeDialog or a saved row), then a date, then a time. onTimeSet records the route in
 * routeHistory, saves it through PrefStore and starts queryPredictTime, whose outcome reaches
 * messageHandler. onCreate restores the saved routes from the same JSON.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobeta.android.dslv.DragSortListView;

import app.freeway.BitmapUtils;
import app.freeway.ReorderCursorAdapter;
import dragsort.MappingCursorAdapter;
import traffic.web.AdWebLoader;
import traffic.web.PrefStore;
import traffic.web.ViewSizer;
import app.torrotia.FreewaySubscribeFragment.CountryWheelAdapter;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class FreewayPredictTravelTimeMainActivity extends FragmentActivity {
	boolean debugEnabled = true;
	
	private Tracker analyticsTracker;
	/**
	 * Screen name sent to the analytics tracker in onCreate.
	 */
	private String screenName = "預測旅行時間";
	
	RelativeLayout contentLayout=null;
	private BitmapDrawable backgroundDrawable=null;
	
	/**
	 * Set to the newest activity in onCreate; the static dialogs, the toasts and the result intent
	 * use it as their context.
	 */
	public static Context appContext;
	/**
	 * Static, so the worker thread in queryPredictTime dismisses whichever dialog
	 * showLoadingDialog created last.
	 */
	private static ProgressDialog loadingDialog;
	public static ReorderCursorAdapter routeAdapter;
	private static MatrixCursor routeCursor;
	public static DragSortListView routeListView;
	/**
	 * Saved routes, one map each with keys startSection (ending in " -> "), startImgResource and
	 * endImgResource as decimal strings, endSection, start and end; static, so it outlives one
	 * activity, and onCreate replaces it when stored JSON exists.
	 */
	public static ArrayList<HashMap<String, Object>> routeHistory = new ArrayList<HashMap<String, Object>>();
	/**
	 * Area name to freeway icon drawable, filled by loadImageResourceMap.
	 */
	private Map<String, Integer> imageResourceByName = new HashMap<String, Integer>();
	
	DisplayMetrics displayMetrics;
	
	TextView startSectionText;
	TextView endSectionText;
	ImageView startImageView;
	ImageView endImageView;
	
	/**
	 * Tells the interchange dialog's OK button whether it fills the start side or the end side.
	 */
	boolean pickingStartSection = true;
	
	static String startInterchange = "";
	static String endInterchange = "";
	static int startImageResource;
	static int endImageResource;
	/**
	 * Keys are the area name, an underscore and the section name, and index
	 * FreewayTrafficApi.sectionCodes; an empty string means not chosen yet.
	 */
	static String startKey = "";
	static String endKey = "";
	
	/**
	 * True while the area wheel is being dragged, so the section wheel is rebuilt once when the
	 * scroll ends rather than at each step.
	 */
	private boolean wheelScrolling = false;
	
	/**
	 * predictDate is yyyy-MM-dd and predictClock is H:mm:00 with an unpadded hour, e.g. 9:30:00;
	 * onTimeSet sets both.
	 */
	static String predictDate = "";
	static String predictClock = "";

	/**
	 * Time dialog whose minute column holds a slot index from 0 to 3, shown as 00, 15, 30 and 45;
	 * callers pass and receive real minutes, while the view stores minute/15.
	 */
	public static class TimeSlotPickerDialog extends TimePickerDialog {
		private TimePicker timePicker;
		private int minHour, initialMinute;
		private boolean hasInitialTime, limitHours;
		private final OnTimeSetListener timeSetListener;
		
		public TimeSlotPickerDialog(Context context, OnTimeSetListener listener,
				int hourOfDay, int minute, boolean is24HourView, boolean hasInitialTime, boolean limitHours) {
			// The listener goes to timeSetListener instead of the superclass, and the minute is
			// passed as a slot index; onClick converts it back.
			super(context, THEME_HOLO_LIGHT, null,hourOfDay, minute / 15, is24HourView);
			this.timeSetListener = listener;
			this.hasInitialTime = hasInitialTime;
			// The starting hour is also the lowest hour allowed when hasInitialTime is set.
			this.minHour = hourOfDay;
			this.initialMinute = minute;
			this.limitHours = limitHours;
		}
		
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			
			// Restrict the minute picker to quarter-hour slots
			try {
				// The inner pickers are found by the platform's internal id names; if a lookup
				// fails, the catch below leaves the default picker in place.
				this.timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
				NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
				NumberPicker hourPicker = (NumberPicker) this.timePicker.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
				
				minutePicker.setMinValue(0);
				minutePicker.setMaxValue(3);
				List<String> displayedValues = new ArrayList<String>();
				for (int i = 0; i < 60; i += 15) {
					displayedValues.add(String.format("%02d", i));
				}
				minutePicker.setDisplayedValues(displayedValues
						.toArray(new String[displayedValues.size()]));
				
				// Only set for today's date, so times earlier in the day can't be chosen.
				if(hasInitialTime){
					// Only past minute 45 does the earliest selectable hour move one ahead, since a
					// minute above 45 rounds up to "00" of the next hour.
					if(initialMinute<=45){
						hourPicker.setMinValue(minHour);
					}else{
						hourPicker.setMinValue(minHour+1);
					}
					// Rounds up to the next slot: minute 7 gives ceil(0.47)=1, shown as 15; minute
					// 50 gives ceil(3.33)=4, and %4 makes it 0, shown as 00 in the next hour
					// allowed above.
					minutePicker.setValue((int)Math.ceil(initialMinute/15f)%4);
				}
				
				// Set when the chosen date is the last allowed date, which caps the hour at 18.
				if(limitHours){
					hourPicker.setMaxValue(18);
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Handles the buttons itself so the reported minute can be scaled back up from the
			// slot index.
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				cancel();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				if (timeSetListener != null) {
					// The minute picker holds the slot index, not the minute
					timeSetListener.onTimeSet(timePicker,
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute() * 15);
				}
				break;
			}
		}
		
		@Override
		public void updateTime(int hourOfDay, int minuteOfHour) {
			// Takes real minutes and stores the slot, e.g. 45 becomes slot 3.
			timePicker.setCurrentHour(hourOfDay);
			timePicker.setCurrentMinute(minuteOfHour / 15);
		}
	}

	/**
	 * Date step of the query: limits the date to the range from today to FreewayTrafficApi.maxDate
	 * and, once a date is set, opens the quarter-hour time picker whose listener finishes the
	 * query.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				
				// The minimum is set before parsing, so it still holds if maxDate can't be parsed;
				// in that case no maximum is set.
				datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
				c.setTime(sdf.parse(FreewayTrafficApi.maxDate));
				
				datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return datePickerDialog;
		}
		
		public void onDateSet(DatePicker view, int year, int month, int day) {
			final Calendar c = Calendar.getInstance();
			int minHour = c.get(Calendar.HOUR_OF_DAY);
			int minMinute = c.get(Calendar.MINUTE);
			boolean today = false;
			boolean limitHours = false;
			
			if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day) {
				today = true;
			}
			
			// If maxDate fails to parse, c keeps the current time, so limitHours then gives the
			// same result as the today test.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				c.setTime(sdf.parse(FreewayTrafficApi.maxDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day) {
				limitHours = true;
			}
			
			// The current hour and minute are always passed, but they act as a lower bound only
			// when today is true.
			TimePickerDialog timePickerDialog = new TimeSlotPickerDialog(getActivity(),  new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hour, int minutes) {
					//Do something with the time chosen by the user
					
					System.out.println("set Time:" + (year) + "-" + String.format("%02d", month+1) + "-" + String.format("%02d", day) + " " + hour + ":" + minutes);
					// Calendar months start at 0, so month+1 turns month 2 into 03.
					predictDate = year + "-" + String.format("%02d", month+1) + "-" + String.format("%02d", day);
					predictClock = hour + ":" + String.format("%02d", minutes) + ":00";
					// All six static fields must be filled, which both the interchange dialog and
					// a saved row do; otherwise a toast asks for the start, the end, or the date
					// and time.
					if(!startInterchange.equals("") && !endInterchange.equals("") && startImageResource != 0 && endImageResource != 0 && !startKey.equals("") && !endKey.equals("")){
						final FreewayPredictTravelTimeMainActivity callFunction = new FreewayPredictTravelTimeMainActivity();
						int flag = 0;
						// A route already saved with the same start and end keys is not added
						// again, but the query still runs.
						for(int i = 0; i < routeHistory.size(); i++){
							if(routeHistory.get(i).get("start").equals(startKey) && routeHistory.get(i).get("end").equals(endKey)){
								flag = 1;
								break;
							}
						}
						
						if(flag == 0){
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("startSection", startInterchange + " -> ");
							// Icon ids are stored as strings; onItemClick parses them back with
							// Integer.parseInt.
							map.put("startImgResource", startImageResource+"");
							map.put("endSection", endInterchange);
							map.put("endImgResource", endImageResource+"");
							map.put("start", startKey);
							map.put("end", endKey);
							
							if(routeHistory!=null) routeHistory.add(map);

							// Saves the whole list after each addition so onCreate can restore it.
							PrefStore.setPredictListItemJson(new Gson().toJson(routeHistory));
							
							// CursorAdapter needs the _id column; the cursor is rebuilt from the
							// whole list, with _id equal to the list index.
							routeCursor = new MatrixCursor(new String[] { "_id", "startSection", "startImgResource", "endSection", "endImgResource"});
							for (int i = 0; i < routeHistory.size() ; i++) {
								Log.i("listItem", routeHistory.get(i).get("startSection")+"");
								routeCursor.newRow().add(new Integer(i)).add(routeHistory.get(i).get("startSection")).add(routeHistory.get(i).get("startImgResource")).add(routeHistory.get(i).get("endSection")).add(routeHistory.get(i).get("endImgResource"));	
							}
							routeAdapter.changeCursor(routeCursor);
						}
						
						// Runs whether or not the route was new, as long as all fields are set.
						callFunction.queryPredictTime();
					}else{
						if(startInterchange.equals(""))
							Toast.makeText(appContext, "請輸入起點交流道" , Toast.LENGTH_LONG).show();
						else if(endInterchange.equals(""))
							Toast.makeText(appContext, "請輸入終點交流道" , Toast.LENGTH_LONG).show();
						else
							Toast.makeText(appContext, "請輸入欲查詢日期及時間" , Toast.LENGTH_LONG).show();
					}
					//end of Do something with the time chosen by the user
				}
			}, minHour, minMinute, true, today, limitHours);
			
			timePickerDialog.show();
		}
	}
	
	
	
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				openPredictTravelTime();
				break;
			case 1:
				Toast.makeText(appContext, "網路連線異常!請稍候再試!" , Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * Back button: closes this screen.
	 */
	class FinishClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	}
	
	/**
	 * Section wheel items for one area, one per string, drawn with country_layout and its
	 * country_name text view.
	 */
	private class CityWheelAdapter extends AbstractWheelTextAdapter {
		String[] cityNames;
		protected CityWheelAdapter(Context context, String[] cityNames) {
			super(context, R.layout.country_layout, NO_RESOURCE);
			this.setItemTextResource(R.id.country_name);
			this.cityNames = cityNames;
		}
		
		//(For linear adapters (e.g. Gallery), the item count should correspond to the number of the items)
		@Override
		public int getItemsCount() {
			return cityNames.length;
		}
		
		//Returns text for specified item
		@Override
		protected CharSequence getItemText(int index) {
			return cityNames[index];
		}
	}
	
	/**
	 * Shows the loading dialog, then loads the prediction for the chosen section codes on a new
	 * thread; the outcome always comes back through messageHandler.
	 */
	private void queryPredictTime() {
		showLoadingDialog();
		
		// Query route
		class RouteQueryTask implements Runnable {
			public void run() {
				// The flag is loadPredictionTravelTime's errorFlag, or 1 when the load throws.
				int errorFlag = 0;
	        	try {
	        		// Each query starts a fresh thread, so prepare runs only once on that thread.
	        		Looper.prepare();
	        		// sectionCodes turns the area_section keys into the codes passed to the load.
	        		FreewayTrafficApi.loadPredictionTravelTime(FreewayTrafficApi.sectionCodes.get(startKey), FreewayTrafficApi.sectionCodes.get(endKey), predictDate, predictClock);
	        		errorFlag = FreewayTrafficApi.errorFlag;
				} catch(Exception e) {
					e.printStackTrace();
					errorFlag = 1;
				} finally {
		    		// The message is sent and the dialog dismissed even when the load throws.
		    		Message msg = new Message();
		    		msg.what = errorFlag;
		    		messageHandler.sendMessage(msg);
		    		loadingDialog.dismiss();
				}
			}
		}
		new Thread(new RouteQueryTask()).start();
	}
	
	/**
	 * Two-wheel picker: the left wheel lists areaNames and the right wheel lists the sections of
	 * the selected area; OK writes the choice to the start or end fields.
	 */
	private void showInterchangeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View layout = getLayoutInflater().inflate(R.layout.freeway_predict_interchange_dialog, null);
		dialog.setView(layout);
		
		// Country wheel setup
		WheelView country = (WheelView) layout.findViewById(R.id.country);
		country.setVisibleItems(7);
		country.setViewAdapter(new CountryWheelAdapter(layout.getContext(), FreewayTrafficApi.areaNames));
		// The area wheel takes at least a third of the screen width and the section wheel at least
		// two thirds.
		country.setMinimumWidth(displayMetrics.widthPixels/3);
		country.setCurrentItem(0);
		
		// City wheel setup
		final WheelView city = (WheelView) layout.findViewById(R.id.city);
		city.setVisibleItems(7);
		city.setMinimumWidth(displayMetrics.widthPixels*2/3);
		bindCityWheel(city, FreewayTrafficApi.sectionsByArea, 0);
		
		// Wheel changed listener
		country.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				//Update city wheel when the country changes while not scrolling
				if(!wheelScrolling) {
					bindCityWheel(city, FreewayTrafficApi.sectionsByArea, newValue);
				}
			}
		});
		// Wheel scrolled flag listener
		country.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
			}
			@Override
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				bindCityWheel(city, FreewayTrafficApi.sectionsByArea, country.getCurrentItem());
			}
		});
		
		dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pickingStartSection) {
					startInterchange = FreewayTrafficApi.sectionsByArea[country.getCurrentItem()][city.getCurrentItem()];
					// The area name must be a key of imageResourceByName, because the looked-up
					// value is unboxed to an int.
					startImageResource = imageResourceByName.get(FreewayTrafficApi.areaNames[country.getCurrentItem()]);
					startImageView.setImageResource(startImageResource);
					startSectionText.setText(startInterchange);
					// Key such as 國道1號 followed by an underscore and the section name;
					// queryPredictTime uses it to look up sectionCodes.
					startKey = FreewayTrafficApi.areaNames[country.getCurrentItem()] + "_" + startInterchange;
				} else {
					endInterchange = FreewayTrafficApi.sectionsByArea[country.getCurrentItem()][city.getCurrentItem()];
					endImageResource = imageResourceByName.get(FreewayTrafficApi.areaNames[country.getCurrentItem()]);
					endImageView.setImageResource(endImageResource);
					endSectionText.setText(endInterchange);
					endKey = FreewayTrafficApi.areaNames[country.getCurrentItem()] + "_" + endInterchange;
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		dialog.create().show();
	}
	
	/**
	 * Reads only static fields and appContext; predictTime is the date, a space and the clock,
	 * e.g. ending in 9:30:00.
	 */
	private void openPredictTravelTime(){
		Intent intent = new Intent();
		intent.setClass(appContext, FreewayPredictTravelTimeActivity.class);
		//轉頁的message
		Bundle bundle = new Bundle();
		bundle.putString("predictTime", predictDate + " " + predictClock);
		bundle.putString("startInterchange", startInterchange);
		bundle.putString("endInterchange", endInterchange);
		bundle.putInt("startImg", startImageResource);
		bundle.putInt("endImg", endImageResource);
		bundle.putString("start", startKey);
		bundle.putString("end", endKey);
		intent.putExtras(bundle);
		
		appContext.startActivity(intent);
	}
	
	/**
	 * Keys must match the names in FreewayTrafficApi.areaNames, or the interchange dialog finds no
	 * icon.
	 */
	private void loadImageResourceMap() {
		imageResourceByName.put("國道1號", R.drawable.freeway_1);
		imageResourceByName.put("國1高架", R.drawable.freeway_1_2);
		imageResourceByName.put("國道2號", R.drawable.freeway_2);
		imageResourceByName.put("國道3號", R.drawable.freeway_3);
		imageResourceByName.put("國道4號", R.drawable.freeway_4);
		imageResourceByName.put("國道5號", R.drawable.freeway_5);
		imageResourceByName.put("國道6號", R.drawable.freeway_6);
		imageResourceByName.put("國道8號", R.drawable.freeway_8);
		imageResourceByName.put("國道10號", R.drawable.freeway_10);
		imageResourceByName.put("國道3甲", R.drawable.freeway_3_2);
	}
	
	/**
	 * Binds routeHistory to the drag-sort list, and a tapped row starts the date and time steps
	 * again for that saved route.
	 */
	private void setupRouteList(DragSortListView listView) {
		routeAdapter = new ReorderCursorAdapter(appContext, R.layout.freeway_predict_route, null, new String[] { "startSection", "startImgResource", "endSection", "endImgResource"}, new int[] { R.id.textViewPredictTTFreeway1, R.id.imgViewPredictTTFreeway1, R.id.textViewPredictTTFreeway2, R.id.imgViewPredictTTFreeway2 }, 0, routeHistory, displayMetrics);
		routeAdapter.setViewBinder(new MappingCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Image columns hold the icon id as a string, which MatrixCursor.getInt parses;
				// text columns return false so the adapter binds them itself.
				if (view instanceof ImageView) {
					ImageView image = (ImageView) view;
					image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Icons are square at one ninth of the screen width, e.g. 120 px on a 1080 px
					// screen.
					ViewSizer.setSize(image, displayMetrics.widthPixels/9, displayMetrics.widthPixels/9);
					image.setImageResource(cursor.getInt(columnIndex));
					return true;
				}
				return false;
			}
		});
		listView.setAdapter(routeAdapter);
		routeAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes routeHistory directly, so rows must stay in list order;
				// splitting on -> drops the arrow but keeps the space before it, so "A -> " gives
				// "A ".
				startInterchange = (String) routeHistory.get(position).get("startSection");
				startInterchange = ((String) routeHistory.get(position).get("startSection")).split("->")[0];
				endInterchange = (String) routeHistory.get(position).get("endSection");
				startImageResource =  Integer.parseInt((String) routeHistory.get(position).get("startImgResource"));
				endImageResource =  Integer.parseInt((String) routeHistory.get(position).get("endImgResource"));
				startKey = (String) routeHistory.get(position).get("start");
				endKey = (String) routeHistory.get(position).get("end");
				
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		
		// Same cursor build as in onTimeSet, here from the history loaded in onCreate.
		routeCursor = new MatrixCursor(new String[] { "_id", "startSection", "startImgResource", "endSection", "endImgResource"});
		for (int i = 0; i < routeHistory.size(); i++) {
			routeCursor.newRow().add(new Integer(i)).add(routeHistory.get(i).get("startSection")).add(routeHistory.get(i).get("startImgResource")).add(routeHistory.get(i).get("endSection")).add(routeHistory.get(i).get("endImgResource"));
		}
		routeAdapter.changeCursor(routeCursor);
	}
	
	/**
	 * Rebuilds the section wheel for one area and selects its middle item, e.g. index 5 of 11.
	 */
	private void bindCityWheel(WheelView city, String[][] sectionsByArea, int countryIndex) {
		city.setViewAdapter(new CityWheelAdapter(this, sectionsByArea[countryIndex]));
		city.setCurrentItem(sectionsByArea[countryIndex].length / 2);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freeway_predicttraveltime_main);
		// Set before any dialog, toast or intent can use it.
		appContext = this;
		// Must run before the saved history JSON is read at the end of this method.
		PrefStore.init(this);
		if(debugEnabled) Log.d("FreewayPredictTTMain", "onCreate");
		
		// Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		analyticsTracker = application.getTracker();
		analyticsTracker.setScreenName(screenName);
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
		Log.d("FreewayPredictTTMain", "Analytics, sent screen name: " + screenName);
		
		//=== Load Image Resource Map ===
		loadImageResourceMap();
		
		displayMetrics = new DisplayMetrics();
		// All sizes below are fractions of these pixel metrics.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.freewaypredictTT_layout1);
		BitmapUtils.applyPercentLayout(layout1, displayMetrics.widthPixels, displayMetrics.heightPixels, new double[] { 1.0, 0.12 }, new double[] { 0.005, 0.001, 0.005, 0.001 });
		
		contentLayout = (RelativeLayout) findViewById(R.id.freewaypredictTT_layout2);
		Resources resources = getResources();
		// The background is decoded for the full screen width and 90 percent of its height, and
		// onDestroy recycles it.
		Bitmap bmp = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.main_bg, displayMetrics.widthPixels, (int)(displayMetrics.heightPixels * 0.9));
		backgroundDrawable = new BitmapDrawable(resources, bmp);
		contentLayout.setBackground(backgroundDrawable);
		
		RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.freewaypredictTT_layout3);
		BitmapUtils.applyPercentLayoutWithRule(layout3, displayMetrics.widthPixels, displayMetrics.heightPixels, new double[] { 1.0, 0.08 }, new double[] { 0.005, 0.001, 0.005, 0.001 }, RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		WebView webViewFreewayBulletin = (WebView) findViewById(R.id.AdWebViewFreewayPredictTT);
		AdWebLoader.loadFreewayAd(webViewFreewayBulletin);
		AdWebLoader.context = this;
		//Top button
		Button backBtn = (Button) findViewById(R.id.button_freewayPredictTTTitle);
		ViewGroup.LayoutParams backBtnParams = backBtn.getLayoutParams();
		// Sizes come from the width alone, e.g. on 1080 px, 0.154 gives 166 px wide and 0.13 gives
		// 140 px high.
		backBtnParams.width = (int)(displayMetrics.widthPixels * 0.154);
		backBtnParams.height = (int)(displayMetrics.widthPixels * 0.13);
		backBtn.setLayoutParams(backBtnParams);
		backBtn.setOnClickListener(new FinishClickListener());
		
		Button queryPredictTTBtn = (Button) findViewById(R.id.button_queryPredictTTRoute);
		ViewGroup.LayoutParams queryBtnParams = queryPredictTTBtn.getLayoutParams();
		queryBtnParams.width = (int)(displayMetrics.widthPixels * 0.154);
		queryBtnParams.height = (int)(displayMetrics.widthPixels * 0.13);
		queryPredictTTBtn.setLayoutParams(queryBtnParams);
		// Checks the start, then the end, before the date step; the time listener checks all
		// fields again.
		queryPredictTTBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(startInterchange.equals("")){
					Toast.makeText(appContext, "請輸入起點交流道" , Toast.LENGTH_LONG).show();
				}else{
					if(endInterchange.equals("")){
						Toast.makeText(appContext, "請輸入終點交流道" , Toast.LENGTH_LONG).show();
					}else{
						DialogFragment newFragment = new DatePickerFragment();
						newFragment.show(getSupportFragmentManager(), "datePicker");
					}
				}
			}
		});
		
		//Search route
		startSectionText = (TextView) findViewById(R.id.textViewPredictTTFreeway2);
		endSectionText = (TextView) findViewById(R.id.textViewPredictTTFreeway4);
		
		startImageView = (ImageView) findViewById(R.id.imgViewPredictTTFreeway1);
		startImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(startImageView, displayMetrics.widthPixels/9, displayMetrics.widthPixels/9);
		endImageView = (ImageView) findViewById(R.id.imgViewPredictTTFreeway2);
		endImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(endImageView, displayMetrics.widthPixels/9, displayMetrics.widthPixels/9);
		
		Button getStartBtn = (Button) findViewById(R.id.btnPredictTTFreeway1);
		ViewGroup.LayoutParams startBtnParams = getStartBtn.getLayoutParams();
		startBtnParams.width = (int)(displayMetrics.widthPixels * 0.148);
		startBtnParams.height = (int)(displayMetrics.widthPixels * 0.11);
		getStartBtn.setLayoutParams(startBtnParams);
		getStartBtn.setBackgroundResource(R.drawable.search_button);
		getStartBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before the dialog opens because its OK button reads it.
				pickingStartSection = true;
				showInterchangeDialog();
			}
		});
		Button getEndBtn = (Button) findViewById(R.id.btnPredictTTFreeway2);
		ViewGroup.LayoutParams endBtnParams = getEndBtn.getLayoutParams();
		endBtnParams.width = (int)(displayMetrics.widthPixels * 0.148);
		endBtnParams.height = (int)(displayMetrics.widthPixels * 0.11);
		getEndBtn.setLayoutParams(endBtnParams);
		getEndBtn.setBackgroundResource(R.drawable.search_button);
		getEndBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickingStartSection = false;
				showInterchangeDialog();
			}
		});
		
		//=== Setup history route list ===
		routeListView = (DragSortListView) findViewById(R.id.dragdroplist);
		String json = PrefStore.getPredictListItemJson();
		// With no stored JSON, routeHistory keeps whatever the static field already holds.
		if(json != null) {
			Gson gson = new Gson();
			Type predictListType = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
			routeHistory = gson.fromJson(json, predictListType);
		}
		setupRouteList(routeListView);
		
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(contentLayout!=null){
    		// The callback is cleared before the bitmap is recycled, so the view no longer refers
    		// to the drawable.
    		contentLayout.getBackground().setCallback(null);
    	}
    	if(backgroundDrawable!=null && !backgroundDrawable.getBitmap().isRecycled()) {
    		backgroundDrawable.getBitmap().recycle();
    	}
    	System.gc();
    }
	
	public void showLoadingDialog() {
		// Uses appContext, the latest activity; the dialog can be cancelled, but that does not
		// stop the worker, which still sends its message.
		loadingDialog = new ProgressDialog(appContext);
		loadingDialog.setMessage("載入資料...");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}
}
