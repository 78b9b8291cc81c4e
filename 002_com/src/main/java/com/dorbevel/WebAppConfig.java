/*
 * Holds the settings of one web app and builds its ServerSettings lazily, caching the result in
 * webApp. acquire returns the cached object or builds a WebAppContainer. With no configPath it is
 * a bare container; with an .xml path, the descriptor is parsed from a URL resolved against the
 * host's code base. Otherwise the app's root context is opened from the host's naming context or a
 * URL, the directory is checked, a deployment context is attached, and an alternative or default
 * descriptor is parsed and validated. The parent provider, if any, is acquired first and passed
 * in; URL, I/O and naming failures are rethrown as InstantiationException naming the config path.
 */
package com.dorbevel;

import com.dorbevel.naming.file.FileContext;
import com.dorbevel.security.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

public class WebAppConfig
    implements ResourceProvider
{

    protected ApplicationConfig  host;
    protected String name;
    /**
     * Null means no descriptor; a value ending in .xml names a descriptor relative to the host
     * code base; any other value names a directory or subcontext.
     */
    protected String configPath;
    protected ResourceProvider parent;
    /**
     * Kept without a trailing slash by setContextPath.
     */
    protected String contextPath;
    protected UserManager userManager;
    protected long timestamp;
    protected ServerSettings webApp;
    protected boolean reloadable;
    protected boolean privileged;
    /**
     * Used only when the context is also set; the path is looked up in that context and must yield
     * a byte array holding a descriptor.
     */
    protected String altDescriptorPath;
    protected Context altDescriptorContext;

    protected UserManager getUserManager()
        throws InstantiationException
    {
        if (userManager != null)
            return userManager;
        else
            return null;
    }

    public ServerSettings acquire()
        throws InstantiationException
    {
        if (webApp != null)
            return webApp;
        if (configPath == null) {
            // No descriptor is parsed and validate is not called on this path; with a parent,
            // parent.acquire() must return a WebAppContainer or the cast throws.
            webApp = new WebAppContainer(host, name, parent != null? (WebAppContainer)parent.acquire(): null, userManager, false);
            return webApp;
        }
        WebAppContainer container = new WebAppContainer(host, name, parent != null? (WebAppContainer)parent.acquire(): null, getUserManager(), false);
        // host is dereferenced below without a null check on the .xml and URL paths, so a non-null
        // configPath needs a host there.
        Context namingContext = host != null? host.getNamingContext(): null;
        try {
            if (configPath.endsWith(".xml")) {
                URL url = UrlUtil.resolveUrl(host.getCodeBase(), configPath);
                try {
                    container.parseDescriptor(url);
                } catch (InstantiationException instantiationexception) {
                    throw new InstantiationException("Error parsing " + url + ": " + instantiationexception.getMessage());
                }
            } else {
                Context appContext;
                // Root context source: a URL from the code base when the host has no naming
                // context, a URL under a FileContext's directory, or a subcontext of any other
                // naming context.
                if (namingContext == null)
                    appContext = ContextUtils.openUrlContext(UrlUtil.resolveUrl(host.getCodeBase(), configPath), false);
                else
                if (namingContext instanceof FileContext)
                    appContext = ContextUtils.openUrlContext(UrlUtil.resolveUrl(((FileContext) namingContext).getDirectory().toURL(), configPath), false);
                else
                    appContext = ContextUtils.openSubcontext(namingContext, configPath, false);
                container.setStandalone(true);
                container.setRootContext(appContext);
                // An existing-file check: a missing file aborts with its canonical path, or its
                // plain path if canonicalisation fails; a null file skips the check.
                File file = ContextUtils.resolveFile(container.getNamingContext(), false);
                if (file != null && !file.exists())
                    try {
                        throw new InstantiationException("Error finding web-app '" + name + "' at " + file.getCanonicalPath() + ": No such file or directory");
                    }
                    catch (IOException ioexception) {
                        throw new InstantiationException("Error finding web-app '" + name + "' at " + file.getPath() + ": No such file or directory");
                    }
                container.setStandalone(true);
                // Only a directory gets a root URL; an existing plain file leaves it unset.
                if (file != null && file.isDirectory())
                    container.setRootUrl(file.toURL());
                // The host's deployment context is narrowed to a subcontext named after the app,
                // created when the lookup fails; if creation fails too, the message carries the
                // lookup error. A null name or null host context leaves no deployment context set.
                if (host != null && host.isContextSet()) {
                    Context context = host != null? host.getDeploymentContext(): null;
                    if (name != null) {
                        if (context != null)
                            try {
                                context = (Context)context.lookup(name);
                            }
                            catch (NamingException namingexception1) {
                                try {
                                    context = context.createSubcontext(name);
                                }
                                catch (NamingException namingexception2) {
                                    throw new InstantiationException("Error creating deployment directory: " + namingexception1.getMessage());
                                }
                            }
                    } else {
                        context = null;
                    }
                    if (context != null)
                        container.setDeploymentContext(context);
                }
                try {
                    if (altDescriptorPath != null && altDescriptorContext != null) {
                        // The alternative descriptor is parsed instead of the default one, from
                        // offset 0 over the whole array; SAX errors are wrapped with its path.
                        byte abyte0[] = (byte[])altDescriptorContext.lookup(altDescriptorPath);
                        try {
                            container.parseDescriptor(abyte0, 0, abyte0.length, false);
                        } catch (SAXException saxexception) {
                            throw new InstantiationException("Error parsing alternative descriptor '" + altDescriptorPath + "': " + saxexception.getMessage());
                        }
                    } else {
                        container.parseDescriptor();
                    }
                    // validate runs for both descriptor sources, and its failures, like parse
                    // failures, are rewrapped with the app name and naming context.
                    container.validate();
                } catch (InstantiationException instantiationexception1) {
                    throw new InstantiationException("Error loading web-app '" + name + "' at " + container.getNamingContext() + ": " + instantiationexception1.getMessage());
                }
            }
            // Cached only after every step succeeds, so a failed acquire is retried from the start
            // on the next call.
            webApp = container;
            return container;
        }
        catch (MalformedURLException malformedurlexception) {
            throw new InstantiationException("Invalid URL: " + configPath + " (" + malformedurlexception.getMessage() + ")");
        }
        catch (IOException ioexception1) {
            throw new InstantiationException("Could not read web-app config file at " + configPath + ": " + ioexception1.getMessage());
        }
        catch (NamingException namingexception) {
            throw new InstantiationException("Could not read web-app config file at " + configPath + ": " + namingexception.getMessage());
        }
    }

    public ServerSettings acquire(boolean flag)
        throws InstantiationException
    {
        // With flag false this never builds: it returns null until an app exists, and the cached
        // app after that; true behaves as acquire().
        if (webApp == null && !flag)
            return null;
        else
            return acquire();
    }

    public void setWebApp(ServerSettings webconfig)
    {
        // Whatever is set here is what the next acquire returns; null makes the next acquire build
        // again.
        webApp = webconfig;
    }

    public WebAppConfig(ApplicationConfig host, String s, URL url, String s1, ResourceProvider resourceprovider, String s2, UserManager usermanager, long l, boolean flag, boolean flag1, String s3, Context context)
    {
        this.host = host;
        name = s;
        configPath = s1;
        parent = resourceprovider;
        setContextPath(s2);
        userManager = usermanager;
        timestamp = l;
        reloadable = flag;
        privileged = flag1;
        altDescriptorPath = s3;
        altDescriptorContext = context;
    }

    public void setContextPath(String s)
    {
        if (s == null) {
            contextPath = null;
            return;
        }
        // Strips one trailing slash: "/shop/" becomes "/shop", and "/" becomes the empty string.
        if (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        contextPath = s;
    }
}
