/*
 * Small form that stacks a site combo box and a root text field vertically, each under a label.
 * Callers read the values back with getSite and getRoot.
 */
package com.dorbevel;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SitePanel extends JPanel {
    private JComboBox siteCombo;
    private JTextField rootField;

    public SitePanel(String[] sites, String root) {
        this.siteCombo = new JComboBox(sites);
        this.rootField = new JTextField(root);

        setLayout(
          new BoxLayout(this, BoxLayout.Y_AXIS)
        );
        this.add(new JLabel("Site"));
        this.add(siteCombo);
        this.add(new JLabel("Root"));
        this.add(rootField);
    }
    /**
     * Throws NullPointerException when nothing is selected, such as when the sites array was
     * empty.
     */
    public String getSite() {
        return siteCombo.getSelectedItem().toString();
    }
    public String getRoot() {
        return rootField.getText();
    }
}
