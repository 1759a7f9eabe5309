package com.norroto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.norroto.database.NorrotoDatabase;
import com.norroto.util.FileUtil;
import com.norroto.util.os.storage.StorageInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NorrotoContext {

    /**
     * Whether the file should be stored according to the Application Package directory on internal memory.
     */
    public final static String PERSIST_MODE_INTERNAL = "INTERNAL";

    /**
     * Whether the file should be stored according to the SD Card sharing strategy on internal memory.
     */
    public final static String PERSIST_MODE_SHARED = "SHARED";

    /**
     * Whether the file should be stored according to the SD Card sharing strategy on external memory.
     */
    public final static String PERSIST_MODE_EXTERNAL = "EXTERNAL";

    private static final String TEXTBOOK_PREFERENCES = "TextbookPreferences";

    private static boolean sdCardPreferenceAlreadyPersisted;

	private static String mCurrentUserLogin;
	private static String mCurrentUserPassword;

	private static final String TAG = NorrotoContext.class.getName();

    private static SQLiteDatabase database;

    private static Map<String, String>appParameters = new HashMap<String, String>();

	
	public static void destroy() {
	
	    if (database != null && database.isOpen()){
            database.close();
        }
	}

    /**
     * Joins the configured base URL and location with exactly one slash. A base ending in "/" plus
     * "books" or "/books" both give base + "/books". A null location returns the base without its
     * trailing slash.
     */
    public static String getWebsiteUrl(String location) {
        String websiteUrl = NorrotoApplication.getContext().getString(R.string.websiteUrl);
        StringBuilder builder = new StringBuilder();
        if (websiteUrl.endsWith("/")) {
            builder.append(websiteUrl.substring(0, websiteUrl.length() - 1));
        } else {
            builder.append(websiteUrl);
        }
        if (location != null) {
            if (!location.startsWith("/")) {
                builder.append("/");
            }
            builder.append(location);
        }
        return builder.toString();
    }

    public static String getApplicationId() {
        return NorrotoApplication.getContext().getString(R.string.applicationId);
    }

    public static String getAppVersion(){
        String appVersion = "UNKNOWN";
        try {
            appVersion = NorrotoApplication.getContext().getPackageManager().getPackageInfo(NorrotoApplication.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the fallback value
        }
        return appVersion;
    }

    /**
     * Returns the Wi-Fi MAC address, or a fixed fallback when the platform reports none.
     */
    public static String getDeviceId() {
        WifiManager wm = (WifiManager) NorrotoApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddr = wm.getConnectionInfo().getMacAddress();
        if ( macAddr == null ){ macAddr = "00:00:00:FA:0E:00"; }
        return macAddr;
    }

    public static String getSDCardStrategy(){
        return NorrotoApplication.getContext().getString(R.string.sdcard);
    }

    public static String getSDCardFolder(){
        return NorrotoApplication.getContext().getString(R.string.sdcardFolder);
    }

    /**
     * Check if SD Card is installed
     * 
     * @return Whether SD Card is installed
     */
    public static boolean hasSDCardMounted(){
    	// Checks the card reported by StorageInfo, not the primary shared storage reported by
    	// Environment.
    	return Environment.MEDIA_MOUNTED.equals(StorageInfo.getExternalStorageState());
    }

    /**
     * Remove SD Card chosen preference.
     */
    public static void removeSDCardStrategyPreference() {
        synchronized (NorrotoContext.class) {
        	SharedPreferences prefs = NorrotoApplication.getContext().getSharedPreferences(TEXTBOOK_PREFERENCES, Context.MODE_PRIVATE); 
        	Editor editor = prefs.edit();
        	editor.remove("SDCardStrategy");

            // force committing to persist data as soon as possible
            editor.commit();
            sdCardPreferenceAlreadyPersisted = false;
        }
    }

    /**
     * Set user's SD Card chosen preference to persist it. Only the first call
     * after start or removal is stored.
     * 
     * @param type INTERNAL / SHARED / EXTERNAL
     */
    public static void setSDCardStrategyPreference(String type) {
        // The flag lives only in memory. Only the first call after process start or after
        // removeSDCardStrategyPreference writes; later calls are ignored until then. After a
        // restart, the next call overwrites the stored value.
        synchronized (NorrotoContext.class) {
            if (!sdCardPreferenceAlreadyPersisted) {

            	SharedPreferences prefs = NorrotoApplication.getContext().getSharedPreferences(TEXTBOOK_PREFERENCES, Context.MODE_PRIVATE);
        		Editor editor = prefs.edit();
        		editor.putString("SDCardStrategy", type);
        	
                // force committing to persist data as soon as possible
            	editor.commit();
            	sdCardPreferenceAlreadyPersisted = true;
            }
            return;
        }
    }

    /**
     * Retrieve user's SD Card chosen preference.
     * 
     * @return SD Card strategy preference.
     */
    public static String getSDCardStrategyPreference() {
        synchronized (NorrotoContext.class) {

        	SharedPreferences prefs = NorrotoApplication.getContext().getSharedPreferences(TEXTBOOK_PREFERENCES, Context.MODE_PRIVATE);
    		return prefs.getString("SDCardStrategy", null);
        }
    }

    private static String getSharedSDCardStrategy() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return PERSIST_MODE_SHARED;
        }
        else {
            return PERSIST_MODE_INTERNAL;
        }
    	
    }

    /**
     * Falls back from EXTERNAL to SHARED, and from there to INTERNAL, depending on which storage
     * is mounted.
     */
    private static String getExternalSDCardStrategy() {
        if (Environment.MEDIA_MOUNTED.equals(StorageInfo.getExternalStorageState())) {
            return PERSIST_MODE_EXTERNAL;
        }
        else {
    		return getSharedSDCardStrategy();
        }
    }
    /**
     * Retrieves the currently pathway where the app's resources
     * are being stored on SD Card.
     * 
     * @param overrides Whether the resolved strategy should be persisted as user's preference.
     * @return The path (e.g., /SD_CARD/Android/data/...)
     */
    public static String getFileFolder(boolean overrides) {
        return getFileFolder(overrides, false);
    }

    /**
     * Retrieves either the currently pathway for storing
     * application's resources or only the root directory for installed SD Card
     * (e.g., as for "/SD_CARD/Android/data/..." it just returns "/SD_CARD/").
     * 
     * @param overrides Whether the resolved strategy should be persisted as user's preference.
     * @param rootDir True for retrieving only the root SD Card directory.
     * @return The path (i.e., either "/SD_CARD/Android/data/..." or "SD_CARD_DIR/").
     */
    public static String getFileFolder(boolean overrides, boolean rootDir) {

    	// A stored preference wins and is used without checking whether its storage is mounted.
    	// Without one, the configured strategy is downgraded to the best mounted option.
    	String strategy = getSDCardStrategyPreference();
    	if (strategy == null){
    		strategy = getSDCardStrategy();

    		if (PERSIST_MODE_SHARED.equalsIgnoreCase(strategy)) {
    			strategy = getSharedSDCardStrategy();
        	}
    		else if (PERSIST_MODE_EXTERNAL.equalsIgnoreCase(strategy)) {
    			strategy = getExternalSDCardStrategy();
        	}
    	}
    	
    	//if user wants to use it as user's preference
    	if (overrides) {
            // A missing card only shows a warning. The strategy is still persisted and its path
            // returned.
            if (!isMounted(strategy)) {
                Toast toast = Toast.makeText(NorrotoApplication.getContext(),
                    	"SDCard n\u00e3o instalado.",
                    	Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            setSDCardStrategyPreference(strategy);
        }
        
        // Getting SD card path
    	String path = null;
    	if (PERSIST_MODE_SHARED.equalsIgnoreCase(strategy)) {
            String sd_card_path = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = rootDir ? sd_card_path : ( sd_card_path + "/" + getSDCardFolder() );
        }
    	else if (PERSIST_MODE_EXTERNAL.equalsIgnoreCase(strategy)) {
            String sd_card_path = StorageInfo.getExternalStorageDirectory();
            path = rootDir ? sd_card_path : ( sd_card_path + "/" + getSDCardFolder() );
        }
    	else {
    		// INTERNAL and any unrecognised strategy resolve to the app's private data directory;
    		// rootDir has no effect here.
    		path = NorrotoApplication.getContext().getApplicationInfo().dataDir;
        }
    	
    	return path;
    }

    /**
     * Only SHARED and EXTERNAL can be unmounted; every other strategy counts as mounted.
     */
    private static boolean isMounted(String strategy) {
		if(PERSIST_MODE_SHARED.equalsIgnoreCase(strategy) && !(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {

			return false;
		}
		else if (PERSIST_MODE_EXTERNAL.equalsIgnoreCase(strategy) && !(Environment.MEDIA_MOUNTED.equals(StorageInfo.getExternalStorageState()))) {

			return false;
		}
		else {
			return true;
		}
}

    /**
     * Retrieves the full path for a filename according to the current SD Card strategy.
     * 
     * @param filename As ZIP file.
     * @return The full path (i.e., "/SD_CARD/Android/data/com.norroto.books/files/....").
     */
    public static String getFilePath(String filename) {
        // By default it should avoid overriding user's SD Card preference
        return getFilePath(filename, false);
    }

    /**
     * Retrieves the full path for a filename according to the current SD Card strategy.
     * 
     * @param filename As ZIP file.
     * @param overrides Whether the resolved strategy should be persisted as user's preference.
     * @return The full path (i.e., "/SD_CARD/Android/data/com.norroto.books/files/....").
     */
	public static String getFilePath(String filename, boolean overrides) {
		String fileFolder = getFileFolder(overrides);
        	// Trying to fetch the zip file placed on SD Card /Android/data/...
        	String pathname = fileFolder + "/" + "files" + "/" + filename;
        	File dir = new File(pathname);
		// If nothing exists under "files", the sliced path under "data" is returned without
		// checking that it exists.
		if (!dir.exists()) {
			// then try the sliced location under "data"
			pathname = fileFolder + "/" + "data" + "/" + NorrotoContext.sliceFileName(filename) + filename;

		}

        // remove an existing empty file at the resolved path
         if (FileUtil.deleteEmptyFile(new File(pathname))){
             Log.d(TAG, "File deleted because it already exists and is empty: " + dir.getAbsolutePath());
         }

		return pathname;
	}
	
	/**
	 * Builds up to four directory levels from two-character chunks of the reversed name. For
	 * "abcdefgh" the reverse is "hgfedcba", giving "hg/fe/dc/ba/". For "abcdef" it gives
	 * "fe/dc/ba/", and for "abcde" "ed/cb/": a last single character makes no level.
	 */
	public static String sliceFileName(String filename) {
		String reverse = new StringBuffer(filename).reverse().toString();
		StringBuilder resultName = new StringBuilder(40);
		int ii=0;
		for(; ii <= 6 && ii + 1 < filename.length(); ii+=2) {
			resultName.append(reverse.substring(ii, ii+2));
			resultName.append("/");
		}
		
		return resultName.toString();
	}

	public static void setCurrentUserInfo(String login, String password) {
		NorrotoContext.mCurrentUserLogin = login;
		NorrotoContext.mCurrentUserPassword = password;
	}
	
	public static String getCurrentUserLogin() {
		return NorrotoContext.mCurrentUserLogin;
	}
	
	public static String getCurrentUserPassword() {
		return NorrotoContext.mCurrentUserPassword;
	}

    /**
     * Returns the same shared writable handle; there is no separate read-only connection.
     */
    public static SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        // Opens lazily and reopens after destroy() or any other close, so callers should not cache
        // the returned handle across a destroy().
        if (database == null || !database.isOpen())
            database = new NorrotoDatabase(NorrotoApplication.getContext()).getWritableDatabase();
        return database;
    }

    /**
     * Acts only when the configured strategy is EXTERNAL and no card is mounted. A stored EXTERNAL
     * preference then finishes the activity, and the callback never runs. With no preference, the
     * user is asked: yes stores SHARED and runs the callback later, no finishes the activity. In
     * every other case the callback runs immediately.
     */
    public static void confirmSDCard (final Activity activity, final Runnable callback) {
        boolean skipCallback = false;
        if (NorrotoContext.PERSIST_MODE_EXTERNAL.equals(NorrotoContext.getSDCardStrategy())) {
            if (NorrotoContext.getSDCardStrategyPreference() != null && NorrotoContext.getSDCardStrategyPreference().equals(PERSIST_MODE_EXTERNAL) && !NorrotoContext.hasSDCardMounted()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.noSdCard)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
                skipCallback = true;
            }
            else if (NorrotoContext.getSDCardStrategyPreference() == null && !NorrotoContext.hasSDCardMounted()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.noSdCardContinue)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                NorrotoContext.setSDCardStrategyPreference(NorrotoContext.PERSIST_MODE_SHARED);
                                callback.run();
                            }
                        })
                        .show();
                skipCallback = true;
            }
        }
        if (!skipCallback) {
            callback.run();
        }
    }

    /**
     * Returns the live process-wide map itself, so changes made by a caller are seen everywhere.
     */
    public static Map<String,String> getAppParameters(){
        return appParameters;
    }

}
