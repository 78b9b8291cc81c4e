package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.rmi.DorbevelRemote;

import java.io.File;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Class loader for application clients. Classes and jars that cannot be found
 * locally are requested from the application client connector.
 */
public class ApplicationClientClassLoader extends ContextClassLoader {
    private ApplicationClientConnector connector;

    private String applicationName;

    private RMIConnection remoteClassLoader;

    private List processedJars = null;

    private String cacheDirectory;

    /**
     * Creates a new ApplicationClientClassLoader object.
     *
     * @param applicationId the ID of the application being served by this class
     *                      loader
     */
    public ApplicationClientClassLoader(ClassLoader parent, Context[] contexts,
        ApplicationClientConnector connector, String applicationId,
        String directory) {
        // The directory argument is stored as the cache directory.
        super(parent, contexts, null, null);

        this.connector = connector;
        applicationName = applicationId;
        cacheDirectory = directory;

        // connector must be assigned before this call, because addClassPathItem skips every item
        // while connector is null.
        loadClassPath();
    }

    /**
     * Overriden to support remote clients.
     */
    public Class findClass(String name) throws ClassNotFoundException {
        Class theClass;

        try {
            // Local sources are tried first. Both a null result and ClassNotFoundException fall
            // through to the server.
            theClass = super.findClass(name);

            if (theClass != null) {
                return theClass;
            }
        } catch (ClassNotFoundException ignore) {
            // check other sources too
        }

        // proxy classes are never requested remotely
        if (name.startsWith("__Proxy")) {
            throw new ClassNotFoundException(name);
        }

        // give the server a try!

        try {
            byte[] data;

            long date = getCachedClassTimestamp(name);

            // A connector that is not an DorbevelRemote is asked directly, with timestamp 0.
            // Otherwise an RMIConnection is built once from the connector's reference handler and
            // then reused.
            if ((remoteClassLoader == null) &&
                  !(connector instanceof DorbevelRemote)) {
                data = connector.getClassData(name, 0).getData();
            } else {
                if (remoteClassLoader == null) {
                    remoteClassLoader = new RMIConnection(((DorbevelRemote) connector).getReference().getHandler());
                }

                remoteClassLoader.setClassLoader(Thread.currentThread()
                                                       .getContextClassLoader());

                RemoteData rdata = remoteClassLoader.getClassData(remoteClassLoader.getServer()
                                                                                   .lookupContext(applicationName,
                            null, null, false, false), name, date);

                // A null RemoteData counts as no class data.
                data = ((rdata == null) ? null : rdata.getData());
            }

            // Classes are defined with the code source of the first entry. IO and naming failures
            // are ignored and end in ClassNotFoundException.
            if (data != null) {
                return defineClass(name, data, 0, data.length,
                    entries[0].codeSource);
            }
        } catch (IOException e) {
        } catch (NamingException e) {
        }

        // failed too, throw exception
        throw new ClassNotFoundException(name);
    }

    protected void addClassPathItem(Context parent, String location,
        ProtectionDomain domain) {
        if (connector == null) {
            return;
        }

        // skip locations that leave the current directory
        if (location.indexOf("..") >= 0) {
            return;
        }

        // try to locate in parent archive context ...
        if (parent instanceof MemoryArchiveContext) {
            String parentName = ((MemoryArchiveContext) parent).getName();

            // A relative location is resolved against the parent archive's directory: parent
            // "lib/app.jar" with "util.jar" gives "lib/util.jar".
            if ((parentName != null) && (parentName.indexOf('/') >= 0)) {
                location = parentName.substring(0,
                        parentName.lastIndexOf('/') + 1).concat(location);
            }
        }

        // get the jar
        try {
            if (processedJars == null) {
                processedJars = new ArrayList();
            }

            // don't try to handle the same context twice ...
            if (processedJars.contains(location)) {
                return;
            } else {
                processedJars.add(location);
            }

            // try to get the jar, if it fails, continue ... might not exist
            // or something else might be wrong ... skip it
            RemoteData file;

            try {
                long date = getCachedJarTimestamp(location);
                // The cached timestamp is sent with the request. Without a cache directory it is
                // -1; with a directory but no cached file, File.lastModified gives 0.
                file = connector.getJar(location, date);

                if (file != null) {
                    // without data the cached copy is used, otherwise the new data is cached
                    if (file.getData() == null) {
                        // Without a cache directory readCachedJar returns an empty array, so the
                        // jar is added with no content.
                        file = new RemoteData(readCachedJar(location),
                                file.getLastModified());
                    } else {
                        cacheJar(location, file);
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is treated as a missing jar, and the item is
                // skipped.
                file = null;
            }

            // load the jar into the archive context, will be used next
            // if available
            if (file != null) {
                // The archive context is built on the first existing context and added with the
                // given protection domain.
                addContext(new MemoryArchiveContext(getContexts()[0], location,
                        file.getData(), 0, file.getData().length, false), null,
                    domain);
            }
        } catch (IOException e) {
        } catch (NamingException e) {
        }
    }

    /**
     * Returns the modification date of the cached file for the specified file,
     * or -1 without a cache directory.
     */
    public long getCachedJarTimestamp(String file) {
        if (cacheDirectory != null) {
            // File.lastModified returns 0 when no cached file exists.
            return new File(cacheDirectory + "/" + file).lastModified();
        } else {
            return -1;
        }
    }

    /**
     * Returns the modification date of the cached file for the specified file,
     * or -1 without a cache directory.
     */
    public long getCachedClassTimestamp(String file) {
        if (cacheDirectory != null) {
            return new File(cacheDirectory + "/" + file).lastModified();
        } else {
            return -1;
        }
    }

    /**
     * This method should cache the specified file.
     */
    public void cacheJar(String file, RemoteData data) {
        if (cacheDirectory != null) {
            File jcFile = new File(cacheDirectory + File.separatorChar + file);
            StreamUtils.prepareFile(jcFile);

            // A failed write is ignored, and the jar data already fetched is still used.
            try {
                StreamUtils.writeBytes(jcFile.getPath(), data.getData());
                // The cached file takes the server's modification time, so the next timestamp
                // request reports that time.
                jcFile.setLastModified(data.getLastModified());
            } catch (IOException e) {
            }
        }
    }

    /**
     * This method should retrieve the specified file and return it.
     */
    public byte[] readCachedJar(String file) {
        if (cacheDirectory == null) {
            return new byte[0];
        } else {
            // A read failure gives an empty array instead of an exception.
            try {
                return StreamUtils.readBytes(cacheDirectory +
                    File.separatorChar + file);
            } catch (IOException e) {
                return new byte[0];
            }
        }
    }
}
