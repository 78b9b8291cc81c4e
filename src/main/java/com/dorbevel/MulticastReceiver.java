/*
 * Receives multicast datagrams and rebuilds whole messages from them. Each packet starts with a
 * 17-byte little-endian header: a last-fragment flag, an 8-byte sender id, a 4-byte sequence and a
 * 4-byte fragment number. A fragment 0 carrying the flag is returned at once, while other
 * fragments are collected per sender and sequence in ChunkedBuffer entries until one reports it is
 * complete. getSenderId and getSequence describe the message last returned by receiveMessage.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class MulticastReceiver
{
  protected InetAddress address;
  protected int port;
  protected MulticastSocket socket;
  protected long connectionId;
  protected int sequence;
  protected long senderId;
  /**
   * ChunkedBuffer entries still being assembled; one leaves the list when its message is returned
   * or when a scan finds it idle past fragmentTimeout.
   */
  protected List fragments;
  protected boolean ignoreOwnMessages;
  protected long fragmentTimeout;

  public void close() throws IOException
  {
    socket.close();    
  } 

  public void setReceiveBufferSize( int size )
    throws SocketException
  {
    socket.setReceiveBufferSize (size);
  }

  public long getSenderId()
  {
    return senderId;
  }

  public int getSequence()
  {
    return sequence;    
  }

  public byte[] receiveMessage()
    throws IOException
  {
    while (true)
    {
      byte [] buffer = new byte [1024];
      DatagramPacket packet = new DatagramPacket (buffer, buffer.length);
      socket.receive (packet);

      // Shorter packets cannot hold the 17-byte header and are skipped.
      if (packet.getLength () < 17)
        continue;

      // Low byte first: buffer[1] fills bits 0-7 and buffer[8] fills bits 56-63, and the & 0xFF
      // keeps a byte such as 0x80 from sign-extending into the higher bits.
      long sender = 
       ((long) (((char) buffer[8]) & 0xFF)) << 56 |
       ((long) (((char) buffer[7]) & 0xFF)) << 48 |
       ((long) (((char) buffer[6]) & 0xFF)) << 40 |
       ((long) (((char) buffer[5]) & 0xFF)) << 32 |
       ((long) (((char) buffer[4]) & 0xFF)) << 24 |
       ((long) (((char) buffer[3]) & 0xFF)) << 16 |
       ((long) (((char) buffer[2]) & 0xFF)) << 8  |
       ((long) (((char) buffer[1]) & 0xFF)) << 0  ;

      int seq =
         (((char) buffer[12]) & 0xFF) << 24 |
         (((char) buffer[11]) & 0xFF) << 16 |
         (((char) buffer[10]) & 0xFF) << 8  |
         (((char) buffer[9]) & 0xFF)  << 0  ;
         
      int fragmentNumber = 
         (((char) buffer[16]) & 0xFF) << 24 |
         (((char) buffer[15]) & 0xFF) << 16 |
         (((char) buffer[14]) & 0xFF) << 8  |
         (((char) buffer[13]) & 0xFF)  << 0  ;
          
      
      if (ignoreOwnMessages && sender == connectionId)
        continue;

      if (fragmentNumber < 0)
        continue;
        
      // Single-packet message: the payload is what follows the header, so a 100-byte packet yields
      // 83 bytes and a header-only packet yields an empty array.
      if (fragmentNumber == 0 && buffer[0] == (byte) 0x01)
      {
        byte[] message = new byte [packet.getLength () - 17];
        System.arraycopy (buffer, 17, message, 0, message.length);

        if (MulticastSender.DEBUG)
          System.out.println ("Multicast: Receiving "+message.length+" long message...");

        senderId = sender;
        sequence = seq;
        
        return message;
      }
      else
      {        
        long now = System.currentTimeMillis ();
        
        // Finds the buffer for this sender and sequence, removing idle non-matching buffers on the
        // way; the scan stops at the match, so entries after it are not checked this time.
        boolean append = false;
        for (int i=0;i<fragments.size ();i++)
        {
          ChunkedBuffer chunked = (ChunkedBuffer) fragments.get (i);
          if (chunked.timestamp == sender && chunked.type == seq)
          {
            append = true;
            chunked.addChunk (buffer, packet.getLength (), fragmentNumber);
            if (chunked.isComplete ())
            {
              fragments.remove (i--);  
              senderId = chunked.timestamp;  
              sequence = chunked.type;
              return chunked.assemble ();
            }
            
            chunked.expiry = now;
            break;
          }
          else
          {
            if (chunked.expiry + fragmentTimeout < now)
              fragments.remove (i--);
          }
        }
        
        // No buffer matched, so this fragment starts one; the sender id is kept in its timestamp
        // field and the sequence in its type field, which the loop above compares.
        if (!append)
        {
          ChunkedBuffer chunked = new ChunkedBuffer (sender, seq);
          chunked.addChunk (buffer, packet.getLength (), fragmentNumber);
          chunked.expiry = now;
          fragments.add (chunked);
        }
      }
    }
  }
  
  private final void initialize ()
  {
    this.fragments = new ArrayList();
    // Milliseconds: a buffer last touched at 1000 can be removed by any scan after 21000.
    this.fragmentTimeout = 20000;
  }
  
  public MulticastReceiver (InetAddress address, int port, long connectionId)
    throws IOException
  {
    initialize ();
    
    this.address = address;
    this.port = port;
    
    socket = new MulticastSocket (port);
    if (System.getProperty ("multicast.interface") != null)
      socket.setInterface (InetAddress.getByName (System.getProperty ("multicast.interface")));
    socket.joinGroup (address);
    this.connectionId = connectionId;
  }
  
}
