/*
 * Tests PhotoResizer.resizeFile, which rewrites a photo file in place. photo writes a blank bitmap
 * in a chosen format and size. size reads the result back: the dimensions through bounds-only
 * decoding, and the format from the file's first bytes. One test covers scaling and re-encoding;
 * the other sets an EXIF rotation first and expects the pixels turned and the tag cleared.
 */
package com.melvolor.autobud.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The profile photo goes up 640 px wide, as a JPEG, turned upright by its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
public class PhotoResizerTest {

    /**
     * Gives each test fresh files, which are removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File photo(int width, int height, Bitmap.CompressFormat format) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap compressed at quality 90; only its size and format matter
            // here.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    /** Width, height and format as the bytes on disk give them. */
    private static String size(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        byte[] data = Files.readAllBytes(file.toPath());
        // A JPEG file starts with the bytes FF D8, the start-of-image marker.
        boolean jpeg = (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        return options.outWidth + "x" + options.outHeight + (jpeg ? " jpeg" : " other");
    }

    @Test
    public void scalesToSixHundredFortyWideKeepingTheShapeInPlace() throws IOException {
        File wide = photo(1600, 1200, Bitmap.CompressFormat.JPEG);
        // The same file is returned, overwritten in place.
        assertEquals(wide, PhotoResizer.resizeFile(wide.getPath()));
        // The scale factor is 640 / 1600 = 0.4, so 1200 becomes 480.
        assertEquals("640x480 jpeg", size(wide));

        File tallPng = photo(1000, 2000, Bitmap.CompressFormat.PNG);
        PhotoResizer.resizeFile(tallPng.getPath());
        // The scale factor is 640 / 1000 = 0.64, so 2000 becomes 1280; the PNG is written back as
        // a JPEG.
        assertEquals("640x1280 jpeg", size(tallPng));
    }

    /** A camera shot held upright carries "rotate 90": it goes up turned, and small as any other. */
    @Test
    public void turnsByTheExifOrientationAndThenClearsIt() throws IOException {
        File shot = photo(1600, 1200, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        PhotoResizer.resizeFile(shot.getPath());
        // The 640x480 result is turned a quarter turn, which swaps it to 480x640.
        assertEquals("480x640 jpeg", size(shot));
        // The orientation tag is reset, so viewers do not rotate the already-turned pixels again.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                new ExifInterface(shot.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
    }
}
