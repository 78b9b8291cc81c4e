/*
 * Abstract JMS connection base that keeps the client ID, the exception listener, the started and
 * closed flags and a list of sessions, and sends server work to a delegate supplied by a subclass.
 * start wakes threads parked in waitForStart and starts each registered session. stop stops each
 * session and waits for it before clearing the started flag. close stops the connection, closes
 * each session and only then marks it closed. Most public methods reject use after close with
 * IllegalStateException, and receiveMessage blocks on the started flag before asking the delegate
 * for a message.
 */
package com.dorbevel;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

/**
 * This class implements the connection functionality.
 */
public abstract class BaseConnection
  implements Connection
{
  public long handlerId;

  public String clientId;

  protected ExceptionListener exceptionListener;

  protected boolean started;

  /**
   * Set only at the end of close; once true, the guarded methods throw IllegalStateException and
   * close returns at once.
   */
  public boolean closed;

  /**
   * Number of threads currently inside the wait block of waitForStart; start calls notifyAll only
   * when it is above zero.
   */
  protected int waiterCount;
  
  protected String userName;

  public ExceptionListener getExceptionListener()
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");

    return exceptionListener;
  }

  public void setExceptionListener(ExceptionListener eListener)
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");

    exceptionListener = eListener;
  }

  public final String getClientID()
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");
    
    if (clientId != null)
      return clientId;

    return null;
  }

  public void setClientID(String clientId)
    throws InvalidClientIDException, JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");

    // A client ID passed to the constructor or set by an earlier call counts as configured, so the
    // ID can be set at most once.
    if (this.clientId != null)
      throw new IllegalStateException(
          "Client identity already configured, either administratively in the connection factory or with a previous setClientID(...) call");

    if (clientId == null)
      throw new NullPointerException("clientID was null");

    // The subclass hook runs before the field is assigned, so if applyClientId throws, clientId
    // stays null and the call can be retried.
    applyClientId(clientId);

    this.clientId = clientId;
  }

  public void start()
    throws JMSException
  {
    synchronized (this)
    {
      if (closed)
        throw new IllegalStateException("connection is closed");

      if (JmsServer.debug)
        System.out.println("JMS: CLIENT: Handler " + handlerId
            + ": Starting: " + waiterCount);

      // The flag is set before notifyAll so that woken waiters see started as true when they
      // recheck their loop condition.
      started = true;

      if (waiterCount > 0)
        notifyAll();

      AbstractJmsSession[] sess = getSessions();

      for (int n = 0; n < sess.length; n++)
        sess[n].start();
    }
  }

  /**
   * Blocks until the connection is started and returns true at once if it already is. A timeout of
   * 0 waits without limit, a negative timeout returns false when not started, and a positive one
   * waits that many milliseconds in total across wakeups; e.g. timeout 500 with 200 ms already
   * spent waits at most 300 more, then returns false.
   */
  protected boolean waitForStart(long timeout)
    throws JMSException
  {
    long start = timeout > 0 ? System.currentTimeMillis() : 0;
    
    try
    {
      if (started)
        return true;

      // started is read outside the lock and read again inside it, and the loop repeats after each
      // wakeup because wait can return on notifyAll, on timeout or spuriously.
      while (!started)
      {
        synchronized (this)
        {
          if (!started)
          {
            try
            {
              waiterCount++;

              if (timeout == 0)
                wait();
              else if (timeout < 0)
                return false;
              else
              {
                long cur = System.currentTimeMillis();
                long wl = cur - start;

                if (wl < timeout)
                  wait(timeout - wl);
                else
                  return false;
              }
            }
            finally
            {
              // Decremented in finally so the count stays right on a return, a timeout or an
              // interrupt.
              waiterCount--;
            }
          }
        }
      }
    }
    catch (InterruptedException x)
    {
      throw new JMSException("Interrupted while waiting");
    }

    return true;
  }

  public synchronized void stop()
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");

    if (!started)
      return;

    // Each session is stopped and waited for before started is cleared, all while this method
    // holds the connection lock.
    AbstractJmsSession[] sess = getSessions();

    for (int n = 0; n < sess.length; n++)
      sess[n].stopAndWait();

    started = false;
  }

  public synchronized void close()
    throws JMSException
  {
    if (closed)
      return;

    // stop runs first so sessions are halted before they are closed; closed is set last because
    // stop would throw once it is true.
    stop();

    AbstractJmsSession[] sess = getSessions();

    for (int n = 0; n < sess.length; n++)
      sess[n].close();

    closed = true;
  }

  public ConnectionMetaData getMetaData()
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("connection is closed");

    return new OrionConnectionMetaData();
  }

  public void forwardMessages(MessageImpl[] messages, int sessionId,
      int mode, boolean asynch)
    throws JMSException
  {
    if (sessionId == mode)
      return;

    getDelegate().endTransaction(messages, sessionId, mode, asynch);
  }

  public MessageImpl receiveMessage(String acknowledgmentID,
      AbstractJmsSession session, String queueName, long flags,
      byte messageSelectorName, boolean timeout)
    throws JMSException
  {
    // The flags value doubles as the start timeout, so 0 blocks until started and a negative value
    // returns null while the connection is stopped.
    if (!waitForStart(flags))
      return null;

    return getDelegate().receive(acknowledgmentID, session, queueName,
        flags, messageSelectorName, timeout);
  }

  /**
   * Bridge method calling forwardSession in the delegated class.
   */
  protected void forwardSession(AbstractJmsSession session)
    throws JMSException
  {
    getDelegate().closeSession(session);
  }

  private ThreadPool workerThreadGroup;

  /**
   * Creates one ThreadPool in the calling thread's thread group on first use and returns that same
   * instance later; the method is synchronized, so concurrent first calls create only one.
   */
  public synchronized ThreadPool getWorkerThreadGroup()
    throws JMSException
  {
    if (closed)
      throw new IllegalStateException("Connection is closed");

    if (workerThreadGroup == null)
      workerThreadGroup = new ThreadPool(Thread.currentThread()
          .getThreadGroup(), true);

    return workerThreadGroup;
  }

  abstract protected ServerConnection getDelegate()
    throws JMSException;

  private AbstractJmsSession[] sessions;

  /**
   * add and remove build a new array instead of changing the old one, so a caller looping over the
   * returned array is not affected by later changes; with no sessions ever added, an empty array
   * is returned.
   */
  public AbstractJmsSession[] getSessions()
  {
    return sessions == null ? new AbstractJmsSession[0] : sessions;
  }

  /**
   * Copy-on-write append: e.g. with 2 sessions a new array of 3 is built, the old entries are
   * copied and the session lands at index 2. Duplicates are not checked.
   */
  public synchronized void addSession(AbstractJmsSession session)
  {
    AbstractJmsSession[] _sess = new AbstractJmsSession[sessions == null ? 1
        : sessions.length + 1];
    if (sessions != null)
      System.arraycopy(sessions, 0, _sess, 0, sessions.length);
    _sess[sessions == null ? 0 : sessions.length] = session;
    sessions = _sess;
  }

  /**
   * Finds the first entry identical (==) to the session and changes nothing if there is none.
   * Otherwise it builds an array one shorter from the parts before and after that entry; e.g.
   * removing index 1 of 4 keeps index 0 and moves indexes 2 and 3 to positions 1 and 2.
   */
  public synchronized void removeSession(AbstractJmsSession session)
  {
    int index = -1;

    if (sessions != null)
    {
      for (int n = 0; n < sessions.length; n++)
      {
        if (sessions[n] == session)
        {
          index = n;
          break;
        }
      }
    }

    if (index < 0)
      return;

    AbstractJmsSession[] ns = new AbstractJmsSession[sessions.length - 1];
    System.arraycopy(sessions, 0, ns, 0, index);
    System.arraycopy(sessions, index + 1, ns, index, ns.length - index);

    sessions = ns;
  }

  protected abstract void applyClientId(String clientId)
  	throws InvalidClientIDException, JMSException;

  public long getHandlerId()
  {
    return handlerId;
  }

  /**
   * A non-null client ID given here counts as configured, so a later setClientID throws.
   */
  public BaseConnection(String userName, String clientId)
  	throws JMSException
  {
    this.userName = userName;
    this.clientId = clientId;
  }
}
