/*
 * Displays and edits six integer connection-pool settings held in a caller-supplied Map. In
 * editable mode each setting gets a text field whose document reports back to this panel. Every
 * insert, remove or change re-parses that field, writes an Integer into the map, and turns the
 * field pink if the text does not parse. In read-only mode the values are rendered once as labels.
 * Some non-positive values display as "Unlimited" or "Never", and parseValue turns those words
 * back into -1.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class DataSourcePropertiesPanel extends JPanel implements DocumentListener {
    private JTextField maxConnectionsField;

    private JTextField minConnectionsField;

    private JTextField connectionRetryIntervalField;

    private JTextField maxInactivityField;

    private JTextField loginTimeoutField;

    private JTextField maxAttemptsField;

    /**
     * The map is kept by reference and returned unchanged by getProperties, so the caller sees
     * each edit as soon as it happens. Its values are read as Number and written back as Integer.
     */
    private Map properties;

    /**
     * When false, the six text fields are never created and stay null. loadFields checks this flag
     * before touching them.
     */
    private boolean editable;

    private Color errorColor = Color.pink;

    /**
     * This holds the default field background, captured in the constructor and used to undo the
     * error tint. It stays null in read-only mode.
     */
    private Color normalColor;

    /**
     * A missing key yields -1, the same sentinel that parseValue returns for "never", "unlimited"
     * and "none". Any value that is not a Number fails the cast with ClassCastException.
     */
    private int getIntProperty(String s) {
        Number number = (Number) properties.get(s);
        if (number == null) {
            return -1;
        }
        return number.intValue();
    }

    /**
     * This runs on each keystroke, so the map is updated while the user types rather than on
     * commit.
     */
    public void insertUpdate(DocumentEvent documentevent) {
        updateProperty(documentevent);
    }

    /**
     * The changed field is found by comparing document identity against each field's document, so
     * exactly one branch handles the event. On a NumberFormatException the map keeps its previous
     * value for that key and only the colour changes. For example, typing "12a" leaves the old
     * maxConnections value in place and tints the field pink.
     */
    private void updateProperty(DocumentEvent documentevent) {
        Document document = documentevent.getDocument();
        if (document == maxConnectionsField.getDocument()) {
            try {
                int l = parseValue(maxConnectionsField.getText());
                properties.put("maxConnections", new Integer(l));
                maxConnectionsField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception) {
                maxConnectionsField.setBackground(errorColor);
            }
        } else if (document == minConnectionsField.getDocument()) {
            try {
                int i1 = parseValue(minConnectionsField.getText());
                properties.put("minConnections", new Integer(i1));
                minConnectionsField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception1) {
                minConnectionsField.setBackground(errorColor);
            }
        } else if (document == connectionRetryIntervalField.getDocument()) {
            try {
                int j1 = parseValue(connectionRetryIntervalField.getText());
                properties.put("connectionRetryInterval", new Integer(j1));
                connectionRetryIntervalField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception2) {
                connectionRetryIntervalField.setBackground(errorColor);
            }
        } else if (document == maxInactivityField.getDocument()) {
            try {
                int k1 = parseValue(maxInactivityField.getText());
                properties.put("maxInactivityTimeout", new Integer(k1));
                maxInactivityField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception3) {
                maxInactivityField.setBackground(errorColor);
            }
        } else if (document == loginTimeoutField.getDocument()) {
            try {
                int l1 = parseValue(loginTimeoutField.getText());
                properties.put("loginTimeout", new Integer(l1));
                loginTimeoutField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception4) {
                loginTimeoutField.setBackground(errorColor);
            }
        } else if (document == maxAttemptsField.getDocument()) {
            try {
                int i2 = parseValue(maxAttemptsField.getText());
                properties.put("maxConnectionAttempts", new Integer(i2));
                maxAttemptsField.setBackground(normalColor);
            } catch (NumberFormatException numberformatexception5) {
                maxAttemptsField.setBackground(errorColor);
            }
        }
    }

    /**
     * Attribute changes go through the same handler as text edits.
     */
    public void changedUpdate(DocumentEvent documentevent) {
        updateProperty(documentevent);
    }

    /**
     * flag selects editable mode. In editable mode the fields and their listeners are set up
     * first, before any layout or value loading.
     */
    public DataSourcePropertiesPanel(Map map, boolean flag) {
        properties = map;
        editable = flag;
        // Axis 1 is BoxLayout.Y_AXIS, which stacks the single row box vertically.
        setLayout(new BoxLayout(this, 1));
        if (flag) {
            maxConnectionsField = new JTextField();
            // The background is read before any listener can recolour the field.
            normalColor = maxConnectionsField.getBackground();
            minConnectionsField = new JTextField();
            connectionRetryIntervalField = new JTextField();
            maxInactivityField = new JTextField();
            loginTimeoutField = new JTextField();
            maxAttemptsField = new JTextField();
            UiUtil.fixFieldHeight(maxConnectionsField);
            UiUtil.fixFieldHeight(minConnectionsField);
            UiUtil.fixFieldHeight(connectionRetryIntervalField);
            UiUtil.fixFieldHeight(maxInactivityField);
            UiUtil.fixFieldHeight(loginTimeoutField);
            UiUtil.fixFieldHeight(maxAttemptsField);
            // The listeners are attached before loadFields runs at the end of the constructor.
            // Setting each field's text therefore fires insertUpdate and writes the parsed value
            // back, so after construction all six keys hold Integers, with -1 for any that were
            // missing.
            maxConnectionsField.getDocument().addDocumentListener(this);
            minConnectionsField.getDocument().addDocumentListener(this);
            connectionRetryIntervalField.getDocument().addDocumentListener(this);
            maxInactivityField.getDocument().addDocumentListener(this);
            loginTimeoutField.getDocument().addDocumentListener(this);
            maxAttemptsField.getDocument().addDocumentListener(this);
        }
        Box box = Box.createHorizontalBox();
        JPanel jpanel = new JPanel();
        JPanel jpanel1 = new JPanel();
        Object obj = null;
        // Each grid holds three label/value pairs, and the two grids sit side by side with a
        // 15-pixel strut between them.
        jpanel.setLayout(new GridLayout(3, 2));
        jpanel1.setLayout(new GridLayout(3, 2));
        // Values of 0 or less show as "Unlimited", and 25 shows as "25". Minimum connections,
        // retry interval and attempts, further down, are shown raw, so -1 appears as "-1".
        String s = getIntProperty("maxConnections") > 0 ? String.valueOf(getIntProperty("maxConnections")) : "Unlimited";
        // Label text and tooltips come from the ServiceConsole resource bundle, and each tooltip
        // key is the label key plus "Tip".
        JComponent jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.maxConnections") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.maxConnectionsTip"));
        jpanel.add(jcomponent);
        // In read-only mode the value is a JLabel fixed at construction, which loadFields does not
        // refresh.
        jpanel.add(flag ? maxConnectionsField : new JLabel(s));
        String s1 = String.valueOf(getIntProperty("minConnections"));
        jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.minConnections") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.minConnectionsTip"));
        jpanel.add(jcomponent);
        jpanel.add(flag ? minConnectionsField : new JLabel(s1));
        String s2 = String.valueOf(getIntProperty("connectionRetryInterval"));
        jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.connectionRetryInterval") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.connectionRetryIntervalTip"));
        jpanel.add(jcomponent);
        jpanel.add(flag ? connectionRetryIntervalField : new JLabel(s2));
        // Values of 0 or less show as "Never" here and for the login timeout.
        String s3 = getIntProperty("maxInactivityTimeout") > 0 ? String.valueOf(getIntProperty("maxInactivityTimeout")) : "Never";
        jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.maxInactivityTimeout") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.maxInactivityTimeoutTip"));
        jpanel1.add(jcomponent);
        jpanel1.add(flag ? maxInactivityField : new JLabel(s3));
        String s4 = getIntProperty("loginTimeout") > 0 ? String.valueOf(getIntProperty("loginTimeout")) : "Never";
        jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.loginTimeout") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.loginTimeoutTip"));
        jpanel1.add(jcomponent);
        jpanel1.add(flag ? loginTimeoutField : new JLabel(s4));
        String s5 = String.valueOf(getIntProperty("maxConnectionAttempts"));
        jcomponent = new JLabel(ServiceConsole.resources.getString("datasource.maxConnectionAttempts") + ": ");
        jcomponent.setToolTipText(ServiceConsole.resources.getString("datasource.maxConnectionAttemptsTip"));
        jpanel1.add(jcomponent);
        jpanel1.add(flag ? maxAttemptsField : new JLabel(s5));
        box.add(jpanel);
        box.add(Box.createHorizontalStrut(15));
        box.add(jpanel1);
        add(box);
        loadFields();
    }

    public Map getProperties() {
        return properties;
    }

    public void removeUpdate(DocumentEvent documentevent) {
        updateProperty(documentevent);
    }

    /**
     * The three words are matched case-insensitively after trimming. Any other text goes to
     * Integer.parseInt untrimmed, so " 5" and an empty field both throw NumberFormatException and
     * mark the field as an error.
     */
    private int parseValue(String s) {
        if (s.trim().equalsIgnoreCase("never")) {
            return -1;
        }
        if (s.trim().equalsIgnoreCase("unlimited")) {
            return -1;
        }
        if (s.trim().equalsIgnoreCase("none")) {
            return -1;
        } else {
            return Integer.parseInt(s);
        }
    }

    /**
     * Re-reads the map into the fields, using the same display rules as the constructor. Because
     * the listeners are attached, each setText also writes the parsed value back into the map.
     */
    public void loadFields() {
        Object obj = null;
        if (editable) {
            String s = getIntProperty("maxConnections") > 0 ? String.valueOf(getIntProperty("maxConnections")) : "Unlimited";
            maxConnectionsField.setText(s);
            String s1 = String.valueOf(getIntProperty("minConnections"));
            minConnectionsField.setText(s1);
            String s2 = String.valueOf(getIntProperty("connectionRetryInterval"));
            connectionRetryIntervalField.setText(s2);
            String s3 = getIntProperty("maxInactivityTimeout") > 0 ? String.valueOf(getIntProperty("maxInactivityTimeout")) : "Never";
            maxInactivityField.setText(s3);
            String s4 = getIntProperty("loginTimeout") > 0 ? String.valueOf(getIntProperty("loginTimeout")) : "Never";
            loginTimeoutField.setText(s4);
            String s5 = String.valueOf(getIntProperty("maxConnectionAttempts"));
            maxAttemptsField.setText(s5);
        }
    }
}
