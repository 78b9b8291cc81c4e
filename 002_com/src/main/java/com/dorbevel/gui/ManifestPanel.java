/*
 * Builds a vertical panel with two labels, "Main-Class: " and "Class-Path: ", each followed by the
 * string that _ntb returns for that attribute name. When hidden is true the panel is left empty.
 * An exception or a null result shows only the label prefix.
 */
package com.dorbevel.gui;

import com.dorbevel._at;

import java.io.IOException;
import java.util.jar.Attributes;

import javax.naming.NamingException;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ManifestPanel extends JPanel {
    public ManifestPanel(_at manifest, boolean hidden) {
	// The axis value 1 is BoxLayout.Y_AXIS, so the labels stack top to bottom.
	setLayout(new BoxLayout(this, 1));

	if (!hidden) {
	    String mainClass = "";
	    String classPath = "";

	    // A NamingException or IOException is swallowed and leaves the empty default, and the
	    // second lookup still runs.
	    try {
		mainClass = manifest._ntb(Attributes.Name.MAIN_CLASS);
	    } catch (NamingException namingexception) {
	    } catch (IOException ioexception) {
	    }
	    try {
		classPath = manifest._ntb(Attributes.Name.CLASS_PATH);
	    } catch (NamingException namingexception) {
	    } catch (IOException ioexception) {
	    }
	    if (mainClass == null) {
		mainClass = "";
	    }
	    if (classPath == null) {
		classPath = "";
	    }
	    add(new JLabel(new StringBuffer().append("Main-Class: ").append
			       (mainClass).toString()));
	    add(new JLabel(new StringBuffer().append("Class-Path: ").append
			       (classPath).toString()));
	}
    }
}
