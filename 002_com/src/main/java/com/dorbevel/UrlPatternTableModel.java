/*
 * Shows the URL patterns of a WebResourceCollection as a one-column table and writes edits
 * straight back to it. When the table is editable, one extra blank row lets the user add a
 * pattern. The model listens to the collection, so changes to urlPatterns refresh the table.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class UrlPatternTableModel extends AbstractTableModel implements PropertyChangeListener {
   protected WebResourceCollection patterns;
   protected boolean readOnly;

   public UrlPatternTableModel(WebResourceCollection collection, boolean readOnly) {
      this.patterns = collection;
      this.readOnly = readOnly;
      collection.addPropertyChangeListener(this);
   }

   public boolean isCellEditable(int row, int column) {
      return this.readOnly?false:true;
   }

   public String getColumnName(int column) {
      return "URL pattern";
   }

   public int getRowCount() {
      // Three patterns give four rows when editable and three when read-only.
      return this.patterns.getUrlPatterns().size() + (this.readOnly?0:1);
   }

   public int getColumnCount() {
      return 1;
   }

   public Object getValueAt(int row, int column) {
      // Rows past the stored patterns show the empty string; this is the blank row used for
      // adding.
      return row < this.patterns.getUrlPatterns().size()?this.patterns.getUrlPatterns().get(row):"";
   }

   public void propertyChange(PropertyChangeEvent event) {
      if(event.getPropertyName().equals("urlPatterns")) {
         this.fireTableDataChanged();
      }

   }

   // Editing past the last row appends unless left empty, clearing a cell removes its pattern.
   public void setValueAt(Object value, int row, int column) {
      if(row >= this.patterns.getUrlPatterns().size()) {
         if(!value.toString().equals("")) {
            this.patterns.addUrlPattern(value.toString());
         }
      } else if(value.toString().equals("")) {
         this.patterns.removeUrlPattern(row);
      } else {
         this.patterns.getUrlPatterns().set(row, value.toString());
      }

   }
}
