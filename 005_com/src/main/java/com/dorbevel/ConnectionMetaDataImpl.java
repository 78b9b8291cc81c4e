/*
 * Reports fixed JMS and provider metadata. Both versions are built as strings from the major and
 * minor getters, and two JMSX property names are listed.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

public class ConnectionMetaDataImpl implements ConnectionMetaData
{
  public int getProviderMajorVersion()
  {
    return 1;
  }

  public int getJMSMajorVersion()
  {
    return 1;
  }

  public String getJMSProviderName()
  {
    return "Orion";
  }

  public int getProviderMinorVersion()
  {
    return 0;
  }

  public String getJMSVersion()
  {
    // Yields "1.0" from the getters, so changing either getter changes this string.
    return ""+getJMSMajorVersion()+"."+getJMSMinorVersion();
  }

  public int getJMSMinorVersion()
  {
    return 0;
  }

  public String getProviderVersion()
  {
    return getProviderMajorVersion()+"."+getProviderMinorVersion();
  }

  public Enumeration getJMSXPropertyNames()
  {
    ArrayList list = new ArrayList();

    list.add("JMSXGroupID");
    list.add("JMSXGroupSeq");

    return Collections.enumeration(list);
  }
}
