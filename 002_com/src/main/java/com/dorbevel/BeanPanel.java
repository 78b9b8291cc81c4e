/*
 * Swing panel that shows and edits the settings every bean deployment has: name, description,
 * class names, JNDI location, transaction retry count, retry pause, call timeout and the
 * copy-by-value flag. The constructor reads the BeanDeployment once to fill and lay out the
 * controls. It picks which rows appear from the disable and useJar flags and from the bean's
 * runtime type. Edits go back to the same bean through the listener methods: the checkbox writes
 * on each item change, and the text fields write when they lose focus, after their text is parsed
 * and normalized. Property-change events refresh the name labels from the bean.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *   allows viewing and editing of attributes common to all ejb modules.
 *
 */
public
class BeanPanel extends JPanel implements FocusListener, PropertyChangeListener, ItemListener {

// Attributes: //////////////////////////////////////////////////////////////

    protected BeanDeployment                     bean;

    protected JLabel         remoteLabel = new JLabel("Remote");
    protected JLabel         homeLabel = new JLabel("Home");
    protected JLabel         ejbNameLabel = new JLabel("EJB Name");
    protected JLabel         displayNameLabel = new JLabel();
    protected JLabel         nameLabel = new JLabel();
    /**
     * Rows 50, columns 100; the area is shown read-only inside a scroll pane, and only when
     * disable is false.
     */
    protected JTextArea      descriptionArea = new JTextArea(50,100);
    protected JLabel         nameDescLabel = new JLabel();
    protected JLabel         retryLabel   = new JLabel();
    protected JLabel         timeoutLabel = new JLabel();

    /**
     * labelsPanel and valuesPanel are two vertical columns placed side by side in p; a caption
     * lines up with its value only because both are added in the same order.
     */
    protected JPanel         labelsPanel = new JPanel();
    protected JPanel         valuesPanel = new JPanel();
    protected JPanel         headerPanel = new JPanel();


    protected JCheckBox      copyByValueBox   = new JCheckBox("Copy by value");
    protected JTextField     jndiField   = new JTextField();
    protected JTextField     maxRetriesField
                                                 = new JTextField();
    protected JTextField     retryPauseField
                                                 = new JTextField();
    protected JTextField     callTimeoutField
                                                 = new JTextField();

// Public Members: //////////////////////////////////////////////////////////


    public
    BeanPanel (BeanDeployment b, boolean disable, boolean useJar) {
        UiUtil.styleNumberField(maxRetriesField);
        UiUtil.styleNumberField(retryPauseField);
        UiUtil.styleNumberField(callTimeoutField);
        bean=b;
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        copyByValueBox.setSelected(bean.isCopyByValue());
        JPanel p = new JPanel();
        jndiField.addFocusListener(this);
        maxRetriesField.addFocusListener(this);
        retryPauseField.addFocusListener(this);
        callTimeoutField.addFocusListener(this);
        headerPanel.setLayout(new BoxLayout(headerPanel,BoxLayout.Y_AXIS));
        labelsPanel.setLayout(new BoxLayout(labelsPanel,BoxLayout.Y_AXIS));
        valuesPanel.setLayout(new BoxLayout(valuesPanel,BoxLayout.Y_AXIS));
        displayNameLabel.setText(b.getName());
        descriptionArea.setText(b.getDescription());
        UiUtil.styleAsHeader(displayNameLabel);
        // With disable false the panel is a read-only view: a header with name and description,
        // then caption/value rows. With disable true this block is skipped, so headerPanel and
        // both columns stay empty.
        if (!disable) {
            headerPanel.add(displayNameLabel);
            headerPanel.add(new JScrollPane(descriptionArea));
            descriptionArea.setEditable(false);
            labelsPanel.add(new JLabel("EJB Name:"));
            // Remote and Home captions are skipped for message-driven beans, while the matching
            // values below are added for any EjbDescriptor; the two columns pair up only by order.
            if (!(b instanceof MessageDrivenDescriptor)) {
                labelsPanel.add(new JLabel("Remote:"));
                labelsPanel.add(new JLabel("Home:"));
            }
            labelsPanel.add(new JLabel("Bean:"));
            valuesPanel.add(new JLabel(b.getName()));
            if (b instanceof EjbDescriptor) {
                valuesPanel.add(new JLabel(((EjbDescriptor)b).
                    getRemoteName()));
                valuesPanel.add(new JLabel(((EjbDescriptor)b).
                    getHomeName()));
            }
            valuesPanel.add(new JLabel(b.getEjbClassName()));
        }
        copyByValueBox.addItemListener(this);
        p.add(labelsPanel);
        p.add(valuesPanel);
        setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        add(headerPanel);
        add(p);
        // The JNDI row appears only in the non-disabled view, and not for message-driven beans.
        if (!disable && !(b instanceof MessageDrivenDescriptor)) {
            add(new JLabel("JNDI Location"));
            add(jndiField);
        }
        // Non-positive stored values are shown as words: 0 retries shows "None" and a call timeout
        // of 0 shows "Forever". focusLost accepts these same words back.
        if (b instanceof EjbDescriptor) {
            jndiField.setText(((EjbDescriptor)b).getLocation());
            maxRetriesField.setText
            (b.getMaxTxRetries() <= 0 ? "None" :
            String.valueOf(b.getMaxTxRetries()));
            retryPauseField.setText
            (b.getTxRetryWait() <= 0 ? "None" :
            String.valueOf(b.getTxRetryWait()));
            callTimeoutField.setText
            (b.getCallTimeout() <= 0 ? "Forever" :
            String.valueOf(b.getCallTimeout()));
            // The three retry/timeout rows are hidden only when disable and useJar are both true;
            // disable true with useJar false still shows them.
            if (!(disable && useJar)) {
                add(new JLabel("Max TX retries per call"));
                add(maxRetriesField);
                add(new JLabel("Pause before reattempting TX call"));
                add(retryPauseField);
                add(new JLabel("Call wait timeout"));
                add(callTimeoutField);
            }
        }
        // The copy-by-value checkbox is added only when disable is true and useJar is false, the
        // combination EarDescriptorPanel uses for its default-settings tab.
        if (disable && !useJar) {
            add(copyByValueBox);
        }
    }

// ItemListener /////////////////////////////////////////////////////////////

    public void
    itemStateChanged (ItemEvent e) {
        // Each select or deselect goes straight to the bean.
        if (e.getSource()==copyByValueBox) {
            bean.setCopyByValue(copyByValueBox.isSelected());
        }
    }

    // FocusListener  ///////////////////////////////////////////////////////

    public void
    focusGained (FocusEvent e) {
        // do nothing
    }

    public void
    focusLost (FocusEvent e) {
        // Each branch reads the field that lost focus and stores its value in bean; the JNDI
        // branch casts bean to EjbDescriptor and stores the text unparsed.
        if (e.getSource()==jndiField) {
            ((EjbDescriptor)bean).setLocation(jndiField.getText());
        } else if (e.getSource()==callTimeoutField) {
            String restartTimeoutStr = callTimeoutField.getText();
            // "Forever" in any case, with surrounding spaces ignored, maps to 0. Any other text is
            // parsed as a long and a negative result is clamped to 0, so "-5" stores 0. If parsing
            // fails, the field is refilled from the bean's current timeout, so "abc" reverts to
            // the previous value.
            if (callTimeoutField.getText().trim().
            equalsIgnoreCase("Forever")) {
                bean.setCallTimeout(0L);
            } else {
                try {
                    long to = Long.parseLong(restartTimeoutStr);
                    if (to < 0) {
                        to = 0L;
                    }
                    bean.setCallTimeout(to);
                } catch (NumberFormatException nn) {
                    callTimeoutField.setText
                    (bean.getCallTimeout() <= 0 ? "Forever" :
                    String.valueOf(bean.getCallTimeout()));
                }
            }
        } else if (e.getSource()==maxRetriesField) {
            // "None" maps to 0 retries. A negative number is clamped to 0, and unparseable text
            // leaves the bean unchanged.
            if (maxRetriesField.getText().trim().
            equalsIgnoreCase("None")) {
                bean.setMaxTxRetries(0);
            } else {
                try {
                    int nr = Integer.parseInt(maxRetriesField.getText());
                    if (nr < 0) {
                        nr = 0;
                    }
                    bean.setMaxTxRetries(nr);
                } catch (NumberFormatException nn) {
                }
            }
            // The field is rewritten from the bean after every edit, so it shows the normalized
            // value: "-3" is stored as 0 and displayed as "None", and invalid text reverts to the
            // last stored value.
            maxRetriesField.setText(bean.getMaxTxRetries() <= 0 ? "None" :
            String.valueOf(bean.getMaxTxRetries()));
        } else if (e.getSource()==retryPauseField) {
            if (retryPauseField.getText().trim().
            equalsIgnoreCase("None")) {
                bean.setTxRetryWait(0L);
            } else {
                try {
                    // The pause is parsed as an int and then widened to long, so text outside the
                    // int range fails to parse and reverts like any other invalid input.
                    long nr = (long)Integer.parseInt(retryPauseField.
                    getText());
                    if (nr < 0) {
                        nr = 0L;
                    }
                    bean.setTxRetryWait(nr);
                } catch (NumberFormatException nn) {
                }
            }
            retryPauseField.setText(bean.getTxRetryWait() <= 0 ? "None" :
            String.valueOf(bean.getTxRetryWait()));
        }
    }

    /**
     * Only the displayName and name properties are handled: the bean's current values are copied
     * into the labels, and other property names are ignored.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        if (name.equals("displayName")) {
            displayNameLabel.setText(bean.getDisplayName());
        } else if (name.equals("name")) {
            nameLabel.setText(bean.getName());
        }
    }

}
