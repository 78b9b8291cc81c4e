/*
 * Callback a VRMLZone invokes when an event arrives for the node it was registered under.
 */
package ants.move.core.views;

public interface VRMLEventListener{
	public void eventPerformed();
}
