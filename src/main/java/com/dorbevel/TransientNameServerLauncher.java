/*
 * Runs a class's static main method as a Runnable, passing the argument list as a String array.
 * When main throws, or is not accessible, nothing is rethrown: the message is appended to the
 * shared error buffer and written both to the log stream and to the log of the server found for
 * the owning naming container.
 */
package com.dorbevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

final
class TransientNameServerLauncher implements Runnable {
    public final void run() {
        try
        {
            // The null target invokes main as a static method, and the array is wrapped in an
            // Object[] so that it arrives as the single String[] parameter instead of being spread
            // out as separate arguments.
            mainMethod.invoke(null, new Object[] {arguments.toArray(new String[arguments.size()])});
        }
        catch(InvocationTargetException e)
        {
            String msg = "Error launching transient name server: "+e.getCause();
            errorLog.append(msg);
            CorbaNamingContainer.serverOf(owner).getLogStream().println(msg);
            CorbaNamingContainer.serverOf(owner).log(msg);
        }
        catch(IllegalAccessException e)
        {
            String msg = "No public main method found in '"+className+"' for the transient name server configuration";
            errorLog.append(msg);
            
            CorbaNamingContainer.serverOf(owner).getLogStream().println(msg);
            CorbaNamingContainer.serverOf(owner).log(msg);
        }
    }
    
    // C O N S T R U C T O R
    
    TransientNameServerLauncher( CorbaNamingContainer owner, 
                                        StringBuffer errorLog,
                                        String className, 
                                        List arguments, Method mainMethod) {

        this.owner = owner;
        this.errorLog = errorLog;
        this.className = className;
        this.arguments = arguments;
        this.mainMethod = mainMethod;
    }
    
    final CorbaNamingContainer owner;
    final StringBuffer errorLog;
    final String className;
    final List arguments;
    final Method mainMethod;

}
