/*
 * Contract for a Swing-backed view that can be hosted, nested under a parent, and reports its
 * label and state.
 */
package com.dorbevel;

import javax.swing.JComponent;

public interface ViewComponent {
  ViewComponent getParent();

  void setViewHost ( ViewHost host );

  JComponent getComponent();

  boolean isVisible();

  boolean isSelected();

  String getLabel();
}
