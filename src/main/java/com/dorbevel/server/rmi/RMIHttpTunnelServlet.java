/*
 * Bridges tunneled HTTP connections to the RMI server of the application hosting this servlet:
 * init looks that server up from a servlet context attribute, and connect hands each connection to
 * it.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.TunnelConnection;
import com.dorbevel.server.http.HttpTunnelServlet;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;

public class RMIHttpTunnelServlet extends HttpTunnelServlet {
    private RMIServer server;
    
    public void init() throws ServletException
    {
        super.init();
  		server = ((ApplicationContainer) getServletContext().getAttribute( "orion.application" )).getServer().getRMIServer();
    }
    

    protected void connect (TunnelConnection connection)
        throws IOException
    {
        try {
            // A naming failure from acceptConnection is reported as an IOException carrying its
            // message.
            server.acceptConnection (connection, false);
        } catch (NamingException e) {
            throw new IOException ("Authentication error: " + e.getMessage ());
        }
    }
}
