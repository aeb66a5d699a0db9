// Stand-in for the weather server (which can't be had here), on 127.0.0.1:
// GET /weather?location=ID&request=current|forecast[&provider=P][&station=S] answers JSON weather
// computed from the location id and the hour, with "Cache-Control: max-age=N" (N = maxAgeSec;
// no header when it is -1); 400 for a missing location or another request kind.
package yo.weather.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.lib.model.weather.WeatherDownloadTask;

public class WeatherServer {
	private static final String[] SKIES = {"clear", "cloudy", "rain"};
	private final HttpServer myServer;
	public volatile int maxAgeSec = 600;
	/** The query of each request answered, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public WeatherServer(int port) throws IOException {
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		myServer.createContext("/weather", this::handle);
		myServer.start();
	}

	/**
	 * Starts a server (port args[0], else a free one) and makes it the weather server the app uses.
	 */
	public static void main(String[] args) throws IOException {
		WeatherDownloadTask.serverUrl = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl();
		System.out.println("weather server at " + WeatherDownloadTask.serverUrl);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	public void stop() {
		myServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String location = query.get("location"), request = query.get("request");
		String body;
		int code = 200;
		if (location == null || !("current".equals(request) || "forecast".equals(request))) {
			code = 400;
			body = "{\"message\":\"location and request=current|forecast are needed\"}";
		} else {
			requests.add(raw);
			long hour = System.currentTimeMillis() / 3600000L;
			String provider = query.containsKey("provider") ? query.get("provider") : "foreca";
			StringBuilder b = new StringBuilder("{\"provider\":{\"id\":\"" + provider + "\"}");
			if ("current".equals(request)) {
				String station = query.containsKey("station") ? query.get("station") : "st" + (seed(location) % 1000);
				b.append(",\"station\":{\"id\":\"").append(station).append("\",\"name\":\"Station ").append(station).append("\"},");
				b.append(weather(location, hour));
			} else {
				b.append(",\"updateTime\":").append(hour * 3600000L).append(",\"intervals\":[");
				for (int i = 0; i < 24; i++) b.append(i == 0 ? "{" : ",{").append(weather(location, hour + i)).append("}");
				b.append("]");
			}
			body = b.append("}").toString();
			if (maxAgeSec != -1) exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSec);
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static int seed(String location) {
		return location.hashCode() & 0x7fffffff;
	}

	/**
	 * Weather of the location at the GMT hour: a base from the id, a daily swing of 5 degrees.
	 */
	private static String weather(String location, long hour) {
		double t = seed(location) % 30 - 5 + 5 * Math.sin(2 * Math.PI * ((hour % 24) - 9) / 24);
		return "\"time\":" + hour * 3600000L + ",\"temperature\":" + Math.round(t * 10) / 10.0
				+ ",\"sky\":\"" + SKIES[(int) ((seed(location) + hour) % SKIES.length)] + "\"";
	}
}
