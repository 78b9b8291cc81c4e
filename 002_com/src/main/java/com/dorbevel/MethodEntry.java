/*
 * Builds the MethodDescriptor base either from a reflected Method, passing null and 0 for the
 * other arguments, or from an XML DOM node.
 */
package com.dorbevel;

import java.lang.reflect.Method;

import org.w3c.dom.Node;

public class MethodEntry extends MethodDescriptor
{
  public MethodEntry(Method m)
  {
    super(null,m,0);
  }

  public MethodEntry(Node entry)
    throws InstantiationException
  {
    super(entry);
  }
}
