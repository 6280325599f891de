/*
 * Binds each AreaInfo in the shared static routeInfos list to one freeway_speed_row view. getView
 * fills the row's shared part (position marker, bar, name, km, weather) and then calls
 * bindDirection once per direction column. The static trafficMode switches every row between
 * speed, time and notes on one side and weather on the other, and it is read only when a row is
 * bound, so a change shows after the list redraws. highlightNearest stores an index and asks for a
 * redraw so the car icon moves. The camera and event buttons call startActivityForResult on
 * context, so context must be an Activity.
 */
package com.norvato.android.traffic.plus;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;
import traffic.web.ViewSizer;

/**
 * The section rows of FreewayActivity: speeds and travel times both ways (SE on the left, NW on the
 * right) or, out of traffic mode, the weather; camera and event buttons per direction. The rows
 * come from the static routeInfos, which FreewayActivity replaces after each reload.
 */
public class RoadListAdapter extends BaseAdapter {
	/**
	 * Static, so it is shared by every adapter instance and read each time a row is bound.
	 */
	public static boolean trafficMode = true;
	/**
	 * Static and replaced by the constructor; getCount treats null as no rows, but getItem and
	 * getView assume the list is set.
	 */
	public static List<AreaInfo> routeInfos;

	private Context context;
	private DisplayMetrics metrics;
	/**
	 * -1 matches no position, so no row shows the car until highlightNearest is called.
	 */
	private int nearestIndex = -1;

	public RoadListAdapter(Context context, ArrayList<AreaInfo> infos, DisplayMetrics metrics) {
		this.context = context;
		this.metrics = metrics;
		// Assigning the static list means that building a new adapter also changes what any older
		// adapter shows.
		routeInfos = infos;
	}

	/** Marks the row nearest to the current location with the car icon. */
	public void highlightNearest(int index) {
		nearestIndex = index;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list gives zero rows, so getView is never called with it.
		return routeInfos == null ? 0 : routeInfos.size();
	}

	public Object getItem(int position) {
		return routeInfos.get(position);
	}

	public long getItemId(int position) {
		// The id is simply the position, so ids are not stable when the list is replaced.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AreaInfo info = routeInfos.get(position);
		View row = convertView;
		// A recycled row keeps the previous row's images, texts, visibility and listeners, so
		// every view below is set again on each bind.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.freeway_speed_row, null);
		}

		ImageView positionImage = (ImageView) row.findViewById(R.id.row_position);
		// Resource 0 clears the image, so a recycled row that showed the car loses it.
		positionImage.setImageResource(position == nearestIndex ? R.drawable.car : 0);
		// On a 1080x1920 screen the marker is 1080/12 = 90 by 1920/20 = 96 pixels.
		ViewSizer.setSize(positionImage, metrics.widthPixels / 12, metrics.heightPixels / 20);

		((ImageView) row.findViewById(R.id.row_bar)).setImageResource(info.getBarRes());
		((TextView) row.findViewById(R.id.row_name)).setText(info.getAreaName());
		((TextView) row.findViewById(R.id.row_km)).setText(info.getAreaKm() + " KM");

		ImageView weatherImage = (ImageView) row.findViewById(R.id.row_weather_icon);
		weatherImage.setImageResource(info.getWeatherIcon());
		weatherImage.setVisibility(trafficMode ? View.GONE : View.VISIBLE);
		TextView temperature = (TextView) row.findViewById(R.id.row_temperature);
		// An empty temperature shows nothing rather than a bare unit.
		temperature.setText(info.getTemperature().equals("") ? "" : info.getTemperature() + "°C");
		temperature.setVisibility(trafficMode ? View.GONE : View.VISIBLE);

		// Both columns use the same child ids, so each findViewById inside bindDirection searches
		// only the column view it is given.
		bindDirection(row.findViewById(R.id.row_se), info, true);
		bindDirection(row.findViewById(R.id.row_nw), info, false);
		return row;
	}

	/** Fills one direction's column; both columns hold views with the same ids. */
	private void bindDirection(View side, final AreaInfo info, boolean se) {
		final List<RoadSegment> cctvs = se ? info.getSeCctv() : info.getNwCctv();
		final List<TrafficEvent> events = se ? info.getSeEvents() : info.getNwEvents();
		final int[] feedback = se ? info.getSeFeedback() : info.getNwFeedback();
		TrafficPoint prediction = se ? info.getSePrediction() : info.getNwPrediction();
		String alternate = se ? info.getSeAlternate() : info.getNwAlternate();

		// Speed and time are shown only in traffic mode, where they replace the weather views.
		int visibility = trafficMode ? View.VISIBLE : View.GONE;
		TextView speedText = (TextView) side.findViewById(R.id.row_speed);
		speedText.setText(se ? info.getSeSpeed() : info.getNwSpeed());
		speedText.setBackgroundResource(se ? info.getSeBackground() : info.getNwBackground());
		speedText.setVisibility(visibility);
		TextView timeText = (TextView) side.findViewById(R.id.row_time);
		timeText.setText(se ? info.getSeTime() : info.getNwTime());
		timeText.setVisibility(visibility);

		// The note holds the prediction line, the alternate-road line, or both; they are joined by
		// a newline only when both are present.
		String notes = "";
		if (prediction != null)
			notes = "預測" + prediction.getPredictDelay() + "分鐘後車速" + prediction.getSpeed();
		if (alternate != null && !alternate.equals(""))
			notes += (notes.equals("") ? "" : "\n") + "替代道路:" + alternate;
		TextView infoText = (TextView) side.findViewById(R.id.row_info);
		infoText.setText(notes);
		// The note is hidden outside traffic mode, and also when there is nothing to say, so it
		// does not leave an empty gap.
		infoText.setVisibility(trafficMode && !notes.equals("") ? View.VISIBLE : View.GONE);

		ImageButton cctvButton = (ImageButton) side.findViewById(R.id.row_cctv);
		// On a 1080x1920 screen the button is 1080/9 = 120 by 1920/14 = 137 pixels.
		ViewSizer.setSize(cctvButton, metrics.widthPixels / 9, metrics.heightPixels / 14);
		// Rows without cameras get a blank button that does nothing.
		if (cctvs.isEmpty()) {
			cctvButton.setImageResource(0);
			// The listener is removed as well, because a recycled row would otherwise keep the
			// previous row's camera list.
			cctvButton.setOnClickListener(null);
			cctvButton.setClickable(false);
		} else {
			cctvButton.setImageResource(R.drawable.imagebutton_cctv_left);
			cctvButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The camera screen is started with request code 1 and the event screen with
					// code 2, so the host can tell which one returned.
					Intent intent = new Intent(context, ShowcctvAdapter.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("cctv", (Serializable) cctvs);
					bundle.putString("source", "freeway");
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 1);
				}
			});
		}

		ImageButton eventButton = (ImageButton) side.findViewById(R.id.row_event);
		ViewSizer.setSize(eventButton, metrics.widthPixels / 9, metrics.heightPixels / 14);
		// The event screen also shows the drivers' reports, so a row with reports but no events
		// still opens it.
		if (events.isEmpty() && feedback == null) {
			eventButton.setImageResource(0);
			eventButton.setOnClickListener(null);
			eventButton.setClickable(false);
		} else {
			eventButton.setImageResource(R.drawable.imagebutton_cone);
			eventButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, EventAdapter.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("event", (Serializable) events);
					bundle.putString("source", "freeway");
					// feedback can still be null here when there are events; the bundle then holds
					// null under "feedback".
					bundle.putIntArray("feedback", feedback);
					bundle.putString("time1", info.getFeedbackStart());
					bundle.putString("time2", info.getFeedbackEnd());
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 2);
				}
			});
		}
	}
}
