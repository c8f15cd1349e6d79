package com.weltarex.util;

/**
 * Where SmbPlayFileService listens, which SmbManager puts into each video's URL.
 */
public class SmbFileUtil {
    /**
     * Set by SmbPlayFileService.onCreate; null and 0 until a bind succeeds.
     */
    public static String ip;
    public static int port;
}
