/*
 * A document window that holds one EnterpriseArchive together with the EARAssemblerPanel that
 * displays and edits it. init or postInit supply a default archive, and postInit builds the panel;
 * after that, openPackage loads an archive either from a file path or from the assembler's
 * pre-supplied context and hands it to setArchive, which reloads the panel. Saving, exporting and
 * the directory-or-archive choice are the EAR-specific hooks that the AssemblerDocumentFrame base
 * class calls.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel.ClassNameFilter;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ConfigFileNotFoundException;
import com.dorbevel.server.deployment.EnterpriseArchive;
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

public class EARAssemblerDocumentFrame extends AssemblerDocumentFrame
{
  public void saveContents() throws IOException
  {
    // A frame with no archive has nothing to save.
    if (archive==null) return;
    loadConfig(archive);
  }

  protected void onConfigLoaded() throws IOException
  {
    // After a configuration load, every node in the archive tree is undeployed.
    earPanel.getTreeRoot().undeployAll();
  }

  /**
   * Can be overridden by sub-classes to customize the storing of config files.
   */
  protected void storeConfig(XMLConfig x) throws IOException
  {
    ((EnterpriseArchive)x).saveConfig(false);
  }

  /**
   * The first branch opens an archive from a path; the second uses the assembler's pre-supplied
   * context and uses the file name only as the window title.
   */
  public void openPackage(String fileName) throws IOException
  {
    if (getAssembler().getPreContext()==null)
    {
      // A path pointing at the descriptor is trimmed to the archive root:
      // "app/META-INF/application.xml" becomes "app/".
      if (fileName.endsWith("META-INF/application.xml"))
        fileName = fileName.substring(0, fileName.length() - "META-INF/application.xml".length());

      try
      {
        // Relative paths are resolved against the current working directory.
        URL url = ClassPathUtils.resolveUrl(new File(".").toURL(), fileName);
        Context previousContext = (archive==null)?null:archive.getContext();
        Context context = ContextUtils.openContext(url, false);
        try
        {
          // When a different context is opened over an existing archive, the old contents are
          // copied into the new context and the tree is rebound to it.
          if (previousContext!=null && context!=null && !previousContext.equals(context))
          {
            ContextUtils.copyContents(previousContext,    context);
	    attachContext(context);
          }
        }
        catch (NamingException x)
        {
          // Naming failures are rethrown as IOException to fit the method's signature, keeping
          // only the message.
          throw new IOException(x.getMessage());
        }
        EnterpriseArchive a = EnterpriseArchive.open("Archive", url, null, false);
        try
        {
          a.setContext(context);
          // A missing configuration file is not an error, so an archive without a descriptor still
          // opens with default settings.
          a.loadConfig();
        }
        catch (ConfigFileNotFoundException x)
        {

        }
        // setArchive also reloads the panel, so it has to run after the configuration is loaded.
        setArchive(a);
        setTitle(fileName);
      }
      catch (InstantiationException x)
      {
        JOptionPane.showMessageDialog(this, x.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    {
      try
      {
        EnterpriseArchive a = new EnterpriseArchive("Enterprise Archive", null, getAssembler().getPreContext(), null, false);
        try
        {
          a.setContext(getAssembler().getPreContext());
          a.loadConfig();
        }
        catch (ConfigFileNotFoundException x)
        {

        }
        setArchive(a);
        setTitle(fileName);
      }
      catch (InstantiationException x)
      {
        JOptionPane.showMessageDialog(this, x.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  protected void init()
  {
    archive = new EnterpriseArchive("Archive", false);
  }

  public void exportTo(File file) throws IOException
  {
    Set vfilter = new HashSet();
    vfilter.add("dat");
    vfilter.add("codebase");
    vfilter.add("sln");
    vfilter.add("vjp");
    vfilter.add("java");
    // Entries that the name filter matches for any of these five strings are left out of the
    // written package.
    writePackage(file, archive.getContext(), new NegatedClassFilter(new ClassNameFilter(vfilter)));
  }

  public void postInit()
  {
    // Keeps an archive set by init or openPackage and creates a default one only when none exists.
    if (archive==null) archive = new EnterpriseArchive("Default archive", false);
    try {
      // If building the panel throws IOException, the content pane stays unset and earPanel is not
      // assigned.
      earPanel = new EARAssemblerPanel(archive, false);
      setContentPane(earPanel);
    }
    catch (IOException x){}
  }

  public JComponent createContentComponent()
  {
    try {
      return new EARAssemblerPanel(archive, false);
    }
    catch (IOException x)
    {
      // The method cannot declare IOException, so the failure is rethrown unchecked, keeping only
      // the message text.
      throw new RuntimeException(x.toString());
    }
  }

  /**
   * Requires earPanel to have been built by postInit, because the panel is reloaded at once with
   * the new archive.
   */
  public void setArchive(EnterpriseArchive a) throws InstantiationException, IOException
  {
    this.archive = a;
    earPanel.loadArchive(a);
  }

  public EnterpriseArchive getArchive()
  {
    return archive;
  }

  /**
   * Passes the given context on to the panel's tree.
   * Called from {@link #openPackage(String)}.
   */
  public void attachContext(Context context)
  {
    earPanel.setContext(context);
  }

  public int getFileSelectionMode()
  {
    // "Yes" saves to a directory; "no" or closing the dialog saves as a single archive file.
    int r = JOptionPane.showConfirmDialog(this,
                                         "Save to a directory?\n" + "Answering no creates a standard (per the J2EE spec)\n" +
                                         "archive, answering yes creates saves to a directory\n" +
                                         "which is an Orion-specific feature\n" +
                                         "but that can ease development.", "Save to a directory?", JOptionPane.YES_NO_OPTION);
    int fileSelectionMode = JFileChooser.FILES_ONLY;
    if (r==JOptionPane.YES_OPTION) fileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
    return fileSelectionMode;
  }

  public String toPackagePath(String path, boolean dir)
  {
    // Example: a file save of "myapp" becomes "myapp.ear"; directory paths are returned unchanged.
    if (!dir && !path.endsWith(".ear")) return path + ".ear";
    return path;
  }

  protected EARAssemblerPanel earPanel;
  protected EnterpriseArchive archive;

  public EARAssemblerDocumentFrame(Assembler assembler, String title)
  {
    super(assembler, title);
  }
}
