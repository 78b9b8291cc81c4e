/*
 * Edits the authentication settings of a web-application descriptor. Four radio buttons carry the
 * codes 1 for basic, 2 for digest, 4 for form and 8 for client certificate, and text fields hold
 * the realm name and the form login and error pages. The chosen code is read through
 * getMaxSessions and written through setAuthMethod when a button becomes selected, and each text
 * field is written back when it loses focus. In editing mode every control is laid out once and
 * updateButtonStates enables only the fields of the chosen method. In deployment mode the controls
 * are read-only, and setArchive lays out only those for the current method.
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

public class WebAppAuthorizationPanel
    extends JPanel
    implements ItemListener, FocusListener
{
    private HttpApplicationDescriptor archive;
    private javax.swing.JLabel realmNameLabel;
    private javax.swing.JLabel formLoginPageLabel;
    private javax.swing.JLabel formErrorPageLabel;
    private javax.swing.JRadioButton basicAuthButton;
    private javax.swing.JRadioButton digestAuthButton;
    private javax.swing.JRadioButton formAuthButton;
    private javax.swing.JRadioButton sslAuthButton;
    private javax.swing.ButtonGroup authTypeGroup;
    private javax.swing.JTextField realmNameTextField;
    private javax.swing.JTextField formLoginPageTextField;
    private javax.swing.JTextField formErrorPageTextField;
    /**
     * Reentry guard: selecting a button inside updateButtonStates fires itemStateChanged, which
     * calls updateButtonStates again.
     */
    private boolean inInitCall;
    private boolean deployment;
    /**
     * The method code the deployment layout was last built for. It starts at -1 so the first
     * setArchive always builds the layout.
     */
    private int previousAuthMethod;

    public void setArchive(HttpApplicationDescriptor aHttpApplicationDescriptor)
    {
	archive = aHttpApplicationDescriptor;

	// The fields are filled from getDisplayName, getFormLoginPage and getVersion. Edits go back
	// through setRealmName, setFormLoginPage and setFormErrorPage in focusLost.
	realmNameTextField.setText(archive.getDisplayName());
	formLoginPageTextField.setText(archive.getFormLoginPage());
	formErrorPageTextField.setText(archive.getVersion());

        // in deployment mode only the components of the active auth method are shown
        if (deployment && archive.getMaxSessions() != previousAuthMethod) {
            if (archive.getMaxSessions() == 1) {
                // Container.add moves an existing child to the end, and removing a component that
                // is not a child does nothing, so each branch works whatever was shown before.
                add(basicAuthButton);
	        add(realmNameLabel);
	        add(realmNameTextField);
                remove(digestAuthButton);
                remove(formAuthButton);
                remove(formLoginPageLabel);
                remove(formLoginPageTextField);
                remove(formErrorPageLabel);
                remove(formErrorPageTextField);
                remove(sslAuthButton);
            }
            if (archive.getMaxSessions() == 2) {
                remove(basicAuthButton);
                remove(realmNameLabel);
                remove(realmNameTextField);
                add(digestAuthButton);
                remove(formAuthButton);
                remove(formLoginPageLabel);
                remove(formLoginPageTextField);
                remove(formErrorPageLabel);
                remove(formErrorPageTextField);
                remove(sslAuthButton);
            }
            if (archive.getMaxSessions() == 4) {
                remove(basicAuthButton);
                remove(realmNameLabel);
                remove(realmNameTextField);
                remove(digestAuthButton);
                add(formAuthButton);
                add(formLoginPageLabel);
                add(formLoginPageTextField);
                add(formErrorPageLabel);
                add(formErrorPageTextField);
                remove(sslAuthButton);
            }
            if (archive.getMaxSessions() == 8) {
                remove(basicAuthButton);
                remove(realmNameLabel);
                remove(realmNameTextField);
                remove(digestAuthButton);
                remove(formAuthButton);
                remove(formLoginPageLabel);
                remove(formLoginPageTextField);
                remove(formErrorPageLabel);
                remove(formErrorPageTextField);
                add(sslAuthButton);
            }
            // Recorded even for a code other than 1, 2, 4 or 8. In that case no branch ran and the
            // previous layout stays.
            previousAuthMethod = archive.getMaxSessions();
        }

	updateButtonStates();
    }

    public void updateButtonStates()
    {
	if (inInitCall)
	    return;

	try
	{
	    inInitCall = true;

	    // Example: with code 4, only the form button gets selected, the form labels and fields are
	    // enabled, and the realm label and field are disabled. Digest and client-cert have no
	    // fields of their own.
	    boolean state = archive.getMaxSessions() == 1 ? true : false;
	    // Buttons are only ever selected here, never cleared; the ButtonGroup deselects the
	    // previous one.
	    if (!basicAuthButton.isSelected() && state)
		basicAuthButton.setSelected(state);
	    realmNameLabel.setEnabled(state);
	    realmNameTextField.setEnabled(state);

	    state = archive.getMaxSessions() == 4 ? true : false;
	    if (!formAuthButton.isSelected() && state)
		formAuthButton.setSelected(state);
	    formLoginPageLabel.setEnabled(state);
	    formErrorPageLabel.setEnabled(state);
	    formLoginPageTextField.setEnabled(state);
	    formErrorPageTextField.setEnabled(state);

	    state = archive.getMaxSessions() == 2 ? true : false;
	    if (!digestAuthButton.isSelected() && state)
		digestAuthButton.setSelected(state);

	    state = archive.getMaxSessions() == 8 ? true : false;
	    if (!sslAuthButton.isSelected() && state)
		sslAuthButton.setSelected(state);

	} finally
	{
	    // Reset in finally, so an exception from the archive cannot leave the panel ignoring every
	    // later update.
	    inInitCall = false;
	}
    }

    public void itemStateChanged(ItemEvent aItemEvent)
    {
        // Deselection events arrive here too and are passed over, so the newly selected button's
        // method is the one stored. A source matching no button leaves the method unchanged.
        if (aItemEvent.getStateChange() != ItemEvent.SELECTED)
            return;
        if (aItemEvent.getSource() == basicAuthButton)
            archive.setAuthMethod(1);

        else if (aItemEvent.getSource() == digestAuthButton)
            archive.setAuthMethod(2);

        else if (aItemEvent.getSource() == formAuthButton)
            archive.setAuthMethod(4);

        else if (aItemEvent.getSource() == sslAuthButton)
            archive.setAuthMethod(8);

	// If this handler was triggered from inside updateButtonStates, the guard makes this call
	// return at once.
	updateButtonStates();
    }

    public void focusGained(FocusEvent aFocusEvent)
    {
    }

    public void focusLost(FocusEvent aFocusEvent)
    {
	Object source = aFocusEvent.getSource();

	// Only the three text fields register this panel as a focus listener. Their text is stored
	// exactly as typed, without trimming.
	if (source == realmNameTextField)
	    archive.setRealmName(realmNameTextField.getText());
	else if (source == formLoginPageTextField)
	    archive.setFormLoginPage(formLoginPageTextField.getText());
	else if (source == formErrorPageTextField)
	    archive.setFormErrorPage(formErrorPageTextField.getText());
    }

    /** This method is called from within the constructor to
	    * initialize the form.
	    */
    private final void initComponents() {
	// Only creates the components and their captions; the constructor sets up listeners, the
	// button group and the layout.
	realmNameLabel = new javax.swing.JLabel();
	formLoginPageLabel = new javax.swing.JLabel();
	formErrorPageLabel = new javax.swing.JLabel();
	basicAuthButton = new javax.swing.JRadioButton();
	digestAuthButton = new javax.swing.JRadioButton();
	formAuthButton = new javax.swing.JRadioButton();
	sslAuthButton = new javax.swing.JRadioButton();
	authTypeGroup = new javax.swing.ButtonGroup();
	realmNameTextField = new javax.swing.JTextField();
	formLoginPageTextField = new javax.swing.JTextField();
	formErrorPageTextField = new javax.swing.JTextField();

	realmNameLabel.setText("Realm name");

	formLoginPageLabel.setText("Form login page");

	formErrorPageLabel.setText("Form error page");

	basicAuthButton.setText("Basic auth");

	digestAuthButton.setText("Digest auth");

	formAuthButton.setText("Form auth");

	sslAuthButton.setText("Client-cert auth");

    }

    public WebAppAuthorizationPanel(boolean aDeployment)
    {
	previousAuthMethod = -1;
	initComponents();

	deployment = aDeployment;
	basicAuthButton.addItemListener(this);
	digestAuthButton.addItemListener(this);
	formAuthButton.addItemListener(this);
	sslAuthButton.addItemListener(this);
	authTypeGroup.add(basicAuthButton);
	authTypeGroup.add(digestAuthButton);
	authTypeGroup.add(formAuthButton);
	authTypeGroup.add(sslAuthButton);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	formLoginPageTextField.addFocusListener(this);
	formErrorPageTextField.addFocusListener(this);
	realmNameTextField.addFocusListener(this);
	// Deployment mode keeps the listeners but disables the buttons and makes the fields read-only.
	// It adds nothing here, so the panel stays empty until setArchive.
	if (deployment)
	{
	    basicAuthButton.setEnabled(false);
	    digestAuthButton.setEnabled(false);
	    formAuthButton.setEnabled(false);
	    sslAuthButton.setEnabled(false);
	    realmNameTextField.setEditable(false);
	    formLoginPageTextField.setEditable(false);
	    formErrorPageTextField.setEditable(false);
	}

	if (!deployment) {
	    // Fixed top-to-bottom order in the vertical BoxLayout: each method's button is followed by
	    // its own labels and fields.
	    add(basicAuthButton);
	    add(realmNameLabel);
	    add(realmNameTextField);

	    add(digestAuthButton);

	    add(formAuthButton);
	    add(formLoginPageLabel);
	    add(formLoginPageTextField);
	    add(formErrorPageLabel);
	    add(formErrorPageTextField);

	    add(sslAuthButton);
	}
    }

}
