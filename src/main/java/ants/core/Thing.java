/*
 * A thing in a place whose properties live behind a ThingGateway. init(ctx, tgate) must run first:
 * it sets the place, context and gateway and subscribes this object to place events for its world,
 * place and thing id. Property writes go to the gateway and are then broadcast as SETPROPERTY
 * events tagged with the thing id; eventArrived turns such events into PropertyChangeEvents for
 * the registered listeners. destroy drops the subscription with the same map.
 */
package ants.core;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.core.rmi.ThingGateway;
import ants.util.Debug;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Thing implements Model, RemoteEventListener, Serializable {

 private Properties props;
 private Hashtable iprops;
 private String clss;
 private String src;
 private Place conn;
 private Vector listeners = new Vector();
 private ThingGateway tgate;
 private ANTSContext ctx;
 /**
  * Subscription map passed to the place; it is not changed after init, so destroy can remove by
  * the same object.
  */
 private Hashtable subs = new Hashtable();

 public void init(ANTSContext ctx, ThingGateway tgate) {
  this.conn = ctx.getPlace();
  this.ctx = ctx;
  this.tgate = tgate;

  subs.put("WORLD", conn.getWorld());
  subs.put("PLACE", conn.getPlaceId());
  // The CLASS entry holds the thing id, which triggerEvent also stamps on outgoing events, so
  // things with this id receive each other's changes.
  subs.put("CLASS", ctx.getThing());

  try {
   conn.addPlaceListener(this, subs);
  } catch(SessionException e) {
   Debug.error(e);
  }

  // The no-argument hook runs after the subscription, so overrides can use the context, place and
  // gateway.
  init();
 }

 public void init() {
 }

 public void destroy() {
  System.err.println("[ MOVE! ] - Destroying thing " + getThingId());
  try {
   conn.removePlaceListener(subs);
  } catch(SessionException e) {
   Debug.error(e);
  }
 }

 public ANTSContext getContext() {
  return(ctx);
 }

 public String getThingId() {
  return(ctx.getThing());
 }

 public Place getPlace() {
  return(conn);
 }

 public ThingGateway getThingGateway() {
  return(tgate);
 }

 /**
  * Method to get the value of the name property associated to the thing
  * @return name of the thing, null if it could not be read
  */
 public String getName() {
  try {
   return(tgate.getName(getThingId()));
  } catch(RemoteException e) {
   Debug.error(e);
   System.err.println("Error getting name field for thing: " + getThingId());
  }
  // Null when the gateway call fails.
  return(null);
 }

 /**
  * Method to get the value of the description of the thing
  */
 public String getDescription() {
  try {
   return(tgate.getDescription(getThingId()));
  } catch(RemoteException e) {
   Debug.error(e);
   System.err.println("Error getting description field for thing: " + getThingId());
  }
  return(null);
 }

 public String getType() {
  return("");
 }

 public synchronized void setProperty(String propName, String propValue) throws PropertyVetoException {
  try {
   tgate.setProperty(getThingId(), propName, propValue);
  } catch(RemoteException e) {
   Debug.error(e);
   // Returns before broadcasting, so listeners hear only of values the gateway accepted.
   return;
  }

  Hashtable msg = new Hashtable();
  msg.put("METHOD", "SETPROPERTY");
  msg.put("PROPNAME", propName);
  msg.put("PROPVALUE", propValue);
  // "-1" marks a plain property; eventArrived parses it back into the index.
  msg.put("INDEX", "-1");
  triggerEvent(msg);
 }

 public String getProperty(String propName) throws PropertyVetoException {
  try {
   return(tgate.getProperty(getThingId(), propName));
  } catch(RemoteException e) {
   Debug.error(e);
   return("");
  }
 }

 public synchronized void incrementProperty(String propName) throws PropertyVetoException {
  int i = 0;
  try {
   String s = tgate.getProperty(getThingId(), propName);
   try {
    // A stored "4" becomes 5; a missing or non-numeric value makes new Integer throw and the
    // property becomes 1.
    i = new Integer(s).intValue();
    i++;
   } catch(NumberFormatException e) {
    i = 1;
   }
   tgate.setProperty(getThingId(), propName, ""+i);
  } catch(RemoteException e) {
   Debug.error(e);
   return;
  }

  Hashtable msg = new Hashtable();
  msg.put("METHOD", "SETPROPERTY");
  msg.put("PROPNAME", propName);
  msg.put("PROPVALUE", ""+i);
  msg.put("INDEX", "-1");
  triggerEvent(msg);
 }

 public synchronized void addTokenToProperty(String propName, String token) throws PropertyVetoException {
  try {
   String newValueOfProperty = tgate.getProperty(getThingId(), propName);
   String separador = " ";

   // "----" counts as empty, so adding "a" gives " a"; otherwise "x" plus "y" gives "x y".
   if(newValueOfProperty.equals("----")) {
    newValueOfProperty = new String();
   }

   newValueOfProperty = newValueOfProperty + separador + token;
   tgate.setProperty(getThingId(), propName, newValueOfProperty);
  } catch(RemoteException e) {
   Debug.error(e);
  }
 }

 public String[] getPropertyNames() {
  try {
   return(tgate.getPropertyNames(getThingId()));
  } catch(RemoteException e) {
   Debug.error(e);
  }
  return(null);

 }

 public String[] getIndexedProperty(String propName) throws PropertyVetoException {
  return(null);
 }

 public String getIndexedProperty(String propName, int index) throws PropertyVetoException {
  try {
   return(tgate.getIndexedProperty(getThingId(), propName, index));
  } catch(RemoteException e) {
   Debug.error(e);
  }

  // Empty string when the gateway call fails.
  return("");
 }

 public int getIndexedPropertySize(String propName) throws PropertyVetoException {
  try {
   return(tgate.getIndexedPropertySize(ctx.getThing(), propName));
  } catch(RemoteException e) {
   Debug.error(e);
  }

  // Zero when the gateway call fails.
  return(0);
 }

 public String[] getIndexedPropertyNames() throws PropertyVetoException {
  return(null);
 }



 public void triggerEvent(Hashtable msg) {
  try {
   // Overwrites CLASS in the caller's map with this thing's id, so the event matches the CLASS
   // subscriptions of things with that id.
   msg.put("CLASS", getThingId());
   conn.send(msg);
  } catch(SessionException e) {
   Debug.error(e.getException());
  }
 }

 public void eventArrived(Hashtable msg) {
  String method = (String) msg.get("METHOD");

  // Events with any other METHOD are ignored.
  if(method.equals("SETPROPERTY")) {
   String propName = (String) msg.get("PROPNAME");
   String propValue = (String) msg.get("PROPVALUE");

   int index = Integer.parseInt((String) msg.get("INDEX"));
   Object objValue = msg.get("object");
   PropertyChangeEvent e = null;
   // PROPVALUE "OBJECT" means the real value travels in the "object" entry.
   if(propValue.equals("OBJECT")) { // the value travels as an object
    e = new PropertyChangeEvent(propName, objValue, ctx.getUser());
   } else {
    e = new PropertyChangeEvent(propName, propValue, index, ctx.getUser());
   }

   // Iterates a copy, so a listener may add or remove listeners during propertyChange without
   // disturbing this loop.
   Vector listeners_ = (Vector)listeners.clone();
   for(int i=0; i<listeners_.size(); i++) {
    PropertyChangeListener listener = (PropertyChangeListener)listeners_.elementAt(i);
    listener.propertyChange(e);
   }
  }
 }

 public void addPropertyChangeListener(PropertyChangeListener listener) {
  listeners.addElement(listener);
 }

 public void removePropertyChangeListener(PropertyChangeListener listener) {
  listeners.removeElement(listener);
 }
}
