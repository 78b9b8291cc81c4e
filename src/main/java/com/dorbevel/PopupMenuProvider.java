/*
 * Contract for building a popup menu for a given array of objects.
 */
package com.dorbevel;

import javax.swing.JPopupMenu;

public interface PopupMenuProvider
{
  public JPopupMenu createPopupMenu(Object[] objects);
}
