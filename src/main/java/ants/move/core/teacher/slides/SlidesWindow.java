/*
 * Builds an AWT window for the teacher to pick a slides set and step through its slides.
 * init(Hashtable) reads the source name, the place and the display name, looks up the SlidesModel
 * by that name and collects the place's things of type "slides.v05". It then builds the controls
 * and fills the choice with those things' names in the same order, so a choice index is also a
 * position in slidesThings. The Load button writes the chosen thing id into the model, and the
 * four arrow buttons call the model's first, previous, next and last methods. Closing the window
 * disposes it.
 */
package ants.move.core.teacher.slides;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.slides.SlidesModel;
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
 *
 * This class offers a window to control slides' visualization
 *
 *
 */
public class SlidesWindow extends Windows implements TeacherInterface {

    private Button slidesButton;
    private Button nextButton;
    private Button prevButton;
    private Button startButton;
    private Button endButton;

    private Label FileLabel;
    private Label slidesLabel;

    private Choice slidesChoice;

    /**
     * Key under which the SlidesModel is looked up in the place.
     */
    private String slidesName;
    private String codeBase;

    private SlidesModel internalModel;
    private Place conn;

    private String dispName;
    
    /**
     * Things offered in the choice; item i of slidesChoice is the name of element i here.
     */
    Vector slidesThings = new Vector();

    public void init(Hashtable p) {

        super.setNewWindow("Slides: " + (String)p.get("src"));
        slidesName = (String)p.get("src");
        this.conn = (Place)p.get("place");
        dispName = (String)p.get("dispName");

        // A missing model is only logged; the window is still built, and init() checks for null
        // before reading the current set.
        this.internalModel = (SlidesModel)this.conn.getModel(this.slidesName);
        
        if (this.internalModel == null) {
            System.err.println("EXCEPTION CAPTURING MODEL: SLIDES (from SlidesWindow)");
        }

        this.codeBase = conn.getBaseURL()
            +"worlds/"
            +conn.getWorld()
            +"/"+conn.getPlaceId()+"/";

        this.slidesThings = conn.getThings("slides.v05");

        // The fields set above must be filled before init() runs, because init() reads
        // slidesThings and internalModel.
        init();

        start();

    }

    /**
     * Lays the window out with the inherited gbLayout, gc and window: row 0 holds the label, row 1
     * the choice and Load button, and row 2 the control panel spanning three columns.
     */
    public void init() {
        Font f = new Font("Helvetica", Font.BOLD, 14);

        gbLayout = new GridBagLayout();
        gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        window.setSize(210,175);
        window.setLocation(190,0);
        window.setResizable(false);
        window.setLayout(gbLayout);

        gc.gridy = 0; gc.gridx = 0; gc.gridwidth = 1; gc.gridheight = 1;
        gbLayout.setConstraints(slidesLabel = new Label("Slides Sets:"),gc);
        window.add(slidesLabel);

        gc.gridy = 1; gc.gridx = 0; gc.gridwidth = 1; gc.gridheight = 1;
        // Constraints are set now, but the choice is added to the window only after it is filled.
        gbLayout.setConstraints(slidesChoice = new Choice(),gc);

        gc.gridy = 1; gc.gridx = 1; gc.gridwidth = 1; gc.gridheight = 1;
        gbLayout.setConstraints(slidesButton = new Button("Load"),gc);
        window.add(slidesButton);

        Panel controlPanel = new Panel();
        // A null layout makes setBounds absolute: four 40-pixel buttons at x 0, 40, 80 and 120 on
        // the top row, with the set label 25 pixels below.
        controlPanel.setLayout(null);
        controlPanel.setSize(185, 50);
        startButton = new Button("<<");
        controlPanel.add(startButton);
        startButton.setBounds(0,0,40,24);
        prevButton = new Button("<");
        controlPanel.add(prevButton);
        prevButton.setBounds(40,0,40,24);
        nextButton = new Button(">");
        controlPanel.add(nextButton);
        nextButton.setBounds(80,0,40,24);
        endButton = new Button(">>");
        controlPanel.add(endButton);
        endButton.setBounds(120,0,40,24);

        FileLabel = new Label("Current Set: None");
        controlPanel.add(FileLabel);
        FileLabel.setBounds(0,25,144,24);


        gc.gridy = 2; gc.gridx = 0; gc.gridwidth = 3; gc.gridheight = 1;
        gbLayout.setConstraints(controlPanel, gc);
        window.add(controlPanel);

        try {
            // Keeps the choice order equal to slidesThings order, which lockThing depends on. If
            // an exception occurs mid-loop, the choice stays partly filled.
            Enumeration slidesEnum = slidesThings.elements();
            while (slidesEnum.hasMoreElements()) {
                Thing slThing = (Thing)slidesEnum.nextElement();
                slidesChoice.addItem(slThing.getName());
            }
        } catch (Exception teg2) {
            System.err.println("EXCEPTION: Adding things of type Slides to choice");
            teg2.printStackTrace();
        }

        window.add(slidesChoice);

        slidesButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {slidesButton_actionPerformed(e);}});

        startButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {startButton_actionPerformed(e);}});

        prevButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {prevButton_actionPerformed(e);}});

        nextButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {nextButton_actionPerformed(e);}});

        endButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {endButton_actionPerformed(e);}});

        window.addWindowListener(new java.awt.event.WindowListener() {
                public void windowClosing(WindowEvent e) {windowSlide_actionPerformed(e);}
                public void windowDeactivated(WindowEvent e) {}
                public void windowActivated(WindowEvent e) {}
                public void windowClosed(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}
                public void windowIconified(WindowEvent e) {}
                public void windowOpened(WindowEvent e) {}
                });

        // Shows a set already chosen in the shared model, using the model's loaded Thing name when
        // it exists, and enables the controls.
        String slidesThingId = internalModel == null ? null : internalModel.getSlidesThingId();
        if (slidesThingId != null && !slidesThingId.equals("----")) {
            Thing t = internalModel.getSlidesThing();
            if (t!=null) {
                FileLabel.setText("Current Set: "+t.getName());
            }
            setButtonStatus(true);
        }

        System.err.println("[MOVE] - Slides control window initialized.");
        
    }

    /**
     * Choice.getSelectedIndex() returns -1 when nothing is selected, so nothing changes then.
     * Otherwise the thing id goes into the model's "slidesKey", which makes the model reload its
     * pictures.
     */
    public void lockThing(int i) {
        if (i != -1) {
            Thing t = (Thing)slidesThings.elementAt(i);
            internalModel.setSlidesThing(t.getThingId());
            setButtonStatus(true);
        }
    }

    /**
     * All six controls are switched together.
     */
    private void setButtonStatus(boolean s) {
        endButton.setEnabled(s);
        nextButton.setEnabled(s);
        prevButton.setEnabled(s);
        startButton.setEnabled(s);
        slidesChoice.setEnabled(s);
        slidesButton.setEnabled(s);
    }
    
    public void start() {
    }

    /**
     * Returns the id of the first thing whose name matches ignoring case, or null if none match.
     */
    public String getThingId(String name) {
        Enumeration enu = slidesThings.elements();
        while (enu.hasMoreElements()) {
            Thing t = (Thing)enu.nextElement();
            if (t.getName().equalsIgnoreCase(name)) {
                return t.getThingId();
            }
        }
        return null;
    }

    public void slideChange(String fileName) {
    }

    /**
     * Only updates the label; the model is not changed.
     */
    public void setSlidesThing(Thing t) {
        FileLabel.setText("Current Set: "+t.getName());
    }

    /**
     * The label is taken from the selected item, not from the model.
     */
    public void slidesButton_actionPerformed(ActionEvent e) {
        lockThing(slidesChoice.getSelectedIndex());
        FileLabel.setText("Current Set: "+slidesChoice.getSelectedItem());
    }

    /**
     * The model clamps the index and broadcasts the change itself, so the window keeps no slide
     * state.
     */
    public void startButton_actionPerformed(ActionEvent e) {
        internalModel.firstPicture();
    }

    public void prevButton_actionPerformed(ActionEvent e) {
        internalModel.prevPicture();

    }

    public void nextButton_actionPerformed(ActionEvent e) {
        internalModel.nextPicture();
    }

    public void endButton_actionPerformed(ActionEvent e) {
        internalModel.lastPicture();
    }

    public String getType() {
        return "Slides";
    }

    public String getName() {
        return dispName;
    }

    /**
     * Only the window is disposed; the model and its listeners are left as they are.
     */
    public void windowSlide_actionPerformed(WindowEvent e) {
        window.dispose();
    }
}
