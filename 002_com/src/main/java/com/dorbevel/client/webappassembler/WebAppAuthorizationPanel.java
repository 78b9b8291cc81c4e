/*
 * Edits a web application's login settings. Four radio buttons in one ButtonGroup pick an auth
 * method, stored in the descriptor as a code: 1 basic, 2 digest, 4 form, 8 client-cert. Text
 * fields hold the realm name and the form login and error pages. _gf loads a descriptor and must
 * run before any user input, since the listeners write into it. A selection stores its code and
 * calls _aa, which syncs selection and enabling from the stored code, and leaving a text field
 * writes its text back.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class WebAppAuthorizationPanel extends JPanel implements ItemListener, FocusListener {
    private HttpApplicationDescriptor archive;
    private JLabel realmNameLabel = new JLabel("Realm name");
    private JLabel formLoginPageLabel = new JLabel("Form login page");
    private JLabel formErrorPageLabel = new JLabel("Form error page");
    private JRadioButton basicAuthButton = new JRadioButton("Basic auth");

    private JRadioButton digestAuthButton = new JRadioButton("Digest auth");
    private JRadioButton formAuthButton = new JRadioButton("Form auth");
    private JRadioButton sslAuthButton = new JRadioButton("Client-cert auth");
    private ButtonGroup authTypeGroup = new ButtonGroup();
    private JTextField realmNameTextField = new JTextField();
    private JTextField formLoginPageTextField = new JTextField();
    private JTextField formErrorPageTextField = new JTextField();
    /**
     * Set while _aa runs, so the item events fired by its setSelected calls cannot re-enter _aa.
     */
    private boolean inInitCall;

    private boolean deployment;
    /**
     * Method code last laid out in deployment mode; -1 matches no code, so the first _gf call
     * always lays the panel out.
     */
    private int previousAuthMethod = -1;

    public WebAppAuthorizationPanel(boolean deployment) {
        super();
        this.deployment = deployment;

        basicAuthButton.addItemListener(this);
        digestAuthButton.addItemListener(this);
        formAuthButton.addItemListener(this);
        sslAuthButton.addItemListener(this);
        this.authTypeGroup.add(basicAuthButton);
        this.authTypeGroup.add(digestAuthButton);
        this.authTypeGroup.add(formAuthButton);
        this.authTypeGroup.add(sslAuthButton);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.formLoginPageTextField.addFocusListener(this);
        this.formErrorPageTextField.addFocusListener(this);
        this.realmNameTextField.addFocusListener(this);

        // Deployment mode makes every control read-only and adds none of them here; _gf later adds
        // the ones for the current method.
        if (deployment) {
            this.basicAuthButton.setEnabled(false);
            this.digestAuthButton.setEnabled(false);
            this.formAuthButton.setEnabled(false);
            this.sslAuthButton.setEnabled(false);
            this.realmNameTextField.setEditable(false);
            this.formLoginPageTextField.setEditable(false);
            this.formErrorPageTextField.setEditable(false);
        }

        // Editing mode shows all components at once, with the realm field after Basic auth and the
        // page fields after Form auth.
        if (!deployment) {
            add(this.basicAuthButton);
            add(this.realmNameLabel);
            add(this.realmNameTextField);
            add(this.digestAuthButton);
            add(this.formAuthButton);
            add(this.formLoginPageLabel);
            add(this.formLoginPageTextField);
            add(this.formErrorPageLabel);
            add(this.formErrorPageTextField);
            add(this.sslAuthButton);
        }
    }

    public void _gf(HttpApplicationDescriptor archive) {
        this.archive = archive;
        this.realmNameTextField.setText(archive._yr());
        this.formLoginPageTextField.setText(archive._ys());
        this.formErrorPageTextField.setText(archive._yt());

        // In deployment mode only the components of the current auth method are shown
        if (this.deployment && archive._yu() != this.previousAuthMethod) {
            // Each branch adds its own method's button and fields and removes the rest, so only
            // one button remains visible. A code outside 1, 2, 4 and 8 changes no components but
            // is still recorded in previousAuthMethod.
            if (archive._yu() == 1) {
                add(this.basicAuthButton);
                add(this.realmNameLabel);
                add(this.realmNameTextField);
                remove(this.digestAuthButton);
                remove(this.formAuthButton);
                remove(this.formLoginPageLabel);
                remove(this.formLoginPageTextField);
                remove(this.formErrorPageLabel);
                remove(this.formErrorPageTextField);
                remove(this.sslAuthButton);
            }

            if (archive._yu() == 2) {
                remove(this.basicAuthButton);
                remove(this.realmNameLabel);
                remove(this.realmNameTextField);
                add(this.digestAuthButton);
                remove(this.formAuthButton);
                remove(this.formLoginPageLabel);
                remove(this.formLoginPageTextField);
                remove(this.formErrorPageLabel);
                remove(this.formErrorPageTextField);
                remove(this.sslAuthButton);
            }

            if (archive._yu() == 4) {
                remove(this.basicAuthButton);
                remove(this.realmNameLabel);
                remove(this.realmNameTextField);
                remove(this.digestAuthButton);
                add(this.formAuthButton);
                add(this.formLoginPageLabel);
                add(this.formLoginPageTextField);
                add(this.formErrorPageLabel);
                add(this.formErrorPageTextField);
                remove(this.sslAuthButton);
            }

            if (archive._yu() == 8) {
                remove(this.basicAuthButton);
                remove(this.realmNameLabel);
                remove(this.realmNameTextField);
                remove(this.digestAuthButton);
                remove(this.formAuthButton);
                remove(this.formLoginPageLabel);
                remove(this.formLoginPageTextField);
                remove(this.formErrorPageLabel);
                remove(this.formErrorPageTextField);
                add(this.sslAuthButton);
            }
            this.previousAuthMethod = archive._yu();
        }

        // _aa runs in both modes, after the text fields are loaded.
        _aa();
    }

    public void _aa() {
        // Trace: _aa selects formAuthButton, which fires itemStateChanged; that stores code 4
        // again and calls _aa, which returns here at once.
        if (this.inInitCall) {
            return;
        }
        try {
            this.inInitCall = true;

            boolean basicAuth = (this.archive._yu() == 1);
            // Buttons are only ever selected here, never cleared; the ButtonGroup deselects the
            // previous one. For code 2, the realm and form fields all end up disabled, because
            // only basic auth owns the realm field and only form auth owns the page fields.
            if (!this.basicAuthButton.isSelected() && basicAuth) {
                this.basicAuthButton.setSelected(basicAuth);
            }
            this.realmNameLabel.setEnabled(basicAuth);
            this.realmNameTextField.setEnabled(basicAuth);

            boolean formAuth = (this.archive._yu() == 4);
            if (!this.formAuthButton.isSelected() && formAuth) {
                this.formAuthButton.setSelected(formAuth);
            }
            this.formLoginPageLabel.setEnabled(formAuth);
            this.formErrorPageLabel.setEnabled(formAuth);
            this.formLoginPageTextField.setEnabled(formAuth);
            this.formErrorPageTextField.setEnabled(formAuth);

            boolean digestAuth = (this.archive._yu() == 2);
            if (!this.digestAuthButton.isSelected() && digestAuth) {
                this.digestAuthButton.setSelected(digestAuth);
            }

            boolean sslAuth = (this.archive._yu() == 8);
            if (!this.sslAuthButton.isSelected() && sslAuth) {
                this.sslAuthButton.setSelected(sslAuth);
            }
        } finally {
            this.inInitCall = false;
        }
    }

    /**
     * The deselected old button and the selected new one both arrive here. Only the select is
     * acted on, so the new button's code is the one stored.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        // The code is stored before _aa runs so that _aa reads the new value: picking Form auth
        // stores 4 and enables both page fields.
        if (e.getSource() == this.basicAuthButton) {
            this.archive._yv(1);
        } else if (e.getSource() == this.digestAuthButton) {
            this.archive._yv(2);
        } else if (e.getSource() == this.formAuthButton) {
            this.archive._yv(4);

        }
        else if (e.getSource() == this.sslAuthButton) {
            this.archive._yv(8);
        }
        _aa();
    }

    public void focusGained(FocusEvent event) {}

    /**
     * Text is written back as typed, without trimming, and only when its field loses focus.
     */
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        if (src == this.realmNameTextField) {
            this.archive._yw(this.realmNameTextField.getText());
        } else if (src == this.formLoginPageTextField) {
            this.archive._yx(this.formLoginPageTextField.getText());
        } else if (src == this.formErrorPageTextField) {
            this.archive._yy(this.formErrorPageTextField.getText());
        }
    }
}
