/*
 * Starts one PrintServerMain process per class and checks it from outside through its socket
 * protocol and its log. The process prints to PDF, closes idle connections after a 1 s timeout,
 * and deletes old documents about 10 s after setup. request writes the ten serialized objects a
 * Studomat sends and reads back two, a status and a message. All tests share the process and its
 * out.log, so they wait for log lines instead of assuming what ran before. start is reused by
 * AWTPrintingTest and by the usage test, while checkPrintersShowsThePrintersAndTestPrints calls
 * main inside this JVM.
 */
package isvu.app.standalone.console.printserver;

import static isvu.IsvuTestSetup.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PrintServerMain in PDF mode, started with -f on a config file without id, against isvu_test. */
public class PrintServerTest {

	/**
	 * Set once in startServer and shared by every test; no test restarts the server, so state it
	 * leaves in temp and in the log stays for the others.
	 */
	static File app;
	static File log;
	static File stale;
	static Process server;
	static int printPort;

	@BeforeClass
	public static void startServer() throws Exception {
		printPort = freePort();
		createDatabase(printPort);
		// STUDOMAT2 gets a printSync row for time 99 but NULL in its studomat row, the case
		// aStudomatWithoutPrintServerGetsMinusOne expects to be refused.
		sql("INSERT INTO studomat VALUES ('STUDOMAT2', NULL); INSERT INTO printSync VALUES ('STUDOMAT2', 99)");
		Map settings = new HashMap();
		settings.put("server.config:printing.method", "PDF");
		settings.put("server.config:control.port", "" + freePort());
		// A short timeout, so the idle-connection closing that anUnexpectedObjectIsRefused...
		// waits for comes well within its 10 s wait and 1.5 s pause.
		settings.put("server.config:connection.timeout", "1");
		// The deletion time is now plus 10 s, split into hour, minute and second; Calendar carries
		// over, so a start at 14:05:53 gives 14:06:03.
		Calendar deletion = Calendar.getInstance();
		deletion.add(Calendar.SECOND, 10);
		settings.put("server.config:delete.hour", "" + deletion.get(Calendar.HOUR_OF_DAY));
		settings.put("server.config:delete.minute", "" + deletion.get(Calendar.MINUTE));
		settings.put("server.config:delete.second", "" + deletion.get(Calendar.SECOND));
		app = appDir(settings);
		// An empty file placed in temp before the start; oldDocumentsAreDeletedAtTheSetTime
		// expects the scheduled deletion to remove it.
		stale = new File(app, "temp/stale.pdf");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		log = new File(app, "out.log");
		// With -f the server reads server.config instead of the default printserver.config;
		// theIdFoundByAddressIsSavedInTheConfigFileGiven checks that the id is written to this
		// file.
		server = start(app, log, "-f", new File(app, "server.config").getPath());
		waitFor(log, "Main thread listening to port " + printPort, 30000);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor after destroy makes sure the process has ended before the next class starts its
		// own.
		server.destroy();
		server.waitFor();
	}

	/**
	 * Runs PrintServerMain, which is in the unnamed package, in a new JVM from the same java.home,
	 * with dir as working directory; output and errors go together to out, which is truncated
	 * first and read by the waitFor calls.
	 */
	static Process start(File dir, File out, String... args) throws Exception {
		List command = new ArrayList();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		// Under Surefire the test class path is in surefire.test.class.path; elsewhere
		// java.class.path is used.
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add("PrintServerMain");
		for (int i = 0; i < args.length; i++) {
			command.add(args[i]);
		}
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Sends a print request as a Studomat does and gives the answer: status and message. */
	static Object[] request(int port, long time, String studomat, String jezik) throws Exception {
		Socket s = new Socket("localhost", port);
		ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		// The ten fields, in the order the server reads them; the time must match a printSync row
		// for the studomat, so 1234 succeeds and 999 does not.
		Object[] fields = {Long.valueOf(time), studomat, Integer.valueOf(1), Integer.valueOf(36), jezik, Integer.valueOf(1),
				"0036123456", Short.valueOf((short) 2026), "N", Integer.valueOf(7)};
		for (int i = 0; i < fields.length; i++) {
			out.writeObject(fields[i]);
		}
		out.flush();
		// Created only after the request is flushed, because ObjectInputStream's constructor
		// blocks until the peer's stream header arrives.
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		Object[] reply = {in.readObject(), in.readObject()};
		s.close();
		return reply;
	}

	@Test
	public void printsTheCertificateOnTheCupsPdfPrinter() throws Exception {
		// After the deletion of old documents, the certificate's own PDF stays in temp.
		waitFor(log, "Scheduled document deletion", 30000);
		long since = System.currentTimeMillis();
		Object[] reply = request(printPort, 1234, "STUDOMAT1", "hr");
		assertEquals(Integer.valueOf(0), reply[0]);
		assertEquals("Potvrda je poslana na PDF printer (CUPS)", reply[1]);
		assertTrue(waitForPdf(since, "p").length() > 0);
		// Its font is the one of fopUserconfig.xml, which has č, ć and đ (FOP's standard fonts have not).
		File[] made = new File(app, "temp").listFiles();
		// Exactly one file: the deletion removed stale.pdf and the certificate's own PDF remains.
		assertEquals(1, made.length);
		assertTrue(read(made[0].getPath()).contains("DejaVuSans,Book"));
	}

	@Test
	public void theIdFoundByAddressIsSavedInTheConfigFileGiven() throws Exception {
		Properties given = new Properties();
		given.load(new FileInputStream(new File(app, "server.config")));
		assertEquals("PS0000001", given.getProperty("id"));
		Properties standard = new Properties();
		standard.load(new FileInputStream(new File(app, "printserver.config")));
		// The default config keeps its empty id, so the id went only to the file given with -f.
		assertEquals("", standard.getProperty("id"));
	}

	@Test
	public void aRequestWithoutItsPrintSyncRowGetsMinusOne() throws Exception {
		Object[] reply = request(printPort, 999, "STUDOMAT1", "hr");
		assertEquals(Integer.valueOf(-1), reply[0]);
		assertEquals("Sinhronizacijska pogreška kod ispisa potvrde!", reply[1]);
	}

	@Test
	public void aStudomatWithoutPrintServerGetsMinusOne() throws Exception {
		Object[] reply = request(printPort, 99, "STUDOMAT2", "hr");
		assertEquals(Integer.valueOf(-1), reply[0]);
		assertEquals("Studomat nema pridružen print server!", reply[1]);
	}

	@Test
	public void anUnexpectedObjectIsRefusedAndTheIdleConnectionIsStillClosed() throws Exception {
		Socket s = new Socket("localhost", printPort);
		ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		try {
			// A Date where the server expects a Long as first object; the server may close before
			// the write ends, hence the catch.
			out.writeObject(new java.util.Date());
			out.flush();
		} catch (SocketException refusedBeforeTheDateWasWhole) {
			// The server refuses on the class name and closes before the rest of the Date is written.
		}
		// The server closes without answering, so reading must end in EOFException.
		try {
			new ObjectInputStream(s.getInputStream()).readObject();
			fail("an answer to a refused request");
		} catch (EOFException expected) {
		}
		s.close();
		// The log's current length; only what is logged after it is checked below.
		int from = read(log.getPath()).length();
		// A request refused with -1 leaves an idle connection, which the 1 s timeout must close
		// once.
		request(printPort, 999, "STUDOMAT1", "hr");
		waitFor(log, "scheduled connection clos", 10000);
		// The extra time lets the log show a closing counted twice, which would bring the logged
		// client count to -1.
		Thread.sleep(1500);
		String after = read(log.getPath()).substring(from);
		assertTrue(after, after.contains("scheduled connection closing\n"));
		assertFalse(after, after.contains("- -1 client(s)"));
	}

	@Test
	public void oldDocumentsAreDeletedAtTheSetTime() throws Exception {
		waitFor(log, "Scheduled document deletion", 30000);
		// The deletion is logged before the files go, so they are given a moment to.
		for (int i = 0; i < 50 && stale.exists(); i++)
			Thread.sleep(100);
		assertFalse(stale.exists());
	}

	@Test
	public void wrongArgumentsPrintUsageAndEndWithMinusOne() throws Exception {
		File out = File.createTempFile("usage", ".log");
		// -x is not an option the server accepts; its own temp file keeps the usage text out of
		// the shared out.log.
		Process p = start(app, out, "-x");
		// System.exit(-1) gives 255, because the process status keeps only the low 8 bits.
		assertEquals(255, p.waitFor());
		assertTrue(read(out.getPath()).contains("Usage: java PrintServerMain [-f configFileName] [-checkprinters]"));
	}

	@Test
	public void checkPrintersShowsThePrintersAndTestPrints() throws Exception {
		// PrintServerMain is in the unnamed package, so it is called by name.
		Class.forName("PrintServerMain").getMethod("main", String[].class).invoke(null,
				(Object) new String[] {"-f", new File(app, "server.config").getPath(), "-checkprinters"});
		// Picks the visible CheckFrame; if none is showing, frame stays null and the title check
		// fails with NullPointerException.
		CheckFrame frame = null;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof CheckFrame && frames[i].isVisible()) {
				frame = (CheckFrame) frames[i];
			}
		}
		assertEquals("PrintServer ver. " + ControlServiceThread.VERSION, frame.getTitle());
		List tables = find(frame, JTable.class);
		assertEquals("PDF printer (CUPS)", ((JTable) tables.get(0)).getValueAt(0, 1));
		assertEquals("port=cups-pdf:/, driver=cups-pdf", ((JTable) tables.get(1)).getValueAt(0, 1));
		assertTrue(((JTextArea) find(frame, JTextArea.class).get(0)).getText().contains("Naoko nema problema"));

		long since = System.currentTimeMillis();
		// Clicked through invokeLater because the click opens a modal dialog, which would block
		// the test thread in invokeAndWait; waitForDialog polls for it instead.
		final JButton test = button(frame, "Testiraj printanje na označenom printeru");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				test.doClick();
			}
		});
		JDialog result = waitForDialog("Rezultat");
		assertEquals("Testni ispis je poslan na printer PDF", ((JOptionPane) find(result, JOptionPane.class).get(0)).getMessage());
		// Both windows are disposed so they do not stay open for later tests in this JVM.
		result.dispose();
		frame.dispose();
		assertTrue(waitForPdf(since, "test.pdf").length() > 0);
	}
}
