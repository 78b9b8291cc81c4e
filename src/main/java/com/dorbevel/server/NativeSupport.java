/*
 * Loads the native orion library, then passes a user name to the native setUser method, printing
 * progress to standard output.
 */
package com.dorbevel.server;

public class NativeSupport
{
    public static native void setUser(String user);
    
    public static void setUserInternal( String user )
    {
        System.out.print( "Setting native user to "+user+"... " );
        System.loadLibrary( "orion" );
        setUser(user);
        System.out.println( "done.");
    }
}
