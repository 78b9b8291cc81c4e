/*
 * Base class for a document window that keeps two targets, a package file and an export file, and
 * has subclasses do the writing through saveContents and exportTo. savePackage and exportDocument
 * reuse the remembered target. They open a save dialog only when no target is set yet or when
 * select is true. Each chosen file is also stored in the shared _lc._cl, so the next dialog of
 * either kind opens in its parent directory. Title changes go to the attached external frame and
 * are reported to the assembler through _px. loadPackage copies a configuration context into the
 * package file's context, has the subclass apply it, then runs the prepareStore and storeConfig
 * hooks in that order.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._jy;
import com.dorbevel._lc;
import com.dorbevel._lv;
import com.dorbevel._mq;
import com.dorbevel._nn;
import com.dorbevel.xml.XMLConfig;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

public abstract class AssemblerDocumentFrame extends JInternalFrame
{
  /**
   * Target of savePackage. It is null until the first dialog selection; later dialogs open in its
   * parent directory, and createDescriptor records its path when it is set.
   */
  protected File packageFile;
  /**
   * Target of exportDocument, remembered the same way as packageFile and recorded in the
   * descriptor when it is set.
   */
  protected File exportFile;
  protected Assembler assembler;
  /**
   * Set by AssemblerExternalFrame when the document is shown in its own window; setTitle passes
   * titles on to it only when it is non-null.
   */
  protected AssemblerExternalFrame externalFrame;

  public AssemblerDocumentFrame(Assembler assembler,String title)
  {
    // The four flags make the internal frame resizable, closable, maximizable and iconifiable.
    super(title,true,true,true,true);
    this.assembler = assembler;

    // Both hooks run inside this constructor, before any subclass field initializers, so overrides
    // must not depend on fields that a subclass initializes in their declarations.
    preInit();
    postInit();
  }

  protected void preInit()
  { }

  public void postInit()
  { }

  public void savePackage(boolean select)
  {
    try
    {
      // A plain save writes straight to the remembered file, while Save As (select true) or a
      // first save asks for a location.
      if (this.packageFile==null || select)
      {
        JFileChooser fc = new JFileChooser();
        int selectionMode = getSelectionMode();
        fc.setFileSelectionMode(selectionMode);
        // The assembler's file filter is set only when plain files can be chosen.
        if (selectionMode!=JFileChooser.DIRECTORIES_ONLY)
          fc.setFileFilter(this.assembler._pw());

        // The dialog starts in the current target's directory; if there is none, it starts beside
        // the last file chosen anywhere through _lc._cl; failing both, it keeps the chooser's
        // default directory.
        if (this.packageFile!=null)
          fc.setCurrentDirectory(this.packageFile.getParentFile());
        else
        if (_lc._cl!=null)
          fc.setCurrentDirectory(_lc._cl.getParentFile());

        // Cancelling leaves packageFile and _lc._cl unchanged and saves nothing.
        if (fc.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
          return;

        this.packageFile = fc.getSelectedFile();
        if (this.packageFile!=null)
        {
          // adjustPath lets a subclass rewrite the chosen path, and the flag tells it whether a
          // directory is wanted; a target that does not exist is then created as a directory in
          // directory-only mode and as an empty file otherwise.
          this.packageFile = new File(adjustPath(this.packageFile.getPath(),selectionMode==JFileChooser.DIRECTORIES_ONLY));

          if (!this.packageFile.exists())
          {
            if (selectionMode==JFileChooser.DIRECTORIES_ONLY)
              this.packageFile.mkdir();
            else
              this.packageFile.createNewFile();
          }
        }

        _lc._cl = this.packageFile;
      }

      // saveContents runs both after a new selection and on a plain save to the remembered target.
      saveContents();

      setTitle(this.packageFile.getPath());
    }
    catch (IOException e)
    {
      // An IOException from creating the target or from saveContents is shown under the localized
      // "saveError" title and is not passed to the caller.
      JOptionPane.showMessageDialog(this,e.getMessage(),Assembler._ax._cy("saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public void exportDocument(boolean select)
  {
    try
    {
      // Same flow as savePackage, except that the chosen file goes to exportTo as it is, with no
      // path adjustment and no creation beforehand.
      if (this.exportFile==null || select)
      {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(this.assembler._pw());

        if (this.exportFile!=null)
          fc.setCurrentDirectory(this.exportFile.getParentFile());
        else
        if (_lc._cl!=null)
          fc.setCurrentDirectory(_lc._cl.getParentFile());

        if (fc.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
          return;

        this.exportFile = fc.getSelectedFile();
        // Sharing _lc._cl means that a later package dialog also opens beside this export file.
        _lc._cl = this.exportFile;
      }

      exportTo(this.exportFile);
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(this,e.getMessage(),Assembler._ax._cy("saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public File getPackageFile()
  {
    return this.packageFile;
  }

  /**
   * Any existing file is deleted first so the context is written into an empty target. A
   * NamingException or any other Throwable is passed to Assembler._im and rethrown as an
   * IOException.
   */
  public void writeFile(File file,Context context,_jy env)
    throws IOException
  {
    try
    {
      file.delete();

      Context writeContext = new _nn(file,true);
      try
      {
        _lv._kf(context,writeContext,env,false);
      }
      finally
      {
        // Closing in finally releases the write context even when the copy throws.
        writeContext.close();
      }

    }
    catch (NamingException e)
    {
      Assembler._im(e);
      throw new IOException(e.getMessage());
    }
    catch (Throwable t)
    {
      Assembler._im(t);
      throw new IOException(t.getMessage());
    }
  }

  public Assembler getAssembler()
  {
    return this.assembler;
  }

  public void setTitle(String title)
  {
    // Besides the internal frame title, the external window, when present, gets the same text, and
    // the assembler is told through _px.
    super.setTitle(title);

    if (this.externalFrame!=null)
      this.externalFrame.setTitle(title);

    this.assembler._px(this,title);
  }

  public boolean closeDocument()
  {
    // The frame is handed to the assembler's _py, and the method returns true without checking
    // anything.
    getAssembler()._py(this);
    return true;
  }

  public Icon getFrameIcon()
  {
    // A new ImageIcon is built on every call; AssemblerExternalFrame casts the result to
    // ImageIcon, so overrides must keep returning one.
    return new ImageIcon(this.assembler.getIconImage());
  }

  public abstract JComponent getContentComponent();

  /**
   * Creates the menubar for this frame.
   */
  public JMenuBar createMenuBar(Object invoker)
  {
    // Save passes false and Save As passes true to SaveAction, matching the select flag of
    // savePackage.
    JMenuBar menubar = new JMenuBar();

    JMenu fileMenu = new JMenu(Assembler._ax._cy("fileMenu"));
    fileMenu.add(getAssembler()._dx("save","save",new SaveAction(this,false)));
    fileMenu.add(getAssembler()._dx("saveAs","saveAs",new SaveAction(this,true)));
    fileMenu.add(getAssembler()._dx("Dock",null,new InternalizeFrameAction(this)));
    fileMenu.add(getAssembler()._dx("closeDocument","close",new CloseDocumentAction(this)));
    menubar.add(fileMenu);

    return menubar;
  }

  /**
   * Copies the configuration context into the package file's context
   * and then stores the configuration.
   *
   */
  public void loadPackage(XMLConfig xmlConfig)
    throws IOException
  {
    // packageFile must already be set, because its URL is read here. The copy and applyContext run
    // only when both contexts exist and differ. A NamingException there reaches the caller as an
    // IOException, while an IOException in the store steps below is shown in a dialog instead.
    Context configContext = xmlConfig._gm();
    Context binaryContext = _lv._gm(packageFile.toURL(),false);

    try
    {
      if (configContext!=null && binaryContext!=null &&
          !configContext.equals(binaryContext))
      {
        _lv._kf(configContext,binaryContext);
        applyContext(binaryContext);
      }
    }
    catch (NamingException ne)
    {
      throw new IOException(ne.getMessage());
    }

    try
    {
      // The order is fixed: the config is switched to the package context, the prepareStore hook
      // runs, the title becomes the package path, the config is stored, and its context is passed
      // to _lv._pz.
      xmlConfig._et(binaryContext);
      prepareStore();
      setTitle(packageFile.getPath());
      storeConfig(xmlConfig);
      _lv._pz(xmlConfig._gm());
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(this,e.getMessage(),Assembler._ax._cy("saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Hook for subclasses, called before the configuration is stored.
   *
   */
  protected void prepareStore()
    throws IOException
  {
  }

  /**
   * Stores the configuration.
   *
   */
  protected void storeConfig(XMLConfig xmlConfig)
    throws IOException
  {
    // The default only stores the configuration; subclasses override this to change how it is
    // persisted.
    xmlConfig.store();
  }

  public abstract void openFile(String path)
    throws IOException;

  protected abstract void saveContents()
    throws IOException;

  public abstract void exportTo(File export)
    throws IOException;

  public _mq createDescriptor(String id,int x, int y, int width, int height)
  {
    // The descriptor holds the id, size and position; package and export paths are added only for
    // targets that are set, and unset ones keep the descriptor's defaults.
    _mq descriptor = new _mq();

    descriptor._qa(id);
    descriptor._ln(width,height);
    descriptor._lm(x,y);

    if (this.packageFile!=null)
      descriptor._qb(this.packageFile.getPath());

    if (this.exportFile!=null)
      descriptor._qc(this.exportFile.getPath());

    return descriptor;
  }

  protected abstract void applyContext(Context context);

  public int getSelectionMode()
  {
    // The default lets the dialog accept files and directories; a subclass returning
    // DIRECTORIES_ONLY makes savePackage skip the filter and create a directory.
    return JFileChooser.FILES_AND_DIRECTORIES;
  }

  /**
   * Adjusts the target path if necessary.
   */
  public String adjustPath(String path,boolean isDirectory)
  {
    // The default keeps the path unchanged.
    return path;
  }
}
