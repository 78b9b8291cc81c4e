/*
 * A settings panel with tabs above an OK/Apply/Cancel row. All three buttons report to
 * actionPerformed, which calls apply, close or both. apply is empty here, so subclasses supply the
 * work. close hides and disposes the frame given to the constructor, if there is one.
 */
package com.dorbevel.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabbedSettingsPanel extends JPanel implements ActionListener
{
    protected JTabbedPane pane;

    private JButton okButton     = new JButton("OK");
    private JButton applyButton  = new JButton("Apply");
    private JButton cancelButton = new JButton("Cancel");

    protected JFrame frame;

    public TabbedSettingsPanel(JFrame frame)
    {
	this.pane = new JTabbedPane();
	setLayout(new BorderLayout());
	this.frame = frame;

	Container buttons = new JPanel();
	okButton.addActionListener(this);
	applyButton.addActionListener(this);
	cancelButton.addActionListener(this);

	// The JPanel's default FlowLayout ignores these name strings, so the buttons appear left to
	// right in the order they are added.
	buttons.add("west",okButton);
	buttons.add("center",applyButton);
	buttons.add("east",cancelButton);

	add(pane);
	// The tabbed pane is added with no constraint and takes the BorderLayout center, while "South"
	// places the buttons below it.
	add(buttons,"South");

	okButton    .setToolTipText("Applies the updated settings and closes this dialog");
	applyButton .setToolTipText("Applies the updated settings");
	cancelButton.setToolTipText("Cancels the update and closes this dialog");
    }

    public void addTab(String title,JComponent component)
    {
	this.pane.add(title,component);
    }

    public void actionPerformed(ActionEvent evt)
    {
	if (evt.getSource() == okButton)
	{
	    // OK applies the settings before closing, so the changes are made while the frame still
	    // exists.
	    apply();
	    close();
	}
	else if (evt.getSource()==applyButton)
	    apply();
	else if (evt.getSource()==cancelButton)
	    close();
    }

    public void apply()
    {
    }

    public void close()
    {
	if (this.frame != null)
	{
	    this.frame.setVisible(false);
	    this.frame.dispose();
	}
    }
}
