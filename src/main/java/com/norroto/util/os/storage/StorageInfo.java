package com.norroto.util.os.storage;

import android.content.Context;
import android.os.Environment;

import com.norroto.NorrotoApplication;

import java.io.File;

/**
 * The removable card (SD card), as opposed to the primary shared storage that Environment reports.
 * The card is the first of the app's external files dirs that the platform reports as removable;
 * on a device that is the secondary volume, as dirs of unmounted volumes come back null.
 */
public class StorageInfo {

    /**
     * Used to cut the app-specific suffix off a files dir. For example,
     * "/storage/1A2B-3C4D/Android/data/<pkg>/files" becomes "/storage/1A2B-3C4D".
     */
    private static final String ANDROID_DATA = File.separator + "Android" + File.separator + "data" + File.separator;

    /**
     * The card's Environment.MEDIA_* state; MEDIA_REMOVED when no removable volume is present.
     */
    public static String getExternalStorageState() {
        File dir = findRemovableFilesDir();
        if (dir == null) {
            return Environment.MEDIA_REMOVED;
        }
        String state = Environment.getExternalStorageState(dir);
        // A null state is reported as MEDIA_UNKNOWN, so callers always get a non-null string.
        return state != null ? state : Environment.MEDIA_UNKNOWN;
    }

    /**
     * The card's root directory (e.g. "/storage/1A2B-3C4D"), or null when no removable volume is
     * present.
     */
    public static String getExternalStorageDirectory() {
        File dir = findRemovableFilesDir();
        if (dir == null) {
            return null;
        }
        String path = dir.getAbsolutePath();
        int index = path.indexOf(ANDROID_DATA);
        // If the marker is missing (-1) or sits at index 0, the whole files dir path is returned
        // as is.
        return index > 0 ? path.substring(0, index) : path;
    }

    private static File findRemovableFilesDir() {
        Context context = NorrotoApplication.getContext();
        // Before the application context is available, this behaves as if no card were present.
        if (context == null) {
            return null;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            try {
                // The first removable dir wins. With several removable volumes, the later ones are
                // never returned.
                if (Environment.isExternalStorageRemovable(dir)) {
                    return dir;
                }
            } catch (IllegalArgumentException e) {
                // not a path on a storage volume known to the platform
            }
        }
        return null;
    }
}
