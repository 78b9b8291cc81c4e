/*
 * Instantiates by reflection each TeacherInterface view listed in viewDefs that the place permits,
 * initializes it with its source, the place and its display name, and keeps it in enumeration
 * order. The loaded names are then reported once to the chat console. Any failure in the RMI
 * lookup, class loading or a view's init ends the constructor with that exception.
 */
package ants.move.core.teacher;

import ants.core.Place;
import ants.core.rmi.ThingGateway;
import ants.move.core.Constants;
import ants.move.core.teacher.chat.ChatWindow;

import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Clase que reune todas las teacherViews en un solo objeto. La clase se
 * encarga de cargar virtualmente las diferentes clases que implementan la
 * interfaz TeacherInterface
 */
public class TeacherViews {

	private Vector teacherViews;

	private String tViewsList = "Teacher Views: ";

	public TeacherViews(Place place, ChatWindow cW, Hashtable viewDefs) throws Exception{

		teacherViews = new Vector();
		ThingGateway tGW = (ThingGateway) Naming
				.lookup(Constants.getThingGatewayRMIId());

		for (Enumeration e = viewDefs.keys(); e.hasMoreElements();) {

			// Definitions are the table's keys, not its values; each key is a vector holding id,
			// source, permission, display name and class name at positions 0 to 4.
			Vector viewVector = (Vector) e.nextElement();

			String id = (String) viewVector.firstElement();
			String src = (String) viewVector.elementAt(1);
			String perm = (String) viewVector.elementAt(2);
			String dispN = (String) viewVector.elementAt(3);
				
			String className = ( (String)viewVector.elementAt(4) );
							
			// A class name of ---- marks a definition with no teacher view.
			if ( className.equalsIgnoreCase("----") ){
				continue;
			}
			
			// Views the user lacks permission for are skipped and left out of the console list.
			if ( place.hasPermission(perm) ){
				TeacherInterface newTView = (TeacherInterface) Class.forName( className ).newInstance();
				Hashtable visualViewContext = new Hashtable();
													
				visualViewContext.put("src", src);
				visualViewContext.put("place", place);
				visualViewContext.put("dispName", dispN);
				newTView.init(visualViewContext);		
				tViewsList += dispN + " ";
				teacherViews.addElement(newTView);
			}
		}
		
		cW.consoleMessage(tViewsList);

	}

	public Vector getTeacherViews(){
		return( teacherViews );
	}
	
	/**
	 * Permite imprimir mensajes del modulo.
	 */
	public void printMsg(String msg) {

		System.err.println("[TeacherViews] - " + msg);
	}

}
