// Stand-in for the landscape server (which can't be had here), on 127.0.0.1:
// GET /landscape/SHORT_ID answers the photo landscape as a landscape file (.yla: a zip of manifest.json
// and photo.jpg), GET /landscape/SHORT_ID/thumb.jpg its thumbnail; name and picture are computed from the short id.
package yo.landscape.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeServer {
	private final HttpServer myServer;

	public PhotoLandscapeServer(int port) throws IOException {
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		myServer.createContext("/landscape/", this::handle);
		myServer.start();
	}

	/**
	 * Starts the server on a free port and points the app's LandscapeServer.address at it.
	 */
	public static void main(String[] args) throws IOException {
		PhotoLandscapeServer server = new PhotoLandscapeServer(0);
		LandscapeServer.address = server.getUrl();
		System.out.println("landscape server at " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + myServer.getAddress().getPort();
	}

	public void stop() {
		myServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/landscape/".length()).split("/");
		String shortId = path[0];
		byte[] body;
		String type;
		if (path.length == 2 && path[1].equals("thumb.jpg")) {
			body = picture(shortId, 128);
			type = "image/jpeg";
		} else if (path.length == 1 && !shortId.isEmpty()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("manifest.json"));
				zip.write(("{\"name\":\"Photo " + shortId + "\"}").getBytes("UTF-8"));
				zip.putNextEntry(new ZipEntry("photo.jpg"));
				zip.write(picture(shortId, 512));
			}
			body = bytes.toByteArray();
			type = "application/zip";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * A sky over a ground, both coloured from the short id.
	 */
	private static byte[] picture(String shortId, int size) throws IOException {
		int hash = shortId.hashCode();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x80 | hash & 0x7f, 0xa0 | hash >> 8 & 0x5f, 0xff));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(hash >> 16 & 0x7f, 0x60 | hash >> 24 & 0x7f, 0x20));
		g.fillRect(0, size * 2 / 3, size, size / 3);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}
}
