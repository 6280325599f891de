// Stand-in for the sign-in and subscription services the app calls: the member login and
// registration pages, AppAuthorize, the subscribed routes per account (names, add, delete, sort,
// account binding, push settings), their speeds, events, signs and cameras, the freeway route
// picker's getRoute.jsp and the route map page. A plain stand-in: it signs in nobody by itself,
// only a member of stubs/data/accounts.txt with their password.
// State lives while the server runs. Part of the stand-in server (see StubServer).
package stubserver;

import static stubserver.StubServer.obj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Model.Camera;
import stubserver.Model.Event;
import stubserver.Model.Point;
import stubserver.Model.Road;
import stubserver.Model.Step;
import stubserver.StubServer.Request;

/**
 * Keeps members, sign-in tokens, each account's ordered routes and account bindings in memory, and
 * serves them through the handlers that the constructor registers on the server. Members and
 * listed routes come from the model's member and route rows, and every road of type C adds one
 * route for each direction; route ids count up from 1001 in the order routes are added. A client
 * first gets a token from AppAuthorize, and the route calls use that token to find the account
 * through owner. Reads of one route check through sees that the account owns the route or is bound
 * to its owner. Most handlers that touch the shared maps are synchronized on this object; speeds
 * and routeMap look up the route through the synchronized route method and then walk its steps
 * without the lock.
 */
final class Accounts {
    private static final String AD = "/TrafficInfo/AndroidData/";
    /**
     * The answer for a missing or foreign token: sent as the JSON response code by the route calls
     * and as plain text by the push calls.
     */
    private static final String NOT_SIGNED_IN = "使用者未登入!";
    /** Accounts anyone may read: the city accounts and the airport's. */
    private static final Set<String> PUBLIC = Set.of("taipei", "newtaipei", "taichung", "kaohsiung", "keelung", "alternateRoad", "airplane");

    /**
     * One member row. sn is its key in members. source must equal account_source in routeNames and
     * pickedRoute, and must be cht to sign in by password or to be bound to.
     */
    static final class Member {
        String sn, source, login, password, nickname;
    }

    /**
     * A subscribed route. By default it pushes at 07:30 with the seven-field week 0;1;1;1;1;1;0,
     * and status stays N until pushTime or pushStatus changes it.
     */
    static final class Route {
        String id, account, name, sendTime = "07:30", sendWeek = "0;1;1;1;1;1;0", status = "N", regId = "";
        List<Step> steps;
    }

    private final Model m;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();        // token -> member sn
    private final Map<String, List<Route>> routes = new HashMap<>();   // account -> its routes in order
    private final Map<String, String> binds = new HashMap<>();         // account -> the cht member it is bound to
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter for all accounts, so an id alone finds a route through route(id); ids are not
     * reused after a delete.
     */
    private int nextRouteId = 1001;

    Accounts(StubServer s) {
        m = s.model;
        // Columns 1 to 5 of each member row fill the member. A repeated sn replaces the earlier
        // member but keeps its first place in iteration order.
        for (String[] r : m.list("member")) {
            Member mem = new Member();
            mem.sn = r[1];
            mem.source = r[2];
            mem.login = r[3];
            mem.password = r[4];
            mem.nickname = r[5];
            members.put(mem.sn, mem);
        }
        // Each road of type C becomes two routes under its account: dirNames[0] names the forward
        // walk along the road (1), and dirNames[1] names the reverse walk (-1).
        for (Road road : m.roads) {
            if (!road.type.equals("C")) continue;
            add(road.account, road.name + "(" + road.dirNames[0] + ")", Model.along(road, 1));
            add(road.account, road.name + "(" + road.dirNames[1] + ")", Model.along(road, -1));
        }
        // A listed route whose picker points are unknown, or that has no path between them, throws
        // from the constructor instead of adding a route with no steps.
        for (String[] r : m.list("route")) {
            Point a = m.pickerPoint(r[3]), b = m.pickerPoint(r[4]);
            List<Step> steps = a == null || b == null ? null : m.route(a, b);
            if (steps == null) throw new IllegalStateException("accounts.txt: no route " + r[3] + " -> " + r[4]);
            add(r[1], r[2], steps);
        }
        String api = "api.example";
        s.page(api, AD + "AppAuthorize.jsp", this::authorize);
        s.page(api, AD + "AppCheckoutAuthorize.jsp", this::checkout);
        s.on("service.example", AD + "v5/subscribe/SubscribeRouteName.jsp", this::routeNames);
        s.on(api, AD + "v2/subscribe/DeleteSubscribeRoute.jsp", this::delete);
        s.on(api, AD + "v2/subscribe/SortSubscribeRoute.jsp", this::sort);
        s.on(api, AD + "v2/subscribe/AddSubscribeAccountBind.jsp", this::bind);
        s.on(api, AD + "v2/subscribe/CancelSubscribeAccountBind.jsp", this::unbind);
        s.on(api, AD + "v3/subscribe/AddSubscribeRoute.jsp", this::addRecorded);
        s.on(api, AD + "v4/subscribe/SubscribeRouteSpeed.jsp", r -> speeds(r, false));
        s.on(api, "/POC/PhoneData/v1/fusionSpeed/SubscribeRouteFusionSpeed.jsp", r -> speeds(r, true));
        s.on(api, AD + "v4/subscribe/SubscribeRouteEvent.jsp", this::events);
        s.on(api, AD + "v2/subscribe/SubscribeRouteCms.jsp", this::signs);
        s.on(api, AD + "v5/subscribe/SubscribeRouteCctv.jsp", this::cameras);
        s.page(api, AD + "v2/pushNotify/PhonePushNotifyTime.jsp", this::pushTime);
        s.page(api, AD + "v2/pushNotify/PhonePushNotifyStatus.jsp", this::pushStatus);
        s.page("subscriptions.example", "/TrafficInfo/PhoneSubscribe/v2/getRoute.jsp", this::pickedRoute);
        s.page("traffic.example", "/app/member/Login.jsp", r -> r.html(loginPage("")));
        s.page("traffic.example", "/app/member/Success.jsp", this::signIn);
        s.page("members.example", "/register/select.jsp", this::register);
        s.page("traffic.example", "/TrafficInfo/viewmap/viewmap.jsp", this::routeMap);
    }

    /**
     * Takes the next id, so the first route added gets 1001 and the next 1002, and appends the
     * route to the account's list, creating that list on first use.
     */
    private Route add(String account, String name, List<Step> steps) {
        Route rt = new Route();
        rt.id = "" + nextRouteId++;
        rt.account = account;
        rt.name = name;
        rt.steps = steps;
        routes.computeIfAbsent(account, k -> new ArrayList<>()).add(rt);
        return rt;
    }

    /**
     * A linear search over every account's list. An unknown id, including the empty string, gives
     * null.
     */
    private synchronized Route route(String id) {
        for (List<Route> list : routes.values()) for (Route rt : list) if (rt.id.equals(id)) return rt;
        return null;
    }

    /** The member the request's token signs in, or null. */
    private String owner(Request r) {
        // A missing token is looked up as the empty string. No token equals it, because every
        // token has 16 hex digits.
        return tokens.get(r.opt("token", ""));
    }

    /** Whether account may read the route: its own or that of the member it is bound to. */
    private boolean sees(String account, Route rt) {
        // For an unbound account, binds.get gives null and equals(null) is false, so only the
        // account's own routes count.
        return rt.account.equals(account) || rt.account.equals(binds.get(account));
    }

    private static Map<String, Object> response(String code) { return obj("response", code); }

    // ---- sign-in ----

    private synchronized void authorize(Request r) throws Exception {
        // Any known sn gets a fresh random token. Earlier tokens stay valid, so one member can
        // hold several at once.
        String sn = r.get("id");
        if (!members.containsKey(sn)) {
            r.text("error;unknown member");
            return;
        }
        // %016x writes every long, negative ones included, as exactly 16 hex digits.
        String token = String.format("%016x", random.nextLong());
        tokens.put(token, sn);
        r.text("ok;" + token);
    }

    private synchronized void checkout(Request r) throws Exception {
        // Signing out drops only the token given; other tokens of the same member keep working.
        r.text(tokens.remove(r.get("token")) != null ? "ok" : "error;unknown token");
    }

    private String loginPage(String error) {
        // The error is escaped before it is shown. The form posts id and password to Success.jsp,
        // which signIn handles.
        return page("會員登入", (error.isEmpty() ? "" : "<p style='color:red'>" + esc(error) + "</p>")
                + "<form method='post' action='https://traffic.example/app/member/Success.jsp'>"
                + "<p>帳號 <input name='id'></p><p>密碼 <input name='password' type='password'></p>"
                + "<p><button type='submit'>登入</button></p></form>"
                + "<p><a href='https://members.example/register/select.jsp'>註冊會員</a></p>");
    }

    /** Checks the login id and password; a member goes back to the app through js://webview. */
    private synchronized void signIn(Request r) throws Exception {
        // Only members with source cht can sign in by password. The first member in file order
        // whose login and password both match wins.
        String id = r.opt("id", ""), password = r.opt("password", "");
        for (Member mem : members.values()) {
            if (mem.source.equals("cht") && mem.login.equals(id) && mem.password.equals(password)) {
                String back = "js://webview?sn=" + mem.sn + "&nickname=" + URLEncoder.encode(mem.nickname, StandardCharsets.UTF_8);
                r.html(page("登入成功", "<p>" + esc(mem.nickname) + " 您好，登入成功</p><p><a id='back' href='" + esc(back) + "'>返回</a></p>"
                        + "<script>location.href = document.getElementById('back').href;</script>"));
                return;
            }
        }
        // An empty id gets the text asking for the account and password; any other failure gets
        // the text saying the account or password is wrong.
        r.html(loginPage(id.isEmpty() ? "請輸入帳號密碼" : "帳號或密碼錯誤"));
    }

    /** The member-registration page: a plain page that registers nobody. */
    private void register(Request r) throws Exception {
        r.html(page("註冊會員", "<p><a href='https://traffic.example/app/member/Login.jsp'>前往登入</a></p>"));
    }

    // ---- route lists ----

    private synchronized void routeNames(Request r) throws Exception {
        // Public accounts are listed without a token. Any other account must be a known member
        // whose source equals account_source (otherwise ERROR) and must match the token's member.
        // A bound account lists its cht member's routes after its own.
        String account = r.get("account");
        // A copy, so that adding the bound member's routes leaves the account's stored list
        // unchanged.
        List<Route> list = new ArrayList<>(routes.getOrDefault(account, List.of()));
        boolean bound = false;
        if (!PUBLIC.contains(account)) {
            Member mem = members.get(account);
            if (mem == null || !mem.source.equals(r.opt("account_source", ""))) {
                r.json(response("ERROR"));
                return;
            }
            if (!account.equals(owner(r))) {
                r.json(response(NOT_SIGNED_IN));
                return;
            }
            String cht = binds.get(account);
            if (cht != null) list.addAll(routes.getOrDefault(cht, List.of()));
            // isBind is true both for an account that is bound and for a cht member that some
            // account is bound to.
            bound = cht != null || binds.containsValue(account);
        }
        List<Object> names = new ArrayList<>();
        for (Route rt : list) {
            names.add(obj("name", rt.name, "sno", rt.id, "send_time", rt.sendTime, "send_week", rt.sendWeek, "status", rt.status));
        }
        r.json(obj("isBind", bound, "subscribeName", names));
    }

    /** The routes of the signed-in account with the given ids, or null when one is not its. */
    private List<Route> own(String account, String[] ids) {
        // All or nothing: one unknown or foreign id makes the whole result null. Ids are trimmed,
        // and a repeated id appears twice. Routes that the account only sees through a binding
        // don't count as its own here.
        List<Route> out = new ArrayList<>();
        for (String id : ids) {
            Route rt = route(id.trim());
            if (rt == null || !rt.account.equals(account)) return null;
            out.add(rt);
        }
        return out;
    }

    private synchronized void delete(Request r) throws Exception {
        String account = owner(r);
        // An id list that yields no routes answers ERROR, just as a foreign id does.
        List<Route> gone = account == null ? null : own(account, r.list("deleteRouteID"));
        if (gone != null) routes.get(account).removeAll(gone);
        r.json(response(account == null ? NOT_SIGNED_IN : gone == null || gone.isEmpty() ? "ERROR" : "OK"));
    }

    /** Puts the given routes first, in the given order. */
    private synchronized void sort(Request r) throws Exception {
        // Removing the routes and then adding them at index 0 moves them to the front in request
        // order and keeps the rest in their old order. For example, 1001,1002,1003 sorted by 1003
        // becomes 1003,1001,1002.
        String account = owner(r);
        List<Route> order = account == null ? null : own(account, r.list("sortRouteID"));
        if (order != null) {
            List<Route> list = routes.get(account);
            list.removeAll(order);
            list.addAll(0, order);
        }
        r.json(response(account == null ? NOT_SIGNED_IN : order == null || order.isEmpty() ? "ERROR" : "OK"));
    }

    /** Binds the signed-in account (bindAccount) to the cht member chtId, whose routes it then lists too. */
    private synchronized void bind(Request r) throws Exception {
        // bindAccount must equal the token's member. chtId must be a cht member other than the
        // account itself. An account binds to at most one member and a cht member takes at most
        // one account; a second bind on either side answers repeat.
        String account = owner(r), cht = r.opt("chtId", "");
        Member mem = members.get(cht);
        if (account == null || !account.equals(r.opt("bindAccount", ""))) r.json(response(NOT_SIGNED_IN));
        else if (mem == null || !mem.source.equals("cht") || cht.equals(account)) r.json(response("ERROR"));
        else if (binds.containsKey(account) || binds.containsValue(cht)) r.json(response("repeat"));
        else {
            binds.put(account, cht);
            r.json(response("OK"));
        }
    }

    private synchronized void unbind(Request r) throws Exception {
        String account = owner(r);
        // ERROR when the account was not bound.
        if (account == null || !account.equals(r.opt("bindAccount", ""))) r.json(response(NOT_SIGNED_IN));
        else r.json(response(binds.remove(account) != null ? "OK" : "ERROR"));
    }

    /** A route recorded by GPS: its points matched to the sections of the roads. */
    private synchronized void addRecorded(Request r) throws Exception {
        String account = owner(r);
        // uId must equal the token's member.
        if (account == null || !account.equals(r.opt("uId", ""))) {
            r.json(response(NOT_SIGNED_IN));
            return;
        }
        String[] xs = r.list("gpsX"), ys = r.list("gpsY");
        // Extra coordinates in the longer list are dropped. Any value that is not a number rejects
        // the whole request with the expected format.
        double[] lons = new double[Math.min(xs.length, ys.length)], lats = new double[lons.length];
        try {
            for (int i = 0; i < lons.length; i++) {
                lons[i] = Double.parseDouble(xs[i]);
                lats[i] = Double.parseDouble(ys[i]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("gpsX and gpsY: numbers separated by ;");
        }
        // The model matches the points to road sections. No match, or a missing routeName, answers
        // ERROR; otherwise the answer carries the new route's id.
        List<Step> steps = m.match(lons, lats);
        String name = r.opt("routeName", "");
        if (steps.isEmpty() || name.isEmpty()) {
            r.json(response("ERROR"));
            return;
        }
        r.json(obj("response", "OK", "routeID", add(account, name, steps).id));
    }

    /** getRoute.jsp: a freeway route picked by start and end ("area;point"); answers by JavaScript prompt. */
    private synchronized void pickedRoute(Request r) throws Exception {
        // Needs no token, only uid and account_source. The checks run in order (member, points,
        // route, name), so the first one that fails picks the message. Only a full pass adds the
        // route under the member's sn.
        Member mem = members.get(r.opt("uid", ""));
        Point a = m.pickerPoint(r.opt("start", "")), b = m.pickerPoint(r.opt("end", ""));
        List<Step> steps = a == null || b == null ? null : m.route(a, b);
        String name = r.opt("name", ""), message;
        if (mem == null || !mem.source.equals(r.opt("account_source", ""))) message = "查無此會員";
        else if (a == null || b == null) message = "查無此交流道";
        else if (steps == null) message = "查無此路線";
        else if (name.isEmpty()) message = "請輸入路線名稱";
        else {
            add(mem.sn, name, steps);
            message = "OK";
        }
        // The message is shown on the page and also passed to prompt() as a JSON string literal,
        // which keeps quotes in it from breaking the script.
        r.html(page("訂閱路線", "<p>" + esc(message) + "</p><script>prompt(" + StubServer.json(message) + ");</script>"));
    }

    // ---- one route ----

    private synchronized Route readable(Request r) {
        // An unknown id and a foreign account both throw instead of answering ERROR.
        Route rt = route(r.get("routeID"));
        if (rt == null) throw new IllegalArgumentException("unknown routeID");
        // An empty account (a push for a route) asks for the route itself, as the speed calls do.
        String account = r.opt("account", "");
        if (!account.isEmpty() && !sees(account, rt)) throw new IllegalArgumentException("not a route of this account");
        return rt;
    }

    private static String roadType(Road road) {
        return road.type.equals("N") ? "F" : road.type.equals("F") ? "H" : "R";
    }

    /** One row per point of the route with the speed of the section that starts there; fusion averages the last 10 minutes. */
    private void speeds(Request r, boolean fusion) throws Exception {
        // Unlike readable, this checks neither account nor token: any known route id answers.
        Route rt = route(r.get("routeID"));
        if (rt == null) {
            r.json(response("ERROR"));
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        List<Object> info = new ArrayList<>();
        // Gives steps.size() + 1 rows. Row i is the start point of step i, and the extra last row
        // is the end point of the last step, with speed -1. For example, 3 steps give rows with
        // sno 0 to 3.
        for (int i = 0; i <= rt.steps.size(); i++) {
            boolean last = i == rt.steps.size();
            Step s = rt.steps.get(last ? i - 1 : i);
            Point p = last ? s.to() : s.from();
            // Fusion rounds the mean of the speeds now, 5 minutes ago and 10 minutes ago: 62, 58
            // and 55 give 175 / 3 = 58.3, which rounds to 58.
            int v = last ? -1 : fusion ? Math.round((m.speed(s, now) + m.speed(s, now.minusMinutes(5)) + m.speed(s, now.minusMinutes(10))) / 3f) : m.speed(s, now);
            info.add(obj("gpsX", p.lon, "gpsY", p.lat, "roadType", roadType(s.road), "roadSpeed", v, "sno", i, "roadName", p.name));
        }
        r.json(obj("time", now.format(Model.SECONDS), "routeName", rt.name, "info", info));
    }

    private void events(Request r) throws Exception {
        Route rt = readable(r);
        LocalDateTime now = LocalDateTime.now();
        Map<Road, List<Event>> byRoad = new HashMap<>();
        List<Object> info = new ArrayList<>();
        for (int i = 0; i < rt.steps.size(); i++) {
            Step s = rt.steps.get(i);
            // Each road's events are fetched once and reused for later steps on the same road;
            // onStep then keeps the events that lie on this step.
            for (Event e : byRoad.computeIfAbsent(s.road, road -> m.events(road, now))) {
                if (Model.onStep(s, e)) info.add(obj("sno", i, "roadName", s.from().name, "event", e.text, "time", e.time, "e_type", e.type));
            }
        }
        r.json(obj("info", info));
    }

    private void signs(Request r) throws Exception {
        Route rt = readable(r);
        LocalDateTime now = LocalDateTime.now();
        List<Object> info = new ArrayList<>();
        for (int i = 0; i < rt.steps.size(); i++) {
            Step s = rt.steps.get(i);
            // Each sign row is read as km in c[0], direction in c[1] and text in c[2]. Every
            // matching sign is stamped with the current minute and type W.
            for (String[] c : m.signs(s.road, now)) {
                if (Model.onStep(s, Double.parseDouble(c[0]), Model.dir(c[1]))) {
                    info.add(obj("sno", i, "roadName", s.from().name, "event", c[2], "time", now.format(Model.MINUTES), "e_type", "W"));
                }
            }
        }
        r.json(obj("info", info));
    }

    private void cameras(Request r) throws Exception {
        Route rt = readable(r);
        List<Object> info = new ArrayList<>();
        for (int i = 0; i < rt.steps.size(); i++) {
            Step s = rt.steps.get(i);
            // Cameras are taken for the step's road and direction, and onStep keeps those that lie
            // within the step.
            for (Camera c : m.cameras(s.road, s.dir)) {
                if (Model.onStep(s, c.km, c.dir)) info.add(obj("sno", i, "roadName", s.from().name, "url", c.url(), "name", c.name, "cctv_id", c.id));
            }
        }
        r.json(obj("info", info));
    }

    // ---- push settings ----

    /** The route for a push setting of the signed-in account, or null after answering why not. */
    private Route pushRoute(Request r) throws Exception {
        // Answers in plain text itself, so callers only return on null. The route may belong to
        // the cht member that the account is bound to.
        String account = owner(r);
        Route rt = route(r.opt("routeID", ""));
        if (account == null) r.text(NOT_SIGNED_IN);
        else if (rt == null || !sees(account, rt)) r.text("ERROR");
        else return rt;
        return null;
    }

    private synchronized void pushTime(Request r) throws Exception {
        Route rt = pushRoute(r);
        if (rt == null) return;
        String time = r.opt("send_time", ""), week = r.opt("send_week", "");
        // send_time needs a two-digit hour from 00:00 to 23:59, so 7:30 fails and 07:30 passes.
        // send_week needs seven 0 or 1 fields joined by semicolons.
        if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d") || !week.matches("[01](;[01]){6}")) {
            r.text("ERROR");
            return;
        }
        rt.sendTime = time;
        rt.sendWeek = week;
        // Setting a time also turns the push on.
        rt.status = "Y";
        // A request without regID keeps the stored one.
        rt.regId = r.opt("regID", rt.regId);
        r.text("OK");
    }

    private synchronized void pushStatus(Request r) throws Exception {
        Route rt = pushRoute(r);
        if (rt == null) return;
        String status = r.opt("status", "");
        // Any status other than Y or N is refused.
        if (!status.equals("Y") && !status.equals("N")) {
            r.text("ERROR");
            return;
        }
        rt.status = status;
        rt.regId = r.opt("regID", rt.regId);
        r.text("OK");
    }

    // ---- the route map page ----

    /** viewmap.jsp?sno=: a subscribed route (by route id) or a travel route (by its id), drawn coloured by speed. */
    private void routeMap(Request r) throws Exception {
        // sno is tried first as a subscribed route id, then as the id of a road of type T, which
        // is drawn forward. A route id wins when both match.
        String sno = r.get("sno");
        Route rt = route(sno);
        Road travel = m.roadById.get(sno);
        List<Step> steps = rt != null ? rt.steps : travel != null && travel.type.equals("T") ? Model.along(travel, 1) : null;
        if (steps == null) {
            r.send(404, "text/html", page("路線圖", "<p>查無此路線</p>"));
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        // The starting values are the extreme latitudes and longitudes, so the first point sets
        // the bounding box.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Step s : steps) {
            for (Point p : List.of(s.from(), s.to())) {
                minLat = Math.min(minLat, p.lat);
                maxLat = Math.max(maxLat, p.lat);
                minLon = Math.min(minLon, p.lon);
                maxLon = Math.max(maxLon, p.lon);
            }
        }
        // The larger span is fitted to 520 px, and the same scale serves both axes. A span under
        // 0.01 degrees counts as 0.01, so a single point does not divide by zero. For example,
        // spans of 0.26 in longitude and 0.13 in latitude give 2000 px per degree.
        double scale = 520 / Math.max(0.01, Math.max(maxLon - minLon, maxLat - minLat));
        StringBuilder svg = new StringBuilder("<svg xmlns='http://www.w3.org/2000/svg' width='600' height='600' style='background:#eee'>");
        StringBuilder rows = new StringBuilder("<table>");
        // One pass over steps.size() + 1 points. Each step draws a line coloured by its current
        // speed and adds a table row; the final end point gets a row with only its name. Every
        // point gets a dot and a label.
        for (int i = 0; i <= steps.size(); i++) {
            Step s = steps.get(Math.min(i, steps.size() - 1));
            Point a = i < steps.size() ? s.from() : s.to();
            // A 40 px margin on the left. y is flipped because SVG y grows downward, so the lowest
            // latitude sits at 560.
            double ax = 40 + (a.lon - minLon) * scale, ay = 560 - (a.lat - minLat) * scale;
            if (i < steps.size()) {
                Point b = s.to();
                int v = m.speed(s, now);
                svg.append(String.format("<line x1='%.0f' y1='%.0f' x2='%.0f' y2='%.0f' stroke='%s' stroke-width='8'/>", ax, ay,
                        40 + (b.lon - minLon) * scale, 560 - (b.lat - minLat) * scale, Pictures.hex(v, s.road.free)));
                rows.append("<tr><td>").append(esc(a.name)).append("</td><td style='color:").append(Pictures.hex(v, s.road.free))
                        .append("'>").append(v).append(" km/h</td></tr>");
            } else {
                rows.append("<tr><td>").append(esc(a.name)).append("</td><td></td></tr>");
            }
            svg.append(String.format("<circle cx='%.0f' cy='%.0f' r='6' fill='#333'/><text x='%.0f' y='%.0f' font-size='14'>%s</text>",
                    ax, ay, ax + 8, ay - 8, esc(a.name)));
        }
        // When rt is null, travel is not null here, because a route was found for sno.
        String title = rt != null ? rt.name : travel.pts.get(0).name + " -> " + travel.pts.get(travel.pts.size() - 1).name;
        r.html(page(title, svg + "</svg>" + rows + "</table><p>" + now.format(Model.SECONDS) + "</p>"));
    }

    static String page(String title, String body) {
        // The title is escaped, but body is inserted as given, so callers escape their own text.
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        // & is replaced first, so the entities added after it are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
