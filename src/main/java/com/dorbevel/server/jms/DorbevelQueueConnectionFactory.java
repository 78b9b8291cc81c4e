package com.dorbevel.server.jms;

import com.dorbevel.JmsServer;
import com.dorbevel.LocalQueueConnection;
import com.dorbevel.QueueFactoryConfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Connection factory for queues.
 *
 */
public class DorbevelQueueConnectionFactory implements QueueConnectionFactory,Serializable
{
	public final static long serialVersionUID = 143022994961415981L;

	protected InetAddress address;
	protected int port;

	protected String username;
	protected String password;
	protected String clientID;
	protected String name;

	/**
	 * Host text kept as configured, or as the server's bound address, so a deserialized copy can
	 * resolve it again.
	 */
	protected String configHost;

	protected transient JmsServer server;

	public void setServer(JmsServer server)
	{
		this.server = server;
	}

	/**
	 * Create queue connection.
	 */
	public QueueConnection createQueueConnection() throws JMSException
	{
		return createConnection(false);
	}

	public QueueConnection createConnection(boolean noClientId) throws JMSException
	{
		DorbevelQueueConnection queueConnection = null;

		try
		{
			if(server != null && (address.equals(server.getConfig2().getAddress()) || address.equals(InetAddress.getByName("127.0.0.1")) && server.getConfig2().getAddress().equals(InetAddress.getByName("0.0.0.0")) || address.equals(InetAddress.getLocalHost()) && server.getConfig2().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && port == server.getConfig2().getPort())
				queueConnection = new LocalQueueConnection(name,server,(noClientId ? null : clientID));
		}
		catch(UnknownHostException e)
		{
		}
		catch(InstantiationException e)
		{
		}

		// Resolution failures and LocalQueueConnection construction failures are swallowed above
		// and fall through to a socket connection.
		if(queueConnection == null)
		{
			queueConnection = new DorbevelQueueConnection(name,address,port,username,
					password,(noClientId ? null : clientID));
		}
		// Connecting now makes a bad host or port fail here rather than on first use.
		queueConnection.ensureConnected();
		return queueConnection;
	}

	private final void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException
	{
		// Restores the non-transient fields first. The address is then replaced by a fresh lookup
		// of configHost made where the object is read.
		stream.defaultReadObject();
		if(JmsServer.debug)
			System.out.println("JMS: CLIENT: " + "Received QueueConnectionFactory with host=" + configHost + " location=" + name);

		// Without a configHost, as the four-argument constructor leaves it, the deserialized
		// address is kept as is.
		if(configHost != null)
		{
			if(configHost.equals("0.0.0.0"))
			{
				// host the QCF was targeted at saw itself a 0.0.0.0... try it locally
				address = InetAddress.getByName("127.0.0.1");
			}
			else
			{
				// handle remote QCF
				address = InetAddress.getByName(configHost);

				if(JmsServer.debug)
					System.out.println("JMS: CLIENT: Resolved QueueConnectionFactory host to " + address);
			}
		}
	}

	/**
	 * Create queue connection.
	 */
	public QueueConnection createQueueConnection(String user,String pass) throws JMSException
	{
		// Unlike the no-argument path, the local test here has no local-host case. It
		// authenticates the given user before returning a LocalQueueConnection and always passes
		// the factory's client ID. The socket path uses the given credentials, not the configured
		// ones.
		DorbevelQueueConnection connection;

		try
		{
			if(server != null && (address.equals(server.getConfig2().getAddress()) || address.equals(InetAddress.getByName("127.0.0.1")) && server.getConfig2().getAddress().equals(InetAddress.getByName("0.0.0.0"))) && port == server.getConfig2().getPort())
			{
				server.authenticate(user,pass);
				return new LocalQueueConnection(name,server,clientID);
			}
		}
		catch(UnknownHostException e)
		{
		}
		catch(InstantiationException e)
		{
		}

		connection = new DorbevelQueueConnection(name,address,port,user,pass,clientID);
		connection.ensureConnected();
		return connection;
	}

	public Connection createConnection() throws JMSException
	{
		return createQueueConnection();
	}

	public Connection createConnection(String user,String pass) throws JMSException
	{
		return createQueueConnection(user,pass);
	}

	public String toString()
	{
		return "Orion QueueConnectionFactory "+address+':'+port;
	}

	public DorbevelQueueConnectionFactory(QueueFactoryConfig cfg,JmsServer server) throws UnknownHostException,InstantiationException
	{
		configHost = cfg.getHost();
		name = cfg.getLocation();

		if(configHost == null)
		{
			// host isn't specified; use the address the server is bound to
			InetAddress addy = server.getConfig2().getAddress();
			configHost = addy.getHostAddress();
		}

		if(configHost.equals("0.0.0.0"))
		{
			// host the QCF was targeted at saw itself a 0.0.0.0... try it locally
			address = InetAddress.getByName("127.0.0.1");
		}
		else
		{
			// handle remote QCF
			address = InetAddress.getByName(configHost);
		}

		port = cfg.getPort();
		username = cfg.getUsername();
		password = cfg.getPassword();
		clientID = cfg.getClientId();
		this.server = server;
	}

	/**
	 * Leaves configHost, name, client ID and server null, so connections from this factory never
	 * take the local path.
	 */
	public DorbevelQueueConnectionFactory(InetAddress host,int port,String username,String password)
	{
		address = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
