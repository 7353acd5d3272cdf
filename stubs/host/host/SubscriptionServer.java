/* Stand-in for the maker's newsletter subscription server, which can't be had here: it takes name,
 * email and game as an HTTP form on 127.0.0.1, keeps them, and refuses (400) a request that lacks one. */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SubscriptionServer {
	public final List<Map<String, String>> subscriptions = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;

	public SubscriptionServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					String[] parts = pair.split("=", 2);
					if (parts.length == 2 && !parts[1].isEmpty()) {
						form.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
					}
				}
				boolean complete = form.containsKey("name") && form.containsKey("email") && form.containsKey("game");
				if (complete) {
					subscriptions.add(form);
				}
				exchange.sendResponseHeaders(complete ? 200 : 400, -1);
				exchange.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/subscribe";
	}
}
