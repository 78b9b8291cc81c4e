/*
 * Swing editor for a web application's descriptor, built in one of two modes that is fixed at
 * construction. In deployment mode it lays out a tabbed pane with General, Sessions, Clustering
 * and Advanced tabs and shows extra runtime options; otherwise it lays the general fields and the
 * advanced row out on the panel itself. The constructor builds the widgets, _gf stores the
 * descriptor and copies its values into them, and the panel's own item and focus listeners write
 * edits back to that stored descriptor. _gf must run before any edit event, because the listener
 * branches dereference archive.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._lc;
import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class WebAppPanel extends DescribablePanel
  implements ItemListener, FocusListener
{
  /**
   * Fixed mode chosen at construction; it decides the layout, which fields can be edited and which
   * values _gf loads.
   */
  private boolean deployment;

  /**
   * Set by _gf; the listener branches read from and write to it, so it stays null until _gf has
   * run.
   */
  private HttpApplicationDescriptor archive;

  private JCheckBox distributableCheckBox;

  private JTextField sessionTimeoutTextField;

  //-- options only editable in deployment mode
  private JCheckBox developmentCheckBox;

  /**
   * These runtime controls are created in both modes, but they are only laid out and given
   * listeners when deployment is true.
   */
  private JCheckBox autoReloadJSPBeansBox;
  private JCheckBox autoReloadJSPPagesBox;
  private JCheckBox allowDirectoryBrowsingBox;

  private JTextField defaultCharsetTextField;
  private JTextField persistencePathTextField;
  private JComboBox servletWebDirComboBox;
  private JTextField temporaryDirectoryTextField;
  private JTextField defaultBufferSizeField;
  private JTextField jspTimeoutField;

  private JTabbedPane tabbedPane;


  //-- panels
  private JPanel advancedPanel;
  private JPanel advancedLeftPanel;
  private JPanel advancedRightPanel;

  /**
   * Created only in deployment mode, so these two stay null otherwise, and _gf checks for that.
   */
  private SessionTrackingConfigurationPanel
    sessionTrackingConfigurationPanel;

  private WebAppClusteringConfigurationPanel
    webAppClusteringConfigurationPanel;


  /**
   * Both are created in buildPanel, which the constructor always calls, so _gf uses them without a
   * null check.
   */
  private ContextParamTableModel contextParamTableModel;

  private WebAppAuthorizationPanel authPanel;


  public WebAppPanel(boolean deployment)
  {
    super("Display name", null, "Description", deployment, !deployment);
    this.deployment = deployment;

    distributableCheckBox = new JCheckBox("Distributable");
    sessionTimeoutTextField = new JTextField();

    developmentCheckBox = new JCheckBox("Development");
    autoReloadJSPBeansBox = new JCheckBox("Auto-reload JSP beans");
    autoReloadJSPPagesBox = new JCheckBox("Auto-reload JSP pages");
    allowDirectoryBrowsingBox = new JCheckBox("Allow directory browsing");
    defaultCharsetTextField = new JTextField();
    persistencePathTextField = new JTextField();
    servletWebDirComboBox = new JComboBox(new String[] { "/servlet", "[NONE]" });
    temporaryDirectoryTextField = new JTextField();
    defaultBufferSizeField = new JTextField();
    jspTimeoutField = new JTextField();

    _lc._cr(defaultBufferSizeField);
    _lc._cr(defaultCharsetTextField);
    _lc._cr(jspTimeoutField);
    _lc._cr(persistencePathTextField);
    _lc._cr(temporaryDirectoryTextField);

    advancedPanel = new JPanel();
    advancedLeftPanel = new JPanel();
    advancedRightPanel = new JPanel();

    advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
    advancedLeftPanel.setLayout(new BoxLayout(advancedLeftPanel, BoxLayout.Y_AXIS));
    advancedRightPanel.setLayout(new BoxLayout(advancedRightPanel, BoxLayout.Y_AXIS));

    advancedPanel.add(advancedLeftPanel);
    advancedPanel.add(advancedRightPanel);

    // Outside deployment mode the fields go straight onto this panel; buildPanel fills the
    // advanced columns only in deployment mode.
    if (!deployment)
    {
      buildPanel(this, deployment);
      add(advancedPanel);
    }
    else
    {
      // Deployment mode puts the general fields in the first tab, followed by the session,
      // clustering and advanced tabs in that order.
      tabbedPane = new JTabbedPane();
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      buildPanel(panel, deployment);
      sessionTrackingConfigurationPanel = new SessionTrackingConfigurationPanel();
      tabbedPane.add("General", panel);
      tabbedPane.add("Sessions", sessionTrackingConfigurationPanel);
      JComponent advancedContainer = new JPanel();
      advancedContainer.setLayout(new BoxLayout(advancedContainer, BoxLayout.Y_AXIS));
      advancedContainer.add(advancedPanel);
      webAppClusteringConfigurationPanel = new WebAppClusteringConfigurationPanel();
      tabbedPane.add("Clustering", webAppClusteringConfigurationPanel);
      tabbedPane.add("Advanced", advancedContainer);
      add(tabbedPane);
    }

  }

  public void _gf(HttpApplicationDescriptor a)
  {
    archive = a;
    // The descriptor is stored before any widget is set, because setSelected on a listened check
    // box can fire itemStateChanged, which writes to archive.
    super._gt(archive);
    if (sessionTrackingConfigurationPanel != null)
      sessionTrackingConfigurationPanel._gf(a);

    if (webAppClusteringConfigurationPanel != null)
      webAppClusteringConfigurationPanel._gf(a);

    distributableCheckBox.setSelected(archive._hm());

    // Integer division turns the stored value into whole minutes, so 90 shows as 1 and 3600 shows
    // as 60.
    sessionTimeoutTextField.setText(
              String.valueOf(archive._hn() / 60));

    // Runtime options are loaded only in deployment mode, which matches where buildPanel shows
    // them.
    if (deployment)
    {
      allowDirectoryBrowsingBox.setSelected(archive._ho());
      developmentCheckBox.setSelected(archive._hp());

      autoReloadJSPBeansBox.setSelected(
                  archive._hq());
      autoReloadJSPPagesBox.setSelected(
                  archive._hr());
      defaultCharsetTextField.setText(archive._hs());
      persistencePathTextField.setText(archive._ht());
      temporaryDirectoryTextField.setText(archive._hu());

      defaultBufferSizeField.setText(String.valueOf(archive._hv()));

      // A zero or negative timeout is displayed as the word Never, and focusLost maps that word
      // back to 0.
      jspTimeoutField.setText(archive._hw() <= 0 ? "Never" : String.valueOf(archive._hw()));

    }

    contextParamTableModel._gf(a);
    authPanel._gf(a);
  }



  private void buildPanel(JPanel panel, boolean deployment)
  {
    if (deployment)
    {
      // In deployment mode the distributable flag and the session timeout are shown but cannot be
      // changed.
      distributableCheckBox.setEnabled(false);

      sessionTimeoutTextField.setEditable(false);
      sessionTimeoutTextField.setEnabled(false);
    }

    // Registered in both modes; focusLost rewrites this field from the descriptor each time it
    // fires.
    sessionTimeoutTextField.addFocusListener(this);

    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

    JPanel left = new JPanel();
    left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

    JPanel right = new JPanel();
    right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

    right.add(new JLabel("Context parameters"));

    // context params
    contextParamTableModel = new ContextParamTableModel(archive, deployment);
    // The table model gets its descriptor again through _gf once one has been set.
    JTable table = new JTable(contextParamTableModel);

    JComponent scrollPane = new JScrollPane(table);
    // A very tall preferred height lets the table take the spare vertical room in the Y-axis box,
    // and the filler below does the same in the left column.
    scrollPane.setPreferredSize(new Dimension(10, 10000));
    right.add(scrollPane);

    // authorization
    authPanel = new WebAppAuthorizationPanel(deployment);
    authPanel.setBorder(BorderFactory.createTitledBorder("Authorization"));
    left.add(authPanel);

    JComponent filler = new JPanel();
    filler.setPreferredSize(new Dimension(10, 10000));
    left.add(filler);

    right.add(distributableCheckBox);
    // The listener is added in both modes, but in deployment mode the box is disabled, so the user
    // cannot toggle it.
    distributableCheckBox.addItemListener(this);

    right.add(new JLabel("Session timeout (minutes)"));
    right.add(sessionTimeoutTextField);

    p.add(left);
    p.add(right);

    // Only in deployment mode do the runtime options get listeners and places in the layout, with
    // the buffer, timeout, persistence and temporary fields split across the two advanced columns.
    if (deployment)
    {
      developmentCheckBox.addItemListener(this);
      autoReloadJSPBeansBox.addItemListener(this);
      autoReloadJSPPagesBox.addItemListener(this);

      allowDirectoryBrowsingBox.addItemListener(this);

      left.add(developmentCheckBox);
      left.add(allowDirectoryBrowsingBox);
      left.add(autoReloadJSPPagesBox);
      left.add(autoReloadJSPBeansBox);

      defaultCharsetTextField.addFocusListener(this);
      persistencePathTextField.addFocusListener(this);
      temporaryDirectoryTextField.addFocusListener(this);

      defaultBufferSizeField.addFocusListener(this);
      jspTimeoutField.addFocusListener(this);

      right.add(new JLabel("Default charset"));
      right.add(defaultCharsetTextField);

      advancedLeftPanel.add(new JLabel("Default buffersize"));
      advancedLeftPanel.add(defaultBufferSizeField);

      advancedLeftPanel.add(new JLabel("JSP Page cache timeout"));
      advancedLeftPanel.add(jspTimeoutField);

      advancedRightPanel.add(new JLabel("Persistence file"));
      advancedRightPanel.add(persistencePathTextField);

      advancedRightPanel.add(new JLabel("Temporary files directory"));
      advancedRightPanel.add(temporaryDirectoryTextField);

    }

    panel.add(p);
  }

  //-- ItemListener

  public void itemStateChanged(ItemEvent e)
  {
    Object src = e.getSource();

    // Events are dispatched by source identity: each check box copies its new state straight into
    // the descriptor, and unknown sources are ignored.
    if (src == distributableCheckBox)
      archive._hx(distributableCheckBox.isSelected());
    else if (src == allowDirectoryBrowsingBox)
      archive._hy(allowDirectoryBrowsingBox.isSelected());

    else if (src == developmentCheckBox)
      archive._hz(developmentCheckBox.isSelected());
    else if (src == autoReloadJSPBeansBox)
      archive._ia(autoReloadJSPBeansBox.isSelected());

    else if (src == autoReloadJSPPagesBox)
      archive._ib(autoReloadJSPPagesBox.isSelected());

  }

  /**
   * Each numeric field is parsed and then rewritten from the descriptor, each text field is
   * trimmed and stored, and any other source is passed to the superclass handler.
   */
  public void focusLost(FocusEvent e)
  {
    Object src = e.getSource();

    if (src == sessionTimeoutTextField)
    {
      try
      {
        // The minutes typed are stored multiplied by 60, so 5 becomes 300; text that is not an
        // integer throws, and the descriptor is left unchanged.
        archive._ic(Integer.parseInt(sessionTimeoutTextField.getText()) * 60);
      }
      catch (NumberFormatException nfe)
      {
      }

      // Rewriting from the descriptor normalises the field: valid input shows back as the minutes
      // typed, while input such as abc reverts to the stored value.
      sessionTimeoutTextField.setText(
                  String.valueOf(archive._hn() / 60));
    }

    else if (src == defaultCharsetTextField)
    {
      String charset = defaultCharsetTextField.getText().trim();
      // Blank or whitespace-only text is stored as null rather than as an empty string, and the
      // next two branches follow the same rule.
      archive._id(charset.length() == 0 ? null : charset);
    }
    else if (src == persistencePathTextField)
    {
      String persistenceFile = persistencePathTextField.getText().trim();
      archive._ie(persistenceFile.length() == 0 ? null : persistenceFile);
    }
    else if (src == temporaryDirectoryTextField)
    {
      String dirname = temporaryDirectoryTextField.getText().trim();
      archive._if(dirname.length() == 0 ? null : dirname);
    }
    else if (src == jspTimeoutField)
    {
      try
      {
        // Never in any letter case maps to 0; otherwise the trimmed text must parse as an integer,
        // so a negative value is also accepted and later shown as Never.
        archive._ig(jspTimeoutField.getText().trim().equalsIgnoreCase("Never") ? 0 : Integer.parseInt(jspTimeoutField.getText().trim()));
      }
      catch (NumberFormatException nfe) {}

      jspTimeoutField.setText(archive._hw() <= 0 ? "Never" : String.valueOf(archive._hw()));
    }
    else if (src == defaultBufferSizeField)
    {
      try
      {
        archive._ih(Integer.parseInt(defaultBufferSizeField.getText().trim()));
      }
      catch (NumberFormatException nfe) {}

      // As with the other numeric fields, the text is reset from the descriptor, so unparseable
      // input is replaced by the current buffer size.
      defaultBufferSizeField.setText(String.valueOf(archive._hv()));
    }
    else
      super.focusLost(e);
  }


}
