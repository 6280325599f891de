/*
 * Serializable value holder for one road segment. The two constructors fill different fields, so
 * meters stays 0 after the second, while id and roadName stay 0 and null after the first.
 */
package app.freeway;

import java.io.Serializable;

public class RoadSegment implements Serializable {
    private int code;
    private double meters;
    private String url;
    private String name;
    private int id;
    private String roadName;

    public RoadSegment(double meters, String url, String name, int code) {
        this.meters = meters;
        this.url = url;
        this.name = name;
        this.code = code;
    }

    public RoadSegment(int id, String roadName, String url, String name, int code) {
        this.id = id;
        this.roadName = roadName;
        this.url = url;
        this.name = name;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public double getMeters() {
        return meters;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Prints roadName, which has no getter, and leaves out id and code.
        return "meter: " + meters + " , url: " + url + " , name: " + name + " roadName:" + roadName;
    }
}
