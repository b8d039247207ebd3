// Stand-in for the product's update server (see the class comment).
package com.ixberio.stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the product's update server, which the auto updater (GoGetUpdater) asks for its
 * version file (versionrf.txt) and APK (RoomFinder.apk): an HTTP server on 127.0.0.1 that answers
 * a GET with the file of its folder at the request's path (beta/ builds in the beta sub-folder)
 * and 404 for anything else. Point the setting rd4_update_url at url().
 * Run alone: UpdateServer &lt;folder&gt; [port].
 */
public class UpdateServer {

	private final Path _folder;
	private final HttpServer _server;

	public UpdateServer(File folder, int port) throws IOException {
		_folder = folder.getCanonicalFile().toPath();
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::serve);
		_server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Path file = _folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(_folder) && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("update server: " + server.url());
	}
}
