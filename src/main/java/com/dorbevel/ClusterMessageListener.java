/*
 * Turns cluster JMS messages into changes to the load balancer's server list. onMessage reads the
 * command property. For aliveInfo it adds the server at ip, port and island with its reported
 * memory, and for destroyInfo it removes that server. Any other command is only logged to standard
 * error. JMS and address lookup failures are printed and swallowed, so one bad message never
 * throws out of the listener.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.Message;

public class ClusterMessageListener extends AbstractJmsSender
{
  private LoadBalancer loadBalancer;

  public void onMessage(Message m)
  {
    try
    {
      String str = m.getStringProperty("command");
      if (("aliveInfo".equals(str)) || ("destroyInfo".equals(str)))
      {
        // InetAddress.getByName signals an unresolvable host with UnknownHostException, which is
        // an IOException and is caught below.
        InetAddress ip = InetAddress.getByName(m.getStringProperty("ip"));
        int port = m.getIntProperty("port");
        int island = m.getIntProperty("island");
        if (str.equals("aliveInfo"))
        {
          long memory = m.getLongProperty("memory");
          this.loadBalancer.addServer(null, ip, port, island, memory);
        }
        else
        {
          this.loadBalancer.removeServer(null, ip, port, island);
        }
      }
      else
      {
        // The log shows the message's JMS type, not the command property that failed the check
        // above.
        System.err.println("Unknown message type: " + m.getJMSType());
      }
    }
    catch (JMSException je)
    {
      je.printStackTrace();
    }
    catch (IOException ie)
    {
      ie.printStackTrace();
    }
  }

  public ClusterMessageListener(String oc4jInstanceName, LoadBalancer balancer)
  {
    super(oc4jInstanceName);
    this.loadBalancer = balancer;
  }
}
