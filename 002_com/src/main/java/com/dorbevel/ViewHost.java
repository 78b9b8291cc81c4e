/*
 * Contract for a container that shows a ViewComponent, holds keyed attributes, takes
 * WizardListener commands, and can be reset or refreshed.
 */
package com.dorbevel;

import javax.swing.JComponent;

public interface ViewHost {
  void addCommand ( WizardListener listener );

  void setAttribute ( String key, Object value );

  Object getAttribute ( String key );

  void reset();

  JComponent getComponent();

  ViewComponent getView();

  void refresh();
}
