package ants.move.core.views.object;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.object.ObjectListener;
import ants.move.core.models.object.ObjectModel;
import ants.move.core.models.object.ObjectThing;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.ViewInterface;

import java.util.Enumeration;
import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

public class ObjectView extends DynamicObject
                        implements ViewInterface, ObjectListener
 {
    
    /** Object Thing Views that exist at a particular location */
    private Hashtable objectThingViews;
    
    /** The place that this view exists */
    private Place place;
    
    /** The object model that this ViewInterface class listens to */
    private ObjectModel oM;
    
    /** The root VRML node for loading and unloading objects */
    private DynamicObject root;
    
    private Node proximitySensor;
    private EventOutSFVec3f positionChanged;
    private EventOutSFRotation orientationChanged;
    

    public ObjectView(){
    }
    
    /**
     * init - sets up the view and creates a view for each existing object thing
     *
     * @param inits [Hashtable] [required] - the initialization context<br />
     */
    public void init( Hashtable inits ) {
        // Browser
        super.setBrowser((Browser)inits.get("browser"));
        
        // Name
        super.setName((String)inits.get("src"));
        
        // root VRML node
        root =
            (DynamicObject)inits.get("root");
        
        // Place
        place = (Place)inits.get("place");
        
        // Get our listening model
        oM = (ObjectModel)place.getModel(super.getName());
        
        // Ensure the listening model exists
        if (oM == null)
        {
            System.err.println("EXCEPTION CAPTURING MODEL: OBJECT");
            return;
        }
        oM.addObjectListener(this);
        
        objectThingViews = new Hashtable();
        
        // Add the necessary Object Views
        Hashtable objectThings = oM.getObjectThings();
        Enumeration enumeration = objectThings.keys();
        while(enumeration.hasMoreElements()){
            String thingId = (String)(enumeration).nextElement();
            inits.put("objectThing",objectThings.get(thingId));
            ObjectThingView oTV = 
                new ObjectThingView(inits);
            objectThingViews.put(thingId,oTV);
        }
        proximitySensor = super.getBrowser().getNode("PS");
        
        System.err.println("[MOVE] - Object OBJECT VRML view initialized.");
    }
    
    /**
     * newThing - creates a view for a newly added object
     *
     * @param oT [ObjectThing] [required] - the object to be added<br />
     */
    public void newThing(ObjectThing oT){
        try {
            
            // If the current user owns the object,
            // set the object's initial translation and rotation to the viewer's
            String who = ((Thing)oT).getProperty("owner");
            if (who.equalsIgnoreCase(((Thing)oM).getPlace().getUser())) {
                float x[] = new float[3];
                float y[] = new float[4];
                positionChanged = 
                    (EventOutSFVec3f)(Object)proximitySensor.getEventOut("position_changed");
                orientationChanged = 
                    (EventOutSFRotation)(Object)proximitySensor.getEventOut("orientation_changed");
                x = positionChanged.getValue();
                y = orientationChanged.getValue();
                ((Thing)oT).setProperty("translation",x[0] + " " + x[1] + " " + x[2]);
                ((Thing)oT).setProperty("rotation",y[0] + " " + y[1] + " " + y[2] + " " + y[3]);
            }
            
            // Create the new object Thing View
            Hashtable inits = new Hashtable();
            inits.put("objectThing",oT);
            inits.put("browser",super.getBrowser());
            inits.put("root",root);
            ObjectThingView oTV = 
                new ObjectThingView(inits);
            objectThingViews.put((((Thing)oT).getThingId()),oTV);
        } catch (Exception e){
            System.err.println("MOVE - Exception: Unable to add Object Thing");
            e.printStackTrace();
        }
    }
    
    /**
     * loadThing - creates a view for a loaded object
     *
     * @param oT [ObjectThing] [required] - the object to be added<br />
     */
    public void loadThing(ObjectThing oT){
        try {
            // Create the new object Thing View
            Hashtable inits = new Hashtable();
            inits.put("objectThing",oT);
            inits.put("browser",super.getBrowser());
            inits.put("root",root);
            ObjectThingView oTV = 
                new ObjectThingView(inits);
            objectThingViews.put((((Thing)oT).getThingId()),oTV);
        } catch (Exception e){
            System.err.println("MOVE - Exception: Unable to add Object Thing");
            e.printStackTrace();
        }
    }
    
    public void refreshThing(String id){
        ((ObjectThingView)objectThingViews.get(id)).show();
    }
    
    public void removeThing(String id){
        ObjectThingView oTV =
            ((ObjectThingView)objectThingViews.get(id));
            objectThingViews.remove(id);
        oTV.destroy();
    }
    
    public void catchThing(String oT){
        ((ObjectThingView)objectThingViews.get(oT)).catchMe();
    }
    
    public void deployThing(String oT){
        ((ObjectThingView)objectThingViews.get(oT)).deploy();
    }
}
