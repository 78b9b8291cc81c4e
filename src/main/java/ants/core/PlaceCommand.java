package ants.core;

import ants.comm.SessionException;
import ants.util.Debug;

import java.util.StringTokenizer;
import java.util.Vector;

public class PlaceCommand {
  private Place model = null;

  public PlaceCommand(Place model) {
    this.model = model;
  }

  /**
   * This must be implemented according to the commands
   * @param command the command to parse
   * @return -> if return a "" string, this makes this object sent the command to the other places
   *         -> otherwise the returned string is meant for the local users (eg: who command)
   */
  public String parseCommand(String command) {
    String keyWord = new StringTokenizer(command).nextToken();

    if(keyWord.equals("who"))
      return(getUsers());

    try {
      model.send2Others(command);
    } catch(SessionException e) {
      Debug.error(e.getException());
      return("Command could not be sent to the other places.\n");
    }
    return("");
  }

  public String getUsers() {
    Vector list = model.getUsers();
    StringBuffer toReturn = new StringBuffer();

    toReturn.append("Online users: \n");

    for(int i=0; i<list.size(); i++) {
      String name = (String)list.elementAt(i);
      toReturn.append(name+"\n");
    }

    return(toReturn.toString());
  }

}
