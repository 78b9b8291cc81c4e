/*
 * Shows six connection settings from a map, as read-only labels or, when configurable, as text
 * fields that write back into that map. intSetting reads each value as a Number, or -1 when the
 * key is missing, and the constructor and _aa render it; three of the fields show "Unlimited" or
 * "Never" for zero or less. Every edit calls updateConfig, which parses the text through
 * parseTimeout and stores an Integer under the field's key, or paints the field pink and leaves
 * the map unchanged if parsing fails. _ntc returns the map with those edits.
 */
package com.dorbevel.gui.server;

import com.dorbevel._lc;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class DataSourcePropertiesPanel extends JPanel implements DocumentListener {

    private JTextField maxConnections;
    private JTextField minConnections;
    private JTextField retryInterval;
    private JTextField inactivityTimeout;
    private JTextField loginTimeout;
    private JTextField maxConnectionAttempts;
    private Map config;
    private boolean configurable;
    /**
     * Background for fields whose text does not parse. VALID holds the normal background, taken
     * from the first new field and set only in configurable mode.
     */
    private Color ERROR = Color.pink;
    private Color VALID;

    public DataSourcePropertiesPanel(Map config, boolean configurable) {
        this.config = config;
        this.configurable = configurable;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Fields and listeners exist only in configurable mode. updateConfig reads all six fields,
        // so it depends on listeners being attached only here.
        if (configurable) {
            maxConnections = new JTextField();
            VALID = maxConnections.getBackground();
            minConnections = new JTextField();
            retryInterval = new JTextField();
            inactivityTimeout = new JTextField();
            loginTimeout = new JTextField();
            maxConnectionAttempts = new JTextField();
            _lc._cr(maxConnections);
            _lc._cr(minConnections);
            _lc._cr(retryInterval);
            _lc._cr(inactivityTimeout);
            _lc._cr(loginTimeout);
            _lc._cr(maxConnectionAttempts);
            maxConnections.getDocument().addDocumentListener(this);
            minConnections.getDocument().addDocumentListener(this);
            retryInterval.getDocument().addDocumentListener(this);
            inactivityTimeout.getDocument().addDocumentListener(this);
            loginTimeout.getDocument().addDocumentListener(this);
            maxConnectionAttempts.getDocument().addDocumentListener(this);
        }

        Box statsBox = Box.createHorizontalBox();
        JPanel usedPanel, cachedPanel;
        usedPanel = new JPanel();
        cachedPanel = new JPanel();

        // Each box is a 3-by-2 grid of label and value pairs. The first holds the connection
        // counts and retry interval; the second holds the timeouts and attempts.
        usedPanel.setLayout(new GridLayout(3, 2));
        cachedPanel.setLayout(new GridLayout(3, 2));

        String s;

        // A missing or non-positive maximum reads as "Unlimited"; e.g. with no maxConnections key,
        // intSetting gives -1 and the label shows "Unlimited".
        if (intSetting("maxConnections") <= 0) {
            s = "Unlimited";
        }
        else {
            s = String.valueOf(intSetting("maxConnections"));
        }
        JLabel msg;
        msg = new JLabel(ServiceConsole._ax._cv("datasource.maxConnections") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.maxConnectionsTip"));
        usedPanel.add(msg);
        usedPanel.add(configurable? maxConnections: new JLabel(s));

        // Fields without a special word show the raw number, so a missing minConnections appears
        // as -1.
        s = String.valueOf(intSetting("minConnections"));
        msg = new JLabel(ServiceConsole._ax._cv("datasource.minConnections") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.minConnectionsTip"));
        usedPanel.add(msg);
        usedPanel.add(configurable? minConnections: new JLabel(s));

        s = String.valueOf(intSetting("connectionRetryInterval"));
        msg = new JLabel(ServiceConsole._ax._cv("datasource.connectionRetryInterval") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.connectionRetryIntervalTip"));
        usedPanel.add(msg);
        usedPanel.add(configurable? retryInterval: new JLabel(s));

        if (intSetting("maxInactivityTimeout") <= 0) {
            s = "Never";
        }
        else {
            s = String.valueOf(intSetting("maxInactivityTimeout"));
        }
        msg = new JLabel(ServiceConsole._ax._cv("datasource.maxInactivityTimeout") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.maxInactivityTimeoutTip"));
        cachedPanel.add(msg);
        cachedPanel.add(configurable? inactivityTimeout: new JLabel(s));

        if (intSetting("loginTimeout") <= 0) {
            s = "Never";
        }
        else {
            s = String.valueOf(intSetting("loginTimeout"));
        }
        msg = new JLabel(ServiceConsole._ax._cv("datasource.loginTimeout") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.loginTimeoutTip"));
        cachedPanel.add(msg);
        cachedPanel.add(configurable? loginTimeout: new JLabel(s));

        s = String.valueOf(intSetting("maxConnectionAttempts"));
        msg = new JLabel(ServiceConsole._ax._cv("datasource.maxConnectionAttempts") +
                         ": ");
        msg.setToolTipText(ServiceConsole._ax._cv("datasource.maxConnectionAttemptsTip"));
        cachedPanel.add(msg);
        cachedPanel.add(configurable? maxConnectionAttempts: new JLabel(s));

        statsBox.add(usedPanel);
        statsBox.add(Box.createHorizontalStrut(15));
        statsBox.add(cachedPanel);
        add(statsBox);

        // Fills the text fields last, after their listeners are attached, so in configurable mode
        // each filled value is parsed back into the map. A missing key therefore ends up stored as
        // Integer -1; e.g. "Unlimited" parses to -1.
        _aa();
    }

    /**
     * Returns the same map passed to the constructor, including edits already written by
     * updateConfig.
     */
    public Map _ntc() {
        return config;
    }

    /**
     * Returns -1 for a missing key. Any other value must be a Number or the cast throws
     * ClassCastException, and larger numbers are narrowed by intValue.
     */
    private int intSetting(String key) {
        Number num = (Number)config.get(key);
        if (num == null) {
            return -1;
        }
        return num.intValue();
    }

    // "never", "unlimited" and "none" all mean no limit, stored as -1
    private int parseTimeout(String v) {
        if (v.trim().equalsIgnoreCase("never")) {
            return -1;
        }
        else if (v.trim().equalsIgnoreCase("unlimited")) {
            return -1;
        }
        else if (v.trim().equalsIgnoreCase("none")) {
            return -1;
        }
        // Other text goes to Integer.parseInt, so an empty field or a word such as "abc" throws
        // NumberFormatException, which updateConfig catches. The keywords work in every field;
        // e.g. "never" typed into maxConnectionAttempts stores -1.
        return Integer.parseInt(v);
    }

    /**
     * Typing fires these events on each change, so the map follows the text keystroke by
     * keystroke. Clearing a field fires removeUpdate with empty text, which fails to parse and
     * turns the field pink until a value is typed.
     */
    public void insertUpdate(DocumentEvent e) {
        updateConfig(e);
    }

    public void removeUpdate(DocumentEvent e) {
        updateConfig(e);
    }

    public void changedUpdate(DocumentEvent e) {
        updateConfig(e);
    }

    /**
     * Finds the changed field by comparing documents. A failed parse keeps the last value that did
     * parse in the map, so the map can differ from the pink text on screen.
     */
    private void updateConfig(DocumentEvent e) {
        Document doc = e.getDocument();
        if (doc == maxConnections.getDocument()) {
            try {
                int t = parseTimeout(maxConnections.getText());
                config.put("maxConnections",
                           new Integer(t));
                maxConnections.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                maxConnections.setBackground(ERROR);
            }
        }
        else if (doc == minConnections.getDocument()) {
            try {
                int t = parseTimeout(minConnections.getText());
                config.put("minConnections",
                           new Integer(t));
                minConnections.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                minConnections.setBackground(ERROR);
            }
        }
        else if (doc == retryInterval.getDocument()) {
            try {
                int t = parseTimeout(retryInterval.getText());
                config.put("connectionRetryInterval",
                           new Integer(t));
                retryInterval.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                retryInterval.setBackground(ERROR);
            }
        }
        else if (doc == inactivityTimeout.getDocument()) {
            try {
                int t = parseTimeout(inactivityTimeout.getText());
                config.put("maxInactivityTimeout",
                           new Integer(t));
                inactivityTimeout.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                inactivityTimeout.setBackground(ERROR);
            }
        }
        else if (doc == loginTimeout.getDocument()) {
            try {
                int t = parseTimeout(loginTimeout.getText());
                config.put("loginTimeout",
                           new Integer(t));
                loginTimeout.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                loginTimeout.setBackground(ERROR);
            }
        }
        else if (doc == maxConnectionAttempts.getDocument()) {
            try {
                int t = parseTimeout(maxConnectionAttempts.getText());
                config.put("maxConnectionAttempts",
                           new Integer(t));
                maxConnectionAttempts.setBackground(VALID);
            }
            catch (NumberFormatException e2) {
                maxConnectionAttempts.setBackground(ERROR);
            }
        }
    }

    /**
     * Reloads the six fields from the map in configurable mode and does nothing otherwise. Each
     * setText fires updateConfig, so the displayed words are parsed back and stored; e.g. a
     * maxInactivityTimeout of 0 shows "Never" and is stored back as -1.
     */
    public void _aa() {
        String s;
        if (configurable) {
            if (intSetting("maxConnections") <= 0) {
                s = "Unlimited";
            }
            else {
                s = String.valueOf(intSetting("maxConnections"));
            }
            maxConnections.setText(s);
            s = String.valueOf(intSetting("minConnections"));
            minConnections.setText(s);
            s = String.valueOf(intSetting("connectionRetryInterval"));
            retryInterval.setText(s);
            if (intSetting("maxInactivityTimeout") <= 0) {
                s = "Never";
            }
            else {
                s = String.valueOf(intSetting("maxInactivityTimeout"));
            }
            inactivityTimeout.setText(s);
            if (intSetting("loginTimeout") <= 0) {
                s = "Never";
            }
            else {
                s = String.valueOf(intSetting("loginTimeout"));
            }
            loginTimeout.setText(s);
            s = String.valueOf(intSetting("maxConnectionAttempts"));
            maxConnectionAttempts.setText(s);
        }
    }
}
