/*
 * Internal frame for one assembler document, tied to a package file and, once exported, to an
 * export file. Subclasses supply the content component, saving, exporting, opening and attaching a
 * naming context. This class handles choosing files, creating the target, passing title changes to
 * the assembler and to any external frame, and writing a context into a fresh archive.
 * ComponentUtils.logDirectory is a static shared by every document and holds the last chosen
 * location. The constructor calls init and then postInit, so subclass overrides of these hooks run
 * before the subclass's own field initializers and constructor body.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ArchiveContext2;
import com.dorbevel.ComponentUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.DocumentInfo;
import com.dorbevel.NameFilter;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.xml.XMLConfig;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

public abstract class AssemblerDocumentFrame
  extends JInternalFrame
{
  /**
   * This field holds the path of the package to which we are attached.
   */
  protected File packageFile;

  /**
   * This field holds the path of the export package to which we are attached.
   */
  protected File exportFile;

  /**
   * This field holds the parent assembler.
   */
  protected Assembler assembler;

  /**
   * This field holds the external frame.
   */
  protected AssemblerExternalFrame externalFrame;

  /**
   * Hook run from the constructor before postInit; the assembler field is already set by then. It
   * does nothing here.
   */
  protected void init()
  {}

  public void postInit()
  {}

  /**
   * The dialog appears only when no package file is set yet or saveAs is true; otherwise the known
   * file is saved again silently. Cancelling the dialog returns without saving or changing the
   * title. IOExceptions from creating the target or from saveContents are shown in an error
   * dialog, not rethrown.
   */
  public void saveDocument(boolean saveAs)
  {
    try
    {
      if (packageFile == null || saveAs)
      {
        JFileChooser chooser = new JFileChooser();

        int mode = getFileSelectionMode();

        chooser.setFileSelectionMode(mode);

        // In directory-only mode no file filter is installed, so any directory can be picked.
        if (mode != JFileChooser.DIRECTORIES_ONLY)
          chooser.setFileFilter(assembler.createFileFilter());

        // The chooser opens in the folder of the current package or, failing that, the parent of
        // the last location used by any document.
        if (packageFile != null)
          chooser.setCurrentDirectory(packageFile.getParentFile());
        else if (ComponentUtils.logDirectory != null)
          chooser.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
          return;

        packageFile = chooser.getSelectedFile();

        if (packageFile != null)
        {
          String path = packageFile.getPath();

          // toPackagePath lets a subclass rewrite the chosen path, given whether a directory was
          // picked; the base version returns it unchanged.
          packageFile = new File(toPackagePath(path, mode == JFileChooser.DIRECTORIES_ONLY));

          // A missing target is created as a directory or an empty file, depending on the
          // selection mode, before saveContents writes into it.
          if (!packageFile.exists())
          {
            if (mode == JFileChooser.DIRECTORIES_ONLY)
              packageFile.mkdir();
            else
              packageFile.createNewFile();
          }
        }

        // Recording the target here makes the next chooser in any document open in its parent
        // folder.
        ComponentUtils.logDirectory = packageFile;
      }

      saveContents();

      setTitle(packageFile.getPath());
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(this,
                                    ex.getMessage(),
                                    Assembler.classResources.getString(
          "saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Works like saveDocument but always uses the assembler's file filter, leaves the chosen path
   * unchanged and creates nothing. The export file is kept, so later calls without saveAs export
   * silently to the same place.
   */
  public void exportDocument(boolean saveAs)
  {
    try
    {
      if (exportFile == null || saveAs)
      {
        JFileChooser chooser = new JFileChooser();

        chooser.setFileFilter(assembler.createFileFilter());

        if (exportFile != null)
          chooser.setCurrentDirectory(exportFile.getParentFile());
        else if (ComponentUtils.logDirectory != null)
          chooser.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
          return;

        exportFile = chooser.getSelectedFile();

        ComponentUtils.logDirectory = exportFile;
      }

      exportTo(exportFile);
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(this,
                                    ex.getMessage(),
                                    Assembler.classResources.getString(
          "saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public File getPackageFile()
  {
    return packageFile;
  }

  /**
   * Deletes the target first so the archive is built from scratch. NamingExceptions, and any other
   * Throwable, are logged and become IOExceptions.
   */
  public void writePackage(File file, Context context, NameFilter mediator)
      throws IOException
  {
    try
    {
      // The archive is then rebuilt from the context alone, so entries left over from an earlier
      // write do not survive.
      file.delete();

      Context archive = new ArchiveContext2(file, true);

      try
      {
        // Only entries accepted by the mediator filter are copied. The finally block closes the
        // archive even when copying fails.
        ContextUtils.copyContents(context, archive, mediator, false);
      }
      finally
      {
        archive.close();
      }
    }
    catch (NamingException ex)
    {
      EJBMaker.logError(ex);

      // The NamingException becomes an IOException carrying only its message; the Throwable branch
      // below also keeps the cause.
      throw new IOException(ex.getMessage());
    }
    catch (Throwable ex)
    {
      EJBMaker.logError(ex);

      throw new IOException(ex.getMessage(), ex);
    }
  }

  public Assembler getAssembler()
  {
    return assembler;
  }

  /**
   * The title is mirrored to the external frame, which adds the assembler's title in front, and
   * reported to the assembler.
   */
  public void setTitle(String s)
  {
    super.setTitle(s);

    if (externalFrame != null)
      externalFrame.setTitle(s);

    assembler.setDocumentTitle(this, s);
  }

  /**
   * Here closing can't be refused: the document is removed from the assembler and true is
   * returned.
   */
  public boolean confirmClose()
  {
    getAssembler().removeDocument(this);

    return true;
  }

  public Image getAssemblerIcon()
  {
    return assembler.getIconImage();
  }

  public abstract JComponent createContentComponent();

  /**
   * Builds a File menu with Save, Save As, Dock and Close. Each action is bound to this document
   * frame.
   */
  public JMenuBar createMenuBar(Object context)
  {
    JMenuBar mb = new JMenuBar();
    JMenu fileMenu = new JMenu(Assembler.classResources.getString("fileMenu"));

    fileMenu.add(getAssembler().createMenuItem("save", "save",
                                               new SaveAction(this, false)));
    fileMenu.add(getAssembler().createMenuItem("saveAs", "saveAs",
                                               new SaveAction(this, true)));

    fileMenu.add(getAssembler().createMenuItem("Dock", null,
                                               new InternalizeFrameAction(this)));

    fileMenu.add(getAssembler().createMenuItem("closeDocument", "close",
                                               new CloseDocumentAction(this)));

    mb.add(fileMenu);

    return mb;
  }

  /**
   * Opens the package file as a context. If the config was attached to a different context, its
   * content is first copied into the package context, which is then attached to the subclass. A
   * NamingException during that copy is rethrown as an IOException. IOExceptions in the later
   * steps are shown in an error dialog instead.
   */
  public void loadConfig(XMLConfig config)
      throws IOException
  {
    Context oldContext = config.getContext();
    Context newContext = ContextUtils.openContext(packageFile.toURL(), false);

    try
    {
      // When either context is null or the two are equal, nothing is copied and the subclass is
      // not re-attached.
      if (oldContext != null && newContext != null && !oldContext.equals(newContext))
      { //copy the current content into the package and attach it
        ContextUtils.copyContents(oldContext, newContext);

        attachContext(newContext);
      }
    }
    catch (NamingException ex)
    {
      throw new IOException(ex.getMessage());
    }

    try
    {
      // The config is switched to the package context before the hook and the store, so both work
      // on the package.
      config.setContext(newContext);

      onConfigLoaded();

      setTitle(packageFile.getPath());

      storeConfig(config);

      // Flushing after store makes the stored configuration reach the package itself.
      ContextUtils.flushContext(config.getContext());
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(this,
                                    ex.getMessage(),
                                    Assembler.classResources.getString(
          "saveError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  protected void onConfigLoaded()
      throws IOException
  {}

  protected void storeConfig(XMLConfig config)
      throws IOException
  {
    config.store();
  }

  public abstract void openPackage(final String s)
      throws IOException;

  protected abstract void saveContents()
      throws IOException;

  public abstract void exportTo(File file)
      throws IOException;

  /**
   * Captures GUI type, bounds and paths for saving the workspace. A path is recorded only when
   * that file has been set.
   */
  public DocumentInfo createState(String guiType, int x, int y, int w, int h)
  {
    DocumentInfo state = new DocumentInfo();

    state.setGuiType(guiType);
    state.setSize(w, h);
    state.setPosition(x, y);

    if (packageFile != null)
      state.setPath(packageFile.getPath());

    if (exportFile != null)
      state.setExportPath(exportFile.getPath());

    return state;
  }

  protected abstract void attachContext(final Context context);

  /**
   * Subclasses may return DIRECTORIES_ONLY. saveDocument then drops the file filter and creates a
   * directory rather than a file.
   */
  public int getFileSelectionMode()
  {
    return JFileChooser.FILES_AND_DIRECTORIES;
  }


  public String toPackagePath(String path, boolean dir)
  {
    return path;
  }

  public AssemblerDocumentFrame(Assembler assembler, String title)
  {
    // The flags make the frame resizable, closable, maximizable and iconifiable.
    super(title, true, true, true, true);

    this.assembler = assembler;
    init();
    postInit();
  }

}
