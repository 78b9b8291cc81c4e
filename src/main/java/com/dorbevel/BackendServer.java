/*
 * Represents one backend server in an Island, identified by address and port and built from a
 * backend-server XML element or from given values. An active flag and a last-seen timestamp
 * together decide isAlive. writeXml prints the server back as a backend-server element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

public class BackendServer implements com.dorbevel.XmlWritable
{
    public java.net.InetAddress address;
    public int port;
    /**
     * Milliseconds since the epoch, set at construction and updated through setLastSeen.
     */
    private long lastSeen;
    public Island cluster;
    public long pingTime;
    public boolean active;

    public boolean isActive()
    {
        return active;
    }

    public void setLastSeen( long t )
    {
        lastSeen = t;
    }

    public void setPingTime( long t )
    {
        pingTime = t;
    }

    public java.net.InetAddress getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isAlive()
    {
        boolean alive = false;

        // Example: an inactive server last seen 30000 ms ago is alive, one seen 90000 ms ago is
        // not; an active server is always alive.
        if( active || lastSeen >= System.currentTimeMillis() - 60000 )
            alive = true;

        return alive;
    }

    public java.lang.String toString()
    {
        return "server "+address+':'+port+" in "+cluster;
    }

    public void writeXml( java.io.PrintWriter out, String indent )
    {
        // The host is written from getHostName(), which can trigger a reverse name lookup when the
        // address was given numerically.
        out.println( indent+"<backend-server host=\""+com.dorbevel.xml.XMLUtils.escapeXml( address.getHostName() )+"\" port=\""+port+"\" />" );
    }

    private final void initTimestamp()
    {
        lastSeen = System.currentTimeMillis();
    }

    public BackendServer( com.dorbevel.Island cluster, org.w3c.dom.Node node )
    throws InstantiationException
    {
        initTimestamp();
        this.cluster = cluster;

        String hostStr = XMLUtils.getAttribute( node, "host" );
        if( hostStr==null ) hostStr = "0.0.0.0";
        try
        {
            this.address = java.net.InetAddress.getByName( hostStr );
        }
        catch( java.net.UnknownHostException e )
        {
            throw new InstantiationException( "Unkown host specified in backend-server: "+hostStr+" ("+e.getMessage()+')' );
        }
        String portStr = XMLUtils.getAttribute( node, "port" );
        if( portStr!=null )
            this.port = Integer.parseInt( portStr );
        this.active = true;
    }

    /**
     * Leaves active false, so the server counts as alive only for 60000 ms after construction
     * unless setLastSeen is called.
     */
    public BackendServer( Island cluster, java.net.InetAddress address, int port )
    {
        initTimestamp();
        this.cluster = cluster;
        this.address = address;
        this.port = port;
    }
}
