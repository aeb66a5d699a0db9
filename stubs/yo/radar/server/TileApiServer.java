// Stand-in for the radar tile API (a server that can't be had here), on 127.0.0.1:
// POST authorize/token?user=&password= gives a bearer token for the configured user and password;
// GET api/v1/capabilities lists images 1, 5 and 10 with times around now (6 before, 6 after, or as set);
// GET api/v1/image/tile/{z}/{x}/{y}/{time}/{id} draws a PNG from z/x/y and time.
// Without a valid token it answers 401; for a time it never listed, 400; to all while down, 503.
package yo.radar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import yo.radar.tile.TileConfig;

public class TileApiServer {
    public final String user;
    public final String password;
    /** Seconds a new token stays valid. */
    public long expiresIn = 3600;
    /** While set, every request fails with 503. */
    public volatile boolean down;
    /** Times listed on each side of the current one. */
    public int around = 6;
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Set<String> listedTimes = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public TileApiServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = start(this::handle);
    }

    /**
     * Starts a server for user "demo", password "demo" and makes it the radar API the app uses
     * when the intent names none.
     */
    public static void main(String[] args) throws IOException {
        TileConfig.defaultBaseUrl = new TileApiServer("demo", "demo").getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (down) {
            send(exchange, 503, "text/plain", "down".getBytes());
        } else if (path.equals("/authorize/token") && exchange.getRequestMethod().equals("POST")) {
            if (!user.equals(query.get("user")) || !password.equals(query.get("password"))) {
                send(exchange, 401, "text/plain", "wrong user or password".getBytes());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokenExpiry.put(token, System.currentTimeMillis() + expiresIn * 1000);
            send(exchange, 200, "application/json", ("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + "}").getBytes());
        } else {
            handleApi(exchange, path);
        }
    }

    private void handleApi(HttpExchange exchange, String path) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth == null ? null : tokenExpiry.get(auth.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 401, "text/plain", "no valid token".getBytes());
        } else if (path.equals("/api/v1/capabilities")) {
            send(exchange, 200, "application/json", capabilities().getBytes());
        } else if (path.startsWith("/api/v1/image/tile/") && path.split("/").length == 10) {
            String[] p = path.split("/");
            if (!listedTimes.contains(p[9] + "/" + p[8])) {
                send(exchange, 400, "text/plain", ("no time " + p[8] + " for image " + p[9]).getBytes());
                return;
            }
            long seed = (Long.parseLong(p[5]) * 31 + Long.parseLong(p[6])) * 31 + Long.parseLong(p[7]);
            send(exchange, 200, "image/png", png(256, seed, p[8].hashCode()));
        } else {
            send(exchange, 404, "text/plain", path.getBytes());
        }
    }

    /**
     * Images 5 and 10 (radar) step 10 minutes, image 1 (forecast) an hour; the current time is
     * the last step not after now.
     */
    private String capabilities() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder json = new StringBuilder("{\"images\":[");
        for (int id : new int[] {1, 5, 10}) {
            long step = (id == 1 ? 60 : 10) * 60000L;
            long current = System.currentTimeMillis() / step * step;
            json.append(id == 1 ? "" : ",").append("{\"id\":").append(id)
                    .append(",\"extent\":{\"minZoom\":3,\"maxZoom\":9},\"times\":{\"current\":").append(around).append(",\"available\":[");
            for (int i = -around; i <= around; i++) {
                String time = format.format(new Date(current + i * step));
                listedTimes.add(id + "/" + time);
                json.append(i == -around ? "\"" : ",\"").append(time).append('"');
            }
            json.append("]}}");
        }
        return json.append("]}").toString();
    }

    static HttpServer start(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A transparent square with green rain cells placed from the seed; they drift east with time.
     */
    static byte[] png(int size, long seed, long time) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Random random = new Random(seed);
        for (int i = 0; i < 6; i++) {
            int r = size / 16 + random.nextInt(size / 6);
            int x = (int) Math.floorMod(random.nextInt(size) + time, (long) size);
            g.setColor(new Color(0, 128 + random.nextInt(128), 0, 200));
            g.fillOval(x - r, random.nextInt(size) - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
