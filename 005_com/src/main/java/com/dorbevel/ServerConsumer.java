/*
 * Server end of one durable topic subscription. deliver drops messages the selector rejects or,
 * with local or noLocal set, ones sent by the attached client. super.deliver runs next, then the
 * message goes to an open in-process subscriber or else to an open remote handler. Attaching
 * either target detaches the other and flushes pendingMessages to it. deliver is unsynchronized,
 * so it copies each field to a local once.
 */
package com.dorbevel;

import java.security.AccessController;

import javax.jms.JMSException;

public class ServerConsumer
	extends Connection2
{
	private DurableTopicManager session;
	private String subscriptionId;
	private String name;
	private ServerTopicSubscriber subscriber;
	private ServerHandler handler;
	private boolean local;
	private MessageSelector selector;

	public ServerConsumer(JmsServer server,DurableTopicManager session,String subscriptionId,String name,MessageSelector selector)
	{
		super(server);
		this.session=session;
		this.subscriptionId=subscriptionId;
		this.name=name;
		this.selector=selector;
	}

	public MessageSelector getSelector()
	{
		return selector;
	}

	public String getSubscriptionId()
	{
		return subscriptionId;
	}

	public void redeliver(DorbevelMessage message)
		throws JMSException
	{
		deliver(message);
	}

	public String getName()
	{
		return name;
	}

	public void deliver(DorbevelMessage message)
		throws JMSException
	{
		if(selector!=null && !selector.matches(message))
			return;

		// An idLow of 0 means unassigned; the server's next id is stamped on before any sending or
		// tracking.
		if(message.idLow==0)
			message.idLow=server.nextId();

		{
			ServerHandler h2=handler;
			if(h2!=null)
			{
				// In local mode, a message whose idHigh equals the handler's id, its sender, is
				// dropped; the noLocal check below applies the same rule to a subscriber.
				if(h2.open && local && message.idHigh==h2.id)
					return;
			}
		}

		if(subscriber!=null)
		{
			synchronized(subscriber)
			{
				if(!((JmsMessageConsumer)subscriber).closed && ((AbstractTopicSubscriber)subscriber).noLocal && ((BaseConnection)((AbstractTopicSubscriber)subscriber).session.connection).getConnectionId()==message.idHigh)
					return;
			}
		}

		super.deliver(message);

		{
			ServerTopicSubscriber currentSubscriber=subscriber;
			if(currentSubscriber!=null)
			{
				synchronized(currentSubscriber)
				{
					// An open subscriber takes the message and ends delivery; after a closed one,
					// the message leaves pendingMessages and the handler is tried.
					if(!((JmsMessageConsumer)currentSubscriber).closed)
					{
						((TopicSubscriberImpl)currentSubscriber).addMessage(message,false);
						return;
					}
				}

				synchronized(pendingMessages)
				{
					pendingMessages.remove(message);
				}
			}
		}

		{
			ServerHandler h2=handler;
			if(h2!=null)
			{
				if(!h2.open)
					h2=null;
				else
				{
					synchronized(pendingMessages)
					{
						// connection is set so that, if the client never acknowledges,
						// ServerHandler.close can give the message back through this consumer's
						// redeliver.
						message.connection=this;
						pendingMessages.remove(message);
					}

					h2.sendDurableMessage(message,(byte)2,name);

					if(!h2.open)
						h2=null;
				}
			}


		}
	}

	/**
	 * Detaches this consumer from the session, then deletes the subscription with privileges;
	 * JMSException and RuntimeException escape unchanged, anything else is wrapped in a
	 * JMSException.
	 */
	public void start()
		throws JMSException
	{
		session.removeSubscriber(this);

		try
		{
			AccessController.doPrivileged(new DeleteSubscriptionAction(this));
		}
		catch(Exception _eater)
		{
			if(_eater instanceof JMSException)
				throw (JMSException) _eater;
			else if(_eater instanceof RuntimeException)
				throw (RuntimeException) _eater;
			else
				throw new JMSException("Generic error: "+_eater);
		}
	}

	public synchronized void setSubscriber(ServerTopicSubscriber subscriber)
		throws JMSException
	{
		ServerTopicSubscriber localSubscriber=this.subscriber;

		if(subscriber!=null)
			setHandler(null,false);

		if(localSubscriber!=null)
		{
			// Cleared before close so that ServerTopicSubscriber.close, which detaches only while
			// it is still current, does not call back into setSubscriber.
			this.subscriber=null;

			try
			{
				localSubscriber.close();
			}
			catch(JMSException ex)
			{
				;
			}
		}

		this.subscriber=subscriber;

		if(subscriber!=null && pendingMessages!=null && !pendingMessages.isEmpty())
		{
			for(int i=0;i<pendingMessages.size();i++)
			{
				((TopicSubscriberImpl)subscriber).addMessage((DorbevelMessage)pendingMessages.get(i),
					false);
			}

			pendingMessages.clear();

		}
	}

	public synchronized void setHandler(ServerHandler localHandler,boolean local)
		throws JMSException
	{

		if(localHandler!=null)
		{
			try
			{
				setSubscriber(null);
			}
			catch(JMSException ex)
			{
				;
			}
		}

		this.handler=localHandler;
		this.local=local;

		if(localHandler!=null)
		{
			if(!pendingMessages.isEmpty())
			{
				for(int i=0;i<pendingMessages.size();i++)
				{
					DorbevelMessage message=(DorbevelMessage) pendingMessages.get(i);
					message.connection=this;

					localHandler.sendDurableMessage(message,(byte)2,name);
				}

				pendingMessages.clear();
			}

			// After the backlog, a message-less frame carrying the subscription name is sent; with
			// a null message nothing is tracked.
			localHandler.sendDurableMessage(null,(byte)1,name);
		}
	}

	public DurableTopicManager getSession()
	{
		return session;
	}

	public ServerTopicSubscriber getSubscriber()
	{
		return subscriber;
	}

}
