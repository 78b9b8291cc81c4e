/*
 * Looks up a named VRML node in an external-interface Browser and registers itself, keyed by that
 * node name, as the listener in its own VRMLZone. The three-argument constructor does this at
 * once; objects built empty or with two arguments need setVRMLNodeName, and setBrowser when unset,
 * before catchNode. setChNodes must follow a successful lookup and precede any setaddChValue or
 * setreChValue call, which write through the cached addChildren and removeChildren event-ins.
 */
package ants.move.core.views;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;

public class DynamicObject implements VRMLEventListener{
	private String VRMLNodeName;
	private String objectName;
	private Browser browser;
	private String zone;
	private VRMLZone vrmlZone;
	private Node node;
	private EventInMFNode addCh;
	private EventInMFNode reCh;

	public DynamicObject(){}
	public DynamicObject(String zone,Browser b){
		browser=b;
		this.zone=zone;
	}
	public DynamicObject(String zone,Browser b,String VRMLNode){
		VRMLNodeName=VRMLNode;
		browser=b;
		this.zone=zone;
		try{
			node=browser.getNode(VRMLNodeName);
		}catch(Exception e){
			// A failed lookup is only reported; registration still proceeds and node keeps its
			// previous value.
			System.err.println("Node "+VRMLNodeName+" not found!!!");
		}
		addListener();
	}

	public void addListener(){
		// Each call makes a fresh zone, replacing any earlier one; the node name must be non-null
		// because Hashtable rejects null keys.
		vrmlZone=new VRMLZone();
		vrmlZone.addVRMLEventListener(this,VRMLNodeName);
	}

	public void catchNode(){
		try{
			node=browser.getNode(VRMLNodeName);
		}catch(Exception e){
			System.err.println("Node "+VRMLNodeName+" not found!!!");
		}
		addListener();
	}

	public void setChNodes(){
		addCh=(EventInMFNode)node.getEventIn("addChildren");
		reCh=(EventInMFNode)node.getEventIn("removeChildren");
	}
////////////////////////set & get methods/////////////////////////////////////
	public void setName(String name){
		objectName=name;
	}
	public void setZoneName(String zoneName){
		this.zone=zoneName;
	}
	public void setBrowser(Browser b){
		browser=b;
	}
	public void setVRMLNodeName(String VRMLNode){
		VRMLNodeName=VRMLNode;
	}
	public void setaddChValue(int i,Node n){
		addCh.set1Value(i,n);
	}
	public void setaddChValue(Node[] n){
		addCh.setValue(n);
	}
	public void setreChValue(int i,Node n){
		reCh.set1Value(i,n);
	}
	public void setreChValue(Node[] n){
		reCh.setValue(n);
	}
	public Node getNode(){
		return(node);
	}
	public VRMLZone getZone(){
		return(vrmlZone);
	}
	public String getZoneName(){
		return(zone);
	}
	public Browser getBrowser(){
		return(browser);
	}
	public String getVRMLNodeName(){
		return(VRMLNodeName);
	}
	public String getName(){
		return(objectName);
	}
	public void eventPerformed(){
	}
	/** 
	* Permite imprimir mensajes del modulo.
	*/
	public void printMsg( String msg ){
		System.err.println( "[MOVE] - " + msg);
	}
}
