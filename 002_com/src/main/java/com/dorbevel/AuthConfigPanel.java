/*
 * Swing panel for picking a web application's authentication method and editing its realm name and
 * form login and error pages, writing each change into a WebAppConfig2. setConfig must be called
 * before any events arrive; it loads the fields and, in read-only mode, builds a layout that shows
 * only the controls of the current method. Radio selections set the method code and text fields
 * save when they lose focus. updateControls then syncs selection and enabling from the config's
 * getPort value.
 */
package com.dorbevel;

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

// Auth method codes: 1 basic, 2 digest, 4 form, 8 client-cert.
public class AuthConfigPanel extends JPanel implements ItemListener, FocusListener {
  private WebAppConfig2 config;
  private JLabel 
    realmNameLabel = new JLabel("Realm name"),
    formLoginPageLabel = new JLabel("Form login page"),
    formErrorPageLabel = new JLabel("Form error page");
  private JRadioButton 
    basicAuthButton = new JRadioButton("Basic auth"),
    digestAuthButton = new JRadioButton("Digest auth"),
    formAuthButton = new JRadioButton("Form auth"),
    clientCertAuthButton = new JRadioButton("Client-cert auth");
  private ButtonGroup authButtonGroup = new ButtonGroup();
  private JTextField
    realmNameField = new JTextField(),
    loginPageField = new JTextField(),
    errorPageField = new JTextField();

  /**
   * updating blocks re-entry into updateControls; readOnly decides at construction whether the
   * controls can be edited.
   */
  private boolean updating, readOnly;
  /**
   * Method code the read-only layout was last built for; -1 matches no code, so the first
   * setConfig always builds the layout.
   */
  private int lastAuthType=-1;

  public AuthConfigPanel(boolean readOnly) {
    this.readOnly = readOnly;

    basicAuthButton.addItemListener(this);
    digestAuthButton.addItemListener(this);
    formAuthButton.addItemListener(this);
    clientCertAuthButton.addItemListener(this);

    authButtonGroup.add(basicAuthButton);
    authButtonGroup.add(digestAuthButton);
    authButtonGroup.add(formAuthButton);
    authButtonGroup.add(clientCertAuthButton);
      
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    loginPageField.addFocusListener(this);
    errorPageField.addFocusListener(this);
    realmNameField.addFocusListener(this);

    // Read-only mode disables every control and adds none of them here; setConfig later adds only
    // those for the current method.
    if(readOnly) {
      basicAuthButton.setEnabled(false);
      digestAuthButton.setEnabled(false);
      formAuthButton.setEnabled(false);
      clientCertAuthButton.setEnabled(false);
      
      realmNameField.setEditable(false);
      loginPageField.setEditable(false);
      errorPageField.setEditable(false);
    }
      
    if(!readOnly) {
      
      add(basicAuthButton);
      add(realmNameLabel);
      add(realmNameField);
      add(digestAuthButton);
      add(formAuthButton);
      add(formLoginPageLabel);
      add(loginPageField);
      add(formErrorPageLabel);
      add(errorPageField);
      add(clientCertAuthButton);
    }
  }

  /**
   * Deselection events also reach here and are passed over, so the selected button's code is the
   * one set.
   */
  public void itemStateChanged(ItemEvent e) {
    if(e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }
    // The codes match the comment above the class; updateControls then re-reads the code from the
    // config.
    if(e.getSource() == basicAuthButton) {
      config.setAuthMethod(1);
    } else if(e.getSource() == digestAuthButton) {
      config.setAuthMethod(2);
    } else if(e.getSource() == formAuthButton) {
      config.setAuthMethod(4);
    } else if(e.getSource() == clientCertAuthButton) {
      config.setAuthMethod(8);
    }
    updateControls();
  }

  public void focusGained(FocusEvent e) {}

  /**
   * Text fields load from getDescription, getHostName and getMimeType. In read-only mode, a code
   * that differs from lastAuthType swaps the shown controls: for 4, the form button, both labels
   * and both page fields are added and the rest removed. Adding a component that is already
   * present moves it to the end. A code other than 1, 2, 4 or 8 changes no controls but is still
   * recorded.
   */
  public void setConfig(WebAppConfig2 config) {
    this.config = config;
    realmNameField.setText(config.getDescription());
    loginPageField.setText(config.getHostName());
    errorPageField.setText(config.getMimeType());
      
    if(readOnly) {
      if(config.getPort() != lastAuthType) {
        if(config.getPort() == 1) {
          add(basicAuthButton);
          add(realmNameLabel);
          add(realmNameField);
          remove(digestAuthButton);
          remove(formAuthButton);
          remove(formLoginPageLabel);
          remove(loginPageField);
          remove(formErrorPageLabel);
          remove(errorPageField);
          remove(clientCertAuthButton);
        }
          
        if(config.getPort() == 2) {
          remove(basicAuthButton);
          remove(realmNameLabel);
          remove(realmNameField);
          add(digestAuthButton);
          remove(formAuthButton);
          remove(formLoginPageLabel);
          remove(loginPageField);
          remove(formErrorPageLabel);
          remove(errorPageField);
          remove(clientCertAuthButton);
        }
          
        if(config.getPort() == 4) {
          remove(basicAuthButton);
          remove(realmNameLabel);
          remove(realmNameField);
          remove(digestAuthButton);
          add(formAuthButton);
          add(formLoginPageLabel);
          add(loginPageField);
          add(formErrorPageLabel);
          add(errorPageField);
          remove(clientCertAuthButton);
        }
          
        if(config.getPort() == 8) {
          remove(basicAuthButton);
          remove(realmNameLabel);
          remove(realmNameField);
          remove(digestAuthButton);
          remove(formAuthButton);
          remove(formLoginPageLabel);
          remove(loginPageField);
          remove(formErrorPageLabel);
          remove(errorPageField);
          add(clientCertAuthButton);
        }
          
        lastAuthType = config.getPort();
      }
    }      
    updateControls();
  }

  /**
   * Each field's text is saved as typed, untrimmed, when the field loses focus.
   */
  public void focusLost(FocusEvent e) {
    Object o = e.getSource();
    if(o == realmNameField) {
      config.setRealmName(realmNameField.getText());
    } else if(o == loginPageField) {
      config.setFormLoginPage(loginPageField.getText());
    } else if(o == errorPageField) {
      config.setFormErrorPage(errorPageField.getText());
    } 
  }
    
  public void updateControls() {    
    // setSelected below fires itemStateChanged, which calls back into this method; the flag makes
    // that nested call return at once, and the finally block clears it even if a getter throws.
    if(updating) return;
    try {
      updating = true;
      // Buttons are only selected here, never cleared, and the ButtonGroup deselects the others.
      // Realm controls are enabled only for code 1 and form page controls only for code 4.
      boolean basicAuth = config.getPort() == 1;
        
      if(!basicAuthButton.isSelected() && basicAuth) 
        basicAuthButton.setSelected(basicAuth);
        
      realmNameLabel.setEnabled(basicAuth);
      realmNameField.setEnabled(basicAuth);

      boolean formAuth = config.getPort() == 4;
      if(!formAuthButton.isSelected() && formAuth) 
        formAuthButton.setSelected(formAuth);

      formLoginPageLabel.setEnabled(formAuth);
      formErrorPageLabel.setEnabled(formAuth);
      loginPageField.setEnabled(formAuth);
      errorPageField.setEnabled(formAuth);
        
      boolean digestAuth = config.getPort() == 2;
      if(!digestAuthButton.isSelected() && digestAuth)
        digestAuthButton.setSelected(digestAuth);

      boolean clientCertAuth = config.getPort() == 8;
      if(!clientCertAuthButton.isSelected() && clientCertAuth) 
        clientCertAuthButton.setSelected(clientCertAuth);

    } finally { updating = false; }
  }
}
