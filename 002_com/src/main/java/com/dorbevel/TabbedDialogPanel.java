/*
 * Base panel for settings dialogs. Tabs added through addTab fill the center, and an OK, Apply,
 * Cancel row sits at the bottom. All three buttons report to actionPerformed. It calls the apply
 * hook, which subclasses override, and closes the owning frame for OK and Cancel.
 */
package com.dorbevel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabbedDialogPanel extends JPanel implements ActionListener
{
    protected JTabbedPane tabbedPane;
    private JButton okButton = new JButton("OK");
    private JButton applyButton = new JButton("Apply");
    private JButton cancelButton = new JButton("Cancel");
    protected JFrame frame;
    
    /**
     * With a null frame closing does nothing, so the panel works without a frame.
     */
    public void close () {
        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
        }
    }
    
    public TabbedDialogPanel (JFrame frame) {
        tabbedPane = new JTabbedPane();
        setLayout(new BorderLayout());
        this.frame = frame;
        JPanel panel = new JPanel();
        okButton.addActionListener(this);
        applyButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // The button panel keeps JPanel's default FlowLayout, which ignores these name strings and
        // places the buttons in the order added.
        panel.add("west", okButton);
        panel.add("center", applyButton);
        panel.add("east", cancelButton);
        // Without a constraint, BorderLayout puts the tabs in the center.
        add(tabbedPane);
        add(panel, "South");
        okButton
            .setToolTipText("Applies the updated settings and closes this "
                            + "dialog");
        applyButton
            .setToolTipText("Applies the updated settings");
        cancelButton
            .setToolTipText("Cancels the update and closes this dialog");
    }
    
    public void actionPerformed (ActionEvent actionevent) {
        if (actionevent.getSource() == okButton) {
            // Apply runs before close, so settings are written before the frame goes away.
            apply();
            close();
        } else if (actionevent.getSource() == applyButton)
            apply();
        else if (actionevent.getSource() == cancelButton)
            close();
    }
    
    /**
     * Hook for subclasses; the base version does nothing, so OK here only closes.
     */
    public void apply () {
        /* empty */
    }
    
    public void addTab (String string, JComponent jcomponent) {
        tabbedPane.add(string, jcomponent);
    }
}
