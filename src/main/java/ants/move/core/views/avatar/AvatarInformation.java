package ants.move.core.views.avatar;

import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFTime;
import vrml.external.field.EventInSFVec3f;

/**
 * Class defining the information of an avatar to pump it into an updater thread
 */

public class AvatarInformation {
	
	private EventInSFVec3f avatarPosition = null;
	private EventInSFRotation avatarRotation = null;
	private EventInSFTime startTime = null; 
	private EventInSFTime stopTime = null;
	private float[] pos;
	private float[] ori;
	 
	/**
	 * Constructor
	 * @param avatarPosition Avatar node position
	 * @param avatarRotation Avatar node rotation
	 * @param pos New avatar position
	 * @param ori Aatar orientation
	 */
	public AvatarInformation(EventInSFVec3f avatarPosition, EventInSFRotation avatarRotation,
						EventInSFTime startTime, EventInSFTime stopTime, float[] pos, float[] ori){
		this.avatarPosition = avatarPosition;
		this.avatarRotation = avatarRotation;
		// Either time may be null; AvatarMovement then leaves that event alone.
		this.startTime = startTime;
		this.stopTime = stopTime;
		// The arrays are stored as given, not copied, so later changes by the caller show through
		// the getters.
		this.pos = pos;
		this.ori = ori;
	}
	
	/**
	 * Leaves every field null. AvatarMovement skips null times, but a null position or rotation
	 * makes it fail and print an error.
	 */
	public AvatarInformation(){
		
	}

	/**
	 * @return Returns the avatarPosition.
	 */
	public EventInSFVec3f getAvatarPosition() {
		return avatarPosition;
	}

	/**
	 * @return Returns the avatarRotation.
	 */
	public EventInSFRotation getAvatarRotation() {
		return avatarRotation;
	}

	/**
	 * @return Returns the startTime
	 */
	public EventInSFTime getStartTime() {
		return startTime;
	}

	/**
	 * @return Returns the stopTime
	 */
	public EventInSFTime getStopTime() {
		return stopTime;
	}

	/**
	 * @return Returns the pos.
	 */
	public float[] getPosition() {
		return pos;
	}

	/**
	 * @return Returns the ori.
	 */
	public float[] getOrientation() {
		return ori;
	}
}
