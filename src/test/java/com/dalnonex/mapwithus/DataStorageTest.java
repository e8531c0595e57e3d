/*
 * Checks that each of DataStorage's stores outlives its instance. A test writes through the shared
 * MwuApp.dataStorage, then builds a second DataStorage and asserts on what that one reads back. So
 * the tests cover what gets saved, not just what is held in memory. The stores are the upload
 * queue, the profile list, the state string with the two caching flags, and the shell version.
 */
package com.dalnonex.mapwithus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The four stores through the DataStorage that the start creates. Their state is static and
 * carries over between tests, so each test clears what it counts.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {

	/**
	 * The URL is only a constructor argument here. Every new DataStorage built with it is expected
	 * to load the saved stores rather than start empty.
	 */
	private static final String UPLOAD_URL = "http://localhost:8080/upload";

	@Test
	public void startRestoresTheSavedFiles() {
		DataStorage first = MwuApp.dataStorage;
		assertNotNull(first);
		first.addDataComponent("start", "1", new File("start/photo.jpg"), "P");
		// Running onCreate again is expected to put a new instance in MwuApp.dataStorage. The
		// assertion after it shows the entry queued under zone "start", number "1" survived that
		// restart. getFilename gives only the file's name, not its path.
		MwuApp.getInstance().onCreate();
		assertNotSame(first, MwuApp.dataStorage);
		assertEquals("photo.jpg", MwuApp.dataStorage.getFilename("start", "1"));
	}

	@Test
	public void uploadQueueKeepsComponentsByZoneAndNumber() {
		DataStorage storage = MwuApp.dataStorage;
		// Empties the queue first, since entries from earlier tests would break the count of 3
		// below.
		storage.removeAbsolutelyEverythingInDataStorage();
		storage.addDataComponent("z1", "1", new File("z1/a.jpg"), "P");
		storage.addDataComponent("z1", "2", new File("z1/b.txt"), "F");
		storage.addDataComponent("z2", "1", new File("z2/c.jpg"), "P");
		// Renaming changes only the name getFilename reports. The getDataFile check below shows
		// the stored File is still z1/a.jpg.
		storage.renameDataComponent("z1", "1", "renamed.jpg");

		DataStorage restored = new DataStorage(UPLOAD_URL);
		assertEquals(3, restored.getDataStorageSize());
		assertEquals("renamed.jpg", restored.getFilename("z1", "1"));
		assertEquals(new File("z1/a.jpg"), restored.getDataComponent("z1", "1").getDataFile());
		assertEquals("c.jpg", restored.getFilename("z2", "1"));
	}

	@Test
	public void uploadQueueReplacesAndRemoves() {
		DataStorage storage = MwuApp.dataStorage;
		storage.removeAbsolutelyEverythingInDataStorage();
		storage.addDataComponent("z1", "1", new File("old.jpg"), "P");
		// A second add under the same zone and number replaces the first. So these four adds over
		// three distinct keys give a size of 3, and the name is new.jpg.
		storage.addDataComponent("z1", "1", new File("new.jpg"), "P");
		storage.addDataComponent("z1", "2", new File("b.txt"), "F");
		storage.addDataComponent("z2", "1", new File("c.jpg"), "P");
		assertEquals(3, storage.getDataStorageSize());
		assertEquals("new.jpg", storage.getFilename("z1", "1"));

		// Removing by zone and number drops one entry. Removing zone z2 as a whole then takes the
		// queue from 1 to 0.
		storage.removeDataComponent("z1", "2");
		assertNull(storage.getDataComponent("z1", "2"));
		storage.removeDataComponent("z1", "1");
		assertEquals(1, storage.getDataStorageSize());
		storage.removeAllDataComponentsInZone("z2");
		assertEquals(0, storage.getDataStorageSize());

		storage.addDataComponent("z3", "1", new File("d.jpg"), "P");
		// The full wipe is expected to reach the saved copy too, since a fresh instance then reads
		// back 0 entries.
		storage.removeAbsolutelyEverythingInDataStorage();
		assertEquals(0, new DataStorage(UPLOAD_URL).getDataStorageSize());
	}

	@Test
	public void profilesKeepTheirOrder() {
		DataStorage storage = MwuApp.dataStorage;
		// Profiles are emptied by removing index 0 until the size is 0, so the indexes below start
		// from a known list.
		while (storage.getProfileStorageSize() > 0) {
			storage.removeProfileComponent(0);
		}
		assertTrue(storage.addProfileComponent("t1", "role1", "target1", "packet1"));
		storage.addProfileComponent("t2", "role2", "target2", "packet2");
		storage.addProfileComponent("t3", "role3", "target3", "packet3");
		assertEquals("target2", storage.getProfileComponent(1).getTargetNameStr());

		assertTrue(storage.removeProfileComponent(0));
		assertEquals("t2", storage.getProfileComponent(0).getTimeStampStr());
		// A newly built ProfileComponent with the same four strings as the stored t3 is not
		// removed. Only the instance got back from getProfileComponent(1) is, which leaves t2 as
		// the single saved profile.
		assertFalse(storage.removeProfileComponent(storage.new ProfileComponent("t3", "role3", "target3", "packet3")));
		assertTrue(storage.removeProfileComponent(storage.getProfileComponent(1)));

		DataStorage restored = new DataStorage(UPLOAD_URL);
		assertEquals(1, restored.getProfileStorageSize());
		assertEquals("packet2", restored.getProfileComponentsList().get(0).getDataPacketStr());
	}

	@Test
	public void savedStateKeepsTheStringAndCachingFlags() {
		DataStorage storage = MwuApp.dataStorage;
		storage.resetCurrentState();
		assertEquals("", storage.getCurrentState());
		storage.saveCurrentState("zone=7");
		MwuApp.isCachingFacilityEnabled = true;
		MwuApp.isCacheOnTheGoEnabled = true;
		// Saves both static caching flags, then sets them false. The restored instance's
		// constructor must then be what turns them back to true.
		storage.saveCurrentCachingState();
		MwuApp.isCachingFacilityEnabled = false;
		MwuApp.isCacheOnTheGoEnabled = false;

		DataStorage restored = new DataStorage(UPLOAD_URL);
		assertEquals("zone=7", restored.getCurrentState());
		assertTrue(MwuApp.isCachingFacilityEnabled);
		assertTrue(MwuApp.isCacheOnTheGoEnabled);

		// Reset empties the state string and is expected to clear isCachingFacilityEnabled but
		// leave isCacheOnTheGoEnabled as it was.
		restored.resetCurrentState();
		assertEquals("", restored.getCurrentState());
		assertFalse(MwuApp.isCachingFacilityEnabled);
		assertTrue(MwuApp.isCacheOnTheGoEnabled);
		// The flags are static, so they are set to fixed values here rather than left in the state
		// this test produced.
		MwuApp.isCachingFacilityEnabled = true;
		MwuApp.isCacheOnTheGoEnabled = false;
	}

	@Test
	public void shellVersionIsKeptAndReset() {
		MwuApp.dataStorage.saveShellVersion("shell", "2.1.0");
		DataStorage restored = new DataStorage(UPLOAD_URL);
		assertEquals("shell", restored.getShellVersion().getVersionName());
		assertEquals("2.1.0", restored.getShellVersion().getVersionValue());

		// Reset is expected to reach the saved copy as well: a third instance reports an empty
		// version name.
		restored.resetShellVersion();
		assertEquals("", new DataStorage(UPLOAD_URL).getShellVersion().getVersionName());
	}
}
