/*
 * Wraps one OBJECT thing and, when its "translation" property changes, asks its ObjectModel to
 * refresh the views for its id.
 */
package ants.move.core.models.object;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

/**
 *  An OBJECT thing; tells its model when its translation changes.
 */
public class ObjectThing extends Thing implements PropertyChangeListener{

	private ObjectModel oM = null;
	private String myId;

	public void init() {
		
		((Thing)this).addPropertyChangeListener(this);
		myId = ((Thing)this).getContext().getThing();
		
	}


	public void setModel( ObjectModel oM ) {
		this.oM = oM;
	}


	public ObjectModel getModel() {
		return oM;
	}

	

	public void propertyChange(PropertyChangeEvent pcE){
				
		String prop = pcE.getPropName();
	
		try{
			if( prop.equals("translation")){
				// oM stays null until setModel runs, so a change before that throws and is only
				// printed.
				oM.refreshThing( myId );
			} 
		} catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	
	public void destroy() {
		super.destroy();
	}
}
