/*
 * Editing panel for the query attached to one finder method of an entity bean. The constructor
 * looks up the bean's QueryDescriptor for the method and creates and registers an empty one if
 * none exists. It then fills three text components from the query and stacks them vertically under
 * labels. Edits are copied back into the query only when a component loses focus, through
 * focusLost.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.QueryDescriptor;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FinderMethodPanel extends JPanel implements FocusListener {
    public QueryDescriptor query;
    public JTextField queryTextField;
    public JTextArea descriptionTextArea;
    public JTextField specTextField;

    public void focusGained(FocusEvent e) {
    }

    /**
     * Each source maps to one query property, so typed text is stored only once focus moves away
     * from that component.
     */
    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        if (source==descriptionTextArea) {
            query.setDescription(descriptionTextArea.getText());
        } else if (source==queryTextField) {
            query.setEjbQl(queryTextField.getText());
        } else if (source==specTextField) {
            query.setQuerySpec(specTextField.getText());
        }
    }

    private final void initComponents() {
        queryTextField = new JTextField();
        descriptionTextArea = new JTextArea();
        specTextField = new JTextField();
    }

    public FinderMethodPanel(EntityBeanDescriptor bean, Method method) {
        // The components must exist before the query values are copied into them and the listeners
        // are attached.
        initComponents();
        query = bean.findQuery(method);
        if (query==null) {
            // A new query gets an empty string as its first argument and is added to the bean at
            // once, so just opening the panel registers a query for the method.
            query = new QueryDescriptor("", method);
            bean.addQuery(query);
        }
        descriptionTextArea.setText(query.getDescription());
        queryTextField.setText(query.getEjbQl());
        specTextField.setText(query.getQuerySpec());
        descriptionTextArea.addFocusListener(this);
        queryTextField.addFocusListener(this);
        specTextField.addFocusListener(this);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JLabel("Description"));
        JScrollPane scroll = new JScrollPane(descriptionTextArea);
        // The oversized preferred size lets the description scroll area take the spare vertical
        // space in the BoxLayout.
        scroll.setPreferredSize(new Dimension(10000, 10000));
        add(scroll);
        add(new JLabel("Query"));
        add(queryTextField);
        add(new JLabel("Specification"));
        add(specTextField);
    }
}
