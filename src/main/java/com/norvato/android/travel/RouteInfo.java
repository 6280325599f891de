package com.norvato.android.travel;

/**
 * Each constructor fills a different set of fields. The rest stay null or 0.
 */
public class RouteInfo {
	private String name;
	private String endpoint;
	private int code;

	private int index;
	private int level;
	private String region;

	private String remark;

	private String status;

	public RouteInfo(String name, String endpoint, String status, String region, String remark) {
		this.name = name;
		this.endpoint = endpoint;
		this.status = status;
		this.region = region;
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

	public String getName() {
		return this.name;
	}

	public String getEndpoint() {
		return this.endpoint;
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

	public String getRegion() {
		return this.region;
	}

	String getRemark() {
		return this.remark;
	}
	
	public String getStatus() {
		return this.status;
	}
}
