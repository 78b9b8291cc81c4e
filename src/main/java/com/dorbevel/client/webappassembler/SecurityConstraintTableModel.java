/*
 * Table model with a single column that lists the application's security constraints by their
 * userdata description. It adds a trailing blank row for new entries unless in deployment mode.
 * Rows are read from the descriptor's getMimeMappings() list and cast to SecurityConstraint. Edits
 * add, remove or rename entries through the descriptor. setValueAt fires no table event itself, so
 * the view refreshes only when the descriptor reports a "securityConstraints" property change.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class SecurityConstraintTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
  protected HttpApplicationDescriptor application;
  protected boolean deployment;

  public boolean isCellEditable(int p1, int p2)
  {
    return !deployment;
  }

  public SecurityConstraintTableModel(HttpApplicationDescriptor application,
      boolean deployment)
  {
    // Registers with the descriptor in the constructor, so every instance receives the
    // descriptor's change events from creation on.
    application.addChangeListener(this);
    this.application = application;
    this.deployment = deployment;
  }

  public int getColumnCount()
  {
    return 1;
  }

  public String getColumnName(int p1)
  {
    return "Name";
  }

  public void setValueAt(Object p1, int p2, int p3)
  {
    // An edit at or past the list size is the blank row and adds a new constraint. For example,
    // with 2 entries, editing row 2 adds a third. This branch is tested before the empty-text
    // check, so even an empty value on the blank row adds an entry.
    if (p2 >= application.getMimeMappings().size())
    {
      SecurityConstraint sc = new SecurityConstraint(application);
      sc.setUserdataConstraintDescription(p1.toString());
      application.addSecurityConstraint(sc);
    } else if (p1.toString().equals(""))
    {
      application.removeSecurityConstraint(p2);
    } else
    {
      ((SecurityConstraint)application.getMimeMappings().get(p2)).
          setUserdataConstraintDescription(p1.toString());
    }
  }

  public Object getValueAt(int p1, int p2)
  {
    if (p1 < application.getMimeMappings().size())
    {
      return ((SecurityConstraint)application.getMimeMappings().get(p1)).
          getUserdataConstraintDescription();
    }
    return "";
  }

  public int getRowCount()
  {
    // one extra empty row for adding entries, unless in deployment mode
    return application.getMimeMappings().size() + 1 - (deployment ? 1 : 0);
  }

  public void propertyChange(PropertyChangeEvent p1)
  {
    if (p1.getPropertyName().equals("securityConstraints"))
    {
      fireTableDataChanged();
    }
  }
}
