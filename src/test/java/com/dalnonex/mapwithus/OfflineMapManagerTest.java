/*
 * Drives OfflineMapManager against Robolectric's external storage and an in-process HTTP tile
 * server. Each test gets a fresh server and fresh storage stats in setup, and reaches the manager
 * through getInstance. Tests then assert on files under /mwu/offline_maps/, or on the Bundles a
 * caching run sends to a main-looper Handler. The static MwuApp flags steer the manager (download
 * on the go, forced stop), so setup and teardown reset them.
 */
package com.dalnonex.mapwithus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * OfflineMapManager keeps its cache folder from its first instance, so every test mounts the same
 * external storage. Tiles come from a local server whose port gives each test its own cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapManagerTest {

	/**
	 * Read only on the first setup; every later test mounts this same directory again.
	 */
	private static File external;
	private OfflineMapManager manager;
	private HttpServer server;
	/**
	 * The z/y/x paths the server was asked for. The server thread appends to the list, hence the
	 * synchronized block.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * The one z/y/x path the server answers with 404. Any other path is served with status 200.
	 */
	private String refused = "";

	@Before
	public void mountStorageAndStartTileServer() throws IOException {
		if (external == null) {
			external = Environment.getExternalStorageDirectory();
		}
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs counts 4096-byte blocks, so 2560 blocks give a 10 MB total and 2561 free
		// blocks 10.00390625 MB. storageFiguresAreInMegabytes relies on these figures.
		ShadowStatFs.registerStats(external, 2560, 2561, 2561);
		manager = OfflineMapManager.getInstance();
		MwuApp.isCacheOnTheGoEnabled = false;

		// Port 0 takes any free port. That port then names this test's cache folder through
		// serverDir.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/tiles.org/MapServer/tile/", exchange -> {
			// What follows the context path is z/y/x, for example 5/10/20. The body is "tile
			// 5/10/20", so a test can tell which tile it got.
			String zyx = exchange.getRequestURI().getPath().substring("/tiles.org/MapServer/tile/".length());
			synchronized (requests) {
				requests.add(zyx);
			}
			byte[] tile = ("tile " + zyx).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(zyx.equals(refused) ? 404 : 200, tile.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tile);
			}
		});
		server.start();
	}

	@After
	public void stopTileServer() {
		server.stop(0);
		// forceStopCaching is static, so leaving it set would cut short caching in later tests.
		MwuApp.forceStopCaching = false;
	}

	private String serverDir() {
		return "localhost:" + server.getAddress().getPort() + "/tiles.org";
	}

	private File cached(int z, int y, int x) {
		// The expected cache path is the offline folder, then host:port/tiles.org, then z/y/x. The
		// URL's MapServer/tile segment does not appear in it.
		return new File(external, "/mwu/offline_maps/" + serverDir() + "/" + z + "/" + y + "/" + x);
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream tile = in) {
			return new String(tile.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private InputStream getTile(int z, int y, int x) {
		// Passes the server folder, the tile path /z/y/x, its folder /z/y/ and its file name x as
		// separate strings, then the full download URL.
		return manager.getTile(serverDir(), "/" + z + "/" + y + "/" + x, "/" + z + "/" + y + "/", "" + x,
				"http://" + serverDir() + "/MapServer/tile/" + z + "/" + y + "/" + x);
	}

	private List<Bundle> cacheView(int viewportWidth, int viewportHeight) throws InterruptedException {
		final List<Bundle> messages = new ArrayList<Bundle>();
		manager.calculateCacheURLs("http://" + serverDir() + "/MapServer/tile/${z}/${y}/${x}",
				0, 0, 0, 0, viewportWidth, viewportHeight, 256, 256, 2, 2,
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						messages.add(msg.getData());
					}
				});
		// Polls up to 1000 times at 10 ms, about 10 s, running queued main-looper messages each
		// round. It stops once the last Bundle has isFinished set.
		for (int i = 0; i < 1000 && (messages.isEmpty() || !messages.get(messages.size() - 1).getBoolean("isFinished")); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return messages;
	}

	@Test
	public void storedTileIsServed() throws IOException {
		File tile = new File(external, "/mwu/offline_maps/stored/MapServer/tile/3/2/1");
		tile.getParentFile().mkdirs();
		Files.write(tile.toPath(), "stored tile".getBytes(StandardCharsets.UTF_8));
		// The path is relative to the offline folder. A tile that has no file there gives null.
		assertEquals("stored tile", read(manager.getTileInputStream("stored/MapServer/tile/3/2/1")));
		assertNull(manager.getTileInputStream("stored/MapServer/tile/3/2/9"));
	}

	@Test
	public void tileIsDownloadedOnTheGoOnlyWhenEnabled() throws IOException {
		// With download on the go off and nothing on disk, getTile gives null.
		assertNull(getTile(5, 10, 20));
		MwuApp.isCacheOnTheGoEnabled = true;
		assertEquals("tile 5/10/20", read(getTile(5, 10, 20)));
		assertTrue(cached(5, 10, 20).isFile());
		refused = "5/10/21";
		// A 404 gives null and leaves no file behind.
		assertNull(getTile(5, 10, 21));
		assertFalse(cached(5, 10, 21).exists());

		MwuApp.isCacheOnTheGoEnabled = false;
		requests.clear();
		// With the flag off again, the stored copy is served and the server gets no request.
		assertEquals("tile 5/10/20", read(getTile(5, 10, 20)));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void viewIsCachedColumnsByRowsOverTheZooms() throws Exception {
		// The pre-stored tile 2/0/0 should count as skipped, and the refused 3/0/0 as failed.
		cached(2, 0, 0).getParentFile().mkdirs();
		Files.write(cached(2, 0, 0).toPath(), new byte[] {1});
		refused = "3/0/0";
		// 256 x 512 px: 2 columns by 3 rows at zoom 2, 3 by 5 at zoom 3, each with one more.
		List<Bundle> messages = cacheView(256, 512);

		// The run covers 21 tiles: 6 at zoom 2 (x 0..1, y 0..2) and 15 at zoom 3 (x 0..2, y 0..4).
		// Each pair of asserts checks the last tile and one past it. That gives 21 progress
		// messages (19 + 1 + 1) and one final isFinished, 22 in all.
		assertTrue(cached(2, 2, 1).isFile());
		assertFalse(cached(2, 1, 2).exists());
		assertTrue(cached(3, 4, 2).isFile());
		assertFalse(cached(3, 2, 4).exists());
		assertFalse(cached(3, 0, 0).exists());
		assertEquals(22, messages.size());
		assertEquals("21/21 (success:19, skipped:1, fail:1)", messages.get(20).getString("cacheProgressText"));
		assertTrue(messages.get(21).getBoolean("isFinished"));
		assertFalse(messages.get(20).getBoolean("isFinished"));
	}

	@Test
	public void forceStopEndsCachingAfterTheCurrentTile() throws Exception {
		// With the stop flag set beforehand, the run still fetches one tile: one request, one
		// progress message, then the finishing one.
		MwuApp.forceStopCaching = true;
		List<Bundle> messages = cacheView(256, 256);
		assertEquals(2, messages.size());
		assertEquals(1, requests.size());
		assertTrue(messages.get(1).getBoolean("isFinished"));
	}

	@Test
	public void localTileIsAddedToTheOfflineFolder() throws IOException {
		File source = new File(MwuApp.getInstance().getCacheDir(), "localmap/MapServer/tile/4/3/2");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "local tile".getBytes(StandardCharsets.UTF_8));
		// The source is passed as a file: URI. Reading back localmap/MapServer/tile/4/3/2 shows
		// that the part from localmap on lands under the offline folder.
		manager.addZYXTileToStorage(source.toURI().toString());
		assertEquals("local tile", read(manager.getTileInputStream("localmap/MapServer/tile/4/3/2")));
	}

	@Test
	public void storageFiguresAreInMegabytes() throws IOException {
		// Wipes first so the cache holds only the 1 MiB tile written next, making getCacheSize
		// exactly 1.0.
		manager.wipeAllCache();
		cached(1, 0, 0).getParentFile().mkdirs();
		Files.write(cached(1, 0, 0).toPath(), new byte[1048576]);
		manager.recalculateStorageStats();
		assertEquals(10.0, manager.getTotalSize(), 1e-9);
		assertEquals(2561 * 4096 / 1048576.0, manager.getFreeSize(), 1e-9);
		assertEquals(1.0, manager.getCacheSize(), 1e-9);
		assertTrue(manager.cachingWillBePossible());
		assertTrue(manager.haveCacheToUse());

		// Cutting free and available blocks from 2561 to 2560 turns cachingWillBePossible false.
		ShadowStatFs.registerStats(external, 2560, 2560, 2560);
		assertFalse(manager.cachingWillBePossible());
	}

	@Test
	public void unmountedStorageGivesNoCache() throws Exception {
		// The cache folder is a private static field, set once. It is nulled by reflection so a
		// new manager sees the unmounted state, and restored in finally so later tests keep their
		// folder.
		Field cacheDir = OfflineMapManager.class.getDeclaredField("absoluteCacheDirPath");
		cacheDir.setAccessible(true);
		Object mountedCacheDir = cacheDir.get(null);
		cacheDir.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		try {
			OfflineMapManager unmounted = new OfflineMapManager();
			assertFalse(unmounted.cachingWillBePossible());
			assertFalse(unmounted.haveCacheToUse());
			// With no folder, wipeAllCache is only expected not to throw.
			unmounted.wipeAllCache();
		} finally {
			cacheDir.set(null, mountedCacheDir);
		}
	}

	@Test
	public void wipeRemovesTheCache() throws IOException {
		MwuApp.isCacheOnTheGoEnabled = true;
		// One download on the go puts a tile in the cache, so haveCacheToUse is true before the
		// wipe.
		read(getTile(6, 1, 1));
		assertTrue(manager.haveCacheToUse());
		manager.wipeAllCache();
		assertFalse(cached(6, 1, 1).exists());
		assertFalse(manager.haveCacheToUse());
	}
}
