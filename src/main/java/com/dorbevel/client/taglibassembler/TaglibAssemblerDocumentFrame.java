/*
 * Holds one tag library archive in an assembler document window and shows it in a
 * TaglibAssemblerPanel. postInit creates an empty archive when none was opened, builds the panel
 * and installs it as content; openPackage replaces the archive from a path and setArchive hands it
 * to the panel, so the panel must already exist when setArchive is called. Exports go through
 * writePackage with the archive's context.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.ClassNameFilter;
import com.dorbevel.ContextBase;
import com.dorbevel.ContextUtils;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;
import com.dorbevel.server.ConfigFileNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class TaglibAssemblerDocumentFrame extends AssemblerDocumentFrame
{
  protected TaglibAssemblerPanel taglibPanel;
  protected TagLibraryArchive archive;

  protected void init()
  {
  }

  public void attachContext( Context context )
  {
    taglibPanel.setContext( context );
  }

  public void postInit()
  {
    if ( archive == null )
    {
      archive = new TagLibraryArchive();
      archive.setContext( new ContextBase( "Archive", null, false ) );
    }

    // An InstantiationException from setArchive is swallowed, so postInit still installs the
    // panel.
    taglibPanel = new TaglibAssemblerPanel( archive, false );
    try
    {
      taglibPanel.setArchive( archive );
    }
    catch ( InstantiationException ie )
    {
    }

    setContentPane( taglibPanel );
  }

  /**
   * Builds a panel separate from the one postInit stores, turning an InstantiationException into a
   * RuntimeException.
   */
  public JComponent createContentComponent()
  {
    try
    {
      TaglibAssemblerPanel taglibPanel = new TaglibAssemblerPanel( archive, false );
      taglibPanel.setArchive( archive );
      return taglibPanel;
    }
    catch ( InstantiationException ie )
    {
      throw new RuntimeException( ie.toString() );
    }
  }

  public void setArchive( TagLibraryArchive archive )
    throws InstantiationException
  {
    this.archive = archive;
    taglibPanel.setArchive( archive );
  }

  public void saveContents()
    throws IOException
  {
    // With no archive nothing happens; otherwise the inherited loadConfig is called with the
    // archive.
    if ( archive == null )
    {
      return;
    }

    loadConfig( archive );
  }

  public void openPackage( String packagePath )
    throws IOException
  {
    // Accept a path to the descriptor itself as well as the archive path.
    if ( packagePath.endsWith( "META-INF/taglib.tld" ) )
      packagePath = packagePath.substring( 0, packagePath.length() - "META-INF/taglib.tld".length() );

    // A descriptor path such as "/libs/util/META-INF/taglib.tld" has been cut back to
    // "/libs/util/" before the archive is opened here.
    try
    {
      // Attempt open
      archive = new TagLibraryArchive();

      try
      {
        archive.setContext( ContextUtils.openContext( new File( packagePath ).toURL(), false ) );
        archive.loadConfig();
      }
      catch ( ConfigFileNotFoundException cffe )
      {
        // Ignore
      }
      catch ( IOException ioe )
      {
        // A missing descriptor leaves the new archive empty, and an IOException whose message
        // equals this text, ignoring case, is also dropped; any other IOException propagates.
        if ( !"Could not load from that location".equalsIgnoreCase( ioe.getMessage() ) )
          throw ioe;
      }

      setArchive( archive );
      setTitle( packagePath );
    }
    catch ( InstantiationException ie )
    {
      // On an InstantiationException the user sees the message, and a fresh empty archive is kept
      // without being handed to the panel.
      JOptionPane.showMessageDialog( this, ie.getMessage(), "Error loading taglib", JOptionPane.ERROR_MESSAGE );
      // At least we'll have a basic environment.
      archive = new TagLibraryArchive();
    }
  }

  public void exportTo( File fileChosen )
    throws IOException
  {
    Set exts = new HashSet();
    exts.add( "dat" );
    exts.add( "codebase" );
    exts.add( "sln" );
    exts.add( "vjp" );
    exts.add( "java" );
    // The set of extensions is wrapped in a negated name filter before writePackage writes the
    // archive's context to the chosen file.
    writePackage( fileChosen, archive.getContext(), new NegatedClassFilter( new ClassNameFilter( exts ) ) );
  }

  public TaglibAssemblerDocumentFrame( Assembler assembler, String title )
  {
    super( assembler, title );
  }

  public String toPackagePath( String packagePath, boolean absoluteP )
  {
    // For example, "mylib" becomes "mylib.jar", while "mylib.jar" or any absolute request is
    // returned unchanged.
    if ( absoluteP || packagePath.endsWith( ".jar" ) )
      return packagePath;

    return packagePath + ".jar";
  }
}
