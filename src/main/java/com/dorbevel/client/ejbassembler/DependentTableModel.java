/*
 * Exposes an EJB package's dependents as a two-column Swing table of name and description. It is
 * editable unless built in deployment mode. When editable, one blank row follows the real ones,
 * and writing into that row creates a new dependent and adds it to the package. The model
 * registers with the package and reloads the whole table when a "dependents" property change
 * arrives.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import java.beans.PropertyChangeEvent;

public class DependentTableModel extends javax.swing.table.AbstractTableModel implements java.beans.PropertyChangeListener {
   private EJBPackage jar;
   private boolean deployment;

   public Object getValueAt(int row, int column) {
     // Rows past the list are the blank entry row, so they show empty cells.
     if (row >= jar.getDependents().size())
       return "";
     Dependent dep = (Dependent)jar.getDependents().get(row);
     if (column == 0)
       return dep.getName();
     else
       return dep.getDescription();
   }

   public int getColumnCount() {
     return 2;
   }

   public int getRowCount() {
     // Example: 3 dependents give 4 rows when editable and 3 rows in deployment mode.
     return jar.getDependents().size() + (deployment ? 0 : 1);
   }

   public String getColumnName(int columnIndex) {
     if (columnIndex == 0)
       return "Type";
     else
       return "Description";
   }

   public boolean isCellEditable(int rowIndex, int columnIndex) {
     return !deployment;
   }

   public void setValueAt(Object object, int rowIndex, int columnIndex) {
     Dependent dep;
     // An index equal to the list size is the entry row, so a fresh dependent with a placeholder
     // name is built.
     if (rowIndex >= jar.getDependents().size()) {
       dep = new Dependent(jar, "my.MyClass");
     } else {
       dep = (Dependent) jar.getDependents().get(rowIndex);
     }

     if (columnIndex == 0)
       dep.setName(object.toString());
     else
       dep.setDescription(object.toString());

     // The dependent is added only after its cell value is set, so it joins the package already
     // holding the typed value.
     if (rowIndex >= jar.getDependents().size())
       jar.addDependent(dep);
   }

   public void propertyChange(PropertyChangeEvent evt) {
     if (evt.getPropertyName().equals("dependents"))
       fireTableDataChanged();
   }

   public DependentTableModel(EJBPackage jar, boolean deployed) {
     super();
     this.deployment = deployed;
     this.jar = jar;
     // Subscribes to the package so propertyChange can refresh the table.
     jar.addChangeListener(this);
   }
}
