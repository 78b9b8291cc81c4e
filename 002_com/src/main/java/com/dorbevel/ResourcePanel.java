/*
 * Vertical form with one label and combo box for each pair in RESOURCE_TYPES, each box listing the
 * locations the deployer's installation knows for that type. The boxes are kept in a map keyed by
 * the Java type name. getSelection therefore expects a key such as "javax.sql.DataSource", not the
 * display label, and returns null for any other key.
 */
package com.dorbevel;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResourcePanel
extends JPanel
{
  private Map boxes = new HashMap();
  private ApplicationDeployer context;
  
  /**
   * Flat list of display-name and type pairs; the constructor steps through it by two, so its
   * length must stay even.
   */
  private static final String[] RESOURCE_TYPES
    = { "Data Source", "javax.sql.DataSource",
        "Mail Session", "javax.mail.Session",
        "JMS Queue", "javax.jms.Queue",
        "JMS Topic", "javax.jms.Topic",
        "JMS Queue Connection Factory", "javax.jms.QueueConnectionFactory",
        "JMS Topic Connection Factory", "javax.jms.TopicConnectionFactory",
      };
  
  protected void addResourceRow( String name, String type )
  throws InstantiationException, RemoteException
  {
    add( new JLabel( name ) );
    
    Set values;
    
    if( type.equals("javax.sql.DataSource"))
    {
        // Data sources are listed from the CMP data source names.
      values = new HashSet( context.installation.getAdministrator().getCMPDataSourceNames() );
    }
    else
    {
      values = context.findResourceLocations( type, (byte) 0 );
    }
    
    // The data source options come from a HashSet, so their order is not fixed.
    JComboBox combo = new JComboBox( values.toArray() );
    try
    {
      // With one option or none, the box keeps the default the combo model gives it, which is the
      // first item when there is one.
      if( values.size() > 1 )
      {
          // Preselect the current location; failures are ignored.
        combo.setSelectedItem( context.installation.getResourceFinder().getLocation( "Resource", type, (byte) 0 ) );
      }
    }
    catch( Throwable ignore )
    {
    }
    
    boxes.put
      ( type,
        combo
      );
    add( combo );
  }

  public ResourcePanel( ApplicationDeployer context )
  throws InstantiationException, RemoteException
  {
    this.context = context;
    
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS) );
    int z=0;
    while( z < RESOURCE_TYPES.length )
    {
      addResourceRow
        ( RESOURCE_TYPES[z],
          RESOURCE_TYPES[z+1]
        );
      z+=2;
    }
  }
  
  public String getSelection( String beansName )
  {
    JComboBox combo = (JComboBox) boxes.get( beansName );
    if( combo != null )
    {
      return (String) combo.getSelectedItem();
    }
    return null;
  }
}
