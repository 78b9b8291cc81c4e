/*
 * Provides an Assembler document frame that shows one EARDeployerPanel. The five-argument
 * constructor runs in a fixed order: the superclass, then the deployer, client and administrator
 * fields, then initContentPane, then an optional setArchive. setArchive depends on earPanel, so
 * the constructor throws InstantiationException before that step if the panel could not be built.
 * Saving, opening, exporting and attaching a context do nothing.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.JComponent;

public class EARDeployerDocumentFrame extends AssemblerDocumentFrame {
    protected EARDeployerPanel earPanel;
    protected EnterpriseArchive archive;
    protected Assembler deployer;
    protected ApplicationDeployer client;
    protected ApplicationServerAdministrator administrator;

    /**
     * Builds the panel from the current archive and client fields. If construction fails with
     * InstantiationException or IOException, earPanel stays null and the constructor reports the
     * failure.
     */
    public void initContentPane()
    {
  try {
      EARDeployerPanel panel = new EARDeployerPanel(archive,
                                  client);
      this.earPanel = panel;
      this.setContentPane(panel);
  } catch (InstantiationException e) {  
  } catch (IOException e) {  
  }
    }

    @Override
    public JComponent createContentComponent()
    {
  try
  {
      // Returns a new panel on each call, separate from the one held in earPanel.
      return new EARDeployerPanel(archive, client);
  } catch (InstantiationException e)
  {  
      return null;
  } catch (IOException e)
  {
      // Only the message text of the IOException is carried into the RuntimeException.
      throw new RuntimeException(e.toString());
  }
    }
    
    public void setArchive(EnterpriseArchive archive)
  throws InstantiationException, IOException
    {
  this.archive = archive;
  // This requires earPanel to exist, so it can only run after initContentPane has built the panel.
  earPanel.setArchive(archive);
    }

    protected void init()
  {
        try
  {
      // Replaces the archive field with a new archive named "theApp". Any failure is printed and
      // leaves the previous value.
      archive = new EnterpriseArchive("theApp", false);
  } catch (Throwable e)
  {
      e.printStackTrace();
  }
    }

    public void saveContents() { }
    public void openPackage(String filename) { }
    public void exportTo(File file) throws IOException { }
    public void attachContext(Context context) { }

    public EARDeployerDocumentFrame(Assembler ejbAssembler, String uri) 
	throws InstantiationException
    {
	// Delegates with no archive, client or administrator.
	this(ejbAssembler, uri, null, null, null);
  this.deployer = ejbAssembler;
    }

    public EARDeployerDocumentFrame(Assembler ejbAssembler, String uri, EnterpriseArchive ea, ApplicationDeployer theClient, ApplicationServerAdministrator theAdministrator) 
	throws InstantiationException
    {
	super(ejbAssembler, uri);
  this.deployer = ejbAssembler;
  this.client = theClient;
  this.administrator = theAdministrator;

        // The panel must exist before setArchive runs, because setArchive forwards to it.
        initContentPane();
        if (earPanel == null) throw new InstantiationException("EARDeployerPanel could not be built");

        try {
            // An archive is attached only when one is given. I/O failures while attaching are
            // rethrown as InstantiationException.
            if (ea != null) setArchive(ea);
        } catch (IOException e) {  
            // InstantiationException has no constructor that takes a cause, so initCause attaches
            // the IOException afterwards.
            InstantiationException ie = new InstantiationException(e.toString());
            ie.initCause(e);
            throw ie;
        }
    }
}
