/*
 * Compresses a string into gzip-format bytes in memory.
 */
package com.melvolor.autobud.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipHelper {

    public static byte[] compress(String string) throws IOException {
        // The string length is only the initial capacity; the buffer grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        // The text is encoded with the platform default charset.
        gos.write(string.getBytes());
        // Closing the gzip stream writes the remaining compressed data and the trailer, so calling
        // toByteArray before this would give incomplete output.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }
}
