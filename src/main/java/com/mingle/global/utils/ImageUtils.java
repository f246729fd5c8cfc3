/*
 * Shrinks an image file before upload. A bounds-only decode reads the image size, a sampled decode
 * loads the pixels, and an exact scale brings the longest side down to the limit. A JPEG copy is
 * then written to the app cache.
 */
package com.mingle.global.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Writes a JPEG copy of the image at path, its longest side at most maxSide, to the cache
     * folder and answers the copy's path, or null when the image cannot be read or written. The
     * image is decoded at the smallest power-of-two reduction that still covers maxSide.
     */
    public static String resizeImage(Context context, String path, int maxSide) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight. The flag is cleared right after, because
        // otherwise the second decode would load no pixels either.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For a 4000x3000 image and maxSide 1000, the loop first computes 4000/2=2000, which
        // reaches 1000, so the sample becomes 2. It then computes 4000/4=1000, still reaching
        // 1000, so the sample becomes 4. At 4000/8=500 it stops, giving a 1000x750 bitmap that
        // needs no further scaling.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        final Bitmap original = BitmapFactory.decodeFile(path, options);
        if (original == null) {
            return null;
        }
        final int longest = Math.max(original.getWidth(), original.getHeight());
        // When the sampled bitmap is still too big, the scale finishes the job. For example,
        // 1500x900 with maxSide 1000 gives a scale of 0.667 and so 1000x600. Math.max(1, …) keeps
        // a very thin image from getting a zero dimension.
        final float scale = longest > maxSide ? (float) maxSide / longest : 1f;
        final Bitmap resized = Bitmap.createScaledBitmap(original,
                Math.max(1, Math.round(original.getWidth() * scale)),
                Math.max(1, Math.round(original.getHeight() * scale)), true);
        // The copy's name comes from the source file name, so resizing the same file again
        // overwrites the earlier copy.
        final File copy = new File(context.getCacheDir(), "resized_" + new File(path).getName() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            if (!resized.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return copy.getPath();
    }
}
