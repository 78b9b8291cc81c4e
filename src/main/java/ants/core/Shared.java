package ants.core;

import ants.comm.SessionException;

import java.util.Hashtable;

public interface Shared {

  // Methods to join and leave
  public void join() throws SessionException;
  public void leave() throws SessionException;

  // Methods to send data
  public void send(String msg) throws SessionException;
  public void send(Hashtable msg) throws SessionException;
  public void send2(String forUser, String msg) throws SessionException;
  public void send2(String forUser, Hashtable msg) throws SessionException;

  // Methods to add and remove Place Listeners
  public void addPlaceListener(PlaceListener listener) throws SessionException;
  public void removePlaceListener(PlaceListener listener) throws SessionException;

  public String getUser();
  public String getPlaceName();
}
