// Stand-in for the traffic services' data: roads, speeds, cameras, events and routes, read from
// the text files in stubs/data. Part of the stand-in server (see StubServer).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class Model {
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** A freeway (type N or F), city road (C) or travel route (T) of roads.txt. */
    static final class Road {
        String id, type, name, picker, assist, account, region, group, alt;
        String[] dirNames;        // [rising km, falling km]
        char up, down;            // direction letters of a freeway
        int free;
        final List<Point> pts = new ArrayList<>();

        /** The section [pts[s], pts[s+1]] holding km, or -1. */
        int section(double km) {
            if (km < pts.get(0).km || km > pts.get(pts.size() - 1).km) return -1;
            int s = 0;
            while (s < pts.size() - 2 && pts.get(s + 1).km <= km) s++;
            return s;
        }

        boolean freeway() { return type.equals("N") || type.equals("F"); }
    }

    static final class Point {
        Road road;
        int idx;
        String name;
        double km, lat, lon;
        int jamUp, jamDown;

        String code() { return road.id + "-" + km; }
    }

    static final class Camera {
        Road road;
        double km;
        int dir, id;
        String name, style;

        String url() {
            String base = "https://traffic.example/cctv/" + id;
            return style.equals("cgi") ? base + "/mjpg/video.cgi" : style.equals("bmjpg") ? base + "/bmjpg" : base;
        }
    }

    static final class Event {
        Road road;
        double from, to;
        int dir;
        String time, type, text;

        double lo() { return Math.min(from, to); }
        double hi() { return Math.max(from, to); }
    }

    /** One section of a road driven in one direction (+1 rising km, -1 falling). */
    static final class Step {
        final Road road;
        final int seg, dir;

        Step(Road road, int seg, int dir) { this.road = road; this.seg = seg; this.dir = dir; }

        Point from() { return road.pts.get(dir > 0 ? seg : seg + 1); }
        Point to() { return road.pts.get(dir > 0 ? seg + 1 : seg); }
        double length() { return road.pts.get(seg + 1).km - road.pts.get(seg).km; }
        double lo() { return road.pts.get(seg).km; }
        double hi() { return road.pts.get(seg + 1).km; }
    }

    final Map<String, List<String[]>> records = new HashMap<>();
    final List<Road> roads = new ArrayList<>();
    final List<Road> freeways = new ArrayList<>();
    final Map<String, Road> roadById = new HashMap<>();
    final List<Camera> cameras = new ArrayList<>();
    final Map<String, List<Point>> junctions = new HashMap<>();
    private final Map<String, double[]> profiles = new HashMap<>();

    Model(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                if (f.toString().endsWith(".txt")) read(f);
            }
        }
        for (String[] r : list("profile")) {
            double[] levels = Arrays.stream(r[3].trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
            profiles.put(r[1] + r[2], levels);
        }
        for (String[] r : list("cctv")) {
            Camera c = new Camera();
            c.road = road(r[1]);
            c.km = Double.parseDouble(r[2]);
            c.dir = dir(r[3]);
            c.id = Integer.parseInt(r[4]);
            c.name = r[5];
            c.style = r[6];
            cameras.add(c);
        }
    }

    private void read(Path file) throws IOException {
        Road current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] r = line.split("\\|", -1);
            switch (r[0]) {
                case "freeway":
                    current = new Road();
                    current.id = r[1];
                    current.type = r[1].substring(0, 1);
                    current.name = r[2];
                    current.picker = r[3];
                    current.assist = r[4];
                    current.up = r[5].charAt(0);
                    current.down = current.up == 'S' ? 'N' : 'W';
                    current.dirNames = new String[] {current.up == 'S' ? "南向" : "東向", current.up == 'S' ? "北向" : "西向"};
                    current.free = Integer.parseInt(r[6]);
                    current.alt = r[7];
                    freeways.add(current);
                    break;
                case "road":
                    current = new Road();
                    current.id = r[1];
                    current.type = "C";
                    current.account = r[2];
                    current.name = r[3];
                    current.dirNames = new String[] {r[4], r[5]};
                    current.free = Integer.parseInt(r[6]);
                    break;
                case "travel":
                    current = new Road();
                    current.id = r[1];
                    current.type = "T";
                    current.region = r[2];
                    current.group = current.name = r[3];
                    current.dirNames = new String[] {"", ""};
                    current.free = Integer.parseInt(r[4]);
                    break;
                case "pt":
                    Point p = new Point();
                    p.road = current;
                    p.idx = current.pts.size();
                    p.name = r[1];
                    p.km = Double.parseDouble(r[2]);
                    p.lat = Double.parseDouble(r[3]);
                    p.lon = Double.parseDouble(r[4]);
                    p.jamUp = r.length > 5 ? Integer.parseInt(r[5]) : current.free;
                    p.jamDown = r.length > 6 ? Integer.parseInt(r[6]) : current.free;
                    current.pts.add(p);
                    if (current.freeway()) junctions.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
                    continue;
                default:
                    records.computeIfAbsent(r[0], k -> new ArrayList<>()).add(r);
                    continue;
            }
            roads.add(current);
            roadById.put(current.id, current);
        }
    }

    List<String[]> list(String kind) { return records.getOrDefault(kind, List.of()); }

    Road road(String id) {
        Road r = roadById.get(id);
        if (r == null) throw new IllegalArgumentException("unknown road " + id);
        return r;
    }

    static int dir(String s) { return s.equals("+") ? 1 : s.equals("-") ? -1 : 0; }

    static boolean weekend(LocalDateTime t) {
        return t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    // ---- speeds ----

    /** Congestion level 0..1 at time t for direction dir, read between the profile's hours. */
    double level(LocalDateTime t, int dir) {
        double[] p = profiles.get((weekend(t) ? "weekend" : "weekday") + (dir > 0 ? "+" : "-"));
        double h = t.getHour() + t.getMinute() / 60.0 + t.getSecond() / 3600.0;
        int h0 = (int) h;
        return p[h0] + (p[(h0 + 1) % 24] - p[h0]) * (h - h0);
    }

    /** km/h on section seg of road r in direction dir at time t. */
    int speed(Road r, int seg, int dir, LocalDateTime t) {
        Point p = r.pts.get(seg);
        int jam = dir > 0 ? p.jamUp : p.jamDown;
        return (int) Math.round(r.free - (r.free - jam) * level(t, dir));
    }

    int speed(Step s, LocalDateTime t) { return speed(s.road, s.seg, s.dir, t); }

    /** Seconds to drive the steps starting at t, each step at its speed when it is entered. */
    int travelSeconds(List<Step> steps, LocalDateTime t, int[] speeds, int[] seconds) {
        double total = 0;
        for (int i = 0; i < steps.size(); i++) {
            int v = speed(steps.get(i), t.plusSeconds((long) total));
            double sec = steps.get(i).length() / v * 3600;
            if (speeds != null) speeds[i] = v;
            if (seconds != null) seconds[i] = (int) Math.round(sec);
            total += sec;
        }
        return (int) Math.round(total);
    }

    /** Minutes to drive road r from km a to km b at the speeds of time t. */
    double minutes(Road r, double a, double b, LocalDateTime t) {
        int dir = b >= a ? 1 : -1;
        double lo = Math.min(a, b), hi = Math.max(a, b), min = 0;
        for (int s = 0; s < r.pts.size() - 1; s++) {
            double overlap = Math.min(hi, r.pts.get(s + 1).km) - Math.max(lo, r.pts.get(s).km);
            if (overlap > 0) min += overlap / speed(r, s, dir, t) * 60;
        }
        return min;
    }

    // ---- events and cameras ----

    /** The events of road r active at t: those of traffic.txt, then congestion where it is slow. */
    List<Event> events(Road r, LocalDateTime t) {
        List<Event> out = new ArrayList<>();
        int minute = t.getHour() * 60 + t.getMinute();
        for (String[] e : list("event")) {
            if (!e[1].equals(r.id)) continue;
            if (!e[5].equals("all") && e[5].equals("weekend") != weekend(t)) continue;
            String[] w = e[6].split("-");
            int start = minutes(w[0]), end = minutes(w[1]);
            if (minute < start || minute >= end) continue;
            Event ev = event(r, Double.parseDouble(e[2]), Double.parseDouble(e[3]), dir(e[4]), e[7], e[8]);
            ev.time = t.toLocalDate() + " " + w[0];
            out.add(ev);
        }
        for (int s = 0; s < r.pts.size() - 1; s++) {
            for (int dir = 1; dir >= -1; dir -= 2) {
                if (r.type.equals("T") && dir < 0) continue;
                int v = speed(r, s, dir, t);
                if (v >= r.free * 0.4) continue;
                Point a = r.pts.get(dir > 0 ? s : s + 1), b = r.pts.get(dir > 0 ? s + 1 : s);
                String text = (a.name + "-" + b.name + " " + r.dirNames[dir > 0 ? 0 : 1]).trim() + " 車多壅塞 時速" + v + "公里";
                Event ev = event(r, a.km, b.km, dir, "J", text);
                ev.time = t.format(MINUTES);
                out.add(ev);
            }
        }
        return out;
    }

    private static Event event(Road r, double from, double to, int dir, String type, String text) {
        Event e = new Event();
        e.road = r;
        e.from = from;
        e.to = to;
        e.dir = dir;
        e.type = type;
        e.text = text;
        return e;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    List<Camera> cameras(Road r, int dir) {
        List<Camera> out = new ArrayList<>();
        for (Camera c : cameras) if (c.road == r && (dir == 0 || c.dir == 0 || c.dir == dir)) out.add(c);
        out.sort(Comparator.comparingDouble(c -> c.km));
        return out;
    }

    Camera camera(int id) {
        for (Camera c : cameras) if (c.id == id) return c;
        return null;
    }

    static boolean onStep(Step s, double km, int dir) {
        return (dir == 0 || dir == s.dir) && km >= s.lo() && (km < s.hi() || km == s.hi() && s.seg == s.road.pts.size() - 2);
    }

    static boolean onStep(Step s, Event e) {
        return (e.dir == 0 || e.dir == s.dir) && e.lo() <= s.hi() && e.hi() >= s.lo();
    }

    /** The message sign texts on road r at t: travel time to the target point. */
    List<String[]> signs(Road r, LocalDateTime t) {
        List<String[]> out = new ArrayList<>();
        for (String[] c : list("cms")) {
            if (!c[1].equals(r.id)) continue;
            double km = Double.parseDouble(c[2]);
            Point target = null;
            for (Point p : r.pts) if (p.name.equals(c[4])) target = p;
            if (target == null) continue;
            long min = Math.round(minutes(r, km, target.km, t));
            out.add(new String[] {c[2], c[3], "往" + target.name + " " + min + "分鐘"});
        }
        return out;
    }

    String weatherIcon(Point p) {
        String[] z = zone(p);
        return z == null ? null : z[5];
    }

    /** The temperature at p at t: the zone's mean, warmest at 14:00. */
    String temperature(Point p, LocalDateTime t) {
        String[] z = zone(p);
        double hour = t.getHour() + t.getMinute() / 60.0;
        return z == null ? null : "" + Math.round(Double.parseDouble(z[6]) + 4 * Math.cos(2 * Math.PI * (hour - 14) / 24));
    }

    private String[] zone(Point p) {
        for (String[] z : list("weather")) {
            if (p.lat >= Double.parseDouble(z[1]) && p.lat < Double.parseDouble(z[2])
                    && p.lon >= Double.parseDouble(z[3]) && p.lon < Double.parseDouble(z[4])) return z;
        }
        return null;
    }

    // ---- routes ----

    Road freeway(String code) {
        for (Road r : freeways) if (r.id.equals(code)) return r;
        return null;
    }

    Point pointByCode(String code) {
        for (Road r : freeways) for (Point p : r.pts) if (p.code().equals(code)) return p;
        return null;
    }

    /** "picker area;point" as the freeway picker sends it. */
    Point pickerPoint(String areaAndPoint) {
        String[] ap = areaAndPoint.split(";", 2);
        for (Road r : freeways) {
            if (ap.length == 2 && r.picker.equals(ap[0])) for (Point p : r.pts) if (p.name.equals(ap[1])) return p;
        }
        return null;
    }

    /** The shortest drive over the freeways from a to b (junctions join points of one name), or null. */
    List<Step> route(Point a, Point b) {
        Map<Point, Double> dist = new HashMap<>();
        Map<Point, Point> prev = new HashMap<>();
        PriorityQueue<Point> queue = new PriorityQueue<>(Comparator.comparingDouble(dist::get));
        dist.put(a, 0.0);
        queue.add(a);
        while (!queue.isEmpty()) {
            Point p = queue.poll();
            if (p == b) break;
            List<Point> next = new ArrayList<>(junctions.getOrDefault(p.name, List.of()));
            if (p.idx > 0) next.add(p.road.pts.get(p.idx - 1));
            if (p.idx < p.road.pts.size() - 1) next.add(p.road.pts.get(p.idx + 1));
            for (Point n : next) {
                double d = dist.get(p) + Math.abs(n.road == p.road ? n.km - p.km : 0);
                if (n != p && d < dist.getOrDefault(n, Double.MAX_VALUE)) {
                    queue.remove(n);
                    dist.put(n, d);
                    prev.put(n, p);
                    queue.add(n);
                }
            }
        }
        if (a == b || !prev.containsKey(b)) return null;
        List<Step> steps = new ArrayList<>();
        for (Point p = b; prev.containsKey(p); p = prev.get(p)) {
            Point q = prev.get(p);
            if (q.road == p.road) steps.add(0, new Step(p.road, Math.min(p.idx, q.idx), p.idx > q.idx ? 1 : -1));
        }
        return steps;
    }

    /** A whole road in one direction. */
    static List<Step> along(Road r, int dir) {
        List<Step> steps = new ArrayList<>();
        for (int s = 0; s < r.pts.size() - 1; s++) steps.add(new Step(r, s, dir));
        if (dir < 0) java.util.Collections.reverse(steps);
        return steps;
    }

    /** The steps a recorded drive took: each point matched to the nearest section within 1.5 km. */
    List<Step> match(double[] lons, double[] lats) {
        List<double[]> runs = new ArrayList<>();   // {road index, section, first km, last km}
        for (int i = 0; i < lons.length && i < lats.length; i++) {
            double[] best = null;
            double bestD = 1.5;
            for (int ri = 0; ri < roads.size(); ri++) {
                Road r = roads.get(ri);
                if (r.type.equals("T")) continue;
                for (int s = 0; s < r.pts.size() - 1; s++) {
                    Point a = r.pts.get(s), b = r.pts.get(s + 1);
                    double[] d = nearest(a, b, lats[i], lons[i]);
                    if (d[0] < bestD) {
                        bestD = d[0];
                        double km = a.km + (b.km - a.km) * d[1];
                        best = new double[] {ri, s, km, km};
                    }
                }
            }
            if (best == null) continue;
            double[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (last != null && last[0] == best[0] && last[1] == best[1]) last[3] = best[2];
            else runs.add(best);
        }
        List<Step> steps = new ArrayList<>();
        for (int i = 0; i < runs.size(); i++) {
            double[] h = runs.get(i);
            int dir = (int) Math.signum(h[3] - h[2]);
            double[] n = i + 1 < runs.size() ? runs.get(i + 1) : null, p = i > 0 ? runs.get(i - 1) : null;
            if (dir == 0 && n != null && n[0] == h[0]) dir = n[1] > h[1] ? 1 : -1;
            if (dir == 0 && p != null && p[0] == h[0]) dir = h[1] > p[1] ? 1 : -1;
            steps.add(new Step(roads.get((int) h[0]), (int) h[1], dir == 0 ? 1 : dir));
        }
        return steps;
    }

    /** Distance in km from (lat, lon) to the segment a-b, and the fraction along it. */
    private static double[] nearest(Point a, Point b, double lat, double lon) {
        double k = Math.cos(Math.toRadians(lat));
        double ax = a.lon * k, ay = a.lat, bx = b.lon * k, by = b.lat, px = lon * k;
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        double f = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (lat - ay) * dy) / len));
        double ex = ax + f * dx - px, ey = ay + f * dy - lat;
        return new double[] {Math.sqrt(ex * ex + ey * ey) * 111.2, f};
    }

    static String km(double km) {
        return km == Math.rint(km) ? "" + (long) km : "" + km;
    }
}
