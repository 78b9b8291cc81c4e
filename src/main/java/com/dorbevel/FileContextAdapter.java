/*
 * Exposes a remote naming context through the JNDI Context interface by forwarding each operation
 * to a ContextRemote. A remote call that fails with RemoteException is rethrown as a
 * NamingException whose message includes the cause, so callers handle one exception type.
 * Sub-contexts returned by createSubcontext or lookup are wrapped in new adapters, so callers keep
 * navigating through the same interface. No environment is kept: reads return a fresh empty table
 * and updates return null.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextRemote;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileContextAdapter extends ContextBase2
{
  ContextRemote contextRemote;

  public Object addToEnvironment(String propName,Object propVal)  { return null; }
  public void bind(String name,Object obj)  throws NamingException
  { try
    { contextRemote.bind(name, obj);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void close()
  { ;
  }

  public Context createSubcontext(String name)
    throws NamingException
  { try
    { return new FileContextAdapter(contextRemote.createSubcontext(name));
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void destroySubcontext(String name)
    throws NamingException
  { try
    { contextRemote.destroySubcontext(name);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  /**
   * Uses the same enumeration wrapper as listBindings; the false flag here and true there is the
   * only difference between the two listing calls.
   */
  public NamingEnumeration list(String name)
    throws NamingException
  { try
    {
      return new MapEntryEnumeration(contextRemote.list(name), false);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  { try
    {
      return new MapEntryEnumeration(contextRemote.listBindings(name), true);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public Hashtable getEnvironment()
  { return new Hashtable();
  }

  /**
   * Plain objects are returned as received; only remote contexts get wrapped.
   */
  public Object lookup(String name)
    throws NamingException
  { try
    {
      Object o=contextRemote.lookup(name);
      if (o instanceof ContextRemote)
        return new FileContextAdapter((ContextRemote)o);
      return o;
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  /**
   * Throws an unchecked exception rather than a NamingException, so callers that catch only naming
   * errors will not intercept it.
   */
  public Object lookupLink(String name) throws NamingException
  { throw new UnsupportedOperationException("lookupLink is not supported");
  }

  public void rebind(String name,Object obj)
    throws NamingException
  { try
    { contextRemote.rebind(name, obj);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void unbind(String name)  throws NamingException
  { try
    { contextRemote.unbind(name);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public void rename(String oldName,String newName)
    throws NamingException
  { try
    { contextRemote.rename(oldName, newName);
    }
    catch (RemoteException f)
    { throw new NamingException("Communication error: "+f);
    }
  }

  public Object removeFromEnvironment(String propName) { return null; }

  /**
   * Forwarded like the other operations; the remote side decides what storing to the parent means.
   */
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
