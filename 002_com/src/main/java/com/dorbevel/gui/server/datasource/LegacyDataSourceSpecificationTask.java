/*
 * A wizard page that collects settings for a data source using a pre JDBC 2.0 driver and hands
 * them, as a key/value map, to the ApplicationInteractor stored in the wizard under "interactor".
 * Choosing a vendor in the combo box fills in schema path, driver class and four location names.
 * Editing the EJB location then rewrites the other three locations while they still follow the
 * generated pattern. _nfb decides when the page is complete, and _ngb builds the map, submits it
 * and returns null.
 */
package com.dorbevel.gui.server.datasource;

import com.dorbevel._gh;
import com.dorbevel._lc;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.DataSourcePropertiesPanel;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.wizard.AbstractWizardTask;
import com.dorbevel.server.DataSourceConfig;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LegacyDataSourceSpecificationTask extends AbstractWizardTask
implements ItemListener, DocumentListener
{

    private JTextArea descriptionField = new JTextArea (5, 50);
    private JTextField ejbLocationField = new JTextField ();
    private JTextField pooledLocationField = new JTextField ();
    private JTextField xaLocationField = new JTextField ();
    private JTextField locationField = new JTextField ();
    private JTextField urlField = new JTextField ();
    private JTextField usernameField = new JTextField ();
    private JTextField driverField = new JTextField ();
    private JPasswordField passwordField = new JPasswordField ();
    private JComboBox dbType = new JComboBox ();
    private JTextField schemaField = new JTextField ();
    /**
     * Accumulates the submitted settings; being a field, values from an earlier _ngb call stay in
     * it unless overwritten.
     */
    private Map config = new HashMap ();

    /**
     * Built from defaults of an empty DataSourceConfig; its _ntc map is merged first in _ngb so
     * the explicit fields override any same-named keys.
     */
    private DataSourcePropertiesPanel advancedPanel = null;

    public LegacyDataSourceSpecificationTask ()
        {
        super ("Specify DataSource settings", false);

        add (createLabel ("description"));

        descriptionField.setWrapStyleWord (true);
        descriptionField.setLineWrap (true);
        JComponent scrollPane = new JScrollPane (descriptionField);
        scrollPane.setMinimumSize (descriptionField.getPreferredSize ());
        add (scrollPane);
        descriptionField.setMinimumSize (descriptionField.getPreferredSize ());

        add (Box.createVerticalStrut (10));

        JPanel drivers = new JPanel ();
        drivers.setLayout (new BoxLayout (drivers, BoxLayout.X_AXIS));

        JPanel datasourcePanel = new JPanel ();
        // Five label and field pairs per grid, one pair per row.
        datasourcePanel.setLayout (new GridLayout (5, 2));

        datasourcePanel.add (createLabel ("datasource.vendor"));

        // These strings must match the literals tested in itemStateChanged; any other item,
        // including "Other", takes its reset branch.
        dbType.addItem ("Other");
        dbType.addItem ("Hypersonic");
        dbType.addItem ("MS SQL Server");
        dbType.addItem ("Oracle");
        dbType.addItem ("Postgres");
        dbType.addItem ("Sybase");

        // Registered after the items are added, so the automatic selection of the first item fires
        // no event to this listener.
        dbType.addItemListener (this);
        datasourcePanel.add (dbType);

        // Seeds the four location fields before their document listeners are attached, so this
        // text triggers no syncLocations; the EJB location starts as "jdbc/", which _nfb rejects
        // until a name is typed.
        setLocationDefaults ("");
        datasourcePanel.add (createLabel ("datasource.ejbLocation"));
        _lc._cr (ejbLocationField);
        // The location, driver and URL fields report edits so _nsc()._ndb() runs on each change;
        // username, password and schema have no listener.
        ejbLocationField.getDocument ().addDocumentListener (this);
        datasourcePanel.add (ejbLocationField);

        datasourcePanel.add (createLabel ("datasource.location"));
        _lc._cr (locationField);
        locationField.getDocument ().addDocumentListener (this);
        datasourcePanel.add (locationField);

        datasourcePanel.add (createLabel ("datasource.xaLocation"));
        _lc._cr (xaLocationField);
        xaLocationField.getDocument ().addDocumentListener (this);
        datasourcePanel.add (xaLocationField);

        datasourcePanel.add (createLabel ("datasource.pooledLocation"));
        _lc._cr (pooledLocationField);
        pooledLocationField.getDocument ().addDocumentListener (this);
        datasourcePanel.add (pooledLocationField);

        drivers.add (datasourcePanel);

        drivers.add (Box.createHorizontalStrut (20));

        JPanel driverPanel = new JPanel ();
        driverPanel.setLayout (new GridLayout (5, 2));
        
        driverPanel.add (createLabel ("datasource.driver"));
        _lc._cr (driverField);
        driverField.getDocument ().addDocumentListener (this);
        driverPanel.add (driverField);

        driverPanel.add (createLabel ("datasource.userName"));
        _lc._cr (usernameField);
        driverPanel.add (usernameField);

        driverPanel.add (createLabel ("datasource.password"));
        _lc._cr (passwordField);

        driverPanel.add (passwordField);

        driverPanel.add (createLabel ("datasource.url"));
        _lc._cr (urlField);
        urlField.getDocument ().addDocumentListener (this);
        driverPanel.add (urlField);

        driverPanel.add (createLabel ("datasource.schema"));

        _lc._cr (schemaField);

        driverPanel.add (schemaField);

        drivers.add (driverPanel);

        add (drivers);

        add (Box.createVerticalStrut (10));

        DataSourceConfig defaultConfig = new DataSourceConfig (new HashMap ());
        advancedPanel = new DataSourcePropertiesPanel (defaultConfig._ggb (),
            true);

        _lc._jtb (advancedPanel, "Advanced Properties");

        add (advancedPanel);

        }

    @Override
    public boolean _nfb ()
        {
        // Complete only when EJB location, URL and driver are non-empty and the trimmed EJB
        // location does not end in a slash: "jdbc/" fails, "jdbc/MyDS" passes. The emptiness
        // checks are untrimmed, so a lone space counts as text.
        return ((ejbLocationField.getText ().length () > 0)
                && (urlField.getText ().length () > 0)
                && (driverField.getText ().length () > 0) && (!ejbLocationField
            .getText ().trim ().endsWith ("/")));
        }

    /**
     * All three document callbacks route to syncLocations, so inserts, removals and attribute
     * changes are treated alike.
     */
    @Override
    public void insertUpdate (DocumentEvent e)
        {
        syncLocations (e);
        }

    @Override
    public void removeUpdate (DocumentEvent e)
        {
        syncLocations (e);
        }

    @Override
    public void changedUpdate (DocumentEvent e)
        {
        syncLocations (e);
        }

    private void syncLocations (DocumentEvent e)
        {
        // Runs for an edit in any listened field, before the EJB-only rewrite below.
        _nsc ()._ndb ();


        // Setting the other fields below fires their own document events, which call _ndb again
        // but skip this branch because only the EJB document matches.
        if (e.getDocument () == ejbLocationField.getDocument ())
            {
            String prefix = "";
            String ejbLocation = ejbLocationField.getText ().trim ();


            String reference = ejbLocation;
            
            // Splits at the last slash and keeps the slash on the reference: "jdbc/OracleDS" gives
            // prefix "jdbc" and reference "/OracleDS". Without a slash the prefix stays empty and
            // the reference is the whole text.
            if (ejbLocation.lastIndexOf ('/') > -1)
                {
                prefix = ejbLocation.substring (0, ejbLocation.lastIndexOf ('/'));
                reference = ejbLocation.substring ((ejbLocation.lastIndexOf ('/') > -1)
                                                   ? ejbLocation
                    .lastIndexOf ('/')
                    : 0);
                }
                
                

            // keep derived locations in step with the EJB location
            if (locationField.getText ().trim ().startsWith (prefix)
                && locationField.getText ().trim ().endsWith ("Core"))
                {
                // Rewritten only while the text still starts with the prefix and ends in Core, so
                // custom names are kept; with prefix "jdbc" and reference "/OracleDS",
                // "jdbc/OldCore" becomes "jdbc/OracleDSCore".
                locationField.setText (prefix+reference + "Core");
                }

            if (xaLocationField.getText ().trim ().startsWith (
                prefix+"/xa/")
                && xaLocationField.getText ().trim ().endsWith ("XA"))
                {
                // Needs the prefix plus "/xa/" at the start and XA at the end; "jdbc/xa/OldXA"
                // becomes "jdbc/xa/OracleDSXA".
                xaLocationField.setText (prefix+"/xa"
                                     +reference+"XA");
                }

            if (pooledLocationField.getText ().trim ().startsWith (prefix)
                && pooledLocationField.getText ().trim ().endsWith ("Pooled"))
                {
                // Same rule with the Pooled suffix, giving "jdbc/OracleDSPooled" for the example
                // above.
                pooledLocationField.setText (prefix+reference+"Pooled");
                }
            }

        }

    /**
     * Builds all four names from "jdbc/" and a base name: "OracleDS" yields "jdbc/OracleDS",
     * "jdbc/OracleDSCore", "jdbc/xa/OracleDSXA" and "jdbc/OracleDSPooled", the pattern
     * syncLocations recognises. The EJB field is set first, so any rewrite its listener makes is
     * then replaced by the explicit values.
     */
    private void setLocationDefaults (String name)
        {
        String prefix = "jdbc/";
        ejbLocationField.setText (prefix+name);
        locationField.setText (prefix+name + "Core");
        xaLocationField.setText (prefix + "xa/"+name + "XA");
        pooledLocationField.setText (prefix + name + "Pooled");
        }

    @Override
    public void itemStateChanged (ItemEvent e)
        {
        // A combo box change also delivers a DESELECTED event for the old item; ignoring it
        // handles each selection once.
        if (e.getStateChange () != ItemEvent.SELECTED)
            return;
        if (e.getItem ().equals ("Oracle"))
            {
            schemaField.setText ("database-schemas/oracle.xml");
            driverField.setText ("oracle.jdbc.driver.OracleDriver");
            setLocationDefaults ("OracleDS");
            }
        else if (e.getItem ().equals ("MS SQL Server"))
            {
            schemaField.setText ("database-schemas/ms-sql.xml");
            driverField.setText ("");
            setLocationDefaults ("SQLServerDS");
            }
        else if (e.getItem ().equals ("Hypersonic"))
            {
            // Only this vendor sets a user name; the other branches leave the current user name as
            // it is.
            usernameField.setText ("sa");
            schemaField.setText ("database-schemas/hypersonic.xml");
            driverField.setText ("org.hsql.jdbcDriver");
            setLocationDefaults ("HypersonicDS");
            }
        else if (e.getItem ().equals ("Postgres"))
            {
            schemaField.setText ("database-schemas/postgres.xml");
            driverField.setText ("org.postgresql.Driver");
            setLocationDefaults ("PostgresDS");
            }
        else if (e.getItem ().equals ("Sybase"))
            {
            schemaField.setText ("database-schemas/sybase.xml");
            driverField.setText ("org.hsql.jdbcDriver");
            setLocationDefaults ("SybaseDS");
            }
        else
            {
            // Clears schema and driver and resets the locations to their bare "jdbc/" forms.
            setLocationDefaults ("");
            schemaField.setText ("");
            driverField.setText ("");
            }
        }

    @Override
    public _gh _ngb ()
        {
        // A missing "interactor" entry yields null, and the resulting failure in _sl is caught
        // below and shown as an error dialog.
        ApplicationInteractor app = (ApplicationInteractor) _nsc ()._ajc (
            "interactor");

        // Advanced properties go in first so the fixed keys below overwrite any same-named entry.
        config.putAll (advancedPanel._ntc ());

        config.put ("location", locationField.getText ().trim ());
        config.put ("cmtLocation", ejbLocationField.getText ().trim ());
        config.put ("xaLocation", xaLocationField.getText ().trim ());
        config.put ("pooledLocation", pooledLocationField.getText ().trim ());
        config.put ("username", usernameField.getText ().trim ());
        config.put ("password", new String (passwordField.getPassword ()));
        config.put ("connectionDriver", driverField.getText ().trim ());
        config.put ("url", urlField.getText ().trim ());
        config.put ("schemaPath", schemaField.getText ().trim ());
        // The class name is fixed whatever vendor or driver was chosen.
        config.put ("className",
            "com.dorbevel.sql.DriverManagerDataSource");

        try
            {
            // Any exception from _sl is shown in a dialog and not rethrown; null is returned
            // either way.
            app._sl (config);
            }
        catch (Exception e)
            {
            JOptionPane.showMessageDialog (null,
                "Error adding data source:"+e.getMessage (), "Error",
                JOptionPane.ERROR_MESSAGE);
            }

        return null;
        }

    private JLabel createLabel (String symbolicName)
        {
        // Reads both the label text, followed by a colon, and a tooltip keyed by the name plus
        // "Tip", for example "datasource.url" and "datasource.urlTip".
        JLabel ret = new JLabel (ServiceConsole._ax._cy (symbolicName)
                                 +":");
        ret.setToolTipText (ServiceConsole._ax._cy (symbolicName+"Tip"));
        return ret;
        }

}
