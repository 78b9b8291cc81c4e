/*
 * Wizard page that collects the settings for a data source backed by a plain JDBC driver and
 * submits them as one map to the ApplicationInteractor. Picking a vendor fills in the driver
 * class, the schema path and four location names derived from one base name. Editing the main
 * location keeps the other three in step, as long as they still have the generated shape. Each
 * edit in a listened field calls the wizard's refresh. getNextTask merges the advanced properties
 * with the form fields, submits the map and returns null.
 */
package com.dorbevel.gui.server.datasource;

import com.dorbevel.ComponentUtils;
import com.dorbevel.TreeItem;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LegacyDataSourceSpecificationTask
  extends AbstractWizardTask
  implements ItemListener, DocumentListener
{
  private JTextArea descriptionField;
  private JTextField ejbLocationField;
  private JTextField pooledLocationField;
  private JTextField xaLocationField;
  private JTextField locationField;
  private JTextField urlField;
  private JTextField usernameField;
  private JTextField driverField;
  private JPasswordField passwordField;
  private JComboBox dbType;
  private JTextField schemaField;
  /**
   * Created once per page, so repeated calls to getNextTask write into the same map.
   */
  private Map config;
  private DataSourcePropertiesPanel advancedPanel;
  
  /**
   * True only when the main location, the URL and the driver are all non-empty and the main
   * location does not end in "/". Because setLocationsFor("") leaves the main location as "jdbc/",
   * this starts out false even after a URL and a driver are typed.
   */
  public boolean isExpandable()
  {
    boolean completed = this.ejbLocationField.getText().length() > 0 &&
      this.urlField.getText().length() > 0 &&
      this.driverField.getText().length() > 0 &&
      !this.ejbLocationField.getText().trim().endsWith("/");
      
    return completed;
  }

  public void insertUpdate(DocumentEvent e)
  {
    onDocumentChanged(e);
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    onDocumentChanged(e);
  }
  
  public void changedUpdate(DocumentEvent e)
  {
    onDocumentChanged(e);
  }
  
  /**
   * For the main location only, the text is split at its last slash, and each derived field that
   * still matches the generated shape is rewritten. For "jdbc/OracleDS" the base is "jdbc" and the
   * name is "/OracleDS", slash included, which gives "jdbc/OracleDSCore", "jdbc/xa/OracleDSXA" and
   * "jdbc/OracleDSPooled". Setting those fields fires this method for their documents too, but
   * those calls only refresh.
   */
  private final void onDocumentChanged(DocumentEvent e)
  {
    this.getWizard().refresh();
    
    if(e.getDocument() == this.ejbLocationField.getDocument())
    {
      // Get new base-path
      String newEjbLoc = this.ejbLocationField.getText().trim();
      String oldBaseLoc = "";
      String oldName = newEjbLoc;
      
      // Without a slash the base stays empty and the whole text is the name, so "Foo" gives
      // "FooCore" and "FooPooled"; the XA field then only follows if it starts with "/xa/".
      if(newEjbLoc.lastIndexOf((int)'/') > -1)
      {
        oldBaseLoc = newEjbLoc.substring(0, newEjbLoc.lastIndexOf((int)'/'));
        // The start index is the slash itself, which is why the name keeps its leading slash.
        oldName = newEjbLoc.substring((newEjbLoc.lastIndexOf((int)'/') > -1 ? newEjbLoc.lastIndexOf((int)'/') : 0));
      }
      
      // Update core-location
      String oldCoreLocation = this.locationField.getText().trim();
      
      if(oldCoreLocation.startsWith(oldBaseLoc) && oldCoreLocation.endsWith("Core"))
        this.locationField.setText(oldBaseLoc + oldName + "Core");
      
      // Update xa-location
      String oldXaLocation = this.xaLocationField.getText().trim();
      
      if(oldXaLocation.startsWith(oldBaseLoc + "/xa/") && oldXaLocation.endsWith("XA"))
        this.xaLocationField.setText(oldBaseLoc + "/xa" + oldName + "XA");
      
      // Update pooled location
      String oldPooledLocation = this.pooledLocationField.getText().trim();
      
      if(oldPooledLocation.startsWith(oldBaseLoc) && oldPooledLocation.endsWith("Pooled"))
        this.pooledLocationField.setText(oldBaseLoc + oldName + "Pooled");
    }
    
  }

  /**
   * For "PostgresDS" this gives "jdbc/PostgresDS", "jdbc/PostgresDSCore", "jdbc/xa/PostgresDSXA"
   * and "jdbc/PostgresDSPooled"; an empty base gives "jdbc/", "jdbc/Core", "jdbc/xa/XA" and
   * "jdbc/Pooled".
   */
  private final void setLocationsFor(String _base)
  {
    String ejbBase = "jdbc/";
    
    // The main location is written first, so the three fields set after it overwrite whatever the
    // change handler derived from the intermediate texts.
    this.ejbLocationField.setText(ejbBase + _base);
    this.locationField.setText(ejbBase + _base + "Core");
    this.xaLocationField.setText(ejbBase + "xa/" + _base + "XA");
    this.pooledLocationField.setText(ejbBase + _base + "Pooled");
    
  }
  
  public void itemStateChanged(ItemEvent e)
  {
    // A combo box change also fires a DESELECTED event for the old item; only the SELECTED event
    // is acted on.
    if(e.getStateChange() != e.SELECTED)
      return;
    
    // Matching uses the exact display strings added in the constructor. Any other item, such as
    // "Other", clears the driver and the schema and resets the locations. Only Hypersonic fills in
    // the user name; the other vendors leave it as it was.
    if(e.getItem().equals("Oracle"))
    {
      this.schemaField.setText("database-schemas/oracle.xml");
      this.driverField.setText("oracle.jdbc.driver.OracleDriver");
      this.setLocationsFor("OracleDS");
    } else if(e.getItem().equals("MS SQL Server"))
    {
      this.schemaField.setText("database-schemas/ms-sql.xml");
      this.driverField.setText("");
      this.setLocationsFor("SQLServerDS");
    } else if(e.getItem().equals("Hypersonic"))
    {
      this.usernameField.setText("sa");
      this.schemaField.setText("database-schemas/hypersonic.xml");
      this.driverField.setText("org.hsql.jdbcDriver");
      this.setLocationsFor("HypersonicDS");
    } else if(e.getItem().equals("Postgres"))
    {
      this.schemaField.setText("database-schemas/postgres.xml");
      this.driverField.setText("org.postgresql.Driver");
      this.setLocationsFor("PostgresDS");
    } else if(e.getItem().equals("Sybase"))
    {
      this.schemaField.setText("database-schemas/sybase.xml");
      this.driverField.setText("org.hsql.jdbcDriver");
      this.setLocationsFor("SybaseDS");
    } else
    {
      this.setLocationsFor("");
      this.schemaField.setText("");
      this.driverField.setText("");
    }
  }
  
  /**
   * Reads the interactor stored as a wizard attribute, fills the map and submits it. Advanced
   * properties go in first, so the form fields win on any shared key. A failure is shown in a
   * dialog, and null is returned either way, so no page follows.
   */
  public TreeItem getNextTask()
  {
    ApplicationInteractor interactor =
      (ApplicationInteractor)getWizard().getAttribute("interactor");
    
    this.config.putAll(this.advancedPanel.getConfig());
    this.config.put("location", this.locationField.getText().trim());
    this.config.put("cmtLocation", this.ejbLocationField.getText().trim());
    this.config.put("xaLocation", this.xaLocationField.getText().trim());
    this.config.put("pooledLocation", this.pooledLocationField.getText().trim());
    this.config.put("username", this.usernameField.getText().trim());
    // The password is copied out of the field's char array into a String for the map.
    this.config.put("password", new String(this.passwordField.getPassword()));
    this.config.put("connectionDriver", this.driverField.getText().trim());
    this.config.put("url", this.urlField.getText().trim());
    this.config.put("schemaPath", this.schemaField.getText().trim());
    // The class name is the same for every data source created here, whatever vendor is chosen.
    this.config.put("className", "com.dorbevel.sql.DriverManagerDataSource");
    
    try
    {
      interactor.addDataSource(this.config);
    } catch(Exception e)
    {
      JOptionPane.showMessageDialog(null, "Error adding data source:" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    return null;
  }
  
  /**
   * The label text and tooltip are looked up in ServiceConsole.strings under the key and under the
   * key plus "Tip"; the label text gets a trailing colon.
   */
  private final JLabel createLabel(String name)
  {
    JLabel result = new JLabel(ServiceConsole.strings.getString(name) + ':');
    result.setToolTipText(ServiceConsole.strings.getString(name + "Tip"));
    return result;
  }
  
  private final void createFields()
  {
    this.descriptionField = new JTextArea(5, 50);
    this.ejbLocationField = new JTextField();
    this.pooledLocationField = new JTextField();
    this.xaLocationField = new JTextField();
    this.locationField = new JTextField();
    this.urlField = new JTextField();
    this.usernameField = new JTextField();
    this.driverField = new JTextField();
    this.passwordField = new JPasswordField();
    this.dbType = new JComboBox();
    this.schemaField = new JTextField();
    this.config = new HashMap();
    // The advanced panel is only built at the end of the constructor.
    this.advancedPanel = null;
  }
  
  public LegacyDataSourceSpecificationTask()
  {
    super("Specify DataSource settings", false);
    
    createFields();
    
    this.add(this.createLabel("description"));
    this.descriptionField.setWrapStyleWord(true);
    this.descriptionField.setLineWrap(true);
    JScrollPane all = new JScrollPane(this.descriptionField);
    all.setMinimumSize(this.descriptionField.getPreferredSize());
    this.add(all);
    this.descriptionField.setMinimumSize(this.descriptionField.getPreferredSize());
    this.add(Box.createVerticalStrut(10));
    JPanel other = new JPanel();
    other.setLayout(new BoxLayout(other, BoxLayout.X_AXIS));
    JPanel test = new JPanel();
    // Each of the two columns is a grid of five label-and-field rows.
    test.setLayout(new GridLayout(5,2));
    
    test.add(this.createLabel("datasource.vendor"));
    // The items are added before the listener is registered, so the automatic selection of the
    // first item, "Other", runs no handler.
    this.dbType.addItem("Other");
    this.dbType.addItem("Hypersonic");
    this.dbType.addItem("MS SQL Server");
    this.dbType.addItem("Oracle");
    this.dbType.addItem("Postgres");
    this.dbType.addItem("Sybase");
    this.dbType.addItemListener(this);
    test.add(this.dbType);
    // The initial locations are set before any document listener is attached, so neither the
    // change handler nor a wizard refresh runs during construction.
    this.setLocationsFor("");
    test.add(this.createLabel("datasource.ejbLocation"));
    ComponentUtils.limitHeight(this.ejbLocationField);
    this.ejbLocationField.getDocument().addDocumentListener(this);
    test.add(this.ejbLocationField);
    
    test.add(this.createLabel("datasource.location"));
    ComponentUtils.limitHeight(this.locationField);
    this.locationField.getDocument().addDocumentListener(this);
    test.add(this.locationField);
    
    test.add(this.createLabel("datasource.xaLocation"));
    ComponentUtils.limitHeight(this.xaLocationField);
    this.xaLocationField.getDocument().addDocumentListener(this);
    test.add(this.xaLocationField);
    
    test.add(this.createLabel("datasource.pooledLocation"));
    ComponentUtils.limitHeight(this.pooledLocationField);
    this.pooledLocationField.getDocument().addDocumentListener(this);
    test.add(this.pooledLocationField);
    
    other.add(test);
    other.add(Box.createHorizontalStrut(20));
    JPanel test2 = new JPanel();
    test2.setLayout(new GridLayout(5,2));
    test2.add(this.createLabel("datasource.driver"));
    ComponentUtils.limitHeight(this.driverField);
    this.driverField.getDocument().addDocumentListener(this);
    test2.add(this.driverField);
    
    // The user name, password and schema fields get no document listener, so editing them does not
    // refresh the wizard.
    test2.add(this.createLabel("datasource.userName"));
    ComponentUtils.limitHeight(this.usernameField);
    test2.add(this.usernameField);
    
    test2.add(this.createLabel("datasource.password"));
    ComponentUtils.limitHeight(this.passwordField);
    test2.add(this.passwordField);
    
    test2.add(this.createLabel("datasource.url"));
    ComponentUtils.limitHeight(this.urlField);
    this.urlField.getDocument().addDocumentListener(this);
    test2.add(this.urlField);
    
    test2.add(this.createLabel("datasource.schema"));
    ComponentUtils.limitHeight(this.schemaField);
    test2.add(this.schemaField);
    
    other.add(test2);
    
    this.add(other);
    this.add(Box.createVerticalStrut(10));
    
    // create advanced panal
    DataSourceConfig defConfig = new DataSourceConfig(new HashMap());
    
    // The advanced panel starts from a DataSourceConfig built on an empty map; getNextTask merges
    // its values into the submitted map.
    this.advancedPanel = new DataSourcePropertiesPanel(defConfig.toMap(), true);
    
    ComponentUtils.setTitledBorder(this.advancedPanel, "Advanced Properties");
    
    this.add(this.advancedPanel);
  }
}
