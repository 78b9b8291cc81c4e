/*
 * Implements ants.comm.Session over one JSDT channel, and matches incoming events to listeners
 * locally. open builds a session URL from the env table, joins the session under a client named
 * from the current time, creates or joins one channel and registers this object as its consumer.
 * Listeners are grouped in subscriptions, where a model table maps to a Vector of listeners.
 * dataReceived passes every incoming Data together with that table to EventHandler. send and
 * sendObj broadcast a Hashtable on the channel, and open must come first because it creates the
 * subscriptions table.
 */
package ants.comm.jsdt;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.util.JSDTParser;

import com.sun.media.jsdt.Channel;
import com.sun.media.jsdt.ChannelConsumer;
import com.sun.media.jsdt.ConnectionException;
import com.sun.media.jsdt.Data;
import com.sun.media.jsdt.InvalidClientException;
import com.sun.media.jsdt.NoSuchChannelException;
import com.sun.media.jsdt.NoSuchClientException;
import com.sun.media.jsdt.NoSuchSessionException;
import com.sun.media.jsdt.PermissionDeniedException;
import com.sun.media.jsdt.SessionFactory;
import com.sun.media.jsdt.TimedOutException;
import com.sun.media.jsdt.URLString;
import com.sun.media.jsdt.impl.JSDTObject;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Session implements ants.comm.Session,ChannelConsumer {

	 private String separator = "^";
	 private String sessionName="default";
	 private Hashtable subscriptions;
	 private Hashtable env;

	 private int hostport = 4461;
	 private String type = "socket";
	 private Channel channel;
	 private JSDTClient client;
     com.sun.media.jsdt.Session session;


	public void addRemoteEventListener(RemoteEventListener listener, String sel) throws SessionException
	{
	 	// The string selector is parsed into the same table form that the other add method takes,
	 	// so "k1 = v1 AND k2 = v2" and the table {k1=v1, k2=v2} share one listener list.
	 	Hashtable subs = JSDTParser.getEvt(sel);
	 	if(subscriptions.containsKey(subs))
	 	{

	 		((Vector)subscriptions.get(subs)).add(listener);
	 	}
	 	else
	 	{
	 		Vector newlist = new Vector();
	    	newlist.addElement(listener);
			subscriptions.put(subs,newlist);
	 	}

	}


	/**
	 * Further listeners for an equal model table are appended to the existing Vector rather than
	 * replacing it.
	 */
	public void addRemoteEventListener(RemoteEventListener listener, Hashtable subs) throws SessionException
	{
	 	if(subscriptions.containsKey(subs))
	 	{

	 		((Vector)subscriptions.get(subs)).add(listener);
	 	}
	 	else
	 	{
	 		Vector newlist = new Vector();
	    	newlist.addElement(listener);
			subscriptions.put(subs,newlist);
	 	}
	}

    public void close() throws SessionException
	{
    	try
		{
            session.close(true);
    	}
		catch(Exception e)
		{
			throw (new SessionException(e));
		}
	}

    /**
     * EventHandler delivers each event on the channel's receiving thread, one at a time, in order.
     */
    public void dataReceived(Data data)
    {
        EventHandler ev = new EventHandler(subscriptions, data);
        ev.run();

    }

	public void open(Hashtable env) throws SessionException {


		try
		{
			// The value is in milliseconds, so 50000 is 50 seconds; the field is static, so it
			// applies to every JSDT object in the process.
			JSDTObject.timeoutPeriod = 50000L;

			String sessionName   = (String)env.get("ants.comm.session");
			// The provider URL value is used as the host of the session URL.
			String providerUrl = (String)env.get("java.naming.provider.url");
			// ants.comm.port must be present and numeric; a missing or bad value throws
			// NumberFormatException, which the outer handler wraps in SessionException.
			hostport  = Integer.parseInt((String)env.get("ants.comm.port"));
			type    = (String)env.get("ants.comm.type");
			String channelName   = (String)env.get("ants.comm.channel");



		   	URLString url = URLString.createSessionURL(providerUrl,
            		hostport,
    	           	type,
                	sessionName);

	    	// The client name comes from the current time in milliseconds, so two opens within one
	    	// millisecond would get the same name.
	    	String hostName = String.valueOf(System.currentTimeMillis());
            client = new JSDTClient(hostName);
            session = SessionFactory.createSession(client, url,true);
   	   		try
   	   		{
   	   			channel = session.createChannel(client, channelName,
   		            true,
                    true,
				    true);

   	   			channel.addConsumer(client, this);
   	   		}
   	   		catch(Exception ce)
   	   		{
   	   			// If creating or joining the channel fails, the just-joined session is closed
   	   			// first, and the original error is then rethrown for the outer handler to wrap.
   	   			try
   	   			{
   	   				session.close(true);
   	   			}
   	   			catch(Exception ignored)
   	   			{
   	   			}
   	   			throw ce;
   	   		}



			subscriptions = new Hashtable();
		}
		catch(PermissionDeniedException pde)
		{
			throw (new SessionException(pde));
		}
		catch(Exception e)
		{
			throw (new SessionException(e));
		}


	}

	/**
	 * Splits on "^" into alternating key and value tokens, so "a^1^b^2" gives {a=1, b=2}; an odd
	 * token count makes the second nextToken throw NoSuchElementException.
	 */
	private Hashtable parseEvent(String e)
	{
		Hashtable hash = new Hashtable();
		StringTokenizer st = new StringTokenizer(e,separator);
		while(st.hasMoreTokens())
		{
			String k = st.nextToken();
			String v = st.nextToken();
			hash.put(k,v);
		}
		return hash;
	}

	public void removeRemoteEventListener(String sel) throws SessionException
	{

	}

	/**
	 * @see ants.comm.Session#removeRemoteEventListener(Hashtable)
	 */
	public void removeRemoteEventListener(Hashtable sel) throws SessionException
	{
		// Drops the whole listener list for that model, not a single listener.
		subscriptions.remove(sel);
	}

	public void send(Hashtable h) throws SessionException
	{
		try
		{
            Data data = new Data(h);

            // Priority 1 is used by both send methods, and sendToAll delivers to every consumer of
            // the channel.
            data.setPriority(1);
            channel.sendToAll(client, data);
		}
		catch(ConnectionException ce)
		{
			throw new SessionException(ce);
		}
		catch(com.sun.media.jsdt.InvalidClientException ce)
		{
			throw new SessionException(ce);
		}
		catch(com.sun.media.jsdt.NoSuchChannelException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.NoSuchClientException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.NoSuchSessionException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.PermissionDeniedException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.TimedOutException ce)
		{
			throw new SessionException(ce);
		}
	}

/**
	 * @see ants.comm.Session#sendObj(Hashtable, Serializable)
	 */
	public void sendObj(Hashtable h, Serializable msg) throws SessionException
	{
		
		try
		{
			// msg is stored under "object" in the caller's own table, so h still holds that entry
			// after the call.
			h.put("object", msg);
            Data data = new Data(h);
            data.setPriority(1);
            channel.sendToAll(client, data);
		}
		catch(ConnectionException ce)
		{
			throw new SessionException(ce);
		}
		catch(com.sun.media.jsdt.InvalidClientException ce)
		{
			throw new SessionException(ce);
		}
		catch(com.sun.media.jsdt.NoSuchChannelException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.NoSuchClientException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.NoSuchSessionException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.PermissionDeniedException ce)
		{
			throw new SessionException(ce);
		}
        catch(com.sun.media.jsdt.TimedOutException ce)
		{
			throw new SessionException(ce);
		}
	}


}
