/*
 * Streams message bytes into multicast datagrams. write fills a 1000-byte buffer after a 17-byte
 * header and, once it is full, sends it as a non-final fragment; endMessage sends the rest with
 * the last-fragment flag, then advances the sequence and restarts fragment numbering. The header
 * layout is the one MulticastReceiver parses.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastSender
  extends OutputStream
{
  public final static boolean DEBUG = SystemProperties.getBooleanProperty ("multicast.debug", false);
  
  protected InetAddress address;
  protected int port;
  protected MulticastSocket socket;
  
  protected byte[] buffer;
  protected int bufferOffset;
  protected long connectionId;
  protected int sequence;
  protected int fragmentNumber;
  
  // Header: last-fragment flag, 8-byte connection id, 4-byte sequence, 4-byte fragment number (little endian)
  protected void sendPacket (boolean finished)
    throws IOException
  {
    buffer[0] = finished ? (byte) 0x01 : (byte) 0x00;
    
    buffer[1] = (byte) connectionId;
    buffer[2] = (byte) (connectionId >> 8);
    buffer[3] = (byte) (connectionId >> 16);
    buffer[4] = (byte) (connectionId >> 24);
    buffer[5] = (byte) (connectionId >> 32);
    buffer[6] = (byte) (connectionId >> 40);
    buffer[7] = (byte) (connectionId >> 48);
    buffer[8] = (byte) (connectionId >> 56);
    
    buffer[9] = (byte) sequence;
    buffer[10] = (byte) (sequence >> 8);
    buffer[11] = (byte) (sequence >> 16);
    buffer[12] = (byte) (sequence >> 24);

    buffer[13] = (byte) fragmentNumber;
    buffer[14] = (byte) (fragmentNumber >> 8);
    buffer[15] = (byte) (fragmentNumber >> 16);
    buffer[16] = (byte) (fragmentNumber >> 24);

    if (DEBUG)
      System.out.println ("Multicast: Sending "+(bufferOffset - 17)+" long message...");

    DatagramPacket packet = new DatagramPacket(buffer, bufferOffset, address, port);
    socket.send (packet);
    
    // Reset so the next payload again starts right after the header; the header itself is
    // rewritten on every send.
    fragmentNumber++;
    bufferOffset = 17;
  }
  
  public void endMessage ()
    throws IOException
  {
    sendPacket (true);
    sequence++;
    fragmentNumber = 0;
  }
  
  public void write (int b)
    throws IOException
  {
    // Each packet carries up to 983 payload bytes: for a 2000-byte message the 984th write sends
    // fragment 0, the 1967th sends fragment 1, and endMessage sends the last 34 bytes as flagged
    // fragment 2.
    if (bufferOffset >= buffer.length)
      sendPacket (false);   
    
    buffer[bufferOffset++] = (byte) b;
  }

  public void close ()
    throws IOException
  {
    socket.close ();
  }

  private final void initialize ()
  {
    this.buffer = new byte[1000];
    this.bufferOffset = 17;
  }
 
  public MulticastSender (InetAddress address, int port, long connectionId)
    throws IOException
  {
    initialize ();
    
    if (connectionId == -1)
      throw new InternalError ("bah");
    
    this.port = port;
    this.address = address;
    // This socket only sends and joins no group; packets go to address and port.
    this.socket = new MulticastSocket (port);
    // multicast.interface names the interface that carries the group (127.0.0.1 keeps it on this machine)
    if (System.getProperty ("multicast.interface") != null)
      socket.setInterface (InetAddress.getByName (System.getProperty ("multicast.interface")));
    
    this.connectionId = connectionId;
  }

}
