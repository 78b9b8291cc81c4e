/*
 * Shows a document frame's content component in a standalone window, reusing the document's icon
 * and menu bar. It registers itself as the document's externalFrame so that title changes reach
 * it. Closing the window closes the document.
 */
package com.dorbevel.client.assembler;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

public class AssemblerExternalFrame extends JFrame implements WindowListener
{
  private AssemblerDocumentFrame document;

  public AssemblerExternalFrame(AssemblerDocumentFrame adf)
  {
    // The document must be assigned before setTitle runs, because the override reads
    // document.assembler.
    this.document = adf;

    adf.externalFrame = this;
    setContentPane(adf.getContentComponent());
    setTitle(adf.getTitle());
    setIconImage(((ImageIcon)adf.getFrameIcon()).getImage());

    JMenuBar menubar = adf.createMenuBar(this);
    addWindowListener(this);

    if (menubar!=null)
      setJMenuBar(menubar);
  }

  public void setTitle(String title)
  {
    // The window title joins the assembler title and the document title; for example "A" and
    // "x.jar" give "A - x.jar".
    super.setTitle(document.assembler.getTitle()+" - "+title);
  }

  public AssemblerDocumentFrame getDocument()
  {
    return this.document;
  }

  public void windowClosing(WindowEvent we)
  {
    // Closing the window goes through the document's closeDocument, so the assembler is told about
    // it.
    this.document.closeDocument();
  }

  public void windowIconified(WindowEvent we)
  { }
  public void windowClosed(WindowEvent we)
  { }
  public void windowActivated(WindowEvent we)
  { }
  public void windowDeactivated(WindowEvent we)
  { }
  public void windowDeiconified(WindowEvent we)
  { }
  public void windowOpened(WindowEvent we)
  { }
}
