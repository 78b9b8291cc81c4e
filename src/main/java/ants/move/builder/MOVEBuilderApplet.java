/*
 * Runs an applet that edits a VRML place inside a browser plugin. init reads the item and tool
 * lists, loads the button images, looks up the remote builder engine, loads the room and draws
 * each of its items into the scene's ROOT node. mousePressed maps clicks on the painted button
 * panel to actions: adding a new item in front of the viewer, removing the last node, storing the
 * room remotely, or moving, scaling and rotating the selected item. Touch sensors on each item
 * report through eventPerformed, which makes the touched item the target of later edits. The
 * fields lastPos, indexScale, indexRotate, tempRotate and the item event-ins carry that selection
 * between calls.
 */
package ants.move.builder;

import ants.move.core.Constants;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.net.URL;
import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import netscape.plugin.Plugin;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

//==========================================================================

public class MOVEBuilderApplet extends Applet
                                implements VRMLEventListener, MouseListener {

	/**
	 * Plugin-side VRML browser; init sets it and every later scene call goes through it.
	 */
	Browser browser = null;
	/**
	 * Holds the single ProximitySensor node created in init.
	 */
	private Node[] positionSensor;
	private Node root = null;
	/**
	 * Event-ins of the ROOT node; nodes sent to addCh appear in the scene and nodes sent to reCh
	 * are taken out.
	 */
	private EventInMFNode addCh;
	private EventInMFNode reCh;
	/**
	 * Static, so they are shared by every instance of the applet; addToVRML reads the viewer's
	 * current pose from them.
	 */
	public static EventOutSFVec3f positionChanged;
	public static EventOutSFRotation orientationChanged;
	public String propertiesItem;
	/**
	 * Node array most recently added or touched: index 0 is the item's Transform and index 1 its
	 * toggle Script; Undo sends it to removeChildren.
	 */
	Node[] lastNode = null;
	private Image undoImage=null,addImage=null, 
				generateImage=null, undoImage2=null,addImage2=null, 
				generateImage2=null, upImage=null, 
				downImage=null, leftImage=null, 
				rightImage=null, bigImage=null, 
				smallImage=null, xyzImage=null, 
				x2Image=null, y2Image=null, z2Image=null;
	/**
	 * Event-ins of the selected item's Transform; they stay null until an item is added or
	 * touched, and the edit buttons check this.
	 */
	private EventInSFVec3f itemTranslation=null;
	private EventInSFVec3f itemScale=null;
	private EventInSFRotation itemRotation=null;
    
	/**
	 * Axis-angle rotation as x, y, z, angle in radians; the rotate buttons fill it and addThing or
	 * addTool copies it into a new item, then resets it to the x axis at angle 0.
	 */
	float[] tempRotate=new float[4];
	/**
	 * Position of the selected item, changed in place by the arrow buttons in steps of 0.1.
	 */
	float[] lastPos;
	float indexScale=1.0f;
	/**
	 * Rotation axis chosen on the panel: 1 is x, 2 is y, 3 is z.
	 */
	int rotateSelected=1;
	float indexRotate=0.0f;
	/**
	 * Which button is drawn pressed: 0 none, 1 Add, 2 Undo, 3 Generate; mouseReleased resets it to
	 * 0.
	 */
	int pressed=0;
	Image itemSelectedImage=null;
	Choice choiceList;
	Item itemSelected;
	public Room room;
	InfoWindow iW;
	String worldKey,placeKey,userRole,userLogin,placeType;
	/**
	 * Both tables are keyed by the same eOut event of each touchable item; one maps to its node
	 * array and the other to its Item.
	 */
	Hashtable touchesNodes,touchesItems;
	Properties tools;
	MOVEBuilderRemote comp=null;

	//------------------------------------------------------------------------

	public MOVEBuilderApplet() {}

	//------------------------------------------------------------------------
	//
	//-- overridden methods
	//
	//------------------------------------------------------------------------

	public void init() {

		printMsg("Welcome to MOVE! Builder.");
		printMsg("Created by Alex Example, Sam Sample 1999-2002");
		
		choiceList=new Choice();
		touchesNodes=new Hashtable();
		touchesItems=new Hashtable();
		
		MediaTracker tracker = new MediaTracker(this);
		
		worldKey=getParameter("worldKey");
		placeKey=getParameter("placeKey");
		userRole=getParameter("userRole");
		userLogin=getParameter("userLogin");
		placeType=getParameter("placeType");

        // get the place's items properties file
        
		propertiesItem="resources/util/item.properties";
		String toolsPath="resources/util/tools.properties";
		
		try {
			URL url = new URL(getCodeBase().toString()+propertiesItem);
            Properties properties=new Properties();
			InputStream in=url.openStream();
			try {
				properties.load(in);
			} finally {
				in.close();
			}
            
			URL url2=new URL(getCodeBase().toString()+toolsPath);
			tools=new Properties();
			InputStream in2=url2.openStream();
			try {
				tools.load(in2);
			} finally {
				in2.close();
			}

			// Items come from the keys ObjName0 to ObjName(n-1), with n taken from ObjectsNum; the
			// last four characters are cut off, so "chair.wrl" would list as "chair".
			for (int i=0;i<Integer.parseInt(properties.getProperty("ObjectsNum"));i++){
				String property=properties.getProperty("ObjName"+i);
				String name=property.substring(0,property.length()-4);
				choiceList.addItem(name);
			}
		
			// Every value in the tools file is added as a choice as well; isTool later matches
			// against these same values.
			Enumeration enumeration=tools.elements();
			while (enumeration.hasMoreElements()){
				String property=(String)enumeration.nextElement();
				choiceList.addItem(property);
			}

			// Images below are resolved against the document base, while the property files above
			// use the code base.
			URL base = new URL(getCodeBase().toString()+ ".."); 
        
			undoImage= getImage(new URL(getDocumentBase(), "resources/builderImages/undo.jpg"));
			tracker.addImage(undoImage,1);
     
			addImage= getImage(new URL(getDocumentBase(), "resources/builderImages/add.jpg"));
			tracker.addImage(addImage,1);
        
			generateImage= getImage(new URL(getDocumentBase(), "resources/builderImages/generate.jpg"));
			tracker.addImage(generateImage,1);
        
			undoImage2= getImage(new URL(getDocumentBase(), "resources/builderImages/undo2.jpg"));
			tracker.addImage(undoImage2,1);

			addImage2= getImage(new URL(getDocumentBase(), "resources/builderImages/add2.jpg"));
			tracker.addImage(addImage2,1);
        
			generateImage2= getImage(new URL(getDocumentBase(), "resources/builderImages/generate2.jpg"));
			tracker.addImage(generateImage2,1);

			upImage= getImage(new URL(getDocumentBase(), "resources/builderImages/up.jpg"));
			tracker.addImage(upImage,1);

			downImage= getImage(new URL(getDocumentBase(), "resources/builderImages/down.jpg"));
			tracker.addImage(downImage,1);

			leftImage= getImage(new URL(getDocumentBase(), "resources/builderImages/left.jpg"));
			tracker.addImage(leftImage,1);

			rightImage= getImage(new URL(getDocumentBase(), "resources/builderImages/right.jpg"));
			tracker.addImage(rightImage,1);

			bigImage= getImage(new URL(getDocumentBase(), "resources/builderImages/big.jpg"));
			tracker.addImage(bigImage,1);

			smallImage= getImage(new URL(getDocumentBase(), "resources/builderImages/small.jpg"));
			tracker.addImage(smallImage,1);

			xyzImage= getImage(new URL(getDocumentBase(), "resources/builderImages/xyz.jpg"));
			tracker.addImage(xyzImage,1);

			x2Image= getImage(new URL(getDocumentBase(), "resources/builderImages/x2.jpg"));
			tracker.addImage(x2Image,1);
            
			y2Image= getImage(new URL(getDocumentBase(), "resources/builderImages/y2.jpg"));
			tracker.addImage(y2Image,1);
            
			z2Image= getImage(new URL(getDocumentBase(), "resources/builderImages/z2.jpg"));
			tracker.addImage(z2Image,1);
            
			// Blocks until all images in tracker group 1 have loaded or failed, so paint has them
			// on its first call.
			tracker.waitForAll();

			choiceList.addItemListener (
				new ItemListener() {
					public void itemStateChanged(ItemEvent event) {
						choiceList_actionPerformed(event);
					}
				}
			);
        
			// Any exception above skips the remaining image loads and the listener registration,
			// and init carries on with the remote lookup.
			addMouseListener(this);
        
		} catch (Exception e) {
		    	    	printMsg("Exception occured in Applet's init() method: " + e);
		}

		try{
			// Pauses two seconds before the remote lookup; an interrupt only ends the wait early.
			Thread.sleep( 2000 );
		} catch (java.lang.InterruptedException ie){}

		try { 
			// Looks up the engine where the server binds it, by the codebase's move.properties. On
			// failure the error is logged and comp stays null.
			Constants.init(getCodeBase());
			comp = (MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId());
		}
		catch (Exception e) {
			printMsg("Unable to locate MOVEBuilder Remote Engine: " + e);
		}
		
		try {
			// If the lookup failed, comp is null and this call throws; the catch logs it, room
			// stays null, and the place is not drawn below.
			room=comp.load3DPlace(worldKey,placeKey, userRole,userLogin,placeType);
		} 
		catch (Exception e){
			printMsg("Unable to load place's VRML representation: "+e);
		}

		browser = Browser.getBrowser( this );
		
		// The loaded world must define a node named ROOT, since every item is added as one of its
		// children.
		root = browser.getNode( "ROOT" );
	    
		addCh = (EventInMFNode)root.getEventIn( "addChildren" );
		reCh = (EventInMFNode)root.getEventIn( "removeChildren" );
	    
		// The sensor is made large enough that the viewer is always inside it, so its position and
		// orientation outputs track the viewer.
		positionSensor = browser.createVrmlFromString( vrmlPS() );
		addCh.setValue( positionSensor );
	    
		positionChanged = (EventOutSFVec3f)positionSensor[0].getEventOut( "position_changed" );
		orientationChanged = (EventOutSFRotation)positionSensor[0].getEventOut( "orientation_changed" );
		
		setLayout(new BorderLayout());
		add ("South",choiceList);
		
		if (room!=null) setVRMLPlace(room);
	}

	//------------------------------------------------------------------------

	public void start() {
	}

	//------------------------------------------------------------------------

	public void paint(Graphics g) {
	
		try {
			this.setBackground(Color.white);
			// The positions drawn here match the hit rectangles tested in mousePressed; moving one
			// means moving the other.
			g.drawRect(1, 1, 98, 347);
			g.setFont(new Font("Arial", Font.BOLD, 12));
			g.drawString("Preview:",4,230);
			g.drawString("Translation:",4,70);
			g.drawString("Scale:",4,135);
			g.drawString("Rotation:",4,175);
			g.drawImage(undoImage,50,30,this);
			g.drawImage(addImage,10,30,this);
			g.drawImage(generateImage,25,5,this);
		
			if (itemSelectedImage!=null)
			g.drawImage(itemSelectedImage,1,235,this);
		
			g.drawImage(upImage,30,80,this);
			g.drawImage(downImage,30,100,this);
			g.drawImage(rightImage,50,90,this);
			g.drawImage(leftImage,10,90,this);
		
			g.drawImage(bigImage,20,140,this);
			g.drawImage(smallImage,50,140,this);
		
			g.drawImage(upImage,70,80,this);
			g.drawImage(downImage,70,100,this);
		
			g.drawImage(xyzImage,20,180,this);
			g.drawImage(leftImage,20,200,this);
			g.drawImage(rightImage,50,200,this);

			// The axis image is drawn over xyzImage at the same spot to show which axis is chosen.
			switch (rotateSelected){
				case 1: g.drawImage(x2Image,20,180,this);
				break;
				case 2: g.drawImage(y2Image,20,180,this);
				break;
				case 3: g.drawImage(z2Image,20,180,this);
				break;
			}

			// The pressed variant is drawn over the normal button until the mouse is released.
			switch (pressed){
				case 1: g.drawImage(addImage2,10,30,this);
				break;
				case 2: g.drawImage(undoImage2,50,30,this);
				break;
				case 3: g.drawImage(generateImage2,25,5,this);
				break;
			}
		} catch (Exception ex){
			printMsg("Applet's paint method failure.");
		}
	}
 
	//------------------------------------------------------------------------

 	private boolean isTool(String name){
		
		// Case-insensitive match against the values of the tools file, the same values listed in
		// the choice box.
		Enumeration enumeration=tools.elements();
		
		while(enumeration.hasMoreElements()){
			String property=(String)enumeration.nextElement();
			if (property.equalsIgnoreCase(name))
				return true;
		}
		
		return false;
	}

 	private boolean isLink(String name){
		
		// True only for the name link.v01, in any letter case.
		if (name.equalsIgnoreCase("link.v01"))
			return true;
		else 
			return false;
	}


	//------------------------------------------------------------------------	
	//
	//-- events
	//
	//------------------------------------------------------------------------	


	public void choiceList_actionPerformed(ItemEvent event) {
		
		try { 
			// Loads the preview icon named after the chosen entry; paint draws it under Preview
			// once the repaint runs.
			itemSelectedImage= getImage (new URL (getCodeBase().toString() + "resources/things/" + choiceList.getSelectedItem().trim()+".jpg"));
		} catch (Exception ex){
			printMsg("Error getting thing's icon");
		}

		repaint();
	}

	//------------------------------------------------------------------------
	
	public void mousePressed(MouseEvent e){
		int x=e.getX();
		int y=e.getY();
	
		 // Add
	
		if ((x>1)&&(x<50)&&(y>30)&&(y<50)){
	    		
			// Each Add creates a fresh Item from the current choice; addToVRML always runs first,
			// because it sets lastPos, which addThing and addTool then store.
			itemSelected=new Item();
			itemSelected.setName(choiceList.getSelectedItem().trim());

	    	if (isTool(itemSelected.getName())){
				
				if (isLink(itemSelected.getName())){
					// A link is added like a thing but with type "link", and a SelectWorldWindow
					// is built for it with the remote engine.
					addToVRML(itemSelected);
					itemSelected.setType("link");
					SelectWorldWindow sWW=new SelectWorldWindow(itemSelected,comp);
					addThing(itemSelected);
				} else {
					addToVRML(itemSelected);
					addTool(itemSelected);
				} 
			} else {
				addToVRML(itemSelected);
				addThing(itemSelected);
			}

			pressed=1;
			repaint();
			return;
		}

		// Undo

		if ((x>51)&&(x<100)&&(y>30)&&(y<50)){
	    
			// Removes whatever lastNode holds, either the last added node or the last touched one,
			// and drops the current itemSelected from the room.
			reCh.setValue(lastNode);
			room.removeItem(itemSelected);
			pressed=2;
			repaint();
			return;
		}

		// Generate

		if ((x>25)&&(x<75)&&(y>5)&&(y<25)){


		    	try {
			    // The dialog's button stays disabled while the room is stored; if the call throws,
			    // the dialog is closed and a separate error dialog is opened.
			    iW=new InfoWindow("World Builder Dialog","----Please Wait----");
				iW.setEnabledButton(false);
				comp.store3DPlaceInMOO(room,userLogin);
				iW.setText("=== World updated ===");
				iW.setEnabledButton(true);

			} catch (Exception ex){
			    	iW.close();
			    	ex.printStackTrace();
				iW=new InfoWindow("World Builder Error","Unable to locate RMI Server.");
			}

			pressed=3;
			repaint();
			return;
		}
		

		// Up

		// Before an item is added or touched, the arrows and scale buttons (above y 180) do nothing;
		// an axis can still be chosen.
		if (((itemTranslation==null)||(lastPos==null))&&(y<180)) return;

		// Each arrow moves the item 0.1 along one axis, sends the array to the Transform and
		// stores it in the Item.
		if ((x>30)&&(x<50)&&(y>80)&&(y<100)){
			lastPos[1]=lastPos[1]+0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
	    }

		// Down

		if ((x>30)&&(x<50)&&(y>100)&&(y<120)){
			lastPos[1]=lastPos[1]-0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
	    }
	
		// Right

		if ((x>50)&&(x<70)&&(y>90)&&(y<110)){
			lastPos[0]=lastPos[0]+0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
		}
	
		// Left

		if ((x>10)&&(x<30)&&(y>90)&&(y<110)){
			lastPos[0]=lastPos[0]-0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
		}
	
		// Scale Up

		if ((x>20)&&(x<40)&&(y>140)&&(y<160)){
			// Scale is uniform on all three axes and goes up in steps of 0.2 from its value when
			// the item was added or touched.
			indexScale=indexScale+0.2f;
			float[] scale=new float[3];
			scale[0]=indexScale;
			scale[1]=indexScale;
			scale[2]=indexScale;
			itemScale.setValue(scale);
			itemSelected.setScale(scale);
			return;
		}
	
		// Scale Down
	
		if ((x>50)&&(x<70)&&(y>140)&&(y<160)){
			// Lowering stops once the value is below 0.4, so the smallest scale reached is about
			// 0.2; a press there changes nothing.
			if (indexScale>=0.4){
				indexScale=indexScale-0.2f;
				float[] scale=new float[3];
				scale[0]=indexScale;
				scale[1]=indexScale;
				scale[2]=indexScale;
				itemScale.setValue(scale);
				itemSelected.setScale(scale);
			}
			return;
	    }

		// Forward (z axis)
	
		if ((x>70)&&(x<90)&&(y>80)&&(y<100)){
			// Forward lowers z and backward raises it.
			lastPos[2]=lastPos[2]-0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
		}
	
		// Backward (z axis)
	
		if ((x>70)&&(x<90)&&(y>100)&&(y<120)){
			lastPos[2]=lastPos[2]+0.1f;
			itemTranslation.setValue(lastPos);
			itemSelected.setTranslation(lastPos);
			return;
		 }
	
		// Swap Rotation Type
	
		if ((x>22)&&(x<40)&&(y>180)&&(y<200)){
			// Choosing an axis resets the angle to 0 but sends nothing to the scene; the next
			// rotate press starts from 0 on the new axis.
			rotateSelected=1;
			indexRotate=0.0f;
			return;
		}

		// Swap Rotation Type
	
		if ((x>40)&&(x<58)&&(y>180)&&(y<200)){
			rotateSelected=2;
			indexRotate=0.0f;
			return;
		}
	
		// Swap Rotation Type

		if ((x>58)&&(x<80)&&(y>180)&&(y<200)){
			rotateSelected=3;
			indexRotate=0.0f;
			return;
		}

		// The arrow and scale guard lets clicks at y 180 and below through, so the rotate buttons
		// need their own check that an item is selected.
		if (itemRotation==null) return;
	
		// Rotate
	
		if ((x>50)&&(x<70)&&(y>200)&&(y<220)){
			indexRotate=indexRotate+0.2f;	
			// The angle wraps once it reaches 2π: for example, 6.2 + 0.2 gives 6.4, which becomes
			// about 0.12.
			if (indexRotate>=6.28) indexRotate=(float)(indexRotate-6.28);
			
			// The chosen axis becomes a unit vector and the angle goes in the fourth slot.
			switch(rotateSelected){
				case 1: 
					tempRotate[0]=1;
					tempRotate[1]=0;	
					tempRotate[2]=0;
					tempRotate[3]=indexRotate;	
				break;
				case 2: 	
					tempRotate[0]=0;
					tempRotate[1]=1;	
					tempRotate[2]=0;
					tempRotate[3]=indexRotate;	
				break;
				case 3: 
					tempRotate[0]=0;
					tempRotate[1]=0;	
					tempRotate[2]=1;
					tempRotate[3]=indexRotate;	
				break;
			}
			itemRotation.setValue(tempRotate);
			itemSelected.setRotation(tempRotate);
			return;
		}
	
		// Rotate
	
		if ((x>20)&&(x<40)&&(y>200)&&(y<220)){
			indexRotate=indexRotate-0.2f;	
			// Mirror of the wrap above for negative angles: -6.2 - 0.2 gives -6.4, which becomes
			// about -0.12.
			if (indexRotate<=-6.28) indexRotate=(float)(indexRotate+6.28);
			
			switch(rotateSelected){
				case 1: 
					tempRotate[0]=1;
					tempRotate[1]=0;	
					tempRotate[2]=0;
					tempRotate[3]=indexRotate;	
				break;
				case 2: 	
					tempRotate[0]=0;
					tempRotate[1]=1;	
					tempRotate[2]=0;
					tempRotate[3]=indexRotate;	
				break;
				case 3: 
					tempRotate[0]=0;
					tempRotate[1]=0;	
					tempRotate[2]=1;
					tempRotate[3]=indexRotate;	
				break;
			}
			itemRotation.setValue(tempRotate);
			itemSelected.setRotation(tempRotate);
			return;
		}
	}

	//------------------------------------------------------------------------
	
	public void mouseReleased(MouseEvent e){
		// Clears the pressed highlight set by any button press.
		pressed=0;
		repaint();
	}

	//------------------------------------------------------------------------
	
	public void mouseClicked(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	//------------------------------------------------------------------------
	
	
	public String vrmlPS(){
	
		// ProximitySensor of size 10000 on each side, centred at the origin.
		String result="\n"+
		"DEF PS ProximitySensor {\n"+
		"                          center 0 0 0\n"+
 		"                          size 10000 10000 10000\n"+
		"                          enabled TRUE}\n";
		return result;	
	}
	
	//------------------------------------------------------------------------
	
 	public void setVRMLPlace(Room room) {
	
		// Counts every item, including "main", so each touch sensor gets a distinct listener name
		// T0, T1 and so on.
		int cont=0;		
		Enumeration enumeration=room.getItems();
	
		while(enumeration.hasMoreElements()){
			Item item=(Item)enumeration.nextElement();
			
			String index=new String(item.getName()+".wrl");
			float[] scale=item.getScale();
			float[] rotation=item.getRotation();
			float[] translation=item.getTranslation();
			String vrml;

			// The item named "main" is drawn from the place-type folder and gets no touch sensor,
			// so it can never be selected.
			if (item.getName().equals("main")){
				vrml="\nTransform{\n"+
	     		"     translation "+translation[0]+" "+translation[1]+" "+translation[2]+"\n"+
	     		"     scale "+scale[0]+" "+scale[1]+" "+scale[2]+"\n"+
    	 		"     rotation "+rotation[0]+" "+rotation[1]+" "+rotation[2]+" "+rotation[3]+"\n"+
			
	     		"        children[\n"+
	     		"                  Inline { url \""+
				getCodeBase().toString()+"resources/things/places/"+placeType+"/"+index+"\"}  ]\n"+
	     		"}\n\n";
    	
	 			addCh.setValue(browser.createVrmlFromString(vrml));
			} else {
	    	
	    		vrml="\nTransform{\n"+
	     		"     translation "+translation[0]+" "+translation[1]+" "+translation[2]+"\n"+
	     		"     scale "+scale[0]+" "+scale[1]+" "+scale[2]+"\n"+
    	 		"     rotation "+rotation[0]+" "+rotation[1]+" "+rotation[2]+" "+rotation[3]+"\n"+
			
	     		"        children[\n"+
    	 		"                  DEF TS1 TouchSensor{}\n"+
	     		"                  Inline {url \""+getCodeBase().toString()+"resources/things/"+index+"\"}  ]\n"+
	     		"}\n"+
	     		"DEF TS2 Script{\n"+
    	 		" eventIn SFBool active\n"+
	     		" eventOut SFBool eOut\n"+
    	 		" url \"javascript: \n"+
	     		" function active(value)\n"+
	     		" { if (eOut == TRUE) eOut=FALSE;\n"+
	     		"     else eOut=TRUE;}\""+
	     		"}\n"+
	     		"ROUTE TS1.isActive TO TS2.active\n"	+	"\n";
    	
				// Each other item gets a TouchSensor whose isActive drives a Script that flips
				// eOut on every event it receives; that flip is what eventPerformed detects.
				lastNode=browser.createVrmlFromString(vrml);
				addCh.setValue(lastNode);
    		
			        String name= new String("T"+cont);
    	
		        // lastNode[1] is the Script, the second top-level node in the string; the ROUTE
		        // statement does not produce a node.
		        EventOut touch=(EventOutSFBool)lastNode[1].getEventOut("eOut");
	            	     
		        VRMLZone vrmlZone=new VRMLZone();
		        vrmlZone.addVRMLEventListener(this,name);
            	    
		        touch.advise(vrmlZone,name);
		        // Registers the eOut event in both lookup tables, which eventPerformed then scans.
		        touchesNodes.put(touch,lastNode);
		        touchesItems.put(touch,item);
			}
			cont++;
		}
	}
        
	 
	public void eventPerformed(){
	    	
	    	EventOutSFBool touch=null;
	    	Node[] nodes=null;
	
		// Takes the first eOut found true; Hashtable keys come back in no set order, so with
		// several true at once, which one is chosen is not fixed.
		Enumeration enumeration=touchesNodes.keys();
		boolean trobat=false;
	
		while((enumeration.hasMoreElements())&&(!trobat)){
	    	    	touch=(EventOutSFBool)enumeration.nextElement();
			if (touch.getValue()){
				nodes=(Node[])touchesNodes.get(touch);
				itemSelected=(Item)touchesItems.get(touch);
				trobat=true;
			}
		}
	
		if (!trobat) return;
		
		// Points the edit buttons at the touched item's Transform and restores its stored
		// position, angle and scale (taken from the z component), so later edits continue from its
		// saved state.
		itemTranslation = (EventInSFVec3f)nodes[0].getEventIn( "translation" );
		itemRotation = (EventInSFRotation)nodes[0].getEventIn( "rotation" );
		itemScale=(EventInSFVec3f)nodes[0].getEventIn( "scale" );	
		lastPos=itemSelected.getTranslation();
		indexRotate=itemSelected.getRotation()[3];
		indexScale=itemSelected.getScale()[2];
	
		// Makes the touched item the one Undo removes.
		lastNode=nodes;
	
		try{
			itemSelectedImage=getImage(new URL (getCodeBase().toString()+"resources/things/"+itemSelected.getName()+".jpg"));
		} catch (Exception cmex){
		}
	
		repaint();
	}

	//------------------------------------------------------------------------

	public void addToVRML(Item item){

		float[] scale=new float[3];
		float[] rotation=new float[4];
				
		// The viewer's current position and orientation come from the ProximitySensor events; only
		// the orientation angle is used and its axis is ignored.
		float[] translation=this.positionChanged.getValue();
		float[] orientation=this.orientationChanged.getValue();

		// place the new item one unit in front of the viewer
		orientation[3]=(float)(orientation[3]+3.1416);
		translation[2]=(float)(translation[2]+Math.cos(orientation[3]));
		translation[0]=(float)(translation[0]+Math.sin(orientation[3]));

		lastPos=translation;	

		String vrml="\nTransform{\n"+
			"     translation "+translation[0]+" "+translation[1]+" "+translation[2]+"\n"+
	     	"        children[\n"+
    	 	"                  DEF TS1 TouchSensor{}\n"+
	     	"                  Inline {url \""+getCodeBase().toString()+"resources/things/"+
			item.getName()+".wrl\"}  ]\n"+
	     	"}\n"+
	     	"DEF TS2 Script{\n"+
    	 	" eventIn SFBool active\n"+
	     	" eventOut SFBool eOut\n"+
    	 	" url \"javascript: \n"+
	     	" function active(value)\n"+
	     	" { if (eOut == TRUE) eOut=FALSE;\n"+
	     	"     else eOut=TRUE;}\""+
	     	"}\n"+
	     	"ROUTE TS1.isActive TO TS2.active\n"	+	"\n";
		
		 // A new item starts at scale 1 and angle 0, which is what addThing and addTool then
		 // record.
		 indexScale=1.0f;
		 indexRotate=0.0f;

		 lastNode=browser.createVrmlFromString(vrml);
		 
		 // The edit event-ins are taken from the new Transform so the buttons act on the new item
		 // straight away.
		 itemTranslation = (EventInSFVec3f)lastNode[0].getEventIn( "translation" );
		 itemRotation = (EventInSFRotation)lastNode[0].getEventIn( "rotation" );
		 itemScale=(EventInSFVec3f)lastNode[0].getEventIn( "scale" );

		 addCh.setValue(lastNode);
    			
		 // The listener name comes from the item's x position, so two items added at the same x
		 // get the same name.
		 String name= new String("T"+translation[0]);
    	
		 EventOut touch=(EventOutSFBool)lastNode[1].getEventOut("eOut");
	            	     
		 VRMLZone vrmlZone=new VRMLZone();
		 vrmlZone.addVRMLEventListener(this,name);
            	    
		 touch.advise(vrmlZone,name);
		 touchesNodes.put(touch,lastNode);
		 touchesItems.put(touch,item);
	}

	//------------------------------------------------------------------------

	public void addThing(Item item){
	
		// Stores the position set by addToVRML, the current rotation and a uniform scale, adds the
		// item to the room, and then resets the rotation and scale state for the next item.
		item.setTranslation(lastPos);
		item.setRotation(tempRotate);
		float[] scale=new float[3];
		scale[0]=indexScale;
		scale[1]=indexScale;
		scale[2]=indexScale;
		item.setScale(scale);
	
		room.addItem(item);
	
		indexRotate=0.0f;
		indexScale=1.0f;
		tempRotate[0]=1;
		tempRotate[1]=0;
		tempRotate[2]=0;
		tempRotate[3]=0;
	}

	//------------------------------------------------------------------------

	public void addTool(Item item){
	
		// Same as addThing, but the item is also given type "tool" and tool id "Model" before it
		// is added to the room.
		item.setTranslation(lastPos);
		item.setRotation(tempRotate);
		float[] scale=new float[3];
		scale[0]=indexScale;
		scale[1]=indexScale;
		scale[2]=indexScale;
		item.setScale(scale);
		item.setType("tool");
		item.setToolId("Model");
	
		room.addItem(item);
	
		indexRotate=0.0f;
		indexScale=1.0f;
		tempRotate[0]=1;
		tempRotate[1]=0;
		tempRotate[2]=0;
		tempRotate[3]=0;
	}

	//------------------------------------------------------------------------

	
	public void destroy() {
		
		((Plugin) browser).destroy();
	}	
	
	//------------------------------------------------------------------------
	//
	//-- private methods
	//
	//------------------------------------------------------------------------

	private void printMsg(String message) {
	
		// Writes to standard error with a fixed prefix so the messages can be found in the
		// console.
		System.err.println("[MOVEBuilder] - " + message);
	}
}
