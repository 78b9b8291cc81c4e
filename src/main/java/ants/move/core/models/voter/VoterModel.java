package ants.move.core.models.voter;

import ants.comm.SessionException;
import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Vector;

/**
 * Model for the Voter :
 * - This class will keep track of the number of yes, no and unknown answers.
 * - Inform each connected user what a student has asnwered.
 * - Keeps the list of people that have voted.
 *
 */

public class VoterModel
  extends Thing
  implements PropertyChangeListener {

  /**
  * Vector of VoteListeners
  */

  protected Vector listeners = new Vector();

  private VoterThing voterThing;

  public void init() {

    // The model listens to itself so that setVoterThing reaches propertyChange, which swaps the
    // VoterThing.
    addPropertyChangeListener(this);

    System.err.println("[MOVE] - Voter model initialized.");

  }

  /**
  * Return the topic to vote about
  */

  public String getTopic () {
    try {
      // The value is the thing id passed to setVoterThing; on failure the error text is returned
      // instead.
      return getProperty ("voterThing");
    } catch (Exception e) {
      e.printStackTrace();
      return "Error getting voter thing!" ;
    }
  }

  /**
  * Get total yes value
  */

  public int getYes () {
    // voterThing stays null until the first "voterThing" property change has been handled.
    return voterThing.getYes();
  }

  /**
  * Get total no value
  */

  public int getNo () {
    return voterThing.getNo();
  }

  /**
  * Get total uknown value
  */

  public int getUnknown () {
    return voterThing.getUnknown();
  }

  public void setVoterThing(String voterThingString) {
    try {
      setProperty("voterThing", voterThingString);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public VoterThing getVoterThing() {
    return voterThing;
  }

  /**
  * Load a new votation
  */

  public void loadVotation(String thingId) {
    ANTSContext context = new ANTSContext(super.getPlace(),thingId);
    VoterThing newVoterThing = new VoterThing();
    newVoterThing.init(context,super.getThingGateway());
    // The field is assigned only after init has finished on the new thing.
    voterThing = newVoterThing;
  }

  /**
  * Adds the poster to the list of people who have voted
  */

  public void addVote(String poster) {
    try {
      // Names are stored as tokens; canIVote splits them on whitespace.
      voterThing.addTokenToProperty("usersList", poster);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Informs other users about a yes vote
  */

  public void voteYes(int t) {

    // Iterate a copy so listeners that add or remove themselves during the callback do not disturb
    // the loop.
    Vector listenersClone=(Vector)listeners.clone();

    for (int i=0; i<listenersClone.size(); i++) {

	((VoterListener)listenersClone.elementAt(i)).yes(t,true);

    }

  }

  /**
  * Informs other users about a no vote
  */

  public void voteNo(int t) {

    Vector listenersClone=(Vector)listeners.clone();

    for (int i=0; i<listenersClone.size(); i++) {

	((VoterListener)listenersClone.elementAt(i)).no(t,true);

    }

  }

  /**
  * Informs other users about a unknown vote
  */

  public void voteUnknown(int t) {

    Vector listenersClone=(Vector)listeners.clone();

    for (int i=0; i<listenersClone.size(); i++) {

	((VoterListener)listenersClone.elementAt(i)).unknown(t,true);

    }

  }

  /**
  * Adds a listener
  */

  public void addVoterListener(VoterListener B) throws SessionException { listeners.addElement(B);}

  /**
  * Removes a listener
  */

  public void removeVoterListener(VoterListener B) { listeners.remove(B); }


  /**
  * Redirects property change events
  */

  public void propertyChange(PropertyChangeEvent propEv) {

    // Runs for the model's own setVoterThing calls too. The old VoterThing is destroyed before the
    // new one is loaded, and listeners get the new one only after loadVotation has set the field.
    if (propEv.getPropName().equals("voterThing")) {
	// Listeners are copied first so one that adds or removes listeners inside setVoterThing does
	// not shift this loop.
	Vector listenersClone=(Vector)listeners.clone();
	if (voterThing != null) {
	  voterThing.destroy();
	}
        loadVotation(propEv.getPropValue());
	for (int i=0;i<listenersClone.size();i++) {
	  ((VoterListener)listenersClone.elementAt(i)).setVoterThing(voterThing);
	}
	return;
    }
  }

  public String getType() {
    return "VOTER";
  }

  public void destroy() {

    if (voterThing != null) {
      // The current VoterThing is destroyed before the model itself.
      voterThing.destroy();
    }

    super.destroy();
  }


}
