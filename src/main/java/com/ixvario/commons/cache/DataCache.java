/*
 * Two-level cache: an in-memory LRU backed by one serialized file per key on disk. getInstance
 * finds or creates a retained fragment tagged by the disk directory, and the cache object lives in
 * that fragment, so repeated calls with the same FragmentManager and directory share one instance.
 * Memory and disk are read by separate calls, so a caller checks getFromMemCache first and falls
 * back to getFromDiskCache. Disk methods are synchronized on the instance, and addToCache writes
 * memory first, then disk.
 */
package com.ixvario.commons.cache;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.ixvario.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Memory (LRU) and disk cache keyed by strings such as URLs. One instance per FragmentManager and
 * disk dir, kept in a retained headless fragment so it survives configuration changes. Disk
 * entries are Serializable values, one file per key (MD5 of the key), written through at once,
 * so flush and close have nothing buffered to write.
 */
public class DataCache<T> {

    private static final String TAG = DataCache.class.getSimpleName();
    /**
     * Counts entries, not bytes, because LruCache's default sizeOf counts 1 per entry.
     */
    private static final int MEM_CACHE_ENTRIES = 64;

    public static class DataCacheParams {
        public File diskCacheDir;

        public DataCacheParams(Context context, String uniqueName) {
            this(FileUtils.getDiskCacheDir(context, uniqueName));
        }

        public DataCacheParams(File diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }
    }

    public static class RetainFragment extends Fragment {
        /**
         * Holds the cache untyped, and getInstance casts it back, so every caller of one tag must
         * use the same T.
         */
        private Object object;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private final DataCacheParams params;
    private final LruCache<String, T> memCache = new LruCache<String, T>(MEM_CACHE_ENTRIES);

    private DataCache(DataCacheParams params) {
        this.params = params;
    }

    @SuppressWarnings("unchecked")
    public static <T> DataCache<T> getInstance(FragmentManager fm, DataCacheParams params) {
        // The directory path is part of the tag, so each disk directory gets its own cache within
        // a FragmentManager.
        String tag = TAG + ":" + params.diskCacheDir;
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss allows this after the activity state is saved, and
            // executePendingTransactions makes the fragment findable by tag at once, so a second
            // call right after doesn't add another one.
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        if (fragment.object == null) {
            fragment.object = new DataCache<T>(params);
        }
        return (DataCache<T>) fragment.object;
    }

    public T getFromMemCache(String key) {
        // Not synchronized, as LruCache locks itself; a null key is answered here because LruCache
        // rejects null keys.
        return key != null ? memCache.get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized T getFromDiskCache(String key) {
        File file = diskFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            return (T) in.readObject();
        } catch (Exception e) {
            // Any read or deserialization failure is logged and reported as a miss; the file is
            // left in place.
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            close(in);
            close(fileIn);
        }
    }

    /**
     * The disk entry is written when there is none yet or when overwriteDisk is set.
     */
    public synchronized void addToCache(String key, T data, boolean overwriteDisk) {
        if (key == null || data == null) {
            return;
        }
        // Memory is updated for every value, even non-Serializable ones that never reach disk.
        memCache.put(key, data);
        File file = diskFile(key);
        // With overwriteDisk false an existing file is kept, so disk may hold an older value than
        // memory now does.
        if (file == null || !(data instanceof Serializable) || (file.isFile() && !overwriteDisk)) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            // Creates the directory on demand, so writing works without a prior initDiskCache.
            file.getParentFile().mkdirs();
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            close(out);
        }
    }

    public synchronized void initDiskCache() {
        if (params.diskCacheDir != null) {
            params.diskCacheDir.mkdirs();
        }
    }

    public synchronized void clearCache() {
        memCache.evictAll();
        // Deletes only the files directly in the directory and keeps the directory; listFiles
        // gives null when it doesn't exist.
        File[] files = params.diskCacheDir != null ? params.diskCacheDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void flush() {
    }

    public void close() {
    }

    private File diskFile(String key) {
        if (key == null || params.diskCacheDir == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits,
            // so a digest with leading zero bytes still gives a full-length name.
            return new File(params.diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
