/*
 * Builds and tracks the 3D views of a place's documents inside a VRML browser. init() reads the
 * browser, name, root and place from an argument table, looks up the DocModel under that name,
 * registers as its listener and creates a DocThingView for each existing thing. After that, the
 * model's callbacks drive the view: new and loaded things get a fresh DocThingView stored under
 * their thing id, and refresh, remove, catch and deploy look that view up by id and delegate to
 * it. init() must run first, because the callbacks use the table, root and proximity sensor it
 * sets up.
 */
package ants.move.core.views.doc;

import ants.core.Place;
import ants.move.core.models.doc.DocListener;
import ants.move.core.models.doc.DocModel;
import ants.move.core.models.doc.DocThing;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.ViewInterface;

import java.util.Enumeration;
import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

/**
 * Keeps one DocThingView per thing id and maps DocModel callbacks onto it.
 */
public class DocView extends DynamicObject implements ViewInterface, DocListener {
    /**
     * Maps each thing id string to its DocThingView; it is filled by init(), newThing() and
     * loadThing(), and removeThing() takes out one entry at a time.
     */
    private Hashtable               docThingViews;
    private Place                   place;
    private DocModel                docModel;
    private DynamicObject             root;
    
    private Node                    proximitySensor;
    /**
     * Both event-outs are fetched from the sensor again on every newThing() call rather than being
     * cached at init.
     */
    private EventOutSFVec3f         positionChanged;
    private EventOutSFRotation      orientationChanged;
        
    public DocView() {}
    
    public void init(Hashtable args) {

        super.setBrowser((Browser)args.get("browser"));
        super.setName((String) args.get("src"));
        root = (DynamicObject)args.get("root");
        place = (Place)args.get("place");

        // The model is looked up under the "src" name that was just set, so the view's name and
        // the model's key must match; with no match the method returns before the table is created
        // or a listener is registered.
        docModel = (DocModel)place.getModel(super.getName());
        if(docModel == null) {
            System.err.println("EXCEPTION CAPTURING MODEL: DOC");
            return;
        }
        
        docModel.addDocListener(this);
        docThingViews = new Hashtable();
                
        Hashtable docThings = docModel.getDocThings();
        Enumeration e = docThings.keys();
        DocThingView docThingView;
        String key;

        while(e.hasMoreElements()) {
            key = (String)e.nextElement();
            // Adds each thing to the caller's own table, so browser and root are shared and the
            // last thing stays in it afterwards.
            args.put("docThing", docThings.get(key));
            docThingView = new DocThingView(args);
            docThingViews.put(key, docThingView);
        }
        // newThing() reads the viewer's pose from this "PS" node.
        proximitySensor = this.getBrowser().getNode("PS");
        System.err.println("[MOVE] - Object DOC VRML view initialized.");
    }
    
    public void newThing(DocThing docThing) {
        try {
            // Place the user's own new document at the viewer's current position
            if(docThing.getProperty("owner").equalsIgnoreCase(
                    docModel.getPlace().getUser())) {
                float[] position = new float[3];
                float[] orientation = new float[4];

                positionChanged = (EventOutSFVec3f) proximitySensor.getEventOut("position_changed");
                orientationChanged = (EventOutSFRotation) proximitySensor.getEventOut("orientation_changed");
                position = positionChanged.getValue();
                orientation = orientationChanged.getValue();

                // VRML gives position as x y z and orientation as an axis x y z plus an angle, so
                // a position of {1.0, 0.0, -2.5} is stored as "1.0 0.0 -2.5".
                docThing.setProperty("translation", "" + position[0] + " " + position[1] + " " + position[2]);
                docThing.setProperty("rotation", "" + orientation[0] + " " + orientation[1] + " " + orientation[2] + " " + orientation[3]);                
            }

            // Unlike init(), each callback builds its own argument table, so things never share
            // one.
            Hashtable args = new Hashtable();
            args.put("docThing", docThing);
            args.put("browser", this.getBrowser());
            args.put("root", root);
            DocThingView docThingView = new DocThingView(args);
            docThingViews.put(docThing.getThingId(), docThingView);              
        }
        catch(Exception e) {
            System.err.println("MOVE - Exception: Unable to add Doc Thing");
            e.printStackTrace();
        }
    }
    
    /**
     * Works like newThing() but keeps the thing's stored pose whoever owns it; a repeated id
     * replaces the earlier entry in the table.
     */
    public void loadThing(DocThing docThing) {
        try {
            Hashtable args = new Hashtable();
            args.put("docThing", docThing);
            args.put("browser", this.getBrowser());
            args.put("root", root);
            DocThingView docThingView = new DocThingView(args);
            docThingViews.put(docThing.getThingId(), docThingView);
        }
        catch(Exception e) {
            System.err.println("MOVE - Exception: Unable to add Doc Thing");
            e.printStackTrace();
        }
    }
    
    /**
     * An unknown id throws NullPointerException here and in the methods below.
     */
    public void refreshThing(String thingId) {
        DocThingView docThingView = (DocThingView)docThingViews.get(thingId);
        docThingView.show();
    }

    public void removeThing(String thingId) {
        DocThingView docThingView = (DocThingView)docThingViews.get(thingId);
        // The entry is removed before destroy(), so it is gone even if destroy() throws.
        docThingViews.remove(thingId);
        docThingView.destroy();
    }
    
    public void catchThing(String thingId) {
        DocThingView docThingView = (DocThingView)docThingViews.get(thingId);
        docThingView.catchMe();
    }
    
    public void deployThing(String thingId) {
        DocThingView docThingView = (DocThingView)docThingViews.get(thingId);
        docThingView.deploy();
    }
}
