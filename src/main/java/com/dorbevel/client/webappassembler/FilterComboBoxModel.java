/*
 * Exposes the application's filter names as combo-box items, reading the descriptor's filter list
 * on every call instead of keeping a copy, so added or removed filters show up on the next query.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class FilterComboBoxModel
  extends DefaultComboBoxModel
{
  private HttpApplicationDescriptor application;
  
  public Object getElementAt(int index)
  {
    return ((FilterDescriptor)this.application.getFilters().get(index)).getName6();
  }
  
  public int getSize()
  {
    return this.application.getFilters().size();
  }
  
  public int getIndexOf(Object anObject)
  {
    List filters = this.application.getFilters();
    for (int i = 0; i < filters.size(); i++) {
      // Matches by the string form of the argument and returns the position of the first equal
      // filter name, or -1 when none matches.
      if (((FilterDescriptor)filters.get(i)).getName6().equals(anObject.toString())) {
        return i;
      }
    }
    return -1;
  }
  
  public FilterComboBoxModel(HttpApplicationDescriptor app)
  {
    this.application = app;
  }
}
