/*
 * Form for the general settings of a WebAppConfig2, built on ItemEditorPanel, which supplies the
 * display name and description fields. The constructor lays out the widgets once. In editable mode
 * the basic form and the advanced panel go directly onto this panel; in read-only mode they are
 * spread over General, Sessions, Clustering and Advanced tabs. loadWebApp copies values from a
 * config into the widgets and keeps that config. Edits flow back through itemStateChanged for
 * checkboxes and focusLost for text fields, both writing straight into the stored config, so
 * loadWebApp must be called before the user can change anything.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.ContextParamTableModel;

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

public class WebAppGeneralPanel 
extends ItemEditorPanel
implements ItemListener, FocusListener
{
  /**
   * Decides in loadWebApp whether the extra checkboxes and fields are filled from the config.
   */
  private boolean readOnly;
  
  private WebAppConfig2  webAppConfig;
  private JCheckBox     distributableBox   = new JCheckBox("Distributable"),
                        developmentBox     = new JCheckBox("Development"),
                        autoReloadPagesBox = new JCheckBox("Auto-reload JSP pages"),
                        autoReloadBeansBox = new JCheckBox("Auto-reload JSP beans"),
                        directoryBrowsingBox
                                           = new JCheckBox("Allow directory browsing");
  private JTextField    sessionTimeoutField= new JTextField(),
                        defaultCharsetField= new JTextField(),
                        persistenceFileField = new JTextField(),
                        tempDirField       = new JTextField(),
                        defaultBufferSizeField = new JTextField(),
                        jspCacheTimeoutField = new JTextField();
  private JComboBox     servletPathBox= new JComboBox(new String[] {
                        "/servlet","[NONE]"});
  private JTabbedPane   tabbedPane;
  private JPanel        advancedPanel = new JPanel(),
                        jspPanel      = new JPanel(),
                        storagePanel  = new JPanel();
  private CookieConfigPanel sessionsPanel;
  private ClusterConfigPanel clusteringPanel;
  private ContextParamTableModel contextParamModel;
  private AuthConfigPanel       authorizationPanel;
  
  /**
   * Builds the General form into panel and creates contextParamModel and authorizationPanel, which
   * loadWebApp later uses, so it must run before loadWebApp. At this point webAppConfig is still
   * null when passed to the context-parameter model; loadWebApp supplies the real config through
   * setConfig.
   */
  private void layoutPanel(JPanel panel,boolean readOnly)
  {
    if( readOnly )
    {
      distributableBox.setEnabled(false);
      sessionTimeoutField.setEditable(false);
      sessionTimeoutField.setEnabled(false);
    }
    sessionTimeoutField.addFocusListener(this);
    
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
      JPanel left = new JPanel();
      left.setLayout(new BoxLayout(left,BoxLayout.Y_AXIS));
      
      JPanel right = new JPanel();
      right.setLayout(new BoxLayout(right,BoxLayout.Y_AXIS));
        // here starts the right-down panel

        JLabel label = new JLabel("Context parameters");
      right.add(label);
      contextParamModel = new ContextParamTableModel(webAppConfig, readOnly);
        JTable singleton = new JTable(contextParamModel);
        JScrollPane scrollPane = new JScrollPane(singleton);
        // The oversized preferred heights make the table and the filler panel take up spare
        // vertical space in their BoxLayout columns.
        scrollPane.setPreferredSize(new Dimension(10,10000));
      right.add(scrollPane);
       
      authorizationPanel = new AuthConfigPanel(readOnly);
      authorizationPanel.setBorder(BorderFactory.createTitledBorder("Authorization"));
      left.add(authorizationPanel);

      JPanel dummy = new JPanel();
      dummy.setPreferredSize(new Dimension(10,10000));
      left.add(dummy);
      
      right.add(distributableBox);
      distributableBox.addItemListener(this);
      label = new JLabel("Session timeout (minutes)");
      right.add(label);
      right.add(sessionTimeoutField);
      
      
      row.add(left);
      row.add(right);

      // The development, browsing and reload checkboxes, and the charset, buffer, cache and
      // storage fields, get listeners and a place in the layout only when readOnly is true;
      // otherwise they are added to no panel.
      if( readOnly )
      {
        developmentBox.addItemListener(this);
        autoReloadBeansBox.addItemListener(this);
        autoReloadPagesBox.addItemListener(this);
        directoryBrowsingBox.addItemListener(this);

        left.add(developmentBox);
        left.add(directoryBrowsingBox);
        left.add(autoReloadPagesBox);
        left.add(autoReloadBeansBox);

        defaultCharsetField.addFocusListener(this);
        persistenceFileField.addFocusListener(this);
        tempDirField.addFocusListener(this);
        defaultBufferSizeField.addFocusListener(this);
        jspCacheTimeoutField.addFocusListener(this);
      
        right.add(label = new JLabel("Default charset"));
        right.add(defaultCharsetField);
        // These rows go into jspPanel and storagePanel, which the constructor has already placed
        // inside advancedPanel.
        jspPanel.add(label = new JLabel("Default buffersize"));
        jspPanel.add(defaultBufferSizeField);
        jspPanel.add(label = new JLabel("JSP Page cache timeout"));
        jspPanel.add(jspCacheTimeoutField);
        storagePanel.add(label = new JLabel("Persistence file"));
        storagePanel.add(persistenceFileField);
        storagePanel.add(label = new JLabel("Temporary files directory"));
        storagePanel.add(tempDirField);
      }
    
    panel.add(row);
  }
  
  public WebAppGeneralPanel(boolean readOnly)
  {
    super("Display name",null,"Description",readOnly,(!readOnly) );
    
    this.readOnly = readOnly;
    UiUtil.fixFieldHeight(defaultBufferSizeField);
    UiUtil.fixFieldHeight(defaultCharsetField);
    UiUtil.fixFieldHeight(jspCacheTimeoutField);
    UiUtil.fixFieldHeight(persistenceFileField);
    UiUtil.fixFieldHeight(tempDirField);
    
    // advancedPanel shows the JSP and storage columns side by side.
    advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
    jspPanel.setLayout(new BoxLayout(jspPanel, BoxLayout.Y_AXIS));
    storagePanel.setLayout(new BoxLayout(storagePanel, BoxLayout.Y_AXIS));
    advancedPanel.add(jspPanel);
    advancedPanel.add(storagePanel);
    
    if( !readOnly )
    {
      layoutPanel(this, readOnly);
      add(advancedPanel);
    }
    else
    {
      // sessionsPanel and clusteringPanel are created only in this branch and stay null in
      // editable mode, which loadWebApp checks before using them.
      tabbedPane = new JTabbedPane();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
          layoutPanel(panel, readOnly);
        sessionsPanel = new CookieConfigPanel();
      tabbedPane.add("General",panel);
      tabbedPane.add("Sessions",sessionsPanel);
      
        // The Advanced tab wraps advancedPanel in its own vertical panel.
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
          panel.add(advancedPanel);
      tabbedPane.add("Clustering",clusteringPanel = new ClusterConfigPanel());
      tabbedPane.add("Advanced", panel);
      add(tabbedPane);
    }
  }
  
  /**
   * Each of the five checkboxes writes its own flag to webAppConfig as soon as it changes, so no
   * separate save step is needed here. Events from any other source are ignored.
   */
  public void itemStateChanged(ItemEvent e)
  {
    Object source = e.getSource();
    
    if(source==distributableBox)
    {
      webAppConfig.setClusterEnabled(distributableBox.isSelected());
    }
    else if(source==directoryBrowsingBox)
    {
      webAppConfig.setDirectoryBrowsing(directoryBrowsingBox.isSelected());
    }
    else if(source==developmentBox)
    {
      webAppConfig.setDevelopment(developmentBox.isSelected());
    }
    else if(source==autoReloadBeansBox)
    {
      webAppConfig.setAutoreloadJspBeans(autoReloadBeansBox.isSelected());
    }
    else if(source==autoReloadPagesBox)
    {
      webAppConfig.setAutoreloadJspPages(autoReloadPagesBox.isSelected());
    }
  }
  
  public void loadWebApp(WebAppConfig2 config)
  {
    webAppConfig=config;
  
    // Hands config to ItemEditorPanel for the name and description fields.
    super.setModel(config);
    
    if( sessionsPanel != null )
      sessionsPanel.setConfig(config);
    if( clusteringPanel != null )
      clusteringPanel.setConfig(config);
    
    distributableBox.setSelected(config.isEnabled());
    // The stored value is divided by 60 for display in minutes, so 1800 shows as 30.
    sessionTimeoutField.setText(String.valueOf(config.getBacklog()/60));
    
    if( readOnly )
    {
      directoryBrowsingBox.setSelected(config.isAutoReload());
      developmentBox.setSelected(config.isJspEnabled());
      autoReloadBeansBox.setSelected(config.isReloadable());
      autoReloadPagesBox.setSelected(config.isDebugEnabled());

      defaultCharsetField.setText(config.getRealmName());
      persistenceFileField.setText(config.getPersistencePath());
      tempDirField.setText(config.getTemporaryDirectory());
      defaultBufferSizeField.setText(String.valueOf(config.getSessionTimeout()));
      // A cache timeout of zero or less is shown as Never.
      jspCacheTimeoutField.setText(config.getMaxConnections()>0
                                   ? String.valueOf(config.getMaxConnections())
                                   : "Never");
    }
    contextParamModel.setConfig(config);
    authorizationPanel.setConfig(config);
  }

  public void focusLost(FocusEvent fe)
  {
    Object source = fe.getSource();
    if( source == sessionTimeoutField )
    {
      try
      {
        // The entered minutes are multiplied by 60 before storing, so 30 becomes 1800. Unparsable
        // text is ignored, and the line below rewrites the field from the config, replacing what
        // was typed.
        webAppConfig.setSessionTimeout(Integer.parseInt( sessionTimeoutField.getText())*60);
      }
      catch( NumberFormatException nfe )
      {
        ;
      }
      sessionTimeoutField.setText(String.valueOf(webAppConfig.getBacklog()/60));
    }
    else if( source == defaultCharsetField )
    {
      String s = defaultCharsetField.getText().trim();
      
      // Blank or whitespace-only input clears the setting by passing null; the same rule applies
      // to the two path fields below.
      webAppConfig.setDefaultCharset( s.length()==0? null : s );
    }
    else if( source == persistenceFileField )
    {
      String s = persistenceFileField.getText().trim();
      
      webAppConfig.setPersistencePath( s.length()==0? null : s );
    }
    else if( source == tempDirField )
    {
      String s = tempDirField.getText().trim();
      
      webAppConfig.setTemporaryDirectory( s.length()==0? null : s);
    }
    else if( source == jspCacheTimeoutField )
    {
      try
      {
        // Never, in any letter case, is stored as 0, the value loadWebApp shows as Never. Any
        // other text must parse as an integer or the edit is dropped.
        webAppConfig.setJspTimeout(
          jspCacheTimeoutField.getText().trim().equalsIgnoreCase("Never")
          ? 0
          : Integer.parseInt(jspCacheTimeoutField.getText().trim()) );
      }
      catch(NumberFormatException nfe )
      {
        ;
      }
      // The field is rewritten from the config after each edit, so rejected text is replaced by
      // the stored value.
      jspCacheTimeoutField.setText(webAppConfig.getMaxConnections()>0
                                   ? String.valueOf(webAppConfig.getMaxConnections())
                                   : "Never" );
    }
    else if( source == defaultBufferSizeField )
    {
      try
      {
        webAppConfig.setDefaultBufferSize(Integer.parseInt( defaultBufferSizeField.getText().trim()) );
      }
      catch( NumberFormatException nfe )
      {
        ;
      }
      // Refreshed from the config like the other numeric fields, so invalid input does not stay
      // visible.
      defaultBufferSizeField.setText(String.valueOf(webAppConfig.getSessionTimeout()));
    }
    else
    {
      // Focus changes on any field not handled here are passed to ItemEditorPanel.
      super.focusLost(fe);
    }    
  }
 
}
