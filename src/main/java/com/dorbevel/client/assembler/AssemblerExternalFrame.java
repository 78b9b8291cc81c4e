/*
 * Top-level window that shows a document frame's content outside the assembler desktop. The
 * constructor records itself as the document's externalFrame, so later document title changes
 * reach this window. It builds its content and menu bar from the document, and closing the window
 * asks the document to close.
 */
package com.dorbevel.client.assembler;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

public class AssemblerExternalFrame
  extends JFrame
  implements WindowListener
{
  private AssemblerDocumentFrame document;

  public void setTitle(String title)
  {
    // The assembler's title comes first, e.g. an assembler titled "Assembler" with document
    // "app.ear" gives "Assembler - app.ear".
    super.setTitle(document.assembler.getTitle() + " - " + title);
  }

  public AssemblerDocumentFrame getDocument()
  {
    return document;
  }

  public void windowClosing(WindowEvent e)
  {
    document.confirmClose();
  }

  public void windowClosed(WindowEvent e)
  {
  }

  public void windowIconified(WindowEvent e)
  {
  }

  public void windowDeiconified(WindowEvent e)
  {
  }

  public void windowActivated(WindowEvent e)
  {
  }

  public void windowDeactivated(WindowEvent e)
  {
  }

  public void windowOpened(WindowEvent e)
  {
  }

  public AssemblerExternalFrame(AssemblerDocumentFrame doc)
  {
    document = doc;
    // The window is linked to the document first, so that setTitle below and later document title
    // changes reach it.
    document.externalFrame = this;
    setContentPane(doc.createContentComponent());
    setTitle(doc.getTitle());
    setIconImage(doc.getAssemblerIcon());
    // The menu bar is installed only when the document supplies one.
    JMenuBar menubar = doc.createMenuBar(this);
    addWindowListener(this);
    if (menubar != null)
      setJMenuBar(menubar);
  }
}
