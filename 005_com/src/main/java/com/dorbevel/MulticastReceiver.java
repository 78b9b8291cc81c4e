/*
 * Reads datagrams from a joined multicast group and rebuilds whole messages from them. Each
 * datagram starts with a 17-byte header in the layout MulticastSender.sendPacket writes: byte 0 is
 * the last-fragment flag, bytes 1–8 the sender id, bytes 9–12 the message id and bytes 13–16 the
 * fragment index, all little-endian. A message that fits in one packet (index 0, flag 1) is
 * returned at once. Otherwise its fragments are gathered in a ChunkedByteBuffer keyed by sender
 * and message id until it is complete. After each return, getLastSender and getMessageId describe
 * the message just returned.
 */
package com.dorbevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class MulticastReceiver {
  protected MulticastSocket   socket;
  protected InetAddress       group;
  protected int               port;
  protected List              fragments = new ArrayList();
  protected boolean           loopback;
  /**
   * Twenty seconds. A partial message from another sender or message id that has not grown for
   * this long is dropped when the fragment list is scanned.
   */
  protected long              fragmentTimeout = 1000l * 20l;

  protected long              senderId;
  protected int               messageId;

  protected long              lastSender;

  public MulticastReceiver(InetAddress group, int port, long senderId) throws IOException {
    this.group = group;
    this.port = port;
    socket = new MulticastSocket(port);
    socket.joinGroup(group);
    this.senderId = senderId;
  }

  public void close() throws IOException {
    socket.close();
  }

  public void setReceiveBufferSize(int newSize) throws SocketException {
    socket.setReceiveBufferSize(newSize);
  }

  public long getLastSender() {
    return lastSender;
  }

  public int getMessageId() {
    return messageId;
  }

  public byte[] receive() throws IOException {
    while (true) {
      // Sender packets are at most 1000 bytes, so each one fits in this buffer.
      byte [] buf = new byte[1024];
      DatagramPacket p = new DatagramPacket(buf,buf.length);
      socket.receive(p);
      // A packet shorter than the header is ignored.
      if (p.getLength() < 17) continue;
      // The bytes are read little-endian, and the char cast followed by &255 keeps only the low 8
      // bits of each byte. For example, byte 1 = 0x05 with bytes 2–8 zero gives sender id 5.
      long packetSender =
          ((((long) ((char)buf[8]))&255)<<56)
        | ((((long) ((char)buf[7]))&255)<<48)
        | ((((long) ((char)buf[6]))&255)<<40)
        | ((((long) ((char)buf[5]))&255)<<32)
        | ((((long) ((char)buf[4]))&255)<<24)
        | ((((int) ((char)buf[3]))&255)<<16)
        | ((((int) ((char)buf[2]))&255)<<8)
        | (((int) ((char)buf[1]))&255);
      int sender =
          ((((int) ((char)buf[12]))&255)<<24)
        | ((((int) ((char)buf[11]))&255)<<16)
        | ((((int) ((char)buf[10]))&255)<<8)
        | (((int) ((char)buf[9]))&255);
      int seqNo =
          ((((int) ((char)buf[16]))&255)<<24)
        | ((((int) ((char)buf[15]))&255)<<16)
        | ((((int) ((char)buf[14]))&255)<<8)
        | (((int) ((char)buf[13]))&255);
      // When loopback is set, this receiver's own packets are skipped.
      if (loopback && packetSender == senderId) continue;

      // fragmented message: collect the chunks until the message is complete
      if (seqNo != 0 || buf[0] != 1) {
        boolean found = false;
        long now = System.currentTimeMillis();
        for (int n=0;n<fragments.size();n++) {
          ChunkedByteBuffer b = (ChunkedByteBuffer) fragments.get(n);
          // Stale buffers are only removed while the scan passes them. The break after a match
          // stops the scan, so buffers after it wait for a later packet.
          if (b.key != packetSender || b.version != sender) {
            if (b.serial+fragmentTimeout < now) {
              fragments.remove(n--);
            }
            continue;
          }
          found = true;
          b.addChunk(buf,p.getLength(),seqNo);
          if (b.isComplete()) {
            fragments.remove(n);
            lastSender = b.key;
            messageId = b.version;
            return b.toByteArray();
          }
          // Refreshes the timestamp so an active partial message does not expire.
          b.serial = now;
          break;
        }

        // The first fragment seen for a sender/message pair starts a new buffer.
        if (!found) {
          ChunkedByteBuffer b = new ChunkedByteBuffer(packetSender,sender);
          b.addChunk(buf,p.getLength(),seqNo);
          b.serial = now;
          fragments.add(b);
        }

        continue;

      }

      // Strips the header. For example, a 117-byte datagram gives a 100-byte payload.
      byte res[] = new byte[p.getLength()-17];
      System.arraycopy(buf,17,res,0,res.length);
      if(MulticastSender.debug) System.out.println("Multicast: Sending "+(res.length)+" long message...");
      lastSender = packetSender;
      messageId = sender;
      return res;

    }
  }

}
