/*
 * Tracks the named durable topic subscriptions of one JMS client id in a lazily created map, plus
 * an attachment object whose presence marks the client as ready. getDurableSubscription reuses a
 * stored subscription only when it matches the requested topic store and selector; otherwise it
 * unsubscribes the old one and registers a new one with the store. unsubscribe removes and cancels
 * a subscription by name.
 */
package com.dorbevel;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public class JmsClient {
	private JmsServer server;
	private Map subscriptions;
	private String clientId;
	private Object attachment;

	public void unsubscribe(String subscriptionName) throws JMSException {
		if (JmsServer.debug)
			System.out.println("JMS: SERVER: Unsubscribing client '" + this.clientId + "' from subscription '" + subscriptionName + '\'');
		if (this.subscriptions == null)
			this.subscriptions = new HashMap();
		// Removed from the map before sub.unsubscribe runs, so the name is gone even if that call
		// throws.
		TopicSubscription sub = (TopicSubscription)this.subscriptions.remove(subscriptionName);
		if (sub == null)
			throw new InvalidDestinationException("No subscription named '" + subscriptionName + "' found");
		sub.unsubscribe();
	}

	public TopicSubscription getSubscription(String key) {
		if (this.subscriptions != null)
			return (TopicSubscription)this.subscriptions.get(key);
		return null;
	}

	public TopicSubscription getDurableSubscription(DurableTopicStore store, String subscriptionName, MessageSelector selector) throws JMSException {
		if (this.subscriptions == null)
			this.subscriptions = new HashMap();
		TopicSubscription sub = (TopicSubscription)this.subscriptions.get(subscriptionName);

		if (JmsServer.debug)
			System.out.println("JMS: SERVER: Getting durable topic subscription for '" + this.clientId + "' by the name of '" + subscriptionName + '\'');
		// A match needs the same store object and either both selectors null or equal selector
		// strings; a selector changed from price > 5 to price > 6 replaces the subscription.
		if (sub != null && (
					sub.getTopic() != store
					|| ((selector == null) != (sub.getSelector() == null))
					|| (selector != null && !selector.getSelector().equals(sub.getSelector().getSelector())))) {
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Old subscription topic: " + sub.getTopic().getTopic().getTopicName() + ", new subscription topic: " + store.getTopic().getTopicName() + " (" + (sub.getTopic() == store) + ')');
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Old subscription selector: " + sub.getSelector() + ", new subscription selector: " + selector);
			unsubscribe(subscriptionName);
			sub = null;
		}
		if (sub == null) {
			sub = new TopicSubscription(this.server, store, this.clientId, subscriptionName, selector);
			store.addSubscription(sub);
			this.subscriptions.put(subscriptionName, sub);
		}
		return sub;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public Object getAttachment() {
		return this.attachment;
	}

	public boolean isReady(boolean isEstablishedConnection) {
		Object attachment = this.attachment;
		if (attachment instanceof ClientRequestHandler) {
			ClientRequestHandler handler = (ClientRequestHandler)attachment;
			// A handler attachment must be running, and with an established connection isRunning
			// must also hold; any other non-null attachment counts as ready, and a null one never
			// does.
			if (!handler.running || isEstablishedConnection && !handler.isRunning())
				return false;
		}
		boolean ready = false;
		if (attachment != null)
			ready = true;
		return ready;
	}

	public String toString() {
		return "client " + this.clientId;
	}

	public JmsClient(JmsServer server, String clientId) {
		this.server = server;
		this.clientId = clientId;
	}
}
