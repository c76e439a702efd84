package com.solronix.finemileagelog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes with a sample size chosen from the bitmap's bounds; for 1000x800 into 300x200, the loop
 * halves twice and ends with sampleSize 4, giving 250x200.
 */
public class BitmapLoader {
    public static Bitmap loadBitmap(byte[] array, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(array, 0, array.length, options);

        options.inJustDecodeBounds = true;
        int sampleSize = 1;

        while (options.outWidth > width && options.outHeight >= height) {
            options.outWidth /= 2;
            options.outHeight /= 2;
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);

        return bitmap;
    }
}
