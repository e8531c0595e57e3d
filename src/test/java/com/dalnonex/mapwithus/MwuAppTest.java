/*
 * Checks that Robolectric builds MwuApp from the manifest, that getInstance returns that same
 * object, and that its string resources resolve.
 */
package com.dalnonex.mapwithus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MwuAppTest {

	@Test
	public void appStartsFromItsManifest() {
		Object app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MwuApp);
		assertSame(app, MwuApp.getInstance());
		assertEquals("/mwu/offline_maps/", MwuApp.getInstance().getString(R.string.sdcard_offline_map_folder));
	}
}
