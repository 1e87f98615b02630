/*
 * Stand-in league server, for local runs and tests only; not part of the game.
 * A plain HTTP server on the loopback address, port 18080 by default (text item 4 of file p is
 * "http://localhost:18080/"; the first argument may give another port). It takes
 * POST <base>services/hybrid/<method>, reads the body's writeUTF fields until the end, prints one
 * line per request to stdout, keeps the requests in REQUESTS, and answers 200 with an empty body
 * (LeagueClient.run() opens the answer and reads nothing from it).
 * Run: java -cp <classes> LeagueServer [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LeagueServer {

	/** One entry per request: the method name, then the body's fields in order. */
	public static final List<List<String>> REQUESTS = Collections.synchronizedList(new ArrayList<List<String>>());

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/hybrid/", exchange -> {
			List<String> request = new ArrayList<String>();
			String path = exchange.getRequestURI().getPath();
			request.add(path.substring(path.lastIndexOf('/') + 1));
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			try {
				while (true) {
					request.add(in.readUTF());
				}
			} catch (EOFException e) {
			}
			REQUESTS.add(request);
			System.out.println(exchange.getRequestMethod() + " " + request);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}
}
