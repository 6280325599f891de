package com.norvato.android.travel;

/**
 * Each constructor fills a different set of fields. The rest stay null or 0.
 */
public class RouteInfo {
	private String roadId;
	private String sno;
	private int code;

	private int index;
	private int level;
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
	 * trackLength, updateTime, directionCode and plane are accepted but not stored.
	 */
	public RouteInfo(int code, int trackLength, int index, String updateTime, int directionCode, int level, String plane) {
		this.code = code;
		this.index = index;
		this.level = level;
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

	public int getLevel() {
		return this.level;
	}

	public int getIndex() {
		return this.index;
	}

	public String getKm() {
		return this.km;
	}

	String getRemark() {
		return this.remark;
	}
	
	public String getViewpointName() {
		return this.viewpointName;
	}
}
