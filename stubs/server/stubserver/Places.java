// Stand-in for the place services the app calls: trafficinfo.example's travel areas and routes
// with their cameras and events; data.example's popular areas with their maps and map times;
// traffic.example's road assistance, ad pages and camera snapshots and streams. Part of the
// stand-in server (see StubServer).
package stubserver;

import static stubserver.StubServer.obj;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.Model.Camera;
import stubserver.Model.Event;
import stubserver.Model.Point;
import stubserver.Model.Road;
import stubserver.StubServer.Request;

final class Places {
    private static final String AD = "/TrafficInfo/AndroidData/";
    private static final String IMG = "https://data.example" + AD + "v2/popularArea/image/";

    private final Model m;
    private final LocalDateTime started = LocalDateTime.now();

    Places(StubServer s) {
        m = s.model;
        String t = "trafficinfo.example";
        s.on(t, AD + "v4/travel/TravelAreaName.jsp", this::travelAreas);
        s.on(t, AD + "v2/travel/TravelRouteSpeedTime.jsp", this::travelTimes);
        s.on(t, AD + "v1/travel/TravelRouteCctv.jsp", this::travelCameras);
        s.on(t, AD + "v1/travel/TravelRouteEvent.jsp", this::travelEvents);
        s.on("data.example", AD + "v1/popularArea/PopularAreaName.jsp", r -> {
            List<Object> out = new ArrayList<>();
            for (String[] p : m.list("popular")) out.add(obj("name", p[2], "routeID", p[1]));
            r.json(obj("popularAreaName", out));
        });
        s.on("data.example", AD + "v2/popularArea/PopularAreaImgUrl.jsp", this::popularUrls);
        s.page("data.example", AD + "v2/popularArea/image/*", this::popularImage);
        s.on("traffic.example", AD + "v1/roadAssistance/RoadAssistance.jsp", this::roadAssistance);
        s.page("traffic.example", "/TrafficInfo/Advertisement/city/AdWeb.jsp", this::cityAd);
        s.page("traffic.example", "/TrafficInfo/Advertisement/AdWebFreeway.jsp", this::freewayAd);
        s.page("traffic.example", "/TrafficInfo/Advertisement/travelArea/AdWeb.jsp", this::travelAd);
        s.page("traffic.example", "/cctv/*", this::camera);
    }

    // ---- travel areas ----

    private Road travel(Request r) {
        Road road = m.roadById.get(r.get("roadID"));
        if (road == null || !road.type.equals("T")) throw new IllegalArgumentException("unknown roadID");
        return road;
    }

    private void travelAreas(Request r) throws Exception {
        String region = r.get("area");
        if (!region.matches("[NCSE]")) throw new IllegalArgumentException("area N, C, S or E");
        List<Object> out = new ArrayList<>();
        for (Road road : m.roads) {
            if (!road.type.equals("T") || !road.region.equals(region)) continue;
            List<Point> pts = road.pts;
            StringBuilder mid = new StringBuilder();
            for (Point p : pts.subList(1, pts.size() - 1)) mid.append(mid.length() > 0 ? ";" : "").append(p.name);
            out.add(obj("viewpoint", road.group, "code", road.id, "sno", road.id,
                    "viewpointName", pts.get(0).name + " -> " + pts.get(pts.size() - 1).name,
                    "viewpointKm", Model.km(pts.get(pts.size() - 1).km - pts.get(0).km),
                    "viewpointMidPoint", mid.length() > 0 ? mid.toString() : "null"));
        }
        r.json(obj("travelAreaName", out));
    }

    private static String status(double ratio) {
        return ratio < 1.25 ? "green" : ratio < 1.6 ? "yellow" : "red";
    }

    /** Per section (sno = its start point): travel time now and when free, green/yellow/red by their ratio. */
    private void travelTimes(Request r) throws Exception {
        Road road = travel(r);
        LocalDateTime now = LocalDateTime.now();
        List<Object> out = new ArrayList<>();
        int total = 0, normal = 0;
        for (int s = 0; s < road.pts.size() - 1; s++) {
            double km = road.pts.get(s + 1).km - road.pts.get(s).km;
            int tt = (int) Math.round(km / m.speed(road, s, 1, now) * 3600), free = (int) Math.round(km / road.free * 3600);
            total += tt;
            normal += free;
            out.add(obj("sno", s, "status", status((double) tt / free), "travelTime", tt, "normalTravelTime", free,
                    "updateTime", now.format(Model.SECONDS), "sampleSize", (int) Math.round(km * (2 + 8 * m.level(now, 1)))));
        }
        r.json(obj("travelAreaRoute", out, "travelAreaRouteStatus", status((double) total / normal)));
    }

    /** The point a position of the route is shown at: the last one at or before it. */
    private static int pointAt(Road road, double km) {
        int i = 0;
        while (i < road.pts.size() - 1 && road.pts.get(i + 1).km <= km) i++;
        return i;
    }

    private void travelCameras(Request r) throws Exception {
        Road road = travel(r);
        List<Object> out = new ArrayList<>();
        for (Camera c : m.cameras(road, 0)) {
            out.add(obj("sno", pointAt(road, c.km), "roadName", road.pts.get(pointAt(road, c.km)).name, "url", c.url(), "name", c.name, "cctv_id", c.id));
        }
        r.json(obj("info", out));
    }

    private void travelEvents(Request r) throws Exception {
        Road road = travel(r);
        List<Object> out = new ArrayList<>();
        for (Event e : m.events(road, LocalDateTime.now())) {
            int at = pointAt(road, e.lo());
            out.add(obj("sno", at, "roadName", road.pts.get(at).name, "event", e.text, "time", e.time, "e_type", e.type));
        }
        r.json(obj("info", out));
    }

    // ---- popular areas ----

    private String[] popular(String id) {
        for (String[] p : m.list("popular")) if (p[1].equals(id)) return p;
        throw new IllegalArgumentException("unknown routeID " + id);
    }

    private void popularUrls(Request r) throws Exception {
        String[] p = popular(r.get("routeID"));
        String base = IMG + p[1] + "/";
        r.json(obj("name", p[2], "imgUrl", base + "traffic.png", "imgTimeUrl", base + "traffic_time",
                "static_imgUrl", base + "static.png", "static_imgTimeUrl", base + "static_time",
                "noTraffic_imgUrl", base + "free.png", "noTraffic_imgTimeUrl", base + "free_time"));
    }

    /** image/<id>/<traffic|static|free>.png: the area's freeways by current speed, plain, or free-flowing; *_time: when. */
    private void popularImage(Request r) throws Exception {
        String[] part = r.path.substring(r.path.indexOf("/image/") + 7).split("/");
        String[] p = popular(part[0]);
        String name = part.length > 1 ? part[1] : "";
        String kind = name.replaceFirst("(\\.png|_time)$", "");
        if (!List.of("traffic", "static", "free").contains(kind) || name.equals(kind)) throw new IllegalArgumentException("no such image " + name);
        LocalDateTime now = LocalDateTime.now(), at = kind.equals("traffic") ? now.withMinute(now.getMinute() / 5 * 5).withSecond(0).withNano(0) : started;
        if (name.endsWith("_time")) {
            r.text(at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            return;
        }
        String[] box = p[4].split(",");
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(box[i]);
        r.send(200, "image/png", Pictures.map(m, b, 640, kind.charAt(0), now));
    }

    // ---- road assistance ----

    /** The national freeways' sections, each with the towing services covering it. */
    private void roadAssistance(Request r) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Road road : m.freeways) {
            if (road.assist.equals("-")) continue;
            List<Object> sections = new ArrayList<>();
            for (int s = 0; s < road.pts.size() - 1; s++) {
                Point a = road.pts.get(s), b = road.pts.get(s + 1);
                List<Object> info = new ArrayList<>();
                for (String[] t : m.list("tow")) {
                    if (t[1].equals(road.id) && Double.parseDouble(t[2]) < b.km && Double.parseDouble(t[3]) > a.km) {
                        info.add(obj("tsName", t[4], "tsTelFree", t[5], "tsTel", t[6], "tsCar", Integer.parseInt(t[7]), "tsTruck", Integer.parseInt(t[8])));
                    }
                }
                sections.add(obj("node", a.name + "-" + b.name, "nodeStartGps", a.lon + "," + a.lat, "nodeEndGps", b.lon + "," + b.lat, "info", info));
            }
            out.add(obj("name", road.assist, "sections", sections));
        }
        r.json(obj("towingServiceName", out));
    }

    // ---- ad pages ----

    private void cityAd(Request r) throws Exception {
        r.html(Accounts.page("市區路況 " + r.get("city"), ""));
    }

    private void freewayAd(Request r) throws Exception {
        r.html(Accounts.page("國道路況", ""));
    }

    private void travelAd(Request r) throws Exception {
        Road road = m.roadById.get(r.get("travelRoadID"));
        if (road == null || !road.type.equals("T")) r.send(404, "text/html", Accounts.page("旅遊路況", "<p>查無此路線</p>"));
        else r.html(Accounts.page(road.name + " 旅遊路況", ""));
    }

    // ---- cameras ----

    /** /cctv/<id>/mjpg/video.cgi, /cctv/<id>/bmjpg, /cctv/<id>: MJPEG; /cctv/<id>/jpg/image.cgi, .../jpg, .../snapshot: one JPEG. */
    private void camera(Request r) throws Exception {
        String[] part = r.path.substring("/cctv/".length()).split("/", 2);
        Camera c = part[0].matches("\\d+") ? m.camera(Integer.parseInt(part[0])) : null;
        String rest = part.length > 1 ? part[1] : "";
        if (c == null) {
            r.send(404, "text/plain", "no such camera");
        } else if (List.of("jpg/image.cgi", "jpg", "snapshot").contains(rest)) {
            r.send(200, "image/jpeg", Pictures.camera(m, c, LocalDateTime.now(), 0));
        } else if (List.of("mjpg/video.cgi", "bmjpg", "").contains(rest)) {
            Pictures.stream(m, c, r.exchange);
        } else {
            r.send(404, "text/plain", "no such camera page");
        }
    }
}
