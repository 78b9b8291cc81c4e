/*
 * Adapts an RMI-IIOP Tie to the CORBA Servant and InvokeHandler interfaces. Each request passes to
 * the tie with a wrapped response handler, and a wrapped reply stream is unwrapped before it
 * returns to the ORB.
 */
package com.dorbevel;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class CorbaServantWrapper extends Servant implements InvokeHandler
{
    private EjbHomeServant container;
    private Tie tie;

    public OutputStream _invoke ( String method, InputStream input, ResponseHandler handler)
    {
        // Each call wraps the ORB's handler anew, so the tie always writes through
        // ResponseHandlerWrapper.
        OutputStream os = tie._invoke ( method, input, new ResponseHandlerWrapper( handler ) );

        if (os instanceof CorbaOutputStreamWrapper)
        {
            // The ORB receives the underlying delegate stream rather than the wrapper.
            return ((CorbaOutputStreamWrapper)os).delegate;
        }

        return os;
    }

    public String[] _all_interfaces( POA poa, byte[] objectId )
    {
        // The poa and objectId arguments are ignored; repository IDs come from the container.
        return container.getRepositoryIds();
    }

    public Tie getTie()
    {
        return this.tie;
    }

    public CorbaServantWrapper(EjbHomeServant container, Tie tie)
    {
        this.container =container;
        this.tie = tie;
    }
}
