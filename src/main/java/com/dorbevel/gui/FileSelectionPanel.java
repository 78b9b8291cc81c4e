/*
 * Shows a file path in a text field beside a button that opens a file chooser. Choosing a file
 * updates targetFile, the text field and the shared ComponentUtils.logDirectory, whose parent is
 * where later choosers open. getTargetFile returns the last chosen file, or the constructor's
 * file; text typed into an editable field is not read back into it.
 */
package com.dorbevel.gui;

import com.dorbevel.ComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class FileSelectionPanel extends javax.swing.JPanel
implements ActionListener
{
  public void actionPerformed(ActionEvent ev)
  {
    File selectedFile = null;
    
    JFileChooser fileChooser = new javax.swing.JFileChooser();
    fileChooser.setDialogTitle("Select installation directory");
    fileChooser.setSelectedFile(targetFile);
    // The chooser opens in the parent of the last choice; for example after choosing /opt/app it
    // opens in /opt.
    if (ComponentUtils.logDirectory != null)
      fileChooser.setCurrentDirectory(ComponentUtils.logDirectory
				      .getParentFile());
    
    fileChooser.setFileSelectionMode(fileSelectioMode);
    // A save dialog also accepts names of files that do not exist yet; cancelling leaves
    // everything unchanged.
    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    selectedFile = fileChooser.getSelectedFile();
    
    if (selectedFile == null)
      return;
    
    ComponentUtils.logDirectory = selectedFile;
    
    targetFile = selectedFile;
    targetPathField.setText(targetFile.getPath());
  }
  public File getTargetFile()
  {
    return targetFile;
  }
  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    targetPathButton.setEnabled(b);
    targetPathField.setEnabled(b);
  }
  protected File targetFile;
  protected JTextField targetPathField;
  protected JButton targetPathButton;
  protected int fileSelectioMode;
  
  private final void initComponents()
  {
    targetPathField = new JTextField();
    // This mode is replaced by the constructor's mode straight afterwards.
    fileSelectioMode = JFileChooser.FILES_AND_DIRECTORIES;
  }  
  //--------------------------------------------------------------------------
  //-------
  //------- constructors
  //-------
  //--------------------------------------------------------------------------
  
  public FileSelectionPanel(File file, int mode, boolean editable)
  {
    // file must be non-null, since its path fills the text field below.
    initComponents();
    targetFile = file;
    fileSelectioMode = mode;
    
    // The icon is loaded from the classpath through the class loader.
    targetPathButton = new JButton(new javax.swing.ImageIcon(getClass()
							       .getClassLoader()
							       .getResource("icons/standard/toolbarButtonGraphics/general/Open16.gif")));
    targetPathButton.setToolTipText("Change the installation directory");
    setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS));
    
    targetPathField.setText(file.getPath());
    add(targetPathField);
    add(targetPathButton);
    
    targetPathButton.addActionListener(this);
    // editable only controls typing; the browse button works either way.
    targetPathField.setEditable(editable);
    targetPathField.setToolTipText("The selected file");
    targetPathButton.setToolTipText("Browse the file system");
  }
}
