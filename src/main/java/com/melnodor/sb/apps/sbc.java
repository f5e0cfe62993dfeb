/*
 * Runs SBClient as the jsbc command in the same way as sbadmin: init, execute only if init
 * accepted the arguments, close in finally, then exit with 0 on success or 1 if running or closing
 * failed. Errors print the command, the server URI when the exception carries one, and the
 * formatted message, without a stack trace.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;

/**  
 * Application wrapper around the {@link com.melnodor.sb.apps.SBClient}
 * class.  This provides a way to run SBClient directly from an
 * application argument vector.<p/>
 *
 */

public class sbc 
{    
    public static void main(String[] args) 
    {
        final String command = "jsbc";
        final SBClient sb = new SBClient(command);
        int exitstatus;
            
        try {
            if (sb.init(args)) {
                sb.execute();
            }
            // init returning false still counts as success.
            exitstatus = 0;

        } catch (StreamBaseException  t) {
            String uri = t.getParam("streambase.uri");
            if (null == uri) {
                uri = "";
            } else {
                // The URI is shown after the command name only when the exception carries a
                // streambase.uri parameter.
                uri = ": " + uri;
            }
            System.out.println(command + uri + ": " + ErrorFormatter.format(t));
            Msg.debug(t);
            exitstatus = 1;
        } catch(Throwable t) {
            System.out.println(command + ": " + ErrorFormatter.format(t));
            Msg.debug(t);
            exitstatus = 1;
        } finally {
            try {
                sb.close();
            } catch (StreamBaseException t) {
                System.out.println(command + ": " + ErrorFormatter.format(t));
                Msg.debug(t);
                exitstatus = 1;
            }
        }
        System.exit(exitstatus);
    }
    
}
