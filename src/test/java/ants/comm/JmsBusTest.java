package ants.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.jms.JmsTestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event bus over JMS, on the application server's JNDI and JMS topics.
 */
public class JmsBusTest extends BusTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		JmsTestServer.start();
		dir = JmsTestServer.dir;
		port = JmsTestServer.rmiPort;
		Properties p = load(new File("006_comm/conf/jms.properties"));
		p.setProperty(javax.naming.Context.PROVIDER_URL, "ormi://localhost:" + port + "/");
		props = new File(dir, "test.properties");
		FileOutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();
	}

	void assertReceived(int n) {
		assertEquals(10000, n);
	}

	/** JmsNumConsumer, started with the settings of its JNDI, prints the events in its range only. */
	@Test
	public void jmsNumConsumerGetsItsRange() throws Exception {
		File log = new File(dir, "num.log");
		start(log, "-Djava.naming.factory.initial=com.dorbevel.server.rmi.RMIInitialContextFactory",
				"-Djava.naming.provider.url=ormi://localhost:" + port + "/", "-Djava.naming.security.principal=admin",
				"-Djava.naming.security.credentials=admin", "ants.comm.examples.JmsNumConsumer");
		waitFor(log, "Ready");
		Session session = SessionFactory.createSession(props.getPath());
		session.send(table("num", new Integer(20)));
		session.send(table("num", new Integer(10)));
		session.close();
		assertFalse(waitFor(log, "num=10").contains("num=20"));
	}

	/** Sender with a topic the server lacks prints the error and ends, leaving no connection open. */
	@Test
	public void senderWithUnknownTopicEnds() throws Exception {
		Properties p = load(props);
		p.setProperty("ants.comm.topic", "notopic");
		File notopic = new File(dir, "notopic.properties");
		FileOutputStream out = new FileOutputStream(notopic);
		p.store(out, null);
		out.close();
		File log = new File(dir, "notopic.log");
		Process sender = start(log, "ants.comm.examples.Sender", notopic.getPath());
		assertTrue(sender.waitFor(30, TimeUnit.SECONDS));
		waitFor(log, "notopic not found");
	}
}
