/*
 * Drives deployment of an enterprise application through Swing windows. run either opens an .ear
 * file (chosen with a file chooser in interactive mode when none was given) or, with no file,
 * rebuilds the archive from an existing server deployment's file context. It then asks for the
 * deployment name, creates an ApplicationInstallation with this object as its instruction source,
 * reapplies previously saved settings and opens an EARDeployer window. installEJBs,
 * getPreviousData and findLocations read the archive, installation and currentSettings that run
 * sets, so run must complete first. The dialog methods show their dialogs on the event thread with
 * invokeAndWait, which blocks the calling thread.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.eardeployer.EARDeployer;
import com.dorbevel.client.eardeployer.EARDeployerDocumentFrame;
import com.dorbevel.client.ejbdeployer.EJBDeployer;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ApplicationDeployer
    implements ApplicationInstallationInstructionSource, Runnable
{

    public void run()
    {
        try
        {
            // Only interactive mode prompts; a chooser result other than
            // JFileChooser.APPROVE_OPTION (0) ends run quietly.
            if(file==null && interactive)
            {
                JFileChooser fc = new JFileChooser();
                // Browsing starts in the folder that holds the last chosen file; logDirectory may
                // be null.
                if(ComponentUtils.logDirectory!=null)
                    fc.setCurrentDirectory(ComponentUtils.logDirectory.getParentFile());
                if(fc.showOpenDialog(null)!=0)
                    return;
                file = fc.getSelectedFile();
            }
            // A path that does not exist counts as no file: interactive mode then stops, and
            // non-interactive mode falls back to the server's existing deployment.
            if(file!=null && !file.exists())
                file = null;
            if(file==null && interactive)
                return;
            // Remembers the file so the next chooser starts beside it; this stores null when no
            // file is used.
            ComponentUtils.logDirectory = file;
            byte temp[] = file!=null ? IOUtils.readFileBytes(file) : null;
            // The default name is the explicit name, else the file name, else a literal
            // placeholder; for example, file shop.ear gives shop once the suffix is stripped
            // below.
            deploymentName = name!=null ? name : file!=null ? file.getName() : "deploymentName";
            if(deploymentName.endsWith(".ear"))
                deploymentName = deploymentName.substring(0, deploymentName.lastIndexOf('.'));
            // An explicit name skips the prompt (message type 3 is QUESTION_MESSAGE); otherwise a
            // cancelled prompt returns null and ends run.
            Object res = name!=null ? name : JOptionPane.showInputDialog(null, "Enter the name of the application deployment", "Enter the name of the application deployment", 3, null, null, deploymentName);
            if(res==null)
                return;
            deploymentName = res.toString();
            ApplicationAdministrator applicationAdministrator = null;
            // Non-interactive runs must target a deployment already on the server, whose
            // administrator also supplies the file context used when there is no file.
            if(!interactive)
            {
                applicationAdministrator = serverAdministrator.getApplication(deploymentName, null);
                if(applicationAdministrator==null)
                {
                    JOptionPane.showMessageDialog(null, (new StringBuffer()).append("No deployment named ").append(deploymentName).append(" found in the server").toString(), "Deployment error", 0);
                    return;
                }
            }
            if(file!=null)
                archive = EnterpriseArchive.open("theApp", file.toURL(), null, false);
            else
                try
                {
                    // applicationAdministrator is non-null here, because interactive mode has
                    // already returned when file was null.
                    archive = new EnterpriseArchive(deploymentName, null, new FileContextAdapter(applicationAdministrator.getFileContext()), null, false);
                }
                catch(NoInitialContextException e)
                {
                    // When the deployment's file context gives no initial context, it is reported
                    // as a non-.ear application and run stops.
                    JOptionPane.showMessageDialog(null, "This application is not a standard (.ear) application", "Unnable to deploy", 2);
                    return;
                }
            // External file parsing is switched off before loadConfig reads the archive's
            // configuration.
            archive.setParseExternalFiles(false);
            archive.loadConfig();
            // The installation receives the raw archive bytes, which are null when deploying from
            // the server.
            installation = serverAdministrator.getApplicationInstallation(file!=null ? file.getName() : null, temp, this);
            installation.init(deploymentName.toString(), null);
            currentSettings = installation.getCurrentSettings();
            // Settings from an earlier installation are reapplied: the <main> entry is loaded into
            // the archive, and other keys remain reachable through getPreviousData.
            if(currentSettings!=null)
            {
                byte bytes[] = (byte[])currentSettings.get("<main>");
                if(bytes!=null)
                    archive.loadBytes(bytes, 0, bytes.length, true);
            }
            EARDeployer earDeployer = new EARDeployer(archive, this, interactor);
            // The 640x480 default applies only when the window has no stored location.
            if(!earDeployer.locationSet)
                earDeployer.setSize(640, 480);
            earDeployer.show();
            // Without a supplied assembler, the EARDeployer window itself acts as the document
            // frame's assembler.
            if(assembler==null)
                assembler = earDeployer;
            earDeployer.addDocument(new EARDeployerDocumentFrame(assembler, "Application", archive, this, serverAdministrator), null);
        }
        catch(IOException e)
        {
            // All failures go to fatalError: IO errors with a prefix, instantiation errors by
            // their message, and anything else by its toString.
            fatalError((new StringBuffer()).append("IO Error: ").append(e.getMessage()).toString());
        }
        catch(InstantiationException e)
        {
            fatalError(e.getMessage());
        }
        catch(Throwable e)
        {
            fatalError(e.toString());
        }
    }

    /**
     * Opens one EJBDeployer window for each entry of archive.getLibraries(), casting each entry to
     * EjbModule; archive must already be set by run. Each deployment uses the archive subcontext
     * at the module's path and receives the shared classLoader in both loader positions.
     */
    public void installEJBs()
        throws IOException, InstantiationException
    {
        for(Iterator i = archive.getLibraries().iterator(); i.hasNext();)
        {
            EjbModule ejbModule = (EjbModule)i.next();
            try
            {
                EjbDeployment dd = new EjbDeployment(archive, null, ContextUtils.lookupSubcontext(archive.getContext(), ejbModule.getPath(), false), ejbModule, classLoader, null, true, classLoader);
                EJBDeployer main = new EJBDeployer(dd, this);
                if(!main.locationSet)
                    main.setSize(640, 480);
                main.show();
            }
            catch(NamingException ne)
            {
                // A naming failure ends the loop with a message that names the module path;
                // windows already opened stay open.
                throw new InstantiationException((new StringBuffer()).append("Error loading ejb-jar ").append(ejbModule.getPath()).append(": ").append(ne.getMessage()).toString());
            }
        }

    }

    public void handleInstallation(ResourceFinder finder)
    {
    }

    /**
     * Blocks until DeploymentNameDialogTask has run on the event thread, then returns the map that
     * was handed to it; an interruption returns the map as it stands. invokeAndWait throws when
     * called from the event thread itself, so this must be called from another thread.
     */
    public Map getInitialInfo(String app, Set resources)
    {
        final HashMap info = new HashMap();
        try
        {
            SwingUtilities.invokeAndWait(new DeploymentNameDialogTask(this, info));
        }
        catch(InterruptedException e) { }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Logs a stack trace created here, so the call site shows in the log, then shows
     * FatalErrorDialogTask on the event thread and waits for it.
     */
    public void fatalError(String message)
    {
        (new Exception((new StringBuffer()).append("Fatal error: ").append(message).toString())).printStackTrace();
        try
        {
            SwingUtilities.invokeAndWait(new FatalErrorDialogTask(this, message));
        }
        catch(InterruptedException ie) { }
        catch(InvocationTargetException ie)
        {
            ie.printStackTrace();
        }
    }

    /**
     * Uses the same blocking pattern as fatalError, with WarningDialogTask and no logging.
     */
    public void warning(String message)
    {
        try
        {
            SwingUtilities.invokeAndWait(new WarningDialogTask(this, message));
        }
        catch(InterruptedException ie) { }
        catch(InvocationTargetException ie)
        {
            ie.printStackTrace();
        }
    }

    /**
     * Returns null before run loads settings, when there were no settings, or when the key is
     * absent.
     */
    public byte[] getPreviousData(String key)
    {
        return currentSettings!=null ? (byte[])currentSettings.get(key) : null;
    }

    public Set findLocations(String resourceClass, byte resourceType)
        throws InstantiationException, RemoteException
    {
        // The cache key combines resourceType and resourceClass. A null result
        // is not cached, so the next call asks the finder again.
        if(resourceLocationCache==null)
            resourceLocationCache = new HashMap();
        // Example: type 2 with class javax.sql.DataSource gives the key 2:javax.sql.DataSource.
        // installation must already be set by run.
        String cacheKey = resourceType + ":" + resourceClass;
        Set locations = (Set)resourceLocationCache.get(cacheKey);
        if(locations==null)
        {
            locations = installation.getResourceFinder().getLocations(resourceClass, resourceType);
            resourceLocationCache.put(cacheKey, locations);
        }
        return locations;
    }

    private final void initClassLoader()
    {
        // The parent is this class's loader, with an empty context array; installEJBs passes this
        // loader to every EjbDeployment.
        classLoader = new ArchiveClassLoader(getClass().getClassLoader(), new Context[0], null, null);
    }

    /**
     * interactor must be non-null, since the server administrator is read from it at once.
     */
    public ApplicationDeployer(ApplicationServerInteractor interactor, File file, String name, boolean interactive, Assembler assembler)
    {
        initClassLoader();
        this.interactor = interactor;
        serverAdministrator = interactor.getAdministrator();
        this.file = file;
        this.name = name;
        this.interactive = interactive;
        this.assembler = assembler;
    }

    public ApplicationServerInteractor interactor;
    public ApplicationServerAdministrator serverAdministrator;
    private EnterpriseArchive archive;
    public ApplicationInstallation installation;
    public String deploymentName;
    private File file;
    private ArchiveClassLoader classLoader;
    /**
     * Holds the earlier installation's settings as raw byte values keyed by name; null until run
     * fetches them.
     */
    public Map currentSettings;
    protected String name;
    protected boolean interactive;
    protected Assembler assembler;
    /**
     * Created on the first findLocations call.
     */
    protected Map resourceLocationCache;
}
