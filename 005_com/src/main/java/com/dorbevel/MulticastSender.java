/*
 * OutputStream that splits the bytes written to it into multicast datagrams of at most 1000 bytes.
 * The first 17 bytes of each datagram are the header that MulticastReceiver decodes. write fills
 * the buffer after the header and, when it is full, sends a non-final fragment. finishMessage
 * sends whatever is buffered as the final fragment, then moves to the next message id and resets
 * the fragment index, so it must be called once at the end of each message.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastSender extends OutputStream {
  public static final boolean debug =
      JavaEnvironment.getBooleanProperty("multicast.debug",false);

  protected MulticastSocket socket;
  protected InetAddress     group;
  protected int             port;

  protected long            senderId;
  protected byte            buffer[] = new byte[1000];
  /**
   * Starts at 17 so payload bytes go after the header space. sendPacket resets it to 17 after
   * every send.
   */
  protected int             bufferLength = 17;
  protected int             messageId;
  protected int             fragmentIndex;

  public MulticastSender(InetAddress group, int port, long senderId)
      throws IOException {
    if (senderId == -1) {
      throw new InternalError("bah");
    }

    this.port = port;
    this.group = group;
    this.socket = new MulticastSocket(port);
    this.senderId = senderId;
  }

  protected void sendPacket(boolean last) throws IOException {
    // Fills the header: the last flag, then little-endian sender id, message id and fragment
    // index. For example, messageId 258 writes 0x02 0x01 0x00 0x00 into bytes 9–12.
    buffer[ 0]=(byte) (last?1:0);
    buffer[ 1]=(byte) (senderId);
    buffer[ 2]=(byte) (senderId>>8);
    buffer[ 3]=(byte) (senderId>>16);
    buffer[ 4]=(byte) (senderId>>24);
    buffer[ 5]=(byte) (senderId>>32);
    buffer[ 6]=(byte) (senderId>>40);
    buffer[ 7]=(byte) (senderId>>48);
    buffer[ 8]=(byte) (senderId>>56);
    buffer[ 9]=(byte) (messageId);
    buffer[10]=(byte) (messageId>>8);
    buffer[11]=(byte) (messageId>>16);
    buffer[12]=(byte) (messageId>>24);
    buffer[13]=(byte) (fragmentIndex);
    buffer[14]=(byte) (fragmentIndex>>8);
    buffer[15]=(byte) (fragmentIndex>>16);
    buffer[16]=(byte) (fragmentIndex>>24);

    if (debug)
        System.out.println("Multicast: Sending "+(bufferLength-17)+" long message...");
    DatagramPacket p = new DatagramPacket(
        buffer,
        bufferLength,
        group,
        port);
    socket.send(p);
    // Counts fragments within the current message; finishMessage sets it back to zero.
    fragmentIndex++;
    bufferLength = 17;
  }
  
  public void finishMessage() throws IOException {
    // With nothing buffered, this still sends a header-only final packet.
    sendPacket(true);
    messageId++;
    fragmentIndex = 0;
  }

  public void write(int b) throws IOException {
    // The payload room is 983 bytes. For a 1000-byte message, the 984th write sends fragment 0
    // with 983 bytes, and finishMessage sends fragment 1 with the last 17.
    if (bufferLength>=buffer.length) {
      sendPacket(false);
    }
    buffer[bufferLength++] = (byte) b;
  }
}
