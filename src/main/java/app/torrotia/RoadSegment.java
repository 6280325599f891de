/*
 * Serializable holder for the display data of one road segment: name, speed text, drawable ids,
 * and lists of cameras and events. Only positionIcon can change after construction. It starts as
 * the black icon and is set by RoadAdapter's marker methods.
 */
package app.torrotia;

import com.norvato.android.traffic.plus.R;

import app.freeway.TrafficEvent;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a single road segment.
 * 路段資訊儲存
 */
public class RoadSegment implements Serializable {

	private String name;
	private String speed;
	private int roadImageRes; 
	/**
	 * Fully qualified because app.freeway.RoadSegment is a different class with the same simple
	 * name as this one.
	 */
	private List<app.freeway.RoadSegment> cctvs;
	private List<TrafficEvent> events;
	private int backgroundRes;
	private int positionIcon = R.drawable.black;
	
	public RoadSegment(String name, String speed, int background, List<app.freeway.RoadSegment> cctvs, List<TrafficEvent> events, int roadImageRes) {
		this.name = name;
		this.speed = speed;
		this.backgroundRes = background;
		this.cctvs = cctvs;
		this.events = events;
		this.roadImageRes = roadImageRes;
	}

	public String getName() {
		return name;
	}
	
	public int getRoadImage() {
		return roadImageRes;
	}

	public List<app.freeway.RoadSegment> getCctvs() {
		return cctvs;
	}

	public List<TrafficEvent> getEvents() {
		return events;
	}

	public int getBackgroundRes() {
		return backgroundRes;
	}

	public int getPositionIcon() {
		return positionIcon;
	}

	public String getSpeed() {
		return speed;
	}

	public void setPositionIcon(int positionIcon) {
		this.positionIcon = positionIcon;
	}
}
