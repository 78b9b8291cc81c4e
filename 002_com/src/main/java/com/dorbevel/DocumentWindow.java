/*
 * Shows a DocumentFrame's content in its own top-level window. The constructor takes the frame's
 * content pane, icon and menu bar, and registers itself as the frame's window so the frame's title
 * changes reach it. Closing the window asks the frame to close.
 */
package com.dorbevel;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A frame that could "dock" the document frame 
 */

public class DocumentWindow extends JFrame implements WindowListener{
    
    public DocumentWindow(DocumentFrame document){
	// document is assigned first because setTitle below reads it to add the application title,
	// e.g. "Editor" and "a.xml" give "Editor - a.xml".
	this.document=document;
	document.window=this;
	setContentPane(document.createContentPane());
	setTitle(document.getTitle());
	setIconImage(document.getAppIcon());
        JMenuBar bar=document.createMenuBar(this);
        addWindowListener(this);
        if(bar!=null) setJMenuBar(bar);
    }
    

    public void windowDeactivated(WindowEvent e) {
    }
    
    public DocumentFrame getDocument(){
	return document;
    }

    public void windowClosing(WindowEvent e) {
	document.confirmClose();
    }
    
    public void windowOpened(WindowEvent e) {
    }
    
    public void windowClosed(WindowEvent e) {
    }
    
    public void windowIconified(WindowEvent e) {
    }
    
    public void windowDeiconified(WindowEvent e) {
    }
    
    public void windowActivated(WindowEvent e) {
    }
    
    public void setTitle(String title) {
	super.setTitle(document.app.getTitle()+" - "+title);
    }

        private DocumentFrame document;
}
