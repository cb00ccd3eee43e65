/*
 * Copies a whole InputStream into memory as text or onto a file in 4 KB chunks, logging I/O errors
 * rather than throwing them.
 */
package com.ixvario.commons.util;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams passed in stay open; their owners close them.
 */
public class StreamUtils {

    private static final String TAG = StreamUtils.class.getSimpleName();
    private static final int BUFFER_SIZE = 4 * 1024;

    public interface OnAmountDownloadListener {
        /**
         * downloadedAmount is the number of bytes written so far.
         */
        void onAmountDownload(int downloadedAmount);
    }

    public static String readInputStream(InputStream is) {
        return readInputStream(is, Xml.Encoding.UTF_8);
    }

    /**
     * The whole stream as text; what was read before an error, or "" at worst.
     */
    public static String readInputStream(InputStream is, Xml.Encoding encoding) {
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two reads is decoded whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        try {
            // An unknown charset name makes toString throw an UnsupportedEncodingException, which
            // is an IOException and ends in the empty string.
            return out.toString(StringUtils.encodingToString(encoding));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Copies the bytes as they come; the encoding does not change them.
     */
    public static void downloadDataToFile(InputStream is, Xml.Encoding encoding, File file, OnAmountDownloadListener listener) {
        File parent = file.getParentFile();
        // Creates missing folders first, since FileOutputStream fails without them; if that fails,
        // the open below throws and lands in the catch.
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int total = 0;
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (listener != null) {
                    // The listener gets the running total after every chunk: reads of 4096 then
                    // 1000 bytes give 4096 then 5096.
                    listener.onAmountDownload(total);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed copy removes the partial file rather than leaving truncated data behind.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
