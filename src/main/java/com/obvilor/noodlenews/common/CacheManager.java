/*
 * Chooses where downloaded videos, Volley responses and images are cached on disk. Videos go to a
 * fixed subfolder of external cache storage when write permission is granted and the storage is
 * mounted, and otherwise to the app's internal cache. cleanVideoCache reuses that same lookup and
 * deletes files whose name ends in an expiry time already in the past. The Volley cache always
 * sits in internal cache storage, and the image cache is one lazily created instance shared by all
 * callers.
 */
package com.obvilor.noodlenews.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import timber.log.Timber;

public class CacheManager {

    public static final String VIDEO_CACHE_NAME = "__nnews_video";
    public static final String VOLLEY_CACHE_NAME = "noodlenews_volley_cache";
    /**
     * 30 * 1024 * 1024 bytes.
     */
    public static final int VOLLEY_CACHE_MAX_SIZE = 31457280; // 30MB

    /**
     * Retrieve a Uri to safely store downloaded video files
     * @param gameActivity
     * @return a Uri for storage of video cache files, or null if none could be created
     */
    public static Uri getVideoCacheDirectoryUri(Activity gameActivity) {
        Uri result = null;

        File cacheDirectory = null;
        try {
            // Both conditions must hold; a check that throws is treated the same as missing
            // permission and leaves cacheDirectory null.
            boolean canUseExternal = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (canUseExternal) {
                cacheDirectory = gameActivity.getExternalCacheDir();
                Timber.i("NoodleNews cache: using external storage");
            }
            else {
                Timber.i("NoodleNews cache: no external storage permission");
            }
        } catch (Exception e) {
            Timber.i("NoodleNews cache: permission check error -- assuming no external storage permission");
        }

        // getExternalCacheDir can return null, and a directory that does not exist is not used
        // either; both cases fall back to internal cache storage.
        if ((cacheDirectory == null) || !cacheDirectory.exists()) {
            cacheDirectory = gameActivity.getCacheDir();
        }

        boolean success = false;
        if (cacheDirectory != null) {
            File videoCacheDirectory = new File(cacheDirectory.getPath() + File.separator + VIDEO_CACHE_NAME);
            success = true;

            if (!videoCacheDirectory.exists()) {
                // mkdir creates only the last path component; if it fails, the method returns null
                // instead of a Uri.
                success = videoCacheDirectory.mkdir();
            }

            if (success) {
                result = Uri.fromFile(videoCacheDirectory);
            }
        }

        return result;
    }

    /**
     * Cleans the video cache directory of expired files
     * @param gameActivity
     */
    public static void cleanVideoCache(Activity gameActivity) {
        Uri videoCacheDirectoryUri = getVideoCacheDirectoryUri(gameActivity);
        if(videoCacheDirectoryUri != null) {
            String videoCacheDirectoryPath = videoCacheDirectoryUri.getPath();
            File videoCacheDirectory = new File(videoCacheDirectoryPath);
            LinkedList<File> invalidVideoFiles = new LinkedList<File>();

            // File names end with "_<expiry time in ms>"
            for(File f : videoCacheDirectory.listFiles()) {
                String[] exploded = f.getName().split("_");
                // Only the text after the last underscore is parsed, e.g. "intro_5000" gives 5000
                // ms after the epoch, which has already passed, so the file is deleted; a name
                // whose last part is not a number throws NumberFormatException and stops the
                // cleanup.
                long dateLong = Long.parseLong(exploded[exploded.length - 1]);
                Date expiryDate = new Date(dateLong);

                if(new Date().after(expiryDate)) {
                    invalidVideoFiles.add(f);
                }
            }

            for(File f : invalidVideoFiles) {
                boolean deleted = f.delete();
                if(!deleted) {
                    // A file that cannot be deleted now is queued for deletion when the JVM exits
                    // normally.
                    f.deleteOnExit();
                }
            }
        }
    }

    /**
     * Retrieve a disk cache for volley HTTP requests
     * @param gameActivity
     * @return
     */
    public static DiskBasedCache getVolleyDiskCache(Activity gameActivity) {
        // Each call builds a new DiskBasedCache object over the same internal directory, capped at
        // 30 MB.
        File volleyCacheDirectory = new File(gameActivity.getCacheDir().getPath(), VOLLEY_CACHE_NAME);
        DiskBasedCache outputCache = new DiskBasedCache(volleyCacheDirectory, VOLLEY_CACHE_MAX_SIZE);
        return outputCache;
    }

    private static NoodleImageCache _imageCache = null;

    public static NoodleImageCache getNoodleImageMemoryCache(Activity gameActivity) {
        if(_imageCache == null) {
            // Built once from the first activity's cache path; later activities get the same
            // instance whatever their path.
            _imageCache = new NoodleImageCache(gameActivity.getCacheDir().getPath());
        }
        return _imageCache;
    }
}
