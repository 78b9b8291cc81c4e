/*
 * Fills a scroll pane with one checkbox per TeacherInterface view in the vector and toggles that
 * view's window when its checkbox is clicked. The vector's order must stay fixed after
 * construction, because a click finds its view from the checkbox's vertical position.
 */
package ants.move.core.teacher;

import java.awt.Checkbox;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Maneja las peticiones que vienen desde la ventana de mantenimiento de
 * Objetos.
 */
public class DObjectContainer {

	private Vector objects;

	private ScrollPane pane;

	public DObjectContainer(Vector objects, ScrollPane pane) {
		this.objects = objects;
		this.pane = pane;
		init();
	}

	public void init() {
		Font f = new Font("Helvetica", Font.BOLD, 14);
		int numObjects =objects.size()-1;

		if (numObjects == 1) {
			// Con dos vistas se agranda el panel
			numObjects++;
		}
		pane.setVisible(true);
		Panel p = new Panel();
		p.setLayout(null);
		// Height is numObjects * 30 + 24: four views give numObjects 3 and height 114, the last
		// checkbox at y 90 plus its 24 pixels; two views are raised from 1 to 2, giving 84.
		p.setSize(195, numObjects * 30 + 24);

		Enumeration list = objects.elements();
		for (int i = 0; i < objects.size(); i++) {
			TeacherInterface element = (TeacherInterface) list.nextElement();
			Checkbox checkbox = new Checkbox("Model: "
					+ element.getName(), false);
			checkbox.setBounds(10, i * 30, 195, 24);
			checkbox.addItemListener(new ItemListener() {
				public void processItemEvent(ItemEvent e) {
				}

				public void itemStateChanged(ItemEvent e) {
					checkbox_itemStateChanged(e);
				}
			});
			p.add(checkbox);
		}

		pane.add(p);
		pane.doLayout();
	}

	public void checkbox_itemStateChanged(ItemEvent e) {
		// La posicion vertical del checkbox indica el indice de la vista
		Rectangle r = ((Checkbox) e.getSource()).getBounds();
		// Rows start at 0 and are 30 pixels apart, so a checkbox at y 60 maps to element 2.
		TeacherInterface element = (TeacherInterface) objects
				.elementAt(r.y / 30);
		// The toggle follows the window's current visibility, not the checkbox state.
		if (element.isVisible())
			element.hideWin();
		else
			element.showWin();
	}
}
