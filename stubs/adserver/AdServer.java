/*
 * Stand-in for the Obderen ad, AppWall, tracking and install servers, which are not rebuilt here.
 * It listens on localhost (port 8765 unless one is given), prints each request it gets and
 * answers from its parameters:
 *   GET  /v2/getAds.jsp, /wall/v2/getAds.jsp  an HTML ad or wall of offers for the siteId and ad type
 *   GET  /v2/getAds, /wall/v2/getAds          the same as JSON when Accept asks for JSON, else XML
 *   POST /v2/user/data, /v2/user/event, /install  the form fields are printed; the answer is OK
 * A siteId that is missing or 0 gets an empty answer: no ads for an unknown site.
 *
 * Run: java stubs/adserver/AdServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("Ad server stand-in listening on http://localhost:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		System.out.println(method + " " + path + " " + params);

		String contentType = "text/plain";
		String body;
		boolean wall = path.startsWith("/wall/");
		String siteId = params.getOrDefault("siteId", "0");
		String adTypeId = params.getOrDefault("adTypeId", "");
		boolean knownSite = !siteId.equals("0") && !siteId.isEmpty();
		if (method.equals("GET") && path.endsWith("/v2/getAds.jsp")) {
			contentType = "text/html";
			body = knownSite ? html(wall, siteId, adTypeId) : "";
		} else if (method.equals("GET") && path.endsWith("/v2/getAds")) {
			String accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean json = accept != null && accept.contains("json");
			contentType = json ? "application/json" : "text/xml";
			body = !knownSite ? "" : json ? json(siteId, adTypeId) : xml(siteId, adTypeId);
		} else if (method.equals("POST")
				&& (path.equals("/v2/user/data") || path.equals("/v2/user/event") || path.equals("/install"))) {
			body = "OK";
		} else {
			send(exchange, 404, contentType, "Not found");
			return;
		}
		send(exchange, 200, contentType, body);
	}

	private static String html(boolean wall, String siteId, String adTypeId) {
		String title = wall ? "Offers for site " + siteId : "Ad for site " + siteId + ", ad type " + adTypeId;
		return "<html><body><h1>" + title + "</h1>"
				+ "<p><a href=\"market://details?id=com.example.game\">Get the game on Play</a></p>"
				+ "<p><a href=\"http://shop.example/offer\">Visit the shop</a></p>"
				+ "</body></html>";
	}

	private static String json(String siteId, String adTypeId) {
		return "{\"siteId\":\"" + siteId + "\",\"adTypeId\":\"" + adTypeId + "\","
				+ "\"clickUrl\":\"market://details?id=com.example.game\",\"webUrl\":\"http://shop.example/offer\"}";
	}

	private static String xml(String siteId, String adTypeId) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads><ad siteId=\"" + siteId + "\" adTypeId=\""
				+ adTypeId + "\"><clickUrl>market://details?id=com.example.game</clickUrl>"
				+ "<webUrl>http://shop.example/offer</webUrl></ad></ads>";
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return params;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
