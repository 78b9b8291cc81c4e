package ants.core;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.core.rmi.PlaceGateway;
import ants.core.rmi.ThingGateway;
import ants.core.rmi.UserGateway;
import ants.util.Debug;
import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A place of a world, shared over an event session. Its messages carry CLASS "PLACE" with the
 * WORLD and PLACE ids and are parsed by a PlaceParser; things and users are reached through the
 * RMI gateways named by PLACESERVER, THINGSERVER and USERSERVER.
 */
public class Place implements Shared {
  private Session session;
  private Hashtable props;
  private Vector listeners = new Vector();
  private Hashtable models = new Hashtable();
  private Hashtable subs = new Hashtable();

  public Place(Session session, Hashtable props) {
    this.session = session;
    this.props = props;
    subs.put("CLASS", "PLACE");
    subs.put("WORLD", getWorld());
    subs.put("PLACE", getPlaceId());
  }

  public void join() throws SessionException {
    session.addRemoteEventListener(new PlaceParser(this), subs);
    try {
      getUserGateway().addUser(getWorld(), getPlaceId(), getUser());
    } catch(Exception e) {
      Debug.error(e);
    }
    send(message("JOIN"));
  }

  public void leave() throws SessionException {
    try {
      getUserGateway().removeUser(getWorld(), getPlaceId(), getUser());
    } catch(Exception e) {
      Debug.error(e);
    }
    send(message("LEAVE"));
    session.removeRemoteEventListener(subs);
  }

  public void close() throws SessionException {
    try {
      leave();
    } finally {
      session.close();
    }
  }

  private Hashtable message(String method) {
    Hashtable msg = new Hashtable();
    msg.put("CLASS", "PLACE");
    msg.put("METHOD", method);
    msg.put("USER", getUser());
    return(msg);
  }

  private Hashtable message(String to, String text) {
    Hashtable msg = message("MSG");
    msg.put("TO", to);
    msg.put("MSG", text);
    return(msg);
  }

  public void send(String msg) throws SessionException {
    send(message("ALL", msg));
  }

  /**
   * Sends an event of this place, signed by this user unless it names another.
   */
  public void send(Hashtable msg) throws SessionException {
    msg.put("WORLD", getWorld());
    msg.put("PLACE", getPlaceId());
    if(!msg.containsKey("USER"))
      msg.put("USER", getUser());
    session.send(msg);
  }

  public void send2(String forUser, String msg) throws SessionException {
    send(message(forUser, msg));
  }

  public void send2(String forUser, Hashtable msg) throws SessionException {
    msg.put("TO", forUser);
    send(msg);
  }

  public void send2Others(String msg) throws SessionException {
    send(message("REST", msg));
  }

  public void addPlaceListener(PlaceListener listener) throws SessionException {
    listeners.addElement(listener);
  }

  public void addPlaceListener(RemoteEventListener listener, Hashtable subscription) throws SessionException {
    session.addRemoteEventListener(listener, subscription);
  }

  public void removePlaceListener(PlaceListener listener) throws SessionException {
    listeners.removeElement(listener);
  }

  public void removePlaceListener(Hashtable subscription) throws SessionException {
    session.removeRemoteEventListener(subscription);
  }

  public Vector getListeners() {
    return(listeners);
  }

  public Session getSession() {
    return(session);
  }

  public String getUser() {
    return((String) props.get("USER"));
  }

  public String getRole() {
    return((String) props.get("ROLE"));
  }

  public String getWorld() {
    return((String) props.get("WORLD"));
  }

  public String getPlaceId() {
    return((String) props.get("PLACE"));
  }

  public String getPlaceName() {
    return(getPlaceId());
  }

  public String getBaseURL() {
    return((String) props.get("BASE"));
  }

  public String getBus() {
    return((String) props.get("BUS"));
  }

  private PlaceGateway getPlaceGateway() throws Exception {
    return((PlaceGateway) Naming.lookup((String) props.get("PLACESERVER")));
  }

  private ThingGateway getThingGateway() throws Exception {
    return((ThingGateway) Naming.lookup((String) props.get("THINGSERVER")));
  }

  private UserGateway getUserGateway() throws Exception {
    return((UserGateway) Naming.lookup((String) props.get("USERSERVER")));
  }

  /**
   * @return the users in this place, or null when the user gateway can't be reached
   */
  public Vector getUsers() {
    try {
      return(getUserGateway().getUsers(getWorld(), getPlaceId()));
    } catch(Exception e) {
      Debug.error(e);
      return(null);
    }
  }

  public boolean hasPermission(String tool) {
    try {
      return(getUserGateway().hasPermission(getUser(), tool, getWorld()));
    } catch(Exception e) {
      Debug.error(e);
      return(false);
    }
  }

  public void addToBag(String thing) {
    try {
      getUserGateway().addToBag(getUser(), thing);
    } catch(Exception e) {
      Debug.error(e);
    }
  }

  /**
   * @return the things of this place made by the given tool, each set going on its id
   */
  public Vector getThings(String toolId) {
    Vector things = new Vector();
    try {
      ThingGateway tgate = getThingGateway();
      Vector ids = getPlaceGateway().getThings(getPlaceId(), toolId);
      for(int i=0; i<ids.size(); i++) {
        Thing thing = new Thing();
        thing.init(new ANTSContext(this, (String) ids.elementAt(i)), tgate);
        things.addElement(thing);
      }
    } catch(Exception e) {
      Debug.error(e);
    }
    return(things);
  }

  /**
   * Loads the models active in this place and sets each going on its thing.
   * @return the models, keyed by the vector that describes each: model class, thing id, tool
   *         type, tool name, teacher view class, VRML view class and VRML node
   */
  public Hashtable loadModels() {
    Hashtable loaded = new Hashtable();
    try {
      ThingGateway tgate = getThingGateway();
      loaded = getPlaceGateway().loadModels(getPlaceId());
      for(Enumeration e = loaded.keys(); e.hasMoreElements();) {
        Vector key = (Vector) e.nextElement();
        if(loaded.get(key) instanceof Thing) {
          Thing model = (Thing) loaded.get(key);
          model.init(new ANTSContext(this, (String) key.elementAt(1)), tgate);
          models.put(key.elementAt(1), model);
        }
      }
    } catch(Exception e) {
      Debug.error(e);
    }
    return(loaded);
  }

  public Model getModel(String thingId) {
    return((Model) models.get(thingId));
  }
}
