/*
 * Runs the tag library assembler window: main opens it on an optional path from the first
 * argument, and each new document gets a TaglibAssemblerDocumentFrame titled "Unnamed Tag Library"
 * followed by the next document number. Files are picked with a filter for ".jar" archives and
 * "taglib.tld" descriptors.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class TaglibAssembler extends Assembler
{
  public static LocalizedResources descriptor = LocalizedResources.getInstance( "com/dorbevel/client/taglibassembler/TaglibAssembler" );

  public static void main( String argv[] )
  {
      TaglibAssembler ia = new TaglibAssembler( argv.length > 0 ? argv[0] : null, null );
      // The default size of 600 by 400 is applied only when locationSet is false.
      if (!ia.locationSet)
        ia.setSize( 600, 400 );
      ia.setVisible( true );
  }

  protected void customizeMenuBar( JMenuBar menuBar )
  {
  }

  public FileFilter createFileFilter()
  {
    String ext[] = {
      ".jar",
      "taglib.tld"
    };

    return new ExtensionFileFilter( "Tag-Library Archive", ext, true );
  }

  public TaglibAssembler( String path, Context context )
  {
    super( "taglibassembler",  descriptor, path, context );
    setIconImage( AssemblerPanel.iconRenderer.getPropertyIcon( "tagLibrary" ).getImage() );
  }

  public AssemblerDocumentFrame createDocumentFrame()
  {
    return new TaglibAssemblerDocumentFrame( this, "Unnamed Tag Library " + nextDocumentId() );
  }
}
