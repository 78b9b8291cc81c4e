/*
 * Keeps this client's set of URL things in one place in step with other clients. init subscribes
 * to the place's URL.V01 events and loads the url.v01 things already there. eventArrived applies
 * NEWTHING, REMOVETHING and LOADTHING events from the session, while catchThing, deployThing and
 * sendRemoveThing send them. The urlThings table is the shared state, and each change to it is
 * passed on to the registered UrlListeners. Catching marks a thing with the local user and tells
 * other clients to drop it; deploying marks it free and tells them to load it again.
 */
package ants.move.core.models.url;

import ants.comm.RemoteEventListener;
import ants.core.ANTSContext;
import ants.core.Thing;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public  class UrlModel extends Thing implements RemoteEventListener{	
  /**
   * Registered UrlListeners; every model method notifies them in the order they were added.
   */
  protected Vector listeners = new Vector();
  private Hashtable subs = new Hashtable();
  /**
   * URL things held by this client, keyed by thing key; catchThing, deployThing and REMOVETHING
   * handling look things up here.
   */
  private Hashtable urlThings = new Hashtable();
  /**
   * Key of the thing this client has caught, or empty when none; REMOVETHING events naming it are
   * ignored so a held thing is not dropped here.
   */
  private String thingCatched="";
  /**
   * Place user read in init; it is written into a thing's catched property and compared with that
   * property in loadThing.
   */
  private String user=null;

  /**
   * Subscribes to URL.V01 events for this world and place, then loads each url.v01 thing already
   * in the place; a failure is printed and the ready message still prints.
   */
  public void init(){
    try{
      Hashtable subscription=new Hashtable();
      subscription.put("WORLD",super.getPlace().getWorld());
      subscription.put("PLACE",super.getPlace().getPlaceId());
      subscription.put("CLASS","URL.V01");
      user=getPlace().getUser();
      super.getPlace().addPlaceListener(this,subscription);
      this.loadUrlThings(super.getPlace().getThings("url.v01"));
    }   
    catch(Exception e){
      e.printStackTrace();
    }
    System.err.println("[MOVE] - URL model initialized.");
  }

  /**
   * Loads each thing in v by id through loadThing, which skips keys already held.
   */
  private void loadUrlThings(Vector v){
    Enumeration e=v.elements();
    while(e.hasMoreElements()){
      Thing t=(Thing)e.nextElement();
      this.loadThing(t.getThingId());
    }
  }
  
  public void addUrlListener(UrlListener uL){
    this.listeners.addElement(uL);
  }
  /**
   * Returns the live table itself, so callers see and can change model state.
   */
  public Hashtable getUrlThings(){
    return this.urlThings;
  }
	/**
	 * Listeners hear first, then the thing is marked as caught by this user and a REMOVETHING
	 * event goes out so other clients drop it. If that event is handled here, thingCatched keeps
	 * the thing.
	 */
	public void catchThing(String thingKey){
	  try{	
      thingCatched=thingKey;
      //Notify
			for (int i=0;i<listeners.size();i++){
			  UrlListener uL=(UrlListener)listeners.elementAt(i);
        uL.catchThing(thingKey);
		 	}
			//Property
      UrlThing uT=(UrlThing)urlThings.get(thingKey);
      uT.setProperty("catched",user);
			//Send Event
			Hashtable catchEvent=new Hashtable();
			catchEvent.put("WORLD",super.getPlace().getWorld());
			catchEvent.put("PLACE",super.getPlace().getPlaceId());
			catchEvent.put("CLASS","URL.V01");
			catchEvent.put("METHOD","REMOVETHING");
			catchEvent.put("THINGKEY",thingKey);
			super.getPlace().getSession().send(catchEvent);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
	}
	/**
	 * Reached from UrlThing when its translation property changes; it only forwards the key to
	 * listeners.
	 */
	public void refreshThing(String thingKey){
	  try{
      //Notify
			for(int i=0;i<listeners.size();i++){
			  UrlListener uL=(UrlListener)listeners.elementAt(i);
        uL.refreshThing(thingKey);
		  }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
	}
  /**
   * Builds a UrlThing from the place's stored state and keeps it only if its catched property is
   * "false" or the local user, ignoring case. For example, a thing caught by another user is
   * destroyed at once and listeners never see it. Exceptions are swallowed.
   */
  public void loadThing(String thingKey){
    try{
      if (!this.urlThings.containsKey(thingKey)){
      	ANTSContext c=new ANTSContext(super.getPlace(),thingKey);
        //Create Thing
        UrlThing uT=new UrlThing();
      	uT.init(c,super.getThingGateway());
        uT.setModel(this);
        //Notify
        if ((uT.getProperty("catched").equalsIgnoreCase("false"))||
        (uT.getProperty("catched").equalsIgnoreCase(this.user))){
          this.urlThings.put(thingKey,uT);
			    for (int i=0;i<listeners.size();i++){
			      UrlListener uL=(UrlListener)listeners.elementAt(i);
			      uL.loadThing(uT);
		  		}
        }
        else uT.destroy();
      }
      else{
        System.err.println("Trying to load an existing URL THING");
      }
    }
    catch(Exception ex){
    }
  }

	/**
	 * Reverses catchThing: clears thingCatched, sets catched to "false" and sends LOADTHING so
	 * other clients reload the thing through loadThing. If the event reaches this client, the key
	 * is already held and loadThing only prints a message.
	 */
	public void deployThing(String thingKey){
	  try{
      //Notify
      for (int i=0;i<listeners.size();i++){
        UrlListener uL=(UrlListener)listeners.elementAt(i);
        uL.deployThing(thingKey);
      }
      //Property
      this.thingCatched="";
      UrlThing uT=(UrlThing)this.urlThings.get(thingKey);
      uT.setProperty("catched","false");
			//Send event
			Hashtable deployEvent=new Hashtable();
			deployEvent.put("WORLD",super.getPlace().getWorld());
			deployEvent.put("PLACE",super.getPlace().getPlaceId());
			deployEvent.put("CLASS","URL.V01");
			deployEvent.put("METHOD","LOADTHING");
			deployEvent.put("THINGKEY",thingKey);
      super.getPlace().getSession().send(deployEvent);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
	}

  /**
   * Only sends the event; the local table changes only when eventArrived handles REMOVETHING.
   */
  public void sendRemoveThing(String thingKey){
    try{
			//Send Event
			Hashtable removeEvent=new Hashtable();
			removeEvent.put("WORLD",super.getPlace().getWorld());
			removeEvent.put("PLACE",super.getPlace().getPlaceId());
			removeEvent.put("CLASS","URL.V01");
			removeEvent.put("METHOD","REMOVETHING");
			removeEvent.put("THINGKEY",thingKey);
			super.getPlace().getSession().send(removeEvent);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
  }
	//Event Handler
	public void eventArrived(Hashtable event){
	  String eventMethod=(String)event.get("METHOD");
    try{
      // Builds a new thing marked free and stores it under THINGKEY, replacing any entry with that
      // key, then calls newThing on each listener.
      if (eventMethod.equalsIgnoreCase("NEWTHING")){
      	ANTSContext c=new ANTSContext(super.getPlace(),(String)event.get("THINGKEY"));
        //Create Thing
        UrlThing uT=new UrlThing();
      	uT.init(c,super.getThingGateway());
        uT.setModel(this);
        uT.setProperty("catched","false");
        this.urlThings.put((String)event.get("THINGKEY"),uT);
			  for(int i=0;i<listeners.size();i++){
			    UrlListener uL=(UrlListener)listeners.elementAt(i);
          uL.newThing(uT);
		  	}
      }
      else if (eventMethod.equalsIgnoreCase("REMOVETHING")){
        UrlThing uT=(UrlThing)urlThings.get((String)event.get("THINGKEY"));
        // A thing this client has caught stays; any other is removed from the table, announced to
        // listeners, and destroyed last.
        if (!this.thingCatched.equalsIgnoreCase(uT.getThingId())){
          this.urlThings.remove((String)event.get("THINGKEY"));
			    for(int i=0;i<listeners.size();i++){
			      UrlListener uL=(UrlListener)listeners.elementAt(i);
            uL.removeThing(uT.getThingId());
          }
          uT.destroy();
        }
      }
      else if (eventMethod.equalsIgnoreCase("LOADTHING")){
        this.loadThing((String)event.get("THINGKEY"));      
      }
    }
    catch(Exception e){
    }
	}
	public String getType(){
		return "URL";
	}
  
  public void destroy(){
    try{
      super.destroy();
    }
    catch(Exception e){
      System.err.println("[MOVE] -- Unable to destroy URL model");
      e.printStackTrace();
    }
  }
}
