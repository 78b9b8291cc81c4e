/*
 * A small teacher window with one button that toggles the hook binding of a named HookModel.
 * init(Hashtable) looks up the model in the place, builds the window and then hides it through
 * start. Clicking the button reads hookBound and calls setBind with the opposite value. The
 * model's hook and unHook callbacks then switch the label between UnHook and Hook.
 */
package ants.move.core.teacher.hook;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.hook.HookListener;
import ants.move.core.models.hook.HookModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

public class HookWindow extends Windows implements TeacherInterface,HookListener{
	/**
	 * 
	 * HookWindow is used to hook to certain views of the place.
	 * 
	 */

	private Button hookButton;

	private String hookName;
	
	private HookModel internalModel;
	
	private Place conn;
	
	private String dispName;
	
	/**
	 * Expects the keys src, place and dispName; src names the model that is fetched from the
	 * place.
	 */
	public void init(Hashtable ht) {
	  super.setNewWindow("Hook");
	  
	  hookName = (String)ht.get("src");
	  conn = (Place)ht.get("place");
	  dispName = (String)ht.get("dispName");
	  
	  internalModel = (HookModel)conn.getModel(hookName);
	  
	  this.init();
	  this.start();
	}
		
	public void init() {
		
		Font font = new Font("Helvetica", Font.BOLD, 14);
		gbLayout = new GridBagLayout();
		gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.HORIZONTAL;
		window.setSize(125, 125);
		window.setLocation(624, 593);
		window.setResizable(false);
		window.setLayout(gbLayout);

		gc.gridy = 1;
		gc.gridx = 0;
		gc.gridwidth = 2;
		gc.gridheight = 1;

		Panel panel6 = new Panel();
		// With a null layout, the button's setBounds position inside the panel is used as given.
		panel6.setLayout(null);
		panel6.setSize(70, 40);

		hookButton = new Button("Hook");
		hookButton.setBounds(7, 7, 55, 24);
		panel6.add(hookButton);

		gbLayout.setConstraints(panel6, gc);
		window.add(panel6);

	    hookButton.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	      		hookButton_actionPerformed(e);
	    	}
	    });
	    
	    // Sets the starting label from the current property, because the callbacks only report
	    // later changes.
	    try{
	      if(((Thing)internalModel).getProperty("hookBound").equals("true"))
	        this.hookButton.setLabel("UnHook");
	    }
	    catch(Exception e){ e.printStackTrace(); }
	    
	    internalModel.addHookListener(this);
	    
	    System.err.println("[MOVE] - Hook control window initialized.");
	}

	public void start() {
		super.hideWin();
	}

	public void hookButton_actionPerformed(ActionEvent e) {
	  
	  try{
	    // The label is not changed here; it changes when the model calls hook or unHook.
	    if(((Thing)internalModel).getProperty("hookBound").equals("true"))
	      internalModel.setBind(false);
	    else internalModel.setBind(true);
	  }
	  catch(Exception e1){e1.printStackTrace();}
	  
	}

	public String getType() {
		return ("Hook");
	}

	public String getName() {
	  return this.dispName;
	}
			
	public void hook(String pos, String ori){
	  
	  this.hookButton.setLabel("UnHook");
	}
	
	public void unHook(){
	  
	  this.hookButton.setLabel("Hook");
	}
	
	/**
	 * Pose updates leave this window unchanged.
	 */
	public void hookPositionChanged(String position){}
	
	public void hookOrientationChanged(String orientation){}
}
