package ants.core;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public class PlaceParser implements RemoteEventListener {
  private Place place = null;

  public PlaceParser(Place conn) {
    this.place = conn;
  }

  /**
   * This is the general Parser of the PLACE module. If anyone needs to be
   * done at this level, modify here
   * @param msg message to parse
   */
  public void eventArrived(Hashtable msg) {
    String method = (String)msg.get("METHOD");

    // Warning: when one listener needs to callback to remove itself, a
    // ConcurrentModification of listeners occurs. To avoid this, need
    // to make a clone of listeners
    Vector listeners = (Vector)place.getListeners().clone();

    if(method.equals("JOIN")) {
      String user = (String) msg.get("USER");
      if(!user.equals(place.getUser())) { // solo si es otro user
        for(int i=0; i<listeners.size(); i++) {
          PlaceListener viewer = (PlaceListener) listeners.elementAt(i);
          viewer.userJoined(user);
        }
      }
    } else if(method.equals("LEAVE")) {
      String user = (String) msg.get("USER");
      if(!user.equals(place.getUser())) { // solo si es otro el que se va
        for(int i=0; i<listeners.size(); i++) {
          PlaceListener viewer = (PlaceListener) listeners.elementAt(i);
          viewer.userLeft(user);
        }
      }
    } else if(method.equals("USERS")) {
      for(int i=0; i<listeners.size(); i++) {
        PlaceListener viewer = (PlaceListener) listeners.elementAt(i);
        viewer.usersChanged((String) msg.get("USERS"));
      }
    } else if(method.equals("MSG")) {
      String to = (String) msg.get("TO");
      String from = (String) msg.get("USER");

      if(to.equals("ALL")) {
        for(int i=0; i<listeners.size(); i++) {
          PlaceListener viewer = (PlaceListener)listeners.elementAt(i);
          viewer.onMessage(msg);
        }
      } else if(to.equals("REST") && !from.equals(place.getUser())) {
        for(int i=0; i<listeners.size(); i++) {
          PlaceListener viewer = (PlaceListener)listeners.elementAt(i);
          viewer.onMessage(msg);
        }
      } else if(to.equals(place.getUser())) { //solo si es para mi o para todos o el resto
        for(int i=0; i<listeners.size(); i++) {
          PlaceListener viewer = (PlaceListener)listeners.elementAt(i);
          viewer.onMessage(msg);
        }
      }
    } else if(method.equals("BAN")) {
      String target = (String)msg.get("TARGET");

      if((place.getUser()).equals(target))
        try {
          place.close();
        } catch(SessionException e) {
          Debug.error(e.getException());
        }
    }

  }

}
