/*
 * Filters SMB directory listings: a name passes if the listed location is a directory and the name
 * has no leading dot, or if the location is a file and the name ends in ".mp4".
 */
package com.weltarex.wifi.core;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class FileAndVideoFilter implements SmbFilenameFilter {

    @Override
    public boolean accept(SmbFile dir, String name) throws SmbException {
        return dir.isDirectory() && !name.startsWith(".") || dir.isFile() && name.endsWith(".mp4"); // 过滤文件类型
    }
}
