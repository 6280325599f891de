/*
 * Serializable value holding one location. The first constructor records a named point with
 * altitude and accuracy, and the second records a timed fix with speed and bearing. Fields that
 * the chosen constructor does not set keep their defaults, 0 or null.
 */
package traffic.web;

import java.io.Serializable;

public class MapPoint implements Serializable {
    private double longitude;
    private double latitude;
    private String name;
    private double altitude;
    private float accuracy;
    private String datetime;
    private float speed;
    private float gpsDir;

    /**
     * Leaves datetime null and speed and gpsDir at 0.
     */
    public MapPoint(double longitude, double latitude, String name, double altitude, float accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    /** A recorded fix: its time as "yyyy-MM-dd HH:mm:ss", speed in m/s and bearing in degrees. */
    public MapPoint(double longitude, double latitude, String datetime, float speed, float gpsDir) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.datetime = datetime;
        this.speed = speed;
        this.gpsDir = gpsDir;
    }

    /**
     * Returns the same value as getLongitude, just as getGpsY does for getLatitude; both pairs
     * read the same fields.
     */
    public double getGpsX() {
        return longitude;
    }

    public double getGpsY() {
        return latitude;
    }

    public String getDatetime() {
        return datetime;
    }

    public float getSpeed() {
        return speed;
    }

    public float getGpsDir() {
        return gpsDir;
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
