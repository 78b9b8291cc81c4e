package ants.move.core.views.avatar;

public class AvatarMovement extends Thread {
	
	private AvatarInformation ai;
	
	public AvatarMovement(AvatarInformation ai){
		  setPriority(Thread.MAX_PRIORITY);
		  this.ai = ai;
		  // run() is called directly instead of start(), so the update finishes on the calling
		  // thread before the constructor returns.
		  run();
	}
	
	public synchronized void run(){
		// Move avatar
		try{
			if(ai.getStartTime() != null){
				ai.getStartTime().setValue(System.currentTimeMillis()/1000);
			}
			if(ai.getStopTime() != null){
				// Whole seconds: at 12345678 ms start is 12345 and stop 12346.
				ai.getStopTime().setValue(System.currentTimeMillis()/1000+1);
			}
			ai.getAvatarPosition().setValue(ai.getPosition());
			ai.getAvatarRotation().setValue(ai.getOrientation());
		}catch(Exception e){
			System.err.println("Exception trying to move avatar");
		}
	}
}
