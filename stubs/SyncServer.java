/*
 * Stand-in for the sync server, which cannot be had here: it listens on 127.0.0.1 and answers every
 * request with the material list payload it was given, keeping the last request's headers and body.
 * By hand: java stubs/SyncServer.java payload.json [port]
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SyncServer {
	public volatile Headers lastHeaders;
	public volatile String lastBody;
	private final HttpServer server;

	/** Starts answering with payload on port (0: any free one). */
	public SyncServer(String payload, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			lastHeaders = exchange.getRequestHeaders();
			byte[] answer = payload.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String payload = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		System.out.println("answering at " + new SyncServer(payload, args.length > 1 ? Integer.parseInt(args[1]) : 0).url());
	}
}
