package com.dorbevel;

import com.dorbevel.naming.ContextRemote;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Adapts a ContextRemote to the JNDI Context interface. Each remote call turns a RemoteException
 * into a NamingException, and the message keeps only the exception's text.
 */
public class FileContextAdapter extends ContextBase2
{
  ContextRemote contextRemote;

  /**
   * Environment changes are ignored and always return null.
   */
  public Object addToEnvironment(String str,Object obj)  { return null; }
  public void bind(String ser,Object obj)  throws NamingException
  { try
    { contextRemote.bind(ser, obj);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void close()
  { ;
  }

  /**
   * The new remote subcontext is wrapped, so callers get a Context rather than the remote handle.
   */
  public Context createSubcontext(String ser)
    throws NamingException
  { try
    { return new FileContextAdapter(contextRemote.createSubcontext(ser));
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void destroySubcontext(String ser)
    throws NamingException
  { try
    { contextRemote.destroySubcontext(ser);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public NamingEnumeration list(String atr)
    throws NamingException
  { try
    {
      // Only the boolean flag differs from listBindings.
      return new MapEntryEnumeration(contextRemote.list(atr), false);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public NamingEnumeration listBindings(String ser)
    throws NamingException
  { try
    {
      return new MapEntryEnumeration(contextRemote.listBindings(ser), true);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  /**
   * Always a fresh, empty table, so changes to it are never seen by this context.
   */
  public Hashtable getEnvironment()
  { return new Hashtable();
  }

  public Object lookup(String ser)
    throws NamingException
  { try
    {
      // Remote subcontexts found by lookup are wrapped the same way as in createSubcontext. Any
      // other bound object is returned unchanged.
      Object o=contextRemote.lookup(ser);
      if (o instanceof ContextRemote)
        return new FileContextAdapter((ContextRemote)o);
      return o;
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  /**
   * Throws an unchecked exception, not a NamingException.
   */
  public Object lookupLink(String atr) throws NamingException
  { throw new UnsupportedOperationException("lookupLink is not supported");
  }

  public void rebind(String ser,Object obj)
    throws NamingException
  { try
    { contextRemote.rebind(ser, obj);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void unbind(String ser)  throws NamingException
  { try
    { contextRemote.unbind(ser);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void rename(String ser1,String str)
    throws NamingException
  { try
    { contextRemote.rename(ser1, str);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public Object removeFromEnvironment(String str) { return null; }

  public void storeToParent() throws NamingException
  { try
    { contextRemote.storeToParent();
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public FileContextAdapter(ContextRemote contextRemote)
  {
    this.contextRemote=contextRemote;
  }
}
