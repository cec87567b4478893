/*
 * Stand-in for the ad network's server, which cannot be had: a plain HTTP server on 127.0.0.1 at a
 * free port, for the tests and the example only. It answers the publisher check (verify) with a
 * config whose addresses point at itself, serves the ad pages, the app-wall files (its page also as
 * the online app wall), an image, a JSON and a text answer, an icon and an apk, and takes the posted
 * logs. Each request it serves is printed. The files it serves lie beside it; "{base}" in them stands for its own address.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdNetworkServer {
	private static final Map<String, String> TYPES = Map.of("html", "text/html", "js", "application/javascript",
			"css", "text/css", "appcache", "text/cache-manifest", "png", "image/png", "json", "text/json",
			"txt", "text/plain");
	/** The ad pages and the material size that each gives the SDK. */
	private static final Map<String, String> AD_SIZES = Map.of("/ad/banner.html", "320, 50", "/ad/float.html",
			"600, 500", "/ad/full.html", "720, 1280");
	/** How long each answer takes, as over a network; requests are answered one at a time. */
	public static long LATENCY_MS = 50;
	/** How long the apk takes to start, so that a download can be seen running. */
	public static long APK_DELAY_MS = 500;

	private final HttpServer server;
	private final List<String> pubs;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> logs = new CopyOnWriteArrayList<String>();

	public static AdNetworkServer start(String... pubs) throws IOException {
		return new AdNetworkServer(pubs);
	}

	private AdNetworkServer(String... pubs) throws IOException {
		this.pubs = Arrays.asList(pubs);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path) {
		return base() + path;
	}

	/** Method and address of each request served. */
	public List<String> requests() {
		return requests;
	}

	/** The log bodies posted to /log. */
	public List<String> logs() {
		return logs;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		requests.add(request);
		System.out.println("[ad-server] " + request);
		try {
			Thread.sleep(LATENCY_MS);
			if (path.equals("/verify")) {
				String pub = query != null && query.startsWith("pub=") ? query.substring(4) : "";
				if (pubs.contains(pub)) {
					send(exchange, 200, "text/json", file("config.json"));
				} else {
					send(exchange, 403, "text/plain", "unknown pub".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/log")) {
				logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				send(exchange, 200, "text/plain", new byte[0]);
			} else if (AD_SIZES.containsKey(path)) {
				String page = new String(file("ad.html"), StandardCharsets.UTF_8).replace("{size}", AD_SIZES.get(path));
				send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".apk")) {
				Thread.sleep(APK_DELAY_MS);
				send(exchange, 200, "application/vnd.android.package-archive", apk());
			} else {
				String name = path.substring(path.lastIndexOf('/') + 1);
				String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
				if (name.endsWith(".png")) {
					name = "ad.png";
				} else if (name.equals("applist.html")) {
					name = "applist_sdk.html";
				}
				byte[] body = type == null ? null : file(name);
				if (body == null) {
					send(exchange, 404, "text/plain", new byte[0]);
				} else {
					send(exchange, 200, type, body);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private byte[] file(String name) throws IOException {
		InputStream in = AdNetworkServer.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		byte[] data = in.readAllBytes();
		in.close();
		if (name.endsWith(".png")) {
			return data;
		}
		return new String(data, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] apk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(new byte[32 * 1024]);
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
