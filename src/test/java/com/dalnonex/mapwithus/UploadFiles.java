/*
 * Uploads real files named on the command line rather than asserting anything. Each file is queued
 * under zone "upload", with its index as the number. It is typed P when its name ends in a common
 * image extension, F otherwise. Each upload's Handler prints the fileId it receives.
 */
package com.dalnonex.mapwithus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric starts the app from its manifest, then each file named in
 * -Dfiles is queued into MwuApp.dataStorage and uploaded to upload_url, and each answer printed.
 * Run with mvn -B test -Dtest=UploadFiles -Dfiles=a.jpg,notes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFiles {

	@Test
	public void uploadEachFile() throws InterruptedException {
		String[] files = System.getProperty("files", "").split(",");
		// A one-element array, so the anonymous Handlers can count the answers.
		final int[] answers = new int[1];
		for (int i = 0; i < files.length; i++) {
			final File file = new File(files[i]).getAbsoluteFile();
			String type = file.getName().matches("(?i).*\\.(jpe?g|png|gif|bmp|tiff?)") ? "P" : "F";
			MwuApp.dataStorage.addDataComponent("upload", Integer.toString(i), file, type);
			MwuApp.dataStorage.uploadDataComponent("upload", Integer.toString(i), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					System.out.println(file + ": " + msg.getData().getString("fileId"));
					answers[0]++;
				}
			});
		}
		// Waits at most 3000 times 10 ms, about 30 s. The test ends without failing if answers are
		// still missing then.
		for (int i = 0; i < 3000 && answers[0] < files.length; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
