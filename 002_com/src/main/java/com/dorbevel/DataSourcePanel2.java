/*
 * Wizard page that gathers a JDBC data source definition. Choosing a vendor fills the schema, the
 * driver and four location fields. Editing the EJB location rewrites the other three locations
 * while they still follow the default pattern. getNext copies every field and the advanced
 * properties into a map for the interactor, and isComplete gates progress.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;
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

public class DataSourcePanel2
  extends ConfigPanel
  implements ItemListener, DocumentListener
{
  private JTextArea descriptionArea = new JTextArea(5, 50);
  private JTextField cmtLocationField = new JTextField();
  private JTextField pooledLocationField = new JTextField();
  private JTextField xaLocationField = new JTextField();
  private JTextField locationField = new JTextField();
  private JTextField urlField = new JTextField();
  private JTextField userNameField = new JTextField();
  private JTextField driverField = new JTextField();
  private JPasswordField passwordField = new JPasswordField();
  private JComboBox vendorComboBox = new JComboBox();
  private JTextField schemaField = new JTextField();
  /**
   * The map is reused across getNext calls, so entries from an earlier call remain unless the same
   * key is written again.
   */
  private Map settings = new HashMap();
  private DataSourcePropertiesPanel advancedPanel = null;

  public void insertUpdate(DocumentEvent e)
  {
    syncLocations(e);
  }

  // Keeps the derived locations in step with the EJB location while they still follow the default pattern.
  private void syncLocations(DocumentEvent e)
  {
    // Runs for edits to every field with this listener, including the setText calls below, so the
    // host is reset even when only a derived location changes.
    getWizard().reset();

    // Only EJB location edits propagate; edits to the derived fields stop after the reset, so the
    // setText calls below do not loop.
    if (e.getDocument() == cmtLocationField.getDocument())
    {
      String ejbName = cmtLocationField.getText().trim();

      // Splits at the last slash and keeps the slash on the suffix: jdbc/OracleDS gives prefix
      // jdbc and suffix /OracleDS, while a name with no slash gives an empty prefix and the whole
      // name as suffix.
      String prefix = "";
      String suffix = ejbName;
      if (ejbName.lastIndexOf('/') > -1)
      {
        prefix = ejbName.substring(0, ejbName.lastIndexOf('/'));
        suffix = ejbName.substring(
          ejbName.lastIndexOf('/') > -1 ? ejbName.lastIndexOf('/') : 0);
      }

      String text = locationField.getText().trim();
      // A derived field is rewritten only while it starts with the prefix and ends with its
      // marker, so a hand-edited value that breaks the pattern is left alone; jdbc/OracleDS yields
      // jdbc/OracleDSCore.
      if (text.startsWith(prefix) && text.endsWith("Core"))
        locationField.setText(prefix + suffix + "Core");

      text = xaLocationField.getText().trim();
      // This test needs the prefix followed by /xa/; for jdbc/OracleDS the result is
      // jdbc/xa/OracleDSXA.
      if (text.startsWith(prefix + "/xa/") && text.endsWith("XA"))
        xaLocationField.setText(prefix + "/xa" + suffix + "XA");

      text = pooledLocationField.getText().trim();
      if (text.startsWith(prefix) && text.endsWith("Pooled"))
        pooledLocationField.setText(prefix + suffix + "Pooled");
    }
  }

  public void changedUpdate(DocumentEvent e)
  {
    syncLocations(e);
  }
  public void itemStateChanged(ItemEvent e)
  {
    // Deselection events also arrive for the previous item; only the newly selected vendor is
    // acted on.
    if (e.getStateChange() != e.SELECTED)
      return;

    // Each listed vendor sets a schema path and a driver class, then fillDefaults rewrites all
    // four locations from a base name, overwriting any edits.
    if (e.getItem().equals("Oracle"))
    {
      schemaField.setText("database-schemas/oracle.xml");
      driverField.setText("oracle.jdbc.driver.OracleDriver");
      fillDefaults("OracleDS");
    }
    else if (e.getItem().equals("MS SQL Server"))
    {
      schemaField.setText("database-schemas/ms-sql.xml");
      driverField.setText("");
      fillDefaults("SQLServerDS");
    }
    else if (e.getItem().equals("Hypersonic"))
    {
      userNameField.setText("sa");
      schemaField.setText("database-schemas/hypersonic.xml");
      driverField.setText("org.hsql.jdbcDriver");
      fillDefaults("HypersonicDS");
    }
    else if (e.getItem().equals("Postgres"))
    {
      schemaField.setText("database-schemas/postgres.xml");
      driverField.setText("org.postgresql.Driver");
      fillDefaults("PostgresDS");
    }
    else if (e.getItem().equals("Sybase"))
    {
      schemaField.setText("database-schemas/sybase.xml");
      driverField.setText("org.hsql.jdbcDriver");
      fillDefaults("SybaseDS");
    }
    else
    {
      // Other, or any unlisted item, resets the locations to bare jdbc/ defaults and clears schema
      // and driver.
      fillDefaults("");
      schemaField.setText("");
      driverField.setText("");
    }
  }

  public DataSourcePanel2()
  {
    super("Specify DataSource settings", false);

    add(createLabel("description"));
    descriptionArea.setWrapStyleWord(true);
    descriptionArea.setLineWrap(true);
    JScrollPane scrollPane = new JScrollPane(descriptionArea);

    scrollPane.setMinimumSize(descriptionArea.getPreferredSize());
    add(scrollPane);
    descriptionArea.setMinimumSize(descriptionArea.getPreferredSize());

    add(Box.createVerticalStrut(10));

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    {
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new GridLayout(5, 2));

      subPanel.add(createLabel("datasource.vendor"));
      // Items are added before the listener is attached, so the automatic selection of the first
      // item, Other, does not reach itemStateChanged; fillDefaults below supplies the matching
      // defaults instead.
      vendorComboBox.addItem("Other");
      vendorComboBox.addItem("Hypersonic");
      vendorComboBox.addItem("MS SQL Server");
      vendorComboBox.addItem("Oracle");
      vendorComboBox.addItem("Postgres");
      vendorComboBox.addItem("Sybase");

      vendorComboBox.addItemListener(this);
      subPanel.add(vendorComboBox);

      // Runs before any document listener is attached, so these setText calls do not reach
      // syncLocations, which calls getWizard before setViewHost has supplied a host.
      fillDefaults("");

      subPanel.add(createLabel("datasource.ejbLocation"));
      UiUtil.fixFieldHeight(cmtLocationField);

      cmtLocationField.getDocument().addDocumentListener(this);
      subPanel.add(cmtLocationField);

      subPanel.add(createLabel("datasource.location"));
      UiUtil.fixFieldHeight(locationField);
      locationField.getDocument().addDocumentListener(this);
      subPanel.add(locationField);

      subPanel.add(createLabel("datasource.xaLocation"));
      UiUtil.fixFieldHeight(xaLocationField);

      xaLocationField.getDocument().addDocumentListener(this);
      subPanel.add(xaLocationField);

      subPanel.add(createLabel("datasource.pooledLocation"));
      UiUtil.fixFieldHeight(pooledLocationField);

      pooledLocationField.getDocument().addDocumentListener(this);
      subPanel.add(pooledLocationField);

      panel.add(subPanel);
    }
    panel.add(Box.createHorizontalStrut(20));
    {
      JPanel subPanel = new JPanel();
      subPanel.setLayout(new GridLayout(5, 2));

      subPanel.add(createLabel("datasource.driver"));
      UiUtil.fixFieldHeight(driverField);
      driverField.getDocument().addDocumentListener(this);
      subPanel.add(driverField);

      subPanel.add(createLabel("datasource.userName"));
      UiUtil.fixFieldHeight(userNameField);
      subPanel.add(userNameField);

      subPanel.add(createLabel("datasource.password"));
      UiUtil.fixFieldHeight(passwordField);
      subPanel.add(passwordField);

      subPanel.add(createLabel("datasource.url"));
      UiUtil.fixFieldHeight(urlField);
      urlField.getDocument().addDocumentListener(this);
      subPanel.add(urlField);

      subPanel.add(createLabel("datasource.schema"));
      UiUtil.fixFieldHeight(schemaField);
      subPanel.add(schemaField);

      panel.add(subPanel);

    }
    add(panel);

    add(Box.createVerticalStrut(10));

    // The advanced panel starts from the config properties of a data source built on an empty map.
    DataSourceConfig dsConfig = new DataSourceConfig(new
      HashMap());
    advancedPanel = new DataSourcePropertiesPanel(
      dsConfig.getConfigProperties(), true);
    UiUtil.addTitledBorder(advancedPanel, "Advanced Properties");
    add(advancedPanel);
  }

  public ViewComponent getNext()
  {
    ApplicationInteractor interactor = (ApplicationInteractor)
      getWizard().getAttribute("interactor");

    // Advanced properties go in first, so the fixed keys below override any advanced entry with
    // the same name.
    settings.putAll(advancedPanel.getProperties());

    settings.put("location", locationField.getText().trim());
    settings.put("cmtLocation", cmtLocationField.getText().trim());
    settings.put("xaLocation", xaLocationField.getText().trim());
    settings.put("pooledLocation", pooledLocationField.getText().trim());
    settings.put("username", userNameField.getText().trim());
    settings.put("password", new String(passwordField.getPassword()));
    settings.put("connectionDriver", driverField.getText().trim());
    settings.put("url", urlField.getText().trim());
    settings.put("schemaPath", schemaField.getText().trim());
    settings.put("className",
                 "com.dorbevel.sql.DriverManagerDataSource");

    try
    {
      interactor.addDataSource(settings);
    }
    catch (Exception e)
    {
      // A failure is only reported in a dialog; the method returns null whether or not the data
      // source was added.
      JOptionPane.showMessageDialog(null, "Error adding data source:" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
    }
    return null;
  }

  private JLabel createLabel(String key)
  {
    // The label text and tooltip come from the console's resource bundle under key and key plus
    // Tip; a colon is appended to the label.
    JLabel label = new JLabel(ServiceConsole.resources.getString(
      key) + ":");
    label.setToolTipText(ServiceConsole.resources.getString(
      key + "Tip"));
    return label;
  }

  public void removeUpdate(DocumentEvent e)
  {
    syncLocations(e);
  }

  public boolean isComplete()
  {
    // Lengths are checked untrimmed, so spaces alone count as filled, while the trailing-slash
    // test trims first: a bare jdbc/, as fillDefaults gives for Other, is incomplete.
    return cmtLocationField.getText().length() > 0 &&
      urlField.getText().length() > 0 &&
      driverField.getText().length() > 0 &&
      !(cmtLocationField.getText().trim().endsWith("/"));
  }

  private void fillDefaults(String base)
  {
    // For base OracleDS the fields become jdbc/OracleDS, jdbc/OracleDSCore, jdbc/xa/OracleDSXA and
    // jdbc/OracleDSPooled.
    final String prefix = "jdbc/";

    cmtLocationField.setText(prefix + base);
    locationField.setText(prefix + base + "Core");
    xaLocationField.setText(prefix + "xa/" + base + "XA");
    pooledLocationField.setText(prefix + base + "Pooled");
  }

}
