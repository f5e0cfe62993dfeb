/*
 * Produces and checks a timestamp argument. getArg writes the current epoch milliseconds in
 * decimal, and validArg accepts a value within two minutes of the checking machine's clock in
 * either direction.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.StreamBaseException;

/** 
 * This class encodes and validates a string representing the studio command line
 * argument: the current time as milliseconds since Jan 1 1970 in decimal, which
 * is accepted if it lies within a two minute margin of the current time.
 * 
 */
public class StudioArg {

    private static int TIME_MARGIN = 2 * 60 * 1000;
    
    /** Returns a arg representing the current time
     */
    static public String getArg() throws StreamBaseException {
        return Long.toString(System.currentTimeMillis());
    }
    
    static public boolean validArg(String arg) throws StreamBaseException {
    	try {
    		long studioTime = Long.parseLong(arg);
    		long now = System.currentTimeMillis();
    		
    		// Example: an arg of 1000000 checked when now is 1100000 differs by 100000, under
    		// 120000, so it passes; a gap of exactly 120000 fails because the test is strict.
    		return Math.abs(now - studioTime) < TIME_MARGIN;
    	} catch (NumberFormatException e) {
    		throw new StreamBaseException(e);
    	}
    }
}
