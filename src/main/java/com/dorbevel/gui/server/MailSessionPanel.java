/*
 * Shows a mail session's sender address, SMTP host and transport protocol, together with a table
 * of its remaining properties. In configurable mode the three values are text fields, and their
 * document listeners write every edit straight into the MailSessionInfo. In read-only mode the
 * values are labels, and a configure button opens a configurable copy of the panel in a confirm
 * dialog. That dialog edits a clone, and the clone is handed to the interactor only when the user
 * presses OK.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.gui.PropertyTable;
import com.dorbevel.gui.PropertyTableModel;
import com.dorbevel.server.deployment.MailSessionInfo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class MailSessionPanel extends DescribablePanel
    implements ActionListener, DocumentListener
{
    private MailSessionInfo info;
    private ApplicationInteractor interactor;
    private JButton configure;
    private JTextField mailFrom;
    private JTextField mailHost;
    private JTextField protocol;
    private JLabel mailFromLabel;
    private JLabel mailHostLabel;
    private JLabel protocolLabel;
    private boolean configurable;
    private PropertyTableModel tableModel;

    /**
     * Builds the widgets once, guarded by the inherited initialized flag; configurable decides
     * whether text fields or labels, and whether the configure button, are created.
     */
    protected void initialize()
    {
        if(!initialized)
        {
            super.initialize();
            JPanel jpanel = new JPanel();
            if(configurable)
            {
                mailFrom = new JTextField();
                mailFrom.getDocument().addDocumentListener(this);
                ComponentUtils.limitHeight(mailFrom);
                mailHost = new JTextField();
                mailHost.getDocument().addDocumentListener(this);
                ComponentUtils.limitHeight(mailHost);
                protocol = new JTextField();
                protocol.getDocument().addDocumentListener(this);
                ComponentUtils.limitHeight(protocol);
            } else
            {
                mailFromLabel = new JLabel();
                mailHostLabel = new JLabel();
                protocolLabel = new JLabel();
            }
            JPanel jpanel1 = new JPanel();
            jpanel1.setLayout(new BoxLayout(jpanel1, BoxLayout.X_AXIS));
            // Four rows by two columns hold the three label/value pairs, so the last row stays
            // empty.
            jpanel.setLayout(new GridLayout(4, 2));
            JLabel jlabel = new JLabel((new StringBuffer()).append(ServiceConsole.strings.lookupString("mail.from")).append(':').toString());
            jlabel.setToolTipText(ServiceConsole.strings.lookupString("mail.fromTip"));
            jpanel.add(jlabel);
            jpanel.add(configurable ? mailFrom : mailFromLabel);
            JLabel jlabel1 = new JLabel((new StringBuffer()).append(ServiceConsole.strings.lookupString("mail.host")).append(':').toString());
            jlabel1.setToolTipText(ServiceConsole.strings.lookupString("mail.hostTip"));
            jpanel.add(jlabel1);
            jpanel.add(configurable ? mailHost : mailHostLabel);
            JLabel jlabel2 = new JLabel((new StringBuffer()).append(ServiceConsole.strings.lookupString("mail.protocol")).append(':').toString());
            jlabel2.setToolTipText(ServiceConsole.strings.lookupString("mail.protocolTip"));
            jpanel.add(jlabel2);
            jpanel.add(configurable ? protocol : protocolLabel);
            jpanel1.add(jpanel);
            jpanel1.add(Box.createHorizontalGlue());
            add(jpanel1);
            add(Box.createVerticalStrut(10));
            JPanel jpanel2 = new JPanel();
            jpanel2.setLayout(new GridLayout(1, 1));
            ComponentUtils.setTitledBorder(jpanel2, ServiceConsole.strings.lookupString("properties"));
            // The two trailing flags are set from configurable and its inverse, so the property
            // table's behaviour switches with the panel mode.
            tableModel = new PropertyTableModel(info, "name", "value", configurable, !configurable);
            // These three keys already have their own fields above, so the table skips them
            // instead of showing them a second time.
            Set set = new HashSet();
            set.add("mail.from");
            set.add("mail.transport.protocol");
            set.add("mail.smtp.host");
            tableModel.setIgnoredKeys(set);
            PropertyTable propertytable = new PropertyTable(tableModel);
            jpanel2.add(new JScrollPane(propertytable));
            add(jpanel2);
            add(Box.createVerticalGlue());
            if(!configurable)
            {
                configure = new JButton(ServiceConsole.strings.lookupString("configure"));
                ComponentUtils.centerAlign(configure);
                configure.addActionListener(this);
                add(configure);
            }
            // Copies the three values from info into the text fields, which covers the case where
            // info was assigned before these widgets existed.
            if(info != null)
            {
                if(mailFrom != null)
                    mailFrom.setText(info.getProperty("mail.from"));
                if(mailHost != null)
                    mailHost.setText(info.getProperty("mail.smtp.host"));
                if(protocol != null)
                    protocol.setText(info.getProperty("mail.transport.protocol"));
            }
        }
    }

    /**
     * Stores the session and the interactor, pushes the three values into whichever text fields or
     * labels exist, then points the property table at the same MailSessionInfo.
     */
    public void setSession(MailSessionInfo mailsessioninfo, ApplicationInteractor applicationinteractor)
    {
        info = mailsessioninfo;
        interactor = applicationinteractor;
        setDescribable(mailsessioninfo);
        if(mailFrom != null)
            mailFrom.setText(mailsessioninfo.getProperty("mail.from"));
        if(mailHost != null)
            mailHost.setText(mailsessioninfo.getProperty("mail.smtp.host"));
        if(protocol != null)
            protocol.setText(mailsessioninfo.getProperty("mail.transport.protocol"));
        if(mailFromLabel != null)
            mailFromLabel.setText(mailsessioninfo.getProperty("mail.from"));
        if(mailHostLabel != null)
            mailHostLabel.setText(mailsessioninfo.getProperty("mail.smtp.host"));
        if(protocolLabel != null)
            protocolLabel.setText(mailsessioninfo.getProperty("mail.transport.protocol"));
        // tableModel is created only in initialize, so initialize must have run before this call.
        tableModel.setContainer(mailsessioninfo);
    }

    /**
     * All three document callbacks share one handler, so an insertion, a removal or an attribute
     * change each rewrites the property with the field's full current text.
     */
    public void insertUpdate(DocumentEvent documentevent)
    {
        syncFieldToInfo(documentevent);
    }

    public void removeUpdate(DocumentEvent documentevent)
    {
        syncFieldToInfo(documentevent);
    }

    public void changedUpdate(DocumentEvent documentevent)
    {
        syncFieldToInfo(documentevent);
    }

    /**
     * Finds the field that fired by comparing document identity, then writes that field's entire
     * text under the matching key; for example, typing one character into the host field sets
     * mail.smtp.host to the whole new field value. Only configurable panels register this
     * listener, so the three fields are non-null whenever it runs.
     */
    private final void syncFieldToInfo(DocumentEvent documentevent)
    {
        Document document = documentevent.getDocument();
        if(document == mailFrom.getDocument())
            info.setProperty("mail.from", mailFrom.getText());
        else
        if(document == mailHost.getDocument())
            info.setProperty("mail.smtp.host", mailHost.getText());
        else
        if(document == protocol.getDocument())
            info.setProperty("mail.transport.protocol", protocol.getText());
    }

    public MailSessionInfo getInfo()
    {
        return info;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Only a read-only panel creates this button.
        if(actionevent.getSource() == configure)
        {
            MailSessionPanel mailsessionpanel = new MailSessionPanel(true);
            // The dialog works on a clone, so cancelling leaves this panel's info untouched.
            mailsessionpanel.setSession((MailSessionInfo)info.clone(), interactor);
            // Only OK passes the edited copy to the interactor; any exception is printed and its
            // message is shown in an error dialog.
            if(JOptionPane.showConfirmDialog(this, mailsessionpanel, ServiceConsole.strings.lookupString("mail.edit"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.OK_OPTION)
                try
                {
                    interactor.addMailSession(mailsessionpanel.getInfo());
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    JOptionPane.showMessageDialog(this, exception.getMessage(), ServiceConsole.strings.lookupString("mail.saveError"), JOptionPane.ERROR_MESSAGE);
                }
        }
    }

    /**
     * The last two arguments give the superclass !configurable and configurable; DescribablePanel
     * decides what they control.
     */
    public MailSessionPanel(boolean configurable)
    {
        // this.configurable is assigned only after super returns, so anything the super
        // constructor runs sees it as false.
        super(ServiceConsole.strings.lookupString("name"), ServiceConsole.strings.lookupString("location"), ServiceConsole.strings.lookupString("description"), !configurable, configurable);
        this.configurable = configurable;
    }
}
