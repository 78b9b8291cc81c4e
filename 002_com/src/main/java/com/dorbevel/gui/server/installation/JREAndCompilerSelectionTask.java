/*
 * Wizard step that records which JRE and compiler to use. Two radio buttons in one group choose
 * between javac, set up with a tools.jar path, and a native compiler executable, and
 * itemStateChanged enables only the controls of the chosen mode. When _ngb runs, javac mode saves
 * the tools.jar path through config._eub(), while native mode writes "executable" and a
 * "classpath" built from the JRE home into the config itself. Nothing is saved for a mode whose
 * path field is empty.
 */
package com.dorbevel.gui.server.installation;

import com.dorbevel._gh;
import com.dorbevel.gui.FileSelectionPanel;
import com.dorbevel.gui.wizard.AbstractWizardTask;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class JREAndCompilerSelectionTask extends AbstractWizardTask implements ItemListener {
    private XMLApplicationServerConfig config;
    private FileSelectionPanel fileSelectionPanel;
    private JPanel compilerSettingsPanel;
    private JRadioButton javacCompilerRadioButton;
    private JLabel toolsJarPathLabel;
    private FileSelectionPanel toolsJarSelectionPanel;
    private JRadioButton nativeCompilerRadioButton;
    private JLabel compilerPathLabel;
    private FileSelectionPanel nativeCompilerSelectionPanel;

    /**
     * Controls start in javac mode: the native controls are disabled below, and selecting the
     * javac button after the listeners are attached fires itemStateChanged, which enables the
     * tools.jar controls.
     */
    public JREAndCompilerSelectionTask(XMLApplicationServerConfig config) {
        super("Select JRE home and compiler", false);
        this.compilerSettingsPanel = new JPanel();
        this.javacCompilerRadioButton = new JRadioButton("Javac");
        this.toolsJarPathLabel = new JLabel("tools.jar path");
        // An empty starting path means javac mode writes nothing unless the user picks a
        // tools.jar.
        this.toolsJarSelectionPanel = new FileSelectionPanel(new File(""), 0, true);
        this.nativeCompilerRadioButton = new JRadioButton("Native compiler");
        this.compilerPathLabel = new JLabel("Native compiler executable path");
        // The native path starts as "jikes", so choosing native mode without editing the field
        // saves "jikes" as the executable.
        this.nativeCompilerSelectionPanel = new FileSelectionPanel(new File("jikes"), 0, true);
        this.config = config;
        // The JRE defaults to the home directory of the running Java VM.
        this.fileSelectionPanel = new FileSelectionPanel(new File(System.getProperty("java.home")), 1, true);
        this.fileSelectionPanel.setBorder(BorderFactory.createTitledBorder("JRE to use"));
        this.add(this.fileSelectionPanel);
        this.compilerSettingsPanel.setBorder(BorderFactory.createTitledBorder("Compiler settings"));
        this.compilerSettingsPanel.setLayout(new BoxLayout(this.compilerSettingsPanel, 1));
        this.compilerSettingsPanel.add(this.javacCompilerRadioButton);
        this.compilerSettingsPanel.add(this.toolsJarPathLabel);
        this.compilerSettingsPanel.add(this.toolsJarSelectionPanel);
        this.compilerSettingsPanel.add(this.nativeCompilerRadioButton);
        this.compilerSettingsPanel.add(this.compilerPathLabel);
        this.compilerSettingsPanel.add(this.nativeCompilerSelectionPanel);
        this.add(this.compilerSettingsPanel);

        ButtonGroup group = new ButtonGroup();

        group.add(this.javacCompilerRadioButton);
        group.add(this.nativeCompilerRadioButton);
        this.nativeCompilerSelectionPanel.setEnabled(false);
        this.compilerPathLabel.setEnabled(false);
        this.nativeCompilerRadioButton.addItemListener(this);
        this.javacCompilerRadioButton.addItemListener(this);
        this.javacCompilerRadioButton.setSelected(true);
    }

    /**
     * Returns null in every case; configuration and I/O errors are only reported in a dialog.
     */
    public _gh _ngb() {
        if (this.javacCompilerRadioButton.isSelected()) {
            if (this.toolsJarSelectionPanel._knb().getPath().length() > 0) {
                try {
                    // In javac mode the tools.jar path is appended to the collection returned by
                    // _eub()._gjb(), and the object from _eub() is stored, not the config itself.
                    this.config._eub()._gjb().add(this.toolsJarSelectionPanel._knb().getPath());
                    this.config._eub().store();
                } catch (InstantiationException e) {
                    JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(this, ioe.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (this.nativeCompilerSelectionPanel._knb().getPath().length() > 0) {
            try {
                this.config._cgc("executable", this.nativeCompilerSelectionPanel._knb().getPath());
                // The classpath is built from the chosen JRE home, for example /opt/jre becomes
                // /opt/jre/lib/rt.jar where File.separator is "/".
                this.config._cgc("classpath", this.fileSelectionPanel._knb().getPath() + File.separator + "lib" + File.separator + "rt.jar");
                this.config.store();
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this, ioe.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        return null;
    }

    /**
     * This step never blocks completion; an empty path only skips saving.
     */
    public boolean _nfb() {
        return true;
    }

    /**
     * Selecting one button in the group fires events for both buttons, and each call recomputes
     * every control from the javac button's current state, so repeated calls give the same result.
     */
    public void itemStateChanged(ItemEvent event) {
        this.toolsJarSelectionPanel.setEnabled(this.javacCompilerRadioButton.isSelected());
        this.toolsJarPathLabel.setEnabled(this.javacCompilerRadioButton.isSelected());
        this.nativeCompilerSelectionPanel.setEnabled(!this.javacCompilerRadioButton.isSelected());
        this.compilerPathLabel.setEnabled(!this.javacCompilerRadioButton.isSelected());
    }
}
