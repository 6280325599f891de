/*
 * Binds a list of RoadSegment values to rows. Each row shows a position icon, name, speed, a
 * direction arrow (except the last row), a road image and a speed background. CCTV and event
 * buttons appear only when the segment's list is non-empty and open a screen with that list. Every
 * size comes from the DisplayMetrics passed in. markPositions and clearIcon change the segments'
 * icons and refresh the list.
 */
package app.torrotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.android.traffic.plus.EventAdapter;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.ShowcctvAdapter;

import java.io.Serializable;
import java.util.List;

import traffic.web.ViewSizer;

/**
 * Displays the segments of a road in a list.
 */
public class RoadAdapter extends BaseAdapter implements View.OnClickListener{

	private Context context;
	private List<RoadSegment> roads;
	/**
	 * This initial instance is replaced by the constructor argument.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	
	public RoadAdapter(Context context, List<RoadSegment> streets, DisplayMetrics metrics) {
		this.context = context;
		this.roads = streets;
		this.metrics = metrics;
	}

	/**
	 * Clears the icon at i and puts the car at j, which moves the marker from i to j. If i == j,
	 * the second call wins and that row shows the car.
	 */
	public void markPositions(int i, int j) {
		roads.get(i).setPositionIcon(R.drawable.black);
		roads.get(j).setPositionIcon(R.drawable.car);
		this.notifyDataSetChanged();
	}

	public void clearIcon(int c) {
		roads.get(c).setPositionIcon(R.drawable.black);
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return roads.size();
	}

	public Object getItem(int position) {
		return roads.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so it is stable only while the list order is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RoadSegment road = roads.get(position);
		int roadSizes = roads.size();
		View row = convertView;

		// A new row is inflated only when no recycled row is passed in. A recycled row keeps
		// whatever the previous binding set on its views.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.subscribelist_speed_row, null);
		}
		
		ImageView position1 = (ImageView)row.findViewById(R.id.subscribe_position);
		position1.setImageResource(road.getPositionIcon());
		position1.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
		// On a 1080 x 1920 display this gives 1080/9 = 120 by 1920/14 = 137 (integer division).
		ViewSizer.setSize(position1, metrics.widthPixels / 9, metrics.heightPixels / 14);
		
		TextView roadname = (TextView)row.findViewById(R.id.roadname);
		roadname.setText(road.getName());
		
		TextView roadspeed = (TextView)row.findViewById(R.id.roadspeed);
		roadspeed.setText(road.getSpeed());
		
        ImageView imgdirec = (ImageView) row.findViewById(R.id.image_direction);
        // Only the last row (position == size - 1) gets the nodata image. Other rows get the arrow
        // at width/3.7 by height/10; for example, 1080/3.7 = 291.9 is truncated to 291.
        if(position== roadSizes-1){
        	imgdirec.setImageResource(R.drawable.nodata);
        }else {
        	imgdirec.setImageResource(R.drawable.go);
        	imgdirec.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
			ViewSizer.setSize(imgdirec, (int)(metrics.widthPixels / 3.7), metrics.heightPixels / 10);
        }
        
		ImageView imageroad = (ImageView)row.findViewById(R.id.road_image);
		imageroad.setImageResource(road.getRoadImage());
		imageroad.setScaleType(ImageView.ScaleType.FIT_XY);
		ViewSizer.setSize(imageroad, metrics.widthPixels, metrics.widthPixels / 5);
		
		ImageView speedback = (ImageView)row.findViewById(R.id.imagespeed_background);
		speedback.setImageResource(road.getBackgroundRes());
		speedback.setScaleType(ImageView.ScaleType.FIT_CENTER); 
		// Square of height/11.7, so 1920/11.7 = 164.1 gives 164 x 164.
		ViewSizer.setSize(speedback, (int)(metrics.heightPixels / 11.7), (int)(metrics.heightPixels / 11.7));
        
		ImageButton cctvbutton = (ImageButton)row.findViewById(R.id.subscribe_cctvbutton);
		
		cctvbutton.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
		ViewSizer.setSize(cctvbutton, metrics.widthPixels / 9, metrics.heightPixels / 14);
		// For an empty list, the image is cleared with resource 0 and clicks are disabled. On a
		// recycled row, the else branch's setOnClickListener makes the button clickable again.
		if(road.getCctvs().isEmpty()){
			cctvbutton.setImageResource(0);
			cctvbutton.setClickable(false);
		}else{
			cctvbutton.setImageResource(R.drawable.imagebutton_cctv_left);
			cctvbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The segment is read from the tag set after the listener, so a click uses
					// this row's current segment.
					RoadSegment road = (RoadSegment) v.getTag();
					Intent intent = new Intent();
					intent.setClass(context, ShowcctvAdapter.class);
					Bundle bundle = new Bundle();
					// The cast requires the list's runtime type to be Serializable; otherwise it
					// throws ClassCastException. Request code 1 marks the CCTV screen and 2 the
					// event screen, and context must be an Activity for startActivityForResult.
					bundle.putSerializable("cctv", (Serializable)road.getCctvs());
					bundle.putString("source", "subscribe");
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 1);
				}
			});
			cctvbutton.setTag(road);
		}
		
		ImageButton eventbutton = (ImageButton)row.findViewById(R.id.subscribe_eventbutton);
		eventbutton.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
		ViewSizer.setSize(eventbutton, metrics.widthPixels / 9, metrics.heightPixels / 14);
		if(road.getEvents().isEmpty()){
			eventbutton.setImageResource(0);
			eventbutton.setClickable(false);
		}else{
			eventbutton.setImageResource(R.drawable.imagebutton_cone);
			eventbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RoadSegment road = (RoadSegment) v.getTag();
					Intent intent = new Intent();
					intent.setClass(context, EventAdapter.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", (Serializable)road.getEvents());
					bundle.putString("source", "subscribe");
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 2);
				}
			});
			eventbutton.setTag(road);
		}
		
		return row;
	}

	@Override
	public void onClick(View v) {	
		
	}
}
