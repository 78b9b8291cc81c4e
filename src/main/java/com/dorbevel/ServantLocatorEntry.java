/*
 * Holds a name, an EJB home servant locator and a POA together as plain public fields set by the
 * constructor.
 */
package com.dorbevel;

import com.dorbevel.server.corba.EJBHomeServantLocator;

public class ServantLocatorEntry {
    public String name;
    public EJBHomeServantLocator locator;
    public org.omg.PortableServer.POA poa;
    
    public ServantLocatorEntry( String name , EJBHomeServantLocator locator , org.omg.PortableServer.POA poa ) {
        this.name = name;
        this.locator = locator;
        this.poa = poa;
    }
}
