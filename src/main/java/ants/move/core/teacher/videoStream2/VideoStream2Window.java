/*
 * Teacher-side AWT window for choosing which videoStream.v02 thing the video stream model shows.
 * init(Hashtable) looks up the model named by src in the place and collects the place's
 * videoStream.v02 things. It then builds a label, a choice holding NONE followed by each thing's
 * name in list order, and a Load button. Pressing Load maps the selected index back into that same
 * thing list and writes the chosen id, or "----" for NONE, into the model. Closing the window
 * disposes it.
 */
package ants.move.core.teacher.videoStream2;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.videoStream2.VideoStream2Model;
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

public class VideoStream2Window extends Windows implements TeacherInterface {
		
    //Controles para la ventana
    private Button vsButton;
    private Label vsLabel;
    private Choice vsChoice;
    private String vsName;
    private String codeBase;
    //referencia al videoStream
    private  VideoStream2Model internalModel;
    private Place conn;
    private String dispName;
    /**
     * Things of type videoStream.v02 in the place; their order must match the choice entries after
     * NONE, because lockThing indexes into this vector.
     */
    Vector vsThings = new Vector();

    //funcion que inicializa la ventana
    public void init(Hashtable params){
        super.setNewWindow("VideoStrea2: "+(String) params.get("src"));
        vsName = (String)params.get("src");
        conn = (Place)params.get("place");
        dispName = (String) params.get("dispName");
        // The model is found by the same src name the view used, so the window and the view work
        // on one model instance.
        internalModel = (VideoStream2Model)conn.getModel(vsName);
        // This only logs; Load then does nothing.
        if(internalModel==null)
            System.err.println("EXCEPTION CAPTURING MODEL: VIDEOSTREAM2 (from VideoStream2Window)");
        codeBase =conn.getBaseURL()+"worlds/"+
            conn.getWorld()+"/"+conn.getPlaceId()+"/";

        vsThings = conn.getThings("videoStream.v02");
        // The no-argument init builds the controls and relies on vsThings already being set here
        // to fill the choice.
        init();
        start();
    }

    public void init(){
        Font fontTitle = new java.awt.Font("Helvetica", 1, 14);

        super.gbLayout = new GridBagLayout();
        super.gc = new GridBagConstraints();
        // gc is reused for every control; GridBagLayout.setConstraints stores a copy, so later
        // changes to gc do not move controls already placed.
        super.gc.fill = GridBagConstraints.HORIZONTAL;

        super.window.setSize(210,175);
        super.window.setLocation(190,0);
        super.window.setResizable(false);
        super.window.setLayout(super.gbLayout);

        // The label sits in column 0, row 0; the choice and the Load button share row 1, in
        // columns 0 and 1.
        super.gc.gridy = 0;
        super.gc.gridx = 0;
        super.gc.gridwidth = 1;
        super.gc.gridheight = 1;
        vsLabel = new Label("Video Streams:");
        super.gbLayout.setConstraints(vsLabel,super.gc);
        super.window.add(vsLabel);

        super.gc.gridy = 1;
        super.gc.gridx = 0;
        super.gc.gridwidth = 1;
        super.gc.gridheight = 1;
        vsChoice = new Choice();
        super.gbLayout.setConstraints(vsChoice,super.gc);
        super.gc.gridy = 1;
        super.gc.gridx = 1;
        super.gc.gridwidth = 1;
        super.gc.gridheight = 1;
        vsButton = new Button("Load");
        super.gbLayout.setConstraints(vsButton,super.gc);
        super.window.add(vsButton);	

        //se llenan los videoStreams actuales de la escena
        try {
            Enumeration ths = vsThings.elements();
            Thing thing;
            // NONE takes index 0, so the thing at position k in vsThings appears at choice index
            // k+1.
            vsChoice.addItem("NONE");
            while(ths.hasMoreElements()) {
                thing  = (Thing)ths.nextElement();
                vsChoice.addItem(thing.getName());
            }
        }
        catch(Exception ex) {
            System.err.println("EXCEPTION: Adding things of type VideoStream2 to choice");
            ex.printStackTrace();
        }
        // The choice is added after the try block, so it still appears, with whatever entries were
        // added, if listing the things throws.
        super.window.add(vsChoice);

        vsButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    vsButton_actionPerformed(evt);
                }
            });

        super.window.addWindowListener(new WindowListener() {
                public void windowDeactivated(WindowEvent evt) {}
		public void windowActivated(WindowEvent evt) {}
		public void windowDeiconified(WindowEvent evt) {}
		public void windowIconified(WindowEvent evt) {}
		public void windowClosed(WindowEvent evt) {}
		public void windowOpened(WindowEvent evt) {}
                public void windowClosing(WindowEvent evt){
                    windowSlide_actionPerformed(evt);
                }
            });

        System.err.println("[MOVE] - VideoStream2 control window initialized.");
    }

    public void lockThing(int index) {
        int option = index;
        // Example: selecting the third entry gives index 2, which picks vsThings element 1. Index
        // 0 writes the no-stream marker, and a negative index (nothing selected) does nothing.
        if (option > 0) {
            Thing vs = (Thing)vsThings.elementAt(option-1);
            internalModel.setVideoStream(vs.getThingId());
            // Keeps both controls enabled after a real selection; the NONE branch leaves them
            // unchanged.
            setButtonStatus(true);
        }
        else if(option==0)
            internalModel.setVideoStream("----");
    }

    private void setButtonStatus(boolean status) {
        //se cambia el status de los botones
        this.vsChoice.setEnabled(status);
        this.vsButton.setEnabled(status);
    }

    public void start(){
    }

    public String getThingId(String name) {
        //obtiene el Id del thing que coincide con el nombre dado
        Enumeration ths = vsThings.elements();
        Thing thing;
        while(ths.hasMoreElements()) {
            thing = (Thing)ths.nextElement();
            // The match ignores case; the first matching thing wins, and null is returned when
            // none match.
            if (thing.getName().equalsIgnoreCase(name))
                return thing.getThingId();
        } return null;
    }

    public void slideChange(String URLSlide){
    }

    public void vsButton_actionPerformed(ActionEvent ae){
        //asigna el videoStream seleccionado al model
        if (internalModel != null)
            this.lockThing(vsChoice.getSelectedIndex());
    }

    public String getType(){ return "VideoStream2"; }

    //retorna el nombre a mostrar
    public String getName(){ return dispName;}

    public void windowSlide_actionPerformed(WindowEvent we){
        // Closing only disposes the window; the model keeps whatever stream was last loaded.
        super.window.dispose();
    }

}
