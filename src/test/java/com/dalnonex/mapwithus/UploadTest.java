/*
 * Sends one file through DataStorage.uploadDataComponent to an in-process server, then checks the
 * multipart body and Cookie header that arrived. upload builds a fresh DataStorage for the URL,
 * sets cookies and queues the file as zone/1, renaming it when asked. It then waits on the main
 * looper for the Handler's fileId. The server keeps the last body and cookie in fields, which each
 * test reads after upload returns.
 */
package com.dalnonex.mapwithus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploads through DataStorage.uploadDataComponent to a local server that keeps what it got. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private HttpServer server;
	private String body;
	private String cookie;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/upload", exchange -> {
			// ISO-8859-1 maps each byte to one char, so the body can be searched as text.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] answer = "file-42".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String upload(String url, String fileName, String fileType, String newName) throws Exception {
		File file = new File(MwuApp.getInstance().getCacheDir(), fileName);
		Files.write(file.toPath(), "content-of-the-file".getBytes(StandardCharsets.UTF_8));
		DataStorage storage = new DataStorage(url);
		storage.setCookies("session=abc");
		storage.addDataComponent("zone", "1", file, fileType);
		if (newName != null) {
			storage.renameDataComponent("zone", "1", newName);
		}
		final String[] answer = new String[1];
		storage.uploadDataComponent("zone", "1", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.getData().getString("fileId");
			}
		});
		// Waits up to about 10 s. The result stays null if no message arrives.
		for (int i = 0; i < 1000 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer[0];
	}

	private String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/upload";
	}

	@Test
	public void photoIsPostedWithItsImageTypeAndCookies() throws Exception {
		// The title part carries the file name. The datafile part carries that name plus a type
		// taken from the extension: .PNG in capitals still gives image/png.
		assertEquals("file-42", upload(url(), "map.PNG", "P", null));
		assertEquals("session=abc", cookie);
		assertTrue(body.contains("name=\"title\"") && body.contains("\r\n\r\nmap.PNG\r\n"));
		assertTrue(body.contains("name=\"datafile\"; filename=\"map.PNG\"\r\nContent-Type: image/png"));
		assertTrue(body.contains("content-of-the-file"));
	}

	@Test
	public void otherFileIsPostedUnderItsNewNameWithTheDefaultType() throws Exception {
		// After a rename, the title is the new name but the datafile part keeps the name on disk.
		// Type F gets application/octet-stream.
		assertEquals("file-42", upload(url(), "notes.txt", "F", "report.txt"));
		assertTrue(body.contains("\r\n\r\nreport.txt\r\n"));
		assertTrue(body.contains("filename=\"notes.txt\"\r\nContent-Type: application/octet-stream"));
	}

	@Test
	public void photoWithAnUnlistedExtensionIsPostedWithTheDefaultType() throws Exception {
		// Type P alone does not set an image type: an extension outside the known ones, like
		// .webp, gets the default type.
		assertEquals("file-42", upload(url(), "scan.webp", "P", null));
		assertTrue(body.contains("filename=\"scan.webp\"\r\nContent-Type: application/octet-stream"));
		assertTrue(body.contains("content-of-the-file"));
	}

	@Test
	public void unreachableServerGivesAnError() throws Exception {
		// With the server stopped, the Handler still gets a message, whose fileId is "error;"
		// followed by a message.
		server.stop(0);
		assertEquals("error;Could not upload file.", upload(url(), "map.jpg", "P", null));
	}
}
