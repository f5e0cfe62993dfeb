/*
 * Runs SBAdminClient as the jsbadmin command: init, then execute only if init accepted the
 * arguments, then exit status 0. Any throwable prints the command name and formatted error, with
 * the server URI when the exception carries one, plus a stack trace, and sets status 1. close runs
 * in finally, and a failure there also sets 1.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;

/**  
 * Application wrapper around the {@link com.melnodor.sb.apps.SBAdminClient}
 * class.  This provides a way to run SBAdminClient directly from an
 * application argument vector.<p/>
 *
 */

public class sbadmin 
{
    public static void main(String[] args) 
    {
        final String command = "jsbadmin";
        final SBAdminClient sbadmin = new SBAdminClient(command);
        int exitstatus;
            
        try {
            if (sbadmin.init(args)) {
                sbadmin.execute();
            }
            exitstatus = 0;
        } catch (StreamBaseException t) {
            String uri = t.getParam("streambase.uri");
            if (null == uri) {
                uri = "";
            } else {
                // A present URI sits between the command and the error, as in "jsbadmin: <uri>:
                // <error>".
                uri = ": " + uri;
            }
            System.out.println(command + uri + ": " + ErrorFormatter.format(t));
            t.printStackTrace();
            Msg.debug(t);
            exitstatus = 1;
        } catch(Throwable t) {
            System.out.println(command + ": " + ErrorFormatter.format(t));
            t.printStackTrace();
            Msg.debug(t);
            exitstatus = 1;
        } finally {
            try {
                sbadmin.close();
            } catch (StreamBaseException t) {
                System.out.println(command + ": " + ErrorFormatter.format(t));
                Msg.debug(t);
                exitstatus = 1;
            }
        }
        // The status is 1 if either running the command or closing failed.
        System.exit(exitstatus);
    }
    
}
