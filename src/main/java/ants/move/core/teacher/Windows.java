/*
 * Applet base class that drives a separate fixed-size Frame whose visibility can be shown, hidden
 * and queried. The frame must be created by the String constructor or setNewWindow before init,
 * start or any visibility method, since the no-argument constructor leaves it null.
 */
package ants.move.core.teacher;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class Windows extends Applet{
	public					Frame 							window;

	// Layout para colocar los componentes
	public					GridBagLayout gbLayout;
	public					GridBagConstraints gc;

	public Windows()
	{
	}

	public Windows(String name)
	{
		window = new Frame(name);
	}
	public void setNewWindow(String name)
	{
		window = new Frame(name);
	}
	// Inicializa los componentes de la ventana
	public void init()
	{
		// Inicializar el Gridlayout
		gbLayout = new GridBagLayout();
		gc = new GridBagConstraints();
		gc.fill = gc.HORIZONTAL;
		
		// El frame
		window.setSize(400,150);
		window.setResizable(false);
	}

	public void start()
	{
		window.setVisible(true);
	}
	/**
	 * Overrides Component.isVisible to report the separate frame rather than the applet itself.
	 */
	public boolean isVisible(){
		return(window.isVisible());
	}

	public void showWin(){
		window.setVisible(true);		
	}
	
	public void hideWin(){
		window.setVisible(false);		
	}
	
	// pone la ventana atras
	public void back()
	{
		window.toBack();
	}
	public void destroy()
	{
		System.err.println("POS ENTRO AL DESTROY DEL WINDOWS!");
	}

}
