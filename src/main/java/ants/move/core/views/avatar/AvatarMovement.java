/*
 * Applies one avatar update inside the constructor: it stamps the optional start and stop times,
 * then pushes the stored position and orientation into the scene events.
 */
package ants.move.core.views.avatar;

public class AvatarMovement extends Thread {
	
	private AvatarInformation avatarInformation;
	
	public AvatarMovement(AvatarInformation avatarInformation){
		  setPriority(Thread.MAX_PRIORITY);
		  this.avatarInformation = avatarInformation;
		  // run() is called directly rather than through start(), so the update finishes on the
		  // caller's thread before the constructor returns.
		  run();
	}
	
	public synchronized void run(){
		// Move avatar
		try{
			if(avatarInformation.getStartTime() != null){
				// Whole seconds by long division, e.g. 12345 ms gives 12; the stop time is one
				// second later.
				avatarInformation.getStartTime().setValue(System.currentTimeMillis()/1000);
			}
			if(avatarInformation.getStopTime() != null){
				avatarInformation.getStopTime().setValue(System.currentTimeMillis()/1000+1);
			}
			// A null position or rotation event ends up in the catch below and is only logged.
			avatarInformation.getAvatarPosition().setValue(avatarInformation.getPosition());
			avatarInformation.getAvatarRotation().setValue(avatarInformation.getOrientation());
		}catch(Exception e){
			System.err.println("Exception trying to move avatar");
		}
	}
}
