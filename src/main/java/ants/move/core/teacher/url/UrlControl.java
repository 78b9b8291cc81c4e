/*
 * Shows an AWT window with actions on one URL thing: view it in the VRML browser, catch or deploy
 * it, copy it to the bag, move it, or remove it. The constructor only builds the buttons and
 * leaves the frame hidden. init(h) must follow with the thing, browser and view: it adds the
 * detail panels, shows the window and enables buttons from the thing's properties and the user's
 * role. Catch turns the catch button into Deploy and locks the other actions until the thing is
 * deployed. Most actions close the window afterwards.
 */
package ants.move.core.teacher.url;

import ants.move.core.models.url.UrlThing;
import ants.move.core.views.url.UrlThingView;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import vrml.external.Browser;

public class UrlControl extends Frame {
	
	//Components
	private Button viewButton = new Button("View");
	private Button catchButton;
	private Button copyButton;
	private Button moveButton;
	private Button removeButton;
	
	private Label nameLabel;
	private Label descriptionLabel;
	private Label dateLabel;
	private Label ownerLabel;
	
	private Label name;
	private TextArea description;
	private Label date;
	private Label owner;
		
	/**
	 * Filled by init from the hashtable keys "urlThing", "urlThingView" and "browser".
	 */
	private UrlThing uT;
	private UrlThingView uTV;

  private Browser browser;

	public UrlControl(){
		//Events
		viewButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				viewButton_actionPerformed(evt);
			}
		});
		catchButton = new Button("Catch");
		catchButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				catchButton_actionPerformed(evt);
			}
		});
		copyButton = new Button("Copy");
		copyButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				copyButton_actionPerformed(evt);
			}
		});
		moveButton = new Button("Move");
		moveButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				moveButton_actionPerformed(evt);
			}
		});
		removeButton = new Button("Remove");
		removeButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				removeButton_actionPerformed(evt);
			}
		});
		
		nameLabel = new Label("Name:");
		nameLabel.setForeground(Color.blue);
		descriptionLabel = new Label("Description:");
		descriptionLabel.setForeground(Color.blue);
		dateLabel = new Label("Date:");
		dateLabel.setForeground(Color.blue);
		ownerLabel = new Label("Owner:");
		ownerLabel.setForeground(Color.blue);
		
		// Window events must be enabled so processWindowEvent receives the close request.
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		setLayout(new FlowLayout());
		
		Panel panelButtons = new Panel();
		panelButtons.add(this.viewButton);
		panelButtons.add(this.catchButton);
		panelButtons.add(this.copyButton);
		panelButtons.add(this.moveButton);
		panelButtons.add(this.removeButton);
		panelButtons.setVisible(true);
		
		setSize(250,300);
		setLocation(700,250);
		setResizable(false);
		add(panelButtons);
		// Stays hidden until init has added the details and chosen button states.
		setVisible(false);
		setTitle("Move! URL");
	}
	public void init(Hashtable h){
		try{
			this.uT=(UrlThing)h.get("urlThing");
      this.browser=(Browser)h.get("browser");
			this.uTV=(UrlThingView)h.get("urlThingView");
			// The name shown here is also the string viewButton loads as the URL.
			this.name=new Label(this.uT.getName());
			this.description=new TextArea(this.uT.getDescription(),1,10,TextArea.SCROLLBARS_HORIZONTAL_ONLY);
			this.description.setEditable(false);
			this.date=new Label(this.uT.getProperty("date"));
			this.owner=new Label(this.uT.getProperty("owner"));
			Panel p1=new Panel();
			p1.setBackground(Color.lightGray);
			p1.add(this.nameLabel);
			p1.add(this.name);
			Panel p2=new Panel();
			p2.setBackground(Color.lightGray);
			p2.add(this.descriptionLabel);
			p2.add(this.description);
			Panel p3=new Panel();
			p3.setBackground(Color.lightGray);
			p3.add(this.dateLabel);
			p3.add(this.date);
			Panel p4=new Panel();
			p4.setBackground(Color.lightGray);
			p4.add(this.ownerLabel);
			p4.add(this.owner);
			add(p1);
			add(p2);
			add(p3);
			add(p4);
			//Permissions handler
			setVisible(true);
			this.initButtons();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Catch and copy stay enabled only when the thing's catch or copy property equals "true" in
	 * any case, so "TRUE" keeps Copy on and "no" turns it off. Remove and move need the place user
	 * to match the owner property, or the role to be root.
	 */
	private void initButtons(){
		try{
			if (!this.uT.getProperty("catch").equalsIgnoreCase("true")){
				catchButton.enable(false);
			}
			if (!this.uT.getProperty("copy").equalsIgnoreCase("true")){
				copyButton.enable(false);
			}
			if ((this.uT.getPlace().getUser().equalsIgnoreCase(this.uT.getProperty("owner"))) 
			|| (this.uT.getPlace().getRole().equalsIgnoreCase("root"))){
				removeButton.enable();
				moveButton.enable();
			}
			else{
				removeButton.enable(false);
				moveButton.enable(false);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Uses the thing's name as the URL and asks the browser to open it with a _blank target; the
	 * window closes even if loading fails.
	 */
	void viewButton_actionPerformed(ActionEvent evt){
		try{
			String[] urls=new String[1];
			String[] target=new String[1];
			urls[0]=this.uT.getName();
			target[0]="target=\"_blank\"";
			this.browser.loadURL(urls,target);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		dispose();
	}
	/**
	 * One button toggles. The first press catches the thing through the model, relabels the button
	 * Deploy and disables every other action. Pressing Deploy hands the thing back and re-enables
	 * view. Copy, remove and move are restored under the same rules as initButtons, and then the
	 * window closes.
	 */
	void catchButton_actionPerformed(ActionEvent evt){
    try{
			if (this.catchButton.getLabel().equalsIgnoreCase("Deploy")){
				this.uT.getModel().deployThing(this.uT.getThingId());
				this.viewButton.enable(true);
				if (this.uT.getProperty("copy").equalsIgnoreCase("true")){
					this.copyButton.enable(true);
				}
				if ((this.uT.getPlace().getUser().equalsIgnoreCase(this.uT.getProperty("owner"))) 
				|| (this.uT.getPlace().getRole().equalsIgnoreCase("root"))){
					this.removeButton.enable(true);
					this.moveButton.enable(true);
				}
				dispose();
			}
			else{
			  this.uT.getModel().catchThing(this.uT.getThingId());
				this.catchButton.setLabel("Deploy");
				this.viewButton.enable(false);
				this.copyButton.enable(false);
				this.moveButton.enable(false);
				this.removeButton.enable(false);
			}
    }
    catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Puts the thing's id into the place's bag, then closes.
	 */
	void copyButton_actionPerformed(ActionEvent evt){
    try{
			//Ubica en el bag
			this.uT.getPlace().addToBag(this.uT.getThingId());
			dispose();
		}
    catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Passes the thing and its view, but not the browser, to a new UrlMoveControl, then closes
	 * this window.
	 */
	void moveButton_actionPerformed(ActionEvent evt){
		try{
			Hashtable h=new Hashtable();
			h.put("urlThing",this.uT);
			h.put("urlThingView",this.uTV);
			new UrlMoveControl().init(h);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		dispose();
	}
	/**
	 * Opens the server's delete page for this thing id through the browser, then broadcasts
	 * REMOVETHING so clients drop the thing.
	 */
	void removeButton_actionPerformed(ActionEvent evt){
		try{
			String[] urls=new String[1];
			String[] target=new String[1];
	    urls[0]="../../../deleteURL.jsp?thingId="+this.uT.getThingId();
	    target[0]="target=\"_blank\"";
      this.browser.loadURL(urls,target);
			this.uT.getModel().sendRemoveThing(this.uT.getThingId());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		dispose();
	}
	/**
	 * While the thing is caught (label Deploy), closing the window is ignored. The user has to
	 * press Deploy, which releases the thing and closes it.
	 */
	protected void processWindowEvent(WindowEvent evt) {
    	super.processWindowEvent(evt);
			if (!this.catchButton.getLabel().equalsIgnoreCase("Deploy")){
	  		if (evt.getID() == WindowEvent.WINDOW_CLOSING) 
	  			dispose();
			}
  	}
}
