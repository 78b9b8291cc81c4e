package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SocketImp for loopback sockets. 
 */
public class LoopbackSocketImpl extends SocketImpl
{
  /** Sockets that are listening. */
  private static Map listeningSockets = new HashMap();

  /** My InputStream. loopback to outputStream of my peer. */
  private PipeInputStream inputStream;

  /** My OutputStream. loopback to inputStream of my peer */
  private OutputStream outputStream;

  /** My peer */
  private LoopbackSocketImpl peer;

  private boolean closed;

  /** Only used in listening sockets. These are the Sockets which are connecting. Synced on the list itself. */
  private List pendingConnections;

  /** NO-OP */
  public void create(boolean stream) 
  {
  }

  public void connect(String host, int port) throws IOException 
  {
    connect(InetAddress.getByName(host), port);
  }

  /** called on the 'client' side */
  public void connect (InetAddress address, int port) 
    throws IOException 
  {
    // The lookup holds the registry lock; requestConnect, which blocks until a listener accepts
    // or closes, runs outside it and refuses if the listener has closed in between.
    LoopbackSocketImpl lsi;
    synchronized (listeningSockets)
      {
	lsi = (LoopbackSocketImpl)listeningSockets.get (new Endpoint (address, port));
	if (lsi == null)
	  {
	    throw new SocketException ("Connection refused (no socket listening on that port)");
	  }
	this.address = address;
	this.port = port;
      }
    lsi.requestConnect (this);
  }  

  /** NO-OP */
  public void connect (SocketAddress addr, int to)
    throws IOException
  {
  }

  public void bind (InetAddress addr, int port) 
    throws IOException 
  {
    Endpoint e = new Endpoint(InetAddress.getByName("0.0.0.0"), port);
    synchronized (listeningSockets)
      {
	// One socket per port; a second bind fails.
	if (listeningSockets.containsKey(e))
	  {
	    throw new SocketException("Address already in use");
	  }
	listeningSockets.put(e, this);
	address = addr;
	this.port = port;
	localport = port;
	// Only bound sockets get a queue, so only they can accept.
	pendingConnections = new ArrayList();
      }
  }
   
  public void listen(int n) throws IOException 
  {
    /* ignored */
  }

  /** Block until there is a Socket that wants to connect. 
   * @param peerSocket the empty peer socket; its streams are connected when returning.
   */
  public void accept (SocketImpl peerSocket) 
    throws IOException 
  {
    LoopbackSocketImpl me = (LoopbackSocketImpl) peerSocket;

    synchronized (pendingConnections)
    {
      try {
        while (true) {
          if (closed) break;
          if (!pendingConnections.isEmpty()) {
            LoopbackSocketImpl lsi = (LoopbackSocketImpl) pendingConnections.remove(0);
            /* Connect both ways - after this they 
             * can just write to each other. */
            synchronized (lsi) {
              // Both directions are linked under the client's monitor before notify, so the
              // client's wait loop sees peer set.
              lsi.connectStreams(me);
              me.connectStreams(lsi);
              lsi.notify();
            }
            return;
          }
          pendingConnections.wait();
        }
      } catch (InterruptedException ie) {
        /* fall through to exception */
      }
      throw new SocketException("Socket was closed");
    }
  }

  /** Called on the listening socket by a connecting client */
  public void requestConnect (LoopbackSocketImpl client) 
    throws IOException
  {
    // Queue first, then wake one accept call.
    synchronized (pendingConnections) 
      {
	if (closed)
	  throw new SocketException ("Connection refused (socket closed)");
	pendingConnections.add (client);
	pendingConnections.notify ();
      }
    try 
      {
	synchronized (client) 
	  {
	    while (true) 
	      {
		// Peer is checked before closed, so a client paired by accept returns even if it was
		// closed afterwards.
		if (client.peer != null) return;
		if (client.closed) break;
		client.wait ();
	      }
	  }
      }
    catch (InterruptedException e) 
      {
	synchronized (pendingConnections)
	  {
	    pendingConnections.remove (client);
	  }
	if (client.peer != null) return;
      }
    throw new SocketException ("Connection refused (socket closed)");
  }

  // overrides
  public InputStream getInputStream() 
  {
    return inputStream;
  }

  public OutputStream getOutputStream() 
  {
    return outputStream;
  }

  public int available() 
    throws IOException 
  {
    if (inputStream == null) return 0;
    return inputStream.available();
  }

  public synchronized void close ()
    throws IOException
  {
    // closed is set before closing the peer, so the mutual close calls stop after one round.
    if (closed) return;
    closed = true;

    // localport is set only by bind.
    if (localport > 0) // we were listening
      { 
	synchronized (listeningSockets) 
	{
	  listeningSockets.remove(new Endpoint(address, localport));
	}

	synchronized (pendingConnections)
	{
	  // Wakes a thread blocked in accept, which then sees closed.
	  pendingConnections.notifyAll();
	  // Every queued client is marked closed and woken, so each requestConnect throws instead of
	  // waiting forever.
	  while (!pendingConnections.isEmpty()) 
	    {
	      LoopbackSocketImpl lsi = (LoopbackSocketImpl)pendingConnections.remove(0);
              synchronized (lsi) {
                /* signal the thread */
                lsi.closed = true;
                lsi.notify();
              }
	    }
	}
      }

    if (peer != null && !peer.closed) 
      {
	peer.close();
      }

    if (inputStream != null) 
      inputStream.close();
    if (outputStream != null) 
      outputStream.close();
      
  }

  public Object getOption(int optID) 
  {
    // Only SO_TIMEOUT is handled, and only once streams are connected; otherwise null.
    if (optID == SO_TIMEOUT && inputStream != null) 
      {
	return new Integer((int) inputStream.getTimeout());
      }
    return null;
  }

  public void setOption(int optID, Object val) 
  {
    if (optID == SO_TIMEOUT && inputStream != null) 
      {
	// Any Number is accepted, in milliseconds; 0 or less means reads block without limit.
	inputStream.setTimeout(((Number)val).longValue());
      }
  }

  public void sendUrgentData(int data) 
  {
    /* ignored */
  }

  /** Sets the peer and creates the pipe this socket writes to and the peer reads from. */
  public void connectStreams(LoopbackSocketImpl peerSocket) 
    throws IOException
  {
    // Each side builds its own outgoing pipe, so calling this on both sockets yields two one-way
    // pipes. Written bytes reach the peer only after flush.
    this.peer = peerSocket; 

    PipeBuffer pb = new PipeBuffer();
    outputStream = pb;
    peerSocket.inputStream = pb.getReader();
  }
}
