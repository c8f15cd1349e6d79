/*
 * Sums the byte length of a file or, recursively, of everything under a directory, and scales it
 * to the unit asked for.
 */
package com.weltarex.util;

import java.io.File;

/**
 * 文件大小工具类
 */
public class FileSizeUtil {
    /**
     * 获取文件或文件夹的大小
     *
     * @param filePath 文件路径
     * @param sizeType 1 B, 2 KB, 3 MB, 4 GB
     * @return 大小，读取失败为0
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        long size = getSize(new File(filePath));
        // Units step by 1024: 1536 bytes with sizeType 2 give 1.5; 1 and any unknown type give
        // plain bytes.
        switch (sizeType) {
            case 2: // KB
                return size / 1024.0;
            case 3: // MB
                return size / (1024.0 * 1024);
            case 4: // GB
                return size / (1024.0 * 1024 * 1024);
            default:
                return size;
        }
    }

    private static long getSize(File file) {
        // A missing path is not a directory and File.length gives it 0; a directory whose listing
        // fails adds nothing.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
