/*
 * Returns the squared planar difference between two latitude/longitude points, with no square
 * root.
 */
package app.freeway;

public class DistanceUtil {
    public static double squaredDistance(double lat1, double lon1, double lat2, double lon2) {
        return Math.pow((lat1 - lat2), 2) + Math.pow((lon1 - lon2), 2);
    }
}
