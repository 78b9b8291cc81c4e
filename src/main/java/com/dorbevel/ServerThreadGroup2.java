/*
 * A thread group that prints uncaught exceptions, logs them to the server when one is set, and
 * exits the JVM with status 1 when the fatal.error.exit property is true.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

public class ServerThreadGroup2 extends ThreadGroup
{
    public ApplicationServer server;
    
    public void uncaughtException (Thread t, Throwable thr)
    {
        // print to the console, then to the server log if there is a server
        try
        {
            thr.printStackTrace();
            // The public field is read once, so the null check and the log call use the same
            // server.
            ApplicationServer s = server;
            if (s != null)
            {
                s.log ("Internal server error", thr);
            } 
        } 
        finally 
        {
            // The exit check is in finally, so it runs even if printing or logging throws; a
            // ThreadDeath raised during it is not printed.
            try
            {
                if (SystemProperties.getBooleanProperty ("fatal.error.exit", false))
                {
                    System.exit (1);
                }            
            }
            catch (Throwable thr2)
            {
                if (!(thr2 instanceof ThreadDeath))
                {
                    thr2.printStackTrace();
                }
            }
        }
    }    
    
    public ServerThreadGroup2 (String name, ApplicationServer server)
    {
        super (name);
        this.server = server;
    }
}
