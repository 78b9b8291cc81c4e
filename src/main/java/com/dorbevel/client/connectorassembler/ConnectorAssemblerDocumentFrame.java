/*
 * Edits one connector archive in a document frame, shown through a ConnectorAssemblerPanel.
 * postInit must run before setArchive or attachContext, because both go through the panel it
 * installs. openPackage builds a new archive from a path, loads its descriptor and passes it to
 * setArchive, which updates the field and the panel together. exportTo writes the archive's
 * context through a negated class-name filter built from a set holding "java".
 */
package com.dorbevel.client.connectorassembler;

import com.dorbevel.ClassNameFilter;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ContextBase;
import com.dorbevel.ContextUtils;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ConfigFileNotFoundException;
import com.dorbevel.server.connector.deployment.ConnectorArchive;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Document frame holding one connector archive; openPackage replaces it with one read from a
 * ".rar" archive or directory.
 */
public class ConnectorAssemblerDocumentFrame extends AssemblerDocumentFrame
{
  protected ConnectorAssemblerPanel connectorPanel;
  protected ConnectorArchive archive;

  public void postInit()
  {
    // A frame opened without an archive gets an unnamed one with a fresh context, so the panel is
    // never built on null.
    if (archive == null)
    {
      archive = new ConnectorArchive("Unnamed Connector-Archive");
      archive.setContext(new ContextBase("Archive", null, false));
    }
    connectorPanel = new ConnectorAssemblerPanel(archive, false);
    setContentPane(connectorPanel);
  }

  public JComponent createContentComponent()
  {
    return new ConnectorAssemblerPanel(archive, false);
  }

  public void setArchive(ConnectorArchive archive)
  {
    this.archive = archive;
    // connectorPanel is set only by postInit, so this call needs postInit to have run first.
    connectorPanel.setArchive(archive);
  }

  public void saveContents() throws IOException
  {
    loadConfig(archive);
  }

  public void openPackage(String path) throws IOException
  {
    // A path to the descriptor is cut back to the archive root.
    if (path.endsWith("META-INF/ra.xml"))
      path = path.substring(0, path.length() - "META-INF/ra.xml".length());
    ConnectorArchive connector = new ConnectorArchive(path);
    // The path is resolved against the URL of the current working directory.
    connector.setContext(ContextUtils.openContext(ClassPathUtils.resolveUrl(new File(".").toURL(), path), false));
    try
    {
      // A missing descriptor is ignored, and a failing one is shown in a dialog; in both cases the
      // archive is still installed and titled.
      connector.loadConfig();
    }
    catch (ConfigFileNotFoundException e)
    {
    }
    catch (InstantiationException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error loading connector-archive", JOptionPane.ERROR_MESSAGE);
    }
    setArchive(connector);
    setTitle(path);
  }

  public void exportTo(File file) throws IOException
  {
    Set excluded = new HashSet();
    excluded.add("java");
    writePackage(file, archive.getContext(), new NegatedClassFilter(new ClassNameFilter(excluded)));
  }

  public void attachContext(Context context)
  {
    connectorPanel.setContext(context);
  }

  public String toPackagePath(String path, boolean directory)
  {
    // For example "mail" becomes "mail.rar"; directory paths and names already ending in ".rar"
    // are returned unchanged.
    if (!directory && !path.endsWith(".rar"))
      return path + ".rar";
    return path;
  }

  public ConnectorAssemblerDocumentFrame(Assembler assembler, String title)
  {
    super(assembler, title);
  }
}
