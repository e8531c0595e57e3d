/*
 * Stand-in for the upload server behind the app's upload_url, which can't be had here. A
 * single-file program on the JDK's HTTP server: java stubs/UploadServer.java [port] [folder]
 * (port 8080 and folder "uploads" by default). A multipart POST to /upload has its "datafile" part
 * stored in the folder under the "title" part, and is answered with a new id for that file; a
 * POST with no datafile part is answered with "error;...".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path folder = Path.of(args.length > 1 ? args[1] : "uploads");
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/upload", exchange -> answer(exchange, store(exchange, folder)));
		server.start();
		System.out.println("Upload stand-in on http://localhost:" + port + "/upload, storing in " + folder.toAbsolutePath());
	}

	private static String store(HttpExchange exchange, Path folder) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(exchange.getRequestMethod()) || contentType == null || !contentType.contains("boundary=")) {
			return "error;Not a multipart POST.";
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String title = null;
		String data = null;
		for (String part : body.split("--" + boundary)) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4, part.length() - 2);
			if (headers.contains("name=\"title\"")) {
				title = content;
			} else if (headers.contains("name=\"datafile\"")) {
				data = content;
			}
		}
		if (title == null || data == null) {
			return "error;No file received.";
		}
		Files.write(folder.resolve(title), data.getBytes(StandardCharsets.ISO_8859_1));
		String id = Integer.toString(lastId.incrementAndGet());
		System.out.println("Stored " + title + " as file " + id);
		return id;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
