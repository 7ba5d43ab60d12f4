// Stand-in for the app's content server: a small HTTP server on 127.0.0.1 that serves the files in
// stubs/content (config, news, share links, the data file, about page, quiz and news images).
// A path under /mirror/ serves the same files, as the second data server would.
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ContentServer {
	public static final int PORT = 8089;

	public static HttpServer start(final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/mirror/", "/");
			File file = new File(root, path);
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/content"));
		System.out.println("content server on http://127.0.0.1:" + PORT + "/");
	}
}
