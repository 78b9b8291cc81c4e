/*
 * Edits a web application's cluster settings: a checkbox turns clustering on or off, and three
 * text fields hold an address, a port and an ID from the descriptor. Components are laid out only
 * on the first addNotify. The initialized flag decides whether _gf refreshes the fields at once or
 * leaves that to addNotify. Each field is checked and written back when it loses focus, then
 * redisplayed from the descriptor, so it shows the stored value rather than the typed one.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._lc;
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

public class WebAppClusteringConfigurationPanel extends JPanel
        implements FocusListener, ItemListener {
    private HttpApplicationDescriptor archive;
    private JCheckBox clusteredBox = new JCheckBox("Cluster");

    private JTextField clusteringAddressField;

    private JTextField clusteringPortField;

    private JTextField clusteringIDField;

    private JLabel addressLabel = new JLabel("Address");

    private JLabel portLabel = new JLabel("Port");

    private JLabel idLabel = new JLabel("ID");

    /**
     * Stays false until the first addNotify has built the layout and listeners, so they are added
     * only once even if the panel is re-added.
     */
    private boolean initialized;

    public WebAppClusteringConfigurationPanel() {
        this.clusteringAddressField = new JTextField();
        this.clusteringPortField = new JTextField();
        this.clusteringIDField = new JTextField();
    }

    public void _gf(HttpApplicationDescriptor archive) {
        this.archive = archive;

        // Before the first display, the fields are filled by addNotify instead, so _gf must run
        // before the panel is first shown or updateFields reads a null archive.
        if (this.initialized)
            updateFields();
    }

    public void addNotify() {
        super.addNotify();

        // Components are built lazily the first time the panel is shown
        if (!this.initialized) {
            setLayout(new BoxLayout(this, 1));

            // Fields are filled before the listeners are attached, so loading the checkbox state
            // fires no item event back into the descriptor.
            updateFields();

            _lc._cr(this.clusteringAddressField);
            _lc._cr(this.clusteringPortField);
            _lc._cr(this.clusteringIDField);

            this.clusteredBox.addItemListener(this);

            this.clusteringAddressField.addFocusListener(this);
            this.clusteringPortField.addFocusListener(this);
            this.clusteringIDField.addFocusListener(this);

            add(this.clusteredBox);
            add(this.addressLabel);
            add(this.clusteringAddressField);
            add(this.portLabel);
            add(this.clusteringPortField);
            add(this.idLabel);
            add(this.clusteringIDField);

            this.initialized = true;
        }
    }

    protected void updateFields() {
        this.clusteredBox.setSelected(this.archive._hm());

        // If _psb() throws, the port and ID lines are skipped and keep their old text; the
        // enabling below still runs.
        try {
            this.clusteringAddressField
                    .setText(this.archive._psb().getHostName());

            this.clusteringPortField
                    .setText(String.valueOf(this.archive._ptb(0)));

            // An ID of 0 or less shows as an empty field.
            this.clusteringIDField
                    .setText(this.archive._prb() <= 0L ? "" : String
                            .valueOf(this.archive._prb()));
        } catch (InstantiationException e) {
        }
        this.clusteringAddressField.setEnabled(this.archive._hm());

        this.clusteringPortField.setEnabled(this.archive._hm());

        this.clusteringIDField.setEnabled(this.archive._hm());
        this.addressLabel.setEnabled(this.archive._hm());
        this.portLabel.setEnabled(this.archive._hm());
        this.idLabel.setEnabled(this.archive._hm());
    }

    public void focusGained(FocusEvent event) {
    }

    public void focusLost(FocusEvent e) {
        Object src = e.getSource();

        if (src == this.clusteringAddressField) {
            // Blank or all-space input is stored as null rather than as an empty string. The field
            // then shows the host name read back, or is cleared if that read throws.
            this.archive._ard((this.clusteringAddressField.getText().trim()
                    .length() > 0) ? this.clusteringAddressField.getText()
                    .trim() : null);

            try {
                this.clusteringAddressField.setText(this.archive._psb()
                        .getHostName());
            } catch (InstantiationException ee) {
                this.clusteringAddressField.setText("");
            }
        } else if (src == this.clusteringPortField) {
            try {
                // Input that is not an integer, such as "80a", is ignored, and the field is reset
                // to the stored port.
                this.archive._asd(Integer
                        .parseInt(this.clusteringPortField.getText().trim()));
            } catch (NumberFormatException nfe) {
            }

            this.clusteringPortField
                    .setText(String.valueOf(this.archive._ptb(0)));
        } else if (src == this.clusteringIDField) {
            try {
                // A blank field stores 0, which shows again as empty; "42" stores 42L; text such
                // as "4x" changes nothing.
                if (this.clusteringIDField.getText().trim().length() == 0)
                    this.archive._atd(0L);
                else {
                    this.archive
                            ._atd(Long.parseLong(this.clusteringIDField
                                    .getText().trim()));
                }
            } catch (NumberFormatException nfe) {
            }

            this.clusteringIDField
                    .setText(this.archive._prb() <= 0L ? "" : String
                            .valueOf(this.archive._prb()));
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == this.clusteredBox) {
            // Enabling follows the value _hm() reads back after storing, not the checkbox state
            // itself.
            this.archive._hx(this.clusteredBox.isSelected());

            this.clusteringAddressField.setEnabled(this.archive._hm());

            this.clusteringPortField.setEnabled(this.archive._hm());

            this.clusteringIDField.setEnabled(this.archive._hm());
            this.addressLabel.setEnabled(this.archive._hm());
            this.portLabel.setEnabled(this.archive._hm());
            this.idLabel.setEnabled(this.archive._hm());
        }
    }
}
