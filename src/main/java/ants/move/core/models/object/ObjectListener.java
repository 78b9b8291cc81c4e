package ants.move.core.models.object;

/**
 *  Receives the changes of the OBJECT things of a place.
 */
public interface ObjectListener {

	/**
	 * Called when a thing's translation changes; key is its thing id.
	 */
	public void refreshThing( String key );
	
	
	public void loadThing( ObjectThing oT );

	public void newThing( ObjectThing oT );
	
	public void removeThing( String key );

	/**
	 * Called for this user's own catch; other users get a REMOVETHING event instead.
	 */
	public void catchThing( String key );
	
	public void deployThing( String key );
}
