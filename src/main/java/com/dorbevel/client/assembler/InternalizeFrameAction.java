/*
 * A menu action labelled "Dock" that resolves its context to a document frame and has the frame's
 * assembler dock it back; if the context yields no frame, it is ignored.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InternalizeFrameAction
  extends AbstractAction
{
  private Object context;
 
  public InternalizeFrameAction(Object context)
  {
    super("Dock");
    this.context = context;
  }
 
  public void actionPerformed(ActionEvent ae)
  {
    AssemblerDocumentFrame frame = Assembler.toDocumentFrame(context);
    if (frame == null)
      return;

    frame.assembler.dockDocument(frame);
  }

}
