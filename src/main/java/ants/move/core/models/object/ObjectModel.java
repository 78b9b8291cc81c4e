/*
 * Keeps a table of OBJECT things for one place, keyed by thing id, and passes each change on to
 * the registered ObjectListener views. init registers for place events of class OBJECT.V01 and
 * loads the things already in the place; remote NEWTHING, REMOVETHING and LOADTHING messages then
 * arrive in eventArrived. Catching and deploying work as a pair: catchThing writes this user's
 * name into the thing's "catched" property and broadcasts REMOVETHING, and deployThing resets the
 * property to "false" and broadcasts LOADTHING. thingCatched remembers which key this user holds,
 * so the local copy survives the removal.
 */
package ants.move.core.models.object;

import ants.comm.RemoteEventListener;
import ants.core.ANTSContext;
import ants.core.Thing;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Keeps the OBJECT things of the place and tells its listeners about them.
 */
public class ObjectModel extends Thing implements RemoteEventListener {

	protected Vector listeners = new Vector();
	private Hashtable subs = new Hashtable();

	/**
	 * Maps thing id to ObjectThing and holds only things that are uncaught or caught by this user;
	 * getObjectThings returns this same table.
	 */
	private Hashtable objectThings = new Hashtable();
	/**
	 * Id of the one thing this user holds, or empty when none; a second catch replaces it, and
	 * REMOVETHING messages for this id are ignored.
	 */
	private String thingCatched = "";

	/**
	 * Name of the place's user, set in init; loadThing compares it with a thing's "catched"
	 * property.
	 */
	private String user = null;
	
	public void init() {
		try {
			Hashtable hash = new Hashtable();
			hash.put( "WORLD", super.getPlace().getWorld() );
			hash.put( "PLACE", super.getPlace().getPlaceId() );
			hash.put( "CLASS", "OBJECT.V01" );
			// Must be set before loadObjectThings runs below, because loadThing needs it to decide
			// whether a caught thing belongs to this user.
			user = ((Thing)this).getPlace().getUser();
			super.getPlace().addPlaceListener( this, hash );

			// A failure in registration or in getThings is only printed, and the model then starts
			// with an empty table.
			Vector things = super.getPlace().getThings( "object.v01" );
			loadObjectThings( things );
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		System.err.println( "[MOVE] - OBJECT model initialized." );
	}

	private void loadObjectThings( Vector things ) {
		Enumeration e = things.elements();
		while ( e.hasMoreElements() ) {
			Thing t = (Thing) e.nextElement();
			String key = t.getThingId();
			this.loadThing( key );
		}
	}


	public void addObjectListener( ObjectListener oL ) {
		listeners.addElement( oL );
	}

	public Hashtable getObjectThings() {
		return this.objectThings;
	}
	
	/**
	 *  Marks the thing as caught by this user and tells the other users to remove it.
	 */
	public void catchThing( String key ) {
		try {
			thingCatched = key;
			// Views are told before the property is set, so a key missing from the table still
			// reaches every listener; setProperty on null then throws, the catch prints it, and no
			// REMOVETHING is sent.
			for ( int i = 0; i < listeners.size(); i++ ) {
				ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
				listener.catchThing( key );
			}
			((ObjectThing)objectThings.get(key)).setProperty( "catched", user );
			
			Hashtable hash = new Hashtable();
			hash.put( "WORLD", super.getPlace().getWorld() );
			hash.put( "PLACE", super.getPlace().getPlaceId() );
			hash.put( "CLASS", "OBJECT.V01" );
			// Receivers handle this in eventArrived and drop the thing unless it is the one they
			// hold in thingCatched.
			hash.put( "METHOD", "REMOVETHING" );
			hash.put( "THINGKEY", key );
			((Thing)this).getPlace().getSession().send( hash );
			
		}
		catch ( Exception e ) {
			
			e.printStackTrace();
		}
	}
	
	public void refreshThing( String key ) {
		try {
			//Actualizamos todas las vistas
			for ( int i = 0; i < listeners.size(); i++ ) {
				ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
				listener.refreshThing( key );
			}
			
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  Loads the thing unless another user has caught it.
	 *
	 *@param  key  id of the thing
	 */
	public void loadThing( String key ) {
		try {
			// A key already in the table is not reloaded; the call only prints a message.
			if ( !objectThings.containsKey( key ) ) {
				ANTSContext context = new ANTSContext( super.getPlace(), key );
				ObjectThing objectThing = new ObjectThing();
				( ( Thing ) objectThing ).init( context, super.getThingGateway() );
				objectThing.setModel( this );
				// A thing is shown only if its "catched" property is "false" or names this user,
				// compared without case; a thing caught by someone else is created only to read
				// that property and is destroyed at once.
				if ( ((Thing)objectThing).getProperty("catched").equalsIgnoreCase("false") || ((Thing)objectThing).getProperty("catched").equalsIgnoreCase(user) ) {
					objectThings.put( key, objectThing );
					for ( int i = 0; i < listeners.size(); i++ ) {
						ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
						listener.loadThing( objectThing );
					}
				} else {
					objectThing.destroy();
				}
			}
			else {
				System.err.println( "Trying to load an existing OBJECT THING" );
			}
		}
		catch ( Exception e ) {
			System.out.println( "Load Thing Exception:" + e );
			System.err.println( "Load Thing Exception:" + e );
		}
	}


	/**
	 *  Releases the caught thing and tells the other users to load it again.
	 *
	 *@param  key  id of the thing
	 */
	public void deployThing( String key ) {
		try {
			//Actualizamos todas las vistas
			for ( int i = 0; i < listeners.size(); i++ ) {
				ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
				listener.deployThing( key );
			}
			// After this, REMOVETHING messages for this key remove it here again.
			thingCatched = "";
			((ObjectThing)objectThings.get(key)).setProperty( "catched", "false" );
			
			Hashtable hash = new Hashtable();
			hash.put( "WORLD", super.getPlace().getWorld() );
			hash.put( "PLACE", super.getPlace().getPlaceId() );
			hash.put( "CLASS", "OBJECT.V01" );
			// Receivers run loadThing, which now accepts the thing because its "catched" property
			// is "false".
			hash.put( "METHOD", "LOADTHING" );
			hash.put( "THINGKEY", key );
			((Thing)this).getPlace().getSession().send( hash );
			
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Broadcasts REMOVETHING only; unlike catchThing it neither marks the thing nor tells the
	 * local views.
	 */
	public void sendRemoveThing( String key ) {
		try {
			Hashtable hash = new Hashtable();
			hash.put( "WORLD", super.getPlace().getWorld() );
			hash.put( "PLACE", super.getPlace().getPlaceId() );
			hash.put( "CLASS", "OBJECT.V01" );
			hash.put( "METHOD", "REMOVETHING" );
			hash.put( "THINGKEY", key );
			((Thing)this).getPlace().getSession().send( hash );

		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void eventArrived( Hashtable hash ) {
		// A missing METHOD gives null, so the first equalsIgnoreCase throws inside the try and the
		// message is only printed.
		String method = ( String ) hash.get( "METHOD" );

		try {
			if ( method.equalsIgnoreCase( "NEWTHING" ) ) {
				ANTSContext context = new ANTSContext( super.getPlace(), ( String ) hash.get( "THINGKEY" ) );
				ObjectThing objectThing = new ObjectThing();
				( ( Thing ) objectThing ).init( context, super.getThingGateway() );
				objectThing.setModel( this );
				( ( Thing ) objectThing ).setProperty( "catched", "false" );
				objectThings.put( hash.get( "THINGKEY" ), objectThing );
				//Actualizamos todas las vistas
				for ( int i = 0; i < listeners.size(); i++ ) {
					ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
					listener.newThing( objectThing );
				}
			}
			else if ( method.equalsIgnoreCase( "REMOVETHING" ) ) {
				
				ObjectThing objectThing = ( ObjectThing ) objectThings.get( hash.get( "THINGKEY" ) );
				// An unknown key makes objectThing null, and getThingId throws into the catch
				// below.
				if ( thingCatched.equalsIgnoreCase( ((Thing)objectThing).getThingId() ) ) {
					// the thing caught by this user is kept
				} else {
					objectThings.remove( hash.get( "THINGKEY" ) );
					
					//Actualizamos todas las vistas
					
					for ( int i = 0; i < listeners.size(); i++ ) {
						ObjectListener listener = ( ObjectListener ) listeners.elementAt( i );
						listener.removeThing( ((Thing)objectThing).getThingId() );
					}
					// Destroyed only after every view has handled removeThing.
					objectThing.destroy();
				}
			}
			else if ( method.equalsIgnoreCase( "LOADTHING" ) ) {
				loadThing( (String)hash.get( "THINGKEY" ) );
			}
		}
		catch ( Exception e ) {
			System.out.println( "Load Thing Exception:" + e );
			System.err.println( "Load Thing Exception:" + e );
		}
	}


	public String getType() {
		return "OBJECT";
	}


	public void destroy() {
		try {
			super.destroy();
		}
		catch ( Exception e ) {
			System.err.println( "[MOVE] -- Unable to destroy OBJECT model" );
			e.printStackTrace();
		}
	}
}
