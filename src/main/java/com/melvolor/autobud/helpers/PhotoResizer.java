/*
 * Shrinks a photo file in place to 640 pixels wide, keeping its aspect ratio, and re-encodes it as
 * JPEG at quality 70. Any EXIF rotation is baked into the pixels. The orientation tag is read
 * before the file is overwritten. Afterwards it is reset to undefined, so viewers do not rotate
 * the already rotated image again.
 */
package com.melvolor.autobud.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoResizer {

    private static Bitmap resize(Bitmap image) {
        // The width is always set to 640, so narrower images are enlarged. For example, 4000x3000
        // gives a ratio of 1.333 and a height of 480.
        int maxWidth = 640;

        float ratio = (float) image.getWidth() / image.getHeight();
        int height = (int) (maxWidth / ratio);

        return Bitmap.createScaledBitmap(image, maxWidth, height, true);
    }

    /**
     * Returns a File for the same path when decoding succeeded, and null when the file could not
     * be decoded as a bitmap. Errors while writing are swallowed, so a non-null result does not
     * prove the rewrite happened.
     */
    public static File resizeFile(String file) {

        ExifInterface ei = null;
        String exifOrientation = null;
        File f = null;
        try {
            // A missing or unreadable EXIF block only leaves the orientation unknown; the resize
            // still goes ahead.
            ei = new ExifInterface(file);

        } catch (IOException e) {
            e.printStackTrace();

        }
        if (ei != null) {
            exifOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        Bitmap bm = BitmapFactory.decodeFile(file);


        if (bm != null) {
            Bitmap resized = resize(bm);
            f = new File(file);
            try {
                // Without an orientation tag the image is written unrotated
                int orientation = exifOrientation != null
                        ? Integer.parseInt(exifOrientation)
                        : ExifInterface.ORIENTATION_UNDEFINED;

                FileOutputStream out = new FileOutputStream(f);
                // Rotation is applied after resizing. For 90 and 270 degrees the saved image
                // therefore ends up 640 pixels tall rather than 640 wide.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        resized = rotateImage(resized, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        resized = rotateImage(resized, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        resized = rotateImage(resized, 270);
                        break;
                }


                resized.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
                bm.recycle();
                resized.recycle();

            } catch (Exception e) {

            }

            // The tag is reset only when one was present, which includes images tagged as normal
            // orientation.
            if (exifOrientation != null) {
                try {
                    ExifInterface newFile = new ExifInterface(file);

                    newFile.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_UNDEFINED));

                    newFile.saveAttributes();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return f;
    }

    /**
     * Builds a new bitmap from the whole source, drawn through the rotation matrix with filtering.
     * The source bitmap is not modified.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
