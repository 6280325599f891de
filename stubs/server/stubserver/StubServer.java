// Stand-in for the traffic app's web services: every https URL the app calls, on the *.example
// hosts and the travel-time prediction host, answered from the data files in stubs/data and from
// each request. Binds 127.0.0.1:443; stubs/hosts points those names here. JDK only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in server. {@link #main} serves until killed; {@link #start} starts it once per JVM for
 * tests (data from -Dstubserver.data, default stubs/data; key store from the tls folder beside it).
 */
public final class StubServer {
    static final String PASSWORD = "changeit";
    private static boolean started;

    interface Endpoint {
        void handle(Request r) throws Exception;
    }

    final Model model;
    private final Path tls;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    StubServer(Path data) throws IOException {
        model = new Model(data);
        tls = data.toAbsolutePath().getParent().resolve("tls");
        new Freeway(this);
        new Accounts(this);
        new Places(this);
    }

    /**
     * Serves JSON at "host path" (a path ending in "/*": everything below it). A bad request gets
     * {"error": why} with status 200, which the app's parsers take as a failed call.
     */
    void on(String host, String path, Endpoint e) {
        endpoints.put(host + " " + path, e);
    }

    /** Serves a text, image or HTML reply; a bad request gets status 400. */
    void page(String host, String path, Endpoint e) {
        endpoints.put(host + " " + path, r -> {
            try {
                e.handle(r);
            } catch (IllegalArgumentException bad) {
                r.send(400, "text/plain", bad.getMessage());
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : System.getProperty("stubserver.data", "stubs/data"));
        new StubServer(data).listen();
        System.out.println("Stand-in server on https://127.0.0.1:443 with the data of " + data.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; a running instance of it (another class loader or process) is fine. */
    public static synchronized void start() {
        if (started) return;
        initJdkTls();
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/data"));
        try {
            StubServer server = new StubServer(data);
            try {
                server.listen();
            } catch (BindException taken) {
                if (!server.answersOnPort()) throw new IllegalStateException("port 443 is taken by another program", taken);
            }
            started = true;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    /**
     * The JDK's TLS sets up its key-exchange groups once per JVM through the first provider of EC
     * parameters. Under Robolectric that is Conscrypt, which rejects some groups and leaves the
     * JDK's TLS (this server's) broken for the JVM, so it is set up now, with Conscrypt out of the
     * way if it is installed already (a test's @BeforeClass may run before Robolectric installs it).
     */
    private static void initJdkTls() {
        Provider[] providers = Security.getProviders();
        int at = 0;
        while (at < providers.length && !providers[at].getName().equals("Conscrypt")) at++;
        if (at < providers.length) Security.removeProvider("Conscrypt");
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            if (at < providers.length) Security.insertProviderAt(providers[at], at + 1);
        }
    }

    private void listen() throws IOException, java.security.GeneralSecurityException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        char[] password = PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(tls.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE"); // not Conscrypt, Robolectric's default
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        AtomicInteger threads = new AtomicInteger();
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stubserver-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            try (exchange) {
                dispatch(new Request(exchange));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // started from a daemon thread, whose daemon state the dispatcher thread inherits: the server
        // must not keep a test JVM from ending
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether 127.0.0.1:443 completes a TLS handshake with a key of the stand-in CA. */
    private boolean answersOnPort() {
        try (InputStream in = Files.newInputStream(tls.resolve("truststore.p12"))) {
            KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
            trust.load(in, PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, tmf.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"), 443)) {
                socket.startHandshake();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void dispatch(Request r) throws Exception {
        Endpoint e = endpoints.get(r.host + " " + r.path);
        for (String p = r.path; e == null && p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            e = endpoints.get(r.host + " " + p + "/*");
        }
        if (e == null) {
            r.send(404, "text/plain", "no such page: https://" + r.host + r.path);
            return;
        }
        try {
            e.handle(r);
        } catch (IllegalArgumentException bad) {
            r.json(obj("error", bad.getMessage()));
        }
    }

    /** One exchange: its parameters (query and form body merged) and the reply. */
    static final class Request {
        final HttpExchange exchange;
        final String host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        private boolean sent;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = exchange.getRequestURI().getRawPath();
            parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notEncoded) {
                return s;
            }
        }

        String get(String name) {
            String v = params.get(name);
            if (v == null) throw new IllegalArgumentException("missing parameter " + name);
            return v.trim();
        }

        String opt(String name, String otherwise) {
            String v = params.get(name);
            return v == null ? otherwise : v.trim();
        }

        /** The ";"-separated values of a parameter, a trailing ";" ignored. */
        String[] list(String name) {
            String v = params.getOrDefault(name, "");
            if (v.endsWith(";")) v = v.substring(0, v.length() - 1);
            return v.isEmpty() ? new String[0] : v.split(";", -1);
        }

        void json(Object value) throws IOException { send(200, "application/json", StubServer.json(value)); }

        void text(String body) throws IOException { send(200, "text/plain", body); }

        void html(String body) throws IOException { send(200, "text/html", body); }

        void send(int status, String type, String body) throws IOException {
            send(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] body) throws IOException {
            if (sent) return;
            sent = true;
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- JSON out: maps, lists, strings, numbers, booleans; non-ASCII escaped, so any reader charset works ----

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
