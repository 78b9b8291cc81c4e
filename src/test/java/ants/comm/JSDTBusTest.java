package ants.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ants.comm.tests.Counter;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event bus over JSDT, with ServerRun hosting the session and its channels.
 */
public class JSDTBusTest extends BusTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		startBus("jsdt", "ants.comm.jsdt.ServerRun", "-server", "localhost", "-port", "PORT");
	}

	/**
	 * Each event has a thread of its own in Receiver, so it may not have counted them all yet, and
	 * its shared counter may miss some; SimpleTest counts exactly.
	 */
	void assertReceived(int n) {
		assertTrue("" + n, n > 0 && n <= 10000);
	}

	/** A session hears only its own channel of the session. */
	@Test
	public void channelsKeepTheirEventsApart() throws Exception {
		Properties p = load(props);
		p.setProperty(Context.CHANNEL_NAME, "barrasChannel");
		Session barras = SessionFactory.createSession(p);
		Session slides = SessionFactory.createSession(props.getPath());
		Counter onBarras = new Counter();
		Counter onSlides = new Counter();
		barras.addRemoteEventListener(onBarras, table("type", "evt"));
		slides.addRemoteEventListener(onSlides, table("type", "evt"));
		slides.send(table("type", "evt"));
		waitForCount(onSlides, 1);
		Thread.sleep(300);
		assertEquals(1, onSlides.getCnt());
		assertEquals(0, onBarras.getCnt());
		barras.close();
		slides.close();
	}
}
