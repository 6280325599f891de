/*
 * Serializable record of one traffic event, built through four constructors that each fill a
 * different subset of fields. Fields a constructor does not set keep the Java defaults: 0 for
 * numbers and null for strings. Getters return the stored values unchanged, so callers must know
 * which constructor built an event before trusting distance, direction or id.
 */
package app.freeway;

import java.io.Serializable;

public class TrafficEvent implements Serializable {

    private int id;
    private String event;
    private String time;
    private double distance;
    private String type;
    private double startKm;
    private double endKm;
    private String direction;

    /**
     * Sets only id, event, time and type; distance, direction and the kilometre range keep their
     * defaults.
     */
    public TrafficEvent(int id, String title, String event,String time,String type) {

        this.id = id;
        this.event = event;
        this.time = time;
        this.type = type;
    }

    /**
     * For events measured by a single distance; id stays 0 and the kilometre range stays 0.
     */
    public TrafficEvent(String event, double distance, String direction, String time, String type) {
        this.event = event;
        this.distance = distance;
        this.direction = direction;
        this.time = time;
        this.type = type;
    }

    /**
     * The minimal form: id and every numeric field are 0, and direction is null.
     */
    public TrafficEvent(String event,String time,String type) {
        this.event = event;
        this.time = time;
        this.type = type;
    }

    /**
     * Only this constructor sets startKm and endKm.
     */
    public TrafficEvent(String event, double startKm, double endKm, String direction, String time, String type) {
        this.event  = event;
        this.startKm = startKm;
        this.endKm = endKm;
        this.direction  = direction;
        this.time = time;
        this.type = type;
    }

    public String getDirection() {
        return direction;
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
    public double getStartKm() {
        return startKm;
    }
    public double getEndKm() {
        return endKm;
    }
    public int getId() {
        return id;
    }
    public String getTime() {
        return time;
    }
    /**
     * Leaves out id, distance, direction and the km range.
     */
    @Override
    public String toString() {
        return "event: " + event + " , time: " + time +" ,E_TYPE:"+ type;
    }

}
