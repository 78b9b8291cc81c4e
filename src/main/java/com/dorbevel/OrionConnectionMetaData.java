/*
 * Answers JMS ConnectionMetaData queries with constants: the JMS and provider versions are both
 * 1.0, and the string forms are joined from the number getters, so they read "1.0".
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

/**
 * Connection metadata
 */
public class OrionConnectionMetaData implements ConnectionMetaData
{
  public int getJMSMajorVersion()
  {
    return 1;
  }

  public int getJMSMinorVersion()
  {
    return 0;
  }

  public Enumeration getJMSXPropertyNames()
  {
   // A fresh list is built on each call and wrapped as an enumeration of the two JMSX names.
   ArrayList list = new ArrayList();
   list.add("JMSXGroupID");
   list.add("JMSXGroupSeq");
   return Collections.enumeration(list);
  }

  public String getJMSProviderName()
  {
   return "Orion";
  }

  public int getProviderMajorVersion()
  {
   return 1;
  }

  public int getProviderMinorVersion()
  {
   return 0;
  }

  public String getJMSVersion()
  {
   return getJMSMajorVersion() + "." + getJMSMinorVersion();
  }

  public String getProviderVersion()
  {
   return getProviderMajorVersion() + "." + getProviderMinorVersion();
  }
}
