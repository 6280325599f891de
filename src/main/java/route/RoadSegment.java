/*
 * Holds one route row, set once in the constructor: its name, travel information, camera list and
 * traffic-event list, read through package-private getters.
 */
package route;

import com.norvato.android.travel.RouteInfo;

import app.freeway.TrafficEvent;

import java.util.List;

public class RoadSegment {
    
    //路段名稱
    private String name = "";
    
    //交通資訊
    private RouteInfo travelInfo;

    //監視器列表
    private List<app.freeway.RoadSegment> cctvs;
    
    //事件資訊列表
    private List<TrafficEvent> events;

    
    /**
     * Lists are stored as passed; RouteAdapter calls isEmpty on both, so they must not be null.
     */
    public RoadSegment(String name, RouteInfo travelspeedtimes, List<app.freeway.RoadSegment> cctvs, List<TrafficEvent> events) {
    	this.name = name;
        this.travelInfo = travelspeedtimes;
    	this.cctvs = cctvs;
    	this.events = events;
    }
    
	List<app.freeway.RoadSegment> getCctvs() {
		return this.cctvs;
	}
    
	List<TrafficEvent> getEvents() {
		return this.events;
	}
	
	String getName() {
		return this.name;
	}
	
	RouteInfo getTravelInfo() {
		return this.travelInfo;
	}
}
