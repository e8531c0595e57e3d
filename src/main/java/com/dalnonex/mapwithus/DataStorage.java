/*
 * Keeps four separate records on internal storage, each as one Java-serialized object in its own
 * file in the app's files directory: data components grouped by zone along with a cookie string, a
 * list of profile entries, a current-state string with two caching flags, and a version name/value
 * pair. The holders are static, so every DataStorage instance shares them, and each construction
 * reloads all four from disk. Every mutating call first changes the held object and then rewrites
 * that object's whole file.
 */
package com.dalnonex.mapwithus;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its only instance state is tag. The unit classes are non-static inner classes, so serializing
 * one also writes a reference to the DataStorage that created it.
 */
public class DataStorage implements Serializable {

	private static final long serialVersionUID = -6650242896521370721L;
	private String tag = DataStorage.class.getSimpleName();
	/**
	 * These holders are shared by all instances and are set by the restore or init methods. They
	 * stay null until a constructor has run, so any accessor called before that throws
	 * NullPointerException.
	 */
	private static DataUnit dataStorage;
	private static ProfileUnit profileStorage;
	private static CurStateUnit curStateStorage;
	private static ShellVersionUnit shellVersionStorage;
	/**
	 * Each construction overwrites this, so the most recently created instance decides the URL
	 * used by every instance.
	 */
	private static String uploadUrl;
	/**
	 * These paths are built when the class loads and call MwuApp.getInstance(), so DataStorage
	 * must not be loaded before MwuApp has set its singleton.
	 */
	private static String data_fileName = MwuApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/storagedata.bin";
	private static String profile_fileName = MwuApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/profiledata.bin";
	private static String curState_fileName = MwuApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/curstatedata.bin";
	private static String shellVersion_fileName = MwuApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/shellversion.bin";
	
	/**
	 * Each restore either loads its file or falls back to an empty record that is written at once.
	 * After this call, every holder is non-null unless a file held an object of another type,
	 * which throws ClassCastException because it is not caught.
	 */
	public DataStorage(String anUploadUrl) {
		uploadUrl = anUploadUrl;
		restoreDataStorage();
		restoreProfileStorage();
		restoreCurStateStorage();
		restoreShellVersionStorage();
	}
	
	/**
	 * Writes the empty record straight away, so the next launch finds a readable file instead of
	 * falling back again.
	 */
	private void initDataStorage() {
		dataStorage = new DataUnit();
		persistDataStorage();
	}
	
	/**
	 * Replaces the whole stored string. uploadDataComponent later sends it unchanged as the Cookie
	 * header.
	 */
	public void setCookies(String cookiesMap) {
		dataStorage.setCookies(cookiesMap);
		persistDataStorage();
	}
	
	/**
	 * A component with the same zone and component number replaces the earlier one. Its name is
	 * taken from dataFile when it is created.
	 */
	public void addDataComponent(String zoneNumber, String compNumber, File dataFile, String fileType) {
		DataComponent component = new DataComponent(zoneNumber, compNumber, dataFile, fileType);
		dataStorage.addComponent(component);
		persistDataStorage();
	}
	
	/**
	 * A missing zone or component is ignored. A zone whose last component is removed stays in the
	 * map, empty.
	 */
	public void removeDataComponent(String zoneNumber, String compNumber) {
		dataStorage.removeComponent(zoneNumber, compNumber);
		persistDataStorage();
	}
	
	/**
	 * Throws NullPointerException when the zone is unknown. Returns null when the zone exists but
	 * the component does not.
	 */
	public DataComponent getDataComponent(String zoneNumber, String compNumber) {
		return dataStorage.getComponent(zoneNumber, compNumber);
	}
	
	/**
	 * Changes only the stored name, which is sent as the upload title. The file on disk keeps its
	 * name. An unknown zone or component throws NullPointerException.
	 */
	public void renameDataComponent(String zoneNumber, String compNumber, String newFileName) {
		dataStorage.renameComponent(zoneNumber, compNumber, newFileName);
		persistDataStorage();
	}
	
	/**
	 * Drops the zone's map together with all its components. The data files are not touched.
	 */
	public void removeAllDataComponentsInZone(String zoneNumber) {
		dataStorage.removeAllComponents(zoneNumber);
		persistDataStorage();
	}
	
	/**
	 * Clears every zone but keeps the cookie string.
	 */
	public void removeAbsolutelyEverythingInDataStorage() {
		dataStorage.removeAbsolutelyEverything();
		persistDataStorage();
	}
	
	public int getDataStorageSize() {
		return dataStorage.getSize();
	}
	
	/**
	 * Looks the component up right away, so an unknown zone throws here on the caller's thread.
	 * The upload itself runs on its own thread, and the result arrives later through
	 * uploadFinishHandler.
	 */
	public void uploadDataComponent(String zoneNumber, String compNumber, final Handler uploadFinishHandler) {
		FileUploader.Upload(uploadUrl, dataStorage.getComponent(zoneNumber, compNumber), dataStorage.getCookies(), uploadFinishHandler);
	}
	
	
	/**
	 * A failed write is only logged. The in-memory change stays, so memory and file can differ
	 * until the next successful persist.
	 */
	private void persistDataStorage() {
	    try {
	        FileOutputStream fos= new FileOutputStream(data_fileName);
	        ObjectOutputStream out = new ObjectOutputStream(fos);
	        out.writeObject(dataStorage);
	        out.close();
	    } 
	    catch(IOException e) {
	        Log.e(tag, "Could not persist data storage!", e);
	    }
	}
	
	/**
	 * IOException covers both a missing file and an unreadable stream. Either way an empty record
	 * replaces the file, losing whatever it held.
	 */
	private void restoreDataStorage() {
		try {
			FileInputStream fis = new FileInputStream(data_fileName);
		    ObjectInputStream in = new ObjectInputStream(fis);
		    dataStorage = (DataUnit) in.readObject();
		    in.close();
		    Log.i(tag, "Restored " + dataStorage.getSize() + " items");
		} 
		catch (ClassNotFoundException e) {
			Log.e(tag, "Could not restore data storage! Initializing data storage file. ClassNotFoundException: " + e);
			initDataStorage();
		}
		catch (IOException e) {
			Log.w(tag, "Data storage file not found! Initializing data storage file...");
			initDataStorage();
		}
	}
	
	/**
	 * Uses a two-level map from zone number to component number to component, plus one cookie
	 * string for the whole store.
	 */
	protected class DataUnit implements Serializable {

		private static final long serialVersionUID = -1036741093540669361L;
		private HashMap<String, HashMap<String, DataComponent>> zones;
		private String cookies;
		
		public DataUnit() {
			zones = new HashMap<String, HashMap<String, DataComponent>>();
			cookies = null;
		}
		
		public String getCookies() {
			return cookies;
		}
		
		public void setCookies(String cookiesMap) {
			cookies = cookiesMap;
		}
		
		public boolean containsKey(String zoneNumber) {
			return zones.containsKey(zoneNumber); 
		}
		
		/**
		 * Creates the inner map the first time a zone is used. For example, adding zone "3",
		 * component "1" to an empty store creates {"3": {"1": c}}.
		 */
		public void addComponent(DataComponent component) {
			String zoneNumber = component.getZoneNumber();
			if (zones.containsKey(zoneNumber)) {
				zones.get(zoneNumber).put(component.getCompNumber(), component);
			}
			else {
				HashMap<String, DataComponent> hashMap = new HashMap<String, DataComponent>();
				hashMap.put(component.getCompNumber(), component);
				zones.put(zoneNumber, hashMap);
			}
		}
		
		public void removeComponent(String zoneNumber, String compNumber) {
			if (zones.get(zoneNumber) != null) {
				zones.get(zoneNumber).remove(compNumber);
			}
		}
		
		public DataComponent getComponent(String zoneNumber, String compNumber) {
			return zones.get(zoneNumber).get(compNumber);
		}
		
		public void renameComponent(String zoneNumber, String compNumber, String newFileName) {
			zones.get(zoneNumber).get(compNumber).setFileName(newFileName);
		}
		
		public void removeAllComponents(String zoneNumber) {
			zones.remove(zoneNumber);
		}
		
		public void removeAbsolutelyEverything() {
			zones.clear();
		}
		
		/**
		 * Sums the sizes of the inner maps. For example, zone "1" with 2 components and zone "2"
		 * with 3 gives 5; an empty zone map adds 0.
		 */
		public int getSize() {
			int numOfComps = 0;
			for (Map.Entry<String, HashMap<String, DataComponent>> entry : zones.entrySet()) {
				numOfComps += entry.getValue().size();
			}
			return numOfComps;
		}
	}
	
	
	/**
	 * Holds a File reference together with a separately stored name. Only the name can change
	 * after construction.
	 */
	protected class DataComponent implements Serializable {

		private static final long serialVersionUID = 7745966168709739942L;
		private String zoneNumber;
		private String compNumber;
		private File dataFile;
		private String fileName;
		private String fileType;
		
		public DataComponent(String zoneNumber, String compNumber, File dataFile, String fileType) {
			this.zoneNumber = zoneNumber;
			this.compNumber = compNumber;
			this.dataFile = dataFile;
			// getName keeps only the last path segment, for example "pic.jpg" for a file at
			// "/files/pic.jpg". A null dataFile throws NullPointerException.
			this.fileName = dataFile.getName();
			this.fileType = fileType;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getZoneNumber() {
			return zoneNumber;
		}

		public String getCompNumber() {
			return compNumber;
		}

		public File getDataFile() {
			return dataFile;
		}

		public String getFileType() {
			return fileType;
		}
		
	}
	
	/**
	 * Throws NullPointerException when the zone or the component is unknown.
	 */
	public String getFilename(String zoneNumber, String compNumber) {
		return dataStorage.getComponent(zoneNumber, compNumber).getFileName();
	}
	
	
	//****************************************************
	//****************Profile Data Storage****************
	//****************************************************
	
	private void initProfileStorage() {
		profileStorage = new ProfileUnit();
		persistProfileStorage();
	}
	
	/**
	 * ArrayList.add always returns true, so every call persists and returns true. Duplicate
	 * entries are kept.
	 */
	public boolean addProfileComponent(String timeStampStr, String roleNameStr, String targetNameStr, String dataPacketStr) {
		
        ProfileComponent newComp = new ProfileComponent(timeStampStr, roleNameStr, targetNameStr, dataPacketStr);
        if (newComp != null) {
        	boolean addComponent = profileStorage.addComponent(newComp);
        	if(addComponent) {
        		persistProfileStorage();
        		return addComponent;
        	}
        }
        return false;
	}

	/**
	 * Returns the live list. Changes made through it are written to disk only by the next call
	 * that persists.
	 */
	public ArrayList<ProfileComponent> getProfileComponentsList() {
		return profileStorage.getAllComponents();
	}

	/**
	 * An out-of-range index throws IndexOutOfBoundsException. False is returned only when the
	 * stored element is null.
	 */
	public boolean removeProfileComponent(int index) {
		boolean removed = profileStorage.removeComponent(index);
		if (removed) persistProfileStorage();
		return removed;
	}
	
	/**
	 * ProfileComponent does not override equals, so only the same instance matches, and only its
	 * first occurrence is removed.
	 */
	public boolean removeProfileComponent(ProfileComponent pc) {
		boolean removed = profileStorage.removeComponent(pc);
		if (removed) persistProfileStorage();
		return removed;
	}
	
	public ProfileComponent getProfileComponent(int index) {
		return profileStorage.getComponent(index);
	}
	
	public int getProfileStorageSize() {
		return profileStorage.getSize();
	}

	private void persistProfileStorage() {
	    try {
	        FileOutputStream fos= new FileOutputStream(profile_fileName);
	        ObjectOutputStream out = new ObjectOutputStream(fos);
	        out.writeObject(profileStorage);
	        out.close();
	    } 
	    catch(IOException e) {
	        Log.e(tag, "Could not persist profile data storage!", e);
	    }
	}
	
	private void restoreProfileStorage() {
		try {
			FileInputStream fis = new FileInputStream(profile_fileName);
		    ObjectInputStream in = new ObjectInputStream(fis);
		    profileStorage = (ProfileUnit) in.readObject();
		    in.close();
		    Log.i(tag, "Restored " + profileStorage.getSize() + " profile items");
		} 
		catch (ClassNotFoundException e) {
			Log.e(tag, "Could not restore profile storage! ClassNotFoundException: " + e);
			initProfileStorage();
		}
		catch (IOException e) {
			Log.w(tag, "Profile storage file not found! Initializing profile storage file...");
			initProfileStorage();
		}
	}
	
	private void printAllProfiles() {
		ProfileComponent pc;
		// Logs every profile at debug level, in list order.
		for(int i=0; i<profileStorage.getSize(); i++) {
			pc = profileStorage.getComponent(i);
			Log.d(tag, "pc= " + pc.getTimeStampStr() + " , " + pc.getRoleNameStr() + " , " + pc.getTargetNameStr() + " , " + pc.getDataPacketStr());
		}
	}
	
    /**
     * Keeps profiles in insertion order, and callers address them by position.
     */
    protected class ProfileUnit implements Serializable {
    	
		private static final long serialVersionUID = -1692210442363026300L;

		private ArrayList<ProfileComponent> profiles;
    	
    	public ProfileUnit() {
    		profiles = new ArrayList<ProfileComponent>();
    	}
    	
    	public boolean addComponent(ProfileComponent component) {
    		return profiles.add(component);
    	}
    	
    	/**
    	 * Entries after the removed one shift down by one. For example, removing index 1 from [a,
    	 * b, c] leaves c at index 1, so indexes held by callers move.
    	 */
    	public boolean removeComponent(int index) {
    		ProfileComponent pc = profiles.remove(index);
    		if (pc != null) return true;
    		else return false;
    	}
    	
		public boolean removeComponent(ProfileComponent component) {
			return profiles.remove(component);
		}
		
		public ProfileComponent getComponent(int index) {
			return profiles.get(index);
		}
		
		public void removeAbsolutelyEverything() {
			profiles.clear();
		}
		
		public int getSize() {
			return profiles.size();
		}
		
		public ArrayList<ProfileComponent> getAllComponents() {
			return profiles;
		}

    }

	/**
	 * Stores the four strings as given, with no parsing or checks.
	 */
	protected class ProfileComponent implements Serializable {

		private static final long serialVersionUID = -4900117508872421415L;
		private String timeStampStr = null;
	    private String roleNameStr = null;
	    private String targetNameStr = null;
	    private String dataPacketStr = null;
	    
		public ProfileComponent(String timeStampStr, String roleNameStr, String targetNameStr, String dataPacketStr) {
			this.timeStampStr = timeStampStr;
			this.roleNameStr = roleNameStr;
			this.targetNameStr = targetNameStr;
			this.dataPacketStr = dataPacketStr;
		}

		public String getTimeStampStr() {
			return timeStampStr;
		}
		public void setTimeStampStr(String timeStampStr) {
			this.timeStampStr = timeStampStr;
		}
		public String getRoleNameStr() {
			return roleNameStr;
		}
		public void setRoleNameStr(String roleNameStr) {
			this.roleNameStr = roleNameStr;
		}
		public String getTargetNameStr() {
			return targetNameStr;
		}
		public void setTargetNameStr(String targetNameStr) {
			this.targetNameStr = targetNameStr;
		}
		public String getDataPacketStr() {
			return dataPacketStr;
		}
		public void setDataPacketStr(String dataPacketStr) {
			this.dataPacketStr = dataPacketStr;
		}
		
	}
	
	//****************************************************
	//***************Current State Storage****************
	//****************************************************
	
	private void initCurStateStorage() {
		curStateStorage = new CurStateUnit();
		persistCurStateStorage();
	}
	
	/**
	 * Replaces only the stored string. The caching flags are left as they are.
	 */
	public void saveCurrentState(String localStorage) {
		curStateStorage.setCurState(localStorage);
		persistCurStateStorage();
	}
	
	/**
	 * Copies both MwuApp flags into the record and writes it, so they survive a restart.
	 */
	public void saveCurrentCachingState() {
		curStateStorage.setMapCachingEnabled(MwuApp.isCachingFacilityEnabled);
		curStateStorage.setCacheOnTheGoEnabled(MwuApp.isCacheOnTheGoEnabled);
		persistCurStateStorage();
	}
	
	/**
	 * Copies the stored flags back into MwuApp without writing anything to disk.
	 */
	public void restoreCurrentCachingState() {
		MwuApp.isCachingFacilityEnabled = curStateStorage.getMapCachingEnabled(); 
		MwuApp.isCacheOnTheGoEnabled = curStateStorage.getCacheOnTheGoEnabled(); 
	}
	
	/**
	 * Clears the string and turns map caching off. The cache-on-the-go flag keeps its stored
	 * value.
	 */
	public void resetCurrentState() {
		curStateStorage.reset();
		persistCurStateStorage();
	}
	
	/**
	 * As a side effect, this overwrites both MwuApp caching flags from the stored record before
	 * returning the string. It returns "" when no string has been stored.
	 */
	public String getCurrentState() {
		restoreCurrentCachingState();
		return curStateStorage.getLocalStorage();
	}
	
	private void persistCurStateStorage() {
	    try {
	        FileOutputStream fos= new FileOutputStream(curState_fileName);
	        ObjectOutputStream out = new ObjectOutputStream(fos);
	        out.writeObject(curStateStorage);
	        out.close();
	    } 
	    catch(IOException e) {
	        Log.e(tag, "Could not persist current state storage!", e);
	    }
	}
	
	private void restoreCurStateStorage() {
		try {
			FileInputStream fis = new FileInputStream(curState_fileName);
		    ObjectInputStream in = new ObjectInputStream(fis);
		    curStateStorage = (CurStateUnit) in.readObject();
		    in.close();
		} 
		catch (ClassNotFoundException e) {
			Log.e(tag, "Could not restore current state storage! Initializing current state storage file. ClassNotFoundException: " + e);
			initCurStateStorage();
		}
		catch (IOException e) {
			Log.w(tag, "Current state storage file not found! Initializing current state storage file...");
			initCurStateStorage();
		}
	}
	
    /**
     * A fresh record has map caching on, cache-on-the-go off and no string.
     */
    protected class CurStateUnit implements Serializable {
    	
		private static final long serialVersionUID = -9019950733873114147L;
		private boolean mapCachingEnabled = true;
		private boolean cacheOnTheGoEnabled = false;
		private String localStorage;
    	
    	public CurStateUnit(String localStorage) {
    		this.localStorage = localStorage;
    	}
    	
    	public CurStateUnit() {
    		this.localStorage = null;
    	}

		public void setCurState(String localStorage) {
			this.localStorage = localStorage;
		}
		
		public void reset() {
			this.localStorage = null;
			this.mapCachingEnabled = false;
		}
		
		public boolean getMapCachingEnabled() {
			return mapCachingEnabled;
		}

		public void setMapCachingEnabled(boolean mapCachingEnabled) {
			this.mapCachingEnabled = mapCachingEnabled;
		}

		public boolean getCacheOnTheGoEnabled() {
			return cacheOnTheGoEnabled;
		}

		public void setCacheOnTheGoEnabled(boolean cacheOnTheGoEnabled) {
			this.cacheOnTheGoEnabled = cacheOnTheGoEnabled;
		}

		public String getLocalStorage() {
			return (localStorage == null ? "" : localStorage);
		}

    }
    
	//****************************************************
	//**************Shell version storage*****************
	//****************************************************
    
    private void initShellVersionStorage() {
    	shellVersionStorage = new ShellVersionUnit();
    	persistShellVersionStorage();
	}
	
	/**
	 * Both values are stored encoded, and their decoded forms are logged at error level before the
	 * write. A null argument throws NullPointerException.
	 */
	public void saveShellVersion(String versionName, String versionValue) {
		shellVersionStorage.setVersionNameAndValue(versionName, versionValue);
    	Log.e(tag, ">>>>name=" + shellVersionStorage.getVersionName() + ", val=" + shellVersionStorage.getVersionValue());
    	persistShellVersionStorage();
	}
	
	public void resetShellVersion() {
		shellVersionStorage.reset();
		persistShellVersionStorage();
	}
	
	/**
	 * Returns the live unit. Its setters change memory only; the change is written to disk only by
	 * saveShellVersion or resetShellVersion.
	 */
	public ShellVersionUnit getShellVersion() {
		return shellVersionStorage;
	}
	
	private void persistShellVersionStorage() {
	    try {
	        FileOutputStream fos= new FileOutputStream(shellVersion_fileName);
	        ObjectOutputStream out = new ObjectOutputStream(fos);
	        out.writeObject(shellVersionStorage);
	        out.close();
	    } 
	    catch(IOException e) {
	        Log.e(tag, "Could not persist shell version!", e);
	    }
	}
	
	/**
	 * Falls back the same way as the other restores, but logs nothing on success.
	 */
	private void restoreShellVersionStorage() {
		try {
			FileInputStream fis = new FileInputStream(shellVersion_fileName);
		    ObjectInputStream in = new ObjectInputStream(fis);
		    shellVersionStorage = (ShellVersionUnit) in.readObject();
		    in.close();
		} 
		catch (ClassNotFoundException e) {
			Log.e(tag, "Could not restore shell version storage! Initializing shell version storage file. ClassNotFoundException: " + e);
			initShellVersionStorage();
		}
		catch (IOException e) {
			Log.w(tag, "Shell version storage file not found! Initializing shell version storage file...");
			initShellVersionStorage();
		}
	}
	
	// Name and value are kept Base64-encoded
    protected class ShellVersionUnit implements Serializable {
		private static final long serialVersionUID = -9019950733873114147L;
		private String versionName = null;
		private String versionValue = null;
    	
    	public ShellVersionUnit(String versionName, String versionValue) {
    		this.versionName = versionName;
    		this.versionValue = versionValue;
    	}
    	
    	public ShellVersionUnit() {
    		this.versionName = null;
    		this.versionValue = null;
    	}
		
		public void reset() {
			versionName = null;
			versionValue = null;
		}

		/**
		 * Base64.DEFAULT output ends with a newline, which decode accepts. Encoding and decoding
		 * both use the platform default charset, so "abc" is stored as "YWJj" plus a newline and
		 * comes back as "abc".
		 */
		public String getVersionName() {
			return (versionName == null ? "" : new String(Base64.decode(versionName, Base64.DEFAULT)));
		}
		
		public void setVersionName(String versionName) {
			this.versionName = Base64.encodeToString(versionName.getBytes(), Base64.DEFAULT);
		}

		public String getVersionValue() {
			return (versionValue == null ? "" : new String(Base64.decode(versionValue, Base64.DEFAULT)));
		}
		
		public void setVersionValue(String versionValue) {
			this.versionValue = Base64.encodeToString(versionValue.getBytes(), Base64.DEFAULT);
		}
		
		/**
		 * Encodes both values in a single call. A null argument throws NullPointerException before
		 * either field changes.
		 */
		public void setVersionNameAndValue(String versionName,
				String versionValue) {
			this.versionName = Base64.encodeToString(versionName.getBytes(), Base64.DEFAULT);
			this.versionValue = Base64.encodeToString(versionValue.getBytes(), Base64.DEFAULT);
		}

    }
    
}
