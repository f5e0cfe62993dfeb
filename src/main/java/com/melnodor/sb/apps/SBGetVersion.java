/*
 * Prints the manifest Implementation-Version of a single jar file, or of every regular file in a
 * directory given with -d. main checks the arguments, and every error path goes through usage,
 * which exits with status -1, so the code after each check runs only for valid input.
 * getJarVersion(File) prints the file name, opens the file as a jar and hands it to
 * getJarVersion(JarFile), which scans the main manifest attributes. When no version is printed,
 * the file's size and modification time fill the line instead.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**  
 * This program is used by sbhealth to take a jar file or a directory
 * of jar files and print their version information.
 */

public class SBGetVersion
{
    private static void usage() 
    {
        System.out.println("This program is used by the internal command sbhealth to dump " +
                "the StreamBase version of jars.");
        System.out.println("SBGetVersion [jarPath | -d path/to/directory]");
        System.exit(-1);
    }

    public static void main(String args[]) 
    {
        String dirPath = null;

        if (args.length < 1) {
            System.out.println("You must supply a jar file, or directory path.");
            usage();
        }

        // Check for the "-d option"
        if ("-d".equals(args[0])) {
            // "-d" must be followed by exactly one directory path.
            if (args.length != 2) {
                System.out.println("You must supply a directory path.");
                usage();
            }
            dirPath = args[1];
        } else {
            // User supplied a single jar file. Check that it is a file and it exists.
            File file = new File(args[0]);
            if (!file.exists()) {
                System.out.println("File not found: " + args[0]);
                usage();
            }

            if (file.isDirectory()) {
                System.out.println("Expected a file but got a directory: " + args[0]);
                usage();
            }
            getJarVersion(new File(args[0]));
            // Exits after the single jar, so the directory code below runs only for -d.
            System.exit(0);
        }

        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            System.out.println("Directory not found: " + dirPath);
            usage();
        }

        // list returns bare names, so each is joined with dirPath; subdirectories are skipped and
        // not searched.
        String dirs[] = dir.list();
        for (String f : dirs) {
            File jar = new File(dirPath, f);
            if (jar.isFile())
                getJarVersion(jar);
        }
    }

    private static boolean getJarVersion(File file) 
    {
        JarFile jarfile = null;
        try {
            String jarName = file.getName();
            System.out.print("    " + jarName + ": ");
            try {
                jarfile = new JarFile(file);
            } catch (IOException e) {
                // The jar could not be opened, so this completes the line begun above with the
                // size in bytes (the # pattern prints no grouping) and the last-modified date.
                System.out.print(Msg.format("size={0,number,#}, last modified={1}\n", 
                        file.length(), new Date(file.lastModified())));
                return false;
            }

            if (!getJarVersion(jarfile)) {
                System.out.print(Msg.format("No version info: size={0,number,#}, last modified={1}\n", 
                        file.length(), new Date(file.lastModified())));
            }

            try {
                // Errors on close are ignored, since the version line is already printed.
                jarfile.close();
            } catch (IOException e) {}
            return true;
        } catch (Throwable t) {
            System.out.println("Problem getting version information: " + t.getMessage());
            return false;
        }
    }    

    private static boolean getJarVersion(JarFile jarfile)
    {
        try {
            Manifest manifest = jarfile.getManifest();
            Attributes attrs = manifest.getMainAttributes();
            for (Iterator<?> it = attrs.keySet().iterator(); it.hasNext();) {
                Attributes.Name attrName = (Attributes.Name) it.next();
                // True when the attribute name is a prefix of the literal, so
                // "Implementation-Version" matches; the first match in key-set order is printed.
                if ("Implementation-Version:".startsWith(attrName.toString())) {
                    String attrValue = attrs.getValue(attrName);
                    System.out.print(attrValue + "\n");
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
        }
        return false;
    }

}
