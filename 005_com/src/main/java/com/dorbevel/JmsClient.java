/*
 * Holds the durable topic subscriptions of one client id, keyed by subscription name, plus an
 * owner object set from outside. getDurableSubscription returns the stored ServerConsumer when it
 * still matches the requested manager and selector; otherwise it unsubscribes the old one and
 * creates a new consumer, registers it with the manager and stores it. isOwnerAvailable reports
 * whether an owner is set and, for a ServerHandler owner, whether it is accepting.
 */
package com.dorbevel;

import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public class JmsClient {

	private JmsServer server;
	/**
	 * Created lazily by unsubscribe or getDurableSubscription, so it is null until one of them
	 * runs.
	 */
	private Map subscriptions; // Map<String, ServerConsumer>

	private String clientId;
	private Object owner;

	public JmsClient(JmsServer server, String id) {
		this.server = server;
		this.clientId = id;
	}

	public void unsubscribe(String name) throws JMSException {
		
		if (JmsServer.debug)
			System.out.println(
				"JMS: SERVER: Unsubscribing client '"
					+ clientId
					+ "' from subscription '"
					+ name
					+ "'");
		
		
		
		if (subscriptions == null)
			subscriptions = new HashMap();
			
		// An unknown name raises InvalidDestinationException; a found consumer is removed from the
		// map before start is called on it.
		ServerConsumer tmp = (ServerConsumer) subscriptions.remove(name);
		if (tmp == null)
			throw new InvalidDestinationException(
				"No subscription named '" + name + "' found");

		tmp.start();

	}

	public ServerConsumer getDurableSubscription(
		DurableTopicManager manager,
		String name,
		MessageSelector selector)
		throws JMSException {

		if (subscriptions == null)
			subscriptions = new HashMap();

		ServerConsumer tmp = (ServerConsumer) subscriptions.get(name);

		if (JmsServer.debug)
			System.out.println(
				"JMS: SERVER: Getting durable topic subscription for '"
					+ clientId
					+ "' by the name of '"
					+ name
					+ "'");

		// The stored consumer is replaced when its session differs, when exactly one of the two
		// selectors is null, or when the selector strings differ; for example, stored "a=1" and
		// requested "a=2" gives a new consumer.
		if (tmp != null
			&& (tmp.getSession() != manager
				|| ((selector == null) != (tmp.getSelector() == null))
				|| (
					selector != null
						&& !selector.getSelector().equals(
							tmp.getSelector().getSelector())))) {

			if (JmsServer.debug)
				System.out.println(
					"JMS: SERVER: Old subscription topic: "
						+ (tmp.getSession().getTopic().getTopicName())
						+ ", new subscription topic: "
						+ manager.getTopic().getTopicName()
						+ " ("
						+ (tmp.getSession() == manager)
						+ ")");

			if (JmsServer.debug)
				System.out.println(
					"JMS: SERVER: Old subscription selector: "
						+ tmp.getSelector()
						+ ", new subscription selector: "
						+ selector);

			// This drops the old entry, so the null branch below stores a fresh consumer under the
			// same name.
			unsubscribe(name);
			tmp = null;
		}

		if (tmp == null) {
			tmp = new ServerConsumer(server, manager, clientId, name, selector);
			manager.addSubscriber(tmp);
			subscriptions.put(name, tmp);
		}

		return tmp;
	}

	public void setOwner(Object o) {
		owner = o;
	}

	public Object getOwner() {
		return owner;
	}

	public boolean isOwnerAvailable(boolean falseIfInDeactivate) {
		Object own = owner;
		// For a ServerHandler, the accepting field is checked first, and isAccepting() is also
		// consulted when falseIfInDeactivate is true; any other non-null owner counts as
		// available.
		if (own instanceof ServerHandler) {
			if (!((ServerHandler) own).accepting
				|| (falseIfInDeactivate
					&& !((ServerHandler) own).isAccepting())) {

				return false;
			}
		}

		return own != null;
	}
	
	public String toString() {
		return "client "+clientId;
	}
}
