package com.melnodor.sb.internal;

import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientUtils {
    private ClientUtils() {
        /* Prevent instantiation */
    }

    /**
     * Matches the "-a" prefix used by the two methods below.
     */
    public static final char TOP_LEVEL_APPNAME_OPTION = 'a';

    /**
     * Add the file name of an application to a list of options.
     */
    public static List<String> addFileNameOption(List<String> options, File application) {
        // A null list is replaced by a new one; otherwise the caller's list is modified and
        // returned.
        if(options==null)
            options = new ArrayList<String>();
        if(application!=null) {
            // The name is joined to the flag with no space, e.g. "-aapp.sbapp".
            options.add("-a" + application.getName());
        }
        return options;
    }

    /**
     * Remove a file name option from an array of arguments.
     */
    public static List<String> removeFileNameOption(String[] args) {
        // Works on a copy, so args itself is never changed.
        List<String> allArgs = new ArrayList<String>();
        Util.addAll(allArgs, args);
        Iterator<String> iter = allArgs.iterator();
        while(iter.hasNext()) {
            String arg = iter.next();
            if(arg.startsWith("-a")) {
                iter.remove();
                // Only the first argument starting with "-a" is removed.
                break;
            }
        }
        return allArgs;
    }
}
