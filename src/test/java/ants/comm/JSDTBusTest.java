package ants.comm;

import static org.junit.Assert.assertEquals;

import ants.comm.tests.Counter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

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

	void assertReceived(int n) {
		assertEquals(10000, n);
	}

	/** A consumer's events are handled one at a time, in the order they were sent. */
	@Test
	public void eventsArriveInOrder() throws Exception {
		Session session = SessionFactory.createSession(props.getPath());
		List<Object> sent = new ArrayList<Object>();
		List<Object> seen = new Vector<Object>();
		session.addRemoteEventListener(e -> seen.add(e.get("num")), table("type", "num"));
		for (int i = 0; i < 1000; i++) {
			sent.add(i);
			session.send(table("type", "num", "num", i));
		}
		for (int i = 0; i < 100 && seen.size() < 1000; i++)
			Thread.sleep(50);
		assertEquals(sent, seen);
		session.close();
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
