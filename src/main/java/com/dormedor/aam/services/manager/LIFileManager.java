/*
 * Maps each LIResourceManager cache type to a storage place and keeps files there under names made
 * by LIUtils.hash of a link. External types use /Android/data/<package>/files or /cache under
 * external storage while it is mounted or not removable, and the app's own files or cache
 * directory otherwise. Other methods build on getAppDirectory to open input and output streams,
 * create target or .tmp files, and report free space. The delete family clears whole cache types
 * or, through LIResourceCacheTime, only files older than an age, walking directory trees
 * recursively.
 */
package com.dormedor.aam.services.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class LIFileManager {

    private static final String TAG = com.dormedor.aam.services.manager.LIFileManager.class.getName();

    /**
     * Path pieces joined under the external storage root: /Android/data/<package> plus /files/ for
     * EXTERNAL or /cache/ for EXTERNAL_CACHE.
     */
    private static final String EXTERNAL_ROOT_PATH = "/Android/data/";
    private static final String EXTERNAL_FILE_PATH = "/files/";
    private static final String EXTERNAL_CACHE_PATH = "/cache/";
    private static final String EXTERNAL_MEDIA_PATH = "/media/";

    /**
     * Returns 0 when external storage is not mounted. Both StatFs values are widened to double
     * before multiplying so large cards do not overflow int: 1,000,000 free blocks of 4096 bytes
     * gives 4,096,000,000, above Integer.MAX_VALUE.
     */
    public static double getAvailableSDSpace() {
        double sdAvailSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        }
        return sdAvailSize;
    }

    /**
     * Only the two external types are measured, on the filesystem holding their app directory.
     * Every other type, or a directory that does not exist yet, gives 0.
     */
    public static double getAvailableSpace(Context context, LIResourceManager.LIResourceCacheType cacheType) {
        double availSize = 0.0;

        switch (cacheType) {
            case EXTERNAL:
            case EXTERNAL_CACHE:
                File cacheDirectory = getAppDirectory(context, cacheType);
                if (cacheDirectory != null && cacheDirectory.exists()) {
                    StatFs stat = new StatFs(cacheDirectory.getPath());
                    availSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
                }
                break;
            default:
                break;
        }

        return availSize;
    }

    /**
     * Before Gingerbread the platform cannot be asked, so storage is treated as removable.
     * getAppDirectory then picks external storage only when it is mounted.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }

        return true;
    }

    /**
     * External storage is used when mounted, or even unmounted if it is built in. For EXTERNAL or
     * EXTERNAL_CACHE the result is /Android/data/<package>/files/ or /cache/ under it. Otherwise
     * EXTERNAL maps to getFilesDir and EXTERNAL_CACHE to getCacheDir. The directory is not created
     * here.
     */
    public static File getAppDirectory(Context context, LIResourceManager.LIResourceCacheType cacheType) {
        File appDir = null;
        String sdState = android.os.Environment.getExternalStorageState();
        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED) || !isExternalStorageRemovable()) {
            File sdDir = android.os.Environment.getExternalStorageDirectory();
            String appExtDirectory = EXTERNAL_ROOT_PATH + context.getPackageName();
            if (cacheType == LIResourceManager.LIResourceCacheType.EXTERNAL)
                appExtDirectory += EXTERNAL_FILE_PATH;
            else if (cacheType == LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE)
                appExtDirectory += EXTERNAL_CACHE_PATH;
            appDir = new File(sdDir, appExtDirectory);
        } else {
            if (cacheType == LIResourceManager.LIResourceCacheType.EXTERNAL) {
                appDir = new File(context.getFilesDir().getPath());
            } else if (cacheType == LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE) {
                appDir = new File(context.getCacheDir().getPath());
            }
        }

        Log.d(TAG, "appDir: " + appDir.getPath());

        return appDir;
    }

    /**
     * Gives null when the type's directory does not exist yet. Otherwise it names the hashed file
     * in it, without checking that the file itself exists.
     */
    public static File getAppFile(Context context, String linkToFile, LIResourceManager.LIResourceCacheType cacheType) {
        File appFile = null;
        File appDirectory = getAppDirectory(context, cacheType);
        if (appDirectory != null && appDirectory.exists()) {
            String fileName = LIUtils.hash(linkToFile);
            appFile = new File(appDirectory, fileName);
        }

        return appFile;
    }

    /**
     * INTERNAL reads through openFileInput and INTERNAL_CACHE from getCacheDir. The external types
     * read only an existing file from getAppFile. A missing file, or any other type, yields null
     * instead of an exception. The caller owns and must close the returned stream.
     */
    public static InputStream getData(Context context, String linkToFile, LIResourceManager.LIResourceCacheType cacheType) {
        InputStream inputStream = null;
        try {
            switch (cacheType) {
                case INTERNAL:
                    inputStream = context.openFileInput(LIUtils.hash(linkToFile));
                    break;
                case INTERNAL_CACHE: {
                    File f = new File(context.getCacheDir(), LIUtils.hash(linkToFile));
                    inputStream = new FileInputStream(f);
                    break;
                }
                case EXTERNAL:
                case EXTERNAL_CACHE: {
                    File f = getAppFile(context, linkToFile, cacheType);
                    if (f != null && f.exists()) {
                        inputStream = new FileInputStream(f);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return inputStream;
    }

    /**
     * The external types go through createOutputFile, which makes the directory and file first. A
     * FileNotFoundException from any branch is swallowed and yields null, as does an unhandled
     * type.
     */
    public static FileOutputStream createOutputStream(Context context, String linkToFile, LIResourceManager.LIResourceCacheType cacheType) {
        FileOutputStream fos = null;
        try {
            switch (cacheType) {
                case INTERNAL:
                    fos = context.openFileOutput(LIUtils.hash(linkToFile), Context.MODE_PRIVATE);
                    break;
                case INTERNAL_CACHE: {
                    File f = new File(context.getCacheDir(), LIUtils.hash(linkToFile));
                    fos = new FileOutputStream(f);
                    break;
                }
                case EXTERNAL:
                case EXTERNAL_CACHE:
                    File file = createOutputFile(context, linkToFile, cacheType);
                    if (file != null)
                        fos = new FileOutputStream(file);
                    break;
                default:
                    break;
            }
        } catch (FileNotFoundException e) {
        }
        return fos;
    }

    /**
     * Creates the type's directory tree when absent. createNewFile leaves an existing file in
     * place, and a FileOutputStream opened on it later truncates it. If an IOException is thrown,
     * the File already built is still returned.
     */
    public static File createOutputFile(Context context, String linkToFile, LIResourceManager.LIResourceCacheType cacheType) {
        String encodedName = LIUtils.hash(linkToFile);
        File file = null;
        try {
            File appDirectory = getAppDirectory(context, cacheType);

            if (!appDirectory.exists())
                appDirectory.mkdirs();

            file = new File(appDirectory, encodedName);
            file.createNewFile();
            Log.d(TAG, "createOutputFile: " + linkToFile + " = " + file.toString());

        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        return file;
    }

    /**
     * Same as createOutputFile but adds .tmp to the hashed name, so the temporary and final files
     * share one directory and differ only by that suffix.
     */
    public static File createOutputTempFile(Context context, String linkToFile, LIResourceManager.LIResourceCacheType cacheType) {
        String encodedName = LIUtils.hash(linkToFile);
        File file = null;
        try {
            File appDirectory = getAppDirectory(context, cacheType);

            if (!appDirectory.exists())
                appDirectory.mkdirs();

            file = new File(appDirectory, encodedName.concat(".tmp"));
            file.createNewFile();
            Log.d(TAG, "createOutputFile: " + linkToFile + " = " + file.toString());

        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return file;
    }

    /**
     * Age thresholds for delete: a file is removed only when it was last modified longer ago than
     * the chosen span.
     */
    public static enum LIResourceCacheTime {
        WEEK,
        DAY,
        HOUR,
        MINUTE
    }

    /**
     * INTERNAL is not among the types cleared here, so files written with openFileOutput survive.
     */
    public static void deleteCache(Context context) {
        deleteCache(context, LIResourceManager.LIResourceCacheType.MEMORY);
        deleteCache(context, LIResourceManager.LIResourceCacheType.INTERNAL_CACHE);
        deleteCache(context, LIResourceManager.LIResourceCacheType.EXTERNAL);
        deleteCache(context, LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE);
    }

    public static void deleteCache(Context context, LIResourceManager.LIResourceCacheType type) {
        deleteCache(context, type, null);
    }

    /**
     * Only EXTERNAL_CACHE honours liCacheTime. INTERNAL_CACHE and EXTERNAL always remove every
     * file, and MEMORY delegates to LIResourceManager.clean.
     */
    public static void deleteCache(Context context, LIResourceManager.LIResourceCacheType type, LIResourceCacheTime liCacheTime) {
        switch (type) {
            case INTERNAL_CACHE:
                File fileCache = context.getCacheDir();
                delete(fileCache);
                break;
            case EXTERNAL: {
                String sdState = android.os.Environment.getExternalStorageState();
                // Unlike getAppDirectory, the external paths here are cleared only while storage
                // is mounted, with no fallback to built-in storage.
                if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                    File sdDir = android.os.Environment.getExternalStorageDirectory();
                    String appExtDirectory = EXTERNAL_ROOT_PATH + context.getPackageName() + EXTERNAL_FILE_PATH;
                    File externalFile = new File(sdDir, appExtDirectory);
                    delete(externalFile);
                }
                break;
            }
            case EXTERNAL_CACHE: {
                String sdState = android.os.Environment.getExternalStorageState();
                if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                    File sdDir = android.os.Environment.getExternalStorageDirectory();
                    String appExtDirectory = EXTERNAL_ROOT_PATH + context.getPackageName() + EXTERNAL_CACHE_PATH;
                    File externalFileCache = new File(sdDir, appExtDirectory);
                    if (liCacheTime != null) {
                        delete(externalFileCache, liCacheTime);
                    } else {
                        // Delete all cache
                        delete(externalFileCache);
                    }
                }
                break;
            }
            case MEMORY:
                LIResourceManager.clean();
                break;
            default:
                break;
        }
    }

    public static void delete(File f) {
        // A null age means an expiry of 0, so every file modified before now is removed.
        delete(f, null); // do always delete
    }

    public static void delete(File f, LIResourceCacheTime liCacheTime) {
        long expDiff = 0;
        Date date = new Date();

        if (liCacheTime != null) {
            switch (liCacheTime) {
                case WEEK:
                    // The spans in milliseconds are 604,800,000 for WEEK, 86,400,000 for DAY,
                    // 3,600,000 for HOUR and 60,000 for MINUTE; a null or unmatched age leaves 0.
                    expDiff = 7L * 24 * 60 * 60 * 1000;
                    break;
                case DAY:
                    expDiff = 24 * 60 * 60 * 1000;
                    break;
                case HOUR:
                    expDiff = 60 * 60 * 1000;

                    break;
                case MINUTE:
                    expDiff = 60 * 1000;
                    break;
                default:
                    break;
            }
        }

        // The current time is read once, so every file in the tree is judged against the same
        // instant.
        delete(f, date.getTime(), expDiff);
    }

    /**
     * Recurses into directories but deletes only plain files, so the directories themselves, even
     * when emptied, stay in place. A null or missing path does nothing.
     */
    public static void delete(File f, long timeMillCurrentDate, long timeMillExpire) {
        long diff;

        if (f != null && f.exists()) {
            if (f.isFile()) {
                diff = timeMillCurrentDate - f.lastModified();
                // The comparison is strict: with HOUR, a file modified two hours ago has diff
                // 7,200,000 > 3,600,000 and is deleted, while one modified exactly at the current
                // instant is kept even with expiry 0.
                if (diff > timeMillExpire) {
                    f.delete();
                }
            } else if (f.isDirectory()) {
                for (File c : f.listFiles())
                    delete(c, timeMillCurrentDate, timeMillExpire);
            }
        }
    }
}
