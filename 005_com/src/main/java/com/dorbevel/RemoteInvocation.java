package com.dorbevel;

import com.dorbevel.server.rmi.RMIServer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Runs one remote method call and writes the reply to the connection's output stream. On a
 * ServerThread, the thread's context holder gets this call's principal, transaction, application
 * and invocation before the call, and is cleared afterwards. Each reply is int 10 and the request
 * id, then an optional transaction record if the call changed the transaction. It ends with 7 and
 * a serialized exception, or 5 and the typed return value. Replies are written while holding the
 * output stream's lock, so concurrent invocations do not interleave, and an IOException
 * disconnects the connection.
 */
public class RemoteInvocation implements Runnable, ThreadAwareRunnable
{
  public RMIConnection connection;
  private AuthPrincipal principal;
  private LocalTransaction transaction;
  private Method method;
  private Object target;
  private Object[] args;
  public int requestId;

  public RemoteInvocation(RMIConnection connection, Method method, Object target, Object[] args, int requestId, AuthPrincipal principal, LocalTransaction transaction)
  {
    this.connection = connection;
    this.method = method;
    this.target = target;
    this.args = args;
    this.requestId = requestId;
    this.principal = principal;
    this.transaction = transaction;
  }

  public void run()
  {
    setThread(Thread.currentThread());
  }
  
  public void setThread(Thread thread)
  {
    // On any other thread there is no context holder, so the context setup, transaction checks and
    // final release are all skipped.
    ServerThread ee = thread instanceof ServerThread ? (ServerThread)thread : null;
    RemoteObjectOutputStream outputStream = connection.output;
    ContextHolder oe = ee == null ? null : ee.resource;

    try
    {
      // Wrap thread
      if(oe != null)
      {
        oe.applicationContext = principal;
        oe.containerContext = transaction;
        oe.namingContext = connection.application;
        oe.threadContext = this;
        // Outside cluster mode, the transaction must currently be registered on the connection.
        // Removing it claims it for this call. If it is absent, for example because another
        // invocation already claimed it, the connection is dropped and no reply is written.
        if(transaction != null && !connection.clusterMode)
          synchronized(connection)
          {
            if(connection.transactionsByThread.remove(transaction) != transaction)
            {
              connection.disconnect("Duplicate transaction usage", true);
              return;
            }
          }
      }


      Object retVal;
      try
      {
        // The result of the call, or the exception it threw, is reported to the client in the
        // matching branch below.
        retVal = method.invoke(target, args);
      } catch(InvocationTargetException e)
      {
        // The exception thrown inside the invoked method itself is sent to the client, not the
        // reflection wrapper.
        synchronized(outputStream)
        {
          if(connection.session == null)
            return; // Closed


          StreamUtils.writeInt(outputStream, 10);
          StreamUtils.writeInt(outputStream, requestId);
          if(oe != null)
          {
            // If the method changed the thread's transaction, including ending it to null, the new
            // value is sent before the result.
            if(oe.containerContext != transaction)
              writeTransaction(oe.containerContext);

            // Registering the outgoing transaction lets a later invocation that uses it pass the
            // claim check above.
            if(oe.containerContext != null)
            synchronized(connection)
            {
              if(connection.transactionsByThread == null)
                connection.transactionsByThread = new HashMap();

              connection.transactionsByThread.put(oe.containerContext, oe.containerContext);
            }
          }

          StreamUtils.writeInt(outputStream, 7);
          if(RMIServer.debug)
          {
            System.err.println("RMI Exception passing by to client");
            e.getTargetException().printStackTrace(System.err);
          }

          // An exception that cannot be serialized is silently dropped. reset clears the stream's
          // back-reference table so the next reply writes objects in full, and flush pushes the
          // reply out.
          try
          {
            outputStream.writeException(e.getTargetException());
          } catch(NotSerializableException ex)
          {
          } finally
          {
            outputStream.reset();
            outputStream.flush();
          }

          return;
        }
      } catch(Throwable t)
      {
        synchronized(outputStream)
        {
          if(connection == null)
            return; // Closed


          StreamUtils.writeInt(outputStream, 10);
          StreamUtils.writeInt(outputStream, requestId);
          if(oe != null)
          {
            if(oe.containerContext != transaction)
              writeTransaction(oe.containerContext);

            if(oe.containerContext != null)
            synchronized(connection)
            {
              if(connection.transactionsByThread == null)
                connection.transactionsByThread = new HashMap();

              connection.transactionsByThread.put(oe.containerContext, oe.containerContext);
            }
          }

          StreamUtils.writeInt(outputStream, 7);
          if(RMIServer.debug)
          {
            System.err.println("RMI Exception passing by to client");
            t.printStackTrace(System.err);
          }

          try
          {
            outputStream.writeException(t);
          } catch(NotSerializableException ex)
          {
          } finally
          {
            outputStream.reset();
            outputStream.flush();
          }
          return;
        }
      }


      synchronized(outputStream)
      {
        if(connection == null)
          return; // Closed

        StreamUtils.writeInt(outputStream, 10);
        StreamUtils.writeInt(outputStream, requestId);
        if(oe != null)
        {
          if(oe.containerContext != transaction)
            writeTransaction(oe.containerContext);

          if(oe.containerContext != null)
          synchronized(connection)
          {
            if(connection.transactionsByThread == null)
              connection.transactionsByThread = new HashMap();

            connection.transactionsByThread.put(oe.containerContext, oe.containerContext);
          }
        }

        // Code 5 marks a normal result, as opposed to 7 for an exception.
        StreamUtils.writeInt(outputStream, 5);
        try
        {
          outputStream.writeTypedValue(method.getReturnType(), retVal);
        } catch(NotSerializableException e)
        {
        }

        outputStream.reset();
        outputStream.flush();
      }
    } catch(IOException e)
    {
      synchronized(outputStream)
      {
        connection.disconnect("IO error: " + e, true);
      }
    } finally
    {
      // Release thread
      if(oe != null)
      {
        // The transaction is detached from the thread so that the next invocation on the same
        // thread does not inherit it.
        if(oe.containerContext != null)
          oe.containerContext = null;

        oe.bindEnvironment(connection == null ? null : connection.application);
      }
    }
  }

  /**
   * Writes code 51 and a presence flag; the connection encodes the transaction itself only when it
   * is non-null.
   */
  protected void writeTransaction(LocalTransaction trx)
    throws IOException
  {
    ObjectOutputStream out = connection.output;
    StreamUtils.writeInt(out, 51);
    if(trx == null)
      out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      connection.writeTransaction(trx);
    }
  }
}
