/*
 * Swing action that carries the given label and keeps the HttpApplicationTreeNode it was created
 * for in a package-visible final field.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpApplicationTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class StopHttpApplicationAction
  extends AbstractAction
{
  public final void actionPerformed( ActionEvent event )
  {
  }

  public StopHttpApplicationAction( HttpApplicationTreeNode httpApplicationTreeNode, String string )
  {
    super( string );
    owner = httpApplicationTreeNode;
  }

  final HttpApplicationTreeNode owner;
}
