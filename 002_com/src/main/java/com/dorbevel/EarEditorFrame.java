/*
 * Edits one enterprise archive (an ApplicationConfig) in a document frame; the archive field holds
 * the model and archiveEditor, an ArchiveEditorPanel, shows it. openFile builds a config either
 * from the application's own naming context or from a path resolved against the working directory,
 * loads it and passes it to openArchive, which updates the field and the panel together. Saving
 * goes through the inherited saveConfig; storeConfig writes the descriptor and afterSave saves the
 * panel's archive. onContextChanged forwards a new naming context to the panel, so init must have
 * built the panel first.
 */
package com.dorbevel;

import com.dorbevel.server.ConfigFileNotFoundException;
import com.dorbevel.xml.XMLConfig;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class EarEditorFrame extends DocumentFrame
{
  protected ArchiveEditorPanel archiveEditor;
  protected ApplicationConfig archive;
  
  public void init() 
  {   
    // A null archive gets a placeholder so the panel always has a model; an archive set earlier,
    // as by preInit, is kept.
    if(archive == null)
      this.archive = new ApplicationConfig("Default archive", false);
    try
    {
      this.archiveEditor = new ArchiveEditorPanel(this.archive, false);
      this.setContentPane(archiveEditor);
    }
    catch(IOException ioe)
    {
      // The panel's IOException is rethrown unchecked, carrying only its text, because init
      // declares no checked exceptions.
      throw new RuntimeException(ioe.toString());
    }
  }
  
  public void saveContent() throws IOException
  {
    // Returns without saving when no archive is set.
    if(this.archive == null) return;
    this.saveConfig(this.archive);
  }

  /**
   * Saves the archive currently shown in the editor panel.
   **/
  protected void afterSave() throws IOException
  {
    this.archiveEditor.getArchive().save();
  }
  
  public void openArchive(ApplicationConfig c) throws InstantiationException, IOException
  {
    this.archive = c;
    this.archiveEditor.openArchive(c);
  }
  
  public EarEditorFrame(AppFrame parent, String startPath)
  {
    super(parent, startPath);
  }

  public JComponent createContentPane() 
  {
    // Builds a fresh panel on the current archive; it is not stored in archiveEditor, so methods
    // using that field still act on the panel made in init.
    try { return new ArchiveEditorPanel(this.archive, false);}
    catch(IOException ioe) { throw new RuntimeException(ioe.toString());}
  }
  
  public ApplicationConfig getArchive() { return this.archive;}
  
  public void exportTo(File dir) throws IOException
  {
    Set fileTypes = new HashSet();
    fileTypes.add("dat");
    fileTypes.add("codebase");
    fileTypes.add("sln");
    fileTypes.add("vjp");
    fileTypes.add("java");
    // The five names go into a SetNameFilter wrapped in a NegatedNameFilter, and the archive's
    // whole naming context is exported to dir through it.
    exportContext(dir, this.archive.getNamingContext(), 
      new NegatedNameFilter(new SetNameFilter(fileTypes)));
  }

  public String adjustPath(String file, boolean ignoreFilters)
  {
    // Example: "shop" becomes "shop.ear", "shop.ear" is left alone, and with ignoreFilters true
    // "shop" comes back unchanged.
    if(!ignoreFilters && !file.endsWith(".ear"))
      file = file + ".ear";
    return file;
  }
  
  protected void preInit()
  {
    this.archive = new ApplicationConfig("Archive", false);
  }
  
  public void openFile(String file) throws IOException
  {
    if(getApp().getContext() != null)
    {
      try
      {
        ApplicationConfig config = new ApplicationConfig("Enterprise Archive", 
          null, getApp().getContext(), null, false);
        try
        {
          config.setContext(getApp().getContext());
          // A missing config file is swallowed, so an empty context still opens as a new archive.
          config.load();
        }
        catch(ConfigFileNotFoundException cfnfe){}
          
        this.openArchive(config);
        this.setTitle(file);
      }
      catch(InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this, ie.getMessage(), "Error loading archive", 
          JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    {
      // A descriptor path is cut back to the archive root, e.g. "shop/META-INF/application.xml"
      // becomes "shop/".
      if(file.endsWith("META-INF/application.xml"))
        file = file.substring(0, file.length()-"META-INF/application.xml".length());

      try
      {
        URL url = UrlUtil.resolveUrl(new File(".").toURL(), file);
        Context oldContext = (this.archive == null) ? null : this.archive.getNamingContext();
        Context urlContext = ContextUtils.openUrlContext(url, false);
        
        try
        {
          // When the archive moves to a different context, the old context's contents are copied
          // into the new one and the panel is pointed at it before the new config loads.
          if(oldContext != null && urlContext!= null && !oldContext.equals(urlContext))
          {
            ContextUtils.copyContents(oldContext, urlContext);
            this.onContextChanged(urlContext);
          }
        }
        catch(NamingException ne)
        {
          // NamingException becomes IOException to fit this method's signature.
          throw new IOException(ne.getMessage());
        }
        
        ApplicationConfig ac = ApplicationConfig.openApplication("Archive", url, null, false);
        try
        {
          ac.setContext(urlContext);
          ac.load();
        }
        catch(ConfigFileNotFoundException cfne)
        {
        }

        this.openArchive(ac);
        this.setTitle(file);
      }
      catch(InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this, ie.getMessage(), "Error loading archive", 
          JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  public int getSelectionMode()
  {
    int answer = JOptionPane.showConfirmDialog(this, 
      "Save to a directory?\n"+
      "Answering no creates a standard (per the J2EE spec)\n"+
      "archive, answering yes creates saves to a directory\n"+
      "which is an Orion-specific feature\n"+
      "but that can ease development.", "Save to a directory?",  JOptionPane.YES_NO_OPTION);
    // Only an explicit Yes picks directories; No or closing the dialog gives FILES_ONLY.
    return (answer == JOptionPane.YES_OPTION) ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY;
  }
  
  /**
   * The cast means any XMLConfig that is not an ApplicationConfig fails with ClassCastException.
   */
  protected void storeConfig(XMLConfig config) throws IOException
  {
    ((ApplicationConfig)config).storeDescriptor(false);
  }
  
  public void onContextChanged(Context newContext)
  {
    this.archiveEditor.setContext(newContext);
  }

}
