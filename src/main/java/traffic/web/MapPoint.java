package traffic.web;

import java.io.Serializable;

/**
 * Immutable point with coordinates, altitude and accuracy. Because it is Serializable, any added
 * field must be serializable too.
 */
public class MapPoint implements Serializable {
    private double longitude;
    private double latitude;
    private String name;
    private double altitude;
    private float accuracy;

    public MapPoint(double longitude, double latitude, String name, double altitude, float accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
