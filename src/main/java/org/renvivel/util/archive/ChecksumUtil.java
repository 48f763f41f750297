package org.renvivel.util.archive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksums sent to NGAS.
 */
public final class ChecksumUtil {

    private ChecksumUtil() {
    }

    /**
     * @param path the file
     * @return the CRC-32 of the file's bytes, as a decimal number
     * @throws IOException
     */
    public static String calculateNgamsCrc32(final String path) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc.update(buffer, 0, n);
            }
        }
        // getValue holds the unsigned 32-bit CRC in a long, so the string runs from 0 to
        // 4294967295 and is never negative.
        return Long.toString(crc.getValue());
    }
}
