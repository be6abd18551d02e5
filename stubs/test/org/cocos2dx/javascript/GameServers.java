// Stand-in for the game's servers (game.example, api.example and the hosts that their answers
// name), which are not rebuilt: an HTTP server on 127.0.0.1 that the JVM uses as its HTTP proxy,
// so the code's own URLs reach it unchanged. It answers what a run puts in it by host and path
// (the query is ignored), 404 otherwise, and records each request.
package org.cocos2dx.javascript;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServers {
	private final HttpServer server;
	private final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	/** Each request as it came, host, path and query. */
	public final List<URI> requests = new CopyOnWriteArrayList<URI>();

	public GameServers() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			requests.add(URI.create("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
			byte[] body = answers.get(host + uri.getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void answer(String host, String path, byte[] body) {
		answers.put(host + path, body);
	}

	public void answer(String host, String path, String body) {
		answer(host, path, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests made to one host and path. */
	public List<URI> requestsTo(String host, String path) {
		List<URI> found = new ArrayList<URI>();
		for (URI uri : requests)
			if (uri.getHost().equals(host) && uri.getPath().equals(path))
				found.add(uri);
		return found;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
