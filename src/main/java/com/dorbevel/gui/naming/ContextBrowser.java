/*
 * Frame holding a naming Context and its list panel. Its static helper writes a throwable's stack
 * trace to error.txt in the working directory, overwriting that file; a write failure is printed
 * and shown in a dialog.
 */
package com.dorbevel.gui.naming;


import javax.naming.Context;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ContextBrowser extends JFrame {

    protected Context context;

    protected ContextListPanel panel;

    public static void writeErrorFile(final Throwable ex)
    {
	try {
	    java.io.FileWriter fw = new java.io.FileWriter("error.txt");
	    ex.printStackTrace(new java.io.PrintWriter(fw, true));
	    fw.close();
	}
	catch (java.io.IOException ioe){
	    ioe.printStackTrace();

	    JOptionPane.showMessageDialog(null,
					  ioe.getMessage(),
					  "Provider error: " + ioe.getClass().getName(),
					  JOptionPane.ERROR_MESSAGE);
	}
    }


}
