/*
 * Swing panel stacking a labeled site chooser above a labeled root-path field, from which callers
 * read the chosen site and the typed path.
 */
package com.dorbevel.client.webappdeployer;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebAppBindingPanel
  extends JPanel
{
  private JComboBox siteBox;
  private JTextField pathField;
  
  public String getSite()
  { return siteBox.getSelectedItem().toString(); }
  
  public String getPath()
  { return pathField.getText(); }

  public WebAppBindingPanel(String[] sites, String path)
  {
    siteBox = new JComboBox(sites);
    pathField = new JTextField(path);
    
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.add(new JLabel("Site"));
    this.add(siteBox);
    this.add(new JLabel("Root"));
    this.add(pathField);
  }
}
