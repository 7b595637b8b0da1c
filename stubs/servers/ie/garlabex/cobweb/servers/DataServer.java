package ie.garlabex.cobweb.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the COBWEB data server that the app uploads to (asset jsonurl.properties points
 * here, on this machine). It stores each posted body under the file name the request carries:
 * /anon/FILE for nobody, /users/USER/FILE for a signed-in user. /export/... answers JSON about the
 * stored file and keeps that answer under exports/. /login is a plain sign-in stand-in: JSON for a
 * name and password listed in stubs/users.txt, plain text otherwise.
 *
 * Run: java stubs/servers/ie/garlabex/cobweb/servers/DataServer.java [port] [folder]
 */
public class DataServer {

	public static HttpServer start(int port, Path dir, Path users) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dir, users);
			} catch (RuntimeException e) {
				answer(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, Path dir, Path users) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		if (path.equals("/login")) {
			String name = null, password = null;
			for (String pair : new String(body, StandardCharsets.UTF_8).trim().split("&")) {
				String[] kv = pair.split("=", 2);
				String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
				if (kv[0].equals("username")) {
					name = value;
				} else if (kv[0].equals("password")) {
					password = value;
				}
			}
			List<String> lines = Files.readAllLines(users, StandardCharsets.UTF_8);
			if (name != null && lines.contains(name + " " + password)) {
				answer(exchange, 200, "application/json", "{\"user\": \"" + name + "\", \"signedIn\": true}");
			} else {
				answer(exchange, 200, "text/plain", "Sign-in refused");
			}
			return;
		}
		if (path.contains("..") || !(path.startsWith("/anon/") || path.startsWith("/users/") || path.startsWith("/export/"))) {
			answer(exchange, 404, "text/plain", "Not found");
			return;
		}
		if (path.startsWith("/export/")) {
			String stored = path.substring("/export/".length());
			Path file = dir.resolve(stored);
			if (!Files.exists(file)) {
				answer(exchange, 404, "application/json", "{\"error\": \"no such file\", \"file\": \"" + stored + "\"}");
				return;
			}
			String json = "{\"exported\": \"" + stored + "\", \"bytes\": " + Files.size(file) + "}";
			Path export = dir.resolve("exports").resolve(stored + ".json");
			Files.createDirectories(export.getParent());
			Files.write(export, json.getBytes(StandardCharsets.UTF_8));
			answer(exchange, 200, "application/json", json);
			return;
		}
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "text/plain", "POST only");
			return;
		}
		String stored = path.substring(1);
		Path file = dir.resolve(stored);
		Files.createDirectories(file.getParent());
		Files.write(file, body);
		answer(exchange, 200, "application/json", "{\"stored\": \"" + stored + "\", \"bytes\": " + body.length + "}");
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		Path dir = Paths.get(args.length > 1 ? args[1] : "target/dataserver");
		start(port, dir, Paths.get("stubs/users.txt"));
		System.out.println("Data server on port " + port + ", storing in " + dir.toAbsolutePath());
	}
}
