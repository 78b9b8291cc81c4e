/*
 * Routes VRML event-out callbacks to listeners stored by node name.
 */
package ants.move.core.views;

import java.util.Hashtable;

import vrml.external.field.EventOut;
import vrml.external.field.EventOutObserver;

public class VRMLZone implements EventOutObserver{
	Hashtable HT=new Hashtable();
	public VRMLZone(){}
	/**
	 * The callback's data object is the lookup key, so it must equal a registered node name.
	 */
	public void callback(EventOut event,double timestamp,Object data){
		((VRMLEventListener)HT.get(data)).eventPerformed();
	}
	public void addVRMLEventListener(VRMLEventListener vel,String node){
		HT.put(node,vel);
	}
	public void removeVRMLEventListener(String node){
		HT.remove(node);
	}
}
