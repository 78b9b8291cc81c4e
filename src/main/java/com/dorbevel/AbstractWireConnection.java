/*
 * Holds one connection's input and output streams, wrapped as data streams, and two per-connection
 * tables that give each distinct string or symbol an index, writing the value to the output only
 * the first time it is seen. logError sends an error to the current thread's transaction
 * configuration when one can be reached, and otherwise prints the stack trace.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public abstract class AbstractWireConnection implements ProtocolNames
{
   protected InputStream inputStream;
   protected DataInputStream dataInput;
   protected OutputStream outputStream;
   protected DataOutputStream dataOutput;
   protected boolean active;
   protected List     stringTable;
   protected List     symbolTable;

   public int internString(String value)
      throws IOException
   {
      // Locking the output stream makes lookup, append and write one step, so ids follow the order
      // values reach the stream: the first distinct value gets 0, the next 1.
      synchronized (outputStream)
      {
         int id = stringTable.indexOf(value);

         if (id < 0)
         {
            id = stringTable.size();
            stringTable.add(value);
            // A new value goes out as the tag byte 24 followed by writeUTF's length-prefixed form;
            // a value already in the table writes nothing.
            outputStream.write(24);
            dataOutput.writeUTF(value);
         }

         return id;
      }
   }

   public int internSymbol(String value)
      throws IOException
   {
      synchronized (outputStream)
      {
         int id = symbolTable.indexOf(value);

         if (id < 0)
         {
            id = symbolTable.size();
            symbolTable.add(value);
            // Same scheme as internString but with tag 25 and its own table, so symbol ids are
            // counted separately from string ids.
            outputStream.write(25);
            dataOutput.writeUTF(value);
         }

         return id;
      }
   }

   public static void logError(String prefix, Throwable err)
   {
      try
      {
         if ((ThreadState.getCurrentState() != null)
             && (ThreadState.getCurrentState().contextContainer != null)
             && (ThreadState.getCurrentState().contextContainer.getTransactionConfig() != null))
         {
            ThreadState.getCurrentState().contextContainer
                      .getTransactionConfig()
                      .log(prefix, err);
         }
         else
         {
            err.printStackTrace();
         }
      }
      catch (NamingException ne)
      {
         err.printStackTrace();
      }
   }

   private final void initialize()
   {
      this.active      = true;
      this.stringTable = new ArrayList();
      this.symbolTable = new ArrayList();
   }

   public AbstractWireConnection(InputStream  inputStream,
                                 OutputStream outputStream)
                          throws IOException
   {
      initialize();

      this.inputStream  = inputStream;
      this.outputStream = outputStream;
      dataInput = new DataInputStream(inputStream);
      dataOutput = new DataOutputStream(outputStream);
   }
}
