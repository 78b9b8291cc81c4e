/*
 * Queue for one durable subscriber. enqueue drops messages that fail the selector or the noLocal
 * check, runs the rest through MessageRepository.enqueue, then passes them to an attached consumer
 * or client handler. Attaching a consumer detaches the handler and vice versa, and each attach
 * flushes the queued backlog to the new receiver. Messages stay queued while neither is attached.
 * unsubscribe removes the subscription from its topic and deletes its storage in a privileged
 * action.
 */
package com.dorbevel;

import java.security.AccessController;

import javax.jms.JMSException;

public class TopicSubscription extends MessageRepository {
    private DurableTopicStore topic;
    private String  clientId;
    private String  subscriptionName;
    private TopicConsumer consumer;
    private ClientRequestHandler handler;
    private boolean noLocal;
    private MessageSelector selector;

    public MessageSelector getSelector() {
        return selector;
    }

    public String getClientId() {
        return clientId;
    }

    public void deliver(MessageImpl message)
      throws JMSException {
        enqueue(message);
    }

    public String getName() {
        return subscriptionName;
    }

    public void enqueue(MessageImpl message)
      throws JMSException {

        // Apply the subscription's selector
        if (selector != null)
            if (!selector.matches(message)) return;

        // Allocate a message id if the message has none yet
        if (message.idLow == 0) {
            // publish passes the same message object to every subscription, so the first one to
            // see it assigns idLow and later ones keep that id.
            message.idLow = server.allocateId();
        }

        // Drop incoming messages if NoLocal is requested
        // and this topic is listening with noLocal
        ClientRequestHandler tmpHandler = handler;
        // noLocal drops a message whose idHigh, the sending handler, matches this handler's id.
        // The check applies only while the handler is running.
        if (tmpHandler != null && tmpHandler.running)
            if (noLocal)
                if (message.idHigh == tmpHandler.handlerId)
                    return;

        // The field is read once into a local because setConsumer can replace it concurrently.
        TopicConsumer checkConsumer = consumer;
        if (checkConsumer != null) {
            synchronized (checkConsumer) {
                // Drop incoming messages if NoLocal is requested
                // and this topic is listening with noLocal
                if (!checkConsumer.closed && checkConsumer.noLocal
                  && checkConsumer.session.connection.getHandlerId() == message.idHigh) {
                    return;
                }
            }
        }
        // The superclass may persist the message, give it to a pending receive, or let a filter
        // take it. In those cases the later messages.remove calls find nothing.
        super.enqueue(message);
        TopicConsumer tmpConsumer = consumer;
        if (tmpConsumer != null) {
            synchronized (tmpConsumer) {
                if (!tmpConsumer.closed) {
                    tmpConsumer.addMessage(message, false);
                    return;
                }
            }
            // A closed consumer cannot take the message, so it is dequeued before the handler is
            // tried.
            synchronized (messages) {
                messages.remove(message);
            }
        }
        tmpHandler = handler;
        if (tmpHandler != null && tmpHandler.running) {
            synchronized (messages) {
                message.deliveryHandler = this;
                // The message is dequeued under the lock and sent afterwards, outside it.
                messages.remove(message);
            }
            tmpHandler.sendTopicMessage(message, (byte) 2, subscriptionName);
            if (!tmpHandler.running) {
                tmpHandler = null;
            }
        }
    }

    public void unsubscribe() throws JMSException {
        topic.removeSubscription(this);
        try {
            // Checked exceptions other than JMSException are wrapped in a JMSException carrying
            // the original's toString.
            AccessController.doPrivileged(new DeleteSubscriptionAction(this));
        }
        catch (Exception e) {
            if (e instanceof JMSException)
                throw (JMSException) e;
            else if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw new JMSException("Generic error: " + e);
        }
    }

    public synchronized void setConsumer(TopicConsumer consumer)
      throws JMSException {
        TopicConsumer oldConsumer = this.consumer;

        if (consumer != null) setHandler(null, false);

        if (oldConsumer != null) {
            // The field is cleared before close, so a concurrent enqueue no longer reaches the
            // closing consumer. Close errors are ignored.
            this.consumer = null;
            try {
                oldConsumer.close();
            } catch (JMSException e) {
                // errors closing the old consumer are ignored
            }
        }

        this.consumer = consumer;

        // The backlog goes to the new consumer in queue order (priority, then timestamp) and is
        // then cleared.
        if (consumer != null && messages != null && !messages.isEmpty()) {
            for (int i = 0; i < messages.size(); ++i)
                consumer.addMessage((MessageImpl) messages.get(i), false);
            messages.clear();
        }
    }

    public synchronized void setHandler(ClientRequestHandler handler, boolean noLocal)
      throws JMSException {
        if (handler != null) {
            try {
                // A handler and a consumer are never attached together, so the consumer is dropped
                // first.
                setConsumer(null);
            } catch (JMSException e) {
            }
        }
        this.handler = handler;
        this.noLocal = noLocal;

        if (handler != null) {
            // Hand queued messages over to the handler
            if (!messages.isEmpty()) {
                MessageImpl mi;
                for (int i = 0; i < messages.size(); ++i) {
                    mi = (MessageImpl) messages.get(i);
                    mi.deliveryHandler = this;
                    // Each queued message is pointed back at this subscription before sending,
                    // then the queue is cleared. The trailing call sends code 1 with no message.
                    handler.sendTopicMessage(mi, (byte) 2, subscriptionName);
                }
                // Reset this topic's waiting message queue
                messages.clear();
            }

            // Follow up with a request that carries no message
            handler.sendTopicMessage(null, (byte) 1, subscriptionName);
        }
    }

    public DurableTopicStore getTopic() { return topic; }

    public TopicConsumer getConsumer() {
        return consumer;
    }

    public TopicSubscription(JmsServer server, DurableTopicStore topic,
       String clientId, String subName, MessageSelector selector) {

        // The superclass constructor sets persistence mode 2, so only PERSISTENT messages go to
        // the block store.
        super(server);
        this.topic = topic;
        this.clientId = clientId;
        this.subscriptionName = subName;
        this.selector = selector;
    }

}
