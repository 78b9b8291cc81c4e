/*
 * Turns clicks on two AWT buttons into "greet" and "dance" events sent through the place
 * connection, each tagged with the configured CLASS and SRC, the world, the place and this user's
 * name. The constructor hooks each button to a handler that calls greet() or dance(). A non-pilot
 * AvatarModel for the user named in USER plays the matching animation on its listeners when such
 * an event reaches it.
 */
package ants.move.core.models.avatar;

import ants.comm.SessionException;
import ants.core.Place;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

public class AvatarMovsModel {
	private Place conn;
	private Vector listeners;
	private String username;
	private Button greetButton; 
	private Button danceButton;
	private String clss;
	private String src;


    /**
     * params must hold greetButton and danceButton, because a missing one leaves a null that fails
     * at addActionListener with a NullPointerException.
     */
    public AvatarMovsModel(Place conn,Hashtable params){
		clss = (String)params.get("CLASS");
		src = (String)params.get("SRC");
    	
	this.conn = conn;
	
	username = (String)params.get("USER");
	
	greetButton = (Button)params.get("greetButton");
	danceButton = (Button)params.get("danceButton");
	      
	listeners = new Vector();
	greetButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		greetButton_actionPerformed(e);
	    }
	});
		
	danceButton.addActionListener(new java.awt.event.ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
		    danceButton_actionPerformed(e);
		}
	});     	      
    }
    

    public void greetButton_actionPerformed(ActionEvent e) {
	greet();
    }
    
    public void danceButton_actionPerformed(ActionEvent e) {
	dance();
    }
    
    /**
     * A SessionException from send is only printed to stderr, so a failed greet is dropped and not
     * retried.
     */
    public void greet(){
    	try {
    	    Hashtable message = new Hashtable();	 
    	    message.put("CLASS",clss);
    	    message.put("SRC",src);
    	    message.put("WORLD",conn.getWorld());
    	    message.put("PLACE",conn.getPlaceId());
    	    message.put("METHOD","greet");
    	    message.put("USER",username);
    		    	    
    	    conn.send(message);
    	} catch (SessionException x){
		System.err.println("Session Exception: AvatarMovsModel.greet() " + x);
    	}
    	
    }
    
    /**
     * Same message shape as greet, differing only in METHOD.
     */
    public void dance(){
    
    	try{
	        Hashtable message = new Hashtable();
		
		message.put("CLASS",clss);
		message.put("SRC",src);
		message.put("WORLD",conn.getWorld());
		message.put("PLACE",conn.getPlaceId());
		message.put("METHOD","dance");
		message.put("USER",username);
	        	     	        	   
		conn.send(message);
	} catch (SessionException x){
		System.err.println("Session Exception: AvatarMovsModel.dance() " + x);
	}
    }    


    
}
