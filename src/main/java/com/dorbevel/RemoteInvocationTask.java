/*
 * Runs one remote method call for a connection and writes its reply onto the connection's shared
 * output stream. attachThread loads the caller's user, transaction and application into the server
 * thread's state and invokes the method reflectively. It then writes a reply frame starting with
 * the request id, plus a transaction record from writeTransaction when the call ended in a
 * different transaction. Any open transaction is put back into owner.transactions so a later
 * request can claim it, and the thread state is reset on every exit path.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.RMIServer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class RemoteInvocationTask
  implements Runnable,
             ThreadAwareRunnable
{
  public RmiConnection owner;

  private User user;
  private ApplicationServerTransaction transaction;

  private Method method;
  private Object target;
  private Object[] arguments;

  public int requestId;

  public RemoteInvocationTask(RmiConnection owner,
                              Method method,
                              Object target,
                              Object[] arguments,
                              int requestId,
                              User user,
                              ApplicationServerTransaction transaction){
    this.owner = owner;
    this.method = method;
    this.target = target;
    this.arguments = arguments;
    this.requestId = requestId;
    this.user = user;
    this.transaction = transaction;
  }

  public void run() {
    // run only forwards the current thread to attachThread, which can also be called directly with
    // another thread.
    attachThread(Thread.currentThread());
    return;
  }

  public void attachThread(Thread t){
    ApplicationServerThread serverThread = (t instanceof ApplicationServerThread)?
                      (ApplicationServerThread)t:null;

    RemoteObjectOutputStream output = owner.output;
    // Outside an ApplicationServerThread the state is null, and no user, transaction or
    // transaction bookkeeping is applied.
    ThreadState state = serverThread==null?null:serverThread.threadState;

    try{
      Object returnValue;

      ApplicationServerTransaction tx = transaction;

      if(state!=null){
        state.user = user;
        state.transaction = tx;
        state.contextContainer = owner.application;
        state.transactionContext = this;

        // An untrusted connection must claim its transaction by removing it from
        // owner.transactions. If the removal does not return the same object, the transaction was
        // not registered, for instance while another request still holds it, and the connection is
        // dropped. The finally block still runs on that return.
        if(tx!=null && !owner.trusted)
          synchronized(owner){
            if(owner.transactions.remove(tx)!=tx){
              owner.disconnect("Duplicate transaction usage", true);
              return;
            }
          }
      }


      try{
        returnValue = method.invoke(target,arguments);
      }catch(InvocationTargetException ite){
        // Locking output keeps replies from concurrent tasks on one connection from interleaving;
        // a null transport means the connection is gone and the reply is dropped.
        synchronized(output){
          if(owner.transport==null)
            return;

          IOUtils.writeVarInt(output,0x0a);
          IOUtils.writeVarInt(output, requestId);

          if(state!=null)
          {
            // The transaction is sent only when the invoked code changed it, and the new value may
            // be null.
            if(state.transaction!=tx)
              writeTransaction(state.transaction);

            if(state.transaction!=null)
              synchronized(owner){
                if(owner.transactions == null) owner.transactions = new HashMap();
                owner.transactions.put(state.transaction,state.transaction);
              }
          }

          IOUtils.writeVarInt(output,7);

          if(RMIServer.debug)
          {
            System.err.println("RMI Exception passing by to client");
            ite.getTargetException().printStackTrace(System.err);
          }

          try{
            output.writeException(ite.getTargetException());
          }catch(NotSerializableException x){
          }finally{
            // The stream is reset and flushed even when the exception cannot be serialized.
            output.reset();
            output.flush();
          }
          return;
        }
      }catch(Throwable error){
        synchronized(output){
          if(owner.transport==null) return;

          IOUtils.writeVarInt(output,0x0a);
          IOUtils.writeVarInt(output, requestId);

          if(state!=null){
            if(state.transaction!=tx)
              writeTransaction(state.transaction);

            if(state.transaction!=null)
              synchronized(owner){
                if(owner.transactions == null) owner.transactions = new HashMap();
                owner.transactions.put(state.transaction,state.transaction);
              }
          }

          IOUtils.writeVarInt(output,7);
          if(RMIServer.debug){
            System.err.println("RMI Exception passing by to client");
            error.printStackTrace(System.err);
          }

          try{
            output.writeException(error);
          }catch(NotSerializableException x){}finally{
            output.reset();
            output.flush();
          }
          return;
        }
      }
      synchronized(output){
        if(owner.transport==null) return;

        IOUtils.writeVarInt(output,0x0a);
        IOUtils.writeVarInt(output, requestId);

        if(state!=null)
        {
          if(state.transaction!=tx)
            writeTransaction(state.transaction);

          if(state.transaction!=null)
            synchronized(owner){
              if(owner.transactions == null) owner.transactions = new HashMap();
              owner.transactions.put(state.transaction,state.transaction);
            }
        }

        // A normal return writes 5 here, where both error paths write 7, and then the value.
        IOUtils.writeVarInt(output,5);

        try{
          // The value is written according to the method's declared return type.
          output.writeTypedValue(method.getReturnType(), returnValue);
        }catch(NotSerializableException x){
        }
        output.reset();
        output.flush();
      }
    }catch(IOException iox){
      // An I/O failure while replying ends the whole connection, not just this request.
      synchronized(output){
        owner.disconnect("IO error: "+iox, true);
      }
    }finally{
      // state.transaction is cleared before reset is called with the connection's application, or
      // with null when there is no owner.
      if(state!=null){
        if(state.transaction!=null){
          state.transaction = null;
        }

        state.reset(owner==null?null:owner.application);
      }
    }
  }

  /**
   * Writes a 0x33 record: a boolean presence flag, followed by the id, written through the owner,
   * when a transaction is present. The callers above hold the output lock while calling this.
   */
  protected void writeTransaction(ApplicationServerTransaction tx)throws IOException{
    RemoteObjectOutputStream output = owner.output;

    IOUtils.writeVarInt(output,0x33);
    if(tx == null)
      output.writeBoolean(false);
    else{
      output.writeBoolean(true);
      owner.writeTransactionId(tx);
    }
  }
}
