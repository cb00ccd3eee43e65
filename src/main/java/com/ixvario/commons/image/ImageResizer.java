package com.ixvario.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvario.commons.cache.DataCache;

public class ImageResizer {

    /**
     * Decodes the file at the largest power-of-two reduction that still covers reqWidth x
     * reqHeight; null when the file is missing or is no image. A given cache keeps the bitmap under
     * its path.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, DataCache<Bitmap> cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        if (bitmap != null && cache != null) {
            cache.addToCache(filename, bitmap, false);
        }
        return bitmap;
    }
}
