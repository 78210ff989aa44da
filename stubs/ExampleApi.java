// Stand-in for the API under test, used by the README example only: a small HTTP server on
// 127.0.0.1 built on the JDK alone. Start it with: java stubs/ExampleApi.java 8080
//   POST /gas/login?user=<name>  starts a session for that user: sets the SESSION cookie and answers {"user":..,"token":..}
//   GET or POST /api/user        answers {"user":..,"token":..,"echo":..} of the cookie's session, with the "token" header
//                                and the request body sent back as "echo"; 401 without a session
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExampleApi {

	private static Map<String, String> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gas/login", ExampleApi::login);
		server.createContext("/api/user", ExampleApi::user);
		server.start();
		System.out.println("ExampleApi listening on http://127.0.0.1:" + port);
	}

	private static void login(HttpExchange exchange) throws java.io.IOException {
		String query = exchange.getRequestURI().getQuery();
		String user = query != null && query.startsWith("user=") ? query.substring(5) : "";
		if (!"POST".equals(exchange.getRequestMethod()) || user.isEmpty()) {
			answer(exchange, 400, "{\"error\":\"POST /gas/login?user=<name>\"}");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
		answer(exchange, 200, "{\"user\":\"" + user + "\",\"token\":\"" + session.substring(0, 8) + "\"}");
	}

	private static void user(HttpExchange exchange) throws java.io.IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String user = null;
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("SESSION"))
					user = sessions.get(pair[1]);
			}
		}
		if (user == null) {
			answer(exchange, 401, "{\"error\":\"not logged in\"}");
			return;
		}
		String token = exchange.getRequestHeaders().getFirst("token");
		String echo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		answer(exchange, 200, "{\"user\":\"" + user + "\",\"token\":\"" + token + "\",\"echo\":\""
				+ echo.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
	}

	private static void answer(HttpExchange exchange, int code, String json) throws java.io.IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
