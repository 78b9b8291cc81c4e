/*
 * Wraps another javax.rmi.CORBA.UtilDelegate and forwards each call to it unchanged, except
 * writeRemoteObject. That method first lets objects implementing CorbaReferenceProvider or
 * CorbaStreamWritable marshal themselves, and passes only other objects to the wrapped delegate.
 */
package com.dorbevel;

import java.rmi.RemoteException;

import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class DelegatingUtilDelegate implements javax.rmi.CORBA.UtilDelegate
{
  /**
   * Set once by the constructor; every method dereferences it, so it must not be null.
   */
  private UtilDelegate delegate;

  public Object copyObject(java.lang.Object obj, ORB orb) throws java.rmi.RemoteException
  {
    return delegate.copyObject(obj,orb);
  }

  public Object[] copyObjects(java.lang.Object[] obj, ORB orb) throws java.rmi.RemoteException
  {
    return delegate.copyObjects(obj,orb);
  }

  public ValueHandler createValueHandler()
  {
    return delegate.createValueHandler();
  }

  public String getCodebase(java.lang.Class clz)
  {
    return delegate.getCodebase(clz);
  }

  public javax.rmi.CORBA.Tie getTie(java.rmi.Remote remoteObj)
  {
    return delegate.getTie(remoteObj);
  }

  public boolean isLocal(javax.rmi.CORBA.Stub stub) throws java.rmi.RemoteException
  {
    return delegate.isLocal(stub);
  }

  public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException
  {
    return delegate.loadClass(className, remoteCodebase, loader);
  }

  public RemoteException mapSystemException(org.omg.CORBA.SystemException ex)
  {
    return delegate.mapSystemException(ex);
  }

  public java.lang.Object readAny(InputStream is)
  {
    return delegate.readAny(is);
  }

  public void registerTarget(javax.rmi.CORBA.Tie tie, java.rmi.Remote remoteObj)
  {
    delegate.registerTarget(tie,remoteObj);
  }

  public void unexportObject(java.rmi.Remote remoteObj) throws java.rmi.NoSuchObjectException
  {
    delegate.unexportObject(remoteObj);
  }

  public RemoteException wrapException(java.lang.Throwable obj)
  {
    return delegate.wrapException(obj);
  }

  public void writeAbstractObject(OutputStream os, Object obj)
  {
    delegate.writeAbstractObject(os,obj);
  }

  public void writeAny(OutputStream os, Object any)
  {
    delegate.writeAny(os,any);
  }

  public void writeRemoteObject(OutputStream os, Object obj)
  {
    // Checked before CorbaStreamWritable, so an object implementing both is written by its CORBA
    // reference.
    if (obj instanceof CorbaReferenceProvider)
    {
      try
      {
        // The provider's result must be an org.omg.CORBA.Object, or the cast throws
        // ClassCastException.
        os.write_Object
        (
          (org.omg.CORBA.Object) ((CorbaReferenceProvider) obj)._getCORBAReference()
        );
      }
      catch (RemoteException ex)
      {
        // The RemoteException becomes an unchecked RuntimeException because writeRemoteObject
        // declares no checked exceptions; only its toString text is kept, not the cause.
        throw new RuntimeException(ex.toString());
      }
    }
    else if (obj instanceof CorbaStreamWritable)
    {
      try
      {
        ((CorbaStreamWritable) obj).writeTo(os);
      }
      catch (RemoteException ex)
      {
        throw new RuntimeException(ex.toString());
      }
    }
    else
    {
      // Plain remote objects fall through to the wrapped delegate's own marshalling.
      delegate.writeRemoteObject(os, obj);
    }
  }

  /**
   * Keeps the given delegate as is, with no null check.
   */
  public DelegatingUtilDelegate(UtilDelegate delegate)
  {
    this.delegate = delegate;
  }
}
