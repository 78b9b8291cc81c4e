/*
 * Form for editing one EJBReference. setReference copies the reference into the fields. Text edits
 * are written back when a field loses focus, and the type is written when the type box selection
 * changes. The runtime flag decides whether only the link or everything except the link can be
 * edited. setReference must be called before any user interaction, since every listener writes
 * straight into the current reference.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.server.ejb.deployment.EJBReference;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class EJBReferencePanel
    extends JPanel
    implements ItemListener, FocusListener
{
    protected EJBReference reference;
    protected JTextField nameField;
    protected JTextArea descriptionArea;
    protected JComboBox typeBox;
    protected JTextField remoteField;
    protected JTextField homeField;
    protected JComboBox linkBox;
    protected JLabel nameLabel;
    protected JLabel descriptionLabel;
    protected JLabel typeLabel;
    protected JLabel remoteLabel;
    protected JLabel homeLabel;
    protected JLabel linkLabel;

    /**
     * The reference is assigned before the widgets are filled. Selecting the type fires
     * itemStateChanged, which writes the type back into this new reference rather than the
     * previous one. The type box isn't editable, so a type other than "Session" or "Entity" leaves
     * its selection unchanged.
     */
    public void setReference(EJBReference reference)
    {
        this.reference = reference;

        nameField.setText(reference.getName());
        descriptionArea.setText(reference.getDescription());
        typeBox.setSelectedItem(reference.getType());
        remoteField.setText(reference.getRemote());
        homeField.setText(reference.getHome());
        linkBox.setSelectedItem(reference.getLink());
    }

    public void focusGained(FocusEvent e)
    {
    }

    /**
     * Finds the changed field by comparing the event source and copies its text into the matching
     * property. The type is handled by itemStateChanged instead.
     */
    public void focusLost(FocusEvent e)
    {
        Object source = e.getSource();

        if (source == nameField)
            reference.setName(nameField.getText());
        else if (source == descriptionArea)
            reference.setDescription(descriptionArea.getText());
        else if (source == remoteField)
            reference.setRemote(remoteField.getText());
        else if (source == homeField)
            reference.setHome(homeField.getText());
        else if (source == linkBox)
            reference.setLink(linkBox.getSelectedItem().toString());
    }

    /**
     * Only the type box has this listener. Each change raises deselect and select events, and both
     * write the current selection.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getSource() == typeBox)
            reference.setType(typeBox.getSelectedItem().toString());
    }

    private final void initComponents()
    {
        nameField = new JTextField();
        // 50 rows by 100 columns sets only the preferred size; the area is shown inside a scroll
        // pane.
        descriptionArea = new JTextArea(50, 100);
        typeBox = new JComboBox(new String[]
                                {"Session", "Entity"});
        remoteField = new JTextField();
        homeField = new JTextField();
        linkBox = new JComboBox();
        nameLabel = new JLabel("Name");
        descriptionLabel = new JLabel("Description");
        typeLabel = new JLabel("Type");
        remoteLabel = new JLabel("Remote");
        homeLabel = new JLabel("Home");
        linkLabel = new JLabel("Link");
    }

    /**
     * When runtime is true, every label and input but the link is disabled. When it is false, only
     * the link label and box are disabled.
     */
    public EJBReferencePanel(boolean runtime)
    {
        initComponents();

        // Focus listeners are added further down, once the components are in the layout.
        typeBox.addItemListener(this);

        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(nameLabel);
        add(nameField);
        add(descriptionLabel);
        add(new JScrollPane(descriptionArea));
        add(typeLabel);
        add(typeBox);
        add(remoteLabel);
        add(remoteField);
        add(homeLabel);
        add(homeField);
        add(linkLabel);
        add(linkBox);

        // Editable, so a link name can be typed, since no items are added to the box here.
        linkBox.setEditable(true);

        nameField.addFocusListener(this);
        descriptionArea.addFocusListener(this);
        remoteField.addFocusListener(this);
        homeField.addFocusListener(this);
        linkBox.addFocusListener(this);

        if (!runtime)
        {
            linkLabel.setEnabled(false);
            linkBox.setEnabled(false);
        }
        else //disable all but the link
        {
            nameLabel.setEnabled(false);
            descriptionLabel.setEnabled(false);
            typeLabel.setEnabled(false);
            remoteLabel.setEnabled(false);
            homeLabel.setEnabled(false);

            nameField.setEnabled(false);
            descriptionArea.setEnabled(false);
            typeBox.setEnabled(false);
            remoteField.setEnabled(false);
            homeField.setEnabled(false);
            linkBox.setEnabled(true);
        }
    }

}
