// Stand-in for the panel's API at api.acme.example:12017, which can't be had here.
// stubs/hosts points that host at this machine. It answers every route the app posts to,
// keeps each body under its route, and answers JSON made from what it kept.
package example.acme;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiStandIn {
	public static final Map<String, List<String>> kept = new ConcurrentHashMap<>();
	public static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("api.acme.example", 12017), 0);
		server.createContext("/api/", exchange -> {
			String route = exchange.getRequestURI().getPath();
			List<String> bodies = kept.computeIfAbsent(route, r -> new CopyOnWriteArrayList<>());
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = ("{\"route\":\"" + route + "\",\"kept\":" + bodies.size() + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}
}
