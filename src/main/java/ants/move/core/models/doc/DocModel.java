/*
 * Keeps a table of DocThing objects for the current place, keyed by thing id, and relays every
 * change to the registered DocListeners. init subscribes to place events for class DOC.V01 and
 * loads the existing doc.v01 things. eventArrived then reacts to NEWTHING, REMOVETHING and
 * LOADTHING messages from the session. Catching a thing stamps it with this user's name and
 * broadcasts REMOVETHING so other clients drop it; thingCatched makes this client ignore that
 * removal. Deploying resets the stamp to "false" and broadcasts LOADTHING so other clients load it
 * again. thingCatched holds one id at a time.
 */
package ants.move.core.models.doc;

import ants.comm.RemoteEventListener;
import ants.core.ANTSContext;
import ants.core.Thing;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DocModel extends Thing implements RemoteEventListener
{
	/**
	 * DocListener instances, notified in the order they were added; nothing here removes them.
	 */
	protected Vector listeners = new Vector();
	private Hashtable subs = new Hashtable();
	private Hashtable docThings = new Hashtable();
	/**
	 * Id of the thing this client has caught, or "" when none; REMOVETHING events for this id are
	 * ignored.
	 */
	private String thingCatched = ""; 
	/**
	 * Null until init runs; loadThing and catchThing compare or store it as the "catched" value.
	 */
	private String user = null;

	public DocModel()
	{
	}

	public void init()
	{
		try
		{
			Hashtable hIn = new Hashtable();

			hIn.put("WORLD", super.getPlace().getWorld());
			hIn.put("PLACE", super.getPlace().getPlaceId());
			hIn.put("CLASS", "DOC.V01");

			// Read before loadDocThings, because loadThing compares each thing's "catched"
			// property with this user.
			user = getPlace().getUser(); 

			super.getPlace().addPlaceListener(this, hIn);

			loadDocThings(super.getPlace().getThings("doc.v01")); //load all things for the first time

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Printed even when a step above threw and skipped the rest of the setup.
		System.err.println("[MOVE] - DOC model initialized.");
	}

	private void loadDocThings(Vector things)
	{
		Enumeration en = things.elements();
		while (en.hasMoreElements())
			loadThing(((Thing)en.nextElement()).getThingId()); 
	}

	public void addDocListener(DocListener dL)
	{
		listeners.addElement(dL);
	}

	public Hashtable getDocThings()
	{
		return docThings;
	}

	public void catchThing(String thingId)
	{
		try
		{
			thingCatched = thingId;
			// Listeners are told first, so if the lookup below fails they have still been
			// notified.
			for(int i = 0; i < listeners.size(); i++)
				((DocListener)listeners.elementAt(i)).catchThing(thingId);
			
        	// An id missing from docThings gives null here, and setProperty throws into the catch
        	// below, so no REMOVETHING is sent.
        	DocThing docThing = (DocThing)docThings.get(thingId);
        	// "catched" holds the catching user's name, or "false" when free; loadThing on other
        	// clients skips things stamped with another name.
        	docThing.setProperty("catched", user);

			Hashtable hIn = new Hashtable();

			hIn.put("WORLD", super.getPlace().getWorld());
			hIn.put("PLACE", super.getPlace().getPlaceId());
			hIn.put("CLASS", "DOC.V01");
			// Receivers drop the thing in eventArrived; this client keeps it because thingCatched
			// now equals this id.
			hIn.put("METHOD", "REMOVETHING");
			hIn.put("THINGKEY", thingId);

			super.getPlace().getSession().send(hIn);
							
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void refreshThing(String thingId)
	{
		try
		{
			for(int i = 0; i < listeners.size(); i++)
				((DocListener)listeners.elementAt(i)).refreshThing(thingId);
							
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void loadThing(String thingId)
	{
		try
		{
			// A duplicate id is reported and skipped, so an existing DocThing is never replaced.
			if(!docThings.containsKey(thingId))
			{
				ANTSContext c = new ANTSContext(super.getPlace(), thingId);
				DocThing t = new DocThing();
				t.init(c, super.getThingGateway());
				t. setModel(this);
				// Example with user "u1": "false" or "U1" loads the thing, "u2" destroys it. A
				// null property would throw into the catch below.
				if(t.getProperty("catched").equalsIgnoreCase("false") || t.getProperty("catched").equalsIgnoreCase(this.user))  //this will avoid reloading to things that I am deploying right now, and things catched by other users
				{
					docThings.put(thingId, t); 
					for(int i = 0; i < listeners.size(); i++)
						((DocListener)listeners.elementAt(i)).loadThing(t);
				}
				else
					t.destroy();
			}
			else
				System.err.println("Trying to load an existing DOC THING");
		} catch(Exception e)
		{
			System.out.println("Load Thing Exception:" + e);
			System.err.println("Load Thing Exception:" + e);
		}
	}

	public void deployThing(String thingId)
	{
		try
		{
			for(int i = 0; i < listeners.size(); i++)
				((DocListener)listeners.elementAt(i)).deployThing(thingId);

			// Cleared so later REMOVETHING events for this id are handled normally again.
			thingCatched = "";

        	DocThing docThing = (DocThing)docThings.get(thingId);
        	docThing.setProperty("catched", "false"); 

			Hashtable hIn = new Hashtable();

			hIn.put("WORLD", super.getPlace().getWorld());
			hIn.put("PLACE", super.getPlace().getPlaceId());
			hIn.put("CLASS", "DOC.V01");
			// Receivers call loadThing, which now accepts the thing because "catched" is "false";
			// a receiver already holding the id only prints a message.
			hIn.put("METHOD", "LOADTHING");
			hIn.put("THINGKEY", thingId);

			super.getPlace().getSession().send(hIn);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only broadcasts; the local table changes when a REMOVETHING event reaches eventArrived.
	 */
	public void sendRemoveThing(String thingId)
	{
		try
		{
			Hashtable hIn = new Hashtable();

			hIn.put("WORLD", super.getPlace().getWorld());
			hIn.put("PLACE", super.getPlace().getPlaceId());
			hIn.put("CLASS", "DOC.V01");
			hIn.put("METHOD", "REMOVETHING");
			hIn.put("THINGKEY", thingId);

			super.getPlace().getSession().send(hIn);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

  public void eventArrived(Hashtable ev)
  {
		// A missing METHOD leaves this null, and the first comparison throws into the catch below.
		String method = (String)ev.get("METHOD");
		
		try
  		{
            // Unlike loadThing there is no duplicate check: put replaces any entry with the same
            // key, "catched" is forced to "false", and listeners get newThing.
            if(method.equalsIgnoreCase("NEWTHING"))
            {
                ANTSContext c = new ANTSContext(super.getPlace(), (String)ev.get("THINGKEY"));
                DocThing t = new DocThing();
                t.init(c, super.getThingGateway());
                t.setModel(this);
                t.setProperty("catched", "false");
                docThings.put((String)ev.get("THINGKEY"), t);
                for(int i = 0; i < listeners.size(); i++)
                    ((DocListener)listeners.elementAt(i)).newThing(t);
            }
            else if(method.equalsIgnoreCase("REMOVETHING"))
            {
                DocThing docThing = (DocThing)docThings.get((String)ev.get("THINGKEY"));
                // An unknown key gives null and throws into the catch. Since thingCatched is ""
                // when nothing is caught, it then matches no real id.
                if(!thingCatched.equalsIgnoreCase(docThing.getThingId()))
                {
                	docThings.remove((String)ev.get("THINGKEY"));
                for(int i = 0; i < listeners.size(); i++)
                    ((DocListener)listeners.elementAt(i)).removeThing(docThing.getThingId());
                // Listeners receive only the id, after the entry has already left the table.
                docThing.destroy();
                }
            }
            else if(method.equalsIgnoreCase("LOADTHING"))
            {
            	loadThing((String)ev.get("THINGKEY"));
            }
      }
      catch(Exception e)
      {
          System.out.println("Load Thing Exception:" + e);
          System.err.println("Load Thing Exception:" + e);
      }                	    
  }

    public String getType()
    {
      return "DOC";
    }

	public void destroy()
	 {
	  try
	  {
      super.destroy();
	  } catch (Exception ex)
	  {
	   System.err.println("[MOVE] -- Unable to destroy DOC model");
	   ex.printStackTrace();
	  }
	 }

}
