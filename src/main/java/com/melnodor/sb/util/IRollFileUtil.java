package com.melnodor.sb.util;

/**
 * {@link IRollFileUtil} is a collection of file-related utility methods used for size-based rolling-files.
 */
public interface IRollFileUtil {
    
    /**
     * @param fileName File/pathname to test.
     * @return True if the file exists.  False otherwise.
     */
    public boolean fileExists(String fileName);
    
    /**
     * @param oldName File/pathname to rename.
     * @param newName New file/pathname.
     * @return True if the move was successful, false otherwise.
     */
    public boolean renameFile(String oldName, String newName);
    
    /**
     * Try to delete the file whose name is fileName when the JVM exits.
     * @param fileName Name of file to delete.
     */
    public void deleteOnExit(String fileName);
}
