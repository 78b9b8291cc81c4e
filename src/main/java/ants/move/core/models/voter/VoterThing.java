package ants.move.core.models.voter;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.StringTokenizer;

/**
 * Thing associated to the voter
 *
 */

public class VoterThing
        extends Thing
        implements PropertyChangeListener {

private VoterModel voterModel;

public void init () {

  // Listens to its own properties so the increments made by voteYes, voteNo and voteUnknown come
  // back through propertyChange.
  addPropertyChangeListener(this);

  System.err.println("[MOVE] - Votation "+getContext().getThing()+" initialized.");

}

public void setModel(VoterModel vm) {
  voterModel=vm;
}

/**
 * Gets the value of the list of users who have voted
 */

public String getUsersWhoHaveVotedList() {
  try {
    String usersStr= getProperty("usersList");
    // "----" marks an empty list and becomes an empty string, so canIVote finds no tokens and
    // allows the vote.
    if (usersStr.equals("----")) {
      return new String();
    }
    return usersStr;
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

/**
 * Checks the list to see if this poster has access to votation
 * Returns true if this is the case
 */

public boolean canIVote(String user) {

  boolean i=true;

  String has_voted = getUsersWhoHaveVotedList();

  if (has_voted != null) {

    // The default delimiters are whitespace, so a user name containing a space never matches a
    // token.
    StringTokenizer votand= new StringTokenizer (has_voted);
    String test = "a";

    while (votand.hasMoreTokens()) {
      test= votand.nextToken();
      if (test.equals(user)) {
      	i=false;
        System.err.println("User "+getPlace().getUser()+" CANNOT vote." ) ;
      	break;
      }
    }
    if (i){
      System.err.println("User "+getPlace().getUser()+" CAN vote." ) ;
    }
  } else {
    // A null list, returned when reading fails, blocks the vote.
    i = false;
  }

  return i;
}

/**
 * GETS the yes votes value
 */

public int getYes() {

  int val=0;

  try {
    // A value that is not a number counts as 0; any other failure returns -1.
    val= (new Integer(getProperty("yes"))).intValue();
  } catch (NumberFormatException e) {
    return 0;
  } catch (Exception e) {
    e.printStackTrace();
    return -1;
  }

  return val;
}

/**
 * GETS the no votes value
 */

public int getNo() {

  int val=0;

  try {
    val= (new Integer(getProperty("no"))).intValue();
  } catch (NumberFormatException e) {
    return 0;
  } catch (Exception e) {
    e.printStackTrace();
    return -1;
  }

  return val;

}

/**
 * GETS the unknown votes value
 */

public int getUnknown() {

  int val=0;

  try {
    val= (new Integer(getProperty("unknown"))).intValue();
  } catch (NumberFormatException e) {
    return 0;
  } catch (Exception e) {
    e.printStackTrace();
    return -1;
  }

  return val;

}


/**
 * Returns the description of the thing
 */

public String getTopic () {
  try {
    return getDescription();
  } catch (Exception e) {
    e.printStackTrace();
    return "----" ;
  }
}

/**
 * SETS a yes vote.
 */

public void voteYes(){
  try {
    incrementProperty("yes");
  }catch (Exception e) {
    e.printStackTrace();
  }
 }


/**
 * SETS a no vote.
 */

public void voteNo(){
  try {
    incrementProperty("no");
  }catch (Exception e) {
    e.printStackTrace();
  }
 }


/**
 * SETS a unknown vote.
 */

public void voteUnknown(){
  try {
    incrementProperty("unknown");
  }catch (Exception e) {
    e.printStackTrace();
  }
 }

/**
 * Redirects property change events
 */

public void propertyChange(PropertyChangeEvent evt)
{

  String propName = evt.getPropName();

  try {

      if ( propName.equals ("yes"))
      {
	// Forwards the new total of the changed count to the model's listeners; all other property
	// names are ignored.
	voterModel.voteYes(new Integer( getProperty("yes")).intValue());
      }
      else if ( propName.equals ("no")) voterModel.voteNo( new Integer( getProperty("no")).intValue());
      else if ( propName.equals ("unknown")) voterModel.voteUnknown(  new Integer( getProperty("unknown")).intValue());

  } catch( Exception e){

      e.printStackTrace();

  }

 }

 public void destroy() {
   super.destroy();
 }

}
