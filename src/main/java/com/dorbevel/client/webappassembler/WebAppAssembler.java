/*
 * Opens a Swing assembler window for web applications. main builds one with no enterprise archive
 * or naming context, passing the first command-line argument if there is one, and sets a 600 by
 * 400 size when locationSet is false. The window offers a file filter for .war files and web.xml,
 * creates WebAppAssemblerDocumentFrame documents for new work, and uses the webApp property icon.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.LocalizedResources;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.deployment.EnterpriseArchive;

import javax.naming.Context;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class WebAppAssembler
    extends Assembler
{

    /**
     * Shared by every instance; the constructor hands this same resources object to the
     * superclass.
     */
    public static LocalizedResources resourceManager = LocalizedResources.getInstance("com/dorbevel/client/webappassembler/WebAppAssembler");
    protected EnterpriseArchive enterpriseArchive;

    public static void main(String[] aStringArray)
    {
	WebAppAssembler assembler = new WebAppAssembler(null, aStringArray.length > 0 ? aStringArray[0] : null, null);
	if (!assembler.locationSet)
	    assembler.setSize(600, 400);
	assembler.setVisible(true);
    }

    protected void customizeMenuBar(JMenuBar mbMenuBar)
    {
        // NOP
    }

    public FileFilter createFileFilter()
    {
	return new ExtensionFileFilter("Web-Application", new String[] 
	{ ".war", "web.xml" }, true);
    }

    public AssemblerDocumentFrame createDocumentFrame()
    {
	return new WebAppAssemblerDocumentFrame(this, "Unnamed Web Application " + nextDocumentId());
    }

    public WebAppAssembler(EnterpriseArchive aEnterpriseArchive, String aString, Context aContext)
    {
	super("webappassembler", resourceManager, aString, aContext);
        enterpriseArchive = aEnterpriseArchive;
	setIconImage(AssemblerPanel.iconRenderer.getPropertyIcon("webApp").getImage());
    }
}
