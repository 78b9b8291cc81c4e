/*
 * Server side of one client connection: it writes framed messages and keeps those awaiting
 * acknowledgement. A frame is a type byte (7 for no message), then a kind byte: 1 with a request
 * id, 3 with a subscription name, 0 with a plain name, then the fields. Failed writes close the
 * handler, and close gives each unacknowledged message back to its source connection.
 */
package com.dorbevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class ServerHandler
	extends AbstractStringTableStream
	implements Runnable
{
	protected JmsServer server;
	protected ConnectionSocket connection;
	protected List handlerList;
	protected Map unacknowledged;
	protected int id;
	protected int sequence;
	protected JmsClient clientConnection;

	public synchronized boolean returnMessage(int requestId,DorbevelMessage message,byte state)
	{
		if(JmsServer.debug)
		{
			System.out.println("JMS: SERVER: Handler "+id+": Returning message "+(message==null?"<none>":String.valueOf(message.idLow))+" to client (request "+requestId+")");
		}

		// State 1 means no acknowledgement is awaited: the message is not tracked, and a
		// redelivered one with a known source is first removed from storage. If that fails, the
		// handler closes and false is returned with nothing written.
		if(message!=null)
		{
			if(state!=1)
				addUnacknowledged(message);
			else
			{
				if(message.redeliveryCount>0 && message.connection!=null)
				{
					try
					{
						message.connection.removeFromStorage(message);
					}
					catch(JMSException ex)
					{
						System.err.println("Error removing message from persistent storage: "+ex.getMessage());
						close();
						return false;
					}
				}
			}
		}

		try
		{
			if(message==null)
			{
				rawOutput.write(7);
				rawOutput.write(1);
				output.writeInt(requestId);
			}
			else
			{
				rawOutput.write(message.getMessageType());
				rawOutput.write(1);
				output.writeInt(requestId);
				message.writeFields(rawOutput,output);
			}

			rawOutput.flush();

			if(JmsServer.debug)
			{
				System.out.println("JMS: SERVER: Handler "+id+": Returning message "+(message==null?"<none>":String.valueOf(message.idLow))+" to client (request "+requestId+") done");
			}

			return true;
		}
		catch(IOException ex)
		{
			// false follows an I/O failure; by then close has already handed back the
			// unacknowledged messages.
			close();
			return false;
		}
	}

	public synchronized boolean sendDurableMessage(DorbevelMessage message,byte state,String name)
	{
		if(message!=null && JmsServer.debug)
			System.out.println("JMS: SERVER: Handler "+id+": Sending durable topic message "+message.idLow+" to client "+id);

		// Same acknowledgement rules as returnMessage; state itself is never written.
		if(message!=null)
		{
			if(state!=1)
				addUnacknowledged(message);
			else
			{
				if(message.redeliveryCount>0 && message.connection!=null)
				{
					try
					{
						message.connection.removeFromStorage(message);
					}
					catch(JMSException ex)
					{
						System.err.println("Error removing message from persistent storage: "+ex.getMessage());
						close();
						return false;
					}
				}
			}
		}

		try
		{
			rawOutput.write(message==null?7:message.getMessageType());
			rawOutput.write(3);
			output.writeUTF(name);

			if(message!=null)
				message.writeFields(rawOutput,output);
			rawOutput.flush();

			return true;
		}
		catch(IOException ex)
		{
			close();
			return false;
		}
	}

	public void close()
	{
		// open is cleared first, so repeated calls do nothing.
		if(open)
		{
			if(JmsServer.debug)
				System.out.println("JMS: SERVER: Handler "+id+": Closing");
			open=false;

			try
			{
				try
				{
					try
					{
						if(handlerList!=null)
							server.unregisterListener(this);
						rawInput.close();
						rawOutput.close();
					}
					finally
					{
						if(JmsServer.debug)
							System.out.println("JMS: SERVER: Handler "+id+": Closing socket");

						// In a finally, so the socket is shut down even if closing a stream
						// throws; IOException from any of these is ignored.
						connection.shutdown();

						if(JmsServer.debug)
							System.out.println("JMS: SERVER: Handler "+id+": Closing socket done");

					}
				}
				catch(IOException ex)
				{
					;
				}

				if(clientConnection!=null)
				{
					synchronized(clientConnection)
					{
						if(JmsServer.debug)
							System.out.println("JMS: SERVER: Handler "+id+": Closing: Resetting identified client connection");

						clientConnection.setOwner(null);

						if(JmsServer.debug)
							System.out.println("JMS: SERVER: Handler "+id+": Closing: Resetting identified client connection done");

					}
				}

				// Each unacknowledged message goes back through its source's redeliver; a failure
				// is logged and the rest still run, then the map is emptied.
				synchronized(this)
				{
					if(unacknowledged!=null)
					{
						for(Iterator i=unacknowledged.values().iterator();i.hasNext();)
						{
							DorbevelMessage message=(DorbevelMessage) i.next();

							if(message.connection!=null)
							{
								try
								{
									message.connection.redeliver(message);
								}
								catch(JMSException ex)
								{
									System.err.println("Error revoking message from disconnected client to repository: "+ex.getMessage());
								}
							}
						}

						unacknowledged.clear();
					}
				}
			}
			finally
			{
				// Nested finally blocks make removeFromPool run even if removeListener or anything
				// earlier throws.
				try
				{
					server.removeListener(this);
				}
				finally
				{
					server.removeFromPool(this);
				}
			}
		}
	}

	/**
	 * Unlike the other senders, this tracks nothing and reports a write failure by closing and
	 * rethrowing.
	 */
	public void sendMessage(String name,DorbevelMessage message)
		throws IOException
	{
		try
		{
			rawOutput.write(message.getMessageType());
			rawOutput.write(0);
			output.writeUTF(name);
			message.writeFields(rawOutput,output);
			rawOutput.flush();
		}
		catch(IOException ex)
		{
			close();
			throw ex;
		}
	}

	public boolean isAccepting()
	{
		return true;
	}

	public synchronized void addUnacknowledged(DorbevelMessage message)
	{
		if(message.idHigh==0)
			throw new InternalError("Message sender was 0");

		if(JmsServer.debug)
			System.out.println("JMS: SERVER: Handler "+id+": Adding unacknowledge message: "+message.idLow);

		if(unacknowledged==null)
			unacknowledged=new HashMap();

		// Keyed by the (idHigh, idLow) pair, so tracking the same message again replaces its
		// entry.
		unacknowledged.put(new LongIntPair(message.idHigh,message.idLow),message);
	}
}
