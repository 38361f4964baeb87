/*
 * Resolver stand-in: the ID code service at resolver.example for the private network of
 * stubs/lan/bin/java, run on 10.77.0.1 port 80. /add?ip=..&port=.. issues a new ID code not in use
 * yet, records ip and port under it and answers with the code; /update?ip=..&pin=..&port=.. updates
 * the record of that code, or answers 404 for an unknown code. Each change is printed.
 * Usage: java Resolver.java <address>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Resolver {
	static final Map<String, String> records = new HashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(args[0], 80), 10);
		http.createContext("/add", Resolver::add);
		http.createContext("/update", Resolver::update);
		http.start();
		System.out.println("resolver: listening on " + args[0] + ":80");
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static synchronized void add(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String code;
		do {
			code = String.format("%06d", random.nextInt(1000000));
		} while (records.containsKey(code));
		records.put(code, q.get("ip") + ":" + q.get("port"));
		System.out.println("resolver: added " + code + " -> " + records.get(code));
		reply(ex, 200, code);
	}

	static synchronized void update(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String code = q.get("pin");
		if (code == null || !records.containsKey(code)) {
			reply(ex, 404, "unknown ID code");
			return;
		}
		records.put(code, q.get("ip") + ":" + q.get("port"));
		System.out.println("resolver: updated " + code + " -> " + records.get(code));
		reply(ex, 200, "OK");
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
