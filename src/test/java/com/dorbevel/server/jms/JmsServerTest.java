/*
 * Tests the JMS server of a test server started once for the class, through clients that look up
 * connection factories and destinations in its JNDI. The static jndi set in startServer is shared
 * by every test. The two helpers open either an unstarted topic connection or a started queue
 * connection whose handle the caller keeps so it can close it. Beyond topics, durable and XA
 * subscriptions, queues with selectors and transactions, and the message types, two tests use
 * MessageImpl's property encoding and the BlockFile store directly. Queue tests share
 * jms/demoQueue or jms/testQueue, so each takes back everything it sends, and two check that the
 * queue is left empty.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.naming.Context;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import com.dorbevel.BlockFile;
import com.dorbevel.MessageImpl;
import com.dorbevel.server.ApplicationServerTransactionID;
import com.dorbevel.util.ByteString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS clients outside the application server, connected through its JNDI.
 */
public class JmsServerTest {

	/**
	 * JNDI context of the test server, set once in startServer and used for every factory and
	 * destination lookup.
	 */
	static Context jndi;

	@BeforeClass
	public static void startServer() throws Exception {
		JmsTestServer.start();
		jndi = JmsTestServer.jndi();
	}

	/**
	 * Returns an unstarted connection; subscribers on it get nothing until the caller calls start.
	 */
	static TopicConnection topicConnection() throws Exception {
		return ((TopicConnectionFactory) jndi.lookup("jms/TopicConnectionFactory")).createTopicConnection();
	}

	/**
	 * The connection goes out through the one-element array so the caller can close it; it is
	 * started before the session is made, so receivers created later get messages at once.
	 */
	static QueueSession queueSession(QueueConnection[] keep) throws Exception {
		keep[0] = ((QueueConnectionFactory) jndi.lookup("jms/QueueConnectionFactory")).createQueueConnection();
		keep[0].start();
		return keep[0].createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/** A message published to the topic reaches a subscriber on another connection. */
	@Test
	public void subscriberGetsWhatIsPublished() throws Exception {
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection in = topicConnection();
		// The subscriber is made before anything is published, because a non-durable subscriber
		// only gets messages published after it exists.
		TopicSubscriber subscriber = in.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
		in.start();
		TopicConnection out = topicConnection();
		TopicSession session = out.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createPublisher(topic).publish(session.createTextMessage("hello"));
		// receive waits up to ten seconds and returns null on timeout, in which case getText
		// throws instead of the assertion failing.
		assertEquals("hello", ((TextMessage) subscriber.receive(10000)).getText());
		in.close();
		out.close();
	}

	/** A subscriber is made on a connection while messages arrive on it. */
	@Test(timeout = 60000)
	public void subscriberIsCreatedWhileMessagesArrive() throws Exception {
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection in = topicConnection();
		TopicSession session = in.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// This subscriber is never read, so the messages published below pile up for it while new
		// subscribers join the same session.
		session.createSubscriber(topic);
		in.start();
		TopicConnection out = topicConnection();
		TopicSession outSession = out.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicPublisher publisher = outSession.createPublisher(topic);
		for (int i = 0; i < 50; i++) {
			publisher.publish(outSession.createTextMessage("flowing"));
			// Each round adds a subscriber right after a publish, so creating one overlaps with
			// delivery to the same session; the test passes if all fifty rounds finish within the
			// timeout without an exception.
			session.createSubscriber(topic);
		}
		in.close();
		out.close();
	}

	/** Each kind of message sent to the queue reaches its receiver with its body. */
	@Test
	public void queueReceiverGetsEachKindOfMessage() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/demoQueue");
		QueueSender sender = session.createSender(queue);
		BytesMessage bytes = session.createBytesMessage();
		bytes.writeBytes(new byte[] { 1, 2, 3 });
		MapMessage map = session.createMapMessage();
		map.setInt("n", 7);
		StreamMessage stream = session.createStreamMessage();
		stream.writeString("s");
		stream.writeLong(9L);
		// The empty array is written as the last stream field and must come back as an empty
		// array.
		stream.writeBytes(new byte[0]);
		ObjectMessage replaced = session.createObjectMessage();
		replaced.setObject(new java.util.ArrayList());
		// The second setObject replaces the list, so only the StringBuffer is sent.
		replaced.setObject(new StringBuffer("sb"));
		sender.send(session.createTextMessage("text"));
		sender.send(bytes);
		sender.send(map);
		sender.send(session.createObjectMessage(new java.util.ArrayList(Arrays.asList("a", "b"))));
		sender.send(stream);
		sender.send(replaced);
		// The receiver is made after all six sends, and the messages must come back in the order
		// they were sent.
		QueueReceiver receiver = session.createReceiver(queue);
		assertEquals("text", ((TextMessage) receiver.receive(10000)).getText());
		byte[] read = new byte[3];
		((BytesMessage) receiver.receive(10000)).readBytes(read);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read);
		assertEquals(7, ((MapMessage) receiver.receive(10000)).getInt("n"));
		assertEquals(Arrays.asList("a", "b"), ((ObjectMessage) receiver.receive(10000)).getObject());
		StreamMessage s = (StreamMessage) receiver.receive(10000);
		assertEquals("s", s.readString());
		assertEquals(9L, s.readLong());
		assertArrayEquals(new byte[0], (byte[]) s.readObject());
		// Compared through toString because StringBuffer does not override equals.
		assertEquals("sb", ((ObjectMessage) receiver.receive(10000)).getObject().toString());
		// Nothing arrives within half a second, so the queue held exactly these six messages.
		assertNull(receiver.receive(500));
		c[0].close();
	}

	/** A stream message takes a Long through writeObject, as it takes the other boxed numbers. */
	@Test
	public void streamMessageWritesALongObject() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		StreamMessage stream = queueSession(c).createStreamMessage();
		stream.writeObject(Long.valueOf(9L));
		// reset puts the message into read mode at the start of the stream, where the Long must
		// read back as 9.
		stream.reset();
		assertEquals(9L, stream.readLong());
		c[0].close();
	}

	/** A stream message in read mode refuses writeBytes, as it refuses the other writers. */
	@Test(expected = MessageNotWriteableException.class)
	public void streamMessageInReadModeRefusesBytes() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		StreamMessage stream = queueSession(c).createStreamMessage();
		// The connection is closed first because the expected exception ends the method before any
		// later line could close it.
		c[0].close();
		stream.reset();
		stream.writeBytes(new byte[] { 1 });
	}

	/** A selector takes the matching message and leaves the other in the queue. */
	@Test
	public void selectorTakesOnlyMatchingMessages() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/demoQueue");
		QueueSender sender = session.createSender(queue);
		for (int num : new int[] { 5, 9 }) {
			Message m = session.createMessage();
			m.setIntProperty("num", num);
			sender.send(m);
		}
		// 5 was sent first, yet the selector passes over it and takes 9.
		assertEquals(9, session.createReceiver(queue, "num > 7").receive(10000).getIntProperty("num"));
		QueueReceiver all = session.createReceiver(queue);
		// The unfiltered receiver then gets the 5 that the selector left in the queue.
		assertEquals(5, all.receive(10000).getIntProperty("num"));
		assertNull(all.receive(500));
		c[0].close();
	}

	/** Property names leave out cleared properties, and a refused null value takes no slot. */
	@Test
	public void propertiesKeepOnlyWhatIsSet() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Message m = session.createMessage();
		m.setIntProperty("num", 1);
		// clearProperties drops num, so no property names remain.
		m.clearProperties();
		assertFalse(m.getPropertyNames().hasMoreElements());
		Message fresh = session.createMessage();
		try {
			// A null object value must throw NullPointerException; reaching fail means it was
			// accepted.
			fresh.setObjectProperty("none", null);
			fail();
		} catch (NullPointerException e) {
		}
		// Setting a property afterwards still works and reads back 2, so the refused call left
		// nothing behind.
		fresh.setIntProperty("num", 2);
		assertEquals(2, fresh.getIntProperty("num"));
		c[0].close();
	}

	/** LIKE without % takes the whole value: 'ab' matches "ab", not "abab". */
	@Test
	public void selectorLikeWithoutPercentMatchesTheWholeValue() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/demoQueue");
		QueueSender sender = session.createSender(queue);
		// abab is sent before ab, so a LIKE that matched it as a prefix or a repeat would take it
		// first.
		for (String code : new String[] { "abab", "ab" }) {
			Message m = session.createMessage();
			m.setStringProperty("code", code);
			sender.send(m);
		}
		assertEquals("ab", session.createReceiver(queue, "code LIKE 'ab'").receive(10000).getStringProperty("code"));
		// The receiver without a selector gets abab, which LIKE 'ab' left in the queue.
		assertEquals("abab", session.createReceiver(queue).receive(10000).getStringProperty("code"));
		c[0].close();
	}

	/** Subtraction in a selector groups to the left: 9 - 4 - 2 is 3. */
	@Test
	public void selectorSubtractsFromTheLeft() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/demoQueue");
		Message m = session.createMessage();
		m.setIntProperty("num", 9);
		session.createSender(queue).send(m);
		// Grouping to the left gives (9 - 4) - 2 = 3 and matches; grouping to the right gives 9 -
		// (4 - 2) = 7, so receive would time out with null and the call on it would throw.
		assertEquals(9, session.createReceiver(queue, "num - 4 - 2 = 3").receive(10000).getIntProperty("num"));
		c[0].close();
	}

	/** Division then multiplication in a selector groups to the left: 8 / 4 * 2 is 4. */
	@Test
	public void selectorDividesThenMultipliesFromTheLeft() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/demoQueue");
		Message m = session.createMessage();
		m.setIntProperty("num", 8);
		session.createSender(queue).send(m);
		// (8 / 4) * 2 = 4 matches; 8 / (4 * 2) = 1 would not, and receive would come back null.
		assertEquals(8, session.createReceiver(queue, "num / 4 * 2 = 4").receive(10000).getIntProperty("num"));
		c[0].close();
	}

	/** A message id whose low 32 bits are 0 survives writing and reading the message. */
	@Test
	public void messageIdWithZeroLowHalfSurvivesTheWire() throws Exception {
		MessageImpl m = new MessageImpl();
		m.setJMSMessageID("ID:100000000");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One stream serves as both output arguments, so readProperties below is given the
		// matching input stream twice.
		m.writeProperties(out, out);
		out.flush();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		MessageImpl read = new MessageImpl();
		read.readProperties(in, in);
		assertEquals("ID:100000000", read.getJMSMessageID());
	}

	/** The block file that stores the messages loads again after a record over several blocks was removed. */
	@Test
	public void storeLoadsAfterARemovedRecord() throws Exception {
		File path = File.createTempFile("blocks", ".dat");
		path.deleteOnExit();
		// Blocks of 64 bytes, so the 190-byte record below spans at least three of them.
		BlockFile store = new BlockFile(path.getPath(), 64);
		byte[] data = new byte[190];
		Arrays.fill(data, (byte) 7);
		// Adds the record and removes it at once, leaving a freed record of several blocks in the
		// file.
		store.removeBlock(store.addBlock(new ByteString(data)));
		store.sync();
		// A second BlockFile on the same path reads the stored file back through loadIndex.
		BlockFile again = new BlockFile(path.getPath(), 64);
		again.loadIndex();
		// The removed record must not come back among the block ids.
		assertEquals(0, again.listBlockIds().length);
		again.sync();
	}

	/** A durable subscriber gets, when it comes back, what was published while it was away. */
	@Test
	public void durableSubscriberGetsWhatWasPublishedWhileAway() throws Exception {
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection away = topicConnection();
		// The durable subscription is known by this client ID together with the name d; the later
		// connection sets both again to reattach to it.
		away.setClientID("durable-client");
		TopicSubscriber first = away.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(topic, "d");
		away.start();
		// The server makes the subscription after createDurableSubscriber returns; a receive waits until it has.
		assertNull(first.receiveNoWait());
		first.close();
		// The subscriber and its connection are closed but not unsubscribed, so the subscription
		// stays and keeps what is published next.
		away.close();
		TopicConnection out = topicConnection();
		TopicSession session = out.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// Published while no connection holds the durable subscriber open.
		session.createPublisher(topic).publish(session.createTextMessage("kept"));
		out.close();
		TopicConnection back = topicConnection();
		back.setClientID("durable-client");
		TopicSubscriber subscriber = back.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
				.createDurableSubscriber(topic, "d");
		back.start();
		// The reattached subscriber must get the message that was kept while it was away.
		assertEquals("kept", ((TextMessage) subscriber.receive(10000)).getText());
		back.close();
	}

	/** receive(0) waits for the next message, as receive() does. */
	@Test(timeout = 60000)
	public void receiveWithTimeoutZeroWaits() throws Exception {
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection in = topicConnection();
		TopicSubscriber subscriber = in.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
		in.start();
		TopicConnection out = topicConnection();
		TopicSession session = out.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		// Publishes from another thread after half a second, so the receive below is already
		// waiting when the message arrives; an error here is dropped, and the test then ends at
		// its 60-second timeout.
		new Thread(() -> {
			try {
				Thread.sleep(500);
				session.createPublisher(topic).publish(session.createTextMessage("later"));
			} catch (Exception e) {
			}
		}).start();
		// If receive(0) returned null at once instead of waiting, getText would throw.
		assertEquals("later", ((TextMessage) subscriber.receive(0)).getText());
		in.close();
		out.close();
	}

	/** A transacted session takes SESSION_TRANSACTED as its acknowledge mode and sends at commit. */
	@Test
	public void transactedSessionSendsAtCommit() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession plain = queueSession(c);
		// Uses jms/testQueue rather than the demo queue.
		Queue queue = (Queue) jndi.lookup("jms/testQueue");
		// The transacted session shares the connection of plain.
		QueueSession session = c[0].createQueueSession(true, Session.SESSION_TRANSACTED);
		session.createSender(queue).send(session.createTextMessage("committed"));
		// The message is sent only at commit, after which plain's receiver gets it.
		session.commit();
		assertEquals("committed", ((TextMessage) plain.createReceiver(queue).receive(10000)).getText());
		c[0].close();
	}

	/**
	 * A received bytes message, small or empty, takes a new body once cleared, and a message
	 * published and then cleared and rewritten leaves the body of the copy a subscriber gets.
	 */
	@Test(timeout = 60000)
	public void bytesMessagesAreReused() throws Exception {
		QueueConnection[] c = new QueueConnection[1];
		QueueSession session = queueSession(c);
		Queue queue = (Queue) jndi.lookup("jms/testQueue");
		QueueSender sender = session.createSender(queue);
		BytesMessage small = session.createBytesMessage();
		small.writeByte((byte) 1);
		sender.send(small);
		sender.send(session.createBytesMessage());
		QueueReceiver receiver = session.createReceiver(queue);
		// The one-byte message arrives first; clearing its body must let a long be written in
		// place of the byte.
		BytesMessage m = (BytesMessage) receiver.receive(10000);
		m.clearBody();
		m.writeLong(7L);
		m = (BytesMessage) receiver.receive(10000);
		// The second message came with an empty body; once cleared, it takes a UTF string that
		// reads back as x after reset.
		m.clearBody();
		m.writeUTF("x");
		m.reset();
		assertEquals("x", m.readUTF());
		c[0].close();
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection t = topicConnection();
		TopicSubscriber subscriber = t.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
		t.start();
		// The publishing session is on the same connection as the subscriber.
		TopicSession publishing = t.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicPublisher publisher = publishing.createPublisher(topic);
		BytesMessage reused = publishing.createBytesMessage();
		reused.writeByte((byte) 1);
		publisher.publish(reused);
		// The already-published message is cleared and rewritten with 2.
		reused.clearBody();
		reused.writeByte((byte) 2);
		// The subscriber still reads 1, so the copy it got does not share the body that was
		// changed afterwards.
		assertEquals(1, ((BytesMessage) subscriber.receive(10000)).readByte());
		t.close();
	}

	/** What an XA topic session sends before its branch is joined again is published at commit. */
	@Test
	public void xaTopicSessionJoinedAgainPublishesWhatWasSentBefore() throws Exception {
		Topic topic = (Topic) jndi.lookup("jms/demoTopic");
		TopicConnection in = topicConnection();
		TopicSubscriber subscriber = in.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic);
		in.start();
		XATopicConnection out = ((XATopicConnectionFactory) jndi.lookup("jms/TopicConnectionFactory")).createXATopicConnection();
		XATopicSession session = out.createXATopicSession();
		XAResource resource = session.getXAResource();
		Xid xid = new ApplicationServerTransactionID(1, new byte[] { 1 }, new byte[] { 2 });
		TopicPublisher publisher = session.getTopicSession().createPublisher(topic);
		// Opens the branch with TMNOFLAGS; the publish that follows belongs to it and waits for
		// the commit.
		resource.start(xid, XAResource.TMNOFLAGS);
		publisher.publish(session.createTextMessage("first"));
		resource.end(xid, XAResource.TMSUCCESS);
		// TMJOIN enters the same branch again after the first end, so the second publish joins the
		// first one.
		resource.start(xid, XAResource.TMJOIN);
		publisher.publish(session.createTextMessage("second"));
		resource.end(xid, XAResource.TMSUCCESS);
		// A one-phase commit of the branch releases both messages.
		resource.commit(xid, true);
		// Both arrive, first before second, so the message sent before the join was kept.
		assertEquals("first", ((TextMessage) subscriber.receive(10000)).getText());
		assertEquals("second", ((TextMessage) subscriber.receive(10000)).getText());
		in.close();
		out.close();
	}

	/** A connection with a wrong password is refused. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			((TopicConnectionFactory) jndi.lookup("jms/TopicConnectionFactory")).createTopicConnection("admin", "wrong");
			fail();
		} catch (JMSSecurityException e) {
		}
	}
}
