package com.melnodor.sb.feedsim;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for input streams that read a feed simulation CSV file
 * identified by a path.
 */
public abstract class FeedSimCSVInputStream extends InputStream {
    /**
     * Only stored here; reading the file is left to subclasses.
     */
    private final String path;

    public FeedSimCSVInputStream(String path) throws IOException {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
