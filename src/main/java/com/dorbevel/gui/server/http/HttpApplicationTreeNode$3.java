package com.dorbevel.gui.server.http;

import com.dorbevel.HttpApplicationTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that opens the properties frame of the tree node that created it.
 */
public final class HttpApplicationTreeNode$3
  extends AbstractAction
{
  public final void actionPerformed( ActionEvent event )
  {
    owner.showPropertiesFrame();
  }

  public HttpApplicationTreeNode$3( HttpApplicationTreeNode httpApplicationTreeNode, String string )
  {
    super( string );
    owner = httpApplicationTreeNode;
  }

  final HttpApplicationTreeNode owner;
}
