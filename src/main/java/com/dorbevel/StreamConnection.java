/*
 * TunnelConnection over a stream pair, remote address and port supplied by the caller, each
 * returned unchanged by its getter.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class StreamConnection
        implements TunnelConnection
{
    private InputStream input;
    private OutputStream output;
    private InetAddress address;
    private int port;

    public InputStream getInputStream()
            throws IOException
    {
        return input;
    }

    public OutputStream getOutputStream()
            throws IOException
    {
        return output;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * close does nothing, so the supplied streams stay open and their owner must close them.
     */
    public void close()
            throws IOException
    {
    }

    /**
     * The timeout is ignored, so reads block exactly as the supplied input stream does.
     */
    public void setSoTimeout(int timeout)
    {
    }

    public String describe()
    {
        // "IO" is the fixed label this connection reports for itself.
        return "IO";
    }

    public StreamConnection(InputStream inputstream, OutputStream outputstream, InetAddress inetaddress, int port)
    {
        input = inputstream;
        output = outputstream;
        address = inetaddress;
        this.port = port;
    }
}
