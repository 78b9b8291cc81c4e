/*
 * Installs an application archive on the server in two client-driven phases, and its
 * administrators, parent-name list and current-settings map serve the client between them. init
 * stores or reuses the archive in the application directory, or writes it to an absolute path,
 * then builds and configures a ServerApplication. finish then applies the client's descriptor data
 * to the web, EJB and client modules, starts the application and registers or replaces it. finish
 * can also repeat the install on cluster nodes and bind web modules to a site. Both phases route
 * server output into a shared buffer that finish returns, so init must run before finish.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationAdministrator;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

/**
 * Installs an application archive on the application server.
 */
public class ApplicationInstaller implements ApplicationInstallation {
    /**
     * The application server being deployed to.
     */
    private ApplicationServer server;
    /**
     * The archive name as originally supplied.
     */
    private String applicationName;
    /**
     * The name of the archive.
     */
    private String archiveName;
    /**
     * The raw archive data.
     */
    private byte[] archive;
    /**
     * Callback to the deploying client.
     */
    ApplicationInstallationInstructionSource instructionSource;
    /**
     * The application being deployed
     */
    private ServerApplication application;
    /**
     * The application descriptor
     */
    private ApplicationConfig applicationDescriptor;
    /**
     * The existing application
     */
    private ServerApplication existingApplication;
    /**
     * The URL for the application
     */
    private URL applicationUrl;
    /**
     * The application file name
     */
    private String applicationFileName;
    /**
     * The deployment's name
     */
    private String deploymentName;
    /**
     * The deployment settings
     */
    private Map settings;
    /**
     * Output gets redirected here
     */
    private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    /**
     * Output gets redirected here
     */
    private PrintStream outputStream = new PrintStream(outputBuffer, true);
    /**
     * Parent application name
     */
    private String parentName;
    /**
     * Autostart flag
     */
    private boolean autoStart;

    /**
     * Wraps the application built by init, so before init it wraps null.
     */
    public ResourceFinder getResourceFinder() {
        return new ApplicationResourceFinder(application);
    }

    /**
     * archiveName starts equal to applicationName, but init may rename it (prefixing or matching
     * an existing stored file), while applicationName keeps the supplied name used when repeating
     * the install on cluster nodes.
     */
    public ApplicationInstaller(ApplicationServer server,
                                String archiveName,
                                byte[] archive,
                                ApplicationInstallationInstructionSource instructionSource) {
        this.server = server;
        this.archiveName = archiveName;
        this.applicationName = archiveName;
        this.archive = archive;
        this.instructionSource = instructionSource;
    }

    /**
     * Accesses the application administrator for the application
     */
    public ApplicationAdministrator getAdministrator() {
        // Like getResourceFinder, this wraps the application field, which init sets.
        return new DefaultApplicationAdministrator(this.application);
    }

    /**
     * Gets the names of the applications that may serve as parent of this deployment.
     */
    public Set getParentNames() {
        // Copies the server's names into a new set, so the caller's changes do not reach the
        // server.
        return new HashSet(this.server.getApplicationNames());
    }

    /**
     * Initializes the installation: stores the archive in the application directory
     * and prepares the application for deployment.
     *
     * @param applicationName The name to associate with the application
     * @param settings        The settings for the referenced application
     * @throws InstantiationException if there was an error that should stop the installation
     */
    public void init(String applicationName,
                     Map settings)
            throws InstantiationException {
        try {
            this.settings = settings;
            // "parent" and "autoStart" are optional settings; a missing settings map or key leaves
            // parentName null and falls back to the server's default autostart flag.
            this.parentName = settings == null ? null : (String) settings.get("parent");
            Boolean autoStartOption = settings == null ? null : (Boolean) settings.get("autoStart");
            this.autoStart = autoStartOption == null ? server.getConfig().isDefaultAutoStart() : autoStartOption.booleanValue();
            deploymentName = applicationName;
            // Server output is captured in outputBuffer from here and restored either just before
            // the early throw below or in the finally block further down.
            PrintStream oldOutputStream = server.redirectOutput(outputStream);
            this.existingApplication = this.server.getApplication(applicationName, null);
            // With no deployed application of this name there is nothing to redeploy, so an
            // archive is required.
            if ((existingApplication == null) && (archive == null)) {
                // This throw sits outside the try whose finally restores output, so output must be
                // restored here first.
                server.restoreOutput(oldOutputStream);
                throw new InstantiationException(
                        "No application named " + applicationName +
                                " found and no archive file supplied");
            }
            try {
                // Check to see if this application matches something that is already in the application dir.  If not,
                // then create the file.
                Context applicationContext = server.getConfig().getApplicationDirectory();
                boolean dontCreateFile = false;
                try {
                    // A null archive means redeploying the existing application from its current
                    // location, so nothing is stored.
                    if (archive != null) {
                        // Relative names are stored as entries of the application directory
                        // context; absolute names are written straight to the file system in the
                        // else branch.
                        if (!(new File(archiveName)).isAbsolute()) {
                            try {
                                // Looks for an entry whose bytes equal the archive; a match reuses
                                // that entry's name and skips storing a copy.
                                for (NamingEnumeration ne = applicationContext.list("");
                                     ne.hasMore();) {
                                    NameClassPair pair = (NameClassPair) ne.next();
                                    // When the context can report entry sizes, only entries of the
                                    // archive's length are looked up and compared byte by byte;
                                    // otherwise every entry is loaded.
                                    if (!(applicationContext instanceof Sized) || (((Sized) applicationContext).getSize(pair.getName()) == archive.length)) {
                                        Object existingFile =
                                                applicationContext.lookup(pair.getName());
                                        if (existingFile instanceof byte[]) {
                                            byte[] data = (byte[]) existingFile;
                                            if (Arrays.equals(archive, data)) {
                                                dontCreateFile
                                                        = true;
                                                archiveName
                                                        = pair.getName();
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Retry under a prefixed name until the bind succeeds
                                while (!dontCreateFile) {
                                    // Decides whether the name may overwrite: rebind is used only
                                    // when the existing application's source location is exactly
                                    // the URL this entry would have in the deploy directory.
                                    URL deployDir = ContextUtils.toUrl(applicationContext, false);
                                    // Falls back to the descriptor's plain URL when no source URL
                                    // is recorded.
                                    URL applicationDir = (existingApplication == null) || (existingApplication.getDescriptor() == null) ? null : existingApplication.
                                            getDescriptor().getSourceUrl();
                                    if ((applicationDir == null) && (existingApplication != null) && (existingApplication.getDescriptor() != null)) {
                                        applicationDir = existingApplication.getDescriptor().getUrl();
                                    }
                                    // Joins directory URL and name with exactly one slash, e.g.
                                    // "file:/srv/apps" or "file:/srv/apps/" plus "shop.ear" both
                                    // give "file:/srv/apps/shop.ear".
                                    URL existingArchiveUrl = deployDir == null ? null : new URL(deployDir.toExternalForm().endsWith("/") ? deployDir.
                                            toExternalForm() + archiveName : deployDir.toExternalForm() +
                                            "/" + archiveName);
                                    try {
                                        if ((existingArchiveUrl == null) || (applicationDir == null) || !applicationDir.equals(existingArchiveUrl)) {
                                            applicationContext.bind(archiveName, archive);
                                        }
                                        else {
                                            applicationContext.rebind(archiveName, archive);
                                        }
                                        break;
                                    }
                                    catch (NameAlreadyBoundException e) {
                                        // Another entry holds this name, so the loop retries with
                                        // a leading underscore: "shop.ear", then "_shop.ear", then
                                        // "__shop.ear", until bind succeeds.
                                        archiveName = "_" + archiveName;
                                    }
                                }
                            }
                            catch (NamingException e) {
                                throw new InstantiationException(
                                        "IO Error scanning application dir, " +
                                        applicationContext + ": " + e.getMessage());
                            }
                            catch (IOException e) {
                                throw new InstantiationException(
                                        "IO Error scanning application dir, " +
                                        applicationContext + ": " + e.getMessage());
                            }
                        }
                        else {
                            // The archive is deployed from an absolute path name, so it is written directly to that file.
                            FileOutputStream outputStream =
                                    new FileOutputStream(archiveName);
                            // The file stream is closed even when the write fails.
                            try {
                                outputStream.write(archive);
                            }
                            finally {
                                outputStream.close();
                            }
                        }
                    }
                    try {
                        // Load the application archive
                        applicationUrl =
                                archive == null ? existingApplication.getDescriptor()
                                        .getApplicationUrl() : ContextUtils.
                                                          resolveFileAt(applicationContext, archiveName, true).
                                                          toURL();
                        // Derives the file name from the URL's last path segment, e.g.
                        // "/srv/apps/shop.ear" gives "shop.ear".
                        if (archiveName == null) {
                            archiveName = applicationUrl.getPath();
                            archiveName = archiveName.
                                    substring(archiveName.lastIndexOf('/') + 1);
                        }
                        applicationFileName = archiveName;
                        ApplicationConfig2 applicationConfig =
                                new ApplicationConfig2(applicationUrl,
                                        applicationName,
                                        applicationFileName,
                                        autoStart);
                        // The new config records the requested parent and autostart flag from the
                        // settings.
                        applicationConfig.setParent(parentName);

                        // Optional deployment directory setting
                        String modeledAfter =
                                (String) (settings == null ? null : settings.
                                        get("deploymentDirectory"));
                        // The optional "deploymentDirectory" setting is resolved against the
                        // server's config URL.
                        if (modeledAfter != null) {
                            applicationConfig.setDeploymentDirectory(server.getConfig().getConfigUrl(),
                                                                     modeledAfter);
                        }
                        // Only when redeploying the server's default application does its config
                        // inherit from the server config itself; new and other applications
                        // inherit from the global application config.
                        AbstractServerConfig parent =
                                (existingApplication == null) || (existingApplication != server.getDefaultApplication()) ? (AbstractServerConfig) server.getConfig()
                                .getGlobalApplicationConfig() : (AbstractServerConfig) server.getConfig();
                        applicationDescriptor =
                                ((ApplicationServerConfig) server.getConfig()).deployApplication(applicationConfig,
                                parent);
                        ServerApplication parentApp;
                        // A named parent must already be deployed; the client is told of a missing
                        // parent before init fails, and without a name the default application
                        // becomes the parent.
                        if (parentName != null) {
                            parentApp = server.getApplication(parentName, null);
                            if (parentApp == null) {
                                instructionSource.fatalError(
                                        "Could not find parent application named '" +
                                        parentName + "' for deployment of '" +
                                        applicationName + "'");
                                throw new InstantiationException(
                                        "Could not find parent application named '" +
                                        parentName + "' for deployment of '" +
                                        applicationName + "'");
                            }
                        }
                        else {
                            parentApp = server.getDefaultApplication();
                        }
                        application =
new ServerApplication(server, parentApp, server.getServerContext(), null);
                        // Only a first-time deployment runs the descriptor's pre-deploy step and
                        // starts out marked as not deployed.
                        if (existingApplication == null) {
                            applicationDescriptor.preDeploy();
                            applicationDescriptor.setDeployed(false);
                        }
                        // Passes this installer so configuration can call back into the
                        // installation.
                        application.configure(applicationDescriptor,
                                      this);
                    }
                    catch (InstantiationException e) {
                        // Notifies the client, then rethrows with the same "Error loading archive"
                        // prefix.
                        instructionSource.fatalError(
                                "Error loading archive: " +
                                e.getMessage());
                        throw new InstantiationException(
                                "Error loading archive: " +
                                e.getMessage());
                    }
                    catch (java.io.IOException e) {
                        // A RemoteException from notifying the client is dropped so the original
                        // IO message is still thrown.
                        try {
                            instructionSource.fatalError("IO Error reading archive: " +
                                    e.getMessage());
                        }
                        catch (RemoteException e2) {
                        }
                        throw new InstantiationException("IO Error reading archive: " +
                                e.getMessage());
                    }
                }
                catch (RemoteException e1) {
                    // RemoteException is a subclass of IOException, so this handler must precede
                    // the IOException one below to keep remote failures distinct.
                    throw new InstantiationException("Remote error: " +
                            e1.getMessage());
                }
            }
            catch (IOException e1) {
                throw new InstantiationException("IO Error: " +
                        e1.getMessage());
            }
            finally {
                server.restoreOutput(oldOutputStream);
            }
        }
        catch (NullPointerException e) {
            // Null pointer failures are logged to the server's error stream before propagating
            // unchanged.
            e.printStackTrace(ApplicationServer.getErrorStream());
            throw e;
        }
    }

    /**
     * Completes the installation with the descriptor data supplied by the client.
     *
     * @param requirements The descriptor data, keyed by module.
     * @return Information about the deployment, including its output.
     * @throws IOException            if there was a problem copying the data
     * @throws InstantiationException if there was an error that should stop the installation
     */
    public Map finish(Map requirements)
            throws IOException, InstantiationException {
        // Keeps a full copy before entries are consumed, since cluster nodes need the client's
        // original data.
        Map originalRequirements = new HashMap(requirements);
        // The subdeployment marker is not descriptor data, so it is removed before the
        // unused-settings check.
        requirements.remove("<is-cluster-subdeployment>");
        try {
            // Locks on the class, so only one finish runs at a time across all installers in this
            // JVM.
            synchronized (ApplicationInstaller.class) {
                PrintStream originalOutStream = server.redirectOutput(outputStream);
                // beginDeployment is paired with endDeployment in the finally block below,
                // together with restoring output.
                server.beginDeployment();
                try {
                    try {
                        // The "<main>" entry holds the application descriptor data and is consumed
                        // here.
                        byte[] contents =
                                (byte[]) requirements.remove("<main>");
                        try {
                            applicationDescriptor.parse(contents, 0,
                                    contents.length,
                                    true);
                        }
                        catch (SAXException e) {
                            throw new InstantiationException(
                                    "Parsing error: " + e.getMessage());
                        }
                        // Each web module takes its own data by module id with remove; the
                        // "<generic-web-app>" fallback is read with get so every module without
                        // its own data can share it.
                        for (Iterator it =
                                    applicationDescriptor.getClusters().iterator();
                             it.hasNext();) {
                            WebModule webModule = (WebModule) it.next();
                            byte[] webAppContents =
                                    (byte[]) requirements.remove(webModule.getId());
                            if (webAppContents == null) {
                                webAppContents =
                                        (byte[]) requirements.get("<generic-web-app>");
                            }
                            WebAppConfig2 webAppConfig =
                                    new WebAppConfig2(applicationDescriptor,
                                            webModule.getId(), null, null,
                                            false);
                            try {
                                // Opens the module's subcontext inside the application archive
                                // without creating it, so a module missing from the archive fails
                                // here.
                                webAppConfig.setArchiveContext(ContextUtils.openSubcontext(applicationDescriptor.
                                        getArchiveContext(),
                                        webModule.getName(),
                                        false));
                            }
                            catch (NamingException e) {
                                throw new InstantiationException(
                                        "Error loading web-app " +
                                        webModule.getName() + ": " +
                                        e.getMessage());
                            }
                            catch (IOException e) {
                                throw new InstantiationException(
                                        "Error loading web-app " +
                                        webModule.getName() + ": " +
                                        e.getMessage());
                            }
                            webAppConfig.load();
                            // A web app whose descriptor gives no name is named after its module
                            // id.
                            if (webAppConfig.getName() == null) {
                                webAppConfig.setName(webModule.getId());
                            }

                            // With a deployment directory, each web module gets a subcontext named
                            // by its id, looked up first and created if the lookup fails.
                            if ((applicationDescriptor != null) &&
                                (applicationDescriptor.hasDeploymentDirectory())) {
                                Context deploymentDir =
                                        (applicationDescriptor != null) ? applicationDescriptor.
                                        getDeploymentDirectory() : null;
                                if (deploymentDir != null) {
                                    try {
                                        deploymentDir =
                                                (Context) deploymentDir.lookup(webModule.getId());
                                    }
                                    catch (NamingException e) {
                                        try {
                                            deploymentDir =
                                                    deploymentDir.createSubcontext(webModule.getId());
                                        }
                                        catch (NamingException f) {
                                            throw new InstantiationException(
                                                    "Error creating deployment directory: " +
                                                    f.getMessage());
                                        }
                                    }
                                }
                                if (deploymentDir != null) {
                                    webAppConfig.setDeploymentDirectory(deploymentDir);
                                }
                            }
                            // Client data, specific or generic, is applied after the config has
                            // loaded.
                            if (webAppContents != null) {
                                webAppConfig.applyDeploymentSettings(webAppContents);
                            }
                            webAppConfig.postDeploy();
                        }
                        // Each EJB deployment gets its data by deployment name, if any was sent,
                        // and is then deployed with the application's class loader before its
                        // post-deploy step.
                        if ((application != null) &&
                            (application.getEjbContainer() != null) &&
                            (application.getEjbContainer().getDeploymentManagers() != null)) {
                            for (Iterator it =
                                        application.getEjbContainer().getDeploymentManagers().iterator();
                                 it.hasNext();) {
                                EjbDeploymentManager manager =
                                        (EjbDeploymentManager) it.next();
                                EjbJarDescriptor ejbDeployment =
                                        manager.getDeployment();
                                byte[] ejbJarContents =
                                        (byte[]) requirements.remove(ejbDeployment.getName());
                                if (ejbJarContents != null) {
                                    ejbDeployment.applyDeploymentSettings(ejbJarContents);
                                }

                                new EjbDeployer(application.getEjbContainer(),
                                                ejbDeployment.getContext(),
                                                application.getClassLoader()).deploy();

                                ejbDeployment.postDeploy();
                            }
                        }
                        // Client modules follow the web-module pattern: data by module name, else
                        // the shared "<generic-client>" entry.
                        for (Iterator it =
                                    applicationDescriptor.getResources().iterator();
                             it.hasNext();) {
                            ClientModule clientModule =
                                    (ClientModule) it.next();
                            byte[] clientContents =
                                    (byte[]) requirements.remove(clientModule.
                                    getName());
                            if (clientContents == null) {
                                clientContents =
                                        (byte[]) requirements.get("<generic-client>");
                            }
                            ApplicationClientArchive clientArchive =
                                    applicationDescriptor.loadApplication(clientModule.getName(),
                                    application.getClientClassLoader());
                            // Supplied data is parsed as the client descriptor; otherwise the
                            // archive's own descriptor is loaded.
                            if (clientContents != null) {
                                clientArchive.parse(clientContents, 0,
                                                clientContents.length,
                                                true);
                            }
                            else {
                                clientArchive.load();
                            }
                            // An alternate descriptor path named by the module is looked up in the
                            // application archive and bound over the standard client descriptor.
                            if (clientModule.getAltDd() != null) {
                                // Link in alternate application-client.xml
                                clientArchive.getArchiveContext().rebind("META-INF/application-client.xml",
                                        applicationDescriptor.getArchiveContext().
                                        lookup(clientModule.getAltDd()));
                            }
                            // Supplied data is stored as the client archive's server-specific
                            // descriptor and flushed to the archive.
                            if (clientContents != null) {
                                clientArchive.getArchiveContext().rebind("META-INF/orion-application-client.xml",
                                        clientContents);
                                // Only flush the context when client descriptor data was supplied.
                                ContextUtils.flushContext(clientArchive.getArchiveContext());
                            }
                        }
                        // Components start only after every module has been configured and
                        // post-deployed.
                        applicationDescriptor.postDeploy();
                        application.startComponents(applicationDescriptor,
                                this);
                        ApplicationConfig2 newConfig = null;
                        // A new config entry is built only for a supplied archive; relative names
                        // are resolved in the application directory to a canonical path, absolute
                        // ones are kept.
                        if (this.archive != null) {
                            String realArchiveName = (new File(archiveName)).
                                                     isAbsolute() ? this.
                                    archiveName : ContextUtils.
                                    resolveFileAt(this.server.getConfig().getApplicationDirectory(),
                                            archiveName, true).
                                    getCanonicalPath();
                            newConfig = new ApplicationConfig2(applicationUrl,
                                    deploymentName,
                                    realArchiveName, autoStart);
                            newConfig.setParent(this.parentName);
                        }
                        // Redeploying an existing application without a new archive neither
                        // replaces it nor adds it to the server.
                        if ((existingApplication == null) || (this.archive != null)) {
                            if (existingApplication != null) {
                                this.server.replaceApplication(existingApplication,
                                                  application,
                                                  newConfig,
                                                  this);
                            } else {
                                // A new application is registered, its config added when there is
                                // one, and the server config stored.
                                this.server.addApplication(this.applicationDescriptor,
                                                          application, this);
                                if (newConfig != null) {
                                    this.server.getConfig().addApplicationConfig(newConfig);
                                }
                                this.server.getConfig().store();
                            }
                        }
                    }
                    catch (Throwable e) {
                        // Any failure in the steps above, including the InstantiationExceptions
                        // they raise, is printed into the captured output returned to the client
                        // rather than thrown.
                        e.printStackTrace(outputStream);
                    }
                }
                finally {
                    server.restoreOutput(originalOutStream);
                    server.endDeployment();
                }
                // The result is built after output is restored; "administrator" is present only if
                // the server now holds an application under the deployment name.
                Map resultInfo = new HashMap();
                ServerApplication targetApplication =
                        server.getApplication(deploymentName, null);
                if (targetApplication != null) {
                    resultInfo.put("administrator",
                                   new DefaultApplicationAdministrator(targetApplication));
                }
                resultInfo.put("output", new String(outputBuffer.toByteArray()));
                resultInfo.put("deploymentName", deploymentName);
                // Repeats the whole install on each node reported by the cluster manager, through
                // that node's server administrator, using the supplied name, the same archive and
                // an adapter to this installation.
                if (Boolean.TRUE.equals(requirements.remove("<propagate-to-cluster>"))) {
                    RmiServer rmiServer =
                            this.server.getRmiServer();
                    if ((rmiServer != null) && (rmiServer.getClusterManager() != null)) {
                        ServerIdentification[] serverIdentifications =
                                rmiServer.getClusterManager().getServers();

                        for (int c = 0; c < serverIdentifications.length; c++) {
                            ServerIdentification serverIdentification = serverIdentifications[c];
                            ApplicationInstallation appInstall =
                                    ((ApplicationServerAdministrator) rmiServer.getConnection(InetAddress.getByName(serverIdentification.
                                    getHost()),
                                    serverIdentification.
                                    getPort()).lookupObject(rmiServer.getContext(null, null, null, true, false),
                            "java:comp/ServerAdministrator")).
                                            getApplicationInstallation(this.
                                            applicationName, this.archive,
                                                                       new InstallationSourceAdapter(this));
                            appInstall.init(deploymentName, settings);
                            // The flag is dropped from the copy so nodes do not propagate the
                            // deployment again.
                            originalRequirements.remove("<propagate-to-cluster>");
                            Map deployInfo = appInstall.finish(originalRequirements);
                            // Each node's output is appended after a header naming its host and
                            // port.
                            resultInfo.put("output",
                                           resultInfo.get("output") +
                                           "Deploying to cluster node " +
                                           serverIdentification.getHost() +
                                           ":" + serverIdentification.getPort() +
                                           ":\n" +
                                           deployInfo.get("output"));
                        }
                    }
                }
                // The generic entries are removed only now, since modules read them with get and
                // they would otherwise always count as unused.
                if (!requirements.isEmpty()) {
                    requirements.remove("<generic-client>");
                }
                if (!requirements.isEmpty()) {
                    requirements.remove("<generic-web-app>");
                }
                if (!requirements.isEmpty()) {
                    // Leftover keys name data no module consumed, e.g. {"<generic-web-app>",
                    // "foo.jar"} with no module "foo.jar" leaves [foo.jar]; this check runs after
                    // the deployment has completed.
                    throw new InstantiationException(
                            "Unused configuration settings: " +
                            requirements.keySet());
                }
                if ((settings != null) &&
                    Boolean.TRUE.equals(settings.get("bindWebApps"))) {
                    // Bind the web apps to the site
                    List sites =
                            server.getServerAdministrator().getHttpServerAdministrator().
                            getSites();
                    // Web modules are bound only to the first site, and only when the
                    // "bindWebApps" setting is TRUE.
                    if (!sites.isEmpty()) {
                        for (Iterator it =
                                    this.applicationDescriptor.getClusters().
                                    iterator();
                             it.hasNext();) {
                            WebModule webModule = (WebModule) it.next();
                            // Context root precedence: "<module id>.contextRoot", then
                            // "<generic-web-app>.contextRoot", then the module's own root, e.g.
                            // "web1.contextRoot" wins for module "web1".
                            String contextRoot =
                                    settings != null ? (String) settings.get(webModule.
                                    getId() + ".contextRoot") :
                                    null;
                            if (contextRoot == null) {
                                contextRoot =
                                        settings != null ? (String) settings.get("<generic-web-app>.contextRoot") :
                                        null;
                            }
                            if (contextRoot == null) {
                                contextRoot = webModule.getContextRoot();
                            }
                            ((HttpSiteAdministrator) sites.get(0)).bindWebApp(contextRoot,
                                    deploymentName, webModule.getId());
                        }
                    }
                }
                return resultInfo;
            }
        }
        catch (Throwable e) {
            // Print the error, unless it is an InstantiationException
            if (!(e instanceof InstantiationException)) {
                // InstantiationExceptions are expected failures and rethrown without a stack
                // trace; other throwables are printed first.
                e.printStackTrace();
            }
            // Rethrows each throwable under the type it already has, so callers see the same
            // exception.
            if (e instanceof Error) {
                throw (Error) e;
            }
            else if (e instanceof InstantiationException) {
                throw (InstantiationException) e;
            }
            else if (e instanceof IOException) {
                throw (IOException) e;
            }
            else {
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Gets the deployment information of the existing application, or of the application being deployed.
     *
     * @throws IOException            if there were any errors with reading descriptor files
     * @throws InstantiationException if there were any errors related to the application's installation
     */
    public Map getCurrentSettings()
            throws IOException, InstantiationException {
        Map current;
        // Prefers the already deployed application's deployment info; otherwise reports on the
        // application built by init.
        if (this.existingApplication != null) {
            current = (new DefaultApplicationAdministrator(this.existingApplication)).getDeploymentInfo();
        }
        else {
            current = (new DefaultApplicationAdministrator(this.application)).getDeploymentInfo();
        }
        // Marks the map so the client knows the server is part of a cluster.
        if ((this.server.getRmiServer() != null) && (this.server.getRmiServer().getClusterManager() != null)) {
            current.put("<is-part-of-cluster>", Boolean.TRUE);
        }
        return current;
    }
}
