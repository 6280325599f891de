package app.freeway;

import java.io.Serializable;

/**
 * Each constructor sets a different subset; fields it skips keep their defaults, so getters return
 * 0, 0.0 or null for them. Only the first constructor sets id.
 */
public class TrafficEvent implements Serializable {

    private int id;
    private String event;
    private String time;
    private double distance;
    private String type;
    private double longitude;
    private double latitude;
    private String location;

    public TrafficEvent(int id, String title, String event,String time,String type) {

        this.id = id;
        this.event = event;
        this.time = time;
        this.type = type;
    }

    public TrafficEvent(String event, double distance, String location, String time, String type) {
        this.event = event;
        this.distance = distance;
        this.location = location;
        this.time = time;
        this.type = type;
    }

    public TrafficEvent(String event,String time,String type) {
        this.event = event;
        this.time = time;
        this.type = type;
    }

    /**
     * Only this constructor sets longitude and latitude.
     */
    public TrafficEvent(String event, double longitude, double latitude, String location, String time, String type) {
        this.event  = event;
        this.longitude = longitude;
        this.latitude = latitude;
        this.location  = location;
        this.time = time;
        this.type = type;
    }

    public String getLocation() {
        return location;
    }
    public String getType() {
        return type;
    }
    public String getEvent() {
        return event;
    }
    public double getDistance() {
        return distance;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public int getId() {
        return id;
    }
    public String getTime() {
        return time;
    }
    /**
     * Leaves out id, distance, location and coordinates.
     */
    @Override
    public String toString() {
        return "event: " + event + " , time: " + time +" ,E_TYPE:"+ type;
    }

}
