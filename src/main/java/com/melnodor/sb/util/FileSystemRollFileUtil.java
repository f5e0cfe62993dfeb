package com.melnodor.sb.util;

import java.io.File;

/**
 * {@link IRollFileUtil} on the real file system.
 */
public class FileSystemRollFileUtil implements IRollFileUtil {

    @Override
    public boolean fileExists(String fileName) {
        return new File(fileName).exists();
    }

    @Override
    public boolean renameFile(String oldName, String newName) {
        return new File(oldName).renameTo(new File(newName));
    }

    @Override
    public void deleteOnExit(String fileName) {
        new File(fileName).deleteOnExit();
    }
}
