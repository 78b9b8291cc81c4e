/*
 * Holds one web-application descriptor in an assembler document frame and shows it in a
 * WebAppAssemblerPanel. init sets the descriptor to null, and postInit builds a default one with a
 * fresh context named Archive whenever it is still null, then creates the panel. openPackage later
 * replaces the descriptor through setArchive, which hands it to that same panel. Saving passes the
 * descriptor to the inherited loadConfig, and exportTo writes its context to a package file
 * through a name filter.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ContextBase;
import com.dorbevel.ContextUtils;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.NegatedClassFilter;
import com.dorbevel.ClassNameFilter;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.server.ConfigFileNotFoundException;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class WebAppAssemblerDocumentFrame
    extends AssemblerDocumentFrame
{
    protected WebAppAssemblerPanel webAppPanel;
    /**
     * Current descriptor. It is null after init, filled with a default by postInit, and replaced
     * by each successful openPackage.
     */
    protected HttpApplicationDescriptor archive;
    protected EnterpriseArchive enterpriseArchive;

    public void postInit()
    {
        if (archive == null)
        {
            archive = new HttpApplicationDescriptor(enterpriseArchive, "webApp", null, null, true);
            archive.setName("Unnamed Web-Application");
            archive.setContext(new ContextBase("Archive", null, false));
        }

        try
        {
            webAppPanel = new WebAppAssemblerPanel(archive, false);
            setContentPane(webAppPanel);
        } catch (InstantiationException ex)
        {
        } catch (IOException ex)
        {
        }

    }

    public JComponent createContentComponent()
    {
        try
        {
            return new WebAppAssemblerPanel(archive, false);
        } catch (InstantiationException ex)
        {
            // Checked exceptions are rewrapped as unchecked because this method declares none;
            // only the text of the cause is kept, not the cause object.
            throw new RuntimeException(ex.toString());
        } catch (IOException ex)
        {
            throw new RuntimeException(ex.toString());
        }
    }

    public void setArchive(HttpApplicationDescriptor aHttpApplicationDescriptor) throws InstantiationException, IOException
    {
        archive = aHttpApplicationDescriptor;
        // Requires postInit to have created webAppPanel first, otherwise this throws
        // NullPointerException.
        webAppPanel.setArchive(archive);
    }

    public void saveContents()
        throws IOException
    {
	loadConfig(archive);
    }

    public void openPackage(String aString)
        throws IOException
    {

	// With a pre-context from the assembler, the descriptor is built over that context and aString
	// is not used; this branch leaves the title unchanged.
	if (assembler.getPreContext() != null)
	{
	    try
	    {
                HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(null, "webApp", null, null, true);
                descriptor.setName("Unnamed Web-Application");

                descriptor.setContext(assembler.getPreContext());

               	try
	        {
	            // A missing configuration file is not treated as an error, and the descriptor is
	            // still installed.
	            descriptor.loadConfig();
	        } catch(ConfigFileNotFoundException e)
	        {
		    ;
	        }

                setArchive(descriptor);
	    } catch (InstantiationException ex)
	    {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error loading web-app", JOptionPane.ERROR_MESSAGE);
	    }
	} else
	{
            // remove "WEB-INF/web.xml" from aString
            if (aString.endsWith("WEB-INF/web.xml"))
	        aString = aString.substring(0, aString.length() - "WEB-INF/web.xml".length());

	    try
	    {
                HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(null, "webApp", null, null, true);
                // The path may have been cut back by the step above, for example from
                // 'apps/shop/WEB-INF/web.xml' to 'apps/shop/'. It is resolved against the URL of
                // the current working directory and opened as a naming context.
                descriptor.setContext(ContextUtils.openContext(ClassPathUtils.resolveUrl(new File(".").toURL(), aString), false));

                try
                {
                    descriptor.loadConfig();
                } catch(ConfigFileNotFoundException e)
                {
                    ;
                }

		setArchive(descriptor);
	        // Both the assembler's record of the document and the frame title use the path after
	        // the web.xml suffix was cut.
	        assembler.setDocumentTitle(this, aString);
                setTitle(aString);
	    } catch (InstantiationException ex)
	    {
		JOptionPane.showMessageDialog(this, ex.getMessage(),
                            "Error loading web-app", JOptionPane.ERROR_MESSAGE);
	    }
	}
    }

    protected void init()
    {
        try
	{
	    archive = null;
        } catch (Throwable aThrowable)
	{
	    aThrowable.printStackTrace();
        }
    }

    public void exportTo(File aPackageFile)
	throws IOException
    {
        // A raw Set of extension strings. ClassNameFilter wraps it, and NegatedClassFilter inverts
        // that filter before writePackage applies it to the descriptor's context.
        Set excludeExtensions = new HashSet();
        excludeExtensions.add("dat");
        excludeExtensions.add("codebase");
        excludeExtensions.add("sln");
        excludeExtensions.add("vjp");
        excludeExtensions.add("java");

	writePackage(aPackageFile, archive.getContext(), new NegatedClassFilter(new ClassNameFilter(excludeExtensions)));
    }

    public void attachContext(Context aContext)
    {
	webAppPanel.setNamingContext(aContext);
    }

    public String toPackagePath(String aString, boolean aDirectoryModeDeployment)
    {
	// Only packed deployments get the suffix: 'shop' becomes 'shop.war' and 'shop.war' is
	// unchanged. In directory mode the name is returned as given.
	if (!aDirectoryModeDeployment && !aString.endsWith(".war"))
	    return aString + ".war";
	else
	    return aString;
    }

    public WebAppAssemblerDocumentFrame(Assembler aAssembler, String aString)
    {
	super(aAssembler, aString);
    }
}
