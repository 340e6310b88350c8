package com.obderen.sdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' HTTP server on the port that the test settings name. It records each request and
 * answers with the body set for its path, or "OK".
 */
class LocalServer implements AutoCloseable {

	static class Request {
		String method;
		String path;
		String userAgent;
		final Map<String, String> params = new LinkedHashMap<String, String>();
	}

	final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 8765 must match the URLs in the test settings, so only one LocalServer can be open
		// at a time. Backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getPath();
			request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			// Query first, then body, so a name in both keeps the body's value.
			for (String encoded : new String[] { query, body }) {
				if (encoded != null) {
					for (NameValuePair pair : URLEncodedUtils.parse(encoded, StandardCharsets.UTF_8)) {
						request.params.put(pair.getName(), pair.getValue());
					}
				}
			}
			// Queued before the answer is sent, so the request is already recorded when the client
			// gets its response.
			requests.add(request);
			byte[] answer = answers.getOrDefault(request.path, "OK").getBytes(StandardCharsets.UTF_8);
			// -1 tells HttpServer there is no body. 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/**
	 * The next request to the path, waiting up to 10 seconds while the main looper runs. Requests
	 * to other paths, such as background refreshes left by an earlier test, are passed over.
	 */
	Request next(String path) throws InterruptedException {
		// 200 polls of 50 ms make the 10 seconds. Idling the main looper runs work the SDK posts
		// to it.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Request request = requests.poll(50, TimeUnit.MILLISECONDS);
			// Requests to other paths are taken off the queue and dropped.
			if (request != null && request.path.equals(path)) {
				return request;
			}
		}
		fail("no request reached " + path);
		return null;
	}

	/** Lets background work run for half a second. */
	static void pause() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/**
	 * Drains the whole queue, so requests to other paths are discarded too.
	 */
	void assertNoRequest(String path) throws InterruptedException {
		pause();
		for (Request request; (request = requests.poll()) != null;) {
			assertNotEquals("unexpected request", path, request.path);
		}
	}

	/** Waits up to 10 seconds for the condition while the main looper runs. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// If the condition never holds, this returns quietly after 10 seconds. The caller must
		// assert afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Stops once the requests still under way have arrived, so that none reaches the next test. */
	@Override
	public void close() throws InterruptedException {
		pause();
		// Stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
