package ie.garlabex.cobweb.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the geocoder (nominatim.openstreetmap.org) and the tile servers
 * (a|b|c.tile.openstreetmap.org) that SearchMapActivity and osmdroid call on port 80; stubs/hosts
 * points those names at this machine. /search?q=... answers a JSON array of lat, lon and
 * display_name for the places in stubs/places.txt whose names contain the query; /Z/X/Y.png
 * answers a plain placeholder tile, and every tile served is counted.
 *
 * Run (as root, for port 80): java stubs/servers/ie/garlabex/cobweb/servers/MapServer.java [port]
 */
public class MapServer {

	private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	/** How many tiles this server has served. */
	public static volatile int tilesServed;

	public static HttpServer start(int port, Path places) throws IOException {
		final byte[] tile = plainTile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/search")) {
				String query = "";
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : raw == null ? new String[0] : raw.split("&")) {
					if (pair.startsWith("q=")) {
						query = URLDecoder.decode(pair.substring(2), "UTF-8");
					}
				}
				send(exchange, 200, "application/json", search(places, query).getBytes(StandardCharsets.UTF_8));
			} else if (TILE.matcher(path).matches()) {
				tilesServed++;
				send(exchange, 200, "image/png", tile);
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	static String search(Path places, String query) throws IOException {
		StringBuilder sb = new StringBuilder("[");
		String q = query.trim().toLowerCase(Locale.ROOT);
		for (String line : Files.readAllLines(places, StandardCharsets.UTF_8)) {
			String[] f = line.split(";", 3);
			if (f.length == 3 && q.length() > 0 && f[2].toLowerCase(Locale.ROOT).contains(q)) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				// Each result carries only lat, lon and display_name, whereas Nominatim's results
				// also carry fields such as place_id and boundingbox.
				sb.append("{\"lat\":\"").append(f[0]).append("\",\"lon\":\"").append(f[1])
						.append("\",\"display_name\":\"").append(f[2].replace("\"", "\\\"")).append("\"}");
			}
		}
		return sb.append(']').toString();
	}

	/** A 256x256 light grey tile with a darker border, so tiles show as a grid. */
	static byte[] plainTile() throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				image.setRGB(x, y, x == 0 || y == 0 ? 0xA0A0A0 : 0xE8E8E8);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, Paths.get("stubs/places.txt"));
		System.out.println("Geocoder and tile server on port " + port);
	}
}
