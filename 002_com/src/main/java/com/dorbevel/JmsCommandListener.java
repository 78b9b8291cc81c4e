/*
 * Turns JMS command messages into calls on the LoadBalancer given at construction. aliveInfo and
 * destroyInfo messages carry ip, port and island properties, plus memory for aliveInfo, and become
 * serverAlive or serverDestroyed calls. Any other command is reported on standard error. JMS and
 * I/O failures, including an unresolvable host, are printed and not rethrown.
 */
package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.Message;

public class JmsCommandListener
  extends MessageForwarder
{
  private LoadBalancer balancer;

  public JmsCommandListener(String balancerUri, LoadBalancer balancer)
  {
    super( balancerUri );

    this.balancer = balancer;
  }

  public void onMessage(Message message)
  {
    try
    {
      String command = message.getStringProperty( "command" );

      // Calling equals on the constants means a missing command property, which is null, simply
      // falls to the unknown branch.
      if ( "aliveInfo".equals( command ) || "destroyInfo".equals( command ) )
      {
        InetAddress ip = InetAddress.getByName( message.getStringProperty( "ip" ) );
        int port = message.getIntProperty( "port" );
        int island = message.getIntProperty( "island" );

        if ( command.equals( "aliveInfo" ) )
        {
          long memory = message.getLongProperty( "memory" );
          balancer.serverAlive( null, ip, port, island, memory );
        }
        else
        {
          balancer.serverDestroyed( null, ip, port, island );
        }
      }
      else
      {
        System.err.println("Unknown message type: "+message.getJMSType()  );
      }
    }
    catch (JMSException ex)
    {
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }
}
