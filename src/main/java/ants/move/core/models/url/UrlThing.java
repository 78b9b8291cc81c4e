/*
 * A URL thing that listens to its own property changes and, when its translation changes, asks its
 * UrlModel to notify listeners through refreshThing. init records the context's thing id as the
 * key passed along. setModel must run before a translation change arrives, otherwise the call
 * fails and the exception is printed.
 */
package ants.move.core.models.url;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

public class UrlThing extends Thing implements PropertyChangeListener{
  private UrlModel uM;
  private String myId;
	public void init(){
		this.addPropertyChangeListener(this);
		myId=super.getContext().getThing();
	}	
	public void setModel(UrlModel uM){
		this.uM=uM;
	}
	public UrlModel getModel(){
		return this.uM;
	}
	public void propertyChange(PropertyChangeEvent pEvent){
	  String propName=pEvent.getPropName();
    try{
		  if (propName.equals("translation")){
        uM.refreshThing(myId);
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
	}
  public void destroy(){
    super.destroy();
  }
}
