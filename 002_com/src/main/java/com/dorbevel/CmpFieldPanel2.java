/*
 * Swing panel for choosing how one container-managed field is persisted and for editing the
 * mapping details of that choice. The constructor builds a header, a read-only description and a
 * Persistence box of radio buttons with their text fields and a home combo. It then disables the
 * choices the field's Java type cannot use. A button click writes a numeric persistence type into
 * the CmpField through itemStateChanged. updateControls then rebuilds every button's selection and
 * each field's enabled state from that stored type, and the updating flag stops those programmatic
 * selections from being written back as user choices. Text fields write to the CmpField when they
 * lose focus.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class CmpFieldPanel2 extends JPanel implements FocusListener, ItemListener {

// Attributes:  /////////////////////////////////////////////////////////////

    protected CmpField          cmpField;
    protected ApplicationDeployer               bean;

    protected JTextField        databaseNameField  = new JTextField();
    /**
     * Despite its name, homeField holds the database type: it is filled from and written to the
     * CmpField's database type, while homeCombo holds the entity home.
     */
    protected JTextField        homeField          = new JTextField();

    protected JLabel            databaseNameLabel  = new JLabel("Database name");
    protected JLabel            databaseTypeLabel  = new JLabel("Database type");
    protected JLabel            tableLabel         = new JLabel("Table");
    protected JLabel            homeLabel          = new JLabel("Home");

    protected JRadioButton      dontPersistButton   = new JRadioButton("Dont persist");
    protected JRadioButton      oneToOneButton      = new JRadioButton("One to one");
    protected JRadioButton      entityReferenceButton      = new JRadioButton("Entity reference");
    protected JRadioButton      fieldsButton        = new JRadioButton("Fields");
    protected JRadioButton      propertiesButton    = new JRadioButton("Properties");
    protected JRadioButton      collectionButton    = new JRadioButton("Collection");

    protected JTextField        tableField         = new JTextField();

    protected JComboBox         homeCombo;

    /**
     * True while updateControls is changing button selections; itemStateChanged ignores events
     * during that time.
     */
    protected boolean           updating;

// Public Members:  /////////////////////////////////////////////////////////

    public
    CmpFieldPanel2 (CmpField f, ApplicationDeployer bean) {

        // A null field returns before any control is built or listener attached, leaving an empty
        // panel with cmpField null.
        if (f == null) {
            return;
        }

        cmpField    = f;
        this.bean   = bean;

        JLabel h = new JLabel(f.getName() + " (" +
            TypeHelper.getTypeName(f.getType(), 0) + ")");

        UiUtil.styleAsHeader(h);

        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

        add(h);

        if (f.getDatabaseType() != null) {
            homeField.setText(f.getDatabaseType());
        }

        // The combo starts empty and holds at most the field's current entity home. Its item
        // events reach itemStateChanged, which matches no button for them but still runs
        // updateControls.
        homeCombo = new JComboBox(new Object[0]);
        homeCombo.addItemListener(this);
        if (cmpField.getEntityHome() != null) {
            homeCombo.setModel(new DefaultComboBoxModel(new Object[] { cmpField.getEntityHome() }));
            homeCombo.setSelectedItem(cmpField.getEntityHome());
        }

        JTextArea   textArea    = new JTextArea(f.getDescription());
        // The large preferred size lets the enclosing scroll pane provide scrollbars for the
        // description.
        textArea.setPreferredSize(new Dimension(10000, 10000));
        textArea.setEditable(false);
        add(new JScrollPane(textArea));

        databaseNameField.setText(f.getDatabaseName());

        // All radio buttons and their detail fields share one vertical box. The buttons are not
        // grouped, so only one shows as selected because updateControls sets each button from the
        // single stored type.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));

        p.setBorder(BorderFactory.createTitledBorder("Persistence"));

        p.add(dontPersistButton);
        p.add(oneToOneButton);
        p.add(databaseNameLabel);
        p.add(databaseNameField);
        p.add(databaseTypeLabel);
        p.add(homeField);
        p.add(entityReferenceButton);
        p.add(homeLabel);
        p.add(homeCombo);
        p.add(propertiesButton);
        p.add(fieldsButton);
        p.add(collectionButton);
        p.add(tableLabel);
        p.add(tableField);

// listener:
        dontPersistButton.addItemListener(this);
        oneToOneButton.addItemListener(this);
        entityReferenceButton.addItemListener(this);
        fieldsButton.addItemListener(this);
        collectionButton.addItemListener(this);
        propertiesButton.addItemListener(this);

        add(p);

        databaseNameField.addFocusListener(this);
        homeField.addFocusListener(this);

        // Primitive, String and any Number subtype such as Integer disable Properties and Fields.
        // The Class objects are loaded on first use and cached in the static fields.
        if (f.getType().isPrimitive() ||
            (f.getType() == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) ||
            (numberClass != null ? numberClass : (numberClass = loadClass("java.lang.Number"))).isAssignableFrom(f.getType())) {
            propertiesButton.setEnabled(false);
            fieldsButton.setEnabled(false);
        }

        if (f.getTable(true) != null) {
            tableField.setText(f.getTable(true).getTableName());
        }

        if (cmpField != null && cmpField.getType() != null) {
            Class fieldType = cmpField.getType();

            // Entity reference stays enabled only for types assignable to javax.ejb.EJBObject.
            if (!(ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(fieldType)) {
                entityReferenceButton.setEnabled(false);
                entityReferenceButton.setEnabled(false);
            }

            // These tests compare with == against the exact type, so only fields declared as Map,
            // Set, Collection, List, Vector or Hashtable keep Collection, Properties and Fields
            // enabled; an ArrayList field disables all three.
            if (fieldType != (mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map"))) &&
                fieldType != (setClass != null ? setClass : (setClass = loadClass("java.util.Set"))) &&
                fieldType != (collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection"))) &&
                fieldType != (listClass != null ? listClass : (listClass = loadClass("java.util.List"))) &&
                fieldType != (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector"))) &&
                fieldType != (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable")))) {
                collectionButton.setEnabled(false);
                propertiesButton.setEnabled(false);
                fieldsButton.setEnabled(false);
            }
        }

        // Selects the button matching the type already stored in the field and sets the enabled
        // states to match.
        updateControls();
    }

// FocusListener  ///////////////////////////////////////////////////////

    public void
    focusGained (FocusEvent e) {
            // do nothing
    }

    public void
    focusLost (FocusEvent e) {
            // Each text field writes its raw text, unparsed and untrimmed, when focus leaves it.
            // tableField's listener is attached in updateControls, not in the constructor.
            if (e.getSource()==databaseNameField) {
                cmpField.setDatabaseName(databaseNameField.getText());
            } else if (e.getSource()==homeField) {
                cmpField.setDatabaseType(homeField.getText());
            } else if (e.getSource()==tableField) {
                cmpField.getTable(true).setTableName(tableField.getText());
            }
    }

// ItemListener /////////////////////////////////////////////////////////////

    public void
    itemStateChanged (ItemEvent e) {
        // Skips the events that updateControls causes by selecting or deselecting buttons, which
        // would otherwise overwrite the stored type.
        if (updating) {
            return;
        }
        // Each button writes a fixed code: Dont persist -1, One to one 1, Properties 2, Fields 3,
        // Entity reference 4, Collection 8.
        if (e.getSource()==dontPersistButton) {
            cmpField.setPersistenceType(-1);
        } else if (e.getSource()==oneToOneButton) {
            cmpField.setPersistenceType(1);
        } else if (e.getSource()==entityReferenceButton) {
            cmpField.setPersistenceType(4);
        } else if (e.getSource()==propertiesButton) {
            // The type is set before the sub-field mapping is created from the owning entity's
            // database schema. If creation throws InstantiationException, the dialog is shown and
            // the type stays 2.
            try {
                cmpField.setPersistenceType(2);
                cmpField.setSubFieldMapping((((EntityDescriptor2)cmpField.getOwner()).getDeployment().getDatabaseSchema()).
                    createSubFieldMapping());
            } catch (InstantiationException nn) {
                JOptionPane.showMessageDialog(this,
                    nn.getMessage(), "Error configuring CMP field",
                    JOptionPane.ERROR_MESSAGE,null);
            }
        } else if (e.getSource()==fieldsButton) {
            try {
                cmpField.setPersistenceType(2);
                cmpField.setSubFieldMapping((((EntityDescriptor2)cmpField.getOwner()).getDeployment().getDatabaseSchema()).
                    createSubFieldMapping());
            } catch (InstantiationException nn) {
                JOptionPane.showMessageDialog(this,
                    nn.getMessage(), "Error configuring CMP field",
                    JOptionPane.ERROR_MESSAGE,null);
            }
            // Fields runs the same mapping setup as Properties, including type 2, then overwrites
            // the type with 3 whether or not the mapping was created.
            cmpField.setPersistenceType(3);
        } else if (e.getSource()==collectionButton) {
            cmpField.setPersistenceType(8);
        }
        // Runs for every accepted event, including combo changes, to bring all controls back in
        // line with the stored type.
        updateControls();
    }

// Protected Members: ///////////////////////////////////////////////////////

    private static Class stringClass;
    private static Class     numberClass;
    private static Class  ejbObjectClass;
    private static Class  mapClass;
    private static Class  setClass;
    private static Class  collectionClass;
    private static Class  listClass;
    private static Class  vectorClass;
    private static Class  hashtableClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so a missing class surfaces from the
     * constructor as an Error rather than a checked exception.
     */
    private static Class loadClass (String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    protected void
    updateControls () {
        updating    = true;

        boolean stateChanged;

        // persistence types: -1 none, 0/1 one to one, 2 properties,
        // 3 fields, 4 entity reference, 5-8 collection
        int persistenceKind = cmpField.getPersistenceType();

        // Each block works out whether one button should be selected from persistenceKind, calls
        // setSelected only when that differs, then enables the detail controls tied to that
        // choice. Type 0 or 1 selects One to one and enables database name and type; type 6
        // selects Collection and enables only the table controls.
        stateChanged  = (persistenceKind == -1);
        if (dontPersistButton.isSelected() != stateChanged) {
            dontPersistButton.setSelected(stateChanged);
        }

        stateChanged  = (persistenceKind == 1) ||
            (persistenceKind == 0);
        if (oneToOneButton.isSelected() != stateChanged) {
            oneToOneButton.setSelected(stateChanged);
        }
        databaseNameLabel.setEnabled(stateChanged);
        databaseTypeLabel.setEnabled(stateChanged);
        databaseNameField.setEnabled(stateChanged);
        homeField.setEnabled(stateChanged);

        stateChanged  = (persistenceKind == 2);
        if (propertiesButton.isSelected() != stateChanged) {
            propertiesButton.setSelected(stateChanged);
        }

        stateChanged  = (persistenceKind == 3);
        if (fieldsButton.isSelected() != stateChanged) {
            fieldsButton.setSelected(stateChanged);
        }

        stateChanged  = (persistenceKind == 4);
        if (entityReferenceButton.isSelected() != stateChanged) {
            entityReferenceButton.setSelected(stateChanged);
        }
        homeLabel.setEnabled(stateChanged);
        homeCombo.setEnabled(stateChanged);

        stateChanged  = ((persistenceKind == 5) ||
                (persistenceKind == 6) ||
                    (persistenceKind == 7) ||
                        (persistenceKind == 8));
        if (collectionButton.isSelected() != stateChanged) {
            collectionButton.setSelected(stateChanged);
        }
        tableLabel.setEnabled(stateChanged);
        tableField.setEnabled(stateChanged);
        tableField.addFocusListener(this);

        updating    = false;
    }
}
