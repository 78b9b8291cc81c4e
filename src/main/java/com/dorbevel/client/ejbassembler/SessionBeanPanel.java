/*
 * Bean panel for a session bean. It adds a Stateful/Stateless mode box to the inherited
 * rightTypePanel and a Bean/Container transaction type box to the panel itself. itemStateChanged
 * writes each choice straight into the descriptor.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SessionBeanPanel extends BeanPanel implements ItemListener {
    private SessionBeanDescriptor bean;
    private JComboBox stateBox;
    private JComboBox transactionTypeBox;

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource()==stateBox) {
            // Any item other than 'Stateful' makes the bean stateless.
            bean.setStateful(stateBox.getSelectedItem().toString().equals("Stateful"));
        } else if (e.getSource()==transactionTypeBox) {
            try {
                bean.setTransactionType(transactionTypeBox.getSelectedItem().toString());
            } catch (InstantiationException e2) {
                // If the descriptor rejects the type with InstantiationException, the box is set
                // back to the bean's current value, with type 1 shown as 'Bean' and any other
                // value as 'Container'.
                transactionTypeBox.setSelectedItem(bean.getTransactionType()==1?"Bean":"Container");
            }
        }
    }

    public SessionBeanPanel(SessionBeanDescriptor bean) {
        super(bean);
        this.bean = bean;


        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement("Stateful");
        model.addElement("Stateless");
        // Both initial selections are set on the models before the boxes and their listeners
        // exist, so they do not write back into the bean.
        model.setSelectedItem(bean.isStateful()?"Stateful":"Stateless");
        stateBox = new JComboBox(model);
        stateBox.addItemListener(this);
        rightTypePanel.add(new JLabel("Mode"));
        rightTypePanel.add(stateBox);

        DefaultComboBoxModel model2 = new DefaultComboBoxModel();
        model2.addElement("Bean");
        model2.addElement("Container");
        model2.setSelectedItem(bean.getTransactionType()==1?"Bean":"Container");
        transactionTypeBox = new JComboBox(model2);
        transactionTypeBox.addItemListener(this);
        add(new JLabel("Transaction Type"));
        add(transactionTypeBox);
    }
}
