package ants.move.core.teacher;

import java.util.Hashtable;

/**
 * Este es el punto de entrada para las vistas para el tutor de FORTE.
 * Clases que quieran ser cargadas virtualmente deben implementar esta interfaz.
 */
public interface TeacherInterface {

	/**
	 * @param hashtable
	 *            es una tabla con la siguientes entradas
	 *            <ul>
	 *            <li><b>src</b>: Informacion del applet en formato xml</li>
	 *           <li><b>place</b>: Referencia al Place de Voyager</li>
	 *            <li><b>dispName</b>: Nombre del Thing asociado al Applet</li>
	 *            </ul>
	 */
	public void init(Hashtable hashtable);

	/**
	 * Muestra el teacher de la ventana
	 */
	public void showWin();
	
	/**
	 * Oculta la ventana dando la posibilidad de volver a recuperarla.
	 */
	public void hideWin();
	
	/**
	 * Obtiene el nombre del tipo de la vista.
	 */
	public String getType();
	
	/**
	 * Obtiene el nombre a ser desplegado de la vista.
	 */
	public String getName();

	/**
	 * Determina si la ventana está o no visible
	 */
	public boolean isVisible();
}
