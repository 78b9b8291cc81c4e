/*
 * Settings panel with a tabbed pane, filled through addTab, above a row of OK, Apply and Cancel
 * buttons, all handled by actionPerformed. OK and Apply call applyChanges, which is empty in this
 * class, so a subclass that overrides it is called from both. OK and Cancel then hide and dispose
 * the frame given to the constructor through closeFrame.
 */
package com.dorbevel.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabbedSettingsPanel extends JPanel
  implements ActionListener
{
  protected JTabbedPane pane;
  private JButton okButton;
  private JButton applyButton;
  private JButton cancelButton;
  protected JFrame frame;

  public void addTab(String title, JComponent component)
  {
    this.pane.add(title, component);
  }

  public void actionPerformed(ActionEvent event)
  {
    // OK applies first, so the frame closes only after applyChanges returns.
    if (event.getSource() == this.okButton) {
      applyChanges();
      closeFrame();
    } else if (event.getSource() == this.applyButton) {
      applyChanges();
    } else if (event.getSource() == this.cancelButton) {
      closeFrame();
    }
  }

  public void applyChanges()
  {
  }

  public void closeFrame()
  {
    // A panel built with a null frame leaves OK and Cancel without any closing effect.
    if (this.frame != null) {
      this.frame.setVisible(false);
      this.frame.dispose();
    }
  }

  private void initFields()
  {
    this.okButton = new JButton("OK");
    this.applyButton = new JButton("Apply");
    this.cancelButton = new JButton("Cancel");
  }

  public TabbedSettingsPanel(JFrame frame)
  {
    initFields();
    this.pane = new JTabbedPane();

    setLayout(new BorderLayout());
    this.frame = frame;
    JPanel buttonPanel = new JPanel();
    this.okButton.addActionListener(this);
    this.applyButton.addActionListener(this);
    this.cancelButton.addActionListener(this);

    // buttonPanel keeps JPanel's default FlowLayout, which ignores these name strings, so the
    // buttons sit in the order added.
    buttonPanel.add("west", this.okButton);
    buttonPanel.add("center", this.applyButton);
    buttonPanel.add("east", this.cancelButton);
    // With no constraint the pane goes to the BorderLayout center and takes the spare space.
    add(this.pane);
    add(buttonPanel, "South");
    this.okButton.setToolTipText("Applies the updated settings and closes this dialog");

    this.applyButton.setToolTipText("Applies the updated settings");

    this.cancelButton.setToolTipText("Cancels the update and closes this dialog");
  }
}
