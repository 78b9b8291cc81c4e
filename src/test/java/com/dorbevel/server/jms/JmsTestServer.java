/*
 * Brings up one application-server child process for the JMS tests. The config/ files are copied
 * into a new temporary directory with their RMI, JMS and web-site ports replaced by free ones. The
 * server is launched on the copied server.xml, with its output going to server.log, and start()
 * polls JNDI until the topic connection factory resolves. jndi() connects to the rmiPort that
 * start() chose, so it only reaches the server after start() has run.
 */
package com.dorbevel.server.jms;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Starts, once for all the tests of the JVM, the application server of config/ as a process, its
 * web site, RMI and JMS servers on free ports, and waits until its JNDI serves the JMS factories.
 */
public class JmsTestServer {

	public static File dir;
	public static int rmiPort;
	static Process process;

	public static void start() throws Exception {
		// Later calls in the same JVM reuse the running process, and dir and rmiPort keep the
		// values from the first call.
		if (process != null)
			return;
		dir = Files.createTempDirectory("server").toFile();
		File conf = new File("config").getAbsoluteFile();
		rmiPort = freePort();
		// Each replace swaps the exact port attribute text of the stock file, so the copy changes
		// only if that text is present; rmiPort is kept because jndi() needs it.
		copy(conf, "rmi.xml", "port=\"23791\"", "port=\"" + rmiPort + "\"");
		copy(conf, "jms.xml", "port=\"9127\"", "port=\"" + freePort() + "\"");
		copy(conf, "default-web-site.xml", "port=\"8080\"", "port=\"" + freePort() + "\"");
		// An empty target and an empty replacement leave the text as it is, so this is a plain
		// copy.
		copy(conf, "global-web-application.xml", "", "");
		// The process runs with dir as its working directory, so the application.xml path is made
		// absolute to keep pointing at the file in config/.
		copy(conf, "server.xml", "path=\"application.xml\"", "path=\"" + new File(conf, "application.xml") + "\"");
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.dorbevel.server.ApplicationServer",
				new File(dir, "server.xml").getPath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.log")).start();
		// The lambda needs an effectively final variable, and it stays bound to this process.
		final Process started = process;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
		// A failed lookup is retried every 300 ms for up to 60 seconds; once time runs out or the
		// process has exited, the server log goes into the exception message.
		long end = System.currentTimeMillis() + 60000;
		while (true)
			try {
				jndi().lookup("jms/TopicConnectionFactory");
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new IllegalStateException("server not up: "
							+ new String(Files.readAllBytes(new File(dir, "server.log").toPath())), e);
				Thread.sleep(300);
			}
	}

	public static Context jndi() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
		env.put(Context.PROVIDER_URL, "ormi://localhost:" + rmiPort + "/");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		return new InitialContext(env);
	}

	static void copy(File conf, String name, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(new File(conf, name).toPath()), "UTF-8");
		Files.write(new File(dir, name).toPath(), text.replace(from, to).getBytes("UTF-8"));
	}

	/**
	 * Binding port 0 lets the operating system choose a free port, which is released again so the
	 * server can bind it.
	 */
	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
