/*
 * Loads the VRML views described in the models table: for each definition it instantiates the
 * named ViewInterface class by reflection and calls init with a context carrying the browser, node
 * name, source, place, root object and applet. loadViews must run after construction and reports
 * the loaded names, or a failure, to the chat window.
 */
package ants.move.core.views;

import ants.core.Place;
import ants.move.core.MOVECoreApplet;
import ants.move.core.teacher.chat.ChatWindow;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import vrml.external.Browser;

public class ViewEngine{
	private String					viewsList = "VRML Views: ";
	private Browser                	browser;
	private Properties              props;
	private Place                 	conn;
	private DynamicObject			root;
	private ChatWindow 				chatWin;
	private Hashtable				models;
	private MOVECoreApplet				mbr;
	
	/**
	 * @param hash Context with the browser, models, place, root, chatWin
	 *             and MOVECoreApplet entries.
	 */
	public ViewEngine(Hashtable hash){
		
		//Setting context up
		browser=(Browser)hash.get("browser");
		models= (Hashtable) hash.get("models");
		conn= (Place) hash.get("place");
		root=(DynamicObject) hash.get("root");
		chatWin=(ChatWindow)hash.get("chatWin");
		mbr=(MOVECoreApplet) hash.get("MOVECoreApplet");
	}

	public void loadViews() {	

		//Catching every VRML View defined
		try {
			for (Enumeration e = models.keys(); e.hasMoreElements();) {

				// Definitions are the table's keys; positions 1, 3, 5 and 6 hold source, display
				// name, class name and VRML node name.
				Vector viewVector = (Vector) e.nextElement();

				String id = (String) viewVector.firstElement();
				String src =(String) viewVector.elementAt(1);
				String name= (String) viewVector.elementAt(3);
				
				String className = ( (String)viewVector.elementAt(5) );
				String vrmlNode = (String) viewVector.elementAt(6);
								
				// A class name of ---- marks a model with no VRML view.
				if ( className.equalsIgnoreCase("----") ){
					continue;
				}
				
				ViewInterface newDynamicObject = (ViewInterface) Class.forName( className ).newInstance();
				Hashtable visualViewContext = new Hashtable();
													
				// Hashtable rejects null values, so a browser, place, root or applet missing from
				// the constructor context makes these puts throw and end loading.
				visualViewContext.put("browser", browser);
				visualViewContext.put("VRMLNode", vrmlNode);				
				visualViewContext.put("src", src);
				visualViewContext.put("place", conn);
				visualViewContext.put("root", root);
				visualViewContext.put("MOVECoreApplet",mbr);
				
				newDynamicObject.init(visualViewContext);
				viewsList = viewsList + name + " ";
			}
						
			chatWin.consoleMessage(viewsList);
		} catch (Exception e) {
			// One failing view stops the loop; views initialized before it stay active and the
			// list of names is not printed.
			chatWin.consoleMessage("Exception while initializing DynamicObjects: ");
			e.printStackTrace();
		}
	}
}
