/*
 * Action that saves the document frame its context resolves to, asking for a file name when
 * chooseName is set; if no frame is found, nothing is saved.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveAction 
  extends AbstractAction
{
  private Object context;
  /**
   * Passed on as-is to saveDocument.
   */
  private boolean chooseName;

  public SaveAction(Object context, boolean chooseName)
  {
    this.context = context;
    this.chooseName = chooseName;
  }
 
  public void actionPerformed(ActionEvent ae)
  {
    AssemblerDocumentFrame frame = Assembler.toDocumentFrame(context);
    if (frame != null)
      frame.saveDocument(chooseName);
  }


}
