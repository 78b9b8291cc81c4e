/*
 * Publishes liveness and shutdown notices for an HTTP site as property-only JMS messages, sent
 * through the inherited messageSink to the inherited destination. Both senders return silently
 * when the sink is not connected. They print JMSException failures to standard output instead of
 * throwing them. The command property is what separates the two kinds of notice.
 */
package com.dorbevel;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.Message;

public class HttpSiteJmsNotifier extends AbstractJmsSender
{

  /**
   * Incoming messages are ignored.
   */
  public void onMessage(Message pMsg)
  {
  }

  public HttpSiteJmsNotifier(String pDestination)
  {
    super(pDestination);
  }

  // ---- notification code ----

  public void sendAliveInfo(String resourceName, int pIsland,InetAddress pAddr, int pPort)
  {
    if (messageSink.isConnected() == false)
    {
      return;
    }

    try
    {
      Message message = messageSink.getTopicSession().createMessage();
      message.setStringProperty("command", "aliveInfo");
      message.setStringProperty("ip", pAddr.getHostAddress());
      // Used heap in bytes at send time, total minus free: 512 MB total with 200 MB free sends
      // about 312 MB.
      message.setLongProperty("memory", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
      message.setIntProperty("port", pPort);
      message.setStringProperty("resourceName", resourceName);
      message.setIntProperty("island", pIsland);

      messageSink.sendMessage(message, destination);
    } catch (JMSException e)
    {
      System.out.println("Error sending JMS HTTP-site sign of life message: " + e.getMessage());
    }
  }

  public void sendDestroyInfo(String resourceName, int pIsland, InetAddress pAddr, int pPort)
  {
    if (messageSink.isConnected() == false)
    {
      return;
    }
    try
    {
      Message message = messageSink.getTopicSession().createMessage();
      message.setStringProperty("command", "destroyInfo");
      message.setStringProperty("ip", pAddr.getHostAddress());
      // Same properties as the alive notice, except that no memory figure is sent.
      message.setIntProperty("port", pPort);
      message.setStringProperty("resourceName", resourceName);
      message.setIntProperty("island", pIsland);
      messageSink.sendMessage(message, destination);
    } catch (JMSException e)
    {
      System.out.println("Error sending JMS HTTP-site shutdown message: " + e.getMessage());
    }

  }
}
