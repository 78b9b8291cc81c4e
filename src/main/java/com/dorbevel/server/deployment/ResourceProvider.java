package com.dorbevel.server.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Supplies resources of the types it handles to an application, found by name. The class is named by a resource-provider element.
 */
public interface ResourceProvider
{
  public void init(Map initParameters) throws InstantiationException;
  public String getName();
  public void setName(String name);
  public Set getHandledTypes();
  public ResourceInfo getDefaultResource(String type);
  public Set getResources(String type);
  public Object getResource(String resourceName) throws InstantiationException;
}
