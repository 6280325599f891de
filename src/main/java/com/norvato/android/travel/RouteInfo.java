/*
 * Holds one route row as plain values. One constructor fills the descriptive fields (road id, sno,
 * viewpoint name, km, remark), and the other fills the live status fields (code, travel time,
 * status image). Fields the chosen constructor does not set stay null or zero, and nothing changes
 * them after construction.
 */
package com.norvato.android.travel;

public class RouteInfo {
	private String roadId;
	private String sno;
	private int code;

	private int travelTime;
	private int statusImage;
	private String km;

	private String remark;

	private String viewpointName;

	public RouteInfo(String roadId, String sno, String viewpointName, String km, String remark) {
		this.roadId = roadId;
		this.sno = sno;
		this.viewpointName = viewpointName;
		this.km = km;
		this.remark = remark;
	}

	/**
	 * normalTravelTime, updateTime, sampleSize and color are accepted but not stored.
	 */
	public RouteInfo(int code, int normalTravelTime, int travelTime, String updateTime, int sampleSize, int statusImage, String color) {
		this.code = code;
		this.travelTime = travelTime;
		this.statusImage = statusImage;
	}

	public String getRoadId() {
		return this.roadId;
	}

	public String getSno() {
		return this.sno;
	}

	public int getCode() {
		return this.code;
	}

	public int getStatusImage() {
		return this.statusImage;
	}

	public int getTravelTime() {
		return this.travelTime;
	}

	public String getKm() {
		return this.km;
	}

	/**
	 * Package-private, unlike the other getters, so only classes in this package can read the
	 * remark.
	 */
	String getRemark() {
		return this.remark;
	}
	
	public String getViewpointName() {
		return this.viewpointName;
	}
}
