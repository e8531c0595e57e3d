/*
 * Holds process-wide state in public static fields that other classes read and write directly,
 * including the two caching flags that DataStorage saves and restores. onCreate records the
 * instance for getInstance and then creates the shared DataStorage from the upload_url resource.
 */
package com.dalnonex.mapwithus;

import android.app.Application;
import android.net.Uri;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class MwuApp extends Application {
	
	private static MwuApp singleton;
	public static String cookies = null;
	public static String zoneNumber = null;
	public static String compNumber = null;
	public static boolean zeroConnection = false;
	public static boolean isFirstLaunch = true;
	public static PowerManager pm;
	public static PowerManager.WakeLock wl;
	public static boolean isCachingFacilityEnabled = true;
	public static boolean isCacheOnTheGoEnabled = false;
	public static boolean forceStopCaching = false;
	public static WebView webView;
	public static FrameLayout webViewPlaceholder;
	public static Uri photoUri;
	public static int fileTypeFilter;
	public static DataStorage dataStorage = null;
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the next line: DataStorage's static file paths call getInstance when
        // the class loads, and they would get null otherwise.
        singleton = this;
        dataStorage = new DataStorage(getString(R.string.upload_url));
    }

    public static MwuApp getInstance() {
        return singleton;
    }
    
}
