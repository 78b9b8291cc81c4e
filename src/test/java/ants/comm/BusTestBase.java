package ants.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ants.comm.examples.GenericObjectConsumer;
import ants.comm.examples.JavaObject;
import ants.comm.examples.NumConsumer;
import ants.comm.examples.ObjectConsumer;
import ants.comm.examples.Persona;
import ants.comm.tests.Counter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The jobs of the event bus over one transport, whose server each subclass starts as a process
 * on a free port; the sessions read the transport's shipped properties file, with that port.
 */
public abstract class BusTestBase {

	static final List<Process> processes = new ArrayList<Process>();
	static File dir;
	static File props;
	static int port;

	/** The server's arguments say PORT where the port goes. */
	static void startBus(String transport, String... serverMain) throws Exception {
		dir = Files.createTempDirectory("bus").toFile();
		port = freePort();
		Properties p = load(new File("006_comm/conf/" + transport + ".properties"));
		p.setProperty(Context.PROVIDER_PORT, String.valueOf(port));
		props = new File(dir, "test.properties");
		FileOutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();
		for (int i = 0; i < serverMain.length; i++)
			serverMain[i] = serverMain[i].replace("PORT", String.valueOf(port));
		start(new File(dir, "server.log"), serverMain);
		long end = System.currentTimeMillis() + 30000;
		while (true)
			try {
				new Socket("localhost", port).close();
				return;
			} catch (IOException e) {
				assertTrue("no server on port " + port, System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
	}

	@AfterClass
	public static void stopBus() {
		for (Process p : processes)
			p.destroy();
		processes.clear();
	}

	static Properties load(File file) throws IOException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		return p;
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int free = s.getLocalPort();
		s.close();
		return free;
	}

	/** Starts a Java program of the build in the test folder, its output going to a file. */
	static Process start(File log, String... mainAndArgs) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		processes.add(p);
		return p;
	}

	static String waitFor(File log, String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			String out = new String(Files.readAllBytes(log.toPath()));
			if (out.contains(text))
				return out;
			assertTrue("no \"" + text + "\" in: " + out, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static void waitForCount(Counter c, int n) throws InterruptedException {
		for (int i = 0; i < 100 && c.getCnt() < n; i++)
			Thread.sleep(50);
	}

	interface Job {
		void run() throws Exception;
	}

	/** What the job and the events it causes print, until the awaited text or 5 s. */
	static String printedWhile(String awaited, Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			job.run();
			for (int i = 0; i < 100 && !printed.toString().contains(awaited); i++)
				Thread.sleep(50);
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static Hashtable table(Object... keysAndValues) {
		Hashtable t = new Hashtable();
		for (int i = 0; i < keysAndValues.length; i += 2)
			t.put(keysAndValues[i], keysAndValues[i + 1]);
		return t;
	}

	/** The first commit's own test, run from the folder that holds its test.properties. */
	@Test
	public void simpleTestPassesOverTheBus() throws Exception {
		File log = new File(dir, "simple.log");
		Process p = start(log, "junit.textui.TestRunner", "ants.comm.tests.SimpleTest");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(out, out.contains("OK (3 tests)"));
	}

	/** Receiver, started as a program, counts the events that Sender sends until Enter is typed. */
	@Test
	public void sendersEventsReachReceiver() throws Exception {
		File log = new File(dir, "receiver.log");
		Process receiver = start(log, "ants.comm.examples.Receiver", props.getPath());
		waitFor(log, "CONN TIME");
		Thread.sleep(500);
		ants.comm.examples.Sender.main(new String[] { props.getPath() });
		Thread.sleep(2000);
		receiver.getOutputStream().write('\n');
		receiver.getOutputStream().flush();
		assertTrue(receiver.waitFor(30, TimeUnit.SECONDS));
		String[] lines = waitFor(log, "CONN TIME").trim().split("\\s+");
		assertReceived(Integer.parseInt(lines[lines.length - 1]));
	}

	abstract void assertReceived(int n);

	/** The object consumers print the objects of the tables they select, and nothing of others. */
	@Test
	public void objectConsumersGetWhatTheirTablesSelect() throws Exception {
		String printed = printedWhile("33", () -> {
			new ObjectConsumer(props.getPath());
			new GenericObjectConsumer(props.getPath());
			new NumConsumer(props.getPath());
			Session session = SessionFactory.createSession(props.getPath());
			session.sendObj(table("arg1", "value1"), new JavaObject("hello"));
			session.sendObj(table("arg1", "nobody"), new JavaObject("nobody"));
			Persona persona = new Persona();
			persona.edad = 33;
			session.sendObj(table("arg1", "filip"), persona);
			session.close();
		});
		assertTrue(printed, printed.contains("event arrived !!!  hello"));
		assertTrue(printed, printed.contains("Filip event !!!"));
		assertFalse(printed, printed.contains("nobody") || printed.contains("arg2"));
	}

	/** Removing a listener by its attribute table ends its events; the other listener goes on. */
	@Test
	public void removedListenerGetsNoMoreEvents() throws Exception {
		Session session = SessionFactory.createSession(props.getPath());
		Counter removed = new Counter();
		Counter kept = new Counter();
		session.addRemoteEventListener(removed, table("arg1", "gone"));
		session.addRemoteEventListener(kept, table("arg1", "kept"));
		session.removeRemoteEventListener(table("arg1", "gone"));
		session.send(table("arg1", "gone"));
		session.send(table("arg1", "kept"));
		waitForCount(kept, 1);
		assertEquals(1, kept.getCnt());
		assertEquals(0, removed.getCnt());
		session.close();
	}
}
