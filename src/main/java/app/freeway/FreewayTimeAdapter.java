/*
 * Fills a list of RouteSegment rows, each with a fixed green bar, the section name looked up in
 * FreewayTrafficApi.sectionNames by section id, a status icon, a travel time and a speed. The last
 * row acts as an end marker: it shows the nodata icon and blank time and speed. Items sit in a
 * static field, so every instance reads whichever list was passed most recently.
 */
package app.freeway;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.android.traffic.plus.FreewayTrafficApi;
import com.norvato.android.traffic.plus.R;

import traffic.web.ViewSizer;

import java.util.List;

public class FreewayTimeAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * Static even though it is assigned through this, so constructing a second adapter replaces
	 * the list for the first one too.
	 */
	public static List<RouteSegment> sharedItems;
	private Context context;
	private DisplayMetrics metrics;

	public FreewayTimeAdapter(Context context ,List<RouteSegment>
		items, DisplayMetrics metrics){
		this.context=context;
		this.sharedItems =items;
		this.metrics=metrics;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Under a minute shows seconds, under an hour whole minutes, otherwise hours plus the leftover
	 * minutes. Integer division truncates: 119 gives 1分, and 3725 gives 1時2分 because 3725/60 is 62
	 * and 62 % 60 is 2.
	 */
	private String formatDuration(int seconds) {
		if (seconds < 60)
			return seconds + "秒";
		else if (seconds >= 60 && seconds < 3600)
			return Math.round(seconds / 60) + "分";
		else if (seconds >= 3600)
			return (seconds / 3600)
                    + "時" + ((int) Math.floor(seconds / 60) % 60) + "分";
		else
			return "";
	}

	//取得表列數
	@Override
	public int getCount() {
		// A null list counts as empty.
		return sharedItems!=null ? sharedItems.size() : 0;
	}

	//取得指定的索引鍵值
	@Override
	public Object getItem(int position) {
		return sharedItems.get(position);
	}

	//取得指定的id
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		final RouteSegment segment  = sharedItems.get(position);

		if (convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
				.inflate(R.layout.freeway_predicttraveltime_adapter, null);
		}

		final ImageView trafficImg =((ImageView)
			convertView.findViewById(R.id.freeway_image));

		//freeway image
		trafficImg.setImageResource(R.drawable.freeway_green);
		trafficImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(trafficImg, (int)(metrics.widthPixels/1.5),
			(int)(metrics.heightPixels/8.8)) ;
		//Text of freeway name
		final TextView text_fw = (TextView)
			convertView.findViewById(R.id.freewayname);
		text_fw.setText(FreewayTrafficApi.sectionNames.get(segment.getSectionId()));
		//status of traffic condition
		final ImageView trafficStatus =
			(ImageView) convertView.findViewById(R.id.image_status);
		// getCount() - 1 is the final row, which gets the nodata icon and skips the resize applied
		// to the other rows.
		if (position == this.getCount() - 1)
			trafficStatus.setImageResource(R.drawable.nodata);
		else {
			trafficStatus.setImageResource(R.drawable.go);
			trafficStatus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ViewSizer.setSize(trafficStatus, (int)(metrics.widthPixels/3.7),
				metrics.heightPixels/10) ;
		}
		//travel time content

		final TextView travelTimeText =
			(TextView)convertView.findViewById(R.id.travelTimeTextView);
		// Time and speed are set to empty text on the last row, so no value from a recycled row
		// stays visible.
		if (position < this.getCount() - 1)
			travelTimeText.setText(formatDuration(segment.getTravelTime()));
		else
			travelTimeText.setText("");
		//Text of speed
		final TextView speedText =
			(TextView)convertView.findViewById(R.id.speedTextView);
	    if ( position < this.getCount() - 1)
            speedText.setText(segment.getSpeed() + "km/hr");
	    else
            speedText.setText("");

		return convertView;
	}

}
