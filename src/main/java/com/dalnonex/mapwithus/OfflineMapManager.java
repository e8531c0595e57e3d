/*
 * Keeps a cache of map tile images on external storage: it serves a tile from the cache, or
 * downloads and stores it on demand, and it can prefetch all tiles for a viewport over several
 * zoom levels. The single instance from getInstance reads the storage mount state once and
 * resolves the shared cache folder path. Every tile read and write builds its path by appending to
 * that folder path. calculateCacheURLs expands a URL template into tile URLs, and a background
 * thread splits each one with tilePattern and passes the parts to writeTile, reporting progress to
 * a Handler. Storage figures are kept in fields and refreshed by recalculateStorageStats.
 */
package com.dalnonex.mapwithus;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineMapManager {

	public static final int MAPS_STATUS_UNKNOWN = 0;
	public static final int MAPS_STATUS_AVAILABLE = 1;
	public static final int MAPS_STATUS_UNAVAILABLE = 2;
	
	private static OfflineMapManager singleton = null;
	/**
	 * Static and shared by all callers; it ends with "/" once set and stays null when the folder
	 * can't be found or created, which turns off reading from and writing to the cache.
	 */
	private static String absoluteCacheDirPath = null;
	
	/**
	 * Group 3 is the host up to its top-level domain, group 5 the trailing "/n/n/n.ext" part,
	 * group 6 its "/n/n/" folder part and group 7 the file name. For a URL ending in
	 * "/map/3/5/7.png", the groups are "/3/5/7.png", "/3/5/" and "7.png", because "/map" is not
	 * numeric.
	 */
	private static Pattern tilePattern = Pattern.compile("^(https?:\\/\\/)?(www\\.)?(.*?\\.(com|org|net|info|biz)).*?((\\/[0-9]+\\/[0-9]+\\/)([0-9]+\\.?(png|jpg|jpeg|gif)?))$");
	
	private String tag = OfflineMapManager.class.getSimpleName();
	private Context appContext;
	private MwuApp mwuApp;
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	/**
	 * Read only once, when the instance is built, so later mounts or unmounts are not seen.
	 */
	private String storageMountState = Environment.getExternalStorageState();
	
	/**
	 * All three are in MB and stay 0 until recalculateStorageStats runs.
	 */
	private double totalSize = 0;
	private double freeSize = 0;
	private double cacheSize = 0;
	
	//Resolutions (map units per pixel) for each zoom level
	private static final double[] resolutions = {
		156543.03390625, // z == 0
		78271.516953125, // z == 1
		39135.7584765625,// z == 2
		19567.87923828125,// z == 3
		9783.939619140625,// z == 4
		4891.9698095703125,// z == 5
		2445.9849047851562,// z == 6
		1222.9924523925781,// z == 7
		611.4962261962891,// z == 8
		305.74811309814453,// z == 9
		152.87405654907226,// z == 10
		76.43702827453613,// z == 11
		38.218514137268066,// z == 12
		19.109257068634033,// z == 13
		9.554628534317017,// z == 14
		4.777314267158508,// z == 15
		2.388657133579254,// z == 16
		1.194328566789627,// z == 17
		0.5971642833948135,// z == 18
		0.29858214169740677,// z == 19
		0.14929107084870338,// z == 20
		0.07464553542435169// z == 21
		};
	
	/**
	 * A read-only mount still resolves an existing cache folder so that tiles can be served, but
	 * setCacheFolder will not create one. An unusable mount clears the app-wide cache-on-the-go
	 * flag, so getTile never tries to download.
	 */
	protected OfflineMapManager() {
		appContext = MwuApp.getInstance().getApplicationContext();
		mwuApp = MwuApp.getInstance();
		if (Environment.MEDIA_MOUNTED.equals(storageMountState)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		    setCacheFolder();
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageMountState)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		    setCacheFolder();
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		    MwuApp.isCacheOnTheGoEnabled = false;
		}
	}
	
	/**
	 * Lazily creates the instance on first use; later calls return the same object and never
	 * recheck storage.
	 */
	public static OfflineMapManager getInstance() {
		if (singleton == null) {
			singleton = new OfflineMapManager();
		} 
		return singleton;
	}
	
	/**
	 * tilePath is appended directly after the cache folder's trailing "/", so it should not begin
	 * with a separator. A null return, whether from a missing file or no cache folder, tells the
	 * caller to load the tile another way.
	 */
	public InputStream getTileInputStream (String tilePath) {
		if (absoluteCacheDirPath != null) {
			File tileFile = new File(absoluteCacheDirPath + tilePath);
			
			if (tileFile.exists() && tileFile.isFile() && tileFile.canRead()) {
				try {
					return new FileInputStream(tileFile);
				} catch (FileNotFoundException e) {
					Log.w(tag, "Can't read map tile from SD card. Resorting to default behavior. ("+e+")");
				}
			}
		}
		
		return null;
	}
	
	void createExternalStoragePrivateMap(
			String mapName ) {
	}
	
	/**
	 * Takes the last three path segments as x, y and z, and the sixth from the end as the map
	 * name. For a path ending "/name/MapServer/tile/3/5/7", that gives z=3, y=5, x=7 and mapName
	 * "name". The file that the URL points to is then copied under the offline map folder, unless
	 * a copy is already there.
	 */
	void addZYXTileToStorage (String tileSrc) {
		File extStore = Environment.getExternalStorageDirectory();

		String[] pathTokens = tileSrc.split("\\/");
		int length = pathTokens.length;
		String x = pathTokens[length-1];
		String y = pathTokens[length-2];
		String z = pathTokens[length-3];
		String mapName = pathTokens[length-6];
		
		String fullMapDirStr = extStore.getAbsolutePath() 
				+ appContext.getString(R.string.sdcard_offline_map_folder) + mapName + "/MapServer/tile/"+z+"/"+y+"/";
		String fullTileImgStr = extStore.getAbsolutePath()
				+ appContext.getString(R.string.sdcard_offline_map_folder) + mapName + "/MapServer/tile/"+z+"/"+y+"/"+x;
		File tileFile = new File(fullTileImgStr);
		if (!tileFile.exists()) {
			File mapDir = new File (fullMapDirStr);
			mapDir.mkdirs();
			if (mapDir.isDirectory()) {
				try {
					URL url = new URL(tileSrc);
					File imgFile = null;
					try {
						// Falls back to the raw URL path when the URL can't be turned into a URI.
						imgFile = new File(url.toURI());
					} catch (URISyntaxException e) {
						imgFile = new File(url.getPath());
					}
					
					FileInputStream fimg = new FileInputStream(imgFile);
					File newFile = new File(fullTileImgStr);
					FileOutputStream fout = new FileOutputStream(newFile);
					byte[] bytes = new byte[(int) imgFile.length()];
					fimg.read(bytes);
					fout.write(bytes);
					fimg.close();
					fout.close();
				} catch (IOException e) {
					Log.w(tag, "Can't read map tile from SD card. Resorting to default behavior. ("+e+")");
				}
			}
		}
	}

	void deleteExternalStoragePrivateFile() {
		// Get path for the file on external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "DemoFile.jpg");
		if (file != null) {
			file.delete();
		}
	}

	boolean hasExternalStoragePrivateFile() {
		// Get path for the file on external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "DemoFile.jpg");

		if (file != null) {
			return file.exists();
		}
		return false;
	}


	
	/**
	 * Serves the cached file when it is readable. Otherwise, if the storage is writable and
	 * caching on the go is enabled, it downloads tileSrc into that path and then serves the new
	 * file. Every failure returns null.
	 */
	public InputStream getTile (String tileServerDir, String tileFilePath, String zxPath, String tileFileName, String tileSrc) {
		String phyTilePath = absoluteCacheDirPath+tileServerDir+tileFilePath;
		File tileFile = new File(phyTilePath);
		
		if (tileFile.exists() && tileFile.isFile() && tileFile.canRead()) {
			try {
				return new FileInputStream(tileFile);
			} catch (FileNotFoundException e) {
				Log.w(tag, "Can't read map tile from SD card. Attempting to write it...");
			}
		}
		
		if (mExternalStorageWriteable && MwuApp.isCacheOnTheGoEnabled) {
			try {
				String phyFolderPath = absoluteCacheDirPath+tileServerDir+zxPath;
				File tileFolder = new File(phyFolderPath);
				if (!folderExists(tileFolder)) {
					tileFolder.mkdirs();
				}

				// An empty file is created before downloading, so each failure branch deletes it;
				// otherwise a later exists check would treat the empty file as a cached tile.
				tileFile.createNewFile();

				URLConnection con;
				try {
					con = new URL(tileSrc).openConnection();
					int len = con.getContentLength();
				    InputStream in = new BufferedInputStream(con.getInputStream());
				    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				    byte[] chunk = new byte[8192];
				    
				    int offset = 0;
				    int bytesRead;
				    // With a known length the loop reads exactly len bytes. For len 20000, it
				    // reads 8192, 8192 and then 3616. With an unknown length (negative), it reads
				    // until the end of the stream.
				    while (len < 0 || offset < len) {
				      int toRead = len < 0 ? chunk.length : Math.min(chunk.length, len - offset);
				      bytesRead = in.read(chunk, 0, toRead);
				      if (bytesRead == -1) {
				        break;
				      }
				      buffer.write(chunk, 0, bytesRead);
				      offset += bytesRead;
				    }
				    in.close();
				    byte[] data = buffer.toByteArray();
				    
				    // A short read means a truncated download, so nothing is written and the
				    // placeholder is removed.
				    if (len >= 0 && offset != len) {
				    	Log.e(tag, "Only read "+offset+" bytes; Expected "+len+" bytes.");
				    	tileFile.delete();
				    	return null;
				    }
				    
				    FileOutputStream out = new FileOutputStream(phyTilePath);
				    out.write(data);
				    out.flush();
				    out.close();
				} catch (MalformedURLException e) {
					tileFile.delete();
					return null;
				} catch (IOException e) {
					tileFile.delete();
					return null;
				}
				
				// Serve the downloaded file now at the tile path
				File cachedFile = new File(phyTilePath);
				if (cachedFile.exists() && cachedFile.isFile() && cachedFile.canRead()) {
					try {
						return new FileInputStream(cachedFile);
					} catch (FileNotFoundException e) {
						Log.w(tag, "Can't read map tile from SD card after caching. Resorting to default behavior...");
					}
				}
				
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;
	}
	

	//SD CARD Specific
	
	private void setCacheFolder () {
		File extStore = Environment.getExternalStorageDirectory();
		String mapDataDirStr = extStore.getAbsolutePath()
				+ appContext.getString(R.string.sdcard_offline_map_folder);
		
		File mapDataDir = new File (mapDataDirStr);
		if (folderExists(mapDataDir)) {
			// The stored path gets a trailing "/" so that the tile paths appended later join
			// correctly.
			absoluteCacheDirPath = mapDataDirStr + "/";
		} else {
			// The folder is only created on a writable mount. If creation fails, caching on the go
			// is turned off and absoluteCacheDirPath stays null.
			if(mExternalStorageAvailable && mExternalStorageWriteable) {
				File newMapDataDir = new File (mapDataDirStr + "/");
				newMapDataDir.mkdirs();
				
				if (folderExists(newMapDataDir)) {
					absoluteCacheDirPath = mapDataDirStr + "/";
				} else {
					MwuApp.isCacheOnTheGoEnabled = false;
				}
				
			}
		}
	}
	
	private boolean folderExists (File folder) {
		if (folder.exists() && folder.isDirectory()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Multiplying the block counts as longs avoids int overflow on large cards. Dividing by
	 * 1048576 converts bytes to MB, so 2097152 free bytes give freeSize 2.0. The locals shadow the
	 * fields until the final assignments.
	 */
	public void recalculateStorageStats() {
		
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long blockSize = statFs.getBlockSize();
		long totalBlocks = statFs.getBlockCount();
		long availableBlocks = statFs.getAvailableBlocks();
		
    	long totalSize = totalBlocks * blockSize;
    	long freeSize = availableBlocks * blockSize;
    	
    	long cacheSize = absoluteCacheDirPath != null ? getCacheSize(new File (absoluteCacheDirPath)) : 0;
		
		this.totalSize = totalSize/1048576.0; //in MB;
		this.freeSize = freeSize/1048576.0; //in MB
		this.cacheSize = cacheSize/1048576.0; //in MB
		
	}
	
	/**
	 * Adds up file lengths depth-first through all subfolders. Folder entries themselves add
	 * nothing.
	 */
	private long getCacheSize(File cacheDir) {
		long size = 0;
		if (cacheDir.exists()) {
		    File[] files = cacheDir.listFiles();
		    for (int i=0; i<files.length; i++) {
		        if (files[i].isDirectory()) {
		            size += getCacheSize(files[i]);
		        }
		        else {
		            size += files[i].length();
		        }
		    }
		    return size;
		} else {
			return 0;
		}
	}
	
	public double getTotalSize () {
		return totalSize;
	}
	
	public double getFreeSize () {
		return freeSize;
	}
	
	public double getCacheSize() {
		return cacheSize;
	}
	
	/**
	 * Refreshes the figures first, then requires a readable and writable mount with more than 10
	 * MB free.
	 */
	public boolean cachingWillBePossible() {
		recalculateStorageStats();
		if (mExternalStorageAvailable && mExternalStorageWriteable && freeSize > 10) {
			return true;
		}
		return false;
	}
	
	/**
	 * True as soon as any byte is stored anywhere under the cache folder.
	 */
	public boolean haveCacheToUse() {
		recalculateStorageStats();
		if (cacheSize>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the cache folder itself as well. The path is kept, and the later mkdirs calls in
	 * getTile and writeTile recreate the folders they need.
	 */
	public void wipeAllCache () {
		if (absoluteCacheDirPath != null) {
			deleteDirectoryRecursively(new File(absoluteCacheDirPath));
		}
	}
	
	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty folder.
	 * The result reports only whether the top path was deleted. When listFiles returns null, as it
	 * does for a plain file, true is returned without deleting anything.
	 */
	private static boolean deleteDirectoryRecursively(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i=0; i<files.length; i++) {
		    	if (files[i].isDirectory()) {
		    		deleteDirectoryRecursively(files[i]);
		    	}
		    	else {
		    		files[i].delete();
		    	}
		    }
		}
		return(path.delete());
	}
	
	/**
	 * For each zoom level starting at curZoom, it finds the tile column and row at the top-left of
	 * the bounds, then lists a grid of minRows by minCols tile URLs. The grid grows at each zoom
	 * level because the viewport size is scaled by the resolution ratio. The finished list is
	 * handed to a background thread.
	 */
	public void calculateCacheURLs (String baseURL, 
			double maxBoundsLeft, double maxBoundsTop,
			double boundsLeft, double boundsTop,
			int viewportWidth, int viewportHeight,
			int tileWidth, int tileHeight,
			int curZoom, int numOfZoomsToCache, 
			Handler tileCacheFinishHandler
			) {

		List<String> tileURLs = new ArrayList<String>();
		StringBuilder sb = new StringBuilder(baseURL);
		// The placeholder positions are found once, in the untouched template. Replacing x, then
		// y, then z only lands correctly when ${x} comes after ${y}, and ${y} after ${z}, as in
		// ".../${z}/${y}/${x}", so that each replacement leaves the earlier positions unchanged.
		int ix = sb.indexOf("${x}");
		int iy = sb.indexOf("${y}");
		int iz = sb.indexOf("${z}");
		int ixe = ix+4;
		int iye = iy+4;
		int ize = iz+4;
		
		int vpw = viewportWidth;
		int vph = viewportHeight;
		
		// The z<22 bound keeps resolutions[z] inside the 22-entry table.
		for (int z=curZoom; (z < curZoom+numOfZoomsToCache) && z<22; z++) {
			// This adds one tile beyond the covering count, because the start tile is snapped to a
			// tile edge. For 480 px and 256 px tiles it gives ceil(1.875)+1 = 3 columns.
			int minCols = (int) (Math.ceil((double)vpw/(double)tileWidth)+1);
			int minRows = (int) (Math.ceil((double)vph/(double)tileHeight)+1);
			
			double res = resolutions[z];
			double[] startTile = calculateTileStartXandY (res, tileWidth, tileHeight, boundsLeft, boundsTop);
			
			// With res 1, 256 px tiles, maxBoundsLeft 0 and a snapped start of 512, x =
			// round(512/256) = 2. Negative results are clamped to 0 just below.
			int x = (int) Math.round((startTile[0]-maxBoundsLeft) / (tileWidth * res));
			int y = (int) Math.round((maxBoundsTop-startTile[1]) / (tileHeight * res));

			if (y < 0) {
				y = 0;
			}
			if (x < 0) {
				x = 0;
			}
			
			for (int i=0; i<minRows; i++) {
				for (int j=0; j<minCols; j++) {
					sb.replace(ix,ixe, Integer.toString(x));
					sb.replace(iy,iye, Integer.toString(y));
					sb.replace(iz,ize, Integer.toString(z));
					tileURLs.add(sb.toString());
					// The builder is rebuilt from the template because replace has already
					// overwritten the placeholders.
					sb = new StringBuilder(baseURL);
					x++;
				}
				y++;
				// Returns to the first column for the next row.
				x = x-minCols;
			}
			
			// At z 21 there is no resolutions[22], so a factor of 2 is used. For example, a factor
			// of 2 turns 480 px into 960 px, giving ceil(3.75)+1 = 5 columns at the next zoom
			// level.
			int i = z<21 ? (int) Math.ceil(resolutions[z]/resolutions[z+1]) : 2;
			vpw = vpw * i;
			vph = vph * i;
		}
		
		doUrlListCaching(tileURLs, tileCacheFinishHandler);
		
	}
	
	/**
	 * Runs on its own thread, so Handler messages reach the handler's thread. URLs that don't
	 * match tilePattern are skipped silently, so the progress count can end below the total. The
	 * final message with isFinished true is always sent, even after a forced stop.
	 */
	private void doUrlListCaching (final List<String> tileURLs, final Handler handler) {
		final Thread cachingThread = new Thread() {
			public void run() {
				
				int urlsToCache = tileURLs.size();
				int urlsCached = 0;
				int successCaching = 0;
				int skipCaching = 0; 
				int failCaching=0; 
				
				for (String tileURL : tileURLs) {
					Matcher m = tilePattern.matcher(tileURL);
					
					if (m.find()) {
						int result = writeTile (m.group(3), m.group(5), m.group(6), m.group(7), tileURL);
						urlsCached ++;
						if (result == 1) {
							successCaching ++;
						} else if (result == 0) {
							skipCaching ++;
						} else {
							failCaching ++;
						}
						
						Bundle bundle = new Bundle();
	                	bundle.putString("cacheProgressText", 
	                			Integer.toString(urlsCached)
	                			+"/"+Integer.toString(urlsToCache)
	                			+" (success:"+Integer.toString(successCaching)
	                			+", skipped:"+Integer.toString(skipCaching)
	                			+", fail:"+Integer.toString(failCaching)
	                			+")"
	                			); 
	                	// For example, 3 of 12 URLs gives 25.
	                	bundle.putInt("cachePercent", (int) (urlsCached*100.0/urlsToCache)); 
	                	bundle.putBoolean("isFinished", false);
	                	Message tileCacheProgressMsg = new Message();
	                	tileCacheProgressMsg.setData(bundle);
	 
	                	handler.sendMessage(tileCacheProgressMsg);
	                	
	                	// The stop flag is only checked after a tile finishes, so the tile in
	                	// progress always completes.
	                	if (MwuApp.forceStopCaching) {
	                		break;
	                	}
						
					}
					
				}
	        	//Send completion message
				Bundle bundle = new Bundle();
            	bundle.putString("cacheProgressText", ""); 
            	bundle.putInt("cachePercent", 100); 
            	bundle.putBoolean("isFinished", true);
            	Message tileCacheFinishMsg = new Message();
            	tileCacheFinishMsg.setData(bundle);
            	handler.sendMessage(tileCacheFinishMsg);
            	
				
			}
		};
		
		cachingThread.start();
		
	}
	
	/**
	 * Returns 0 when a readable tile is already cached, and 1 when the download was written and
	 * can be read back. It returns -1 on failure, including when the storage is not writable,
	 * since result keeps its initial value then.
	 */
	private int writeTile (String tileServerDir, String tileFilePath, String zxPath, String tileFileName, String tileSrc) {
		
		int result = -1;
		//result: -1 == failed
		//result: 0 == skipped
		//result: 1 == success

		String phyTilePath = absoluteCacheDirPath+tileServerDir+tileFilePath;
		File tileFile = new File(phyTilePath);
		
		if (tileFile.exists() && tileFile.isFile() && tileFile.canRead()) {
			result = 0;
		} else {

			
			if (mExternalStorageWriteable) {
				try {
					String phyFolderPath = absoluteCacheDirPath+tileServerDir+zxPath;
					File tileFolder = new File(phyFolderPath);
					if (!folderExists(tileFolder)) {
						tileFolder.mkdirs();
					}

					tileFile.createNewFile();

					URLConnection con;
					try {
						con = new URL(tileSrc).openConnection();
						int len = con.getContentLength();
					    InputStream in = new BufferedInputStream(con.getInputStream());
					    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					    byte[] chunk = new byte[8192];
					    
					    int offset = 0;
					    int bytesRead;
					    while (len < 0 || offset < len) {
					      int toRead = len < 0 ? chunk.length : Math.min(chunk.length, len - offset);
					      bytesRead = in.read(chunk, 0, toRead);
					      if (bytesRead == -1) {
					        break;
					      }
					      buffer.write(chunk, 0, bytesRead);
					      offset += bytesRead;
					    }
					    in.close();
					    byte[] data = buffer.toByteArray();
					    
					    if (len >= 0 && offset != len) {
					    	Log.e(tag, "Only read "+offset+" bytes; Expected "+len+" bytes.");
					    	tileFile.delete();
					    	return result;
					    }
					    
				    	FileOutputStream out = new FileOutputStream(phyTilePath);
				    	out.write(data);
				    	out.flush();
				    	out.close();
					} catch (MalformedURLException e) {
						tileFile.delete();
						return result;
					} catch (IOException e) {
						tileFile.delete();
						return result;
					}
					
					File cachedFile = new File(phyTilePath);
					if (cachedFile.exists() && cachedFile.isFile() && cachedFile.canRead()) {
						result = 1;
					}
					
				} catch (IOException e) {
					return -1;
				}
			}
		}		
		
		return result;
		
	}
	
	private double[] calculateTileStartXandY (double resolution, 
			int tileWidth,
			int tileHeight,
			double boundsLeft,
			double boundsTop
			) {
		
		// The tile size in map units at this resolution; for example, res 2 with 256 px tiles
		// gives 512.
		double tileLon = resolution*tileWidth;
		double tileLat = resolution*tileHeight; 
		
		double offsetLon = boundsLeft; 
		// floor snaps the left edge down to a tile boundary, while ceil snaps the top edge up. For
		// a top of 1000 with 512-unit tiles, that gives ceil(1.95)*512 = 1024, so the first row
		// covers the edge.
		int tileCol = (int) Math.floor(offsetLon/tileLon);
		double tileOffsetLon = tileCol*tileLon;
		
		double offsetLat = boundsTop; 
		int tileRow = (int) Math.ceil(offsetLat/tileLat);
		double tileOffsetLat = tileRow*tileLat;
		
		return new double[]{tileOffsetLon, tileOffsetLat};
		
	}
	
}
