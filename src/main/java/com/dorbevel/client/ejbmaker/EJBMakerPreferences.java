/*
 * Builds a modal Preferences dialog with a "coding style" tab and Cancel and OK buttons, then
 * centres it on the screen. The tab offers line-ending choices for sources and for ejb-jar.xml,
 * plus two checkboxes. All of these controls are local variables whose values are never read or
 * stored in this class, and onOk and onCancel both just hide the dialog.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.PreferencesButtonListener;
import com.dorbevel.PreferencesSecondButtonListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class EJBMakerPreferences extends JDialog {
    public EJBMakerPreferences(JFrame frame) {
        // Modal, so the owner frame is blocked while the dialog is visible.
        super(frame, "Preferences", true);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(EJBMaker.messages.getString("codingStyle"),
                null,
                createCodingStylePanel());
        panel.add(tabbedPane, BorderLayout.CENTER);

        JPanel panel_buttons = createButtonPanel();


        panel.add(panel_buttons, BorderLayout.SOUTH);

        getContentPane().add(panel);
        pack();
        // Must come after pack, because centerDialog positions the dialog using its packed size.
        centerDialog();
    }


    public JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        JButton button_cancel = new JButton("Cancel");
        button_cancel.addActionListener(new PreferencesButtonListener(this));
        panel.add(button_cancel);

        JButton button_ok = new JButton("OK");
        button_ok.addActionListener(new PreferencesSecondButtonListener(this));
        panel.add(button_ok);

        // Makes Enter activate OK.
        getRootPane().setDefaultButton(button_ok);
        return panel;
    }

    public JPanel createCodingStylePanel() {
        JPanel panel = new JPanel();

        JPanel panel1 = new JPanel();
        JLabel label_code = new JLabel("Linefeeds in source code");
        JComboBox list_code = new JComboBox();

        list_code.addItem("System default");
        // The items are the two-character display text "\n" and "\r\n", not real line breaks.
        list_code.addItem("\\n");
        list_code.addItem("\\r\\n");

        panel1.add(label_code);
        panel1.add(list_code);

        JPanel panel2 = new JPanel();
        JLabel label_descriptor = new JLabel("Linefeeds in ejb-jar.xml");
        JComboBox list_descriptor = new JComboBox();

        list_descriptor.addItem("System default");
        list_descriptor.addItem("\\n");
        list_descriptor.addItem("\\r\\n");

        panel2.add(label_descriptor);
        panel2.add(list_descriptor);

        JCheckBox cb_seperatescope = new JCheckBox(
                EJBMaker.messages.getString("separateScopeStartLine")
        );
        JCheckBox cb_tab = new JCheckBox("Use spaces instead of tabs");

        // Starts out ticked whatever the state of the Style menu checkbox, which this dialog does
        // not read.
        cb_seperatescope.setSelected(true);
        panel.add(panel1);
        panel.add(panel2);
        panel.add(cb_seperatescope);
        panel.add(cb_tab);

        return panel;
    }

    /**
     * Places the dialog's centre at the screen's centre using integer halves. For example, on a
     * 1280x1024 screen a 400x300 dialog goes to x = 640 - 200 = 440 and y = 512 - 150 = 362.
     */
    protected void centerDialog() {
        Dimension screenSize = this.getToolkit().getScreenSize();
        Dimension size = this.getSize();

        screenSize.height = screenSize.height / 2;
        screenSize.width = screenSize.width / 2;
        size.height = size.height / 2;
        size.width = size.width / 2;
        int y = screenSize.height - size.height;
        int x = screenSize.width - size.width;

        this.setLocation(x, y);
    }

    public void onOk() {
        setVisible(false);
    }

    public void onCancel() {
        setVisible(false);
    }
}
