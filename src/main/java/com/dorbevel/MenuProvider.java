package com.dorbevel;

import javax.swing.JPopupMenu;

/**
 * Supplies a popup menu for the given path of tree objects.
 */
public interface MenuProvider {

	public JPopupMenu createPopupMenu( Object[] path );

}
