// Stand-in for the freeway services the app calls: service.example's area data (speeds, cameras,
// events, message signs, weather, feedback counts, congestion), version check, announcements and
// statistics uploads; the prediction host's freeway info, dates and the travel-time prediction;
// maps.example's overview map. Part of the stand-in server (see StubServer).
package stubserver;

import static stubserver.StubServer.obj;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Model.Camera;
import stubserver.Model.Event;
import stubserver.Model.Point;
import stubserver.Model.Road;
import stubserver.Model.Step;
import stubserver.StubServer.Request;

/**
 * Serves freeway data from the shared model. Each area call looks up one freeway by its area code
 * and builds JSON from the model's speeds, cameras, events, signs and weather at the current time.
 * Feedback and statistics uploads stay in memory lists while the object lives, and each list is
 * locked on itself; feedbackCounts reads back the feedback from the last 30 minutes. Version and
 * announcement checks compare dotted versions numerically. The prediction call finds a route
 * between two point codes and totals the model's travel times for the asked start and for each
 * quarter hour of that day.
 */
final class Freeway {
    private static final String AD = "/TrafficInfo/AndroidData/";

    private final Model m;
    /** Uploads: event feedback {area, section km, "NW"/"SE", text, time}, statistics records. */
    private final List<Object[]> feedback = new ArrayList<>();
    /**
     * Each stored record holds the request's fields in the order passed to store, with the uuid
     * last. A session holds UUID, start, end, network type and source.
     */
    private final List<String[]> cctvViews = new ArrayList<>(), airportFixes = new ArrayList<>(), sessions = new ArrayList<>();

    Freeway(StubServer s) {
        m = s.model;
        String h = "service.example";
        s.on(h, AD + "CheckVersion.jsp", this::version);
        s.on(h, AD + "CheckAnnounce.jsp", this::announce);
        s.on(h, AD + "v3/freeway/FreewayCctv.jsp", this::cctv);
        s.on(h, AD + "v2/freeway/FreewayEvent.jsp", this::events);
        s.on(h, AD + "v2/freeway/FreewayCms.jsp", this::signs);
        s.on(h, AD + "v3/freeway/FreewayWeather.jsp", this::weather);
        s.on(h, AD + "v2/freeway/FreewayEventFeedback.jsp", this::feedbackCounts);
        s.page(h, AD + "v1/freeway/UploadEventFeedback.jsp", this::uploadFeedback);
        s.on(h, AD + "v1/freeway/FreewayCongestionPredict.jsp", this::congestion);
        s.on(h, AD + "v4/freeway/FreewayVDSpeed.jsp", this::speeds);
        s.on(h, AD + "v1/freeway/FreewayPredictionTT.jsp", this::prediction);
        s.page(h, AD + "v2/statistics/CctvStatistics.jsp", r -> store(r, cctvViews, "GPSX", "GPSY", "NAME", "URL", "SERVICE", "SOURCE"));
        s.page(h, AD + "v1/statistics/CimobileStatistics.jsp", r -> store(r, airportFixes, "GPSX", "GPSY", "DATETIME", "TYPE", "UUID", "SOURCE"));
        s.page(h, AD + "v3/statistics/UserStatistics.jsp", r -> {
            synchronized (sessions) {
                sessions.add(new String[] {r.get("UUID"), r.get("startTime"), r.get("endTime"), r.opt("networkType", ""), r.opt("SOURCE", "")});
                // Inside the lock, so the count answered includes this session.
                r.text("ok;" + sessions.size());
            }
        });
        String p = "1968mail.freeway.gov.tw";
        s.on(p, "/TravelTimePrediction/getFreewayInfo", this::freewayInfo);
        s.on(p, "/TravelTimePrediction/getPredictDates", r -> {
            LocalDate today = LocalDate.now();
            // The dates run from today through today + days() - 1; for example, days 7 covers
            // today and the six days after.
            r.json(List.of(obj("predict_dates", List.of(obj("max_date", today.plusDays(days() - 1).toString(), "min_date", today.toString())))));
        });
        s.page("maps.example", AD + "v1/freeway/FreewayMapImg.jsp", r -> {
            String area = r.get("area"), zoom = r.opt("zoom", "4");
            // Answers a JSON-escaped string that names the picture's address. zoom defaults to 4.
            if (!area.matches("[ncs]") || !zoom.matches("[1-8]")) throw new IllegalArgumentException("area n, c or s; zoom 1-8");
            r.text("\"https:\\/\\/maps.example\\/TrafficInfo\\/AndroidData\\/v1\\/freeway\\/map\\/" + area + "_" + zoom + ".png\"");
        });
        s.page("maps.example", AD + "v1/freeway/map/*", r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1);
            // Names are an area letter, an underscore and a zoom digit. charAt(2) - '0' turns the
            // digit into 1 to 8 for the drawing.
            if (!name.matches("[ncs]_[1-8]\\.png")) throw new IllegalArgumentException("no such map " + name);
            r.send(200, "image/png", Pictures.overview(m, name.charAt(0), name.charAt(2) - '0', LocalDateTime.now()));
        });
    }

    private Road area(Request r) {
        Road road = m.freeway(r.get("area"));
        // An unknown area code throws rather than answering empty lists.
        if (road == null) throw new IllegalArgumentException("unknown area " + r.get("area"));
        return road;
    }

    /**
     * The road's up letter for a positive dir and its down letter otherwise.
     */
    private static String letter(Road r, int dir) { return "" + (dir > 0 ? r.up : r.down); }

    // ---- version and announcements ----

    private void version(Request r) throws Exception {
        // Only the first version row is used: column 1 is the current version and column 2 is
        // replyTime. An older client gets old_version instead of the number.
        String[] v = m.list("version").get(0);
        boolean old = compare(r.get("version"), v[1]) < 0;
        r.json(obj("version", old ? "old_version" : v[1], "replyTime", Integer.parseInt(v[2])));
    }

    /** The latest announcement for the asking version; 204 when none is for it. */
    private void announce(Request r) throws Exception {
        String version = r.get("version");
        String[] latest = null;
        for (String[] a : m.list("announce")) {
            // Keeps the row whose version range (columns 3 to 4, inclusive) holds the asker and
            // whose announce time in column 2 sorts last as text.
            if (compare(version, a[3]) >= 0 && compare(version, a[4]) <= 0 && (latest == null || a[2].compareTo(latest[2]) > 0)) latest = a;
        }
        if (latest == null) {
            r.send(204, "text/plain", "");
            return;
        }
        // The message text is split at semicolons into lines.
        r.json(obj("version", latest[1], "announcetime", latest[2], "message", List.of(latest[5].split(";"))));
    }

    static int compare(String a, String b) {
        // Compares part by part as numbers, and a missing part counts as 0: 1.10 is newer than
        // 1.9, and 2.0 equals 2.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            // Non-digits are stripped first, so 3b reads as 3. A part with no digits, or one too
            // long for an int, reads as 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- one freeway area ----

    private void cctv(Request r) throws Exception {
        Road road = area(r);
        // se takes the cameras for direction 1 and nw those for direction -1.
        r.json(obj("cctv_se", cameras(road, 1), "cctv_nw", cameras(road, -1)));
    }

    private List<Object> cameras(Road road, int dir) {
        List<Object> out = new ArrayList<>();
        for (Camera c : m.cameras(road, dir)) out.add(obj("meter", c.km, "url", c.url(), "name", c.name, "cctv_id", c.id));
        return out;
    }

    private void events(Request r) throws Exception {
        Road road = area(r);
        List<Object> out = new ArrayList<>();
        for (Event e : m.events(road, LocalDateTime.now())) {
            out.add(obj("event", e.text, "r_origin", e.from, "r_dest", e.to, "dir", letter(road, e.dir), "time", e.time, "e_type", e.type));
        }
        r.json(obj("freewayevent", out));
    }

    private void signs(Request r) throws Exception {
        Road road = area(r);
        LocalDateTime now = LocalDateTime.now();
        List<Object> out = new ArrayList<>();
        for (String[] c : m.signs(road, now)) {
            out.add(obj("content", c[2], "loc_km", Double.parseDouble(c[0]), "dir", letter(road, Model.dir(c[1])), "time", now.format(Model.MINUTES)));
        }
        r.json(obj("freewaycms", out));
    }

    private void weather(Request r) throws Exception {
        Road road = area(r);
        LocalDateTime now = LocalDateTime.now();
        List<Object> out = new ArrayList<>();
        // Every point but the last, that is the start of each section. Points without an icon are
        // left out.
        for (Point p : road.pts.subList(0, road.pts.size() - 1)) {
            String icon = m.weatherIcon(p);
            if (icon != null) out.add(obj("loc_km", p.km, "weatherPng", icon, "temp", m.temperature(p, now)));
        }
        r.json(obj("freewayWeather", out));
    }

    /** The reports of the last 30 minutes for the area, at the start km of their section. */
    private void feedbackCounts(Request r) throws Exception {
        Road road = area(r);
        LocalDateTime now = LocalDateTime.now(), from = now.minusMinutes(30);
        List<Object> out = new ArrayList<>();
        synchronized (feedback) {
            for (Object[] f : feedback) {
                // Matches on the Road object itself. A report exactly 30 minutes old still counts,
                // because the test is not isBefore.
                if (f[0] == road && !((LocalDateTime) f[4]).isBefore(from)) out.add(obj("freewayKm", f[1], "freewayDir", f[2], "feedback", f[3]));
            }
        }
        r.json(obj("startTime", from.format(Model.SECONDS), "endTime", now.format(Model.SECONDS), "freewayeventFeedback", out));
    }

    private void uploadFeedback(Request r) throws Exception {
        Road road = m.freeway(r.get("freewayCode"));
        if (road == null) throw new IllegalArgumentException("unknown freewayCode");
        // The km is snapped to the start km of the section that contains it; a negative section
        // means the km lies outside the road.
        int seg = road.section(Double.parseDouble(r.get("freewayKm")));
        if (seg < 0) throw new IllegalArgumentException("freewayKm outside " + road.id);
        String dir = r.get("freewayDir");
        // NW, N, W or the road's down letter count as the NW direction; anything else is stored as
        // SE.
        boolean nw = dir.equals("NW") || dir.equals("N") || dir.equals("W") || dir.equals("" + road.down);
        synchronized (feedback) {
            feedback.add(new Object[] {road, road.pts.get(seg).km, nw ? "NW" : "SE", r.get("feedback"), LocalDateTime.now()});
            // Answers the total of all stored reports, across every area.
            r.text("ok;" + feedback.size());
        }
    }

    /** Sections flowing now (60 km/h or more) that drop below 60 within 90 minutes. */
    private void congestion(Request r) throws Exception {
        Road road = area(r);
        LocalDateTime now = LocalDateTime.now();
        List<Object> se = new ArrayList<>(), nw = new ArrayList<>();
        // Runs for each section and each direction (1 for se, then -1 for nw). A section already
        // under 60 now is skipped. Otherwise the first quarter hour, up to 90 minutes, at which
        // the speed falls under 60 is reported with that speed: 72 now, 65 at +15 and 48 at +30
        // give delay 30 and speed 48.
        for (int s = 0; s < road.pts.size() - 1; s++) {
            for (int dir = 1; dir >= -1; dir -= 2) {
                if (m.speed(road, s, dir, now) < 60) continue;
                for (int delay = 15; delay <= 90; delay += 15) {
                    int v = m.speed(road, s, dir, now.plusMinutes(delay));
                    if (v < 60) {
                        (dir > 0 ? se : nw).add(obj("meter", road.pts.get(s).km, "speed", v, "predictdelay", delay));
                        break;
                    }
                }
            }
        }
        r.json(obj("congestionPredict_se", se, "congestionPredict_nw", nw));
    }

    /** One row per point: the speeds both ways of the section starting there; the last row ends the road. */
    private void speeds(Request r) throws Exception {
        Road road = area(r);
        LocalDateTime now = LocalDateTime.now();
        String detour = "-1";
        for (String[] p : m.list("popular")) {
            // The first popular row whose comma-separated column 3 lists this road gives its
            // column 1; without one, the value stays -1.
            if (detour.equals("-1") && List.of(p[3].split(",")).contains(road.id)) detour = p[1];
        }
        List<Object> info = new ArrayList<>();
        for (int i = 0; i < road.pts.size(); i++) {
            Point p = road.pts.get(i);
            boolean last = i == road.pts.size() - 1;
            // The last point closes the road with speeds -1, NEXT_KM equal to its own km, and just
            // its name as area. A direction below 40 km/h carries the road's alternative.
            int se = last ? -1 : m.speed(road, i, 1, now), nw = last ? -1 : m.speed(road, i, -1, now);
            info.add(obj("GPSX", p.lat, "GPSY", p.lon, "KM", p.km, "NEXT_KM", last ? p.km : road.pts.get(i + 1).km,
                    "SE", se, "NW", nw, "area", last ? p.name : p.name + "-" + road.pts.get(i + 1).name,
                    "ALTER_SE", !last && se < 40 ? road.alt : "", "ALTER_NW", !last && nw < 40 ? road.alt : ""));
        }
        r.json(obj("time", now.format(Model.SECONDS), "popularAreaRouteID", detour, "info", info));
    }

    // ---- uploads ----

    /** Stores one record per ";"-separated position of the fields. */
    private void store(Request r, List<String[]> into, String... fields) throws Exception {
        // Keeps only as many records as the shortest field list: GPSX a;b;c with GPSY x;y gives
        // two records. Each record ends with uuid, or UUID when uuid is missing, or empty.
        String[][] values = new String[fields.length][];
        int n = Integer.MAX_VALUE;
        for (int i = 0; i < fields.length; i++) {
            values[i] = r.list(fields[i]);
            n = Math.min(n, values[i].length);
        }
        synchronized (into) {
            for (int k = 0; k < n; k++) {
                String[] rec = new String[fields.length + 1];
                for (int i = 0; i < fields.length; i++) rec[i] = values[i][k];
                rec[fields.length] = r.opt("uuid", r.opt("UUID", ""));
                into.add(rec);
            }
            r.text("ok;" + into.size());
        }
    }

    // ---- the prediction host and the prediction ----

    private int days() { return Integer.parseInt(m.list("predict").get(0)[1]); }

    /**
     * Lists only freeways of type N, with each point as a section holding its name and code.
     */
    private void freewayInfo(Request r) throws Exception {
        List<Object> areas = new ArrayList<>();
        for (Road road : m.freeways) {
            if (!road.type.equals("N")) continue;
            List<Object> sections = new ArrayList<>();
            for (Point p : road.pts) sections.add(obj("sectionname", p.name, "code", p.code()));
            areas.add(obj("areaname", road.name, "sectionInfo", sections));
        }
        r.json(List.of(obj("freeway_info", areas)));
    }

    /** The drive from startID to endID starting at the asked time, and that day's every quarter hour. */
    private void prediction(Request r) throws Exception {
        // startTime accepts H:mm with optional seconds. An unknown code, a missing route, or a
        // date before today or on or after today + days() answers an error object.
        Point a = m.pointByCode(r.get("startID")), b = m.pointByCode(r.get("endID"));
        LocalDate date;
        LocalTime time;
        try {
            date = LocalDate.parse(r.get("startDate"));
            time = LocalTime.parse(r.get("startTime"), DateTimeFormatter.ofPattern("H:mm[:ss]"));
        } catch (DateTimeParseException e) {
            r.json(obj("error", "startDate yyyy-MM-dd, startTime H:mm:ss"));
            return;
        }
        List<Step> steps = a == null || b == null ? null : m.route(a, b);
        LocalDate today = LocalDate.now();
        if (steps == null || date.isBefore(today) || !date.isBefore(today.plusDays(days()))) {
            r.json(obj("error", steps == null ? "no route between startID and endID" : "startDate outside the prediction dates"));
            return;
        }
        int[] speeds = new int[steps.size()], seconds = new int[steps.size()];
        // The total for the asked start. The speeds and seconds arrays are passed in and read back
        // below as the values for each step.
        int query = m.travelSeconds(steps, date.atTime(time), speeds, seconds);
        List<Object> day = new ArrayList<>();
        LocalDateTime best = null, worst = null;
        int bestTt = Integer.MAX_VALUE, worstTt = -1;
        // Starts at midnight and steps 15 minutes while the date stays the same, which gives 96
        // starts. The strict comparisons keep the earliest start among equal best times and among
        // equal worst times.
        for (LocalDateTime t = date.atStartOfDay(); t.toLocalDate().equals(date); t = t.plusMinutes(15)) {
            int tt = m.travelSeconds(steps, t, null, null);
            day.add(obj("predictTime", t.format(Model.SECONDS), "predictTravelTime", tt));
            if (tt < bestTt) { bestTt = tt; best = t; }
            if (tt > worstTt) { worstTt = tt; worst = t; }
        }
        StringBuilder route = new StringBuilder(), tt = new StringBuilder(), sp = new StringBuilder();
        // route lists the start code of each step, then the end code of the last step; tt and sp
        // join one value per step with semicolons. For example, 3 steps give 4 codes and 3 values
        // in each list.
        for (int i = 0; i < steps.size(); i++) {
            route.append(steps.get(i).from().code()).append(';');
            tt.append(i > 0 ? ";" : "").append(seconds[i]);
            sp.append(i > 0 ? ";" : "").append(speeds[i]);
        }
        route.append(steps.get(steps.size() - 1).to().code());
        Map<String, Object> out = obj("queryPredictTravelTime", query, "bestStartTime", best.format(Model.SECONDS), "bestTravelTime", bestTt,
                "worstStartTime", worst.format(Model.SECONDS), "worstTravelTime", worstTt, "ttList", tt.toString(),
                "speedList", sp.toString(), "route", route.toString(), "predictTravelTime", day);
        r.json(out);
    }
}
