/*
 * Swing action labelled with the given text that, when fired, asks its owning
 * HttpApplicationTreeNode to open the assembler.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.HttpApplicationTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ReassembleHttpApplicationAction
  extends AbstractAction
{
  public final void actionPerformed( ActionEvent event )
  {
    owner.openAssembler();
  }

  public ReassembleHttpApplicationAction( HttpApplicationTreeNode httpApplicationTreeNode, String string )
  {
    super( string );
    owner = httpApplicationTreeNode;
  }

  final HttpApplicationTreeNode owner;
}
