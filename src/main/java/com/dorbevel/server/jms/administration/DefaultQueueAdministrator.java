/*
 * Wraps one QueueDestination for administration, giving its queue name and a binary dump of the
 * messages it currently holds.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.MessageImpl;
import com.dorbevel.QueueDestination;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DefaultQueueAdministrator implements QueueAdministrator{
  /**
   * The output format is a 4-byte big-endian message count, then for each message one type byte
   * followed by whatever writeProperties writes.
   */
  public byte[] getMessageData()
   throws IOException{
    List messages = queue.snapshotMessages();

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    DataOutputStream dataOut = new DataOutputStream(out);

    dataOut.writeInt(messages.size());

    Iterator i = messages.iterator();

    while(i.hasNext()){
      MessageImpl msg = (MessageImpl)i.next();

      int type = msg.getMessageType();

      // The type byte goes straight to the byte stream, and only its low 8 bits are written.
      // Interleaving this with dataOut keeps the order because DataOutputStream writes through
      // without buffering.
      out.write(type);

      msg.writeProperties(out, dataOut);
    }

    dataOut.flush();

    return out.toByteArray();
  }

  public String getName(){
    return queue.getQueue().getQueueName();
  }

  private QueueDestination queue;

  public DefaultQueueAdministrator(QueueDestination q){
    this.queue = q;
  }
}
