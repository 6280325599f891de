/*
 * Holds one station entry of a predicted route, set once in the constructor and read only through
 * getters.
 */
package app.freeway;

/**
 * One station of a predicted route: its section code (a key into FreewayTrafficApi.sectionNames),
 * the predicted speed in km/hr and the travel time in seconds to the next station. The route's
 * last station carries 0 and 0.
 */
public class RouteSegment {
    private String sectionId;
    private int speed;
    /**
     * Summing this over all stations gives the route's total travel time, since the last station
     * adds 0.
     */
    private int travelTime;

    public RouteSegment(String sectionId, int speed, int travelTime) {
        this.sectionId = sectionId;
        this.speed = speed;
        this.travelTime = travelTime;
    }

    public String getSectionId() {
        return sectionId;
    }

    public int getSpeed() {
        return speed;
    }

    public int getTravelTime() {
        return travelTime;
    }
}
