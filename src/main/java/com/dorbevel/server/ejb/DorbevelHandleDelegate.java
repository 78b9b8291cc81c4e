/*
 * Handle delegate that resolves an EJBHome from a JNDI name read with readUTF. The lookup uses the
 * context passed to the constructor or, when that is null, a new InitialContext that is then kept
 * for later reads. Naming failures reach callers as IOException, and the object-reading and both
 * write methods leave the streams untouched.
 */
package com.dorbevel.server.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DorbevelHandleDelegate
  implements HandleDelegate, Serializable
{
  public DorbevelHandleDelegate(Context context)
  {
    this.context = context;
  }
  
  /**
   * @inheritDoc
   */
  public EJBHome readEJBHome(ObjectInputStream in)
    throws IOException
  {
    String location = in.readUTF();
    
    try
    {
      Context ctx = getContext();
      if (ctx == null)
      {
        // Storing the new context in the field lets later reads reuse it; after deserialization
        // the transient field is null again and this path runs once more.
        ctx = context = new InitialContext();
      }
      Object o = ctx.lookup(location);
      
      // Anything bound at the name that is not an EJBHome, including null, is reported as an
      // IOException.
      if (o instanceof EJBHome)
      {
        return (EJBHome) o;
      }
      else
      {
        throw new IOException("Found a '"+o+"' at '"+location+"', expected a javax.ejb.EJBHome");
      }
    }
    catch (NameNotFoundException e)
    {
      throw new IOException("No EJBHome found at '"+location+ '\'');
    }
    catch (NamingException e)
    {
      throw new IOException("Naming error looking up EJBHome at '"+location+"' in '"+context+'\'');
    }
  }
  
  /**
   * @inheritDoc
   */
  public EJBObject readEJBObject(ObjectInputStream in)
  {
    // Returns null without reading anything from the stream.
    return null;
  }
  
  /**
   * @inheritDoc
   */
  public void writeEJBHome(EJBHome home, ObjectOutputStream out)
  {
    // do nothing
  }
  
  /**
   * @inheritDoc 
   */
  public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream out)
  {
    // do nothing
  }
  
  /**
   * Overridable hook that readEJBHome asks for the lookup context.
   */
  protected Context getContext()
  {
    return context;
  }
  
  /**
   * This field is transient; a deserialized delegate creates a default InitialContext on first lookup.
   */
  private transient Context context;
}
