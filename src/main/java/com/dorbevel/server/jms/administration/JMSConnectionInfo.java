/*
 * Describes one connected JMS client for the administrator by handing its address, user name,
 * connection type, connection time and connection length unchanged to ConnectionInfo.
 */
package com.dorbevel.server.jms.administration;

import com.dorbevel.server.administration.ConnectionInfo;

/**
 * One connected JMS client, as the administrator lists it.
 */
public class JMSConnectionInfo extends ConnectionInfo
{
  private static final long serialVersionUID = -3523880675037507026L;

  public JMSConnectionInfo(String address, String username, String connectionType,
      long connectionTime, long connectionLength)
  {
    super(address, username, connectionType, connectionTime, connectionLength);
  }
}
