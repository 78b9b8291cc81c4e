/*
 * Adapts an RMI-IIOP Tie to a POA servant. Requests are passed to the Tie with a wrapped response
 * handler, and a wrapped output stream that comes back is unwrapped before it is returned.
 */
package com.dorbevel;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class CorbaServant extends Servant
  implements InvokeHandler
{
  private Tie tie;
  private String[] interfaces;

  public String[] _all_interfaces(POA poa, byte[] objectId)
  {
    // The same interface list is returned for any POA and object id.
    return this.interfaces;
  }

  public OutputStream _invoke(String method, InputStream is, ResponseHandler reh)
  {
    OutputStream os = 
      this.tie._invoke(method, is, new ResponseHandlerWrapper(reh));

    if ((os instanceof CorbaOutputStreamWrapper)) {
      return ((CorbaOutputStreamWrapper)os).delegate;
    }
    return os;
  }

  public CorbaServant(Tie tie, String[] interfaces) {
    if (interfaces == null) throw new NullPointerException();
    this.tie = tie;
    this.interfaces = interfaces;
  }
}
