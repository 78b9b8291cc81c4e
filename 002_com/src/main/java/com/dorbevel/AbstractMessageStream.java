/*
 * Wraps a pair of byte streams in data streams for a message protocol. It gives destination names
 * and client ids small integer indexes, so each name is sent to the peer once and later referred
 * to by its index. Both index methods lock on the output stream, so the lookup, the list append
 * and the announcement are written as one step with respect to other writers holding that lock.
 * logError writes to the current thread's application log when one can be reached, and prints the
 * stack trace otherwise.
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

public abstract class AbstractMessageStream implements JmsMessageNames
{
  protected InputStream inputStream;
  protected DataInputStream dataInput;
  protected OutputStream outputStream;
  protected DataOutputStream dataOutput;
  protected boolean open = true;
  /**
   * A name's position in this list is the index announced to the peer; nothing here removes
   * entries, so indexes stay stable.
   */
  protected List clientIds = new ArrayList();
  protected List destinationNames = new ArrayList();

  /**
   * The first call for a name appends it and writes a one-byte marker plus the UTF-encoded name.
   * With two names known, a new one gets index 2, and later calls for it return 2 without writing
   * anything.
   */
  public int getDestinationIndex(String destinationName)
    throws IOException
  {
    synchronized (outputStream)
    {
      int idx = destinationNames.indexOf(destinationName);
      if (idx < 0)
      {
        // announce the new destination name to the peer
        idx = destinationNames.size();
        destinationNames.add(destinationName);
        outputStream.write(25);
        dataOutput.writeUTF(destinationName);
      }
      return idx;
    }
  }
  public AbstractMessageStream(InputStream in, OutputStream out) throws IOException
  {
    this.inputStream = in;
    this.outputStream = out;
    dataInput = new DataInputStream(in);
    dataOutput = new DataOutputStream(out);
  }
  public int getClientIdIndex(String clientId)
    throws IOException
  {
    synchronized (outputStream)
    {
      int idx = clientIds.indexOf(clientId);
      if (idx < 0)
      {
        // announce the new client id to the peer
        idx = clientIds.size();
        clientIds.add(clientId);
        outputStream.write(24);
        dataOutput.writeUTF(clientId);
      }
      return idx;
    }
  }

  public static void logError(String msg, Throwable t)
  {
    try
    {
      if (ThreadState.getCurrentState() != null &&
          ThreadState.getCurrentState().contextContainer != null &&
          ThreadState.getCurrentState().contextContainer.getApplication() != null)
      {
        ThreadState.getCurrentState().contextContainer.getApplication().log(msg, t);
        return;
      }
    }
    catch (NamingException ex)
    {
    }
    // Reached both when no application is available and when looking one up throws
    // NamingException.
    t.printStackTrace();
  }
}
