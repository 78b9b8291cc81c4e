/*
 * Document window for editing an EJB package skeleton, which is held by an EjbPackageEditorPanel.
 * saveWithDialog writes skeletons as XML files with the .skeleton extension, and loadFile reads
 * them back, parsing against a DTD bundled on the classpath through resolveEntity.
 * exportWithDialog instead writes the package as an ejb-jar descriptor plus files into a chosen
 * directory. The file field marks a document saved to or loaded from disk and decides whether
 * closing asks to save; ejbDirectory keeps the export target between exports. The constructor
 * builds the UI, so editor exists before any other method uses it.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.ejbmaker.EJBPackage;
import com.dorbevel.xml.XMLUtils;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public
class EjbSkeletonFrame
  extends DocumentFrame
  implements EntityResolver
{
  protected EjbPackageEditorPanel  editor;
  protected File ejbDirectory;
  protected File file;
  private boolean saveFailed;

  public
  void
  onContextChanged(Context ctx)
  {
  }


  // <DocumentFrame>
  
  public void exportTo(File location)
  {
  }

  
  public void saveContent()
  {
  }


  /**
   * ask forces the directory chooser even when an export directory is already known. Cancelling or
   * closing the version question returns before anything is written.
   */
  public
  void 
  exportWithDialog(boolean ask)
  {
    boolean ejb20 = true;
    
    try
    {
      int res = JOptionPane.showConfirmDialog(
        editor,
        "Would you write the beans in the EJB 2.0 format? (If not they'll be written in the EJB 1.1 format)",
        "Select EJB version",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null);
        
     switch(res)
     {
     case JOptionPane.YES_OPTION:
       ejb20 = true;
       break;
     case JOptionPane.NO_OPTION:
       ejb20 = false;
       break;
     default:
       return;
     }
   
      if( ask || ejbDirectory == null)
      {
        JFileChooser chooser = new JFileChooser();

        if( ejbDirectory != null )
          chooser.setSelectedFile(ejbDirectory);
        else if( UiUtil.homeDir != null )
          chooser.setCurrentDirectory(UiUtil.homeDir.getParentFile());
          
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        chooser.setFileFilter(
          new ExtensionFileFilter(
            "EJB-Jar directory", 
            new String[] {".jar","ejb-jar.xml"}, 
            true));

        if( chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION )
          return;

        ejbDirectory = chooser.getSelectedFile();
        UiUtil.homeDir = ejbDirectory;

        if( ejbDirectory == null )
          return;
      }

      // The descriptor separator is a newline or a single space, depending on the EJBMaker newline
      // checkbox at export time.
      editor.ejbPackage.writeDescriptor( ejbDirectory.getPath(),
                                         EJBMaker.newLineBox.isSelected() ? "\n" : " ",
                                         ejb20
                                       );

      editor.ejbPackage.writeToDirectory( ejbDirectory.getPath() );
    }
    catch( IOException ioe )
    {
      AppFrame.logError(ioe);
      JOptionPane.showMessageDialog
      (this 
      , EJBMaker.resources.getString("exportError")
      );
    }
  }


  public
  boolean
  confirmClose()
  {
    // Frames with no file never get the save prompt and go straight to the superclass check.
    if( file != null )
    {
      int result = JOptionPane.showConfirmDialog
      (this
      ,"Save changes?"
      ,"Confirmation"
      ,JOptionPane.YES_NO_CANCEL_OPTION
      );

      // A negative result means the dialog was dismissed without a choice, which counts as Cancel.
      // No falls through and closes without saving.
      if( result == JOptionPane.CANCEL_OPTION || result < 0 )
        return false;

      else if( result == JOptionPane.YES_OPTION )
      {
        saveWithDialog(false);
        // saveWithDialog reports failure only through saveFailed, so it must be checked here to
        // keep the window open after an IO error or a cancelled chooser is not caught.
        if( saveFailed )
          return false;
      }
    }

    return super.confirmClose();
  }

  
  public 
  void
  setEjbPackage(EJBPackage ejbPackage)
  {
    String path = ejbPackage.getDirectory();
    if( path != null )
      ejbDirectory = new File(path);
      
    editor.setEjbPackage(ejbPackage);
  }


  public 
  void 
  saveWithDialog(boolean ask)
  {
    saveFailed = false;
    try
    {
      if( file == null || ask )
      {
        JFileChooser chooser = new JFileChooser();
  
        if( UiUtil.homeDir != null )
          chooser.setCurrentDirectory(UiUtil.homeDir.getParentFile());
  
        ExtensionFileFilter3 extFilter = new ExtensionFileFilter3();
        
        extFilter.addExtension("skeleton");
        extFilter.setBaseDescription("EJB-JAR Skeleton");
        
        chooser.setFileFilter(extFilter);
  
        if( chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION )
          return;
          
        file = chooser.getSelectedFile();
        
        // Appends the extension only when the chosen name has a dot after its last separator. For
        // example, /tmp/pkg.xml becomes /tmp/pkg.xml.skeleton, while /tmp/pkg stays as it is
        // because lastIndexOf('.') gives -1.
        if( !file.getPath().endsWith(".skeleton") &&
             file.getPath().lastIndexOf(File.separatorChar) < file.getPath().lastIndexOf('.') )
          file = new File(file.getPath() + ".skeleton");
  
        UiUtil.homeDir = file;
  
        setTitle(file.getName());
      }
      
      editor.exportToFile(file.getPath());
    }
    catch( IOException ioe )
    {
      saveFailed = true;
      AppFrame.logError(ioe);

      JOptionPane.showMessageDialog
      (this
      , ioe.getMessage()
      , AppFrame.assemblerResources.getString("saveError")
      , JOptionPane.ERROR_MESSAGE
      );
    }
  }
  
  // </DocumentFrame>

  // <EntityResolver>
  
  public
  InputSource
  resolveEntity(String systemId, String publicId)
  {
    // Ignores both identifiers and answers every entity with the same bundled DTD resource.
    InputStream is
    = getClass()
      .getClassLoader()
      .getResourceAsStream
        ( "META-INF/ejb-package-skeleton.dtd");

    return new InputSource(is);
  }
  
  // </EntityResolver>


  public
  JComponent
  createContentPane()
  {
    // The new panel shares the editor's current EJBPackage object instead of a copy made here.
    EjbPackageEditorPanel  result = new EjbPackageEditorPanel();
    result.setEjbPackage(editor.ejbPackage);
    return result;
  }
  
  
  public void 
  buildUi()
  {
    getContentPane().setLayout(new GridLayout(1,1));

    // Must be created before setEjbPackage, which forwards the package to the editor.
    editor = new EjbPackageEditorPanel();
    
    setEjbPackage(EJBPackage.createDefault());

    getContentPane().add(editor);

    pack();

    setBounds(10,20,400,500);
    setVisible(true);
  }

  
  public
  EjbSkeletonFrame(AppFrame parent, String title)
  {
    super(parent, title);
    buildUi();
  }
  
  
   public void loadFile(File file) throws java.io.IOException
   {
     FileReader rdr = new FileReader( file );
     try
     {
       EJBPackage ejbPackage 
       = new EJBPackage
           ( XMLUtils.getDocument
             ( new InputSource( rdr )
             , null
             , this // EntityResolver instance
             , true
             ).getDocumentElement()
           );
          
          ejbPackage.setValidating(false);
       
       setEjbPackage(ejbPackage);
         
       // file is assigned only after a successful parse, so a failed load leaves the previous file
       // in place.
       this.file=file;
     }
    catch( SAXException e)
    {
      // SAX errors and InstantiationException reach callers as IOException, and the reader is
      // closed on every path.
      throw new IOException( "XML error: "+e.getMessage());
    }
    catch( InstantiationException e )
    {
      throw new IOException( e.getMessage());
    }
    finally
    {
      rdr.close();
    }
  
     // The title shows the full path here, whereas saveWithDialog sets only the file name.
     setTitle(file.getPath());
   }
   
    
   public void openFile(String fn) throws java.io.IOException
   {
    loadFile(new File(fn));
   }

}
