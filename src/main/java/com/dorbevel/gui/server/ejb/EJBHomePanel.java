/*
 * Swing panel that shows an EJB home's interface classes and instance counts, and offers a
 * primary-key search for entity beans. The constructor reads the home's EJBMetaData and picks
 * different labels for entity, stateless and stateful beans. refreshInfo fills the count labels
 * from that metadata. The Refresh and Flush cache buttons go through actionPerformed, which
 * fetches fresh metadata before relabelling. Enter in the key field drives keyReleased, which
 * calls findByPrimaryKey by reflection and shows the result in a BeanPanel.
 */
package com.dorbevel.gui.server.ejb;

import com.dorbevel.ComponentUtils;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.RemoteBinding;
import com.dorbevel.ValueUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.beans.BeanPanel;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class EJBHomePanel
  extends JPanel
  implements KeyListener, ActionListener
{
  private ApplicationAdministrator administrator;
  private EJBHome home;
  private EJBMetaData metaData;

  //GUI variables
  private JTextField primaryKeySearchTextField;
  /**
   * Shows the entity found by a primary-key search; showInstance(null) empties it.
   */
  private BeanPanel instancePanel;
  private JButton refreshButton;
  private JButton flushCacheButton;
  /**
   * The used count appears for entity and stateful session beans; cachedLabel shows the pooled
   * count for entity and stateless beans.
   */
  private JLabel usedLabel;
  private JLabel cachedLabel;

  public void keyReleased( KeyEvent e )
  {
    if ( e.getKeyCode() == KeyEvent.VK_ENTER )
    {
      String text = primaryKeySearchTextField.getText();

      try
      {
        if ( text.equals( "" ) )
          instancePanel.showInstance( null );
        else
        {
          Object o = null;
          // The text is converted to the type named by the metadata's primary key class before it
          // is handed to the finder.
          Object key = ValueUtils.convertStringToType(text, metaData.getPrimaryKeyClass().getName() );

          Object instance = null;
          try
          {
            Method method;
            try
            {
              // The first lookup wants findByPrimaryKey declared with the primary key class
              // itself; any failure falls through to a second lookup.
              method = metaData.getHomeInterfaceClass().getMethod( "findByPrimaryKey", new Class[] { metaData.getPrimaryKeyClass() } );
            }
            catch (Throwable ex)
            {
              // The second lookup uses the parameter types
              // ReflectionCodeUtils.primitiveForWrapperArray returns for the key class; if it also
              // fails, the NoSuchMethodException reaches the handler below.
              method = metaData.getHomeInterfaceClass().getMethod( "findByPrimaryKey", ReflectionCodeUtils.primitiveForWrapperArray( metaData.getPrimaryKeyClass() ) );
            }

            try
            {
              instance = method.invoke( home, new Object[] { key } );
              instancePanel.showInstance( instance );
            }
            catch (InvocationTargetException ex)
            {
              // InvocationTargetException wraps whatever the finder threw; the panel and the field
              // are cleared so the next search starts blank.
              instancePanel.showInstance( null );
              primaryKeySearchTextField.setText( "" );
            }
            catch (IllegalAccessException ex)
            {
              instancePanel.showInstance( null );
              primaryKeySearchTextField.setText( "" );
            }

          }
          catch (NoSuchMethodException ex)
          {
            ex.printStackTrace();

            instancePanel.showInstance(null);
            primaryKeySearchTextField.setText("");
          }
          catch( IllegalArgumentException ex )
          {
            // IllegalArgumentException, for instance from invoke when the key does not match the
            // parameter type, also clears the view; a failure of that clearing is ignored here.
            try
            {
              instancePanel.showInstance( null );
              primaryKeySearchTextField.setText( "" );
            }
            catch (IntrospectionException ex2)
            {
              ;
            }
          }

        }
      }
      catch (IntrospectionException ex)
      {
        // An IntrospectionException from showInstance ends here, including one thrown inside the
        // handlers above: the trace is printed and the field is cleared.
        ex.printStackTrace();
        primaryKeySearchTextField.setText("");
      }
    }
  }

  public void keyPressed( KeyEvent e )
  {

  }

  public void keyTyped( KeyEvent e )
  {

  }

  public void actionPerformed( ActionEvent e )
  {
    if ( e.getSource() == refreshButton )
    {
      // The counts come from the metadata snapshot, so they are fetched again before relabelling.
      // On a RemoteException the labels keep their old values, and a message says so.
      try
      {
        metaData = home.getEJBMetaData();
        refreshInfo();
      }
      catch (RemoteException ex)
      {
        JOptionPane.showMessageDialog( this,
              "Could not refresh; the displayed counts may be out of date.\n" + ex.getMessage(),
              "Refresh failed", JOptionPane.ERROR_MESSAGE );
      }
    }
    else if ( e.getSource() == flushCacheButton )
    {
      String bindingPath = null;

      // AbstractEJBHome is tested first, so a home of both kinds uses getBindingPath rather than
      // the jndiName field.
      if( home instanceof AbstractEJBHome )
        bindingPath = ((AbstractEJBHome)home).getBindingPath();
      else if( home instanceof RemoteBinding )
        bindingPath = ((RemoteBinding)home).jndiName;

      try
      {
        // With no binding path the flush is skipped, yet the metadata is still fetched again and
        // the labels redrawn.
        if ( bindingPath != null )
          administrator.flushEJBCache( bindingPath );

        metaData = home.getEJBMetaData();
        refreshInfo();
      }
      catch (RemoteException ex)
      {
        // A RemoteException from either the flush or the metadata fetch lands here, so the labels
        // keep their old values.
        JOptionPane.showMessageDialog( this,
              "Could not flush the cache.\n" + ex.getMessage(),
              "Flush failed", JOptionPane.ERROR_MESSAGE );
      }
    }
  }

  /**
   * The metadata must be an DorbevelEJBMetaData, or these casts throw ClassCastException.
   */
  protected void refreshInfo()
  {
    usedLabel.setText( "Used instances: " + ((DorbevelEJBMetaData) metaData).getUsed() );
    cachedLabel.setText( "Pooled instances: " + ((DorbevelEJBMetaData) metaData).getPooled() );

  }

  private final void initComponents()
  {
    primaryKeySearchTextField = new JTextField();
    refreshButton = ComponentUtils.createButton( "Refresh", AssemblerPanel.iconRenderer.getPropertyIcon( "refresh" ) );
    flushCacheButton = ComponentUtils.createButton("Flush cache", AssemblerPanel.iconRenderer.getPropertyIcon("remove"));
    usedLabel = new JLabel();
    cachedLabel = new JLabel();
  }

  public EJBHomePanel( EJBHome home, ApplicationAdministrator administrator )
    throws RemoteException
  {
    // Runs first because the tooltips and listeners below dereference these fields.
    initComponents();

    this.administrator = administrator;

    primaryKeySearchTextField.setToolTipText( "Primary key of the entity to search for" );
    refreshButton.setToolTipText( "Refresh the displayed info" );
    flushCacheButton.setToolTipText( "Flush cached entity instances" );
    usedLabel.setToolTipText( "Number of currently used entity instances" );
    cachedLabel.setToolTipText( "Number of current entity instances in the cache pool" );

    try
    {
      instancePanel = new BeanPanel( null );
    }
    catch (IntrospectionException ex)
    {
    }

    refreshButton.addActionListener( this );
    flushCacheButton.addActionListener( this );

    this.home = home;

    JLabel homeLabel = new JLabel( home.toString() );

    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

    ComponentUtils.makeHeadingFont(homeLabel);
    add(homeLabel);

    // A RemoteException from this fetch propagates out of the constructor, so the caller gets no
    // panel for an unreachable home.
    metaData = home.getEJBMetaData();

    add(new JLabel("Home class: " + metaData.getHomeInterfaceClass().getName()));
    add(new JLabel("Remote class: " + metaData.getRemoteInterfaceClass().getName()));
    // Entity beans get the key class and both counts; session beans get only the count that
    // applies, pooled for stateless and used for stateful.
    if (!metaData.isSession())
    {
      add(new JLabel("Primary key class: " + metaData.getPrimaryKeyClass().getName()));
      add(usedLabel);
      add(cachedLabel);
    }
    else
    {
      add(new JLabel("Stateless: " + metaData.isStatelessSession()));

      if( metaData.isStatelessSession() )
        add( cachedLabel );
      else
        add( usedLabel );
    }


    setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

    refreshButton.setMargin( new Insets( 3, 3, 3, 3 ) );
    flushCacheButton.setMargin(new Insets(3, 3, 3, 3));

    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    buttonPanel.add( refreshButton );
    buttonPanel.add(flushCacheButton);
    add( buttonPanel );

    // The search area exists only for entity beans, so the key listener is attached only then and
    // keyReleased never runs for session beans.
    if (!metaData.isSession())
    {
      JPanel searchPanel = new JPanel();

      searchPanel.setLayout( new BoxLayout( searchPanel, BoxLayout.Y_AXIS ) );
      searchPanel.setBorder( BorderFactory.createTitledBorder( "Search" ) );

      searchPanel.add( new JLabel( "Primary key" ) );
      searchPanel.add( primaryKeySearchTextField );

      // The 5-pixel height cap stops the field from growing vertically in the Y-axis BoxLayout,
      // while the large width lets it stretch across.
      primaryKeySearchTextField.setMaximumSize( new Dimension( 300000, 5 ) );

      searchPanel.add( instancePanel );
      primaryKeySearchTextField.addKeyListener( this );

      JScrollPane scrollPane = new JScrollPane( searchPanel );
      scrollPane.setPreferredSize( new Dimension( 100000, 100000 ) );
      add( scrollPane );
    }

    // Fills the count labels from the metadata fetched above; it runs for session beans too,
    // updating a label that is not on screen.
    refreshInfo();
  }
}
