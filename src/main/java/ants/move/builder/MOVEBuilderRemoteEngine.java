package ants.move.builder;

import ants.move.core.Constants;
import ants.move.ejb.Place;
import ants.move.ejb.PlaceManager;
import ants.move.ejb.PlaceManagerHome;
import ants.move.ejb.Thing;
import ants.move.ejb.ThingManager;
import ants.move.ejb.ThingManagerHome;
import ants.move.ejb.Tool;
import ants.move.ejb.ToolManager;
import ants.move.ejb.ToolManagerHome;
import ants.move.ejb.World;
import ants.move.ejb.WorldManager;
import ants.move.ejb.WorldManagerHome;

import com.protomatter.syslog.Syslog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * This is the remote engine for MOVEBuilder. This remote object is responsible
 * for listening to remote calls and for executing appropriate methods.
 */
public class MOVEBuilderRemoteEngine extends UnicastRemoteObject implements MOVEBuilderRemote {
    /**
     * Simple counter value for built objects
     */
    int counter = 0;

    /**
     * Last time value handed out for thing ids
     */
    long lastTime = 0;

    /**
     * InitialContext for JNDI lookup
     */
    Context initial = null;

    /**
     * Working directory of engine
     */
    String path = null;

    /**
     * WorldManager instance
     */
    WorldManager worldManager = null;

    /**
     * ToolManager instance
     */
    ToolManager toolManager = null;

    /**
     * ThingManager instance
     */
    ThingManager thingManager = null;

    /**
     * PlaceManager instance
     */
    PlaceManager placeManager = null;

    Properties templateProps;

    /**
     * cache for PortableRemoteObject.narrow
     */
    static Class worldManagerHomeClass;

    /**
     * cache for PortableRemoteObject.narrow
     */
    static Class toolManagerHomeClass;

    /**
     * cache for PortableRemoteObject.narrow
     */
    static Class thingManagerHomeClass;

    /**
     * cache for PortableRemoteObject.narrow
     */
    static Class placeManagerHomeClass;

    /**
     * This is the constructor of the engine. It takes a Hashtable. The Hashtable
     * should contain JNDI info to find the WorldManager, the ToolManager, the
     * ThingManager and the PlaceManager.
     *
     * @param h              Should contain info for finding WorldManager, ToolManager, ThingManager and PlaceManager.
     * @exception java.rmi.RemoteException         Thrown across RMI
     */
    public MOVEBuilderRemoteEngine(Hashtable h) throws RemoteException {
        super();

        // The path (key Constants.PATH) is read from the same Hashtable passed to InitialContext
        // and is the root for all VRML output.
        path = (String) h.get(Constants.PATH);
        try {
            Syslog.debug(this, "Getting InitialContext reference...");
            initial = new InitialContext(h);
            Syslog.debug(this, "Looking up WorldManager...");
            Object worldManagerHomeRef = initial.lookup("java:comp/env/WorldManagerBean");
            Syslog.debug(this, "Looking up ToolManager...");
            Object toolManagerHomeRef = initial.lookup("java:comp/env/ToolManagerBean");
            Syslog.debug(this, "Looking up ThingManager...");
            Object thingManagerHomeRef = initial.lookup("java:comp/env/ThingManagerBean");
            Syslog.debug(this, "Looking up PlaceManager...");
            Object placeManagerHomeRef = initial.lookup("java:comp/env/PlaceManagerBean");

            Syslog.debug(this, "Creating WorldManager reference...");
            // The home Class objects are loaded once and cached in static fields. All four homes
            // are looked up before any is created, so a missing name stops before any manager
            // exists.
            worldManager = ((WorldManagerHome) PortableRemoteObject.narrow(worldManagerHomeRef, worldManagerHomeClass == null ? worldManagerHomeClass = classForName("ants.move.ejb.WorldManagerHome") : worldManagerHomeClass)).create();
            Syslog.debug(this, "WorldManager reference created.");
            Syslog.debug(this, "Creating ToolManager reference...");
            toolManager = ((ToolManagerHome) PortableRemoteObject.narrow(toolManagerHomeRef, toolManagerHomeClass == null ? toolManagerHomeClass = classForName("ants.move.ejb.ToolManagerHome") : toolManagerHomeClass)).create();
            Syslog.debug(this, "ToolManager reference created.");
            Syslog.debug(this, "Creating ThingManager reference...");
            thingManager = ((ThingManagerHome) PortableRemoteObject.narrow(thingManagerHomeRef, thingManagerHomeClass == null ? thingManagerHomeClass = classForName("ants.move.ejb.ThingManagerHome") : thingManagerHomeClass)).create();
            Syslog.debug(this, "ThingManager reference created.");
            placeManager = ((PlaceManagerHome) PortableRemoteObject.narrow(placeManagerHomeRef, placeManagerHomeClass == null ? placeManagerHomeClass = classForName("ants.move.ejb.PlaceManagerHome") : placeManagerHomeClass)).create();
            Syslog.debug(this, "PlaceManager reference created.");
            Syslog.debug(this, "InitialContext for MOVE! Builder remote object gotten OK.");

        } catch (Exception e) {
            // Any failure is logged and reported to the caller as a RemoteException.
            Syslog.error(this, e);
            throw new RemoteException("Unable to initialize MOVE! Builder remote engine", e);
        }
    }

    /**
     * Creates VRML file for the place
     *
     * @param room room
     */
    private void createWRL(Room room) {
        FileOutputStream fos = null;
        FileInputStream protoStream = null;
        try {
            File worldsDir = new File(path + File.separator + "worlds");
            // Layout is PATH/worlds/<worldKey>/<room>/<room>.wrl. The relative Inline and Anchor
            // urls below start with "../../../", which climbs from this directory back to PATH, so
            // resources and linkToMove.jsp resolve against PATH; changing the depth here breaks
            // those urls.
            File filePath = new File(path + File.separator + "worlds" + File.separator + room.getProperty("worldKey") + File.separator + room.getName());
            // The check runs before mkdirs, so no directory is created outside the worlds
            // directory when worldKey or the room name contains path segments.
            if (!isInside(worldsDir, new File(filePath, room.getName() + ".wrl"))) {
                throw new IOException("VRML file location outside worlds directory: " + filePath);
            }
            filePath.mkdirs();
            Syslog.debug(this, "Creating VRML file: " + filePath + File.separator + room.getName() + ".wrl ...");
            // false truncates any existing file, so each call rewrites the whole scene.
            fos = new FileOutputStream(filePath + File.separator + room.getName() + ".wrl", false);
            Syslog.debug(this, "VRML file created.");
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);

            // initialize common PROTOs from proto.wrl file
            Syslog.debug(this, "Looking for 'proto.wrl' file: contains the common PROTOs ...");
            protoStream = new FileInputStream(path + "/resources/util/proto.wrl");
            BufferedReader protoBReader = new BufferedReader(new InputStreamReader(protoStream));
            String tmpLine, protoString = new String();
            while ((tmpLine = protoBReader.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the separator in proto.wrl.
                protoString = protoString + tmpLine + "\n";
            }
            protoStream.close();
            protoBReader.close();

            // build description for items in room
            String wrlString = protoString + "# ROOM " + room.getName() + "\n";
            Enumeration items = room.getItems();
            while (items.hasMoreElements()) {
                Item item = (Item) items.nextElement();
                String name = new String(item.getName() + ".wrl");
                float[] scale = item.getScale();
                float[] rot = item.getRotation();
                float[] trans = item.getTranslation();

                // static object
                if (item.getType().equalsIgnoreCase("thing")) {
                    // The main item is the place template; its geometry comes from the folder
                    // named by placeType, which create3DPlace and load3DPlace set from
                    // s3DTemplate.
                    if (item.getName().equals("main")) {
                        wrlString += "# STATIC OBJECT " + item.getName() + "\n" + "Transform{\n" + "     translation " + trans[0] + " " + trans[1] + " " + trans[2] + "\n" + "     scale " + scale[0] + " " + scale[1] + " " + scale[2] + "\n" + "     rotation " + rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3] + "\n" + "        children[\n" + "                  Inline {url \"../../../resources/things/places/" + item.getProperty("placeType") + "/" + name + "\"}  ]\n" + "}\n\n";
                    } else {
                        wrlString += "# STATIC OBJECT " + item.getName() + "\n" + "Transform{\n" + "     translation " + trans[0] + " " + trans[1] + " " + trans[2] + "\n" + "     scale " + scale[0] + " " + scale[1] + " " + scale[2] + "\n" + "     rotation " + rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3] + "\n" + "        children[\n" + "                  Inline {url \"../../../resources/things/" + name + "\"}  ]\n" + "}\n\n";
                    }
                } else {
                    // link
                    if (item.getType().equalsIgnoreCase("link")) {
                        // get right place and world IDs
                        String worldId = getWorldId(item.getProperty("world"));
                        // getWorldId and getPlaceId return "" when the name is not found, so such
                        // a link is written with empty ids in its url.
                        String placeId = getPlaceId(worldId, item.getProperty("place"));

                        wrlString += "# LINK " + item.getName() + "\nTransform{\n" + "     translation " + trans[0] + " " + trans[1] + " " + trans[2] + "\n" + "     scale " + scale[0] + " " + scale[1] + " " + scale[2] + "\n" + "     rotation " + rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3] + "\n" + "        children[\n" + "                     Inline {url \"../../../resources/things/link.v01.wrl\"}\n" + "                 Anchor{\n" +
                                "                   url \"../../../linkToMove.jsp?worldId=" + worldId + "&placeId=" + placeId + "\"\n" + "                   children[\n" + "Transform { translation -0.55 0 0.1 children [ Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } " + " } geometry Text { string \"World :" + item.getProperty("world") + "\" fontStyle FontStyle { horizontal TRUE " + " size 0.15 } } } ] }\n" + "Transform { translation -0.55 -0.2 0.1 children [ Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } " + " } geometry Text { string \"Place :" + item.getProperty("place") + "\" fontStyle FontStyle { horizontal TRUE " + " size 0.15 } } } ] }\n" + "]}]\n" + "}\n\n";
                    }

                }
            }
            // writeBytes keeps only the low eight bits of each char.
            dos.writeBytes(wrlString);

            // close streams
            dos.close();
            bos.close();
            fos.close();
        } catch (Exception e) {
            // Errors are logged only; store3DPlaceInMOO still returns its normal result.
            Syslog.error(this, "Error creating VRML file.");
            Syslog.error(this, e);
        } finally {
            try {
                if (protoStream != null) {
                    protoStream.close();
                }
            } catch (IOException ioe) {
                Syslog.error(this, ioe);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                Syslog.error(this, ioe);
            }
        }
    }

    /**
     * Returns the current time in millis, moved forward so that no two calls return the same
     * value.
     */
    private synchronized long nextTime() {
        long time = System.currentTimeMillis();
        if (time <= lastTime) {
            time = lastTime + 1;
        }
        lastTime = time;
        return time;
    }

    /**
     * Creates static object
     *
     * @param place created place
     * @param item item
     * @param user not in use
     */
    private void setStaticObjects(Place place, Item item, String user) {
        try {
            // create MOVE object
            long time = nextTime();
            // The id is the counter followed by the current millis, e.g. counter 3 at time 12345
            // gives "312345". Within one store call the counter does not change, so only the time
            // part varies between things.
            Thing object = thingManager.createThing(counter + "" + time + "", item.getName(), place.getId(), "3DObject");

            float[] trans = item.getTranslation();
            StringBuffer transform = new StringBuffer();
            transform.append("translation ");
            transform.append(trans[0]);
            transform.append(" ");
            transform.append(trans[1]);
            transform.append(" ");
            transform.append(trans[2]);

            float[] rot = item.getRotation();
            transform.append(" rotation ");
            transform.append(rot[0]);
            transform.append(" ");
            transform.append(rot[1]);
            transform.append(" ");
            transform.append(rot[2]);
            transform.append(" ");
            transform.append(rot[3]);

            float[] scale = item.getScale();
            transform.append(" scale ");
            transform.append(scale[0]);
            transform.append(" ");
            transform.append(scale[1]);
            transform.append(" ");
            transform.append(scale[2]);

            // The description keeps all three transforms in one string, while the separate
            // properties are what load3DPlace parses back; both must stay space-separated floats.
            object.setDescription(transform.toString());
            object.setProperty("translation", trans[0] + " " + trans[1] + " " + trans[2]);
            object.setProperty("rotation", rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3]);
            object.setProperty("scale", scale[0] + " " + scale[1] + " " + scale[2]);

            // all OK
            Syslog.debug(this, "Static thing added to MOVE-EJB (" + item.getName() + "): OK.");
        } catch (Exception e){
            Syslog.error(this, "Exception creating static thing: " + item.getName());
            Syslog.error(this, e);
        }
    }

    /**
     * Creates link (portal)
     *
     * @param place created place
     * @param item item
     * @param user not in use
     */
    private void setLinks(Place place, Item item, String user) {
        try {
            // create MOVE object
            long time = nextTime();
            Thing object = thingManager.createThing(counter + "" + time + "", item.getName(), place.getId(), "link");

            float[] trans = item.getTranslation();
            StringBuffer transform = new StringBuffer();
            transform.append("translation ");
            transform.append(trans[0]);
            transform.append(" ");
            transform.append(trans[1]);
            transform.append(" ");
            transform.append(trans[2]);

            float[] rot = item.getRotation();
            transform.append(" rotation ");
            transform.append(rot[0]);
            transform.append(" ");
            transform.append(rot[1]);
            transform.append(" ");
            transform.append(rot[2]);
            transform.append(" ");
            transform.append(rot[3]);

            float[] scale = item.getScale();
            transform.append(" scale ");
            transform.append(scale[0]);
            transform.append(" ");
            transform.append(scale[1]);
            transform.append(" ");
            transform.append(scale[2]);

            object.setDescription(transform.toString());
            object.setProperty("translation", trans[0] + " " + trans[1] + " " + trans[2]);
            object.setProperty("rotation", rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3]);
            object.setProperty("scale", scale[0] + " " + scale[1] + " " + scale[2]);

            String world = item.getProperty("world");
            String destPlace = item.getProperty("place");
            object.setProperty("world", world);
            object.setProperty("place", destPlace);

            // all OK
            Syslog.debug(this, "Link added to MOVE-EJB (" + item.getName() + "): OK.");
        } catch (Exception e){
            Syslog.error(this, "Exception creating static thing: " + item.getName());
            Syslog.error(this, e);
        }
    }

    /**
     * Creates MOVE object based on Model
     *
     * @param place created place
     * @param item item
     * @param user not in use
     */
    private void setDynamicObjects(Place place, Item item, String user) {
        try {
            Syslog.debug(this, "creating Model (" + item.getName() + ") ");
            Collection allObjects = thingManager.getThingsByPlaceAndTool(place.getId(), item.getToolId());
            int i = 0;
            Iterator allObjIter = allObjects.iterator();
            while (allObjIter.hasNext()) {
                Thing check = (Thing) allObjIter.next();
                if (check.getName().equalsIgnoreCase(item.getName())) {
                    i++;
                }
            }
            // The count of existing things with the same name and tool in this place becomes part
            // of the name: two earlier "Chair red" things in place p1 give "Chair_2_p1". Only the
            // first whitespace-separated word of the item name is used; a blank name throws and is
            // logged below.
            String contId = new String(i + "_" + place.getId());
            String name = new String((new StringTokenizer(item.getName())).nextToken() + "_" + contId);
            // create MOVE object
            Thing object = thingManager.createThing(name, item.getName(), place.getId(), item.getToolId());

            float[] trans = item.getTranslation();
            float[] rot = item.getRotation();
            float[] scale = item.getScale();
            object.setDescription("Model from tool" + item.getName());
            object.setProperty("translation", trans[0] + " " + trans[1] + " " + trans[2]);
            object.setProperty("rotation", rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3]);
            object.setProperty("scale", scale[0] + " " + scale[1] + " " + scale[2]);
            //create all properties from Model
            Tool getTool = toolManager.getTool(item.getName());
            Collection getAllProp = getTool.getPropertyNames();
            // Every tool property is copied onto the new thing, overwriting translation, rotation
            // or scale if the tool defines them.
            if (!getAllProp.isEmpty()) {
                Iterator getAlllIter = getAllProp.iterator();
                while (getAlllIter.hasNext()) {
                    String getCurr = (String) getAlllIter.next();
                    object.setProperty(getCurr, getTool.getProperty(getCurr));
                }
            }

            // all OK
            Syslog.debug(this, "Model added to MOVE-EJB (" + item.getName() + "): OK.");
        } catch (Exception e){
            Syslog.error(this, e);
        }
    }

    /**
     * This is the main method for creation / editing Place on server
     *
     * @param room room
     * @param user not in use
     * @exception java.io.IOException May be thrown by streams
     * @exception java.rmi.RemoteException Thrown across RMI
     */

    public synchronized String store3DPlaceInMOO(Room room, String user) throws IOException, RemoteException {
        // Looked up outside the try, so a RemoteException here reaches the caller before anything
        // is deleted or written.
        Place createPlace = placeManager.getPlace(room.getName());

        try {
            // we do not want to create more than one object representing the same thing
            Collection thingsInPlace = thingManager.getThingsByPlace(room.getName());
            Iterator thingsInPlaceIter = thingsInPlace.iterator();
            while (thingsInPlaceIter.hasNext()) {
                Thing worldsListThing = (Thing) thingsInPlaceIter.next();
                if (worldsListThing.getToolId().equalsIgnoreCase("3DObject") || worldsListThing.getToolId().equalsIgnoreCase("link") || worldsListThing.getToolId().equalsIgnoreCase("model")) {
                    Syslog.debug(this, "Deleting existing thing from place: " + worldsListThing.getName());
                    ((EJBObject)worldsListThing).remove();
                }
            }
            // add all tools to Room
            appendTools(room);
            // create all objects in place...
            Enumeration items = room.getItems();
            while (items.hasMoreElements()) {
                Item item = (Item) items.nextElement();

                if (item.getType().equalsIgnoreCase("thing")) {
                    setStaticObjects(createPlace, item, user);
                } else {
                    if (item.getType().equalsIgnoreCase("tool")) {
                        setDynamicObjects(createPlace, item, user);
                    } else {
                        if (item.getType().equalsIgnoreCase("link")) {
                            setLinks(createPlace, item, user);
                        }
                    }
                }
            }
            // Advanced only when the whole store succeeded; all things created in one call share
            // this counter value.
            counter++;

        } catch (Exception e) {
            Syslog.error(this, "An exception occured while storing data in Move-EJB...");
            Syslog.error(this, e);
            throw new RemoteException("Error storing data in Move-EJB", e);
        }

        // create vrml file...
        createWRL(room);

        return "Conversion Complete.";
    }

    /**
     * Add all tools from <code>ToolManager</code> to the specified
     * <code>Place</code>
     *
     * @param room Current temp place
     */
    private synchronized void appendTools(Room room) {
        try {
            Collection toolsInPlace = null;
            Vector curTools = new Vector();

            Syslog.debug(this, "Append tools");

            // tools included in room
            Enumeration items = room.getItems();
            while (items.hasMoreElements()) {
                Item curItem = (Item) items.nextElement();
                // Only items whose tool id is "Model" in any case count as already present.
                if (curItem.getToolId() != null && curItem.getToolId().equalsIgnoreCase("Model")) {
                    curTools.addElement(curItem.getName());
                }
            }

            Syslog.debug(this, "Included tools list OK");

            Collection tools = toolManager.getTools();
            Iterator toolsIter = tools.iterator();
            while (toolsIter.hasNext()) {
                Tool addToRoom = (Tool) toolsIter.next();
                // Model items are named by tool id, so the tool id is compared against the names
                // collected above; only tools not yet present get a default item.
                if (!curTools.contains(addToRoom.getId())) {
                    Item addItem = new Item();
                    addItem.setToolId("Model");
                    addItem.setName(addToRoom.getId());
                    float fTrans[] = new float[3];
                    fTrans[0] = 0.0f;
                    // Translation 0 1 0 marks an untouched default model; load3DPlace hides models
                    // still at this position.
                    fTrans[1] = 1.0f;
                    fTrans[2] = 0.0f;
                    addItem.setTranslation(fTrans);
                    addItem.setType("tool");
                    room.addItem(addItem);
                }
            }

            Syslog.debug(this, "Append tools OK");

        } catch (Exception e) {
            Syslog.error(this, e);
        }
    }

    /**
     * Method for creation of new place with selected template if necessary.
     * Create and stores it.
     *
     * @param worldKey Id of world place to be added to
     * @param placeName place name
     * @param placeId not in use
     * @param Rid not in use
     * @param s3DTemplate 3D template name
     *
     *
     * @return java.lang.String
     * @exception java.rmi.RemoteException Thrown across RMI
     */
    public synchronized String create3DPlace(String worldKey, String placeName, String placeId, String Rid, String s3DTemplate) throws RemoteException {
        boolean bCreated = true;
        Room createRoom = new Room("room");
        Item addItem = null;
        Item addItemTemp = null;
        // create new place..
        try {
            createRoom.setName(placeName);
            createRoom.addProperty("worldKey", worldKey);
            // add all necessary tools.....
            Collection tools = toolManager.getTools();
            // add a model item for each tool
            Iterator toolsIter = tools.iterator();
            while (toolsIter.hasNext()) {
                Tool addToRoom = (Tool) toolsIter.next();

                Syslog.debug(this, "Creating model by using tool: " + addToRoom.getId());
                addItem = new Item();
                addItem.setToolId("Model");
                addItem.setName(addToRoom.getId());
                float fTrans[] = new float[3];
                fTrans[0] = 0.0f;
                // Same default marker as in appendTools, so these models are hidden by load3DPlace
                // until moved.
                fTrans[1] = 1.0f;
                fTrans[2] = 0.0f;
                addItem.setTranslation(fTrans);
                addItem.setType("tool");
                createRoom.addItem(addItem);
            }
        } catch (Exception e) {
            Syslog.error(this, e);
            bCreated = false;
        }
	// there is a error...
        if (!bCreated) {
            // A failure while listing tools returns "Error"; a failing store below is logged
            // and also answers "Error".
            return "Error";
        }

        // create new item for main
        addItem = new Item();
        addItem.setName("main");

        // The chosen template becomes the main item's placeType, used by createWRL to pick the
        // template geometry.
        addItem.addProperty("placeType", s3DTemplate);

        createRoom.addItem(addItem);
	// add selected template to places...
        try {
            // Rid is passed as the user, which the store path does not use.
            store3DPlaceInMOO(createRoom, Rid);
        } catch (Exception e) {
            Syslog.error(this, "Unable to create VRML file.");
            Syslog.error(this, e);
            return "Error";
        }

        return "create";
    }

    /**
     * Method for creation <code>Room</code> object from DB
     *
     * @param worldKey key of the world the place belongs to
     * @param placeName place name
     * @param placeId not in use
     * @param Rid not in use
     * @param s3DTemplate 3D template name
     * @return new constructed <code>Room</code> object
     * @exception java.rmi.RemoteException Thrown across RMI
     */

    public synchronized Room load3DPlace(String worldKey, String placeName, String placeId, String Rid, String s3DTemplate) throws RemoteException {
        Room retRoom = new Room("room");
        retRoom.setName(placeName);
        // load all necessary things to place...
        try {
            Place thisPlace = placeManager.getPlace(placeName);
            retRoom.addProperty("worldKey", worldKey);
            Collection thingsInPlace = thingManager.getThingsByPlace(placeName);
            Iterator thingsInPlaceIter = thingsInPlace.iterator();
            while (thingsInPlaceIter.hasNext()) {
                Thing loadThing = (Thing) thingsInPlaceIter.next();
                // Tool ids ending in "Model" (case-sensitive) are models; "3DObject" and "link"
                // are matched ignoring case. Any other thing in the place is not loaded.
                if (loadThing.getToolId().endsWith("Model") || loadThing.getToolId().equalsIgnoreCase("3DObject") || loadThing.getToolId().equalsIgnoreCase("link")) {
                    Item addItem = new Item();
                    addItem.setName(loadThing.getName());
                    addItem.setToolId(loadThing.getToolId());

                    if (loadThing.getName().equals("main")) {
                        addItem.addProperty("placeType", s3DTemplate);
                    }
                    // get trans, rotation and scale
                    String formaTrans = loadThing.getProperty("translation");
                    StringTokenizer formatTokenz = new StringTokenizer(formaTrans);
                    float fTranslation[] = new float[3];
                    for (int i = 0; i < 3; i++) {
                        // Each transform property must hold at least 3 whitespace-separated
                        // numbers (rotation needs 4). A missing or short property throws, which is
                        // caught below and ends the loop, so the room is returned with only the
                        // things read so far.
                        fTranslation[i] = (new Float(formatTokenz.nextToken())).floatValue();
                    }
                    String formaRot = loadThing.getProperty("rotation");
                    StringTokenizer formatTokenzRot = new StringTokenizer(formaRot);
                    float fRotation[] = new float[4];
                    for (int i = 0; i < 4; i++) {
                        fRotation[i] = (new Float(formatTokenzRot.nextToken())).floatValue();
                    }
                    String formaScale = loadThing.getProperty("scale");
                    StringTokenizer formatTokenzScale = new StringTokenizer(formaScale);
                    float fScale[] = new float[3];
                    for (int i = 0; i < 3; i++) {
                        fScale[i] = (new Float(formatTokenzScale.nextToken())).floatValue();
                    }
                    addItem.setTranslation(fTranslation);
                    addItem.setRotation(fRotation);
                    addItem.setScale(fScale);
                    addItem.addProperty("id", loadThing.getId());
                    if (loadThing.getToolId().endsWith("Model")) {
                        addItem.setType("tool");
                    } else {
                        if (loadThing.getToolId().endsWith("link")) {
                            addItem.setType("link");
                            // get world and place
                            addItem.addProperty("world", loadThing.getProperty("world"));
                            addItem.addProperty("place", loadThing.getProperty("place"));
                            addItem.setToolId(addItem.getName());
                        }else{
                            addItem.setType("thing");
                            addItem.setToolId(addItem.getName());
                        }
                    }
                    // Models still at translation "0.0 1.0 0.0" are the untouched defaults added
                    // by create3DPlace and appendTools, so they stay in storage but are left out
                    // of the builder's room. The match is on the exact text written by
                    // setDynamicObjects, so a model moved away and back to that spot is hidden
                    // too.
                    if (!loadThing.getToolId().endsWith("Model") || !loadThing.getProperty("translation").equalsIgnoreCase("0.0 1.0 0.0")) {
                        retRoom.addItem(addItem);
                    } else {
                        Syslog.debug(this, "Initial Model not show in builder.");
                    }
                }
            }

        } catch (Exception e) {
            Syslog.error(this, "Error loading VRML place.");
            Syslog.error(this, e);
        }
        return retRoom;
    }

    /**
     * Method to get all availible worlds from MOO
     *
     * @return names of the worlds
     * @exception java.rmi.RemoteException Thrown across RMI
     */

    public synchronized Vector getWorlds() throws java.rmi.RemoteException {
        Vector worlds = new Vector();
        Collection worldsList = worldManager.getWorlds();
        Iterator worldsListIter = worldsList.iterator();
        while (worldsListIter.hasNext()) {
            World worldsListWorld = (World) worldsListIter.next();
            worlds.addElement(worldsListWorld.getName());
        }
        return worlds;
    }


    /**
     * Method to get all availible places from MOO
     *
     * @param s3DYYY name of the world
     *
     * @return names of the places in the world
     * @exception java.rmi.RemoteException Thrown across RMI
     */

    public synchronized Vector getPlaces(String s3DYYY) throws java.rmi.RemoteException {
        Vector retValue = new Vector();
        // first.. get all available worlds
        Collection worldsList = worldManager.getWorlds();
        Iterator worldsListIter = worldsList.iterator();
        while (worldsListIter.hasNext()) {
            World worldsListWorld = (World) worldsListIter.next();
            // test for correct world...
            if (worldsListWorld.getName().equalsIgnoreCase(s3DYYY)) {
                // Names match ignoring case; places from every matching world are combined into
                // one list.
                Collection placeList = placeManager.getPlaces(worldsListWorld.getId());
                Iterator placeListIter = placeList.iterator();
                while (placeListIter.hasNext()) {
                    Place placeListPlace = (Place) placeListIter.next();
                    retValue.addElement(placeListPlace.getName());
                }
            }
        }
        return retValue;
    }

    /**
     * Get world identification (internal id) according to the world name.
     *
     * @param name name of the world
     * @return id of the world
     */
     private String getWorldId(String name) {
        try {
            Collection worlds = worldManager.getWorlds();
            Iterator worldsIter = worlds.iterator();
            while (worldsIter.hasNext()) {
                World currWorld = (World) worldsIter.next();
                // The first case-insensitive name match wins; "" when none matches or the lookup
                // fails.
                if (currWorld.getName().equalsIgnoreCase(name)) {
                    // world found => return id
                    return currWorld.getId();
                }
            }
        } catch (Exception e) {
            Syslog.error(this, e);
        }
        // world was not found => return empty string
        return "";
    }

    /**
     * Get place identification (internal id) according to the place name.
     *
     * @param worldId world id
     * @param name name of the place
     * @return id of the place
     */
    private String getPlaceId(String worldId, String name) {
        try {
            Collection places = placeManager.getPlaces(worldId);
            Iterator placesIter = places.iterator();
            while (placesIter.hasNext()) {
                Place currPlace = (Place) placesIter.next();
                // The first case-insensitive name match within the world wins; "" when none
                // matches or the lookup fails.
                if (currPlace.getName().equalsIgnoreCase(name)) {
                    // place found => return id
                    return currPlace.getId();
                }
            }
        } catch (Exception e) {
            Syslog.error(this, e);
        }
        // place was not found => return empty string
        return "";
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. A trailing separator is added to the base so that a sibling such as
     * "/data/worlds2/x.wrl" does not count as inside "/data/worlds".
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so it passes
     * through the constructor's catch (Exception) instead of being logged there.
     */
    static Class classForName(String clnm) {
        try {
            return Class.forName(clnm);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
