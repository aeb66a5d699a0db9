// Stand-in for the NWS nowCOAST map export (a server that can't be had here), on 127.0.0.1:
// GET .../MapServer/export?bbox=minX,minY,maxX,maxY&size=W,H&time=start,end&... draws a PNG of
// that size from the bbox and the start time; 400 when bbox, size or time is missing.
package yo.radar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

import yo.radar.tile.utils.WeatherServiceUtils;

public class NwsExportServer {
    private final HttpServer server;

    public NwsExportServer() throws IOException {
        server = TileApiServer.start(this::handle);
    }

    /**
     * Starts a server and makes it the NWS host the app uses.
     */
    public static void main(String[] args) throws IOException {
        WeatherServiceUtils.nwsHost = new NwsExportServer().getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = TileApiServer.query(exchange);
        String bbox = query.get("bbox"), size = query.get("size"), time = query.get("time");
        if (!exchange.getRequestURI().getPath().endsWith("/MapServer/export") || bbox == null || size == null || time == null) {
            TileApiServer.send(exchange, 400, "text/plain", "bbox, size and time are needed".getBytes());
            return;
        }
        long start = Long.parseLong(time.split(",")[0]);
        TileApiServer.send(exchange, 200, "image/png", TileApiServer.png(Integer.parseInt(size.split(",")[0]), bbox.hashCode(), start / 60000));
    }
}
