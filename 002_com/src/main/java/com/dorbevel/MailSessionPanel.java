/*
 * Shows a mail session's settings in one of two modes. Editable mode uses text fields, and each
 * edit writes the sender, SMTP host or transport protocol straight into the session info.
 * Read-only mode uses labels plus a configure button, which edits a copy in a dialog and saves it
 * through the interactor. Remaining properties appear in a table that leaves out those three keys.
 * build creates the components once, and showSession binds a session and refreshes whichever
 * widgets exist.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.deployment.MailSessionInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Mail session -- a properties list.
 */
public class MailSessionPanel
  extends ItemEditorPanel
  implements ActionListener,DocumentListener
{
  /**
   * The session being shown. In editable mode it is the object that the text fields and the
   * property table write into.
   */
  private MailSessionInfo sessionInfo;
  private ApplicationInteractor interactor;

  private JButton configureButton;
  private JTextField fromField;
  private JTextField hostField;
  private JTextField protocolField;
  private JLabel fromLabel;
  private JLabel hostLabel;
  private JLabel protocolLabel;

  private boolean editable;

  private PropertyTableModel propertiesModel;

  /**
   * All three document callbacks share syncSessionProperty, so inserts, removals and attribute
   * changes are handled alike.
   */
  public void insertUpdate(DocumentEvent e)
  {
    syncSessionProperty(e);
  }

  /**
   * Picks the property key by matching the event's document against each field's document. It
   * copies the whole field text each time, so one typed or deleted character is enough to resync.
   */
  private void syncSessionProperty(DocumentEvent e)
  {
    Document document = e.getDocument();
    if (document == fromField.getDocument())
    {
      sessionInfo.setProperty("mail.from", fromField.getText());
    } else if (document == hostField.getDocument())
    {
      sessionInfo.setProperty("mail.smtp.host",hostField.getText());
    } else if (document == protocolField.getDocument())
    {
      sessionInfo.setProperty("mail.transport.protocol",protocolField.getText());
    }
  }

  public void changedUpdate(DocumentEvent e)
  {
    syncSessionProperty(e);
  }

  public MailSessionPanel(boolean editable)
  {
    super(ServiceConsole.resources.getText("name"),
          ServiceConsole.resources.getText("location"),
          ServiceConsole.resources.getText("description"),
          !editable,
          editable);
    // Kept for build, which uses it to choose text fields or labels and to decide whether to add
    // the configure button.
    this.editable = editable;
  }

  public void removeUpdate(DocumentEvent e)
  {
    syncSessionProperty(e);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == configureButton)
    {
      // Edits happen on a clone, so cancelling leaves the shown session untouched; only OK passes
      // the copy to saveMailSession.
      MailSessionPanel editor = new MailSessionPanel(true);
      editor.showSession((MailSessionInfo)sessionInfo.clone(),interactor);

      if (JOptionPane.showConfirmDialog(this,
                                        editor,
                                        ServiceConsole.resources.getText("mail.edit"),
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null)
          == JOptionPane.OK_OPTION)
      {
        try
        {
          // getSessionInfo returns the edited clone. This panel's own sessionInfo is not replaced
          // by the save.
          interactor.saveMailSession(editor.getSessionInfo());
        } catch(Exception ex)
        {
          // Any exception is printed and its message shown in an error dialog, and the edit dialog
          // is not reopened.
          ex.printStackTrace();
          JOptionPane.showMessageDialog(this,
                                        ex.getMessage(),
                                        ServiceConsole.resources.getText("mail.saveError"),
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  public MailSessionInfo getSessionInfo()
  {
    return sessionInfo;
  }

  protected void build()
  {
    // The inherited built flag keeps the components from being created twice.
    if (!built)
    {
      super.build();
      JPanel mailPanel = new JPanel();
      // Only one set of widgets exists per instance: fields when editable, labels otherwise. Later
      // code tells them apart by null checks.
      if (editable)
      {
        fromField = new JTextField();
        fromField.getDocument().addDocumentListener(this);
        UiUtil.fixFieldHeight(fromField);
        hostField = new JTextField();
        hostField.getDocument().addDocumentListener(this);
        UiUtil.fixFieldHeight(hostField);
        protocolField = new JTextField();
        protocolField.getDocument().addDocumentListener(this);
        UiUtil.fixFieldHeight(protocolField);
      } else
      {
        fromLabel = new JLabel();
        hostLabel = new JLabel();
        protocolLabel = new JLabel();
      }

      JPanel mailPanelPanel = new JPanel();
      mailPanelPanel.setLayout(new BoxLayout(mailPanelPanel,BoxLayout.X_AXIS));
      mailPanel.setLayout(new GridLayout(4,2));
      JLabel tmp = new JLabel(ServiceConsole.resources.getText("mail.from") + ":");
      tmp.setToolTipText(ServiceConsole.resources.getText("mail.fromTip"));
      mailPanel.add(tmp);
      mailPanel.add(editable ? (JComponent)fromField : fromLabel);
      tmp = new JLabel(ServiceConsole.resources.getText("mail.host") + ":");
      tmp.setToolTipText(ServiceConsole.resources.getText("mail.hostTip"));
      mailPanel.add(tmp);
      mailPanel.add(editable ? (JComponent)hostField : hostLabel);
      tmp = new JLabel(ServiceConsole.resources.getText("mail.protocol") + ":");
      tmp.setToolTipText(ServiceConsole.resources.getText("mail.protocolTip"));
      mailPanel.add(tmp);
      mailPanel.add(editable ? (JComponent)protocolField : protocolLabel);
      mailPanelPanel.add(mailPanel);
      mailPanelPanel.add(Box.createHorizontalGlue());

      add(mailPanelPanel);

      add(Box.createVerticalStrut(10));

      JPanel propsPanel = new JPanel();
      propsPanel.setLayout(new GridLayout(1,1));
      UiUtil.addTitledBorder(propsPanel,ServiceConsole.resources.getText("properties"));

      // The table model reads and writes sessionInfo, which may still be null here until
      // showSession rebinds it through setStore.
      propertiesModel = new PropertyTableModel(sessionInfo,"name","value",editable,!editable);
      // These three keys already have their own fields or labels, so the table excludes them to
      // avoid showing each one twice.
      Set fixedProperties = new HashSet();
      fixedProperties.add("mail.from");
      fixedProperties.add("mail.transport.protocol");
      fixedProperties.add("mail.smtp.host");

      propertiesModel.setExcludedNames(fixedProperties);
      ComboBoxTable propsTable = new ComboBoxTable(propertiesModel);
      propsPanel.add(new JScrollPane(propsTable));

      add(propsPanel);

      add(Box.createVerticalGlue());

      if (!editable)
      {
        configureButton = new JButton(ServiceConsole.resources.getText("configure"));
        UiUtil.setCenterAligned(configureButton);
        configureButton.addActionListener(this);

        add(configureButton);
      }

      // If a session was set before build, its fields are filled now. Labels are filled only by
      // showSession.
      if (sessionInfo != null)
      {
        if (fromField != null)
          fromField.setText(sessionInfo.getProperty("mail.from"));
        if (hostField != null)
          hostField.setText(sessionInfo.getProperty("mail.smtp.host"));
        if (protocolField != null)
          protocolField.setText(sessionInfo.getProperty("mail.transport.protocol"));
      }
    }
  }

  public void showSession(MailSessionInfo sessionInfo,ApplicationInteractor interactor)
  {
    // sessionInfo is assigned before the fields are set because setting their text fires the
    // document listeners, which write the values back into whatever session is current.
    this.sessionInfo = sessionInfo;
    this.interactor = interactor;

    setModel(sessionInfo);

    if (fromField != null)
      fromField.setText(sessionInfo.getProperty("mail.from"));
    if (hostField != null)
      hostField.setText(sessionInfo.getProperty("mail.smtp.host"));
    if (protocolField != null)
      protocolField.setText(sessionInfo.getProperty("mail.transport.protocol"));

    if (fromLabel != null)
      fromLabel.setText(sessionInfo.getProperty("mail.from"));
    if (hostLabel != null)
      hostLabel.setText(sessionInfo.getProperty("mail.smtp.host"));
    if (protocolLabel!= null)
      protocolLabel.setText(sessionInfo.getProperty("mail.transport.protocol"));

    // Rebinds the property table to the new session last. build must already have created
    // propertiesModel.
    propertiesModel.setStore(sessionInfo);
  }
}
