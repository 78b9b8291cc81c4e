/*
 * Bean panel for a message-driven bean. It adds a message selector field and a durable checkbox to
 * the inherited rightTypePanel, and a Bean/Container transaction type box to the panel itself. The
 * selector is written to the descriptor when its field loses focus, and the transaction type
 * whenever the box's selection changes.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MessageDrivenBeanPanel extends BeanPanel implements ItemListener {
    private MessageDrivenBeanDescriptor bean;
    private JComboBox transactionTypeBox;
    private JTextField messageSelectorField;
    private JCheckBox durableCheckBox;

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource()==transactionTypeBox) {
            try {
                // setTransactionType can reject the choice with InstantiationException. The box is
                // then set back to the bean's current type, where type 1 shows as 'Bean' and any
                // other value as 'Container'.
                bean.setTransactionType(transactionTypeBox.getSelectedItem().toString());
            } catch (InstantiationException e2) {
                transactionTypeBox.setSelectedItem(bean.getTransactionType()==1?"Bean":"Container");
            }
        }
    }

    /**
     * The message selector reaches the bean when its field loses focus. Other fields are handled
     * by BeanPanel.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource()==messageSelectorField)
            bean.setMessageSelector(messageSelectorField.getText());
        else
            super.focusLost(e);
    }

    private final void initComponents() {
        messageSelectorField = new JTextField();
        durableCheckBox = new JCheckBox("Durable");
    }

    public MessageDrivenBeanPanel(MessageDrivenBeanDescriptor bean) {
        super(bean);
        // This runs after super(bean), so the fields exist before the code below uses them.
        initComponents();
        this.bean = bean;
        rightTypePanel.add(new JLabel("Message selector"));
        messageSelectorField.setText(bean.getMessageSelector());
        rightTypePanel.add(messageSelectorField);
        messageSelectorField.addFocusListener(this);
        durableCheckBox.setSelected(bean.isDurable());
        rightTypePanel.add(durableCheckBox);

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement("Bean");
        model.addElement("Container");
        // The initial selection is set on the model before the box and its listener exist, so it
        // does not call setTransactionType.
        model.setSelectedItem(bean.getTransactionType()==1?"Bean":"Container");
        transactionTypeBox = new JComboBox(model);
        transactionTypeBox.addItemListener(this);
        add(new JLabel("Transaction Type"));
        add(transactionTypeBox);
    }
}
