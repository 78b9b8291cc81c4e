/*
 * A row with a path text field and a browse button. The button opens a file chooser restricted to
 * the mode given at construction. An approved choice replaces selectedFile, the field's text, and
 * the shared UiUtil.homeDir. getFile returns the last chosen file, or the initial one, and text
 * typed into an editable field is never read back.
 */
package com.dorbevel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InstallDirectoryPanel
extends JPanel
implements ActionListener
{
  protected JTextField pathField = new JTextField();
  protected JButton browseButton;
  protected File selectedFile;
  /**
   * This default is always overwritten by the constructor.
   */
  protected int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;

  public InstallDirectoryPanel( File initial, int fileSelectionMode, boolean editable )
  {
    this.selectedFile = initial;
    this.fileSelectionMode = fileSelectionMode;
    browseButton = new JButton
      ( new ImageIcon
        ( this.getClass()
          .getClassLoader()
          .getResource("icons/standard/toolbarButtonGraphics/general/Open16.gif")
        )
      );
    browseButton.setToolTipText("Change the installation directory");
  
    setLayout( new BoxLayout( this, BoxLayout.X_AXIS ));
    // initial must not be null, since its path is read here.
    pathField.setText( initial.getPath() );
    add(pathField);
    add(browseButton);

    browseButton.addActionListener(this);

    pathField.setEditable( editable );
    pathField.setToolTipText("The selected file");
    browseButton.setToolTipText("Browse the file system");
  }

  public void actionPerformed( ActionEvent e )
  {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Select installation directory");
    fc.setSelectedFile( selectedFile );
    if( UiUtil.homeDir != null )
    {
      // The chooser opens in the parent of the last remembered choice, so that choice itself shows
      // up as an entry.
      fc.setCurrentDirectory( UiUtil.homeDir.getParentFile());
    }

    fc.setFileSelectionMode( fileSelectionMode );
    // A save dialog lets the user type a name that does not exist yet; cancelling or an error
    // leaves the selection unchanged.
    if( fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION )
    {
      return;
    }
    File file = fc.getSelectedFile();
    if(file == null)
    {
      return;
    }

    // Remember for next time.
    UiUtil.homeDir = file;

    selectedFile = file;
    pathField.setText( selectedFile.getPath() );
  }

  public void setEnabled(boolean enabled)
  {
    // Disabling a Swing container does not disable its children, so both components are set
    // explicitly.
    super.setEnabled(enabled);
    browseButton.setEnabled(enabled);
    pathField.setEnabled(enabled);
  }

  public File getFile()
  {
    return selectedFile;
  }
}
