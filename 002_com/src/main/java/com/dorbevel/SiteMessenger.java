/*
 * Broadcasts lifecycle notices for an HTTP site over the cluster's JMS messaging, using the
 * inherited target and destination. sendAliveInfo and sendDestroyInfo each build a property-only
 * message tagged with a command name, and alive messages also carry the used heap memory. Both do
 * nothing when messaging is disabled and print JMS failures instead of throwing them. Incoming
 * messages are ignored.
 */
package com.dorbevel;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.Message;

public class SiteMessenger extends MessageForwarder {

  public SiteMessenger(String destName) {
    super(destName);
  }

  public void sendDestroyInfo(String ip, int port, InetAddress bridgeIP, int bridgePort) {
    if (target.isEnabled()) {
      try {
        // Create a message
        Message message = target.getTopicSession().createMessage();
        message.setStringProperty("command", "destroyInfo");
        
        // The ip property holds the bridge address, while the method's own ip and port parameters
        // go out as resourceName and island.
        message.setStringProperty("ip", bridgeIP.getHostAddress());

        message.setIntProperty("port", bridgePort);
        message.setStringProperty("resourceName", ip);
        message.setIntProperty("island", port);
        target.sendMessage(message, destination);
      } catch (JMSException e) {
        System.out.println ("Error sending JMS HTTP-site shutdown message: " + e.getMessage());
      }
    }
  }

  public void onMessage(Message message) {
  }

  public void sendAliveInfo(String ip, int port, InetAddress bridgeIP, int bridgePort)
  {
    if (target.isEnabled()) {
      try {
        // Create a message
        Message message = target.getTopicSession().createMessage();
        message.setStringProperty("command", "aliveInfo");
        
        message.setStringProperty("ip", bridgeIP.getHostAddress());

        // Used memory is total heap minus free heap in bytes; for example, 512 MB total with 200
        // MB free reports 312 MB.
        message.setLongProperty("memory", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        message.setIntProperty("port", bridgePort);
        message.setStringProperty("resourceName", ip);
        message.setIntProperty("island", port);
        target.sendMessage(message, destination);
      } catch (JMSException e) {
        System.out.println ("Error sending JMS HTTP-site sign of life message: " + e.getMessage());
      }
    }
  }
}
