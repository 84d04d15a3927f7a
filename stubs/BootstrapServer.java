/*
 * Stand-in for the server that the bootstrap loader finds at its document base; the real one
 * can't be had here. Run as: java stubs/BootstrapServer.java PORT DIR
 *
 * It listens on 127.0.0.1 and answers what AppLoader asks:
 *   GET  /bootstrap?ping      200
 *   HEAD /bootstrap?app=NAME  200 with Class (the Main-Class of DIR/NAME.jar) and Method (main)
 *   GET  /bootstrap?app=NAME  DIR/NAME.jar itself
 * An app with no jar in DIR gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

public class BootstrapServer {

	public static void main(String... args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path dir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bootstrap", exchange -> {
			try {
				answer(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Serving the jars in " + dir.toAbsolutePath().normalize() + " at http://127.0.0.1:" + port + "/");
	}

	private static void answer(HttpExchange exchange, Path dir) throws IOException {
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		System.out.println(exchange.getRequestMethod() + " /bootstrap?" + query);
		if ("ping".equals(query)) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		Path jar = dir.resolve(query.substring(query.indexOf('=') + 1) + ".jar");
		if (!query.startsWith("app=") || !Files.isRegularFile(jar)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		try (JarFile jarFile = new JarFile(jar.toFile())) {
			exchange.getResponseHeaders().set("Class", jarFile.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		exchange.getResponseHeaders().set("Method", "main");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, Files.size(jar));
			Files.copy(jar, exchange.getResponseBody());
		}
	}
}
