/*
 * Builds an AWT control window where a teacher picks one of the place's "votation.v01" things and
 * loads it into the voter model. init(Hashtable) reads the "src", "place" and "dispName" entries,
 * looks up the VoterModel by name and fetches the votation things, then builds the layout and
 * hides the window. Choice items are added in the same order as voterThings, so a selected index
 * maps straight to a thing. The Load button passes that index to lockThing, which writes the thing
 * id into the model's "voterThing" property.
 */
package ants.move.core.teacher.voter;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.voter.VoterModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * VoterWindow implements TeacherInterface for the Voter Model and Thing.
 *
 */
public class VoterWindow
    extends Windows
    implements TeacherInterface {

  private Button voterButton;
  private Label voterLabel;
  private Choice voterChoice;
  private String voterName;
  private VoterModel internalModel;
  private Place conn;
  private String dispName;

  Vector voterThings=new Vector();

  public VoterWindow () {

  }

  public void init(Hashtable par) {
    super.setNewWindow("Voter: "+((String)par.get("src")));
    voterName = (String)par.get("src");
    conn = (Place)par.get("place");
    dispName = (String) par.get("dispName");
    // A missing model is only logged here; the Load handler later checks for null before using it.
    internalModel=(VoterModel)conn.getModel(voterName);
    if (internalModel==null)
      {
	System.err.println("EXCEPTION CAPTURING MODEL: VOTER (from VoterWindow)");
      }
    // The order of this Vector fixes the index of each item in voterChoice.
    voterThings=conn.getThings("votation.v01");
    init();
    start();
  }

  public void init() {

    Font f = new Font("Helvetica", Font.BOLD, 14);

    //
    // Window Layout Manager and Options
    //

    super.gbLayout = new GridBagLayout();
    super.gc = new GridBagConstraints();

    super.gc.fill = GridBagConstraints.HORIZONTAL;

    super.window.setSize(360, 175);
    super.window.setLocation(190, 0);
    super.window.setResizable(false);

    //
    // Window: Voter
    //

    // Layouting

    window.setLayout(super.gbLayout);

    // The grid puts the label in row 0 and the choice in row 1 across columns 0-4, with the Load
    // button in column 6 of that row.
    gc.gridy = 1;
    gc.gridx = 6;
    gc.gridwidth = 1;
    gc.gridheight = 1;

    gbLayout.setConstraints(voterButton=new Button("Load"), gc);
    window.add(voterButton);

    gc.gridy = 0;
    gc.gridx = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;

    gbLayout.setConstraints(voterLabel=new Label("Choose a votation:"), gc);

    window.add(voterLabel);

    gc.gridy = 1;
    gc.gridx = 0;
    gc.gridwidth = 5;
    gc.gridheight = 1;

    gbLayout.setConstraints(voterChoice=new Choice(), gc);

    try {
      // If something other than a null description fails, the outer catch stops the loop, so the
      // Choice can hold fewer items than voterThings.
      Enumeration enu= voterThings.elements();
      while (enu.hasMoreElements()) {
        Thing ts=(Thing)enu.nextElement();
        try {
          voterChoice.addItem(ts.getDescription());
        } catch (NullPointerException e) {
          // Keep the Choice aligned with voterThings by adding an unnamed item.
          voterChoice.addItem("");
          System.err.println("Thing added to Voter choice without a description. Maybe it was deleted ?");
        }
      }
    } catch (Exception e) {
      System.err.println("EXCEPTION: Adding things of type Voter to choice");
      e.printStackTrace();
    }

    window.add(voterChoice);
    System.err.println("[MOVE] - Voter control window initialized.");

    this.voterButton.addActionListener(
      new java.awt.event.ActionListener() {

        public void actionPerformed(ActionEvent e) {

          voterButton_actionPerformed(e);

                        }

      }
    );

    window.addWindowListener(new WindowListener() {

      public void windowClosing(WindowEvent e) {
        windowVoter_actionPerformed(e);

      }

      public void windowDeactivated(WindowEvent e) {}

      public void windowActivated(WindowEvent e) {}

      public void windowClosed(WindowEvent e) {}

      public void windowDeiconified(WindowEvent e) {}

      public void windowIconified(WindowEvent e) {}

      public void windowOpened(WindowEvent e) {}

    });

  }

  public void start() {

    // The window starts hidden and must be shown from outside this class.
    hideWin();
  }

  public void lockThing(int which) {
    // The index must be valid for voterThings; for example, picking the second item gives index 1
    // and loads voterThings.elementAt(1). In VoterModel, the property change destroys any previous
    // VoterThing, loads the new one and hands it to each listener.
    Thing ts=(Thing)voterThings.elementAt(which);
    internalModel.setVoterThing(ts.getThingId());
  }

  public void voterButton_actionPerformed(ActionEvent e) {
    // getSelectedIndex returns -1 when the Choice has no items.
    int selected = voterChoice.getSelectedIndex();
    // Nothing to load when the choice is empty or no model was found
    if (selected < 0 || internalModel == null) {
      return;
    }
    lockThing(selected);
  }

  public String getType() { return "Voter"; }

  public String getName() { return dispName; }

  /**
   * Closing only disposes the window and leaves the model and its listeners as they are.
   */
  public void windowVoter_actionPerformed(WindowEvent e) { window.dispose(); }


}
