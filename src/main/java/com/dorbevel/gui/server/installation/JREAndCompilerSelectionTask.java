/*
 * Lets the user pick a JRE home and either javac, with a tools.jar path, or a native compiler
 * executable, then writes the choice into the XMLApplicationServerConfig passed to the
 * constructor. The two radio buttons share a ButtonGroup and this object as item listener, so only
 * the path label and panel of the selected compiler are enabled. getNextTask does the saving. For
 * javac it appends the tools.jar path to the web application's client modules and saves the
 * deployment. For the native compiler it stores the executable and an rt.jar classpath under the
 * JRE home, then stores the config.
 */
package com.dorbevel.gui.server.installation;

import com.dorbevel.gui.FileSelectionPanel;
import com.dorbevel.gui.wizard.AbstractWizardTask;

import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Lets you setup the JRE and compiler settings.
 */
public class JREAndCompilerSelectionTask extends AbstractWizardTask implements ItemListener
{
  private com.dorbevel.server.XMLApplicationServerConfig config;
  private FileSelectionPanel fileSelectionPanel;
  private JPanel compilerSettingsPanel;
  private JRadioButton javacCompilerRadioButton;
  private JLabel toolsJarPathLabel;
  private FileSelectionPanel toolsJarSelectionPanel;
  private JRadioButton nativeCompilerRadioButton;
  private JLabel compilerPathLabel;
  private FileSelectionPanel nativeCompilerSelectionPanel;

  public com.dorbevel.TreeItem getNextTask()
  {
    // Only the selected branch is saved; whatever path was entered for the other compiler is
    // ignored. An empty path in the selected panel skips saving, and a save error shows a dialog
    // without keeping the wizard on this step.
    if (javacCompilerRadioButton.isSelected())
    {
      // Set tools.jar

      if (toolsJarSelectionPanel.getTargetFile().getPath().length() > 0)
        try
        {
          // Added to a copy: with no library path yet, the archive's list is the immutable empty list.
          List libraryPaths = new ArrayList(config.getWebApplication().getClientModules());
          // The tools.jar path goes after any existing entries; no check is made for an entry that
          // is already there.
          libraryPaths.add(toolsJarSelectionPanel.getTargetFile().getPath());
          config.getWebApplication().setClientModules(libraryPaths);
          // The module list is only persisted by this call. InstantiationException and IOException
          // each end in a dialog.
          config.getWebApplication().saveDeployment();
        } catch (InstantiationException e)
        {
          JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e)
        {
          JOptionPane.showMessageDialog(this, e.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
        }
    } else // Set compiler executable
    {
      if (nativeCompilerSelectionPanel.getTargetFile().getPath().length() > 0)
        try
        {
          config.setCompilerSetting("executable", nativeCompilerSelectionPanel.getTargetFile().getPath());
          // Built from the JRE panel, which only this branch reads. Example: a JRE home of
          // /opt/jre on a '/' platform gives /opt/jre/lib/rt.jar.
          config.setCompilerSetting("classpath", fileSelectionPanel.getTargetFile().getPath() + File.separator + "lib" + File.separator + "rt.jar");
          config.store();
        } catch (IOException e)
        {
          JOptionPane.showMessageDialog(this, e.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Null is returned in every case, whether or not saving succeeded.
    return null;
  }

  public boolean isExpandable()
  {
    return true;
  }

  public void itemStateChanged(java.awt.event.ItemEvent e)
  {
    // Every enabled state is derived from the javac button alone, so the item events from both
    // buttons during a switch give the same result. Javac selected enables the tools.jar label and
    // panel and disables the native ones; the native choice does the reverse.
    toolsJarSelectionPanel.setEnabled(javacCompilerRadioButton.isSelected());
    toolsJarPathLabel.setEnabled(javacCompilerRadioButton.isSelected());
    nativeCompilerSelectionPanel.setEnabled(!javacCompilerRadioButton.isSelected());
    compilerPathLabel.setEnabled(!javacCompilerRadioButton.isSelected());
  }

  private final void initComponents()
  {
    compilerSettingsPanel = new javax.swing.JPanel();
    javacCompilerRadioButton = new javax.swing.JRadioButton("Javac");
    toolsJarPathLabel = new javax.swing.JLabel("tools.jar path");
    // The tools.jar panel starts from an empty File, whose path is "", and the native panel starts
    // from "jikes".
    toolsJarSelectionPanel = new FileSelectionPanel(new File(""), JFileChooser.FILES_ONLY, true);
    nativeCompilerRadioButton = new javax.swing.JRadioButton("Native compiler");
    compilerPathLabel = new javax.swing.JLabel("Native compiler executable path");
    nativeCompilerSelectionPanel = new FileSelectionPanel(new File("jikes"), JFileChooser.FILES_ONLY, true);
  }


  public JREAndCompilerSelectionTask(com.dorbevel.server.XMLApplicationServerConfig _config)
  {
    super("Select JRE home and compiler", false);

    initComponents();

    this.config = _config;

    // The JRE panel defaults to the running VM's java.home system property.
    fileSelectionPanel = new FileSelectionPanel(new File(System.getProperty("java.home")), JFileChooser.DIRECTORIES_ONLY, true);
    fileSelectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("JRE to use"));
    add(fileSelectionPanel);

    compilerSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Compiler settings"));
    compilerSettingsPanel.setLayout(new javax.swing.BoxLayout(compilerSettingsPanel, javax.swing.BoxLayout.Y_AXIS));
    compilerSettingsPanel.add(javacCompilerRadioButton);
    compilerSettingsPanel.add(toolsJarPathLabel);
    compilerSettingsPanel.add(toolsJarSelectionPanel);
    compilerSettingsPanel.add(nativeCompilerRadioButton);
    compilerSettingsPanel.add(compilerPathLabel);
    compilerSettingsPanel.add(nativeCompilerSelectionPanel);
    add(compilerSettingsPanel);

    javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
    group.add(javacCompilerRadioButton);
    group.add(nativeCompilerRadioButton);
    // This matches the state that selecting javac below produces, so the native widgets start
    // disabled.
    nativeCompilerSelectionPanel.setEnabled(false);
    compilerPathLabel.setEnabled(false);

    // Listeners are attached before the setSelected call, so the initial javac selection also goes
    // through itemStateChanged.
    nativeCompilerRadioButton.addItemListener(this);
    javacCompilerRadioButton.addItemListener(this);

    javacCompilerRadioButton.setSelected(true);
  }
}
