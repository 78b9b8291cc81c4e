package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes whichever document the stored context resolves to. It does nothing when the context
 * resolves to no document.
 */
public class CloseDocumentAction extends AbstractAction
{
  private Object context;

  public void actionPerformed(final ActionEvent event)
  {
    final AssemblerDocumentFrame doc = Assembler.toDocumentFrame(context);

    if (doc != null)
      doc.confirmClose();
  }

  public CloseDocumentAction(Object context)
  {
    this.context = context;
  }
}
