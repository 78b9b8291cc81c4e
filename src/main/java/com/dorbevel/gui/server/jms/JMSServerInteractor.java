/*
 * Wraps a JMSServerAdministrator for the console and builds a QueueInteractor for each queue it
 * reports. getQueueInteractors is synchronized and builds its list only on the first call; later
 * calls return that same list without asking the server again. If getQueues itself throws, nothing
 * is cached and the next call retries.
 */
package com.dorbevel.gui.server.jms;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.jms.administration.QueueAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * Handles the communication with the JMS remote objects.
 */
public class JMSServerInteractor extends AbstractDescribable
{
  private ApplicationServerInteractor serverInteractor;
  private JMSServerAdministrator administrator;
  private List queues;
  private List topics;

  public synchronized List getQueueInteractors()
    throws RemoteException, JMSException
  {
    if (queues == null)
    {
      // One remote call fetches all queue administrators; each one is then wrapped in order.
      final List jmsQueues = administrator.getQueues();
      queues = new ArrayList();

      for (int i = 0; i < jmsQueues.size(); i++)
        queues.add(new QueueInteractor(this,
          (QueueAdministrator) jmsQueues.get(i)));
    }
    return queues;
  }

  public JMSServerAdministrator getAdministrator()
  {
    return administrator;
  }

  public JMSServerInteractor(
    final ApplicationServerInteractor serverInteractor,
    final JMSServerAdministrator administrator)
  {
    this.serverInteractor = serverInteractor;
    this.administrator = administrator;
  }
}
