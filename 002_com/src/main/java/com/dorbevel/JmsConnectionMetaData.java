/*
 * Reports fixed JMS connection metadata: version 1.0 for both provider and JMS, and the
 * JMSXGroupID and JMSXGroupSeq property names.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

public class JmsConnectionMetaData
  implements ConnectionMetaData
{
  public int getProviderMajorVersion()
  {
    return 1;
  }

  public Enumeration getJMSXPropertyNames() {
    ArrayList properties = new ArrayList();
    properties.add("JMSXGroupID");
    properties.add("JMSXGroupSeq");

    return Collections.enumeration(properties);
  }

  public int getJMSMajorVersion() {
    return 1;
  }

  public int getProviderMinorVersion() {
    return 0;
  }

  public int getJMSMinorVersion() {
    return 0;
  }

  public String getJMSProviderName() {
    return "Orion";
  }

  /**
   * Built from the major and minor getters, so overriding them changes this string; for example, 1
   * and 0 give "1.0".
   */
  public String getProviderVersion() {
    return getProviderMajorVersion() + "." + getProviderMinorVersion();
  }

  public String getJMSVersion() {
    return getJMSMajorVersion() + "." + getJMSMinorVersion();
  }
}
