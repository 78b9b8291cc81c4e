package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Periodic maintenance task for the application server. The handler
 * enables the statistics, refreshes the server, samples memory usage,
 * releases the DataSource caches, and detects and deploys ear files
 * that are placed into the auto-deployment directory.
 */
 
public class ServerMaintenanceTask implements Runnable
{
    /**
     * Each call counts as one cycle. With the defaults, memory is sampled every 11 calls, caches
     * are released every 21, and the server reloads every 240 after a first reload on call 30.
     */
    public void run() {
        // PERFORMANCE MONITORING
        server.getTransactionManager().rollbackTransactions(true);

        // REFRESH THE SERVER
        server.refresh();


        // MEMORY USAGE
        if(memoryCounter++ >= memorySampleInterval)
        {
            memoryCounter = 0;

            // Used heap in kilobytes. The array is a ring: sampleIndex wraps at its length, while
            // sampleCount keeps growing past it.
            server.memorySamples[server.sampleIndex] = (int)((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024);
            server.sampleIndex++;
            server.sampleIndex %= server.memorySamples.length;
            server.sampleCount++;
        }


        // DATASOURCE CACHE RELEASE
        if(cacheCounter++ >= cacheReleaseInterval)
        {
            cacheCounter = 0;

            server.getDefaultApplication().deactivateContainers();

            try
            {
                Collection apps = server.getApplications(null).values();
                Iterator s = apps.iterator();

                while(s.hasNext())
                {
                    ApplicationContainer ac = (ApplicationContainer)s.next();

                    ac.deactivateContainers();
                }
            }
            catch(InstantiationException e)
            {
                System.err.println("Error releasing DataSource Cache: "+e.getMessage());
            }
        }

        // SEE IF ANY APPLICATIONS SHOULD BE AUTO-DEPLOYED
        if(( cacheCounter & 0x3 ) == 1 && server.autoDeployDirectory!=null)
        {
            boolean needUpdate = false;

            // Starting from an empty listing makes the first non-empty directory count as changed;
            // an empty directory does not.
            if(lastAppDirListing==null)
                lastAppDirListing = new String[0];

            // list() returns null when the directory cannot be read; that case is skipped and the
            // old listing kept.
            String[] newList = server.autoDeployDirectory.list();

            if(newList!=null)
            {
                // Check whether the directory listing has changed
                if(newList.length == lastAppDirListing.length)
                {
                    // If the amounts are the same, check for any
                    // differences in the content list.
                    for(int i=0; i < newList.length; i++)
                    {
                        if(newList[i].equals(lastAppDirListing[i]) == false)
                        {
                            needUpdate = true;
                            break;
                        }
                    }
                }
                else
                {
                    needUpdate = true;
                }

                if(needUpdate)
                {
                    // The listing is saved before deploying, so an item that fails to deploy is
                    // not tried again until the listing changes.
                    lastAppDirListing = newList;

                    // Removed applications are not handled here.
                    for(int i=0; i < newList.length; i++)
                    {
                        String item = newList[i];

                        try
                        {
                            URL url = new File(server.autoDeployDirectory, item).toURL();

                            // Set when the ear file is already registered with the
                            // server configuration, or when the item is no ear file;
                            // in both cases nothing is deployed.
                            boolean needToDeploy = false;
                            boolean isDirectory = false;

                            if(item.endsWith(".ear"))
                            {
                                try
                                {
                                    for(Iterator iter =
                                            server.getConfig().getListeners().iterator(); iter.hasNext(); )
                                    {
                                        // Only ApplicationInfo2 entries are expected among the
                                        // configuration's listeners; anything else throws
                                        // ClassCastException.
                                        ApplicationInfo2 appInfo = (ApplicationInfo2) iter.next();
                                        if (appInfo.getPathUrl().equals(url))
                                        {
                                            needToDeploy = true;
                                            break;
                                        }
                                    }
                                }
                                catch(InstantiationException e) {}
                            }
                            else
                            {
                                // Only ear files are auto-deployed.
                                needToDeploy = true;
                            }

                            if(needToDeploy == false)
                            {
                                // Reached for an ear file already registered; if it is a directory
                                // the loop stops and later items in this listing are not handled.
                                File f = new File(url.getFile());
                                isDirectory = f.isDirectory();
                            }

                            // A directory ends the scan of the listing.
                            if(isDirectory)
                            {
                                break;
                            }


                            if(!needToDeploy)
                                try
                                {
                                    String path = server.getConfig().getAutoDeploymentDirectoryPath();

                                    // Either separator is accepted as a trailing one, to avoid
                                    // doubling it before the item name.
                                    if(!path.endsWith(File.separator) && !path.endsWith("/"))
                                        path += File.separatorChar;

                                    path += item;

                                    if(item.endsWith(".ear"))
                                    {
                                        // Strips the ".ear" suffix, e.g. "shop.ear" gives the
                                        // application name "shop".
                                        String appName = item.substring(0, item.length()-4);

                                        ApplicationInfo2 newAppInfo = new ApplicationInfo2(
                                                server.getConfig().getRootUrl(), appName, path, true, false);

                                        try
                                        {
                                            newAppInfo.setArchive(
                                                    server.getConfig().loadEnterpriseArchive(
                                                    newAppInfo, server.getConfig().getWebApplication(), true));

                                            server.getConfig().addListener(newAppInfo);

                                            try
                                            {
                                                // A failed store is only reported; deployment still
                                                // goes ahead with the in-memory configuration.
                                                server.getConfig().store();
                                            }
                                            catch(IOException e)
                                            {
                                                System.err.println("Error persisting server configuration: " + e.getMessage());
                                            }

                                            server.deploy(server.getConfig());
                                        }
                                        catch(InstantiationException e)
                                        {
                                            System.err.println("Error installing applications: " + e.getMessage());
                                        }

                                        ApplicationContainer appc = null;

                                        try
                                        {
                                            // Looked up separately so the web modules are bound
                                            // only when the application was actually installed.
                                            appc = server.getApplication(appName, null);
                                        }
                                        catch(InstantiationException e)
                                        {
                                            System.err.println("Error launching installed application: " + e.getMessage());
                                        }

                                        if(appc != null)
                                        {
                                            // Bind the web modules of the application
                                            // to the first web site of the server.

                                            List list = appc.getArchive().getWebModules();

                                            if(list != null && list.isEmpty() == false)
                                            {
                                                for(Iterator iter = list.iterator(); iter.hasNext(); )
                                                {
                                                    WebModule2 mod = (WebModule2) iter.next();
                                                    List managers = server.getWebSiteManager().getSiteInstances();

                                                    if(managers != null && managers.isEmpty() == false)
                                                    {
                                                        HttpSite man = (HttpSite)managers.get(0);
                                                        String rootPath = null;

                                                        // A context root of "/" or none falls back to the
                                                        // module id, e.g. "/" + "web1".
                                                        if(mod.getContextRoot() != null && mod.getContextRoot().equals("/") == false)
                                                            rootPath = mod.getContextRoot();
                                                        else
                                                            rootPath = "/"+mod.getId();

                                                        System.out.println("Auto-binding web-app '"
                                                                + mod.getId()+"' to web-site '"
                                                                + man.getSiteConfig()+"' at '"
                                                                + rootPath + "'...");

                                                        // Add a web-app-ref for the module
                                                        // to the site at its root path.
                                                        WebAppRef ref = new WebAppRef(appName, mod.getId());
                                                        ref.setRootPath(rootPath);
                                                        man.getSiteConfig().setWebAppRef(ref);

                                                        // Store the HttpSite configuration
                                                        try
                                                        {
                                                            man.getSiteConfig().store();
                                                        }
                                                        catch(IOException e)
                                                        {
                                                            System.err.println("Error storing site '"+man.getSiteConfig()+"': "+e.getMessage());
                                                        }

                                                        try
                                                        {
                                                            // The site is reinitialised after its configuration
                                                            // is stored so the new web-app-ref takes effect.
                                                            man.initialize(man.getSiteConfig());
                                                        }
                                                        catch(InstantiationException e)
                                                        {
                                                            System.err.println("Error updating site '"+man.getSiteConfig()+"': "+e.getMessage());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch(IOException e) {}


                        }
                        catch(MalformedURLException e) {}
                    }
                }
            }
        }

        // PERIODIC RELOAD
        cycleCount++;

        // The cache is flushed after the reload, and the counter restarts from 0 rather than the
        // initial 210.
        if(cycleCount >= cycleLimit)
        {
            server.reload();
            cycleCount = 0;

            // Flush the cache
            server.getWebSiteManager().clearCaches();
        }
    }


    /**
     * The initial counter values make the first memory sample happen on the first call and the
     * first reload on call 30.
     */
    private final void initializeDefaults()
    {
        cycleCount = 210;
        cycleLimit = 240;

        cacheCounter = 0;
        cacheReleaseInterval = 20;

        memoryCounter = 10;
        memorySampleInterval = 10;
    }


    // C O N S T R U C T O R

    public ServerMaintenanceTask(ApplicationServer server)
    {
        initializeDefaults();
        this.server = server;
    }


    // P R O T E C T E D

    protected ApplicationServer server;

    // The number of times the loop has run
    private int cycleCount;

    // The number of times the loop should run before the
    // server is reloaded.
    private int cycleLimit;

    // The number of times the loop has run before it checks to see
    // if it should release its list of cached connections.
    private int cacheCounter;

    // The number of times the loop should run before it
    // releases the cached connections.
    private int cacheReleaseInterval;


    // The number of times the monitor loop has run before it
    // should sample memory usage.
    private int memoryCounter;

    // The number of times the monitor loop should run before it
    // samples memory usage.
    private int memorySampleInterval;


    // The last listing of the deploy directory.
    private String[] lastAppDirListing;
}
