/*
 * Runs an application client module inside the server. The constructor builds a class loader over
 * the client archive, loads the main class, resolves its static main(String[]) and builds the
 * environment context. start creates a ServerThreadGroup named after the deployment, registers a
 * naming context for that group and starts a thread that calls run. run waits for the application
 * to start, then invokes main with the module's arguments. current finds the instance that owns
 * the calling thread through its thread group, and interruptThreads and suspend2 act on the
 * threads in that group.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationClientInitialContextFactory;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.ApplicationClientArchive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InvalidNameException;

public class ClientApplication implements Runnable, ContextContainer {
	protected ServerThreadGroup threadGroup;
	protected ClientModule module;
	protected ApplicationContainer application;
	protected ApplicationClientArchive archive;
	protected ArchiveClassLoader classLoader;
	protected Method mainMethod;
	protected Context environmentContext;
	protected User user;
	protected Class mainClass;
	protected Marker2 fallback;
	/**
	 * String[] class, resolved once on first use in the constructor.
	 */
	static Class stringArrayClass;

	public void run() {
		if (this.mainMethod != null) {
			// wait until the application has started or was closed
			while (!this.application.isStarted() && !this.application.isClosed()) {
				try {
					// Polls every 10 ms; an interrupt is ignored and polling continues.
					Thread.sleep(10L);
				} catch (InterruptedException e) {}
			}
			if (this.application.isClosed())
				return;
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			try {
				// main is static, so the target is null, and the String[] is wrapped in an
				// Object[] so it arrives as the single parameter; exceptions thrown by main are
				// logged with their underlying cause.
				this.mainMethod.invoke(null, new Object[] { this.module.getArguments() });
			} catch (IllegalAccessException e) {
				this.application.log(this.module.getPath() + ": Could not access main method");
			} catch (InvocationTargetException e) {
				this.application.log(this.module.getPath() + ": Application error", e.getTargetException());
			}
		}
	}

	public ApplicationContainer getTransactionConfig() {
		return this.application;
	}

	public Context getEnvironmentContext() {
		return this.environmentContext;
	}

	public void start() throws InstantiationException {
		this.threadGroup = new ServerThreadGroup(Thread.currentThread().getThreadGroup(), this.archive.getDeploymentName(), this);
		ApplicationServerThread thread = new ApplicationServerThread(this, (this.archive.getDeploymentName() == null) ? this.module.getPath() : this.archive.getDeploymentName(), this.threadGroup);
		try {
			// Registered before thread.start so that lookups from the new thread find it; a naming
			// failure throws InstantiationException and no thread starts.
			ApplicationClientInitialContextFactory.registerGroupContext(this.threadGroup, new EnvironmentContext2(this.application.getNamingContext(), getEnvironmentContext()));
		} catch (InvalidNameException e) {
			throw new InstantiationException("Naming Error: " + e.getMessage());
		}
		thread.start();
	}

	public void suspend2() {
		if (this.threadGroup == null)
			return;
		try {
			// activeCount is an estimate, so empty slots are skipped and threads started after
			// enumerate are missed.
			Thread[] threads = new Thread[this.threadGroup.activeCount()];
			this.threadGroup.enumerate(threads);
			for (int i = 0; i < threads.length; i++)
				if (threads[i] != null)
					threads[i].suspend();
		} finally {
			// Cleared even if suspending throws, so later calls here or to interruptThreads do
			// nothing.
			this.threadGroup = null;
		}
	}

	public User getUser() {
		return this.user;
	}

	public static ClientApplication current() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// Walks from the current group up through its parents; the first ServerThreadGroup found
		// wins, and reaching the top returns null.
		while (group != null) {
			if (group instanceof ServerThreadGroup)
				return ((ServerThreadGroup)group).getServer();
			group = group.getParent();
		}
		return null;
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public void interruptThreads() {
		if (this.threadGroup == null)
			return;

		Thread[] threads = new Thread[this.threadGroup.activeCount()];
		this.threadGroup.enumerate(threads);
		for (int i = 0; i < threads.length; i++)
			if (threads[i] != null)
				threads[i].interrupt();
	}

	public Context getJndiContext() {
		return this.archive.getContext();
	}

	/**
	 * With doBool true it returns the named class and with false its component type, e.g. String
	 * for the String[] name; a missing class becomes NoClassDefFoundError.
	 */
	static Class classForName(String name, boolean doBool)
	{
		try {
			Class c = Class.forName(name);
			if (!doBool)
				c = c.getComponentType();
			return c;
		} catch (ClassNotFoundException e) {
			String forName = e.getMessage();
			throw new NoClassDefFoundError(forName);
		}
	}

	public ClientApplication(ClientModule clientModule, ApplicationContainer application, ApplicationClientArchive archive, User user, ClassLoader application_classloader) throws InstantiationException {
		this.archive = archive;
		this.module = clientModule;
		this.application = application;
		this.user = user;
		Context[] archives = new Context[1];
		archives[0] = archive.getContext();

		if (application.isEnabled()) {
			// Enabled applications get a ProtectedClassLoader with the server permissions;
			// otherwise a plain ArchiveClassLoader is built over the same archive.
			this.classLoader = new ProtectedClassLoader(application_classloader, archives, null, null, ApplicationServer.permissions);
		} else {
			this.classLoader = new ArchiveClassLoader(application_classloader, archives, null, null);
		}

		String classname = this.classLoader.getMainClassName();

		try {
			// Initializes the class, so its static initializers run during construction.
			this.mainClass = Class.forName(classname, true, this.classLoader);

			if (this.mainClass == null)
				throw new InstantiationException("Main-Class '" + classname + "' not found");

			try {
				Class[] args = new Class[1];
				Class c;
				if ((c = stringArrayClass) == null) {
					c = stringArrayClass = classForName("[Ljava.lang.String;", true);
				}
				args[0] = c;
				this.mainMethod = this.mainClass.getMethod("main", args);
			} catch (NoSuchMethodException e) {
				// With no main and no fallback the constructor returns early and leaves mainMethod
				// and environmentContext null, so run does nothing.
				if (this.fallback == null) {
					System.err.println("main-class '" + this.mainClass + "' does not have a public static void main(String[] args) method");

					return;
				}
			}

			this.environmentContext = ApplicationContainer.buildEnvironment(application.getName2(), archive.getDeploymentName(), new ApplicationResourceFinder(application), application.getNamingContext(), archive.getTagLibs(), archive.getEjbRefs(), archive.getLocales(), archive.getResourceEnvironmentReferences());
		} catch (ClassNotFoundException e) {
			System.err.println("main-class '" + classname + "' not found");
		}
	}
}
