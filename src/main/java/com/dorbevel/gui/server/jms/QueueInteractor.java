/*
 * Client-side handle for one queue. It takes its name from the queue's QueueAdministrator and
 * decodes the queue's serialized message data into Message objects. The data starts with an int
 * message count; each message is then decoded by MessageImpl.readMessage from one leading byte and
 * the rest of the stream.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel.MessageImpl;
import com.dorbevel.server.jms.administration.QueueAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.jms.Message;

public class QueueInteractor extends AbstractDescribable
{
  private JMSServerInteractor jmsServerInteractor;
  private QueueAdministrator administrator;

  public Message[] readMessages() throws RemoteException, IOException
  {
    final byte[] data = administrator.getMessageData();

    final java.io.ByteArrayInputStream bais =
      new java.io.ByteArrayInputStream(data);
    final java.io.DataInputStream dis = new java.io.DataInputStream(bais);
    // readInt takes four big-endian bytes. Example: 00 00 00 02 gives 2, so two messages are
    // decoded.
    final int messageCount = dis.readInt();

    final Message retval[] = new Message[messageCount];

    for (int i = 0; i < messageCount; i++)
      retval[i] = MessageImpl.readMessage(bais.read(), bais, dis);

    return retval;
  }

  public QueueInteractor(JMSServerInteractor jmsServerInteractor,
    QueueAdministrator administrator) throws RemoteException
  {
    this.jmsServerInteractor = jmsServerInteractor;
    this.administrator = administrator;

    // The name comes from a remote call, so construction can fail with RemoteException.
    setName(administrator.getName());
  }
}
