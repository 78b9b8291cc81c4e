package ants.move.core.views;

import java.util.Hashtable;

/**
 * Este es el punto de entrada para las vistas para VRML.
 * Clases que quieran ser cargadas virtualmente deben implementar esta interfaz.
 * (Forma parte de la arquitectura del MOVE)
 */

public interface ViewInterface {
	
	/**
	 * @param context Contiene:
	 *  - <b>browser</b>: Referencia al Browser VRML caargado <p/>
	 *  - <b>place<b>: Referencia al Place de Voyager <p/>
	 *  - <b>src<b>: El archivo xml definido en el modelo
	 *  - <b>VRMLNode<b>: El nodo VRML a ser capturado 
	 *  - <b>root</b>: Modelo raiz de los dynamicobjects
	 *  - <b>MOVECoreApplet</b>: Referencia al MOVECoreApplet
	 **/
	public void init(Hashtable context);
	
}
