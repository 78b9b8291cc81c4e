/*
 * Holds one HTTP session's attributes in a flat array of alternating key and value slots, guarded
 * by the instance monitor. setAttribute and removeAttribute fire binding and attribute-listener
 * events, while storeAttribute and discardAttribute change the array silently. invalidate takes
 * the session out of the application context's session table, unbinds listeners, clears the array
 * and drops the session's entry from the SSL session. writeState and readObject move the fields
 * through a stream in one fixed order, with activation listeners told before writing and after
 * reading. When the SSL session unbinds this object, the session invalidates itself unless the
 * context uses secure sessions.
 */
package com.dorbevel.server.http;

import com.dorbevel.EnvironmentInputStream;
import com.dorbevel.WebAppContext;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;

public class DorbevelHttpSession implements HttpSession, Serializable, SSLSessionBindingListener
{
  public static final long serialVersionUID = 5676799332747648088L;

  /**
   * Transient, so it is lost on serialization; readObject recovers it from the input stream when
   * readSession has not set it already.
   */
  public transient com.dorbevel.WebAppContext appContext;
  public transient User user;

  /**
   * Even indexes hold String keys and the following odd index holds their value; valueCount counts
   * slots, so it is twice the number of attributes.
   */
  protected Object[] values;
  protected int valueCount;

  /**
   * lastAccessedTime starts at -1 through initTimes, and isNew treats -1 as "never accessed".
   */
  public long creationTime;
  public long lastAccessedTime;
  public int maxInactiveInterval;
  public ByteString id;
  boolean invalidated;
  /**
   * Taken from the constructor's binaryId, or aliased to id.data when the session is read from a
   * stream.
   */
  public byte idByte[];
  SSLSession sslSession;

  public String        loginMethod;
  public Map           loginParameters;
  public ByteString    loginPath;

  public int status;
  /**
   * A packed IPv4 address that matchesAddress compares under a mask; it is written as a varint.
   */
  public int ip;

  public void putValue(String name, Object value) 
  {
    setAttribute(name, value);
  }

  public void setAttribute(String name, Object value)
  {
    // Arrays of any type pass this check alongside Serializable and EJB types. The check runs
    // before the invalidated check, so a bad value on an invalidated session gets
    // IllegalArgumentException.
    if (appContext.distributable && (value != null)
        && !(value instanceof EJBObject)
        && !(value instanceof Serializable)
        && !(value instanceof EJBHome)
        && !(value instanceof byte[])
        && !value.getClass().isArray()
      )
      throw new IllegalArgumentException("Only java.io.Serializable, javax.ejb.EJBObject and javax.ejb.EJBHome instances can"+
                                         " be bound to a session in a distributable web-application, not: "+value+" ("+value.getClass()+')');

    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    // A null value becomes a removal, so listeners see attributeRemoved rather than a replace.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }

    synchronized (this)
    {
      Object oldValue = putValueInternal(name, value);

      // The new value is bound before the old one is unbound, so storing the same object twice
      // under a name gives it valueBound and then valueUnbound.
      if (value instanceof HttpSessionBindingListener)
      {
        HttpSessionBindingListener hsbl = (HttpSessionBindingListener)value;
        hsbl.valueBound(new HttpSessionBindingEvent(this, name));
      }

      if (oldValue instanceof HttpSessionBindingListener)
      {
        HttpSessionBindingListener hsbl = (HttpSessionBindingListener)oldValue;
        hsbl.valueUnbound(new HttpSessionBindingEvent(this, name));
      }

      if (appContext.sessionAttributeListeners != null)
      {
        HttpSessionAttributeListener ls[] = appContext.sessionAttributeListeners;

        for (int i = 0; i < ls.length; i++)
        {
          // Replace events carry the old value and add events carry the new one.
          if (oldValue != null)
            ls[i].attributeReplaced(new HttpSessionBindingEvent(this, name, oldValue));
          else
            ls[i].attributeAdded(new HttpSessionBindingEvent(this, name, value));
        }
      }
    }
  }

  /**
   * Stores an attribute without sending any notifications
   */
  public void storeAttribute(String name, Object value)
  {
    // Nothing checks invalidation here; after markInvalidated the count is zero, so
    // putValueInternal starts a fresh array.
    synchronized (this)
    {
      putValueInternal(name, value);
    }
  }

  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public Object getAttribute(String name)
  {
    // The flag is read outside the lock; markInvalidated sets it before taking the monitor.
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    synchronized (this)
    {
      return findValue(name);
    }
  }

  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  public void removeAttribute(String name)
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    synchronized (this)
    {
      Object value = extractValue(name);

      if (value instanceof HttpSessionBindingListener)
      {
        HttpSessionBindingListener hsbl = (HttpSessionBindingListener)value;
        // Unlike setAttribute, this unbind event also carries the removed value.
        hsbl.valueUnbound(new HttpSessionBindingEvent(this, name, value));
      }

      if ((value != null) && (appContext.sessionAttributeListeners != null))
      {
        HttpSessionAttributeListener ls[] = appContext.sessionAttributeListeners;

        for (int i = 0; i < ls.length; i++)
          ls[i].attributeRemoved(new HttpSessionBindingEvent(this, name, value));
      }
    }
  }

  /**
   * Removes a session attribute without sending any notifications
   */
  public void discardAttribute(String name)
  {
    synchronized (this)
    {
      // No invalidation check, so this works on an invalidated session, where it finds nothing.
      extractValue(name);
    }
  }

  public HttpSessionContext getSessionContext()
  {
    return appContext;
  }

  public long getCreationTime()
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    return creationTime;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  /**
   * Locks this session first and then the context's session table.
   */
  public synchronized void invalidate()
  {
    synchronized (appContext.sessions)
    {
      // Because the method is synchronized, a second call waits for the first and then throws
      // here.
      if (invalidated)
        throw new IllegalStateException("Session was invalidated");

      appContext.removeSession(id);
      markInvalidated(false, true);
    }

    // The entry is removed only if the SSL session still maps this context's key to this very
    // session.
    if (sslSession != null
        && (sslSession.getValue("session-"+appContext.prefixBytes) == this))
      sslSession.removeValue("session-"+appContext.prefixBytes);

    if (user != null)
      this.user = null;
  }
 
  public void markInvalidated(boolean expired, boolean callListeners)
  {
    // The debug output calls getCreationTime, which throws once invalidated is set, so it has to
    // run before the flag changes.
    if (WebAppContext.sessionDebug)
    {
      if (expired)
        System.out.println("Invalidating session with id '"+getId()+"' at "+
                           new java.util.Date(System.currentTimeMillis())+
                           " (created at "+new java.util.Date(getCreationTime())+") due to timeout");
      else
      {
        System.out.println("Invalidating session with id '"+getId()+"' at "+
                           new java.util.Date(System.currentTimeMillis())+
                           " (created at "+new java.util.Date(getCreationTime())+") due to explicit invalidate() call");

        new Throwable("invalidate() called").printStackTrace();
      }
    }

    // Set before taking the monitor, so the flag checks made outside the lock start failing at
    // once.
    invalidated = true;

    synchronized (this)
    {
      if (callListeners)
      {
        // Steps over pairs; each listener gets a name-only event with no value.
        for (int i = 0; i < valueCount; i += 2)
          if (values[i + 1] instanceof HttpSessionBindingListener)
          {
            HttpSessionBindingListener hsbl = (HttpSessionBindingListener)values[i + 1];
            hsbl.valueUnbound(new HttpSessionBindingEvent(this, (String)values[i]));
          }
      }

      valueCount = 0;
      values = null;
    }
  }

  public String getId()
  {
    return id.toString();
  }

  public String[] getValueNames()
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    // valueCount is read before the lock; an empty session gets an empty array.
    if (valueCount == 0)
      return new String[0];

    synchronized (this)
    {
      // One name per pair: six slots give three names.
      String[] names = new String[valueCount / 2];

      for (int i = 0; i < valueCount; i += 2)
        names[i / 2] = (String)values[i];

      return names;
    }
  }

  public Enumeration getAttributeNames()
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    if (valueCount > 0)
    {
      synchronized (this)
      {
        List v = new ArrayList();

        for (int i = 0; i < valueCount; i += 2)
          v.add(values[i]);

        return Collections.enumeration(v);
      }
    }
    else
      return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public boolean isNew()
  {
    if (invalidated)
      throw new IllegalStateException("Session was invalidated");

    boolean isNew = false;

    // True only while lastAccessedTime is still the -1 written by initTimes.
    if (lastAccessedTime == -1)
      isNew = true;

    return isNew;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  public void setMaxInactiveInterval(int interval)
  {
    maxInactiveInterval = interval;
  }

  /**
   * Encodes the low 48 bits of the number as 12 letters 'A'-'P',
   * followed by the address bytes
   */
  public static byte[] buildSessionId(long number, byte[] ipAddress)
  {
    // Example: number 0x1A yields 'K' (10) and then 'B' (1), followed by ten 'A's, because the
    // lowest nibble comes first. The signed shift cannot matter, since only twelve nibbles are
    // read.
    int localSize = 0;

    if (ipAddress != null)
      localSize = ipAddress.length;

    byte sess[] = new byte[12 + localSize];

    for (int i = 0; i < 12; i++)
    {
      sess[i] = (byte)('A' + (number & 0xf));
      number >>= 4;
    }

    if (ipAddress != null)
      System.arraycopy(ipAddress, 0, sess, sess.length - ipAddress.length, ipAddress.length);

    return sess;
  }

  private final void writeObject(ObjectOutputStream out) throws IOException
  {
    writeState(out);
  }

  /**
   * Write the current state to the specified stream
   */
  public void writeState(ObjectOutputStream out) throws IOException
  {
    // Field order here has to match readObject exactly: two times, the interval, the id, the
    // address, the flag, the user name, the slot count, then the pairs.
    out.writeLong(creationTime);
    out.writeLong(lastAccessedTime);
    IOUtils.writeVarInt(out, maxInactiveInterval);

    id.writeTo(out);

    IOUtils.writeVarInt(out, ip);

    out.writeBoolean(invalidated);

    // An empty string stands for "no user", and readObject skips the user lookup when it reads
    // one.
    out.writeUTF((user == null || (user.getName() == null)) ?
                 "" : user.getName());

    // Writes the slot count and not the pair count, and the reader allocates exactly that many
    // slots.
    IOUtils.writeVarInt(out, valueCount);

    for (int i = 0; i < valueCount; i += 2)
    {
      out.writeUTF((String)values[i]);
      Object o = values[i + 1];

      // Each value is told it will passivate just before it is written.
      if (o instanceof HttpSessionActivationListener)
      {
        HttpSessionActivationListener hsal = (HttpSessionActivationListener)o;
        hsal.sessionWillPassivate(new HttpSessionEvent(this));
      }

      ApplicationServer.writeSessionValue(out, o);
    }
  }

  public static DorbevelHttpSession readSession(ObjectInputStream in, WebAppContext appContext) throws IOException, ClassNotFoundException
  {
    // Setting appContext first stops readObject from casting the stream to EnvironmentInputStream.
    DorbevelHttpSession newSession = new DorbevelHttpSession();
    newSession.appContext = appContext;

    newSession.readObject(in);

    return newSession;
  }

  private final void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Under plain Java deserialization, appContext is null here, so the stream has to be an
    // EnvironmentInputStream or the cast fails.
    if (appContext == null)
      appContext = ((EnvironmentInputStream)in).getWebAppContext();

    creationTime = in.readLong();
    lastAccessedTime = in.readLong();
    maxInactiveInterval = IOUtils.readVarInt(in);

    id = ByteString.readFrom(in);
    idByte = id.data;

    ip = IOUtils.readVarInt(in);

    invalidated = in.readBoolean();

    if (WebAppContext.debugLogging)
      System.out.println("Reading session "+id);

    String userName = in.readUTF();

    if ((userName != null) && !userName.equals(""))
    {
      // The thread's context container is switched to this context for the user lookup and
      // restored in finally, even if the lookup throws.
      ThreadState ts = ThreadState.getCurrentState();
      ContextContainer cc = ts.contextContainer;

      try
      {
        ts.contextContainer = appContext;
        user = appContext.getUserManager().getUser(userName);
      }
      finally
      {
        ts.contextContainer = cc;
      }
    }

    valueCount = IOUtils.readVarInt(in);

    // With no attributes, values stays null; putValueInternal allocates it on the first store.
    if (valueCount == 0)
      return ;
    else
      values = new Object[valueCount];

    for (int i = 0; i < valueCount; i += 2)
    {
      // Interning lets the == pass in the lookup methods match keys that are also interned, such
      // as string literals.
      values[i] = in.readUTF().intern();
      values[i + 1] = ApplicationServer.readSessionValue(in);
    }

    // Activation runs in a second pass, so every listener sees a fully populated session.
    for (int i = 0; i < valueCount; i += 2)
    {
      if (values[i + 1] instanceof HttpSessionActivationListener)
      {
        HttpSessionActivationListener hsal = (HttpSessionActivationListener)values[i + 1];
        hsal.sessionDidActivate(new HttpSessionEvent(this));
      }
    }
  }

  /**
   * Read the state from the specified stream
   */
  protected void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    readObject(in);
  }

  public HttpSessionRuntimeInfo getRuntimeInfo()
  {
    Map m = new HashMap();

    // Each value goes through getAttribute, which throws IllegalStateException for an invalidated
    // session.
    for (int i = 0; i < valueCount; i += 2)
    {
      String key = (String)values[i];
      m.put(key, getAttribute(key));
    }

    return new HttpSessionRuntimeInfo(creationTime,
                                      lastAccessedTime,
                                      (user == null ? null : user.getName()),
                                      m);
  }

  public void valueBound(SSLSessionBindingEvent event)
  {
  }

  /**
   * The current thread runs with this session's context as its context container while it
   * invalidates, and the old container is restored afterwards.
   */
  public void valueUnbound(SSLSessionBindingEvent event)
  {
    ThreadState ts = ThreadState.getCurrentState();
    ContextContainer cc = ts.contextContainer;

    try
    {
      ts.contextContainer = appContext;

      // Sessions of a context with secureSession set outlive their SSL session; others invalidate,
      // but only once.
      if (((appContext == null) || !appContext.secureSession) && !invalidated)
        invalidate();
    }
    finally
    {
      ts.contextContainer = cc;
    }
  }

  protected void finalize()
  {
    // Invalidates at collection time only for SSL hosts without secure sessions when attributes
    // remain.
    if (!invalidated && (values != null) && appContext.hostContext.ssl && !appContext.secureSession)
      invalidate();
  }

  public void setUser(User user)
  {
    this.user = user;
  }

  public boolean matchesAddress(byte[] ip, int mask)
  {
    int ipInt = (ip[0] << 24) + ((ip[1] << 16) & 0x00ff0000) + ((ip[2] << 8) & 0x0000ff00) + (ip[3] & 0x000000ff);
    boolean result = false;

    if ((ipInt & mask) == (this.ip & mask))
      result = true;

    return result;
  }

  /**
   * Removal moves the last pair into the freed slots, so order is not kept: removing a from
   * [a,b,c] leaves [c,b].
   */
  protected Object extractValue(String key)
  {
    // Go through a first pass where we use "==" comparisons only.
    for (int i = 0; i < valueCount; i += 2)
    {
      // The identity pass matches interned keys without a string comparison.
      if (key == values[i])
      {
        Object oldValue = values[i + 1];
        values[i] = values[valueCount - 2];
        values[i + 1] = values[valueCount - 1];
        valueCount -= 2;

        return oldValue;
      }
    }

    // If that didn't work, go through a second pass where we use ".equals()".
    for (int i = 0; i < valueCount; i += 2)
    {
      if (key.equals(values[i]))
      {
        Object oldValue = values[i + 1];
        values[i] = values[valueCount - 2];
        values[i + 1] = values[valueCount - 1];
        valueCount -= 2;

        return oldValue;
      }
    }

    return null;
  }

  protected Object findValue(String key)
  {
    // Go through the first pass using "==" comparisons only.
    for (int i = 0; i < valueCount; i += 2)
    {
      if (key == values[i])
        return values[i + 1];
    }

    // If that fails, go through a second pass using ".equals()" comparisons.
    for (int i = 0; i < valueCount; i += 2)
    {
      if (key.equals(values[i]))
        return values[i + 1];
    }

    return null;
  }

  protected Object putValueInternal(String key, Object o)
  {
    // Use "==" comparisons only in the first pass, followed by another pass of
    // ".equals()" which will find the appropriate key.
    for (int i = 0; i < valueCount; i += 2)
    {
      if (key == values[i])
      {
        Object oldValue = values[i + 1];
        values[i + 1] = o;

        return oldValue;
      }
    }

    for (int i = 0; i < valueCount; i += 2)
    {
      if (key.equals(values[i]))
      {
        Object oldValue = values[i + 1];
        values[i + 1] = o;

        return oldValue;
      }
    }

    // The first store allocates four slots, room for two attributes.
    if (valueCount == 0)
      values = new Object[2 * 2];
    else
    {
      // A full array doubles, four slots growing to eight, before the new pair is appended.
      if (valueCount >= values.length)
      {
        Object[] oldValues = values;
        values = new Object[valueCount * 2];
        System.arraycopy(oldValues, 0, values, 0, valueCount);
      }
    }

    values[valueCount] = key;
    values[valueCount + 1] = o;
    valueCount += 2;

    return null;
  }

  public String toString()
  {
    return "HTTP Session "+id;
  }

  public javax.servlet.ServletContext getServletContext()
  {
    return appContext;
  }

  private final void initTimes()
  {
    creationTime = System.currentTimeMillis();
    lastAccessedTime = -1;
  }

  /**
   * Used by readSession, which fills the fields from the stream.
   */
  protected DorbevelHttpSession()
  {
    initTimes();
  }

  public DorbevelHttpSession(com.dorbevel.WebAppContext context, ByteString id, byte[] binaryId, int maxInactiveInterval)
  {
    initTimes();
    this.appContext = context;
    this.maxInactiveInterval = maxInactiveInterval;

    this.id = id;
    this.idByte = binaryId;
  }
}
