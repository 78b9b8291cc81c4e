/*
 * Base for an internal document window that saves, exports and docks its content. Subclasses
 * supply the content pane, file loading, saving and export. saveWithDialog and exportWithDialog
 * choose target files through a chooser, remember the last location in UiUtil.homeDir, then call
 * saveContent or exportTo. saveConfig moves an XMLConfig's naming context to the current file
 * before storing it, and setTitle keeps the docked DocumentWindow and the application in step.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.CloseDocumentAction;
import com.dorbevel.client.assembler.InternalizeFrameAction;
import com.dorbevel.client.assembler.SaveAction;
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

public abstract class DocumentFrame
  extends JInternalFrame
{
  protected File file;

  protected void storeConfig(XMLConfig config) throws IOException
  {
    config.store();
  }

  /**
   * Builds a File menu with save, save-as, dock and close items, each bound to an action that
   * holds this frame.
   */
  public JMenuBar createMenuBar(Object owner){
    JMenuBar bar=new JMenuBar();
    JMenu fileM=new JMenu(AppFrame.assemblerResources.getString("fileMenu"));


    fileM.add(getApp().createMenuItem("save","save",new SaveAction(this,false)));
    fileM.add(getApp().createMenuItem("saveAs","saveAs",new SaveAction(this,true)));
    fileM.add(getApp().createMenuItem("Dock",null,new InternalizeFrameAction(this)));
    fileM.add(getApp().createMenuItem("closeDocument","close",new CloseDocumentAction(this)));
    bar.add(fileM);
    return bar;
  }
  protected  abstract void onContextChanged(Context newContext);

  public void init(){

  }

  /**
   * Unregisters the frame from the application and always allows closing.
   */
  public boolean confirmClose(){

    getApp().removeFrame(this);
    return true;

  }

  /**
   * Needs file to be set, because its URL names the target context. If the config's current
   * context differs, its bindings are copied over and subclasses hear of it through
   * onContextChanged; naming errors there reach the caller as IOException. IOExceptions in the
   * later store and flush steps are shown in an error dialog instead of being thrown.
   */
  public void saveConfig(XMLConfig cfg) throws IOException{
    Context oldContext=cfg.getContext();
    Context newContext=ContextUtils.openUrlContext(file.toURL(),false);
    try{
      if(oldContext!=null&&newContext!=null&& !oldContext.equals(newContext)) {
        ContextUtils.copyContents(oldContext,newContext);
        onContextChanged(newContext);
      }

    }catch(NamingException e){
      throw new IOException(e.getMessage());
   }

    // The context is switched before storeConfig so the config is stored into the file's context,
    // and it is flushed only after storing.
    try{
     cfg.setContext(newContext);
    afterSave();
    setTitle(file.getPath());
    storeConfig(cfg);
    ContextUtils.flushContext(cfg.getContext());
    }catch(IOException e){
      JOptionPane.showMessageDialog(this,
                                               e.getMessage(),
                                               AppFrame.assemblerResources.getString("saveError"),
                                               JOptionPane.ERROR_MESSAGE);
    }
  }

  protected void afterSave() throws IOException{};

  protected abstract void saveContent() throws IOException;

  /**
   * This method is to be implemented by classes
   * derived  from DocumentFrame.<p>
   * It provide's components to be placed in the Jframe's content area.
   */
  public abstract JComponent createContentPane();

  public abstract void exportTo(File file) throws IOException;

  public String adjustPath(String path, boolean isDir){
    return path;
  }
  protected void preInit(){

  }

  public abstract void openFile(String path) throws IOException;
  public AppFrame app;

  /**
   * A window for editing content.
   */
  protected DocumentWindow window;
  /**
   * preInit and then init run inside this constructor, so they execute before the subclass's own
   * field initializers.
   */
  public DocumentFrame(AppFrame app,String title){
    super(title, true, true, true, true);
    this.app=app;
    preInit();
    init();

  }
  /**
   * Records the GUI type, bounds, and the save and export paths; a path stays unset while its file
   * is null.
   */
  public InternalFrameState createFrameState(String guiType,int x,int y,int width,int height){
    InternalFrameState row=new InternalFrameState();
    row.setGuiType(guiType);
    row.setSize(width,height);
    row.setPosition(x,y);
    if (file!=null)
    {
      row.setPath(file.getPath());

    }
    if (exportFile!=null)
     row.setExportPath(exportFile.getPath());
     return row;
  }

  /**
   * A chooser appears only when there is no file yet or saveAs is true, and cancelling returns
   * without saving. Otherwise the current file is saved in place and the frame is retitled with
   * its path.
   */
  public void saveWithDialog(boolean saveAs){
    try{
      if(file==null||saveAs)
    {
      JFileChooser fc = new JFileChooser();
      int selMode= getSelectionMode();
      fc.setFileSelectionMode(selMode);
      // Directory-only mode gets no file filter. The chooser starts in the file's folder, or else
      // in the parent of the last used location.
      if (selMode!=JFileChooser.DIRECTORIES_ONLY)
        fc.setFileFilter(app.getFileFilter());
      if (file!=null) fc.setCurrentDirectory(file.getParentFile());
      else
        if (UiUtil.homeDir!=null) fc.setCurrentDirectory(UiUtil.homeDir.getParentFile());
      if (fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
      {
        file=fc.getSelectedFile();
        if (file!=null)
        {
          // adjustPath lets a subclass rewrite the chosen path. A target that does not exist yet
          // is created as an empty directory or file before saveContent runs.
          file=new File(adjustPath(file.getPath(),selMode== JFileChooser.DIRECTORIES_ONLY));
          if(!file.exists())
          {
            if (selMode== JFileChooser.DIRECTORIES_ONLY) file.mkdir();
            else file.createNewFile();
          }
        }
      }
      else return;
    UiUtil.homeDir=file;
    }
    saveContent();
    setTitle(file.getPath());
    }catch(IOException e){

      JOptionPane.showMessageDialog(this,
                                    e.getMessage(),
                                    AppFrame.assemblerResources.getString("saveError"),
                                    JOptionPane.ERROR_MESSAGE);

    }

  }

  public File getFile(){
    return file;
  }

  public void setTitle(String title){
    super.setTitle(title);
    if (window!=null) window.setTitle(title);

    app.setFrameTitle(this,title);
  }

  public Image getAppIcon(){
    return app.getIconImage();
  }

  public AppFrame getApp(){
    return app;

  }

  public int getSelectionMode(){ return JFileChooser.FILES_AND_DIRECTORIES;}

  protected File exportFile;

  /**
   * Works like saveWithDialog, but force asks again even when an export file is known. The chosen
   * file is used as is, with no adjustPath and no creation, and IOExceptions appear in a dialog.
   */
  public void exportWithDialog(boolean force){
    try{
      if (exportFile==null||force)
    {

      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(app.getFileFilter());
      if (exportFile!=null) fc.setCurrentDirectory(exportFile.getParentFile());
      else if (UiUtil.homeDir!=null) fc.setCurrentDirectory(UiUtil.homeDir.getParentFile());
      if (fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
      {
        exportFile=fc.getSelectedFile();
      }
      else return;
      UiUtil.homeDir=exportFile;
      }
      exportTo(exportFile);
   } catch(IOException e){
    JOptionPane.showMessageDialog(this,
                                  e.getMessage(),
                                  AppFrame.assemblerResources.getString("saveError"),
                                  JOptionPane.ERROR_MESSAGE);
  }

  }
  /**
   * Replaces output with a new zip-backed context holding the entries of context that pass filter.
   * Any failure is logged and rethrown as IOException; for anything other than a NamingException,
   * the original is attached as the cause.
   */
  public void exportContext(File output,Context context,StringMatcher filter) throws IOException{
    try{
        output.delete();
         Context targetContext= new ZipBindingContext(output,true);
         ContextUtils.copyContentsFiltered(context,targetContext,filter,false);
      targetContext.close();
    }catch(NamingException e){
      AppFrame.logError(e);
      throw new IOException(e.getMessage());
    }catch(Throwable t){
      AppFrame.logError(t);
      IOException io=new IOException(t.getMessage());
      io.initCause(t);
      throw io;
    }

  }

}
