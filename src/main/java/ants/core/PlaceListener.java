/*
 * Callbacks that PlaceParser invokes on registered listeners for joins, leaves, user-list updates
 * and messages.
 */
package ants.core;

import java.util.Hashtable;

public interface PlaceListener {
  public void userJoined(String user);
  public void userLeft(String user);
  public void onMessage(Hashtable msg);
  public void usersChanged(String users);
}
