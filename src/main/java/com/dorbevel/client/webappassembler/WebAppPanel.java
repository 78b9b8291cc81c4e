/*
 * Swing editor panel that shows a web application descriptor and writes user edits straight back
 * into it. The constructor creates the widgets. It lays them out flat in assembly mode, or in
 * General, Sessions, Clustering and Advanced tabs in deployment mode. loadArchive then fills the
 * widgets from a descriptor. Checkbox changes reach the descriptor at once through
 * itemStateChanged, while text fields are committed in focusLost, where bad numbers are reverted
 * to the stored value. loadArchive must run before any edit, since both listeners write to the
 * archive field it sets.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ComponentUtils;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class WebAppPanel
  extends DescribablePanel
  implements ItemListener, FocusListener
{
  /**
   * Set in the constructor after initComponents; it decides which widgets get listeners and
   * whether loadArchive fills the advanced fields.
   */
  private boolean deployment;
  
  /**
   * Descriptor that every listener writes to; null until loadArchive runs.
   */
  private HttpApplicationDescriptor archive;
  
  private JCheckBox distributableCheckBox;
  
  private JTextField sessionTimeoutTextField;
  
  private JCheckBox developmentCheckBox;
  
  private JCheckBox autoReloadJSPBeansBox;
  
  private JCheckBox autoReloadJSPPagesBox;
  
  private JCheckBox allowDirectoryBrowsingBox;
  
  private JTextField defaultCharsetTextField;
  
  private JTextField persistencePathTextField;
  
  private JComboBox servletWebDirComboBox;
  
  private JTextField temporaryDirectoryTextField;
  
  private JTextField defaultBufferSizeField;
  
  private JTextField jspTimeoutField;
  
  /**
   * Created only in deployment mode.
   */
  private JTabbedPane tabbedPane;
  
  private JPanel advancedPanel;
  
  private JPanel advancedLeftPanel;
  
  private JPanel advancedRightPanel;
  
  /**
   * Created only in deployment mode, which is why loadArchive null-checks it.
   */
  private SessionTrackingConfigurationPanel sessionTrackingConfigurationPanel;
  
  /**
   * Created only in deployment mode, which is why loadArchive null-checks it.
   */
  private WebAppClusteringConfigurationPanel webAppClusteringConfigurationPanel;
  
  /**
   * Created in buildPanels with the archive field as it is at that moment; loadArchive hands it
   * the real descriptor later.
   */
  private ContextParamTableModel contextParamTableModel;
  
  private WebAppAuthorizationPanel authPanel;
  
  /**
   * Stores the descriptor before touching any widget: setSelected on a checkbox whose state
   * changes fires itemStateChanged, which writes to this.archive, so the new descriptor must
   * already be in place.
   */
  public void loadArchive(HttpApplicationDescriptor archive) {
    this.archive = archive;
    super.setDescribable(archive);
    if (this.sessionTrackingConfigurationPanel != null) {
      this.sessionTrackingConfigurationPanel.loadArchive(archive);
    }
    if (this.webAppClusteringConfigurationPanel != null) {
      this.webAppClusteringConfigurationPanel.setArchive(archive);
    }
    this.distributableCheckBox.setSelected(archive.isEnabled());
    // Shown in minutes using integer division by 60, so 1800 displays as 30 and 90 displays as 1.
    this.sessionTimeoutTextField.setText(String.valueOf(archive.getMaxPostSize() / 60));
    // The advanced widgets are only wired and laid out in deployment mode, so they are filled only
    // then.
    if (this.deployment) {
      this.allowDirectoryBrowsingBox.setSelected(archive.isSsl());
      this.developmentCheckBox.setSelected(archive.isReloadable());
      this.autoReloadJSPBeansBox.setSelected(archive.isDirectoryListing());
      this.autoReloadJSPPagesBox.setSelected(archive.isCompressed());
      this.defaultCharsetTextField.setText(archive.getContextPath());
      this.persistencePathTextField.setText(archive.getPersistenceURLPath());
      this.temporaryDirectoryTextField.setText(archive.getTemporaryDirectoryString());
      this.defaultBufferSizeField.setText(String.valueOf(archive.getWeight()));
      // Any value of zero or below is shown as "Never", which focusLost turns back into 0.
      this.jspTimeoutField.setText((archive.getPriority() <= 0) ? "Never" : String.valueOf(archive.getPriority()));
    } 
    this.contextParamTableModel.setApplication(archive);
    this.authPanel.setArchive(archive);
  }
  
  /**
   * Lays out the two-column General content into panel and registers this object as listener on
   * the widgets it places. In deployment mode it also fills the advanced sub-panels that the
   * constructor created.
   */
  private final void buildPanels(JPanel panel, boolean deployment) {
    // At deployment the distributable flag and the session timeout are read-only.
    if (deployment) {
      this.distributableCheckBox.setEnabled(false);
      this.sessionTimeoutTextField.setEditable(false);
      this.sessionTimeoutTextField.setEnabled(false);
    } 
    this.sessionTimeoutTextField.addFocusListener(this);
    JPanel columnsPanel = new JPanel();
    columnsPanel.setLayout(new BoxLayout(columnsPanel, BoxLayout.X_AXIS));
    JPanel leftColumn = new JPanel();
    leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
    JPanel rightColumn = new JPanel();
    rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
    rightColumn.add(new JLabel("Context parameters"));
    this.contextParamTableModel = new ContextParamTableModel(this.archive, deployment);
    JScrollPane jScrollPane = new JScrollPane(new JTable(this.contextParamTableModel));
    // A very large preferred height lets the vertical BoxLayout give the table the spare height of
    // the right column; the filler below does the same for the left column.
    jScrollPane.setPreferredSize(new Dimension(10, 10000));
    rightColumn.add(jScrollPane);
    this.authPanel = new WebAppAuthorizationPanel(deployment);
    this.authPanel.setBorder(BorderFactory.createTitledBorder("Authorization"));
    leftColumn.add(this.authPanel);
    JPanel filler = new JPanel();
    filler.setPreferredSize(new Dimension(10, 10000));
    leftColumn.add(filler);
    rightColumn.add(this.distributableCheckBox);
    this.distributableCheckBox.addItemListener(this);
    rightColumn.add(new JLabel("Session timeout (minutes)"));
    rightColumn.add(this.sessionTimeoutTextField);
    columnsPanel.add(leftColumn);
    columnsPanel.add(rightColumn);
    // Only deployment mode registers listeners on, and shows, the development, reload, browsing
    // and advanced text widgets; otherwise they stay unattached and never reach the archive.
    if (deployment) {
      this.developmentCheckBox.addItemListener(this);
      this.autoReloadJSPBeansBox.addItemListener(this);
      this.autoReloadJSPPagesBox.addItemListener(this);
      this.allowDirectoryBrowsingBox.addItemListener(this);
      leftColumn.add(this.developmentCheckBox);
      leftColumn.add(this.allowDirectoryBrowsingBox);
      leftColumn.add(this.autoReloadJSPPagesBox);
      leftColumn.add(this.autoReloadJSPBeansBox);
      this.defaultCharsetTextField.addFocusListener(this);
      this.persistencePathTextField.addFocusListener(this);
      this.temporaryDirectoryTextField.addFocusListener(this);
      this.defaultBufferSizeField.addFocusListener(this);
      this.jspTimeoutField.addFocusListener(this);
      rightColumn.add(new JLabel("Default charset"));
      rightColumn.add(this.defaultCharsetTextField);
      this.advancedLeftPanel.add(new JLabel("Default buffersize"));
      this.advancedLeftPanel.add(this.defaultBufferSizeField);
      this.advancedLeftPanel.add(new JLabel("JSP Page cache timeout"));
      this.advancedLeftPanel.add(this.jspTimeoutField);
      this.advancedRightPanel.add(new JLabel("Persistence file"));
      this.advancedRightPanel.add(this.persistencePathTextField);
      this.advancedRightPanel.add(new JLabel("Temporary files directory"));
      this.advancedRightPanel.add(this.temporaryDirectoryTextField);
    } 
    panel.add(columnsPanel);
  }
  
  /**
   * Copies a checkbox's new state into the matching setter on the archive; events from any other
   * source are ignored.
   */
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    if (source == this.distributableCheckBox) {
      this.archive.setClustered(this.distributableCheckBox.isSelected());
    } else if (source == this.allowDirectoryBrowsingBox) {
      this.archive.setDirectoryBrowsingAllowed(this.allowDirectoryBrowsingBox.isSelected());
    } else if (source == this.developmentCheckBox) {
      this.archive.setDevelopment(this.developmentCheckBox.isSelected());
    } else if (source == this.autoReloadJSPBeansBox) {
      this.archive.setAutoReloadBeans(this.autoReloadJSPBeansBox.isSelected());
    } else if (source == this.autoReloadJSPPagesBox) {
      this.archive.setAutoReloadDynamicPages(this.autoReloadJSPPagesBox.isSelected());
    } 
  }
  
  /**
   * Commits a text field to the archive when it loses focus. Numeric fields swallow a parse
   * failure and then rewrite the field from the archive, so invalid text such as "abc" is replaced
   * by the stored value instead of staying on screen.
   */
  public void focusLost(FocusEvent e) {
    Object source = e.getSource();
    if (source == this.sessionTimeoutTextField) {
      try {
        // Text is trimmed, parsed as minutes and multiplied by 60, so " 30 " is passed on as 1800.
        this.archive.setSessionTimeout(Integer.parseInt(this.sessionTimeoutTextField.getText().trim()) * 60);
      } catch (NumberFormatException numberFormatException) {}
      this.sessionTimeoutTextField.setText(String.valueOf(this.archive.getMaxPostSize() / 60));
    } else if (source == this.defaultCharsetTextField) {
      String text = this.defaultCharsetTextField.getText().trim();
      // Blank or all-space text is stored as null rather than as an empty string; the persistence
      // path and temporary directory below follow the same rule.
      this.archive.setDefaultCharSet((text.length() == 0) ? null : text);
    } else if (source == this.persistencePathTextField) {
      String text = this.persistencePathTextField.getText().trim();
      this.archive.setPersistenceURLPath((text.length() == 0) ? null : text);
    } else if (source == this.temporaryDirectoryTextField) {
      String text = this.temporaryDirectoryTextField.getText().trim();
      this.archive.setTemporaryDirectoryString((text.length() == 0) ? null : text);
    } else if (source == this.jspTimeoutField) {
      try {
        int timeout = 0;
        // A case-insensitive "Never" maps to 0; any other text must parse as an integer.
        if (!this.jspTimeoutField.getText().trim().equalsIgnoreCase("Never")) {
          timeout = Integer.parseInt(this.jspTimeoutField.getText().trim());
        }
        this.archive.setJspTimeout(timeout);
      } catch (NumberFormatException numberFormatException) {}
      this.jspTimeoutField.setText((this.archive.getPriority() <= 0) ? "Never" : String.valueOf(this.archive.getPriority()));
    } else if (source == this.defaultBufferSizeField) {
      try {
        this.archive.setDefaultBufferSize(Integer.parseInt(this.defaultBufferSizeField.getText().trim()));
      } catch (NumberFormatException numberFormatException) {}
      this.defaultBufferSizeField.setText(String.valueOf(this.archive.getWeight()));
    } else {
      // Other sources are fields owned by DescribablePanel, so they go to its handler.
      super.focusLost(e);
    } 
  }
  
  /**
   * Only creates the widgets; layout and listeners are added later by the constructor and
   * buildPanels.
   */
  private final void initComponents() {
    this
      .distributableCheckBox = new JCheckBox("Distributable");
    this.sessionTimeoutTextField = new JTextField();
    this.developmentCheckBox = new JCheckBox("Development");
    this.autoReloadJSPBeansBox = new JCheckBox("Auto-reload JSP beans");
    this.autoReloadJSPPagesBox = new JCheckBox("Auto-reload JSP pages");
    this.allowDirectoryBrowsingBox = new JCheckBox("Allow directory browsing");
    this.defaultCharsetTextField = new JTextField();
    this.persistencePathTextField = new JTextField();
    this.servletWebDirComboBox = new JComboBox<>(new String[] { "/servlet", "[NONE]" });
    this.temporaryDirectoryTextField = new JTextField();
    this.defaultBufferSizeField = new JTextField();
    this.jspTimeoutField = new JTextField();
    this.advancedPanel = new JPanel();
    this.advancedLeftPanel = new JPanel();
    this.advancedRightPanel = new JPanel();
  }
  
  /**
   * The argument selects deployment mode. initComponents must run before anything touches the
   * widgets.
   */
  public WebAppPanel(boolean deployment) {
    // Passes the deployment flag and its negation to the superclass, which builds the display name
    // and description fields.
    super("Display name", null, "Description", deployment, !deployment);
    initComponents();
    this.deployment = deployment;
    ComponentUtils.limitHeight(this.defaultBufferSizeField);
    ComponentUtils.limitHeight(this.defaultCharsetTextField);
    ComponentUtils.limitHeight(this.jspTimeoutField);
    ComponentUtils.limitHeight(this.persistencePathTextField);
    ComponentUtils.limitHeight(this.temporaryDirectoryTextField);
    this.advancedPanel.setLayout(new BoxLayout(this.advancedPanel, BoxLayout.X_AXIS));
    this.advancedLeftPanel.setLayout(new BoxLayout(this.advancedLeftPanel, BoxLayout.Y_AXIS));
    this.advancedRightPanel.setLayout(new BoxLayout(this.advancedRightPanel, BoxLayout.Y_AXIS));
    this.advancedPanel.add(this.advancedLeftPanel);
    this.advancedPanel.add(this.advancedRightPanel);
    // Assembly mode places everything directly on this panel with the advanced panel below. Its
    // sub-panels stay empty here because buildPanels fills them only in deployment mode.
    if (!deployment) {
      buildPanels(this, deployment);
      add(this.advancedPanel);
    } else {
      // Deployment mode splits the editor into General, Sessions, Clustering and Advanced tabs, in
      // that order.
      this.tabbedPane = new JTabbedPane();
      JPanel generalPanel = new JPanel();
      generalPanel.setLayout(new BoxLayout(generalPanel, BoxLayout.Y_AXIS));
      buildPanels(generalPanel, deployment);
      this.sessionTrackingConfigurationPanel = new SessionTrackingConfigurationPanel();
      this.tabbedPane.add("General", generalPanel);
      this.tabbedPane.add("Sessions", this.sessionTrackingConfigurationPanel);
      JPanel advancedTab = new JPanel();
      advancedTab.setLayout(new BoxLayout(advancedTab, BoxLayout.Y_AXIS));
      advancedTab.add(this.advancedPanel);
      this.webAppClusteringConfigurationPanel = new WebAppClusteringConfigurationPanel();
      this.tabbedPane.add("Clustering", this.webAppClusteringConfigurationPanel);
      this.tabbedPane.add("Advanced", advancedTab);
      add(this.tabbedPane);
    } 
  }
}
