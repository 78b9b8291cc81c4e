/*
 * Builds a vertical form with one label and one combo box per resource type, for choosing default
 * resources. The types come in label and Java type pairs from resourceTypes. Each combo lists the
 * candidate locations for its type. Data sources come from the administrator's CMP data source
 * names, and the other types come from client.findLocations. The combos are kept by Java type
 * name, so getSelectedResource can return the current choice.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationDeployer;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResourceDefaultsPanel extends JPanel
{
  /**
   * Entries alternate between a display label at an even index and a Java type at the next odd
   * index. The constructor steps through them by two, so the array must have an even length.
   */
  public static final String[] resourceTypes =
      {
        "Data Source", "javax.sql.DataSource",
        "Mail Session", "javax.mail.Session",
        "JMS Queue", "javax.jms.Queue",
        "JMS Topic", "javax.jms.Topic",
        "JMS Queue Connection Factory", "javax.jms.QueueConnectionFactory",
        "JMS Topic Connection Factory", "javax.jms.TopicConnectionFactory",
      };

  /**
   * Maps each Java type string to its combo box.
   */
  private Map comboBoxes;
  private ApplicationDeployer client;

  protected void addResourceRow(String label, String resourceType)
      throws InstantiationException, RemoteException
  {
    JComboBox cb = null;
    add(new JLabel(label));
    Set myResources = null;

    if (resourceType.equals("javax.sql.DataSource"))
    {
      // special case
      myResources = new HashSet(client.installation.getAdministrator().getCMPDataSourceNames());
    } else
    {
      myResources = client.findLocations(resourceType, (byte) 0);
    }
    cb = new JComboBox(myResources.toArray());

    try
    {
      // A preselection is attempted only when there is more than one choice. A combo built from a
      // non-empty array already selects the first item. If the lookup fails, the combo keeps that
      // default.
      if (myResources.size() > 1)
      {
        cb.setSelectedItem(client.installation.getResourceFinder().getLocation("Resource", resourceType, (byte) 0));
      }
    } catch (Throwable t)
    {
    }

    // A repeated type would replace the earlier combo in the map, though both stay on screen.
    comboBoxes.put(resourceType, cb);

    add(cb);
  }

  public String getSelectedResource(String type)
  {
    JComboBox cb = (JComboBox) comboBoxes.get(type);
    // Returns null for any type that has no row.
    if (cb != null)
    {
      return (String) cb.getSelectedItem();
    }
    return null;
  }

  private final void initComboBoxes()
  {
    this.comboBoxes = new HashMap();
  }

  public ResourceDefaultsPanel(ApplicationDeployer theClient)
      throws InstantiationException, RemoteException
  {
    // The map must exist before the rows are added, because addResourceRow stores each combo in
    // it.
    initComboBoxes();
    this.client = theClient;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    for (int i = 0; i < resourceTypes.length; i += 2)
    {
      addResourceRow(resourceTypes[i], resourceTypes[i + 1]);
    }
  }

}
