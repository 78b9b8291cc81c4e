/*
 * Swing action labelled with the given text that, when fired, asks its owning
 * HttpApplicationTreeNode to show its properties frame.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpApplicationTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ConfigureHttpApplicationAction
  extends AbstractAction
{
  public final void actionPerformed( ActionEvent event )
  {
    owner.showPropertiesFrame();
  }

  public ConfigureHttpApplicationAction( HttpApplicationTreeNode httpApplicationTreeNode, String string )
  {
    super( string );
    owner = httpApplicationTreeNode;
  }

  final HttpApplicationTreeNode owner;
}
