/*
 * Shows one HTTP session's details and attributes, and lets an administrator refresh it, remove an
 * attribute or add one. Each change goes to the server through the interactor's administrator. The
 * session is then fetched again and passed to setSession, which redraws the labels and table and
 * enables or disables the controls according to whether session info is present. The table
 * selection drives the Remove button, and remote failures from button presses are shown in an
 * error dialog.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.HttpSessionAttributeTableModel;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class SessionAttributesPanel extends javax.swing.JPanel implements java.awt.event.ActionListener,javax.swing.event.ListSelectionListener
{
    public void valueChanged (ListSelectionEvent listSelectionEvent)
    {
        // Runs on every selection change and once from the constructor; Remove is enabled only
        // when the selected row lies within the model's rows.
        removeButton.setEnabled (attributeTable.getSelectedRow() >= 0 && attributeTable.getSelectedRow() < attributeTableModel.getRowCount());
    }

    public SessionAttributesPanel (HttpApplicationInteractor applicationInteractor, String sessionId) throws RemoteException
    {
        interactor = applicationInteractor;
        this.sessionId = sessionId;
        attributeTableModel = new HttpSessionAttributeTableModel (interactor);
        attributeTable = new JTable (attributeTableModel);
        attributeTable.getSelectionModel().addListSelectionListener(this);

        setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

        UiUtil.setHeadingFont (titleLabel);

        // A null sessionId shows the empty state without contacting the server.
        setSession (sessionId, sessionId == null ? null : interactor.getAdministrator().getSession (sessionId));

        add (titleLabel);
        add (createdLabel);
        add (lastAccessedLabel);
        add (userLabel);

        {
            JPanel refreshPanel = new JPanel();
            refreshPanel.add (refreshButton);
            refreshButton.addActionListener(this);
            refreshPanel.setBorder (BorderFactory.createEmptyBorder (3,3,3,3));
            add (refreshPanel);
        }
        {
            JPanel attributesPanel = new JPanel();


            attributesPanel.setBorder (BorderFactory.createTitledBorder ("Attributes"));
            attributesPanel.setLayout (new BoxLayout (attributesPanel, BoxLayout.Y_AXIS));


            attributesPanel.add (new JScrollPane (attributeTable));
            {
                JPanel addRemovePanel = new JPanel();

                addRemovePanel.add (addButton);
                addRemovePanel.add (removeButton);
                addButton.addActionListener(this);
                removeButton.addActionListener(this);

                // These run after setSession has set both buttons, so right after construction Add
                // and Remove are disabled whatever the session is; the next setSession sets them
                // again.
                addButton.setEnabled(false);
                removeButton.setEnabled(false);


                addRemovePanel.setBorder (BorderFactory.createEmptyBorder (3,3,3,3));

                attributesPanel.add (addRemovePanel);
            }

            add (attributesPanel);
        }
        // The event argument is never read, so null works here; since no row is selected yet, this
        // leaves Remove disabled.
        valueChanged(null);
        refreshButton.setToolTipText ("Refreshes the displayed info");
        addButton.setToolTipText ("Adds an attribute to the selected session");
        removeButton.setToolTipText ("Deletes the currently selected attribute");
    }

    public void actionPerformed (ActionEvent event)
    {
        try
        {
            if (event.getSource() == refreshButton)
            {
                setSession (sessionId, interactor.getAdministrator().getSession (sessionId));
            }
            else if (event.getSource() == addButton)
            {
                // A null result skips both the server call and the reload.
                Map.Entry newAttribute = NameValuePanel.promptForEntry (this, true);
                if (newAttribute != null)
                {
                    // The key is sent as text, while the value is passed exactly as the prompt
                    // returned it.
                    interactor.getAdministrator().setSessionAttribute (sessionId, newAttribute.getKey().toString(), newAttribute.getValue());
                    setSession (sessionId, interactor.getAdministrator().getSession (sessionId));
                }
            }
            else if (event.getSource() == removeButton)
            {
                if (attributeTable.getSelectedRow() >= 0 && attributeTable.getSelectedRow() < attributeTableModel.getRowCount())
                {
                    // Removal is requested by sending the selected row's column-0 value as the
                    // attribute name together with a null value.
                    interactor.getAdministrator().setSessionAttribute (sessionId, attributeTableModel.getValueAt (attributeTable.getSelectedRow(),0).toString(), null);
                    setSession (sessionId, interactor.getAdministrator().getSession (sessionId));
                }
            }
        }
        catch (RemoteException error)
        {
            JOptionPane.showMessageDialog (this, error.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void setSession (String sessionId, HttpSessionRuntimeInfo sessionInfo)
    {
        this.sessionId = sessionId;
        this.sessionInfo = sessionInfo;

        if (sessionId == null)
            titleLabel.setText ("<No session selected>");
        else
            titleLabel.setText ("Session " + sessionId);

        // The created and last-accessed values go to java.util.Date, so they are epoch
        // milliseconds; with no session info, the text after the colon stays empty.
        createdLabel.setText ("Created: " + (sessionInfo == null ? "" : new java.util.Date (sessionInfo.getCreated()).toString()));

        lastAccessedLabel.setText ("Last accessed: " + (sessionInfo == null ? "" : new java.util.Date (sessionInfo.getLastAccessed()).toString()));

        // A session with no user name shows an empty user rather than the text null.
        userLabel.setText ("User: " + (sessionInfo == null ? "" : (sessionInfo.getUsername() == null ? "" : sessionInfo.getUsername())));
        // Passing null attributes clears the table when there is no session info.
        attributeTableModel.setSession (sessionId, sessionInfo == null ? null : sessionInfo.getAttributes());

        addButton.setEnabled (sessionInfo != null);
        removeButton.setEnabled (sessionInfo != null);
        refreshButton.setEnabled (sessionInfo != null);

        // Disabling a Swing panel does not disable its children, which is why the buttons and the
        // table are set one by one.
        setEnabled (sessionInfo != null);
        attributeTable.setEnabled (sessionInfo != null);
    }

    private JButton refreshButton = UiUtil.createButton ("Refresh", DetailTreePanel.IconSet.getIcon ("refresh"));

    private JButton addButton = new JButton ("Add");
    private JButton removeButton = UiUtil.createButton ("Remove", DetailTreePanel.IconSet.getIcon ("remove"));


    private HttpSessionAttributeTableModel attributeTableModel;
    private JTable attributeTable;

    private JLabel titleLabel = new JLabel();
    private JLabel createdLabel = new JLabel();
    private JLabel lastAccessedLabel = new JLabel();
    private JLabel userLabel = new JLabel();


    /**
     * Replaced by every setSession call; sessionInfo can be null while sessionId is not, and the
     * controls follow sessionInfo.
     */
    private String sessionId;
    private HttpSessionRuntimeInfo sessionInfo;
    private HttpApplicationInteractor interactor;
}
