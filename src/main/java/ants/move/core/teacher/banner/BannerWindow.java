package ants.move.core.teacher.banner;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.banner.BannerModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

  /**
 * Title:         ANTS II: The MOVE Tool
 * @see TeacherUI
 * Description: Teacher Window interface for the Banner Model.  Allows for the selection of a new thing to be associated with an instance
 * of the model in the MOVE world.   
 * 
 */
public class BannerWindow extends Windows implements TeacherInterface{

  private Button bannerButton;
  private Label  FileLabel,
                 bannerLabel;
  private Choice bannerChoice;
  private String bannerName;
  private String codeBase;
  private BannerModel internalModel;
  private Place conn;
  private String dispName;

  Vector bannerThings=new Vector();

////////////////////////////////////////////////////////////////////////////
//  PUBLIC FUNCTIONS
////////////////////////////////////////////////////////////////////////////

///////////
/////  PUBLIC INIT FUNCTION
///////////

/**
 * Initializes the instance, retrieving the appropriate Model.  It also calls the init() function, which is used to position and add interface components.
 * @see BannerModel
 * @see BannerWindow.init
 * @param h The Hastable containing <src>,<place>,<dispName>
 */
  public void init(Hashtable h){
    super.setNewWindow("banner: "+(String)h.get("src"));
    // src is both the model's key in the place and part of the window title.
    bannerName = (String)h.get("src");
    conn=(Place) h.get("place");
    dispName=(String)h.get("dispName");

    internalModel=(BannerModel)conn.getModel(bannerName);

    if(internalModel==null)
    {
      System.err.println("EXCEPTION CAPTURING MODEL: banner (from bannerWindow)");
    }

    codeBase = conn.getBaseURL()+"worlds/"+conn.getWorld()+"/"+conn.getPlaceId()+"/";
    // Only things of type "banner.v01" are offered; the choice is filled in this vector's order,
    // so lockThing can map a choice index straight back to it.
    bannerThings=conn.getThings("banner.v01");


    init();
    start();
  }

///////////
////   PUBLIC INIT FUNCTION
///////////

/**
 * The init() method sets the window size, and sets location.  It adds all relevant components and the appropriately formated to yield the desired result.
 *
 */

  public void init(){
    Font f = new Font("Helvetica", Font.BOLD, 14);

    super.gbLayout = new GridBagLayout();
    super.gc = new GridBagConstraints();

    super.gc.fill = GridBagConstraints.HORIZONTAL;

    super.window.setSize(210, 175);
    super.window.setLocation(190,0);
    super.window.setResizable(false);
    super.window.setLayout(super.gbLayout);

    super.gc.gridy = 0;
    super.gc.gridx = 0;
    super.gc.gridwidth = 1;
    super.gc.gridheight = 1;
    super.gbLayout.setConstraints(bannerLabel = new Label("banner:"), super.gc);
    super.window.add(bannerLabel);

    super.gc.gridy = 1;
    super.gc.gridx = 0;
    super.gc.gridwidth = 1;
    super.gc.gridheight = 1;
    // The choice gets its constraints here but is added to the window only after it has been
    // filled.
    super.gbLayout.setConstraints(bannerChoice = new Choice(), super.gc);
    super.gc.gridy = 1;
    super.gc.gridx = 1;
    super.gc.gridwidth = 1;
    super.gc.gridheight = 1;
    super.gbLayout.setConstraints(bannerButton = new Button("Load"), super.gc);

    super.window.add(bannerButton);

    Panel rec = new Panel();
    // Null layout so the setBounds of FileLabel is honored inside the fixed 185x50 panel.
    rec.setLayout(null);
    rec.setSize(185,50);

    FileLabel = new Label("Current: < none >");
    FileLabel.setBounds(0,25,144,24);

    rec.add(FileLabel);

    super.gc.gridy = 2;
    super.gc.gridx = 0;
    // Spans three columns so the label row runs under both the choice and the button.
    super.gc.gridwidth = 3;
    super.gc.gridheight = 1;
    super.gbLayout.setConstraints(rec, super.gc);
    super.window.add(rec);

    try{
      Enumeration e=bannerThings.elements();
      while(e.hasMoreElements())
      {
        Thing t=(Thing)e.nextElement();
        bannerChoice.addItem(t.getName());
      }
      // With no banner things, or no model, the Load button is disabled, so lockThing is never
      // called with the -1 index of an empty Choice or without a model.
      if(bannerChoice.countItems()==0 || internalModel==null)
      {
        bannerButton.setEnabled(false);
      }
    }
    catch(Exception ec)
    {
      System.err.println("EXCEPTION: Adding things of type banner to choice");
      ec.printStackTrace();
    }//end catch

    super.window.add(bannerChoice);

    bannerButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        bannerButton_actionPerformed(e);
      }
    });

    // Only windowClosing acts, disposing the window; the other events are ignored.
    super.window.addWindowListener(new java.awt.event.WindowListener() {
      public void windowClosing(WindowEvent e)      {
        windowSlide_actionPerformed(e);
      }

      public void windowDeactivated(WindowEvent e) {
      }

      public void windowActivated(WindowEvent e) {
      }

      public void windowClosed(WindowEvent e) {
      }

      public void windowDeiconified(WindowEvent e) {
      }

      public void windowIconified(WindowEvent e) {
      }

      public void windowOpened(WindowEvent e) {
      }
    });

    // The current name is shown only when a key is set, is not "----" and the model has already
    // loaded that thing.
    String bannerThingId = (internalModel==null) ? null : internalModel.getBannerThingId();
    if(bannerThingId!=null)
    {
      if(!bannerThingId.equals("----"))
      {
         Thing actual=internalModel.getBannerThing();
         if(actual!=null)
         {
           FileLabel.setText("Current: < "+actual.getName()+" >");
         }
      }
    }

    System.err.println("[MOVE] - Banner control window initialized.");

  }//end init()

///////////
//// lockThing called when a thing has been chosen.
///////////

  public void lockThing(int index)
  {
    // index must be a valid position in bannerThings. setBannerThing sets bannerKey, which makes
    // the model reload through its property listener.
    Thing t=(Thing)bannerThings.elementAt(index);
    internalModel.setBannerThing(t.getThingId());
  }
//////
//// Keeps the window hidden until it is shown.
//////
  public void start(){
       // The window stays hidden until the caller calls showWin.
       super.hideWin();
  }


/////// getThingId
/**
 * Retrieves a string Id of a thing given the name of the thing interested in.
 * @see Thing.getThingId
 * @param name The name of the Thing of which the Id will be retrieved.
 * @return Id The String Id of the Thing with name as its name, or null if the name cannot be found in the vector.
 */
  public String getThingId(String name)
  {
    Enumeration e=bannerThings.elements();
    while(e.hasMoreElements())
    {
      Thing t=(Thing)e.nextElement();
      // Match ignores case and the first matching thing wins.
      if(t.getName().equalsIgnoreCase(name))
        return t.getThingId();
    }
    return null;
  }

///////////////////
////PUBLIC FUNCTIONS IMPLEMENTED FROM TeacherInterface
///////////////////////////////////////////////////////////

/**
 * Called if a change in the image to a preview is made.
 * @param image The image that has changed to now be the current image.
 */
  public void imageChange(String image) {
  }

///////////////////
////PUBLIC FUNCTIONS CATCHING EVENTS FROM AWT COMPONENTS. ///////////
////
///////////////////
 /**
  * Associates the selected banner thing with the model when the user clicks on Load button.
  * @param e passed by the event.
  */

  public void bannerButton_actionPerformed(ActionEvent e)
  {
    lockThing(bannerChoice.getSelectedIndex());
    // The label shows the chosen name whether or not the model managed to load it.
    FileLabel.setText("Current: < "+bannerChoice.getSelectedItem()+" >");
  }

  /**
   * Used to retrieve the type of Model that this window handles.
   * @return The string representation of the model's type.
   */

  public String getType(){
     return("BANNER");
  }


  /**
   * Retrieves the display name of this window.
   * @return The display name passed on init.
   */

  public String getName()
  {
    return dispName;
  }

  /**
   * Called if a closing window request is filed.
   * @param e passed by the event.
   */
  public void windowSlide_actionPerformed(WindowEvent e) {
     super.window.dispose();
  }


  } // end BannerWindow class
