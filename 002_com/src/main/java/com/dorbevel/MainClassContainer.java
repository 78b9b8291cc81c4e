/*
 * Runs an application client's main class inside the server. The constructor builds a class loader
 * over the archive's component context, finds the main class and its main(String[]) method, and
 * builds an environment naming context. startApplicationThread then creates a StatefulThreadGroup
 * that points back at this container, registers a naming context for that group and starts a
 * thread. That thread runs run(), which waits for the application to start and then invokes main.
 * currentContainer lets any thread in the group find this container, and interruptThreads and
 * suspendThreads act on the group's threads.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationClientInitialContextFactory;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.administration.ApplicationResourceFinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InvalidNameException;

public class MainClassContainer implements Runnable, ContextContainer {
    /**
     * Null until startApplicationThread runs and again after suspendThreads. Both thread-control
     * methods return at once while it is null.
     */
    protected StatefulThreadGroup threadGroup;

    protected ClientModule appDescriptor;

    protected ServerApplication applicationContext;

    protected ApplicationClientArchive serverContext;

    protected JndiClassLoader classLoader;

    protected Method mainMethod;

    protected Context environmentContext;

    /**
     * The user associated with this container
     */
    protected User user;

    protected Class mainClass;

    /**
     * Only tested for null in this class. When it is non-null, a missing main method does not end
     * construction early.
     */
    protected EmptyMarker mainFallback;

    public ClassLoader getContainerClassLoader() {
        return classLoader;
    }

    public void interruptThreads() {
        if (threadGroup == null)
            return;

        // activeCount is only an estimate, so enumerate may fill fewer slots than allocated, and
        // the empty slots are skipped by the null check.
        Thread[] t = new Thread[threadGroup.activeCount()];
        threadGroup.enumerate(t);

        for (int count = 0; count < t.length; count++) {
            if (t[count] != null)
                t[count].interrupt();
        }
    }

    public MainClassContainer(ClientModule descriptor,
            ServerApplication application, ApplicationClientArchive archive,
            User user, ClassLoader parent) throws InstantiationException {
        serverContext = archive;
        appDescriptor = descriptor;
        applicationContext = application;
        this.user = user;

        // Global applications get a ProtectedClassLoader carrying
        // ApplicationServer.globalPermissions; others get a plain JndiClassLoader. Both look up
        // classes through the archive's component context.
        if (application.isGlobal())
            classLoader = new ProtectedClassLoader(parent,
                    new Context[] { archive.getComponentContext() }, null,
                    null, ApplicationServer.globalPermissions);
        else
            classLoader = new JndiClassLoader(parent, new Context[] { archive
                    .getComponentContext() }, null, null);

        String clazzName = classLoader.getMainClassName();

        try {
            // Passing true runs the main class's static initializers here, inside the constructor,
            // using the container's loader.
            mainClass = Class.forName(clazzName, true, classLoader);
            if (mainClass == null) {
                throw new InstantiationException("Main-Class '" + clazzName
                        + "' not found");
            }
            try {
                // The String[] class is loaded once and cached in a static field for later
                // containers.
                Class[] stringdesc = {
                        (stringArrayClass != null ? stringArrayClass
                                : (stringArrayClass = classForName("[Ljava.lang.String;"))) };
                mainMethod = mainClass.getMethod("main", stringdesc);
            } catch (java.lang.NoSuchMethodException _ignored) {
                // With no main method and no fallback, the constructor only prints a message and
                // returns. This leaves mainMethod and environmentContext null, so run() later does
                // nothing.
                if (mainFallback == null) {
                    System.err.println("main-class '" + mainClass
                            + "' does not have a public static void main(String[] args) method");
                    return;
                }
            }

            // Reached only when the class loaded, and either main was found or a fallback is set.
            environmentContext = ServerApplication.createEjbEnvironment(
                    archive.getDisplayName2(), new ApplicationResourceFinder(
                            application),
                    application.getComponentContext(), archive.getVirtualHosts(),
                    archive.getRealms(),
                    archive.getExtensions(),
                    archive.getResourceEnvReferences());
        } catch (java.lang.ClassNotFoundException _ignored) {
            // A missing class is reported but not thrown, so the container is still created, just
            // without a main method.
            System.err.println("main-class '" + clazzName + "' not found");
            return;
        }
    }

    public void suspendThreads() {
        if (threadGroup == null)
            return;

        try {
            Thread[] t = new Thread[threadGroup.activeCount()];
            threadGroup.enumerate(t);

            for (int count = 0; count < t.length; count++) {
                if (t[count] != null)
                    t[count].suspend();
            }
        } finally {
            // Clears the group even if a suspend call throws, so later interrupt or suspend calls
            // become no-ops.
            threadGroup = null;
        }
    }

    public User getUser() {
        return user;
    }

    public ServerApplication getApplicationContext() {
        return applicationContext;
    }

    public void startApplicationThread() throws InstantiationException {
        // The group is a child of the caller's thread group, named after the archive's display
        // name, and holds this container so currentContainer can find it from inside.
        threadGroup = new StatefulThreadGroup(Thread.currentThread()
                .getThreadGroup(), serverContext.getDisplayName2(), this);

        // Create a new thread
        Thread t = new ApplicationServerThread(this, serverContext
                .getDisplayName2() == null ? appDescriptor.getName()
                : serverContext.getDisplayName2(), threadGroup);

        // The naming context is registered for the group before the thread starts, so code run by
        // main sees it. On a naming error the thread is never started.
        try {
            ApplicationClientInitialContextFactory.setThreadGroupContext(threadGroup,
                    new RMIEnvironmentContext(applicationContext
                            .getComponentContext(), getEnvironmentContext()));
        } catch (InvalidNameException e) {
            throw new InstantiationException("Naming Error: " + e.getMessage());
        }

        // Start it
        t.start();
    }

    private static Class stringArrayClass;

    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, since a failed lookup of a core
     * class is unexpected.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException _ignored) {
            throw new NoClassDefFoundError(_ignored.getMessage());
        }
    }

    /**
     * Does nothing when the constructor could not resolve a main method.
     */
    public void run() {
        if (mainMethod != null) {
            // Wait until the application has started or was closed
            while (!applicationContext.isStarted()
                    && !applicationContext.isClosed()) {
                // Polls every 10 ms. Interrupts are swallowed, so the loop keeps waiting until the
                // application starts or closes.
                try {
                    Thread.sleep(10);
                } catch (java.lang.InterruptedException _ignored) {
                }
            }

            // An application closed before it started never has its main invoked.
            if (applicationContext.isClosed())
                return;

            ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();

            try {

                // Null target because main is static. The argument array is wrapped so that it
                // arrives as main's single String[] parameter.
                mainMethod.invoke(null, new Object[] { appDescriptor.getArguments() });

            } catch (java.lang.IllegalAccessException _ignored) {
                applicationContext.log(appDescriptor.getName()
                        + ": Could not access main method");
            } catch (java.lang.reflect.InvocationTargetException _ignored) {
                applicationContext.log(appDescriptor.getName()
                        + ": Application error", _ignored.getTargetException());
            }
        }
    }

    /**
     * Walks from the current thread's group up through its parents and returns the state of the
     * first StatefulThreadGroup it finds. It returns null when called outside any such group.
     */
    public static MainClassContainer currentContainer() {
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();

        while (threadGroup != null) {
            if (threadGroup instanceof StatefulThreadGroup)
                return ((StatefulThreadGroup) threadGroup).getState();

            threadGroup = threadGroup.getParent();
        }

        return null;
    }

    public Context getEnvironmentContext() {
        return environmentContext;
    }

    /**
     * The archive's component context, which is separate from the environment context built in the
     * constructor.
     */
    public Context getNamingContext() {
        return serverContext.getComponentContext();
    }

}
