/*
 * Builds a Swing panel that describes one EJB home from its EJBMetaData and shows its instance
 * counts. For entity beans it adds a search box: the typed text is converted to the primary key
 * class and passed to findByPrimaryKey by reflection, and the found bean is shown in a
 * BeanPropertiesPanel. The Refresh and Flush buttons both fetch the metadata again and rewrite the
 * count labels, and Flush first asks the ApplicationAdministrator to clear the bean's cache. The
 * metaData field is state shared by these handlers: refreshCounts always reads whatever metaData
 * was fetched last.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.util.ObjectUtils;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class EjbHomePanel extends JPanel
implements KeyListener, ActionListener
{
   public EjbHomePanel( EJBHome home, ApplicationAdministrator admin ) 
   throws RemoteException
   {
      // The admin is used only by the Flush button, to clear the cache under the home's binding
      // name.
      this.administrator = admin;
      
      primaryKeyField.setToolTipText( "Primary key of the entity to search for" );
      refreshButton.setToolTipText( "Refresh the displayed info" );
      flushButton.setToolTipText( "Flush cached entity instances" );
      usedLabel.setToolTipText( "Number of currently used entity instances" );
      pooledLabel.setToolTipText( "Number of current entity instances in the cache pool" );

      try
      {
         // Starts with no bean; keyReleased later calls setBean with a found entity, or with null
         // to clear it.
         entityView = new BeanPropertiesPanel( null );
      }
      catch( IntrospectionException e )
      {
         // ignore
      }

      refreshButton.addActionListener( this );
      flushButton.addActionListener( this );

      this.home = home;

      JLabel header = new JLabel( home.toString() );
      setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
      UiUtil.setHeadingFont( header );
      add( header );

      // This is a remote call, so a RemoteException here aborts construction of the panel.
      metaData = home.getEJBMetaData();

      add( new JLabel( "Home class: " +
                       metaData.getHomeInterfaceClass().getName() ) );

      add( new JLabel( "Remote class: " +
                       metaData.getRemoteInterfaceClass().getName() ) );

      // Entity beans show both count labels. Stateless session beans show only the pooled count,
      // and stateful ones only the used count. refreshCounts still sets the text of both labels
      // even when one is never added.
      if( !metaData.isSession() )
      {
         add( new JLabel( "Primary key class: " +
                          metaData.getPrimaryKeyClass().getName() ) );

         add( usedLabel );
         add( pooledLabel );
      }
      else
      {
         add( new JLabel( "Stateless: " +
                          metaData.isStatelessSession() ) );

         if( metaData.isStatelessSession() )
            add( pooledLabel );
         else
            add( usedLabel );
      }

      setBorder( BorderFactory.createEmptyBorder( 3,3,3,3 ) );

      refreshButton.setMargin( new Insets( 3,3,3,3 ) );
      flushButton.setMargin( new Insets( 3,3,3,3 ) );

      JPanel refreshPanel = new JPanel();
      refreshPanel.setBorder( BorderFactory.createEmptyBorder( 3,3,3,3 ) );

      refreshPanel.add( refreshButton );
      refreshPanel.add( flushButton );

      add( refreshPanel );

      // The primary key search is offered only for entity beans, because session beans have no
      // primary key class.
      if( !metaData.isSession() )
      {
         JPanel searchPanel = new JPanel();
         searchPanel.setLayout( new BoxLayout( searchPanel, BoxLayout.Y_AXIS ) );

         searchPanel.setBorder( BorderFactory.createTitledBorder( "Search" ) );
         searchPanel.add( new JLabel( "Primary key" ) );
         searchPanel.add( primaryKeyField );
         // A height of 5 keeps the Y-axis BoxLayout from stretching the field vertically, while
         // the large width lets it span the panel.
         primaryKeyField.setMaximumSize( new Dimension( 300000, 5 ) );
         searchPanel.add( entityView );

         primaryKeyField.addKeyListener( this );

         JComponent scrollPane = new JScrollPane( searchPanel );

         // The very large preferred size makes the scroll pane take the space left over in the
         // panel's BoxLayout.
         scrollPane.setPreferredSize( new Dimension( 100000, 100000 ) );
         add( scrollPane);
      }

      // Fills in the counts from the metadata fetched above, so the labels are not blank before
      // the first refresh.
      refreshCounts();
   }


   public void keyTyped(KeyEvent ev)
   {
   }

   public void keyPressed(KeyEvent ev)
   {
   }

   /**
    * Runs the search only when Enter is released. Other keys do nothing, so typing alone never
    * triggers a lookup.
    */
   public void keyReleased(KeyEvent ev )
   {
      if( ev.getKeyCode() == KeyEvent.VK_ENTER )
      {
         String text = primaryKeyField.getText();

         try
         {
            // An empty field clears the displayed bean instead of attempting a lookup.
            if( text.equals( "" ) )
               entityView.setBean( null );
            else
            {
               Object key = null;

               // The key class is passed by name. For example, with an Integer key class, the text
               // "42" is expected to become the key value 42 before the finder is called.
               key = ObjectUtils.fromString(
                           text,
                           metaData.getPrimaryKeyClass().getName() );

               Object result = null;

               try
               {
                  Method method = null;

                  try
                  {
                     // The finder is looked up with the declared key class first. This lets homes
                     // whose finder takes the wrapper type work without the fallback.
                     method = metaData.getHomeInterfaceClass().getMethod(
                           "findByPrimaryKey",
                           new Class[]{ metaData.getPrimaryKeyClass() } );
                  }
                  catch( Throwable e )
                  {
                     // fall back to the primitive key type
                     method =
                           metaData.getHomeInterfaceClass().getMethod(
                               "findByPrimaryKey",
                               new Class[]{ TypeHelper.wrapperToPrimitive( metaData.getPrimaryKeyClass() ) } );
                  }

                  try
                  {
                     // Invokes the finder on the remote home. A finder that throws arrives wrapped
                     // in InvocationTargetException and is handled below.
                     result =
                           method.invoke(
                                 home,
                                 new Object[]{ key } );

                     entityView.setBean( result );
                  }
                  catch( InvocationTargetException e )
                  {
                     // A failed lookup clears both the bean view and the typed key, so the panel
                     // never shows a stale result next to a new key.
                     entityView.setBean( null );
                     primaryKeyField.setText( "" );
                  }
                  catch( IllegalAccessException e )
                  {
                     entityView.setBean( null );
                     primaryKeyField.setText( "" );
                  }
               }
               catch( NoSuchMethodException e )
               {
                  e.printStackTrace();
                  entityView.setBean( null );
                  primaryKeyField.setText( "" );
               }
               catch( IllegalArgumentException e )
               {
                  // Reached when the converted key does not match the finder's parameter type.
                  try
                  {
                     entityView.setBean( null );
                     primaryKeyField.setText( "" );
                  }
                  catch( IntrospectionException e2 ) { }

               }

            }
         }
         catch( IntrospectionException e )
         {
            e.printStackTrace();
            primaryKeyField.setText( "" );
         }
      }
   }
   
   /**
    * Both buttons end by fetching new metadata and calling refreshCounts. On RemoteException the
    * labels keep their previous values, and only a dialog reports the failure.
    */
   public void actionPerformed(ActionEvent ev)
   {
      if( ev.getSource() == refreshButton )
      {
         // re-fetch the meta data to get current counts
         try
         {
            metaData = home.getEJBMetaData();
            refreshCounts();
         }
         catch( RemoteException e )
         {
            JOptionPane.showMessageDialog( this,
                  "Could not refresh; the displayed counts may be out of date.\n" + e.getMessage(),
                  "Refresh failed", JOptionPane.ERROR_MESSAGE );
         }
      }
      else if( ev.getSource() == flushButton )
      {
         String name = null;
         // The cache name comes from the home's binding path or from the reference's name. For any
         // other home type, name stays null, nothing is flushed, and the counts are still
         // refreshed.
         if( home instanceof AbstractEJBHome )
            name = ( (AbstractEJBHome) home ).getBindingPath();
         else if( home instanceof RemoteLookupRef )
            name = ( (RemoteLookupRef) home ).name;

         try
         {
            if( name != null )
            {
               administrator.flushEJBCache( name );
            }

            // Fetches the metadata again after the flush so the labels show the counts that follow
            // it.
            metaData = home.getEJBMetaData();
            refreshCounts();
         }
         catch( RemoteException e )
         {
            JOptionPane.showMessageDialog( this,
                  "Could not flush the cache.\n" + e.getMessage(),
                  "Flush failed", JOptionPane.ERROR_MESSAGE );
         }
      }
   }

   /**
    * Requires metaData to be an DorbevelEJBMetaData; any other implementation throws
    * ClassCastException here.
    */
   protected void refreshCounts()
   {
      usedLabel.setText( "Used instances: " +
                         ((DorbevelEJBMetaData) metaData).getUsed() );

      pooledLabel.setText( "Pooled instances: " +
                         ((DorbevelEJBMetaData) metaData).getPooled() );
   }
   
   private ApplicationAdministrator administrator;

   private EJBHome home;
   private EJBMetaData metaData;
   private JTextField primaryKeyField = new JTextField();
   private BeanPropertiesPanel entityView;
   private JButton refreshButton =
                   UiUtil.createButton( "Refresh", DetailTreePanel.iconSet.getIcon( "refresh" ) );
   private JButton flushButton =
                   UiUtil.createButton( "Flush cache", DetailTreePanel.iconSet.getIcon( "remove" ) );
   private JLabel usedLabel = new JLabel();
   private JLabel pooledLabel = new JLabel();
}
