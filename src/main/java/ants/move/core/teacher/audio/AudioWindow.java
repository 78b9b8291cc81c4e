/*
 * Provides an AWT control window for one audio model in a place. init(Hashtable) looks up the
 * model named by src and the place's audio.v01 things, builds the window and leaves it hidden
 * until the caller shows it. The choice lists those things in the same order as audioThings, so a
 * selected index maps straight back to its Thing. Load writes the chosen thing id to the model and
 * refreshes the Current label. Play and Stop only set the model's playing flag, so actual playback
 * happens in the views that listen to that model.
 */
package ants.move.core.teacher.audio;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.audio.AudioModel;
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

public class AudioWindow extends Windows implements TeacherInterface {
    
    /** Creates a new instance of AudioWindow */
    public AudioWindow() {
    }
    
    private boolean URLentered = false;
    private boolean playing = false;
    private Label audioLabel, FileLabel;
    private Choice audioChoice;
    private Place conn;
    private Vector audioThings = new Vector();
    private AudioModel internalModel;
    private Button loadButton;
    private Button playButton;
    private Button stopButton;
    private String audioName, codeBase, dispName;
    
    public void init(Hashtable props) {
        super.setNewWindow("Audio: "+(String)props.get("src"));
        // src serves both as the window title and as the name of the model to control.
        audioName = (String)props.get("src");
        conn=(Place)props.get("place");
        dispName=(String)props.get("dispName");
        
        internalModel=(AudioModel)conn.getModel(audioName);
        // Fetched before init() because both the choice and the load handler index into this
        // vector.
        audioThings = conn.getThings("audio.v01"); 
        // init builds the components and start hides the window; the caller is expected to call
        // showWin afterwards.
        init();
        start();
    }
    
    public void init(){
        Font labelFont = new Font("Helvetica",Font.BOLD,14);
        /*defino el manejador de layouts*/
        super.gbLayout = new GridBagLayout();
        super.gc=new GridBagConstraints();
        super.gc.fill=GridBagConstraints.HORIZONTAL;    
        super.window.setSize(200,175);
        super.window.setLocation(400,400);  
        super.window.setResizable(false);
        super.window.setLayout(gbLayout);
        
        super.gc.gridy=0;
        super.gc.gridx=0;
        super.gc.gridwidth=1;
        super.gc.gridheight=1;        
        audioLabel= new Label("Audio Name:");
        // setConstraints stores a copy of gc, so mutating the shared gc for the next component
        // leaves this placement unchanged.
        super.gbLayout.setConstraints(audioLabel,super.gc);
        window.add(audioLabel);
        
        super.gc.gridy=1;
        super.gc.gridx=0;
        super.gc.gridwidth=4;
        super.gc.gridheight=1;
        audioChoice=new Choice();
        // The choice is added to the window only after it is filled, but its row comes from these
        // constraints, not from the order of adds.
        super.gbLayout.setConstraints(audioChoice,super.gc);
        
        Panel buttonpanel = new Panel(); 
        // With a null layout the buttons sit at fixed bounds: Stop, Play and Load run left to
        // right at x 10, 50 and 90, each 40 wide, with the label on a second row at y 25.
        buttonpanel.setLayout(null); 
        buttonpanel.setSize(145, 50); 
        
        loadButton = new Button("Load");
        loadButton.setBounds(90, 0, 40, 24); 
        buttonpanel.add(loadButton);
        
        playButton = new Button("Play");
        playButton.setBounds(50, 0, 40, 24); 
        buttonpanel.add(playButton);
        
        stopButton = new Button("Stop");
        stopButton.setBounds(10, 0, 40, 24); 
        buttonpanel.add(stopButton);
        
        
        FileLabel=new Label("Current: < none > ");
        FileLabel.setBounds(0, 25, 144, 24); 
        buttonpanel.add(FileLabel);
        
        super.gc.gridy=2;
        super.gc.gridx=0;
        super.gc.gridwidth=3;
        super.gc.gridheight=1;
        super.gbLayout.setConstraints(buttonpanel,super.gc);
        window.add(buttonpanel);
        
        try {
            Enumeration e=audioThings.elements();
            while(e.hasMoreElements()){
                Thing t=(Thing)e.nextElement();
                // Items are added in audioThings order; the load handler depends on this to map an
                // index to a Thing.
                audioChoice.addItem(t.getName());
            }
            // With no audio things in the place, all three buttons stay disabled, so the handlers
            // cannot run against an empty choice.
            if(audioChoice.countItems() == 0){
                loadButton.setEnabled(false);
                stopButton.setEnabled(false);
                playButton.setEnabled(false);
            }
        }
        catch(Exception e) {
            System.err.println("EXCEPTION: Adding things of type Audio to choice");
            e.printStackTrace();
        }
        
        window.add(audioChoice);
        loadButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                loadButton_actionPerformed(evt);
            }
        }) ;
        
        playButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                playButton_actionPerformed(evt);
            }
        }) ;
        
        stopButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                stopButton_actionPerformed(evt);
            }
        }) ;
        
        
        // Only closing is handled, and it disposes the window rather than hiding it.
        super.window.addWindowListener(new WindowListener(){
                public void windowClosing(WindowEvent evt) {    
                    windowSlide_actionPerformed(evt);   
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
        
        //initialize content
        String audioThingId=internalModel.getAudioThingId();
        // Restores the display from the model. When a thing is already chosen, its name is shown
        // if the model loaded it, and the buttons are enabled either way.
        if(audioThingId != null && !audioThingId.equals("----")){
            Thing t = internalModel.getAudioThing();
            if(t != null){
                FileLabel.setText("Current: < "+ t.getName()+" >");
            }
            setButtonStatus(true);
        }
        System.err.println("[MOVE] - Audio control window initialized.");
    }
    
    public void start(){
        // Leaves the window hidden; showing it is up to the caller.
        super.hideWin();
    }
    
    private void setButtonStatus(boolean status){
        loadButton.setEnabled(status);
        playButton.setEnabled(status);
        stopButton.setEnabled(status);
    }
    
    /**
     * Searches audioThings linearly by thing id. When the id is absent it logs and returns null,
     * which the label then prints as "null".
     */
    private String getAudioThingName(String id){
        Enumeration e=audioThings.elements();
        while(e.hasMoreElements()){
            Thing t=(Thing)e.nextElement();
            String thId=t.getThingId();
            if(thId.equals(id)){
                return t.getName();
            }
        }
        System.err.println("Thing with ID = "+id+" not found in this place!");
        return null;
    }
    
    
    public void loadButton_actionPerformed(ActionEvent evt){
        if(audioChoice.getItemCount() != 0){
            // Index-based lookup relies on the choice having been filled from audioThings in the
            // same order.
            Thing t = (Thing)audioThings.elementAt(audioChoice.getSelectedIndex());
            internalModel.setAudioThing(t.getThingId());
            // The label reads the id back from the model rather than from t, so it reflects what
            // the model actually stored.
            loadAudio();
        }
    }
    
    public void playButton_actionPerformed(ActionEvent evt) {
        // Only sets the model's playing property; starting and stopping sound is done by the
        // model's listeners.
        internalModel.controlAudio(true);
    }
    
    public void stopButton_actionPerformed(ActionEvent evt) {
        internalModel.controlAudio(false);
    }
    
    public void loadAudio() {
        // For a thing named Bell, the label reads "Current: < Bell >".
        FileLabel.setText("Current: < "+getAudioThingName(internalModel.getAudioThingId())+" >");
    } 
    
    public String getType(){
        return "Audio";
    }
    
    public String getName(){
        return dispName;
    }
    
    public void windowSlide_actionPerformed(WindowEvent evt){
        // Closing disposes this window; the view creates a fresh AudioWindow on each later
        // request.
        super.window.dispose();
    }
    
}
