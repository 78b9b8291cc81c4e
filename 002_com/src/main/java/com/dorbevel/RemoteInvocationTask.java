/*
 * Runs one remote method call by reflection on the current thread and writes the reply to the
 * client connection. When that thread is an ApplicationServerThread, the call's user, transaction,
 * context container and this task are first installed in its ThreadState. An incoming transaction
 * must be taken out of the connection's pending map before the call proceeds. Every reply is
 * written while holding the output stream's lock. It starts with byte 10 and the call id, then an
 * optional transaction record. It ends with marker 5 and the return value, or marker 7 and the
 * thrown exception. The thread state is cleared afterwards on every path.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Remote invocation task for one remote method invocation call.
 */

public class RemoteInvocationTask implements Runnable, ThreadRunnable
{
  public ClientConnection          connection;
  private User                     user;
  private ApplicationServerTransaction transaction;
  private Method                   method;
  private Object                   target;
  private Object[]                 arguments;
  public int                       callId;

  /**
   * Writes marker 51 and a presence flag, followed by the transaction itself when the flag is
   * true. Used when the invoked method left a different transaction on the thread than the call
   * arrived with.
   */
  protected void writeTransaction(
      ApplicationServerTransaction transaction) throws IOException
  {
    ObjectOutputStream stream = connection.output;
    IOUtils.writeByte(stream, 51);
    if (transaction == null)
      stream.writeBoolean(false);
    else
    {
      stream.writeBoolean(true);
      connection.writeApplicationTransaction(transaction);
    }
  }

  public RemoteInvocationTask(ClientConnection conn,
      Method m, Object target, Object[] parameter,
      int id,
      User user, ApplicationServerTransaction t)
  {
    connection = conn;
    method = m;
    this.target = target;
    arguments = parameter;
    callId = id;
    this.user = user;
    transaction = t;
  }

  public void run()
  {
    attachThread(Thread.currentThread());
  }

  public void attachThread(Thread thread)
  {

    Object result;
    // Only an ApplicationServerThread carries a ThreadState. On any other thread no user or
    // transaction context is installed, and no transaction is written back or registered as
    // pending.
    ApplicationServerThread ast = (thread instanceof ApplicationServerThread) ? (ApplicationServerThread) thread
        : null;

    RemoteObjectOutputStream out = connection.output;
    ThreadState threadState = (ast == null) ? null : ast.threadState;

    try
    {
      ApplicationServerTransaction appTransaction = transaction;

      if (threadState != null)
      {
        threadState.user = user;
        threadState.transaction = appTransaction;
        threadState.contextContainer = connection.contextContainer;
        threadState.invocation = this;

        if (appTransaction != null && !connection.transactionsDisabled)
        {
          synchronized (connection)
          {
            // The pending map stores each transaction under itself, so getting back anything other
            // than this same instance means it was not pending. The call is then rejected without
            // invoking the method, and the finally block still clears the thread state.
            if (connection.pendingTransactions
                .remove(appTransaction) != appTransaction)
              {
                connection.reportError(
                  "Duplicate transaction usage", true);
                return;
              }
          }
        }
      }

      try
      {
        // Exceptions thrown by the method arrive wrapped in InvocationTargetException and their
        // target is sent. Other failures, such as bad arguments or access errors, are caught by
        // the second handler and sent as they are.
        result = method.invoke(target, arguments);
      }
      catch (InvocationTargetException ite)
      {
        synchronized (out)
        {
          if (connection.connection != null)
          {
            IOUtils.writeByte(out, 10);
            IOUtils.writeByte(out, callId);
            if (threadState != null)
            {
              // When the thread still holds the incoming transaction, no transaction record is
              // written and the next byte is the marker.
              if (threadState.transaction != appTransaction)
                writeTransaction(threadState.transaction);
              // Whatever transaction the thread ends with is put back into the pending map. A
              // later call carrying it then passes the removal check above. The map is created on
              // first use.
              if (threadState.transaction != null)
              {
                // register the transaction as pending
                synchronized (connection)
                {
                  if (connection.pendingTransactions == null)
                    connection.pendingTransactions = new HashMap();
                  connection.pendingTransactions.put(
                      threadState.transaction,
                      threadState.transaction);
                }
              }
            }
            // error marker
            IOUtils.writeByte(out, 7);
            if (RmiServer.debug)
            {
              System.err.println("RMI Exception passing by to client");
              ite.getTargetException().printStackTrace(System.err);
            }

            try
            {
              // If the exception cannot be serialized it is dropped. The finally block still
              // resets the stream's back-reference table, so later objects are written in full,
              // and flushes whatever was written.
              out.writeThrowable(ite.getTargetException());
            }
            catch (NotSerializableException nise)
            {
            }
            finally
            {
              out.reset();
              out.flush();
            }
          }
        }
        return;
      }
      catch (Throwable e)
      {
        synchronized (out)
        {
          if (connection != null)
          {
            IOUtils.writeByte(out, 10);
            IOUtils.writeByte(out, callId);
            if (threadState != null)
            {
              if (threadState.transaction != appTransaction)
                writeTransaction(threadState.transaction);
              if (threadState.transaction != null)
              {
                // register the transaction as pending
                synchronized (connection)
                {
                  if (connection.pendingTransactions == null)
                    connection.pendingTransactions = new HashMap();
                  connection.pendingTransactions.put(
                      threadState.transaction,
                      threadState.transaction);
                }
              }
            }
            // error marker
            IOUtils.writeByte(out, 7);
            if (RmiServer.debug)
            {
              System.err.println("RMI Exception passing by to client");
              e.printStackTrace(System.err);
            }

            try
            {
              out.writeThrowable(e);
            }
            catch (NotSerializableException nise)
            {
            }
            finally
            {
              out.reset();
              out.flush();
            }
          }
        }
        return;
      }

      synchronized (out)
      {
        if (connection != null)
        {
          IOUtils.writeByte(out, 10);
          IOUtils.writeByte(out, callId);

          if (threadState != null)
          {
            if (threadState.transaction != appTransaction)
              writeTransaction(threadState.transaction);
            if (threadState.transaction != null)
            {
              // register the transaction as pending
              synchronized (connection)
              {
                if (connection.pendingTransactions == null)
                  connection.pendingTransactions = new HashMap();
                connection.pendingTransactions.put(
                    threadState.transaction,
                    threadState.transaction);
              }
            }
          }
          // return value marker
          IOUtils.writeByte(out, 5);
          try
          {
            // The value is written according to the method's declared return type. A
            // NotSerializableException is ignored, and the stream is reset and flushed either way.
            out.writeTypedValue(method.getReturnType(), result);
          }
          catch (NotSerializableException nse)
          {
          }

          out.reset();
          out.flush();
        }
      }
    }
    catch (IOException ex)
    {
      synchronized (out)
      {
        // Write failures are not retried; they are reported on the connection while holding the
        // output lock.
        connection.reportError("IO error: " + ex, true);
      }
    }
    finally
    {
      // Runs after normal replies, error replies and the duplicate-transaction return. The thread
      // keeps no transaction or context from this call when it takes its next task.
      if (threadState != null)
      {
        if (threadState.transaction != null)
          threadState.transaction = null;
        threadState
            .clearContext(connection == null ? null
                : connection.contextContainer);
      }
    }
  }

}
