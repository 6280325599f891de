/*
 * Builds one list row per RoadSegment. Each row shows the road name, a status image and travel
 * time between segments, a road image, and camera and event buttons that open other activities
 * with the segment's lists. Every size is a fraction of the DisplayMetrics passed in, applied with
 * ViewSizer. Whether segment 1 has travel info decides which status layout all non-last rows use.
 */
package route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.norvato.android.traffic.plus.EventAdapter;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.ShowcctvAdapter;
import com.norvato.android.travel.RouteInfo;
import traffic.web.ViewSizer;

import java.io.Serializable;
import java.util.List;

public class RouteAdapter extends BaseAdapter{
	
	private Context context;

	//交通資訊路段資料
	private List<RoadSegment> roadSegments;	

	private DisplayMetrics metrics = new DisplayMetrics();


    public RouteAdapter(Context context, List<RoadSegment> roadSegments, DisplayMetrics metrics) {

    	this.context = context;    
    	this.roadSegments = roadSegments;
    	this.metrics = metrics;
    }
	
	@Override
	public int getCount() {			
		return roadSegments.size();
	}

	@Override
	public Object getItem(int position) {
		return roadSegments.get(position);
	}

	@Override
	public long getItemId(int position) {
        // Ids are positions, so they follow list order, not segment identity.
        return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoadSegment routeStep = roadSegments.get(position);
		
		int stepsize = roadSegments.size();
		
		View routerowView = convertView;
		
		if (routerowView == null) {
			//inflate the layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; recycled rows skip this, and their text, images and sizes
			// are set again below.
			routerowView = inflater.inflate(R.layout.travelarearoute_row, null);	
		} 
		
		RouteInfo routeInfo = routeStep.getTravelInfo();
		
		TextView nameTextView = (TextView) routerowView.findViewById(R.id.roadname);
		
		nameTextView.setText(routeStep.getName());
		
		ImageView statusImageView = (ImageView) routerowView.findViewById(R.id.image_status);
		
		// The last row shows no status image; with 4 segments, position 3 hides it.
		if (position == stepsize-1) {
			statusImageView.setVisibility(View.GONE);
		} else {			
			statusImageView.setVisibility(View.VISIBLE);		
			statusImageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			int stausimagewidth, stausimageheight;
			
			// If segment 1 lacks travel info and there are more than two segments, every non-last
			// row shows the go image wide and short; otherwise each shows its own status. On 1080
			// x 1920 that is 291 x 192 px against 216 x 295 px.
			if (roadSegments.get(1).getTravelInfo() == null && stepsize > 2) {
				statusImageView.setImageResource(R.drawable.go);
				stausimagewidth = (int) (metrics.widthPixels / 3.7);
				stausimageheight = metrics.heightPixels / 10;
			} else {
				System.out.println("position:" + position + " travelspeedtime:" + roadSegments.get(1).getTravelInfo());
				//有資料時
				if (routeInfo != null) {
					statusImageView.setImageResource(routeInfo.getStatusImage());
				} else {
					statusImageView.setImageResource(R.drawable.go);
				}
				stausimagewidth = metrics.widthPixels / 5;
				stausimageheight = (int) (metrics.heightPixels / 6.5);
			}
			ViewSizer.setSize(statusImageView, stausimagewidth, stausimageheight);
		}
		
		TextView travelTimeTextView = (TextView) routerowView.findViewById(R.id.travelTimeTextView);
		// Uses the same condition as the branch above, negated, so the time text appears only in
		// rows that took the travel-info branch and have travel info of their own. getTravelTime() / 60
		// is integer division, for example 150 gives "2分".
		if (position != stepsize-1 && routeInfo != null && (roadSegments.get(1).getTravelInfo() != null || stepsize <= 2))
			travelTimeTextView.setText((routeInfo.getTravelTime() / 60) + "分");
		else
			travelTimeTextView.setText("");
		
		ImageView routImageView = (ImageView) routerowView.findViewById(R.id.road_image);
		routImageView.setImageResource(R.drawable.road_coffee);
		int roadimagewidth, roadimageheight;
		
		// The first and last rows get a wider road image: on 1080 x 1920, 981 x 218 px against 635
		// x 202 px for middle rows.
		if (position == 0 || position == stepsize-1) {
			routImageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			roadimagewidth = (int) (metrics.widthPixels / 1.1);
			roadimageheight = (int) (metrics.heightPixels / 8.8);
		} else {
			routImageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			roadimagewidth = (int) (metrics.widthPixels / 1.7);
			roadimageheight = (int) (metrics.heightPixels / 9.5);
		}

		ViewSizer.setSize(routImageView, roadimagewidth, roadimageheight);
		
		ImageButton cctvImageButton = (ImageButton) routerowView.findViewById(R.id.travel_cctvbutton);
		cctvImageButton.setScaleType(ScaleType.CENTER_INSIDE);
		
		// Both buttons are a ninth of the width by a fourteenth of the height, 120 x 137 px on
		// 1080 x 1920.
		int cctvbuttomwidth = metrics.widthPixels / 9, cctvbuttomheight = metrics.heightPixels / 14;
		ViewSizer.setSize(cctvImageButton, cctvbuttomwidth, cctvbuttomheight);
		
		// Rows with no cameras get no icon and a button that does not respond to clicks.
		if (routeStep.getCctvs().isEmpty()) {
			cctvImageButton.setImageResource(0);
			cctvImageButton.setClickable(false);
		} else {
			cctvImageButton.setImageResource(R.drawable.imagebutton_cctv_left);
			
			cctvImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                	// Reads the segment from the tag rather than the captured routeStep; the list
                	// is cast to Serializable for the Bundle, and context must be an Activity for
                	// startActivityForResult.
                	RoadSegment roadSegment = (RoadSegment) view.getTag();
                	
                	// Request code 1 here and 2 for events let the calling activity tell the two
                	// results apart.
                	Intent intent = new Intent();
                	intent.setClass(context, ShowcctvAdapter.class);
                	
                	//傳遞多筆監視器位置資料
					Bundle bundle = new Bundle();
					bundle.putSerializable("cctv", (Serializable) roadSegment.getCctvs());
					bundle.putString("source", "travel");
					intent.putExtras(bundle);
					
					((Activity)context).startActivityForResult(intent, 1);
                }
            });
			
			// Set on every bind so a recycled button opens the segment it now shows.
			cctvImageButton.setTag(routeStep);
		}	
		
		ImageButton eventImageButton = (ImageButton) routerowView.findViewById(R.id.travel_eventbutton);
		eventImageButton.setScaleType(ScaleType.CENTER_INSIDE);
		
		int eventbuttomwidth = metrics.widthPixels / 9, eventbuttomheight = metrics.heightPixels / 14;
		ViewSizer.setSize(eventImageButton, eventbuttomwidth, eventbuttomheight);
		
		// Same pattern as the camera button, with the event list and EventAdapter.
		if (routeStep.getEvents().isEmpty()) {
			eventImageButton.setImageResource(0);
			eventImageButton.setClickable(false);
		} else {
			eventImageButton.setImageResource(R.drawable.imagebutton_cone);
			
			eventImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                	RoadSegment roadSegment = (RoadSegment) view.getTag();
                	
                	Intent intent = new Intent();
                	intent.setClass(context, EventAdapter.class);
                	
                	//傳遞多筆資料
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", (Serializable) roadSegment.getEvents());
					bundle.putString("source", "travel");
					intent.putExtras(bundle);
					
					((Activity)context).startActivityForResult(intent, 2);
                }
            });
			
			eventImageButton.setTag(routeStep);
		}
		
		return routerowView;
	}
	
}
