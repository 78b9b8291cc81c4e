/*
 * Combo box model that lists servlet names first and then names from the descriptor's
 * getMappings() list, optionally preceded by a blank "" entry. It stores no items of its own.
 * getSize, getElementAt and getIndexOf all compute from the descriptor's current lists on each
 * call, so indexes shift whenever those lists change.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ServletComboBoxModel
    extends DefaultComboBoxModel
{
  private HttpApplicationDescriptor application;
  private boolean allowBlank;

  public ServletComboBoxModel(HttpApplicationDescriptor application,
      boolean allowBlank)
  {
    this.application = application;
    this.allowBlank = allowBlank;
  }

  public Object getElementAt(int p1)
  {
    // the blank entry, if allowed, comes first
    if (allowBlank && --p1 < 0)
      return "";

    // With the blank entry allowed, the index was already decremented. For example, with 2
    // servlets and 1 mapping, index 0 gives "", indexes 1 and 2 give servlets 0 and 1, and index 3
    // becomes 2, which is not below 2, so it reads mapping 0.
    if (p1 < application.getServlets().size())
    {
      return ((ServletDescriptor)application.getServlets().get(p1)).getName();
    }
    return ( (ServletDescriptor) application.getMappings().get(p1 -
        application.getServlets().size())).getName();
  }

  public int getSize()
  {
    return application.getServlets().size() + application.getMappings().size() +
        (allowBlank ? 1 : 0);
  }

  /**
   * Searches servlets first and then mappings, comparing each name with anObject.toString(). The
   * index it returns adds the blank offset, and for mappings also the servlet count, so it mirrors
   * getElementAt. The first match wins when names repeat, and the result is -1 when nothing
   * matches.
   */
  public int getIndexOf(Object anObject)
  {
    List servlets = application.getServlets();
    for (int i = 0;
         i < servlets.size();
         i++)
    {
      if ( ((ServletDescriptor)servlets.get(i)).getName().equals(anObject.
          toString()))
        return i + (allowBlank ? 1 : 0);
    }

    List mappings = application.getMappings();
    for (int i = 0;
         i < mappings.size();
         i++)
    {
      if ( ((ServletDescriptor)mappings.get(i)).getName().equals(anObject.
          toString()))
        return i + servlets.size() + (allowBlank ? 1 : 0);
    }

    return -1;
  }
}
