/*
 * Immutable launch record set once in the constructor and read back through getters; the
 * coordinates and the time are kept as text.
 */
package traffic.web;

/** One launch of the airport screen for the statistics: where, what kind, when and who. */
public class CimobileRecord {
    private final String gpsX;
    private final String gpsY;
    private final char type;
    private final String dateTime;
    private final String uuid;

    /**
     * Arguments run gpsX, gpsY, type, dateTime, uuid; the kind is a single char.
     */
    public CimobileRecord(String gpsX, String gpsY, char type, String dateTime, String uuid) {
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.type = type;
        this.dateTime = dateTime;
        this.uuid = uuid;
    }

    public String getGpsX() {
        return gpsX;
    }

    public String getGpsY() {
        return gpsY;
    }

    public char getType() {
        return type;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getUuid() {
        return uuid;
    }
}
