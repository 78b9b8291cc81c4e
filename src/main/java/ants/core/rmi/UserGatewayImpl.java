package ants.core.rmi;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.move.ejb.User;
import ants.move.ejb.UserManager;
import ants.move.ejb.UserManagerHome;
import ants.move.ejb.World;
import ants.move.ejb.WorldManager;
import ants.move.ejb.WorldManagerHome;

import com.protomatter.syslog.Syslog;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.AlarmManager;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Keeps track of the users present in each place of each world.
 * When a user enters a place, a new UserInfo object is created to hold
 * relevant data about the user itself (name, IP, bot flag, alive state).
 * Periodically, a Ping event is issued through the session; incoming events
 * mark users as alive. Users that did not answer since the last check are
 * removed and all clients are notified with the new users list.
 *
 * @see ants.core.rmi.UserGateway
 * @see ants.comm.Session
 */
public class UserGatewayImpl extends UnicastRemoteObject implements UserGateway, RemoteEventListener {
    
    private Session session;
    /** Filter used to subscribe to remote events */
    private Hashtable subscription=new Hashtable();
    private String src="UserManager";
    private long lastPing;
    private String clss="Ping";
    private Hashtable placeUsersHT=new Hashtable();
    private int timeToNextPing=1;
    private Hashtable aliveUsers;

    private Context initial=null;
    private WorldManager worldManager=null;
    private UserManager userManager=null;

    /**
     *@param session the session used to receive events and send pings
     *@param props the ping time and the naming context environment
     */    
    public UserGatewayImpl(Session session,Hashtable props) throws RemoteException {
	super();
	this.session=session;
	try {
	    timeToNextPing=new Integer((String) props.get("pingTime")).intValue();
	} catch (Exception e) {
	    Syslog.debug(this,"Error parsing ping time. Defaulting to 1 minute.");
	    this.timeToNextPing=1;
	}
	this.subscription.put("CLASS",clss);
	this.subscription.put("SRC",src);
	this.subscription.put("TO","MOVEUsersServer");
	try {
	    this.session.addRemoteEventListener(this,subscription);
	} catch (Exception e) {
	    Syslog.log(this,e);
	}
	AlarmManager alarm=new AlarmManager();
	
	try {
	    alarm.addAlarm(timeToNextPing,true,new AlarmListener () {
		    public void handleAlarm(AlarmEntry ae) {
			checkHungUsers();
			sendPingEvent();
		    }
		});
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// world and user manager beans
	try {

	    Syslog.debug(this, "Getting InitialContext reference...");

	    initial = new InitialContext(props);
	    Object objref = initial.lookup("java:comp/env/WorldManagerBean");
	    WorldManagerHome home = (WorldManagerHome)PortableRemoteObject.narrow(objref, WorldManagerHome.class);
	    worldManager = home.create();
	    
	    Object objref1 = initial.lookup("java:comp/env/UserManagerBean");
	    UserManagerHome home1 = (UserManagerHome)PortableRemoteObject.narrow(objref1, UserManagerHome.class);
	    userManager = home1.create();
	    
	    Syslog.debug(this, "InitialContext for ants.core.rmi.UserGateway remote object gotten OK.");
			
	} catch (Exception e) {
	    Syslog.error(this, e);
	}


	

    }
    /**
     * Checks whether the value is listed in the world's indexed property attr.
     */
    public boolean hasPermission(String property, String attr, String worldName) throws RemoteException {
	try {
	    World w = worldManager.getWorld(worldName);
	    int size = Integer.parseInt(w.getProperty(attr+"size"));
	    for(int i=0;i<size; i++) 
		if (w.getIndexedProperty(attr,i).equalsIgnoreCase(property)) 
		    return true;
	} catch (Exception e) {
	    Syslog.error(this, "Unable to locate tool permisons");
	}
	return false;
    }

    /**
     * Checks whether the user is marked as a bot.
     */ 
    public boolean isBot(String worldName, String placeName, String userName) throws RemoteException {
	UserInfo ui;
	Vector placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	if((ui=contains(placeUsers,userName))!=null) {
	    Syslog.debug(this,"User "+userName+ "is a Bot");
	    return ui.isBot();
	}
	Syslog.error(this,"Unable to locate user "+userName);	
	return false;
    }

    public void setBot(String worldName, String placeName, String userName) throws RemoteException {
	UserInfo ui;
	Vector placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	if((ui=contains(placeUsers,userName))!=null) {
	    Syslog.debug(this,"User "+userName+ "is a Bot");
	    ui.setBot();
	    return;
	}
	Syslog.error(this,"Unable to locate user "+userName);	
    }

    /** 
     * Adds the thing to the user's bag unless it is already there.
     */
    public void addToBag(String user, String thing) throws RemoteException {
	User u;
	int size=-1;
	try {
	    u=userManager.getUser(user);
	    size = Integer.parseInt(u.getProperty("BagSize"));
	    boolean done = false;
	    for (int i=0;i<size;i++) {
		if (u.getIndexedProperty("Bag",i).equalsIgnoreCase(thing)) 
		    done = true;	
	    } 
	    if (done==false) {
		u.setIndexedProperty("Bag",thing,size);
		u.setProperty("BagSize",""+(size+1));
	    }
	    
	} catch (Exception e) { 
	    if (size>=0) {Syslog.error(this,e); return;}
	    Syslog.error(this,"Unable to locate bag");
	    try {
		u=userManager.getUser(user);
		u.setProperty("BagSize","1");
		u.setIndexedProperty("Bag",thing,0);
	    } catch (Exception ex) {Syslog.error(this,ex);}
	}
    }

    /**
     * @return A vector with the names of all users currently registered in the place
     */
    public synchronized Vector getUsers(String worldName, String placeName) {
	Vector placeUsers;
	Enumeration users;
	if(placeUsersHT.containsKey(worldName+"/"+placeName)) {
	    placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	} else {
	    placeUsers=new Vector();
	    placeUsersHT.put(worldName+"/"+placeName,placeUsers);
	}

	users=placeUsers.elements();
	Vector returnValue=new Vector();
	UserInfo ui;
	String uName;
	Syslog.debug(this,"GET USERS IN "+placeName);
	while(users.hasMoreElements()) {
	    ui=(UserInfo) users.nextElement();
	    uName=ui.getUserName();
	    returnValue.addElement(uName);
	    Syslog.debug(this,"User:"+uName);
	}
	return returnValue;
    }

    /**
     * Returns the IP of the client that is registered with the user name
     * passed.
     */
    public String getUserIP(String worldName,String placeName,String userName) throws RemoteException {
	Vector placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	UserInfo ui;
	String returnValue=null;
	if((ui=contains(placeUsers,userName))!=null) {
	    returnValue=ui.getUserIP();
	    Syslog.debug(this,"User "+userName+ "IP: "+ui.getUserIP());
	} else Syslog.debug(this,"Unable to obtain IP from user "+userName);
	return returnValue;
    }

    /**
     *Adds a new user
     */
    public synchronized void addUser(String worldName,String placeName,String userName)  throws RemoteException {
	try {
	    UserInfo ui;
	    Vector placeUsers;

	    if(placeUsersHT.containsKey(worldName+"/"+placeName)) {
		placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	    } else {
		placeUsers=new Vector();
		placeUsersHT.put(worldName+"/"+placeName,placeUsers);
	    }

	    ui=new UserInfo(userName);
	    ui.setUserIP(RemoteServer.getClientHost());
	    
	    if(contains(placeUsers,userName)==null) {
		placeUsers.addElement(ui);
		Syslog.debug(this,"User "+userName+" added to place "+placeName);
	    } else Syslog.debug(this,"User "+userName+" is already in place "+placeName);
	} catch (Exception e) {
	    Syslog.error(this,e);
	}
    }

    /**
     * Removes a user.
     */
    public void removeUser(String worldName,String placeName,String userName) throws RemoteException {
	try {
	    UserInfo ui;
	    Vector placeUsers;

	    placeUsers=(Vector) placeUsersHT.get(worldName+"/"+placeName);
	    if((ui=contains(placeUsers,userName))!=null) {
		placeUsers.removeElement(ui);
		Syslog.debug(this,"User "+userName+" removed from place: "+placeName);
	    } else Syslog.debug(this,"Unable to remove user "+userName+" from place "+placeName+". Reason: Not in vector.");
	} catch (Exception e) {
	    Syslog.error(this,e);
	}
    }

    public UserInfo contains(Vector v,String uN) {
	if(v==null) return null;
	Enumeration e=v.elements();
	UserInfo compare; String compareName;
	while(e.hasMoreElements()) {
	    compare=(UserInfo) e.nextElement();
	    compareName=compare.getUserName();
	    if(compareName.equalsIgnoreCase(uN)) return compare;
	}
	return null;
    }

    /**
     *Multicasts a ping event through the session.
     */
    public void sendPingEvent() {
	Hashtable message=new Hashtable();
	message.put("CLASS","PingResponder");
	message.put("SRC",src);
	message.put("METHOD","PING");
	message.put("PING_TIMESTAMP",""+System.currentTimeMillis());
	try {
	    lastPing=System.currentTimeMillis();
	    session.send(message);
	} catch (Exception e) {Syslog.log(this,e);}	
    }

    /**
     *Checks this client user catalogue and notifies all registered clients.
     */
    public synchronized void checkHungUsers() {
	Syslog.debug(this,"Check hung users");
	Enumeration placeUsersEnum=placeUsersHT.elements();
	Enumeration placeNameEnum=placeUsersHT.keys();
	while(placeUsersEnum.hasMoreElements()) {		
	    Vector placeUsersVector=(Vector) placeUsersEnum.nextElement(); 
	    checkPlaceUsersVector(placeUsersVector,(String) placeNameEnum.nextElement());	
	}
    }

    /**
     *Checks the alive state of the clients of this place and notifies all registered clients
     *if necessary.
     */
    private void checkPlaceUsersVector(Vector placeUsers,String worldAndPlaceName) {
	UserInfo u;
	Vector alive,dead;
	boolean changed;

	changed=false;
	alive=new Vector(); dead=new Vector();

	try {
	    Enumeration placeUsersEnum=placeUsers.elements();
	    while(placeUsersEnum.hasMoreElements()) {
		u=(UserInfo) placeUsersEnum.nextElement();
		if(u.isAlive()) {u.setAlive(false); alive.addElement(u);} // back to false for next query
		else {
		    changed=true;
		    dead.addElement(u);    
		}
	    }

	    if(changed) {
		placeUsersHT.remove(worldAndPlaceName);
		placeUsersHT.put(worldAndPlaceName,alive);
		notifyPlaceUsers(worldAndPlaceName,alive);	    
	    }
	    Syslog.debug(this,"In"+worldAndPlaceName+" Changed= "+changed);		
	} catch (Exception e) {
	    Syslog.log(this,e);
	}

    }
    
    /**
     * Sends the current users list of the place through the session.
    */
    public void notifyPlaceUsers(String worldAndPlaceName,Vector alive) {
	StringTokenizer tokens=new StringTokenizer(worldAndPlaceName,"/");
	String worldName=tokens.nextToken();
	String placeName=tokens.nextToken();

	Hashtable message=new Hashtable();
	message.put("CLASS","PLACE");
	message.put("WORLD",worldName);
	message.put("PLACE",placeName);
	message.put("METHOD","USERS");
	
	Enumeration usersEnum=getUsers(worldName,placeName).elements();
	String usersString=new String();

	while(usersEnum.hasMoreElements()) {
	    usersString=usersString+usersEnum.nextElement()+" ";
	}

	message.put("USERS",usersString);

	message.put("TO","ALL");

	try {
	    Syslog.debug(this,"Users from "+worldAndPlaceName+" have been sent a new users list.");
	    session.send(message);
	} catch (Exception e) {Syslog.log(this,e);}

    }

    public void eventArrived(Hashtable contents) {	
	String userName=(String) contents.get("USER");
	String placeName=(String) contents.get("PLACE");
	String worldName=(String) contents.get("WORLD");

	UserInfo u;
	if((u=contains((Vector) placeUsersHT.get(worldName+"/"+placeName),userName))!=null) {
	    u.setAlive(true);
	}
    }
}
