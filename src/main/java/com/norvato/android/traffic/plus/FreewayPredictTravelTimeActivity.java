/*
 * Shows a predicted travel time between two interchanges for one departure time. onCreate reads
 * the stations, icons, interchange names and departure time from the Intent extras, sizes the
 * header and background, and at once renders FreewayTrafficApi.predictionResult. The rendering
 * fills the text views, a line chart of predicted times and a per-segment list. The previous and
 * next buttons shift the time by 15 minutes and call loadPredictData, which runs
 * loadPredictionTravelTime on a worker thread and posts the error flag to the handler. A 0
 * re-renders from the new result.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.freeway.BitmapUtils;
import app.freeway.FreewayTimeAdapter;
import app.freeway.RouteSegment;

import lecho.lib.hellocharts.gesture.ZoomType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import traffic.web.ViewSizer;

public class FreewayPredictTravelTimeActivity extends Activity {

	RelativeLayout backgroundLayout = null;
	/**
	 * Kept so onDestroy can detach and recycle the decoded background bitmap.
	 */
	private BitmapDrawable backgroundDrawable = null;
	FreewayTimeAdapter listAdapter = null;
	DisplayMetrics displayMetrics; 
	LineChartView chart;
	/**
	 * Expected as "yyyy-MM-dd HH:mm:ss"; the time buttons overwrite it before reloading so the
	 * next render shows the new time.
	 */
	public String predictTime;
	public String startStation;
	public String endStation;
	
	/**
	 * Turns seconds into text with 秒, 分 and 時 units: 45 gives "45秒", 125 gives "2分5秒", and 3725
	 * gives "1時2分", because the hour branch drops seconds. A negative value takes the first
	 * branch, so -5 gives "-5秒".
	 */
	private String formatDuration(int time) {
		String duration = "";
		int temp = 0;
		
		if (time < 60) {
			duration = time + "秒";			
		}
		else if ((time >= 60) && (time < 3600) ) {
			temp = (time / 60);
			
			duration = (int) Math.floor(temp) + "分" + time % 60 + "秒";
		} 
		else if (time >= 3600) {
			temp = (time / 60);
			// time / 3600 is already integer division, so Math.floor changes nothing; temp % 60 is
			// the minutes left after whole hours.
			duration = (int) Math.floor(time / 3600) + "時" + (int) Math.floor(temp) % 60 + "分";
		}
		
		return duration;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){        
        // Code 0 redraws everything from the new predictionResult; 1 shows the network-error
        // toast; any other value is ignored.
        public void handleMessage(Message msg){
        	switch(msg.what){
        	case 0:
        		showPredictInfo();
        		break;
        	case 1:        		
				Toast.makeText(FreewayPredictTravelTimeActivity.this, "網路連線異常!請稍候再試!",
						Toast.LENGTH_LONG).show();
        		break;
        	}                           
        }
    };
    
    /**
     * start and end are station names, mapped through sectionCodes to codes. startDate and
     * startTime are the two space-separated halves of the departure time.
     */
    private void loadPredictData(String start, String end, String startDate, String startTime) {
    	// Final so the local runnable can capture it and dismiss it in its finally block, which
    	// runs on success and failure alike.
    	final ProgressDialog progressDialog = new ProgressDialog(FreewayPredictTravelTimeActivity.this);
		progressDialog.setMessage("載入資料...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		
		progressDialog.show();
		   
    	class PredictLoadRunnable implements Runnable { 
			public void run() { 
				Message msg;
				int result = 0;

				try {
					Looper.prepare();

					FreewayTrafficApi.loadPredictionTravelTime(
			        		FreewayTrafficApi.sectionCodes.get(start),
			        		FreewayTrafficApi.sectionCodes.get(end),
			        		startDate,
			        		startTime);
		        				
					result = FreewayTrafficApi.errorFlag;
				} catch (Exception ex) {
					ex.printStackTrace();
					result = 1;
				} finally {
					msg = new Message();
					msg.what = result;
					handler.sendMessage(msg);
					progressDialog.dismiss();
				}
			} 
		} 

        PredictLoadRunnable loadPredictRunnable = new PredictLoadRunnable(); 
        new Thread(loadPredictRunnable).start();
    }
    
    private void showPredictInfo() {    	
    	TextView predictTimeView = (TextView) findViewById(R.id.TextViewPredictTime);
    	predictTimeView.setText(predictTime);
    	
    	JSONObject jsonResult = FreewayTrafficApi.predictionResult;

    	try {    		
    		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		final Date date = format.parse(predictTime);
    		
    		final Calendar calendar = Calendar.getInstance();
    	    calendar.setTime(date);
    	    // Both listeners share this calendar, so each click resets it from date before
    	    // shifting; repeated clicks within one render therefore never add up more than 15
    	    // minutes.
    	    calendar.add(Calendar.MINUTE, -15);
    	    
    	    ImageButton imgBtnTemp = (ImageButton) findViewById(R.id.imgBtnPreTime);
    	    
    	    imgBtnTemp.setImageResource(R.drawable.predictleft);

			calendar.setTime(date);
    	    calendar.add(Calendar.MINUTE, -15);

    	    // The previous button is hidden when 15 minutes earlier is already past; for a 08:00
    	    // departure viewed at 07:50, 07:45 is earlier than now, so the button hides.
    	    if (calendar.getTimeInMillis() < (new Date()).getTime()) {
    	    	imgBtnTemp.setVisibility(View.INVISIBLE);
    	    }
    	    else {
    	    	imgBtnTemp.setVisibility(View.VISIBLE);
    	    }
    	    	
    	    imgBtnTemp.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					String newTime;
					
					calendar.setTime(date);
		    	    calendar.add(Calendar.MINUTE, -15);
					newTime = format.format(calendar.getTime());
					predictTime = newTime;
					// Splitting on the space yields the date part and the HH:mm:ss part that
					// loadPredictData sends on.
					loadPredictData(startStation, endStation, newTime.split(" ")[0], newTime.split(" ")[1]);
				}
    	    });
    	    
    	    imgBtnTemp = (ImageButton) findViewById(R.id.imgBtnAfterTime);
        	calendar.setTime(date);
    	    calendar.add(Calendar.MINUTE, 15);

    	    final Calendar maxCalendar = Calendar.getInstance();

    	    // The last allowed departure is 18:45 on maxDate; from 18:30 the next button stays
    	    // visible (18:45 is not later), and from 18:45 it hides.
    	    maxCalendar.setTime(format.parse(FreewayTrafficApi.maxDate + " 18:45:00"));
    	    
    	    if (calendar.getTimeInMillis() > maxCalendar.getTimeInMillis()) {
    	    	imgBtnTemp.setVisibility(View.INVISIBLE);
    	    }
    	    else {
    	    	imgBtnTemp.setVisibility(View.VISIBLE);
    	    }
    	    
    	    imgBtnTemp.setImageResource(R.drawable.predictright);
    	    imgBtnTemp.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					String newTime;
					
    	    		calendar.setTime(date);
        	    	calendar.add(Calendar.MINUTE, 15);
    				newTime = format.format(calendar.getTime());
    				predictTime = newTime;
    				loadPredictData(startStation, endStation, newTime.split(" ")[0], newTime.split(" ")[1]);
				}
    	    });
        	
    		TextView predictTTView = (TextView) findViewById(R.id.TextViewPredictTT);   		
    		predictTTView.setText("預計旅行時間:" 
    				+ formatDuration(jsonResult.getInt("queryPredictTravelTime")));
    		
    		TextView bestPredictTTView = (TextView) findViewById(R.id.TextViewPredictBestTT);

    		// Takes the time after the space, then cuts at the last colon to drop seconds, so
    		// "07:30:00" becomes "07:30".
    		String bestStartTime = jsonResult.getString("bestStartTime").split(" ")[1];
    		    		
       		bestPredictTTView.setText("當日最佳出發時間為:" 
       				+ bestStartTime.substring(0, bestStartTime.lastIndexOf(":")) 
       				+ "  預計:" 
       				+ formatDuration(jsonResult.getInt("bestTravelTime")));
       		
       		TextView worstPredictTTView = (TextView) findViewById(R.id.TextViewPredictWorstTT);

    		String worstStartTime = jsonResult.getString("worstStartTime").split(" ")[1];
    		    		
    		worstPredictTTView.setText("當日不建議出發時間為:" 
       				+ worstStartTime.substring(0, worstStartTime.lastIndexOf(":")) 
       				+ "  預計:" 
       				+ formatDuration(jsonResult.getInt("worstTravelTime")));
       		
			JSONArray array = jsonResult.getJSONArray("predictTravelTime");

      		chart = (LineChartView) findViewById(R.id.chart);
      		
      		ViewGroup.LayoutParams layoutParams = chart.getLayoutParams();
			
			// The chart is sized from width only; a 1080-px-wide screen gives 972 × 540 px.
			layoutParams.width = (int) (displayMetrics.widthPixels * 0.9);
			layoutParams.height = (int) (displayMetrics.widthPixels * 0.5);
			
			chart.setLayoutParams(layoutParams);
      		
			drawChart(array);
			
			List<RouteSegment> segments = new ArrayList<RouteSegment>();
			// The route has one more station than there are segments: "A;B;C" gives (A, speed0,
			// tt0), (B, speed1, tt1) and then C with 0 speed and 0 time.
			String[] ttList = jsonResult.getString("ttList").split(";");
			String[] speedList = jsonResult.getString("speedList").split(";");
			String[] stationList = jsonResult.getString("route").split(";");
			
			for (int i = 0; i < stationList.length - 1; i++) {
				segments.add(
						new RouteSegment(stationList[i], 
								Integer.parseInt(speedList[i]), 
								Integer.parseInt(ttList[i])));
			}
			
			segments.add(new RouteSegment(stationList[stationList.length - 1], 0, 0));
			
			ListView listView = (ListView) findViewById(R.id.ListView01);

			// The adapter is built only once; later calls hand it the new segments list.
			if (listAdapter == null) {
				listAdapter = new FreewayTimeAdapter(this, segments, displayMetrics);
				listView.setAdapter(listAdapter);
            } else {
				// The adapter is reused, so the new list goes into its static sharedItems before
				// the adapter is notified.
				FreewayTimeAdapter.sharedItems = segments;
				listAdapter.notifyDataSetChanged();
            }
			    		
    	} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Each array element becomes one point at x = index with y = predictTravelTime / 60 in whole
     * minutes (539 s gives 8), labelled by its HH:mm time. maxValue tracks the highest y.
     */
    public void drawChart(JSONArray data) throws JSONException {

		List<PointValue> yAxisValues = new ArrayList < PointValue > ();
		List<AxisValue> axisValues = new ArrayList<AxisValue> ();
		
		int maxValue = 0;
		Axis axis = null;
		
		for (int i = 0; i < data.length(); ++i) {
			JSONObject jsonobject = data.getJSONObject(i);
			int value = ((jsonobject.getInt("predictTravelTime")) / 60);
			
			yAxisValues.add(new PointValue(i, value));
			String time = jsonobject.getString("predictTime").split(" ")[1];
			axisValues.add(new AxisValue(i).setLabel(time.substring(0, time.lastIndexOf(":"))));
			
			if (value > maxValue) {
				maxValue = value;
			}				
		}
		
		int length = data.length();
		
		Line line = new Line(yAxisValues);
		
		List<Line> lines = new ArrayList<Line>();
		line.setHasLabels(true);
		line.setShape(ValueShape.DIAMOND);
		line.setPointRadius(3);
		line.setCubic(true);
		line.setFilled(true);
		line.setHasLines(true);
		line.setHasPoints(true);
		line.setColor(Color.parseColor("#FEB04C"));
		line.setStrokeWidth(1);
		
		lines.add(line);
		
		LineChartData lineData = new LineChartData();
		lineData.setLines(lines);
		
		lineData.setBaseValue(Float.NEGATIVE_INFINITY);
		
		axis = new Axis();
		axis.setName("時間");
		axis.setHasLines(true);
		axis.setTextSize(10);
		axis.setTextColor(Color.parseColor("#666666"));
		axis.setAutoGenerated(false);
		axis.setValues(axisValues);
		lineData.setAxisXBottom(axis);
		
		axis = new Axis();
		axis.setName("旅行時間(分)");
		axis.setTextSize(10);
		axis.setTextColor(Color.parseColor("#666666"));
		axis.setAutoGenerated(false);
		axis.setHasLines(true);
		lineData.setAxisYLeft(axis);
		
		chart.setInteractive(true);
		chart.setZoomType(ZoomType.HORIZONTAL);
		chart.setScrollEnabled(true);
		chart.setLineChartData(lineData);
		
		// The y range runs from 0 to 20 above the highest point, so a 45-minute peak gives 0 to
		// 65.
		Viewport tempViewport = new Viewport(chart.getMaximumViewport());
		tempViewport.top = maxValue + 20;
		tempViewport.bottom = 0;
		
		chart.setMaximumViewport(tempViewport);
		
		tempViewport.left = 0;
		// At most the first 20 points are shown at once; with horizontal zoom and scroll enabled,
		// the rest can be reached by scrolling.
		tempViewport.right = (length > 20) ? 20 : length;
		
		chart.setCurrentViewport(tempViewport);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freeway_predicttraveltime);
		
		RelativeLayout rLayout;
		displayMetrics = new DisplayMetrics();
        	        
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // 設定 RelativeLayout 顯示區域的寬度與高度
        rLayout = (RelativeLayout)findViewById(R.id.freewaypredictTT_layout1);
        
        double[] ratioArray = { 1.0, 0.12 };
		double[] ratiosPadding = { 0.005, 0.001, 0.005, 0.001 };

        BitmapUtils.applyPercentLayout(    
        		rLayout,    
        		displayMetrics.widthPixels,    
                displayMetrics.heightPixels, 
                ratioArray,
                ratiosPadding);
        
        backgroundLayout = (RelativeLayout)findViewById(R.id.freewaypredictTT_layout2);
		Resources res = getResources();
		// Decoded down to about screen width by 90% of its height, so a large full-size bitmap is
		// not kept in memory.
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(
			getResources(), 
			R.drawable.main_bg, 
			displayMetrics.widthPixels, 
			(int)(displayMetrics.heightPixels * 0.9));
	    backgroundDrawable = new BitmapDrawable(res, bitmap);
	    backgroundLayout.setBackground(backgroundDrawable);
	        
	    Button btnTitle = (Button) findViewById(R.id.button_freewayPredictTTTitle);
        ViewGroup.LayoutParams layoutParams = btnTitle.getLayoutParams();
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.154);
        layoutParams.height = (int) (displayMetrics.widthPixels * 0.13);
        
        btnTitle.setLayoutParams(layoutParams);
        btnTitle.setOnClickListener(new CloseClickListener());
        
    	Bundle extras = getIntent().getExtras(); 
    	
    	predictTime = extras.getString("predictTime");
    	
    	ImageView imgView = (ImageView) findViewById(R.id.imgViewPredictTTFreeway1);
    	
    	imgView.setImageResource(extras.getInt("startImg"));	
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Each route icon is a square one ninth of the screen width, 120 px on a 1080-px-wide
		// screen.
		ViewSizer.setSize(imgView, displayMetrics.widthPixels / 9, displayMetrics.widthPixels / 9);

		TextView txtView = (TextView) findViewById(R.id.textViewPredictTTFreeway1);
    	
		txtView.setText(extras.getString("startInterchange") + " -> ");
		
		imgView = (ImageView) findViewById(R.id.imgViewPredictTTFreeway2);
    	
    	imgView.setImageResource(extras.getInt("endImg"));	
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imgView, displayMetrics.widthPixels / 9, displayMetrics.widthPixels / 9);
		
		txtView = (TextView) findViewById(R.id.textViewPredictTTFreeway2);
    	
		txtView.setText(extras.getString("endInterchange"));
    	
		startStation = extras.getString("start");
		endStation = extras.getString("end");
		
		// Renders at once from the prediction already held in FreewayTrafficApi; later reloads
		// come only from the time buttons.
		showPredictInfo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backgroundLayout != null) {
			// Clears the drawable's callback so it holds no reference back to the view before its
			// bitmap is recycled.
			backgroundLayout.getBackground().setCallback(null);
		}
		
		// The isRecycled check ensures the bitmap is recycled only once.
		if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()) {
			backgroundDrawable.getBitmap().recycle();
		}
		
		System.gc();
	}
	
	class CloseClickListener implements View.OnClickListener 
	{
		public void onClick(View val) 
		{
			FreewayPredictTravelTimeActivity.this.finish();
		}
	}
	
}
