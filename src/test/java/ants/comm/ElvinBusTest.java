/*
 * Runs the shared bus tests of BusTestBase against an Elvin router started as a separate process,
 * then adds checks that only this transport has: range selectors, a consumer configured through
 * system properties, the two applets, and the errors raised when a session cannot be created. Each
 * test opens its own sessions on the test.properties that startBus wrote and closes them at the
 * end. waitForCount gives up after about 5 s without failing, so the exact assertions that follow
 * decide each result.
 */
package ants.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ants.comm.examples.ConsumerApplet;
import ants.comm.examples.ElvinNumConsumer;
import ants.comm.tests.Counter;
import browser.AppletHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event bus over Elvin, with the router of stubs/ as the server.
 */
public class ElvinBusTest extends BusTestBase {

	@BeforeClass
	public static void startRouter() throws Exception {
		// startBus replaces "PORT" with the free port it picked, so the router listens on the same
		// port that the written test.properties names.
		startBus("elvin", "org.elvin.je4.Router", "PORT");
	}

	void assertReceived(int n) {
		// The last number Receiver prints must be 10000 over Elvin.
		assertEquals(10000, n);
	}

	/** Both ways the code writes a range reach the events inside it and no others. */
	@Test
	public void numSelectorsMatchOnlyTheirRange() throws Exception {
		Session session = SessionFactory.createSession(props.getPath());
		Counter and = new Counter();
		Counter amp = new Counter();
		// The two listeners differ only in how the selector joins its bounds, AND versus &&, so
		// both spellings get the same check.
		session.addRemoteEventListener(and, "num > 7 AND num < 14");
		session.addRemoteEventListener(amp, "num > 7 && num < 14");
		// 7 and 14 sit on the open bounds and 20 is outside, so only 8 and 13 match, and each
		// counter should end at 2.
		for (int num : new int[] { 7, 8, 13, 14, 20 })
			session.send(table("num", new Integer(num)));
		// num is sent here as the string "10". Because the expected count stays at 2, this event
		// must not match either numeric selector.
		session.send(table("num", "10"));
		waitForCount(and, 2);
		waitForCount(amp, 2);
		// Reaching 2 is not enough. This pause lets any wrongly matched event arrive before the
		// exact count is checked.
		Thread.sleep(300);
		assertEquals(2, and.getCnt());
		assertEquals(2, amp.getCnt());
		session.close();
	}

	/** ElvinNumConsumer finds the router through the settings of host and port. */
	@Test
	public void elvinNumConsumerGetsItsRange() throws Exception {
		// ElvinNumConsumer takes no file and reads the host and port from these properties. The
		// finally block clears them so later tests do not pick them up.
		System.setProperty(Context.PROVIDER_URL, "localhost");
		System.setProperty(Context.PROVIDER_PORT, String.valueOf(port));
		String printed;
		try {
			// printedWhile keeps capturing System.out until "num=10" appears or the wait runs out.
			printed = printedWhile("num=10", () -> {
				new ElvinNumConsumer();
				Session session = SessionFactory.createSession(props.getPath());
				session.send(table("num", new Integer(20)));
				session.send(table("num", new Integer(10)));
				session.close();
			});
		} finally {
			System.clearProperty(Context.PROVIDER_URL);
			System.clearProperty(Context.PROVIDER_PORT);
		}
		assertTrue(printed, printed.contains("num=10"));
		assertFalse(printed, printed.contains("num=20"));
	}

	/** ProducerApplet, in the applet host, sends its events through the session its parameters name. */
	@Test
	public void producerAppletSendsFromTheAppletHost() throws Exception {
		Session session = SessionFactory.createSession(props.getPath());
		Counter events = new Counter();
		// The listener is registered before the applet process starts, so none of its events are
		// missed.
		session.addRemoteEventListener(events, table("type", "evt"));
		File params = new File(dir, "applet.properties");
		FileOutputStream f = new FileOutputStream(params);
		// The applet resolves ENVIRONMENT against the codebase passed to the child JVM, which is
		// the test directory that holds test.properties.
		f.write("ENVIRONMENT=test.properties\n".getBytes());
		f.close();
		File log = new File(dir, "applet.log");
		start(log, "-Dants.comm.codebase=" + dir.toURI(), "browser.AppletHost",
				"ants.comm.examples.ProducerApplet", params.getPath());
		waitFor(log, "SEND TIME");
		// If fewer than 10000 events arrive within the wait, the assertion below reports the
		// shortfall.
		waitForCount(events, 10000);
		assertEquals(10000, events.getCnt());
		session.close();
	}

	/** ConsumerApplet counts the events of its session while it runs. */
	@Test
	public void consumerAppletCountsEvents() throws Exception {
		ConsumerApplet applet = new ConsumerApplet();
		Properties params = new Properties();
		params.setProperty("ENVIRONMENT", "test.properties");
		applet.setStub(new AppletHost(applet, params));
		// The codebase lets init find test.properties in the test directory. It is cleared right
		// after init, even if init throws.
		System.setProperty("ants.comm.codebase", dir.toURI().toString());
		try {
			applet.init();
		} finally {
			System.clearProperty("ants.comm.codebase");
		}
		Session session = SessionFactory.createSession(props.getPath());
		for (int i = 0; i < 3; i++)
			session.send(table("type", "evt"));
		for (int i = 0; i < 100 && applet.n < 3; i++)
			Thread.sleep(50);
		assertEquals(3, applet.n);
		applet.destroy();
		session.close();
	}

	/** An unreachable router, a missing file and an unknown session class all give SessionException. */
	@Test
	public void sessionErrorsAreSessionExceptions() throws Exception {
		try {
			// freePort closes its socket before returning, so nothing listens on that port and the
			// connection fails.
			SessionFactory.createSession(table(Context.PROVIDER_CLASS, "ants.comm.elvin.Session",
					Context.PROVIDER_URL, "localhost", Context.PROVIDER_PORT, String.valueOf(freePort())));
			fail("no router");
		} catch (SessionException e) {
		}
		try {
			SessionFactory.createSession(new File(dir, "none.properties").getPath());
			fail("missing file");
		} catch (SessionException e) {
		}
		try {
			SessionFactory.createSession(table(Context.PROVIDER_CLASS, "ants.comm.none.Session"));
			fail("unknown class");
		} catch (SessionException e) {
		}
	}
}
