/*
 * Lists an EJB package's relationships as a table of name and description, with a blank last row
 * for adding one outside deployment mode. An edit in the blank row creates a relationship with a
 * default name, applies the edited column, and then adds it to the package. The table reloads
 * whenever the package reports a "relations" property change.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EJBRelationship;
import com.dorbevel.util.AbstractDescribable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class RelationTableModel extends AbstractTableModel implements PropertyChangeListener
{
  private EJBPackage jar;

  private boolean deployment;

  public RelationTableModel(EJBPackage jar, boolean deployment)
  {
    this.deployment = deployment;

    this.jar = jar;

    jar.addPropertyChangeListener(this);
  }

  public Object getValueAt(int row, int column)
  {
    // The blank entry row shows empty strings.
    if (row >= jar.getRelations().size())
      return "";

    AbstractDescribable relation = (EJBRelationship) jar.getRelations().get(row);

    if (column == 0)
      return relation.getName();
    else
      return relation.getDescription();
  }


  public int getColumnCount()
  {
    return 2;
  }


  public int getRowCount()
  {
    return jar.getRelations().size() + (deployment ? 0 : 1);
  }


  public String getColumnName(int column)
  {
    if (column == 0)
      return "Name";
    else
      return "Description";
  }

  public boolean isCellEditable(int row, int column)
  {
    return !deployment;
  }

  public void setValueAt(Object aValue, int row, int column)
  {
    EJBRelationship relation;

    if (row >= jar.getRelations().size())
    {
      // A relationship created from the blank row starts out named "A relationship". Typing
      // "orders" into the blank row's Description column therefore adds a relationship with that
      // default name and the description "orders".
      relation = new EJBRelationship("A relationship");
    } else
    {
      relation = (EJBRelationship) jar.getRelations().get(row);
    }

    if (column == 0)
    {
      relation.setName(aValue.toString());
    } else
    {
      relation.setDescription(aValue.toString());
    }

    // Only a blank-row edit passes this check, since the list has not changed yet, so the new
    // relationship already holds the edited value when it is added.
    if (row >= jar.getRelations().size())
      jar.addRelation(relation);
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("relations"))
      fireTableDataChanged();
  }
}
