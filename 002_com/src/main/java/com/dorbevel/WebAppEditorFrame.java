/*
 * Edits one web application (a WebAppConfig2) in a document frame, paired with a WebAppEditorPanel
 * held in webEditor. openFile loads a config from the application's naming context or from a path
 * resolved against the working directory and passes it to openWebApp, which updates the field and
 * the panel together; saveContent hands the config to the inherited saveConfig.
 */
package com.dorbevel;

import com.dorbevel.server.ConfigFileNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class WebAppEditorFrame extends DocumentFrame
{
  protected WebAppEditorPanel webEditor;
  protected WebAppConfig2 webApp;
  protected ApplicationConfig parentArchive;

  public void init() 
  {   
    if(webApp == null)
    {
      // With no web app yet, a placeholder under parentArchive is backed by an in-memory context
      // so the panel has something to edit.
      webApp = new WebAppConfig2(parentArchive, "webApp", null, null, true);
      webApp.setClassName("Unnamed Web-Application");
      webApp.setContext(new MemoryContext("Archive", null, false));
    }
    try
    {
      this.webEditor = new WebAppEditorPanel(webApp, false);
      this.setContentPane(webEditor);
    }
    catch(InstantiationException ie) 
    {   
      // On failure webEditor stays unset and no content pane is installed.
      ie.printStackTrace();
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
  
  public void openWebApp(WebAppConfig2 c) throws InstantiationException, IOException
  {
    this.webApp = c;
    this.webEditor.setWebApp(c);
  }

  public void saveContent() throws IOException
  {
    this.saveConfig(webApp);
  }

  public WebAppEditorFrame(AppFrame parent, String startPath)
  {
    super(parent, startPath);
  }

  public JComponent createContentPane() 
  {
    try { return new WebAppEditorPanel(webApp, false);}
    catch(InstantiationException ie) { throw new RuntimeException(ie.toString());}
    catch(IOException ioe) { throw new RuntimeException(ioe.toString());}

  }
  
  public void exportTo(File dir) throws IOException
  {
    Set fileTypes = new HashSet();
    fileTypes.add("dat");
    fileTypes.add("codebase");
    fileTypes.add("sln");
    fileTypes.add("vjp");
    fileTypes.add("java");
    exportContext(dir, this.webApp.getNamingContext(), 
      new NegatedNameFilter(new SetNameFilter(fileTypes)));
  }

  public String adjustPath(String file, boolean ignoreFilters)
  {
    // Example: "shop" becomes "shop.war"; "shop.war", or ignoreFilters true, leaves it as is.
    if(!ignoreFilters && !file.endsWith(".war"))
      file = file + ".war";
    return file;
  }
  
  protected void preInit()
  {
    try
    {
      // With webApp null, init builds its own placeholder.
      this.webApp = null;
    }
    catch(Throwable t) { t.printStackTrace();}
  }
  
  public void openFile(String file) throws IOException
  {
    if(app.getContext() != null)
    {
      try
      {
        WebAppConfig2 newApp = new WebAppConfig2(null, "webApp", null, null, true);
        newApp.setClassName("Unnamed Web-Application");
        newApp.setContext(app.getContext());
        try
        {
          // A missing config file is swallowed, so an empty context opens as a new web app; this
          // branch does not retitle the frame.
          newApp.load();
        }
        catch(ConfigFileNotFoundException cfnfe){}
          
        this.openWebApp(newApp);
      }
      catch(InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this, ie.getMessage(), "Error loading web-app", 
          JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    {
      // A descriptor path is cut back to the web-app root, e.g. "shop/WEB-INF/web.xml" becomes
      // "shop/".
      if(file.endsWith("WEB-INF/web.xml"))
        file = file.substring(0, file.length()-"WEB-INF/web.xml".length());
      try
      {
        WebAppConfig2 newApp = new WebAppConfig2(null, "webApp", null, null, true);
        // The path resolves against the current directory's URL and its context is opened
        // directly, without copying the previous context's contents.
        newApp.setContext(ContextUtils.openUrlContext(UrlUtil.resolveUrl(new File(".").toURL(), file), false));
        try
        {
          newApp.load();
        }
        catch(ConfigFileNotFoundException cfne)
        {
        }
  
        this.openWebApp(newApp);
        // The title is set both through the application and on the frame itself.
        app.setFrameTitle(this, file);
        this.setTitle(file);

      }
      catch(InstantiationException ie)
      {
        JOptionPane.showMessageDialog(this, ie.getMessage(), "Error loading web-app", 
          JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  public void onContextChanged(Context newContext)
  {
    this.webEditor.setContext(newContext);
  }

}
