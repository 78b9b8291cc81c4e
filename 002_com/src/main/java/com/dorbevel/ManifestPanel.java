/*
 * Vertical panel that, when short2 is false, shows the Main-Class and Class-Path manifest
 * attributes of the entry as two labels; when short2 is true it stays empty.
 */
package com.dorbevel;

import java.io.IOException;
import java.util.jar.Attributes;

import javax.naming.NamingException;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel showing manifest details for a classpath element.
 */

public class ManifestPanel
extends JPanel
{
  public ManifestPanel( ClassPathEntry entry, boolean short2 )
  {
    setLayout( new BoxLayout(this, BoxLayout.Y_AXIS));

    if(!short2)
    {
      String mainClass = "";
      String classPath = "";
      // Each attribute is read in its own try block, so a failure on one does not hide the other;
      // naming and I/O errors leave the value empty.
      try
      {
        mainClass = entry.readManifestAttribute( Attributes.Name.MAIN_CLASS );
      }
      catch( NamingException ignore ) { }
      catch( IOException ignore ) { }
      try
      {
        classPath = entry.readManifestAttribute( Attributes.Name.CLASS_PATH );
      }
      catch( NamingException ignore ) { }
      catch( IOException ignore ) { }

      // A null result is shown as an empty value after the label.
      if( mainClass == null )
      {
        mainClass = "";
      }
      if( classPath == null )
      {
        classPath = "";
      }

      add( new JLabel( "Main-Class: " + mainClass));
      add( new JLabel( "Class-Path: " + classPath));
    }
  }
}
