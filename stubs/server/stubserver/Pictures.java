// Stand-in for the traffic services' pictures: freeway maps coloured by speed (PNG), camera
// snapshots (JPEG) and camera streams (MJPEG), plain drawings of stubs/data (shapes only, so no
// fonts are needed). Part of the stand-in server (see StubServer).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Random;

import javax.imageio.ImageIO;

import stubserver.Model.Camera;
import stubserver.Model.Point;
import stubserver.Model.Road;

final class Pictures {
    private static final Color[] BANDS = {new Color(0xc6, 0x28, 0x28), new Color(0xef, 0x6c, 0x00), new Color(0xf9, 0xa8, 0x25), new Color(0x2e, 0x7d, 0x32)};

    /** Red, orange, yellow or green by the share of the free speed. */
    static Color color(int speed, int free) {
        double ratio = (double) speed / free;
        return BANDS[ratio < 0.4 ? 0 : ratio < 0.6 ? 1 : ratio < 0.8 ? 2 : 3];
    }

    static String hex(int speed, int free) {
        return String.format("#%06x", color(speed, free).getRGB() & 0xffffff);
    }

    /** The freeway overview of region n, c or s, over the box {north, west, south, east} that the app's map states (TouchImageView). */
    static byte[] overview(Model m, char region, int zoom, LocalDateTime t) throws IOException {
        double[] box = region == 'n' ? new double[] {25.30, 120.70, 24.40, 122.00}
                : region == 'c' ? new double[] {24.50, 120.10, 23.40, 121.10} : new double[] {23.50, 119.90, 22.40, 120.80};
        return map(m, box, 160 * zoom, 't', t);
    }

    /**
     * The freeways inside box {north, west, south, east}, each direction a line beside the other:
     * kind 't' coloured by speed at t, 'f' as when free, 's' plain.
     */
    static byte[] map(Model m, double[] box, int width, char kind, LocalDateTime t) throws IOException {
        double k = Math.cos(Math.toRadians((box[0] + box[2]) / 2));
        double scale = width / ((box[3] - box[1]) * k);
        int height = (int) Math.min(2 * width, Math.max(60, (box[0] - box[2]) * scale));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xf4, 0xf1, 0xea));
        g.fillRect(0, 0, width, height);
        g.setStroke(new BasicStroke(Math.max(3, width / 160f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Road r : m.freeways) {
            for (int s = 0; s < r.pts.size() - 1; s++) {
                Point a = r.pts.get(s), b = r.pts.get(s + 1);
                if (Math.max(a.lat, b.lat) < box[2] || Math.min(a.lat, b.lat) > box[0] || Math.max(a.lon, b.lon) < box[1] || Math.min(a.lon, b.lon) > box[3]) continue;
                double ax = (a.lon - box[1]) * k * scale, ay = (box[0] - a.lat) * scale, bx = (b.lon - box[1]) * k * scale, by = (box[0] - b.lat) * scale;
                double len = Math.max(1, Math.hypot(bx - ax, by - ay)), ox = (by - ay) / len * width / 150, oy = -(bx - ax) / len * width / 150;
                for (int dir = 1; dir >= -1; dir -= 2) {
                    g.setColor(kind == 's' ? Color.GRAY : kind == 'f' ? BANDS[3] : color(m.speed(r, s, dir, t), r.free));
                    g.drawLine((int) (ax + dir * ox), (int) (ay + dir * oy), (int) (bx + dir * ox), (int) (by + dir * oy));
                }
            }
        }
        g.setColor(Color.DARK_GRAY);
        for (Road r : m.freeways) {
            for (Point p : r.pts) {
                int x = (int) ((p.lon - box[1]) * k * scale), y = (int) ((box[0] - p.lat) * scale);
                g.fillOval(x - 3, y - 3, 7, 7);
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    /** A camera frame: the road with as many cars as its speed at t leaves room for, moving with the frame, and the time. */
    static byte[] camera(Model m, Camera c, LocalDateTime t, int frame) throws IOException {
        int seg = Math.max(0, c.road.section(c.km));
        int v = m.speed(c.road, seg, c.dir == 0 ? 1 : c.dir, t);
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hour = t.getHour();
        boolean night = hour < 6 || hour >= 19;
        g.setColor(night ? new Color(0x1a, 0x23, 0x3a) : new Color(0x9c, 0xc8, 0xe8));
        g.fillRect(0, 0, 320, 240);
        g.setColor(night ? new Color(0x20, 0x30, 0x20) : new Color(0x6a, 0x9a, 0x5a));
        g.fillRect(0, 80, 320, 160);
        g.setColor(new Color(0x55, 0x55, 0x5a));
        g.fillPolygon(new int[] {140, 180, 310, 10}, new int[] {80, 80, 240, 240}, 4);
        g.setColor(Color.WHITE);
        int moved = frame * Math.max(1, v / 10);
        for (int y = 80 + moved % 20; y < 240; y += 20) {
            for (int lane = -1; lane <= 1; lane += 2) {
                int x = 160 + lane * (10 + (y - 80) * 50 / 160);
                g.fillRect(x - 1, y, 2 + (y - 80) / 60, 6 + (y - 80) / 20);
            }
        }
        int cars = 2 + (int) Math.round(Math.max(0, 1 - (double) v / c.road.free) * 12);
        Random random = new Random(c.id);
        for (int i = 0; i < cars; i++) {
            int lane = random.nextInt(3) - 1;
            double depth = ((random.nextInt(160) + moved * (0.5 + lane * 0.1)) % 160) / 160.0;
            int y = 80 + (int) (depth * 150), size = 6 + (int) (depth * 26);
            int x = 160 + lane * (int) (20 + depth * 100) - size / 2;
            g.setColor(night ? new Color(0xff, 0xee, 0xaa) : Color.getHSBColor(random.nextFloat(), 0.6f, 0.8f));
            g.fillRect(x, y, size, size * 2 / 3);
        }
        g.setColor(Color.WHITE);
        digits(g, 8, 8, String.format("%02d:%02d:%02d", hour, t.getMinute(), t.getSecond()));
        digits(g, 250, 8, String.format("%3d", v));
        g.dispose();
        return encode(img, "jpg");
    }

    /** Seven-segment digits (and ":"), 10 px wide each. */
    private static void digits(Graphics2D g, int x, int y, String text) {
        int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        for (char ch : text.toCharArray()) {
            if (ch == ':') {
                g.fillRect(x + 1, y + 3, 2, 2);
                g.fillRect(x + 1, y + 9, 2, 2);
                x += 5;
                continue;
            }
            int mask = Character.isDigit(ch) ? masks[ch - '0'] : 0;
            int[][] seg = {{1, 0, 6, 2}, {7, 1, 2, 6}, {7, 7, 2, 6}, {1, 12, 6, 2}, {0, 7, 2, 6}, {0, 1, 2, 6}, {1, 6, 6, 2}};
            for (int i = 0; i < 7; i++) if ((mask >> i & 1) == 1) g.fillRect(x + seg[i][0], y + seg[i][1], seg[i][2], seg[i][3]);
            x += 11;
        }
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A camera's MJPEG stream: two frames a second for ten minutes, or until the client goes. */
    static void stream(Model m, Camera c, HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int frame = 0; frame < 1200; frame++) {
                byte[] jpeg = camera(m, c, LocalDateTime.now(), frame);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        }
    }
}
