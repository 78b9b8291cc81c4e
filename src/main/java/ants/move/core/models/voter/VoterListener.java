package ants.move.core.models.voter;

/**
 * Listener for the events triggered by the VoterModel class.
 *
 */

public interface VoterListener {

  /**
   * The int is the new total for that answer; VoterModel always passes true.
   */
  public void yes(int ints,boolean internal); // Triggered when someone votes yes.

  public void no(int ints,boolean internal); // Triggered when someone votes no.

  public void unknown(int ints,boolean internal); // Triggered when someone votes unknown.

  public void setVoterThing(VoterThing voterThing);

}
