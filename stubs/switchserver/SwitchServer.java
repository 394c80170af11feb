/*
 * Replacement for the trial-switch server that asset ser.obj points at: it listens at that
 * URL's port and path and answers each POST with the switch value it was started with.
 * Run from the project's folder: java stubs/switchserver/SwitchServer.java [value, "1" when none]
 */
package switchserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SwitchServer {
	public static HttpServer start(String value) throws IOException {
		URI url = URI.create(Files.readString(Path.of("src/main/assets/ser.obj")).trim());
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			byte[] body = value.getBytes(StandardCharsets.UTF_8);
			boolean post = "POST".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(post ? 200 : 405, post && body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (post) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String value = args.length > 0 ? args[0] : "1";
		start(value);
		System.out.println("Trial switch \"" + value + "\" served at the URL in src/main/assets/ser.obj");
	}
}
