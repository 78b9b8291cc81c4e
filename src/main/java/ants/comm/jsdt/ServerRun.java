/*
 * Starts a JSDT registry if none of the requested type runs, then joins or creates the session
 * named VRMLSession as the client "Server" and creates four shared channels in it. Host, port and
 * transport type come from the -server, -port and -type arguments, and each falls back to a
 * default when its flag is absent. Any failure after argument parsing is printed, and main
 * returns.
 */
package ants.comm.jsdt;

import com.sun.media.jsdt.Channel;
import com.sun.media.jsdt.RegistryFactory;
import com.sun.media.jsdt.SessionFactory;
import com.sun.media.jsdt.URLString;
import com.sun.media.jsdt.impl.JSDTObject;

public class ServerRun
{
	private static String sessionName = "VRMLSession";

	/**
	 * Returns the argument after the first "-server"; a "-server" in last place has no value and
	 * is passed over. For example {"-server","h1","-server","h2"} gives "h1", and {"-server"}
	 * gives the default.
	 */
	private static String getHost(String[] s)
	{
		String host = "stard";
		int nargs = s.length;
		for(int i = 0; i < nargs; i++)
		{
			if((s[i].equals("-server")) && ((i + 1) < nargs) )
				return s[i + 1];
		}
		return host;
	}

	/**
	 * A non-numeric value after -port throws NumberFormatException; this runs before the try in
	 * main, so that error leaves main uncaught.
	 */
	private static int getPort(String[] s)
	{
		int port = 4461;
		int nargs = s.length;
		for(int i = 0; i < nargs; i++)
		{
			if((s[i].equals("-port")) && ((i + 1) < nargs) )
				return Integer.parseInt(s[i + 1]);
		}
		return port;
	}

	private static String getType(String[] s)
	{
		String type = "socket";
		int nargs = s.length;
		for(int i = 0; i < nargs; i++)
		{
			if((s[i].equals("-type")) && ((i + 1) < nargs) )
				return s[i + 1];
		}
		return type;
	}

	public static void main(String[] args)
	{
		com.sun.media.jsdt.Session session = null;
		Channel channel = null;
		Channel channel2 = null;
		Channel channel3 = null;
		Channel channel4 = null;

		CreateClient client = null;

		int click = 0;
		URLString url;
		String host = getHost(args);
		int port = getPort(args);
		String type = getType(args);

		JSDTObject.showMessage = true;
		JSDTObject.showStack = true;

		StringBuffer surl = new StringBuffer("jsdt://");
		surl.append(host);
		surl.append(":");
		surl.append(port);
		surl.append("/");
		surl.append(type);
		surl.append("/Session/");
		surl.append(sessionName);

		// The session URL is built from the same host, port, type and name that the client will
		// join.
		url = URLString.createSessionURL(host,
		                        			   port,
		                                     type,
		                                     sessionName);

		try
		{
			// set timeoutPeriod of 30 seconds
			JSDTObject.timeoutPeriod = 30000L;

			// check if a registry of this type is running
			if( !RegistryFactory.registryExists(type) )
			{
				// does not exist, create/run a registry of this type
				RegistryFactory.startRegistry( type );
				System.out.println("Registry created\n");
			} else {
				// already running
				System.out.println("Registry exists\n");
			}

			// create a client and attach to session (creates a new session
			// if, session does not exist on JSDTSessionServer)
			client  = new CreateClient("Server");
			session = SessionFactory.createSession(client, url, false);

			// create the shared channels, all owned by the server client
			channel = session.createChannel(client, "slidesChannel",
				true, true, false);
			// All four channels are created with the same flags and owned by the same server
			// client.
			channel2 = session.createChannel(client, "barrasChannel",
				true, true, false);
			channel3 = session.createChannel(client, "pasilloChannel",
				true, true, false);
			channel4 = session.createChannel(client, "teleChannel",
				true, true, false);

			System.out.println("Connected to JSDT");
		}
		catch(Exception ex)
		{
			System.err.println("Excepción en Server: " + ex + "\n");
			ex.printStackTrace();
		}
	}
}
