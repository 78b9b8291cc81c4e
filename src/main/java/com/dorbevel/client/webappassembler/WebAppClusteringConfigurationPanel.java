/*
 * Edits the clustering settings of a web-application descriptor: a checkbox turns clustering on,
 * and fields hold the bind address, port and ID. Layout, listeners and the first fill wait until
 * the first addNotify, so setArchive must be called before the panel is first shown; after that,
 * each setArchive refreshes the fields at once. Each field is written to the descriptor when it
 * loses focus and then refilled from it, so it shows the stored value rather than the typed text.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebAppClusteringConfigurationPanel
    extends JPanel
    implements FocusListener, ItemListener
{
    private HttpApplicationDescriptor archive;
    private JCheckBox clusteredBox;
    private JTextField clusteringAddressField;
    private JTextField clusteringPortField;
    private JTextField clusteringIDField;
    private JLabel addressLabel;
    private JLabel portLabel;
    private JLabel idLabel;
    /**
     * Set at the end of the first addNotify. addNotify runs again when the panel is re-added, and
     * this flag keeps it from adding children and listeners twice.
     */
    private boolean initialized;

    public void setArchive(HttpApplicationDescriptor aHttpApplicationDescriptor)
    {
	archive = aHttpApplicationDescriptor;
        if (initialized)
            updateFields();
    }

    public void addNotify()
    {
        super.addNotify();

        if (initialized)
            return;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	// Reads archive, so setArchive must already have been called.
	updateFields();

        ComponentUtils.limitHeight(clusteringAddressField);
        ComponentUtils.limitHeight(clusteringPortField);
        ComponentUtils.limitHeight(clusteringIDField);

	clusteredBox.addItemListener(this);
	clusteringAddressField.addFocusListener(this);
	clusteringPortField.addFocusListener(this);
	clusteringIDField.addFocusListener(this);

	add(clusteredBox);
	add(addressLabel);
	add(clusteringAddressField);
	add(portLabel);
	add(clusteringPortField);
	add(idLabel);
	add(clusteringIDField);

        initialized = true;
    }

    protected void updateFields()
    {
	clusteredBox.setSelected(archive.isEnabled());
	clusteringPortField.setText(String.valueOf(archive.getPortFor(0)));
	// A non-positive ID is shown as an empty field: 0 gives '' and 42 gives '42'.
	clusteringIDField.setText(archive.getMaxAgeFor() <= 0 ? "" : String.valueOf(archive.getMaxAgeFor()));
	// If getBindAddress throws, the address field is left empty.
	try
	{
	    clusteringAddressField.setText(archive.getBindAddress().getHostName());
	} catch (InstantiationException ex)
	{
	    clusteringAddressField.setText("");
	}

	// The enabled state follows the descriptor's isEnabled, the same value the checkbox shows.
	clusteringAddressField.setEnabled(archive.isEnabled());
	clusteringPortField.setEnabled(archive.isEnabled());
	clusteringIDField.setEnabled(archive.isEnabled());
	addressLabel.setEnabled(archive.isEnabled());
	portLabel.setEnabled(archive.isEnabled());
	idLabel.setEnabled(archive.isEnabled());
    }

    public void focusGained(FocusEvent aFocusEvent)
    {
    }

    public void focusLost(FocusEvent aFocusEvent)
    {
	Object source = aFocusEvent.getSource();

	if (source == clusteringAddressField)
	{
	    // Blank or whitespace-only input clears the address by passing null. The field then shows
	    // the host name from getBindAddress rather than the typed text.
	    archive.setClusteringAddress(clusteringAddressField.getText().trim().length() > 0 ? clusteringAddressField.getText().trim() : null);
	    try
	    {
		clusteringAddressField.setText(archive.getBindAddress().getHostName());
	    } catch (InstantiationException ex)
	    {
		clusteringAddressField.setText("");
	    }
	} else if (source == clusteringPortField)
	{
	    try
	    {
		// Unparsable input such as 'abc' is dropped, and the next line restores the stored port in
		// the field.
		archive.setClusteringPort(Integer.parseInt(clusteringPortField.getText().trim()));
	    } catch (NumberFormatException ex)
	    {
	    }
	    clusteringPortField.setText(String.valueOf(archive.getPortFor(0)));
	} else if (source == clusteringIDField)
	{
	    try
	    {
		// An empty field stores 0, which the refill below shows as empty again. Unparsable text is
		// dropped and the stored ID is restored.
		if (clusteringIDField.getText().trim().length() == 0)
		    archive.setClusteringID(0L);
		else
		    archive.setClusteringID(Long.parseLong(clusteringIDField.getText().trim()));
	    } catch (NumberFormatException ex)
	    {
	    }
	    clusteringIDField.setText(archive.getMaxAgeFor() <= 0 ? "" : String.valueOf(archive.getMaxAgeFor()));
	}
    }

    public void itemStateChanged(ItemEvent aItemEvent)
    {
	if (aItemEvent.getSource() == clusteredBox)
	{
	    // The fields take their enabled state from isEnabled, read back after the write, not from
	    // the checkbox directly.
	    archive.setClustered(clusteredBox.isSelected());
	    clusteringAddressField.setEnabled(archive.isEnabled());
	    clusteringPortField.setEnabled(archive.isEnabled());
	    clusteringIDField.setEnabled(archive.isEnabled());
	    addressLabel.setEnabled(archive.isEnabled());
	    portLabel.setEnabled(archive.isEnabled());
	    idLabel.setEnabled(archive.isEnabled());
	}
    }

    /** This method is called from within the constructor to
	    * initialize the form.
	    */
    private final void initComponents() {
	clusteredBox = new JCheckBox();
	clusteringAddressField = new JTextField();
	clusteringPortField = new JTextField();
	clusteringIDField = new JTextField();
	addressLabel = new JLabel();
	portLabel = new JLabel();
	idLabel = new JLabel();

	clusteredBox.setText("Cluster");

	addressLabel.setText("Address");

	portLabel.setText("Port");

	idLabel.setText("ID");

    }

    public WebAppClusteringConfigurationPanel()
    {
	initComponents();
    }

}
