/*
 * Carries everything the speed list shows for one section of a freeway area, for both directions.
 * That means the speed text and its background, cameras, traffic events, travel times, weather,
 * feedback counts, alternates and congestion predictions. Every value is set once in the
 * constructor and only read through getters, and lists and arrays are kept as the references
 * given.
 */
package com.norvato.android.traffic.plus;

import java.util.List;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;

/**
 * One section row of a freeway area, built by FreewayTrafficApi.loadVdSpeed. SE is the rising-km
 * direction (south or east), NW the other.
 */
public class AreaInfo {
	private String area;
	private String seSpeed;
	private String nwSpeed;
	private int seBackground;
	private int nwBackground;
	private String km;
	private List<RoadSegment> seCctv;
	private List<RoadSegment> nwCctv;
	private List<TrafficEvent> seEvents;
	private List<TrafficEvent> nwEvents;
	private int barRes;
	private int weatherIcon;
	private String temperature;
	/**
	 * Travel times per direction, held as text.
	 */
	private String seTime;
	private String nwTime;
	private String feedbackStart;
	private String feedbackEnd;
	/**
	 * The NW feedback counts, in the same {congestion, accident, other} layout as seFeedback.
	 */
	private int[] nwFeedback;
	private int[] seFeedback;
	private String seAlternate;
	private String nwAlternate;
	private TrafficPoint sePrediction;
	private TrafficPoint nwPrediction;

	// labelSe and labelNw are accepted but not shown.
	public AreaInfo(String area, String seSpeed, String nwSpeed, int seBackground, int nwBackground, String km,
			List<RoadSegment> seCctv, List<RoadSegment> nwCctv, String labelSe, String labelNw,
			List<TrafficEvent> seEvents, List<TrafficEvent> nwEvents, int barRes, int weatherIcon,
			String temperature, String seTime, String nwTime, String feedbackStart, String feedbackEnd,
			int[] nwFeedback, int[] seFeedback, String seAlternate, String nwAlternate,
			TrafficPoint sePrediction, TrafficPoint nwPrediction) {
		// Arguments are stored as given, but the feedback pair arrives NW first, unlike the other
		// SE-then-NW pairs; swapping them at the call site would show each direction's reports on
		// the other side.
		this.area = area;
		this.seSpeed = seSpeed;
		this.nwSpeed = nwSpeed;
		this.seBackground = seBackground;
		this.nwBackground = nwBackground;
		this.km = km;
		this.seCctv = seCctv;
		this.nwCctv = nwCctv;
		this.seEvents = seEvents;
		this.nwEvents = nwEvents;
		this.barRes = barRes;
		this.weatherIcon = weatherIcon;
		this.temperature = temperature;
		this.seTime = seTime;
		this.nwTime = nwTime;
		this.feedbackStart = feedbackStart;
		this.feedbackEnd = feedbackEnd;
		this.nwFeedback = nwFeedback;
		this.seFeedback = seFeedback;
		this.seAlternate = seAlternate;
		this.nwAlternate = nwAlternate;
		this.sePrediction = sePrediction;
		this.nwPrediction = nwPrediction;
	}

	/** The section (interchange) name. */
	public String getAreaName() {
		return area;
	}

	/** The km where the section starts. */
	public String getAreaKm() {
		return km;
	}

	/** The SE speed text, "" without a reading. */
	public String getSeSpeed() {
		return seSpeed;
	}

	/** The NW speed text, "" without a reading. */
	public String getNwSpeed() {
		return nwSpeed;
	}

	/** The SE speed background drawable. */
	public int getSeBackground() {
		return seBackground;
	}

	/** The NW speed background drawable. */
	public int getNwBackground() {
		return nwBackground;
	}

	/** The SE cameras. */
	public List<RoadSegment> getSeCctv() {
		return seCctv;
	}

	/** The NW cameras. */
	public List<RoadSegment> getNwCctv() {
		return nwCctv;
	}

	/** The road bar drawable (green for freeways, red for expressways). */
	public int getBarRes() {
		return barRes;
	}

	/** The temperature, "" when unknown. */
	public String getTemperature() {
		return temperature;
	}

	public int getWeatherIcon() {
		return weatherIcon;
	}

	/**
	 * SE traffic events as given; getNwEvents holds the other direction.
	 */
	public List<TrafficEvent> getSeEvents() {
		return seEvents;
	}

	public List<TrafficEvent> getNwEvents() {
		return nwEvents;
	}

	/**
	 * SE travel time text, held as given.
	 */
	public String getSeTime() {
		return seTime;
	}

	public String getNwTime() {
		return nwTime;
	}

	/** Start of the feedback counting window, "yyyy-MM-dd HH:mm:ss". */
	public String getFeedbackStart() {
		return feedbackStart;
	}

	/**
	 * End of the feedback counting window, in the same format as the start.
	 */
	public String getFeedbackEnd() {
		return feedbackEnd;
	}

	/** Reports {congestion, accident, other}, null when there are none. */
	public int[] getSeFeedback() {
		return seFeedback;
	}

	/**
	 * NW counterpart of getSeFeedback; may likewise be null.
	 */
	public int[] getNwFeedback() {
		return nwFeedback;
	}

	/**
	 * SE alternate text, held as given.
	 */
	public String getSeAlternate() {
		return seAlternate;
	}

	public String getNwAlternate() {
		return nwAlternate;
	}

	/** Predicted congestion, null when none is predicted. */
	public TrafficPoint getSePrediction() {
		return sePrediction;
	}

	/**
	 * NW counterpart of getSePrediction; null when none is predicted.
	 */
	public TrafficPoint getNwPrediction() {
		return nwPrediction;
	}
}
