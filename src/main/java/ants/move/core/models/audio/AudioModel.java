/*
 * Holds an audio thing's state as properties and passes changes on to registered AudioListener
 * views. The setters only write the audioThing and playing properties. init registers the model as
 * its own property listener, and propertyChange turns those writes into listener calls. A new
 * audioThing reloads the referenced thing and its fileName track, while playing switches every
 * listener between playAudio with that track and stopAudio. The string "----" marks that no audio
 * is selected, which clears both the track and the thing.
 */
package ants.move.core.models.audio;

import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Vector;

public class AudioModel extends Thing implements PropertyChangeListener {

    /**
     * Registered views, called in insertion order; a listener added twice is called twice.
     */
    private Vector listeners = new Vector();
    private String thingKey = null;
    private String track = "";
    private Thing thing;

    public void init(){
        try{
            this.addPropertyChangeListener(this);
            String id = "";
            id = this.getProperty("audioThing");
            // If getProperty returns null, equalsIgnoreCase throws and the catch below runs, so no
            // listener is notified.
            if(!id.equalsIgnoreCase("----")){
                loadAudio(id);
                for(int i=0; i<listeners.size(); i++){
                    ((AudioListener)listeners.elementAt(i)).loadAudio();
                }
            }
            System.err.println("[MOVE] - Audio model initialized.");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addAudioListener(AudioListener listener){
        listeners.addElement(listener);
    }

    public void removeAudioListener(AudioListener listener){
        listeners.removeElement(listener);
    }

    public void setAudioThing(String audioName){
        try{
            this.setProperty("audioThing", audioName);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getAudioThingId(){
        try{
            return this.getProperty("audioThing");
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public Thing getAudioThing(){
        return thing;
    }

    public void controlAudio(boolean play){
        try{
            if (play){
                this.setProperty("playing", "true");
            }
            else if(this.getProperty("playing").equals("true")){
                this.setProperty("playing", "false");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String isPlaying(){
        try{
            return this.getProperty("playing");
        }
        catch(Exception e1){
            System.err.println("Exception capturing property \"playing\" from ThingTool");
            return null;
        }
    }

    public void loadAudio(String id){
        try {
            if (id.equalsIgnoreCase("----")) {
                track = "";
                thing = null;
            }
            else{
                // Builds a fresh Thing for the id in this model's place and reads its fileName
                // property as the track to play.
                ANTSContext c = new ANTSContext(super.getPlace(), id); 
                thing = new ants.core.Thing();
                thing.init(c,super.getThingGateway());
                track = thing.getProperty("fileName");
            }

        }
        catch (Exception e) {
            // Any failure resets both fields, so getAudioTrack returns "" and getAudioThing
            // returns null.
            track = "";
            thing = null;
            System.err.println("[MOVE] - Error Loading VideoStream2");
            e.printStackTrace();
        }
    }
    
    public String getAudioTrack(){
        return track;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropName();
        if(name.equals("audioThing")){
            // Reloads before notifying, so listeners that read getAudioTrack in loadAudio see the
            // new track.
            loadAudio(e.getPropValue());
            for (int i=0; i<listeners.size(); i++){
                ((AudioListener)listeners.elementAt(i)).loadAudio();
            }
        }
        else if(name.equals("playing")){
            if (e.getPropValue().equals("true")){
                for (int i=0; i<listeners.size(); i++){
                    // The catch is per listener, so one failing view does not stop playback on the
                    // others.
                    try {
                        ((AudioListener)listeners.elementAt(i)).playAudio(getAudioTrack());
                    } catch (Exception e1) { e1.printStackTrace();}
                }
            }
            else{
                for (int i=0; i<listeners.size(); i++){
                    ((AudioListener)listeners.elementAt(i)).stopAudio();
                }
            }
        }
    }

    public String getType() {
        return "AUDIO";
    }
    
    /**
     * Listeners are told to destroy before the thing itself is destroyed.
     */
    public void destroy(){
        //destroy the audio listeners
        for(int i=0; i <listeners.size(); i++){
            ((AudioListener)listeners.elementAt(i)).destroy();
        }
        
        super.destroy();
    }


}
