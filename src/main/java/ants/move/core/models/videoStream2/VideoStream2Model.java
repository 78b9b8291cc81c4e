/*
 * Keeps which video stream thing a place uses and sends its URL to registered listeners. The
 * chosen thing id lives in the vsThing property, where "----" means no stream. setVideoStream
 * writes that property. When propertyChange sees a vsThing change, it loads that thing's url
 * property and passes it to every listener. init does the same load-and-send once for the stored
 * value. destroy tells each listener to shut down before the base Thing is destroyed.
 */
package ants.move.core.models.videoStream2;

import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Vector;

public class VideoStream2Model extends Thing implements PropertyChangeListener {
		
    /**
     * Registered VideoStream2Listener objects, notified in the order they were added.
     */
    private Vector listeners = new Vector();
    /**
     * url starts empty and stays empty until a thing id other than "----" loads successfully.
     */
    private String thingKey = null,url="";
    private Thing thing;  

    //inicializa el modelo
    public void init() {
        try{		
            // Registers the model as its own property listener, so later vsThing changes reach
            // propertyChange.
            addPropertyChangeListener(this);

            //carga la informacion acerca del videoStream a usar
            String vsThingName = getProperty("vsThing");
            if(!vsThingName.equalsIgnoreCase("----")){
                loadVideoStream(vsThingName);
                for (int cont=0; cont<listeners.size(); cont++) {
                    ((VideoStream2Listener)listeners.elementAt(cont)).setVideoStream(getVideoStreamURL());
                }
            }
            System.err.println("[MOVE] - VideoStream2 model initialized.");
        } catch(Exception e) { e.printStackTrace(); }
    } 

    public void addVideoStream2Listener(VideoStream2Listener a) { listeners.addElement(a); }

    public void removeVideoStream2Listener(VideoStream2Listener a) { listeners.removeElement(a); }

    public void setVideoStream(String thingId){
        try{
            setProperty("vsThing",thingId);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If loading fails, url is cleared, so listeners are not sent the old URL again.
     */
    private void loadVideoStream(String thingId){
        //crea en nueva thing con el thingId dentro del place

        try{
            // "----" is the marker the window writes for its NONE entry; it clears the URL without
            // creating a Thing.
            if(thingId.equalsIgnoreCase("----"))
                url="";
            else{
                // Builds a Thing in the same place and gateway as this model, addressed by
                // thingId, only to read its url property.
                ANTSContext context = new ANTSContext(super.getPlace(),thingId);
                thing = new Thing();
                thing.init(context,super.getThingGateway());
                //extrae la informacion correspondiente para ser utilizada.
                url = thing.getProperty("url");
            }
        }
        catch(Exception e) {
            url="";
            System.err.println("[MOVE] - Error Loading VideoStream2");
            e.printStackTrace();
        }

    }

    public String getVideoStreamURL(){return url;}

    //implementando el escuchador de propiedades
    public void propertyChange(PropertyChangeEvent evt) {
        // Other property changes are ignored; a vsThing change reloads and rebroadcasts even when
        // the resulting URL is empty.
        if (evt.getPropName().equals("vsThing")) {
            String vsThingName = evt.getPropValue();
            loadVideoStream(vsThingName);
            for (int cont=0; cont<listeners.size(); cont++) {
                ((VideoStream2Listener)listeners.elementAt(cont)).setVideoStream(getVideoStreamURL());
            }
        }
    }

    public String getType() { return "VIDEOSTREAM"; }

    //libera recursos
    public void destroy() {
        for (int cont=0; cont<listeners.size(); cont++)
            ((VideoStream2Listener)listeners.elementAt(cont)).destroy();
        super.destroy();
    }  
}
