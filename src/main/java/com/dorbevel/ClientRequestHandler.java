/*
 * Serves one client of the message server over a TunnelConnection, speaking a binary protocol
 * through the inherited streams. run() performs the handshake and login, registers the handler
 * with the server, then reads one command byte at a time and dispatches it until the stream ends,
 * a disconnect arrives or a command fails. The server calls back into returnMessage,
 * sendTopicMessage, sendQueueMessage and sendReceivedMessage from other threads; these and the
 * reply writers are synchronized on the handler, so each of their frames is finished before the
 * next one starts. Messages handed out for later acknowledgment wait in unacknowledgedMessages
 * until acknowledgeMessage settles them or shutdown returns them to their delivery handlers.
 */
package com.dorbevel;

import com.dorbevel.security.User;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

public class ClientRequestHandler extends AbstractWireConnection
	implements	Runnable
	{
	protected	JmsServer       server;
	protected	TunnelConnection	connection;
	/**
	 * Id for the next queue browser. Browsers are numbered from 0 in creation order, and command
	 * 67 does not send the id back.
	 */
	protected	int				browserCounter;
	/**
	 * Maps Integer browser ids to MessagePager instances. Command 67 adds them, 69 pages through
	 * them and 68 drops them.
	 */
	protected	Map				browsers			= new HashMap();
	/**
	 * Created on first use. A non-null list also tells shutdown that server.addHandler was called,
	 * so removeHandler is needed.
	 */
	protected	List			temporaryDestinations;
	/**
	 * Created on first use, keyed by VersionKey(idHigh, idLow) and guarded by the handler's lock.
	 */
	protected	Map				unacknowledgedMessages;
	/**
	 * Taken from server.allocateId. It is written into idHigh of every queue or topic message this
	 * client sends, so acknowledgments can find the sender.
	 */
	protected	int				handlerId;
	protected	int				lastIndex			= -1;
	protected	boolean			running;
	protected	User			user;
	protected	long			connectTime;
	protected	JmsClient		clientIdentity;
	/**
	 * Set after every command outside the 1..7 message range, including setClientId itself. This
	 * is how setClientId refuses to run after any such command.
	 */
	protected	boolean			commandReceived;
	/**
	 * Starts at 1 and is consumed once per message request (commands 65 and 77). It is passed to
	 * the server next to the client's own request id.
	 */
	protected	int				requestSequence		= 1;

	public ClientRequestHandler
		(
		JmsServer	server,
		TunnelConnection	connection
		) throws IOException
		{
		super(new BufferedStream(connection.getInputStream()), new BufferedOutputStream(connection.getOutputStream()));

		this.server		= server;
		this.connection	= connection;

		// The id is allocated before the handshake, so it exists even for connections that never
		// log in.
		handlerId		= server.allocateId();
		}

	public User getUser2()
		{

		return user;
		}

	/**
	 * Reports the inherited active flag, which shutdown clears, not the running field.
	 */
	public boolean isRunning()
		{
		return active;
		}

	public long getConnectTime()
		{

		return connectTime;
		}

	public TunnelConnection getSocket()
		{

		return connection;
		}

	public String toString()
		{
		return "ClientRequestHandler " + handlerId;
		}

	protected synchronized void writeJmsException
		(
		JMSException e
		) throws IOException
		{
		// An error frame is 73, a subtype byte, then the text. Subtypes 3, 2 and 1 mark
		// IllegalStateException, InvalidClientIDException and InvalidDestinationException, and 4
		// marks any other JMSException.
		outputStream.write(73);
		if (e instanceof javax.jms.IllegalStateException)
			{
			outputStream.write(3);
			}
		else if (e instanceof InvalidClientIDException)
			{
			outputStream.write(2);
			}
		else if (e instanceof InvalidDestinationException)
			{
			outputStream.write(1);
			}
		else
			{
			outputStream.write(4);
			}		
		// A null message is sent as empty text, so writeUTF never receives null.
		dataOutput.writeUTF((e.getMessage() == null) ? "" : e.getMessage());
		outputStream.flush();
		}

	/**
	 * A negative id means no selector and returns null. An id past the end of symbolTable, or text
	 * that fails to compile, raises IOException, and that ends the connection in run().
	 */
	protected MessageSelector getSelector
		(
		int	selectorId
		) throws IOException
		{
		if (selectorId >= symbolTable.size())
			{
			throw new IOException("Invalid selector ID: " + selectorId);
			}

		if (selectorId >= 0)
			{
			try
				{
				return MessageSelector.compile((String) symbolTable.get(selectorId));
				}
			catch (InvalidSelectorException e)
				{
				throw new IOException("Invalid selector: " + e.getMessage());
				}
			}
		else
			{
			return null;
			}
		}

	public void shutdown()
		{
		// Only a call made while active does the work. active and running are cleared first, so
		// the run loop stops and later calls return at once.
		if (active)
			{
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Closing");
			active = false;
			running = false;
			try
				{
				try
					{
					try
						{
						if (temporaryDestinations != null)
							{
							server.removeHandler(this);
							}
						inputStream.close();
						outputStream.close();
						}
					finally
						{
						if (JmsServer.debug)
							System.out.println("JMS: SERVER: Handler " + handlerId + ": Closing socket");
						// The socket is closed in a finally block, so it is closed even when
						// closing a stream throws. IOExceptions from these steps are ignored.
						connection.close();
						if (JmsServer.debug)
							System.out.println("JMS: SERVER: Handler " + handlerId + ": Closing socket done");
						}
					}
				catch (IOException e)
					{
					}

				// detach the identified client from this connection
				if (clientIdentity != null)
					{
					// setClientId on another connection checks and sets the attachment under this
					// same lock.
					synchronized (clientIdentity)
						{
						if (JmsServer.debug)
							System.out.println("JMS: SERVER: Handler " + handlerId + ": Closing: Resetting identified client connection");
						clientIdentity.setAttachment(null);
						if (JmsServer.debug)
							System.out.println("JMS: SERVER: Handler " + handlerId + ": Closing: Resetting identified client connection done");
						}
					}

				// now revoke all messages that were in the process of being delivered to this client
				synchronized (this)
					{
					if (unacknowledgedMessages != null)
						{
						// Each message still waiting for acknowledgment goes back to its delivery
						// handler, the same call acknowledgeMessage makes for a rollback. A
						// failure is printed and the remaining messages are still handed back.
						for (Iterator e = unacknowledgedMessages.values().iterator(); e.hasNext(); )
							{
							MessageImpl msg = (MessageImpl) e.next();
							if (msg.deliveryHandler != null)
								{
								try
									{
									msg.deliveryHandler.deliver(msg);
									}
								catch (JMSException e2)
									{
									System.err.println("Error revoking message from disconnected client to repository: " + e2.getMessage());
									}
								}
							}
						unacknowledgedMessages.clear();
						}
					}
				}
			finally
				{
				try
					{
					// The nested finally makes removeClient run even if removeHandlerFromQueues
					// throws.
					server.removeHandlerFromQueues(this);
					}
				finally
					{
					server.removeClient(this);
					}
				}
			}
		}

	public void addTemporaryDestination
		(
		String	name
		) throws IOException 
		{
		synchronized (this)
			{
			if (temporaryDestinations == null)
				{
				temporaryDestinations = new ArrayList();
				}
			temporaryDestinations.add(name);
			}
		// addHandler runs outside the handler lock, and on every added name, not only the first.
		server.addHandler(this);

		writeReply(74);
		}

	protected synchronized void writeReply
		(
		int	code
		) throws IOException
		{
		outputStream.write(code);
		outputStream.flush();
		}

	public	synchronized void	addUnacknowledgedMessage
		(
		MessageImpl	msg
		)
		{
		// The InternalError means run() did not stamp the sender: run() sets idHigh to handlerId
		// before routing.
		if (msg.idHigh == 0)
			{
			throw new InternalError("Message sender was 0");
			}

		if (JmsServer.debug)
			System.out.println("JMS: SERVER: Handler " + handlerId + ": Adding unacknowledge message: " + msg.idLow);

		if (unacknowledgedMessages == null)
			{
			unacknowledgedMessages = new HashMap();
			}
		// A second message with the same sender and id replaces the first entry.
		unacknowledgedMessages.put(new VersionKey(msg.idHigh, msg.idLow), msg);
		}

	public	void	createSubscription(
		String				topicName, 
		String				subscriptionName, 
		boolean				noLocal, 
		MessageSelector		selector
		)
		{
		DurableTopicStore 		topic = server.getTopic(topicName);
		// Nothing happens, and no reply is written, when the topic is unknown or setClientId has
		// not succeeded. A JMSException from the subscription is dropped as well.
		if (topic != null && clientIdentity != null)
			{
			try
				{
				TopicSubscription subscription = clientIdentity.getDurableSubscription(topic, subscriptionName, selector);
				subscription.setHandler(this, noLocal);
				}
			catch (JMSException e)
				{
				}
			}
		}

	public	void	unsubscribe
		(
		String subscriptionName) throws IOException
		{
		try
			{
			clientIdentity.unsubscribe(subscriptionName);
			writeReply(74);
			}
		catch (JMSException e)
			{
			writeJmsException(e);
			}
		}

	public	synchronized	void	sendReceivedMessage
		(
		MessageImpl msg,
		int				requestId,
		int				msgType
		)
		{
		try
			{
			// Frame: 78 when msgType is 3, otherwise 79, then requestId, the message type byte and
			// the properties. A write failure closes the connection instead of throwing.
			outputStream.write((msgType == 3) ? 78 : 79);
			dataOutput.writeInt(requestId);
			outputStream.write(msg.getMessageType());
			msg.writeProperties(outputStream, dataOutput);
			outputStream.flush();
			}
		catch (IOException e2)
			{
			shutdown(); // close the socket
			}
		}

	public synchronized void acknowledgeMessage(
		long	sender,
		int		id,
		boolean	okFlag
		)
		{
		if (okFlag)
			{
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Committing message " + id + " from " + sender);
			}
		else
			{
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Rolling back message " + id + " from " + sender);
			}

		// The entry is removed for both commit and rollback, so each message is settled once. An
		// unknown sender and id pair closes the connection.
		MessageImpl msg = (unacknowledgedMessages == null) ? null 
							   : (MessageImpl) unacknowledgedMessages.remove(new VersionKey(sender, id));
		if (msg == null)
			{
			if (JmsServer.debug)
				{
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Error, no message found in the unacknowledged message queue with sender " + sender + " and id + " + id + ", disconnecting, unacknowledged messages are: " + unacknowledgedMessages);
				}
			shutdown();
			}

		if (msg != null)
			{
			// A rollback hands the message back to its delivery handler. A commit calls
			// deletePersistent only when retryCount is above 0. Errors from either are logged and
			// the connection stays open.
			if (!okFlag) // revoke message (its delivery failed)
				{
				if (msg.deliveryHandler != null)
					{
					try
						{
						msg.deliveryHandler.deliver(msg);
						}
					catch (InvalidDestinationException e2)
						{
						logError("Error adding message to server", e2);
						}
					catch (JMSException e2)
						{
						logError("Error adding message to server", e2);
						}
					}
				}
			else
				{
				// delete message from permanent storage, since the message was successfully delivered
				if (msg.deliveryHandler != null && msg.retryCount > 0)
					{
					try
						{
						msg.deliveryHandler.deletePersistent(msg);
						}
					catch (JMSException e3)
						{
						logError("Error deleting message from server", e3);
						}
					}
				}
			}
		}

	public void sendDestinationNames() throws IOException
		{
		Set destinations = server.getQueueNames();
		// The set is locked while the count and then each name are written.
		synchronized (destinations)
			{
			dataOutput.writeInt(destinations.size());
			for (Iterator e = destinations.iterator(); e.hasNext(); )
				{
				String destination = (String) e.next();
				dataOutput.writeUTF(destination);
				}
			}
		outputStream.flush();
		}

	public synchronized boolean returnMessage
		(
		int					requestId,
		MessageImpl		msg,
		byte				acknowledgemode
		)
		{
		if (server.debug)
			{
			System.out.println("JMS: SERVER: Handler " + handlerId + ": Returning message " 
								+ ((msg == null) ? "<none>" : String.valueOf(msg.idLow)) + " to client (request " + requestId + ")");
			}

		if (msg != null)
			{
			// Mode 1 deletes the stored copy right away (when retryCount > 0). Any other mode
			// keeps the message until command 70 commits or rolls it back. If the delete fails,
			// the connection is closed and false is returned with nothing written.
			if (acknowledgemode != 1)
				{
				// remember message, so i can rollback it it isn't acknowledged 
				addUnacknowledgedMessage(msg);
				}
			else
				{
				// delete message from permanent storage, since the message is now delivered to the client
				if (msg.deliveryHandler != null && msg.retryCount > 0)
					{
					try
						{
						msg.deliveryHandler.deletePersistent(msg);
						}
					catch (JMSException e3)
						{
						System.err.println("Error removing message from persistent storage: " + e3.getMessage());
						shutdown();
						return false;
						}
					}
				}
			}
		try
			{
			// With no message the frame is 7, 1 and requestId. Otherwise it is the message type,
			// 1, requestId and the properties.
			if (msg == null)
				{
				outputStream.write(7);
				outputStream.write(1);
				dataOutput.writeInt(requestId);
				}
			else
				{
				outputStream.write(msg.getMessageType());
				outputStream.write(1);
				dataOutput.writeInt(requestId);
				msg.writeProperties(outputStream, dataOutput);
				}
			outputStream.flush();
			if (JmsServer.debug)
				{
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Returning message " 
									+ ((msg == null) ? "<none>" : String.valueOf(msg.idLow)) + " to client (request " + requestId + ") done");
				}
			// true means the frame was written. false means the connection has been closed.
			return true;
			}
		catch (IOException e2)
			{
			shutdown(); // close the socket
			return false;
			}
		}

	public	synchronized boolean	sendTopicMessage
		(
		MessageImpl		msg,
		byte				mode,
		String				subscriptionId
		)
		{
		if (msg != null && JmsServer.debug)
			{
			System.out.println("JMS: SERVER: Handler " + handlerId + ": Sending durable topic message " + msg.idLow + " to client " + handlerId);
			}

		if (msg != null)
			{
			// Same bookkeeping as returnMessage, with mode in place of acknowledgemode.
			if (mode != 1)
				{
				// remember message, so i can rollback it it isn't acknowledged 
				addUnacknowledgedMessage(msg);
				}
			else
				{
				// delete message from permanent storage, since the message is now delivered to the client
				if (msg.deliveryHandler != null && msg.retryCount > 0)
					{
					try
						{
						msg.deliveryHandler.deletePersistent(msg);
						}
					catch (JMSException e3)
						{
						System.err.println("Error removing message from persistent storage: " + e3.getMessage());
						shutdown();
						return false;
						}
					}
				}
			}
		try
			{
			// Frame: the message type (7 when there is none), 3, the subscription id as UTF text,
			// and the properties only when there is a message.
			outputStream.write((msg == null) ? 7 : msg.getMessageType());
			outputStream.write(3);
			dataOutput.writeUTF(subscriptionId);
			if (msg != null)
				{
				msg.writeProperties(outputStream, dataOutput);
				}
			outputStream.flush();
			return true;
			}
		catch (IOException e2)
			{
			shutdown(); // close the socket
			return false;
			}
		}

	public synchronized void sendQueueMessage
		(
		String			destination,
		MessageImpl	msg
		) throws IOException
		{
		try
			{
			// Frame: the message type, 0, the destination name, then the properties. Unlike the
			// other senders, a write failure is rethrown after the connection is closed.
			outputStream.write(msg.getMessageType());
			outputStream.write(0);
			dataOutput.writeUTF(destination);
			msg.writeProperties(outputStream, dataOutput);
			outputStream.flush();
			}
		catch (IOException e)
			{
			shutdown();
			throw e;
			}
		}

	public void routeMessage
		(
		String			destination,
		MessageImpl	msg
		) throws JMSException
		{
		// Queue messages from the client go straight to the server. Topic messages take
		// distributeTopicMessage in run().
		server.sendToQueue(destination, msg);
		}

	public void run()
		{
		// Stamped before the handshake, so it also covers connections whose login fails.
		connectTime = System.currentTimeMillis();
		try
			{
			try
				{
				// exchange version numbers
				dataOutput.write(163);
				// The server sends 163 and the shorts 3 and 1, then expects 163 back followed by
				// two shorts, of which only the first must be 3. For example, a client answering
				// 163, 2, 0 gets -1 with "Protocol version mismatch" and is closed.
				dataOutput.writeShort(3);
				dataOutput.writeShort(1);

				if (dataInput.read() != 163)
					{
					dataOutput.writeInt(-1); // error
					dataOutput.writeUTF("Protocol identifier mismatch");
					outputStream.flush();
					shutdown();
					return;
					}

				int minorVersion = dataInput.readShort();
				dataInput.readShort();
				if (minorVersion != 3)
					{
					dataOutput.writeInt(-1); // error
					dataOutput.writeUTF("Protocol version mismatch");
					outputStream.flush();
					shutdown();
					return;
					}

				// Credentials arrive as two UTF strings. The user is looked up only after
				// authenticate succeeds. A JMSException answers -1 with its text.
				String  userName	= dataInput.readUTF();
				String  password	= dataInput.readUTF(); 
				try
					{
					server.authenticate(userName, password);
					user = server.getServer().getDefaultApplication().getUserManager().getUser(userName);
					}
				catch (JMSException e)
					{
					dataOutput.writeInt(-1); // error
					dataOutput.writeUTF(e.getMessage());
					outputStream.flush();
					shutdown();
					return;
					}

				// user is now authenticated

				dataOutput.writeInt(handlerId);
				// A successful login is answered with handlerId where a failure would send -1.
				outputStream.flush();
				}
			catch (IOException e)
				{
				shutdown();
				return;
				}

			running = true;
			// Reached only after a successful login. Every earlier exit has already called
			// shutdown.
			server.addClient(this);

			try
				{
				while (active)
					{
					// At end of stream read() returns -1. That goes to the default case, falls
					// through to 64, and shutdown clears active, so the loop ends.
					int	messageType = inputStream.read();
					// The check keeps -1 from indexing ProtocolNames.names.
					if (messageType >= 0 && JmsServer.debug)
						{
						System.out.println("JMS: SERVER: Handler " + handlerId + ": Received command: " + ProtocolNames.names[messageType]);
						}

					// handle message
					try
						{
						if (messageType >= 1 && messageType <= 7)
							{
							// Session byte 1 routes to a queue and 2 to a topic. Any other value
							// is a reply to a temporary destination, carrying the requester's
							// sender and id.
							int session = inputStream.read();
							try
								{
								if (session == 1 || session == 2)
									{
									int destinationIndex = dataInput.readInt();
									// The destination is an index into stringTable, which command
									// 24 fills. An index past its end ends the connection.
									if (destinationIndex >= stringTable.size())
										{
										throw new IOException("Invalid destination index");
										}
									String destination = (String) stringTable.get(destinationIndex);
									MessageImpl msg = MessageImpl.readMessage(messageType, inputStream, dataInput);
									msg.idHigh = handlerId; // remember the sender (used for sending messages acknowledgments)

									try
										{
										if (session == 1)
											{
											routeMessage(destination, msg);
											}
										else
											{
											server.distributeTopicMessage(this, destination, msg);
											}
										if (JmsServer.debug)
											System.out.println("JMS: SERVER: Handler " + handlerId + ": Acknowledging message receipt for " + msg.idLow + " to " + destination);
										// Each accepted message is answered with 74. A
										// JMSException becomes an error frame, and the connection
										// stays open.
										writeReply(74);
										}
									catch (JMSException e)
										{
										writeJmsException(e);
										}
									}
								else // temporary message (reply to request)
									{
									long		sender	= dataInput.readLong();
									int			id		= dataInput.readInt();
									MessageImpl msg		= MessageImpl.readMessage(messageType, inputStream, dataInput);

									try
										{
										server.dispatchTemporaryMessage(msg, sender, id, session);
										if (JmsServer.debug)
											System.out.println("JMS: SERVER: Handler " + handlerId + ": Acknowledging message receipt for " + msg.idLow);
										writeReply(74);
										}
									catch (JMSException e)
										{
										writeJmsException(e);
										}
									}
								}
							catch (ArrayIndexOutOfBoundsException e)
								{
								// Converted so that, like other read errors, it leaves the loop
								// and closes the connection.
								throw new IOException("ArrayIndexOutOfBoundsException: " + e.getMessage());
								}
							}
						else
							{
							switch (messageType)
								{
							case 96:
								sendDestinationNames();
								break;

							case 24:
								// Commands 24 and 25 append to the string and symbol tables. Later
								// commands refer to the entries by their position in arrival
								// order.
								stringTable.add(dataInput.readUTF());
								break;

							case 25:
								symbolTable.add(dataInput.readUTF());
								break;

							case 71:
								addTemporaryDestination(dataInput.readUTF());
								break;

							case 66:
								server.getQueue((String) stringTable.get(dataInput.readInt()));
								break;

							case 65:
							case 77:
								{
								// read parameters
								String				clientId		= (String) stringTable.get(dataInput.readInt());
								int					requestId		= dataInput.readInt();
								int					selectorId		= dataInput.readInt();
								long				timeout			= dataInput.readLong();
								byte				acknowledgemode	= dataInput.readByte();
								MessageSelector		selector		= getSelector(selectorId);

								if (JmsServer.debug)
									System.out.println("JMS: SERVER: Handler " + handlerId + ": Session " + requestId + ": Message request from '" + clientId + "' with '" + selector + "' selector and a timeout of " + timeout);

								try
									{
									if (messageType == 77)
										{
										server.getDurableTopicMessage(clientId, requestId, selector, this, timeout, requestSequence++, acknowledgemode, clientIdentity);
										}
									else
										{
										server.getQueueMessage(clientId, requestId, selector, this, timeout, requestSequence++, acknowledgemode);
										}
									}
								catch (Throwable e)
									{
									server.log("Error retrieving message", e);
									// Any Throwable from the server is logged and answered at once
									// with an empty returnMessage under the sequence value just
									// consumed.
									returnMessage(requestSequence - 1, null, acknowledgemode);
									}
								break;
								}

							case 67:
								{
								if (JmsServer.debug)
									System.out.println("CreateQueueBrowserEnumeration request");

								int				selectorId	= dataInput.readInt();
								if (JmsServer.debug)
									System.out.println("SelectorID: " + selectorId);
								MessageSelector	selector	= null;
								if (selectorId >= 0)
									{
									selector = MessageSelector.compile((String) symbolTable.get(selectorId));
									}

								String clientId = (String) stringTable.get(dataInput.readInt());
								if (JmsServer.debug)
									System.out.println("QueueName: " + clientId);
                        
								// create a pager over the queue and register it as a browser
								MessagePager	pager	= new MessagePager(server.getQueue(clientId), selector);
								// The pager writes its first batch immediately. The browser is
								// registered only after that write succeeds.
								pager.writeMessages(outputStream, dataOutput);
								
								outputStream.flush();
								browsers.put(new Integer(browserCounter++), pager);
								break;
								}

							case 68:
								{
								// Removing an unknown id does nothing.
								browsers.remove(new Integer(dataInput.readInt()));
								break;
								}

							case 69:
								{
								((MessagePager) browsers.get(new Integer(dataInput.readInt()))).writeBatch(outputStream, dataOutput);
								outputStream.flush();
								break;
								}


							case 70:
								{
								// Arguments are read in evaluation order: the sender long, the
								// message id int, then the commit flag.
								acknowledgeMessage(dataInput.readLong(), dataInput.readInt(), dataInput.readBoolean());
								break;
								}

							default:
								if (JmsServer.debug)
									System.out.println("Unknown command: " + messageType);
								// an unknown command closes the connection

							case 64: // disconnect
								{
								if (JmsServer.debug)
									System.out.println("JMS: SERVER: Handler " + handlerId + ": ------------------------------------------------");
								shutdown();
								break;
								}

							case 72:
								{
								setClientId(dataInput.readUTF());
								break;
								}

							case 75:
								{
								String			topicName		= dataInput.readUTF();
								String			subscriptionName= dataInput.readUTF();
								boolean			noLocal			= dataInput.readBoolean();
								int				selectorId		= dataInput.readInt();
								createSubscription(topicName, subscriptionName, noLocal, getSelector(selectorId));
								break;
								}
																							 
							case 76:
								{
								String			subscriptionName= dataInput.readUTF();
								unsubscribe(subscriptionName);
								break;
								}

							case 81:
								{
								String			subscriptionName= dataInput.readUTF();
								onDurableSubscriberClosed(subscriptionName);
								break;
								}

							case 80:
								{
								int clientId = dataInput.readInt();
								server.closeHandler(this, clientId);
								break;
								}
								}
							commandReceived = true;
							}
						// continue skips the break below. Only a JMSException thrown by a command
						// ends the loop, after 64 has been written.
						continue;
						}
					catch (InvalidDestinationException e)
						{
						outputStream.write(64);
						outputStream.flush();
						}
					catch (JMSException e)
						{
						outputStream.write(64);
						outputStream.flush();
						}
					// a failed command ends the connection
					break;
					}
				shutdown();
				}
			catch (IOException e)
				{
				}
			}
		finally
			{
			// shutdown runs on every exit, including runtime exceptions, and does nothing if it
			// has already run.
			shutdown();
			}
		}

	public void setClientId
		(
		String id
		) throws IOException
		{
		// The error is written and the connection stays open.
		if (commandReceived)
			{
			writeJmsException(new javax.jms.IllegalStateException("setClientID(...) must be the first command issued for a connection"));
			}
		else
			{
			JmsClient	client		= server.getClient(id);
			boolean		connected;

			// The check and the attach happen under the client's lock, the same lock shutdown
			// holds when it detaches.
			synchronized (client)
				{
				connected = client.isReady(true);
				if (!connected)
					{
					client.setAttachment(this);
					}
				else if (client.getAttachment() == this)
					{
					// An id already held by this same connection is refused too.
					writeJmsException(new javax.jms.IllegalStateException("setClientID(...) must be the first command issued for a connection"));
					return;
					}
				}

			// client clearly is connected, but it may be that we are fighting ourselves
			// and a client will soon be disconnected, let's give it a chance to disconnect
			if (connected)
				{
				try
					{
					// The connection holding the id may be closing. It is polled up to 50 times,
					// 100 ms apart (about 5 seconds), and the id is taken over as soon as isReady
					// reports false. An interrupt stops the wait early.
					for (int a = 0; a < 50; a++)
						{
						synchronized (client)
							{
							connected = client.isReady(true);
							if (!connected)
								{
								client.setAttachment(this);
								break;
								}
							}
						Thread.currentThread().sleep(100);
						}
					}
				catch (InterruptedException e)
					{
					}
				}

			if (connected)
				{
				writeJmsException(new javax.jms.InvalidClientIDException("Client '"
										 + id + "' is already connected with " + client.getAttachment() 
										 + ", cannot connect using this identity with " + this));
				}
			else
				{
				// Set only on success. Durable subscriptions, unsubscribe and durable topic
				// requests rely on it.
				this.clientIdentity = client;
				writeReply(74);
				}
			}
		}

	public	synchronized void	onDurableSubscriberClosed
		(
		String subscriptionName
		) throws JMSException
		{
		if (JmsServer.debug)
			System.out.println("JMS: SERVER: Handler " + handlerId + ": Durable subscriber closed: " + subscriptionName);

		if (clientIdentity != null)
			{
			TopicSubscription subscription = clientIdentity.getSubscription(subscriptionName);
			if (JmsServer.debug)
				System.out.println("JMS: SERVER: Handler " + handlerId + ": Subscription: " + subscription);
			if (subscription != null)
				{
				// The handler is detached with null and no reply is written. Nothing happens
				// without a client identity or a matching subscription.
				subscription.setHandler(null, false);
				}
			}
		}
 }
