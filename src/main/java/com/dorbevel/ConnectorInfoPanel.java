/*
 * Builds a vertical form from a ConnectorArchive, with readOnly choosing between editable inputs
 * and fixed labels for the name, vendor, license flag and versions. Text inputs commit through
 * focusLost, and the combo and checkbox commit through itemStateChanged. Both handlers dispatch on
 * the event source and call one archive setter per component.
 */
package com.dorbevel;

import com.dorbevel.server.connector.deployment.ConnectorArchive;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Form over a ConnectorArchive. Edits are written straight into the descriptor when a field
 * loses focus or an item selection changes; there is no separate save step.
 */
public class ConnectorInfoPanel extends JPanel implements FocusListener, ItemListener
{
    protected ConnectorArchive archive;

    protected JTextField archiveNameField = new JTextField();

    protected JLabel archiveNameLabel = new JLabel("Archive name");

    protected JLabel descriptionLabel = new JLabel("Description");

    protected JTextField eisTypeField = new JTextField();

    /**
     * The row and column counts only set the area's preferred size.
     */
    protected JTextArea descriptionArea = new JTextArea(50,100);

    protected JTextField vendorField = new JTextField();

    protected JTextField versionField = new JTextField();

    protected JTextArea licenseArea = new JTextArea(25,100);

    protected JCheckBox licenseCheckBox = new JCheckBox("License is required");

    /**
     * The only choice is "1.0". The combo is not editable, so setSelectedItem with any other value
     * leaves "1.0" selected.
     */
    protected JComboBox specVersionCombo = new JComboBox(new String[] {"1.0"});

    public ConnectorInfoPanel(ConnectorArchive archive, boolean readOnly)
    {
        this.archive = archive;

        setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));


        // Read-only mode shows the deployment name as a heading instead of the name field. The
        // text areas become non-editable but still get focus listeners, so focusLost still calls
        // their setters with the unchanged text.
        if (readOnly)
        {
            JLabel nameLabel = new JLabel(archive.getDeploymentName());
            ComponentUtils.makeHeadingFont(nameLabel);
            add(nameLabel);

            descriptionArea.setEditable(false);
            licenseArea.setEditable(false);

            descriptionArea.addFocusListener(this);
            licenseArea.addFocusListener(this);
        }
        else
        {
            archiveNameField.setText(archive.getDeploymentName());
            archiveNameField.addFocusListener(this);

            add(archiveNameLabel);

            add(archiveNameField);

            add(descriptionLabel);
        }

        descriptionArea.setText(archive.getDescription());
        licenseArea.setText(archive.getDescription());

        eisTypeField.setText(archive.getEisType());
        // The EIS type field is added and listened to in both modes.
        eisTypeField.addFocusListener(this);

        add(new JLabel("EIS Type"));
        add(eisTypeField);

        add(new JScrollPane(descriptionArea));

        // The vendor field gets its listener in both modes but is added to the form only when
        // editable.
        vendorField.addFocusListener(this);

        vendorField.setText(archive.getVendor());

        if (readOnly)
        {
            add(new JLabel("Vendor: "+archive.getVendor()));
        }
        else
        {
            add(new JLabel("Vendor"));
            add(vendorField);
        }

        add(new JLabel("License"));

        add(new JScrollPane(licenseArea));

        // The checked state is set before the listener is attached, so loading the initial value
        // does not write back into the archive.
        licenseCheckBox.setSelected(archive.isLicenseRequired());
        licenseCheckBox.addItemListener(this);

        if (readOnly)
        {
            add(new JLabel("License: "+(archive.isLicenseRequired() ? "Required" : "Not required")));
        }
        else
        {
            add(licenseCheckBox);
        }

        if (readOnly)
        {
            add(new JLabel("Specification version: "+archive.getSpecificationVersion()));
            add(new JLabel("Version: "+archive.getVersion()));
        }
        else
        {
            // The listener is attached before setSelectedItem, so a selection change made here
            // would be written back into the archive.
            specVersionCombo.addItemListener(this);
            specVersionCombo.setSelectedItem(archive.getSpecificationVersion());

            add(new JLabel("Specification version"));
            add(specVersionCombo);

            versionField.setText(archive.getVersion());
            versionField.addFocusListener(this);

            add(new JLabel("Version"));
            add(versionField);
        }
    }

    public void focusLost(FocusEvent event)
    {
        Object source = event.getSource();

        // The name field commits through setPath.
        if (source == archiveNameField)
        {
            archive.setPath(archiveNameField.getText());
        }
        else if (source == eisTypeField)
        {
            archive.setEisType(eisTypeField.getText());
        }
        else if (source == vendorField)
        {
            archive.setVendor(vendorField.getText());
        }
        else if (source == versionField)
        {
            archive.setVersion(versionField.getText());
        }
        else if (source == descriptionArea)
        {
            archive.setDescription(descriptionArea.getText());
        }
        else if (source == licenseArea)
        {
            archive.setLicenseDescription(licenseArea.getText());
        }
    }

    public void itemStateChanged(ItemEvent event)
    {
        // Selecting an item fires events for both the old and new selection. Each event writes the
        // current selection, so repeated writes carry the same value.
        if (event.getSource() == specVersionCombo)
        {
            archive.setSpecificationVersion(specVersionCombo.getSelectedItem().toString());
        }
        else if (event.getSource() == licenseCheckBox)
        {
            archive.setLicenseRequired(licenseCheckBox.isSelected());
        }
    }

    /**
     * Only losing focus commits an edit.
     */
    public void focusGained(FocusEvent event)
    {
        // no-op
    }
}
