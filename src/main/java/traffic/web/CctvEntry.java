/*
 * Immutable record of six strings set once in the constructor and read back through plain getters;
 * the coordinates are kept as text, exactly as given.
 */
package traffic.web;

/** One camera view for the viewing statistics: where the viewer was, which camera, and who. */
public class CctvEntry {
    private final String gpsX;
    private final String gpsY;
    private final String name;
    private final String url;
    private final String service;
    private final String uuid;

    /**
     * Arguments run in field order: gpsX, gpsY, name, url, service, uuid; all are strings, so
     * swapping two of them still compiles.
     */
    public CctvEntry(String gpsX, String gpsY, String name, String url, String service, String uuid) {
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.name = name;
        this.url = url;
        this.service = service;
        this.uuid = uuid;
    }

    public String getGpsX() {
        return gpsX;
    }

    public String getGpsY() {
        return gpsY;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getService() {
        return service;
    }

    public String getUuid() {
        return uuid;
    }
}
