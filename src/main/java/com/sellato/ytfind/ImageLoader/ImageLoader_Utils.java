/*
 * Copies all bytes from one stream to another in 1024-byte chunks, without closing either stream.
 */
package com.sellato.ytfind.ImageLoader;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader_Utils {

    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            int Read = 0;
            byte[] bytes = new byte[1024];
            // Loops until read returns -1 at end of stream; any exception ends the copy without
            // being reported.
            while ((Read = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, Read);
            }
        } catch (Exception ex) {

        }
    }
}
