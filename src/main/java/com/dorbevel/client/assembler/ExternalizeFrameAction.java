/*
 * A menu action labelled "Externalize Window" that resolves its context to a document frame and
 * has the frame's assembler undock it; if the context yields no frame, nothing happens.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExternalizeFrameAction
  extends AbstractAction
{
  private Object context;
 
  public ExternalizeFrameAction(Object context)
  {
    super("Externalize Window");
    this.context = context;
  }
 
  public void actionPerformed(ActionEvent ae)
  {
    AssemblerDocumentFrame frame = Assembler.toDocumentFrame(context);
    if (frame == null)
      return;

    frame.assembler.undockDocument(frame, null);
  }

}
