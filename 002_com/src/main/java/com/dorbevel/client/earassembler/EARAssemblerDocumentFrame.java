/*
 * Hosts one enterprise archive in an assembler document window, keeping the held archive and the
 * EARAssemblerPanel built from it in step through _js, which both load branches of _gh call. _gh
 * builds the archive from _pp()._bzb() when that is non-null, and otherwise from a file name
 * resolved against the current directory. _gd builds the panel on a default archive when none was
 * set, and the save helpers choose between writing an .ear file and writing a directory.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel._lv;
import com.dorbevel._mp;
import com.dorbevel._pm;
import com.dorbevel._pn;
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
import javax.swing.JOptionPane;

public class EARAssemblerDocumentFrame extends AssemblerDocumentFrame
{
  protected EARAssemblerPanel earPanel;
  protected EnterpriseArchive archive;

  public EARAssemblerDocumentFrame(Assembler assembler, String documentName)
  {
    super(assembler, documentName);
  }

  /**
   * Does nothing until an archive has been set or loaded; otherwise it hands the held archive to
   * the inherited _gg overload.
   */
  public void _gg() throws IOException
  {
    if (archive == null)
      return;

    _gg(archive);
  }

  protected void _ps() throws IOException
  {
    earPanel._bxb()._byb();
  }

  protected void _pt(XMLConfig config) throws IOException
  {
    ((EnterpriseArchive) config)._kh(false);
  }

  public void _gh(String fileName) throws IOException
  {
    // A non-null _pp()._bzb() is used both to build the archive and as the argument to _et, and
    // the file name is then only used as the window title.
    if (_pp()._bzb() != null)
    {
      try
      {
	EnterpriseArchive arc = new EnterpriseArchive("Enterprise Archive",
						      null,
						      _pp()._bzb(),
						      null,
						      false);

	// A ConfigFileNotFoundException from _et or _aa is swallowed, so an archive without its config
	// file is still installed and shown.
	try
	{
	  arc._et(_pp()._bzb());
	  arc._aa();
	}
	catch (ConfigFileNotFoundException e)
	{
	}

	_js(arc);
	setTitle(fileName);
      }
      catch (InstantiationException e)
      {
	JOptionPane.showMessageDialog(this, e.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    {
      // A path to the descriptor is cut back to its archive root, e.g.
      // "app/META-INF/application.xml" becomes "app/".
      if (fileName.endsWith("META-INF/application.xml"))
	fileName = fileName.substring(0, fileName.length() - "META-INF/application.xml".length());

      try
      {
	URL url = _mp._kq(new File(".").toURL(), fileName);	  
	// The old context comes from the archive loaded so far, and is null on the first load.
	Context oldCtx = (archive == null) ? null : archive._gm();
	Context newCtx = _lv._gm(url, false);

	try
	{
	  // Copying happens only when both contexts are non-null; a NamingException is rethrown as an
	  // IOException that keeps only its message.
	  if (oldCtx != null && newCtx != null)
	  {
	    // carry the old context over to the new one when they differ
	    if (!oldCtx.equals(newCtx))
	    {
	      _lv._kf(oldCtx, newCtx);
	      _gk(newCtx);
	    }
	  }
	}
	catch (NamingException e)
	{
	  throw new IOException(e.getMessage());
	}

	EnterpriseArchive arc = EnterpriseArchive._ij("Archive", url, null, false);

	try
	{
	  arc._et(newCtx);
	  arc._aa();
	}
	catch (ConfigFileNotFoundException e)
	{
	}

	// _js replaces the held archive and rebuilds earPanel's content, so earPanel must already have
	// been built by _gd.
	_js(arc);
	setTitle(fileName);
      }
      catch (InstantiationException e)
      {
	JOptionPane.showMessageDialog(this, e.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  protected void _gi()
  {
    archive = new EnterpriseArchive("Archive", false);
  }

  public void _gj(File file) throws IOException
  {
    // Names collected here are wrapped in _pn and then _pm and passed to _po with the archive's
    // context.
    Set ignore = new HashSet();
    ignore.add("dat");
    ignore.add("codebase");
    ignore.add("sln");
    ignore.add("vjp");
    ignore.add("java");
    
    _po(file, archive._gm(), new _pm(new _pn(ignore)));
  }

  /**
   * An IOException from the panel is swallowed, which leaves earPanel as it was, null on a first
   * call.
   */
  public void _gd()
  {
    if (archive == null)
      archive = new EnterpriseArchive("Default archive", false);
    
    try
    {
      earPanel = new EARAssemblerPanel(archive, false);
      setContentPane(earPanel);
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Returns a new panel on the held archive on each call, separate from earPanel; an IOException
   * becomes an unchecked RuntimeException.
   */
  public JComponent _ge()
  {
    try
    {
      return new EARAssemblerPanel(archive, false);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public void _js(EnterpriseArchive arc) throws InstantiationException, IOException
  {
    archive = arc;
    earPanel._js(arc);
  }

  public EnterpriseArchive _ij()
  {
    return archive;
  }

  public void _gk(Context ctx)
  {
    earPanel._gk(ctx);
  }
  
  /**
   * YES (0) maps to 1, meaning save as a directory; NO or closing the dialog maps to 0.
   */
  public int _pv()
  {
    return JOptionPane.showConfirmDialog(this, "Save to a directory?\nAnswering no creates a standard (per the J2EE spec)\narchive, answering yes creates saves to a directory\nwhich is an Orion-specific feature\nbut that can ease development.", "Save to a directory?", JOptionPane.YES_NO_OPTION) == 0 ? 1 : 0;
  }

  /**
   * Directory saves keep the path as given, while file saves get ".ear" unless it is already
   * there, e.g. "app" becomes "app.ear".
   */
  public String _gl(String filePath, boolean saveAsDirectory)
  {
    if (saveAsDirectory || filePath.endsWith(".ear"))
      return filePath;
    else
      return filePath + ".ear";
  }
}
