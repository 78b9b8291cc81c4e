/*
 * Builds and drives a 3D VRML view of a vote with three bars (yes, no, unknown), each showing its
 * share of all votes through its height, color and label. init reads the browser, place, root node
 * and model from the argument table, registers this view as the model's listener, sets the base
 * bar and label positions, then calls loadVRMLRepresentation. That method loads the scene file,
 * keeps handles to the bars' event fields, and adds a "CONTROL" text whose touch sensor flips a
 * script output. The sensors report to eventPerformed through VRMLZone listeners. setVoterThing
 * must attach a VoterThing before yes, no or unknown run, because all three read their totals from
 * it.
 */
package ants.move.core.views.voter;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.voter.VoterListener;
import ants.move.core.models.voter.VoterModel;
import ants.move.core.models.voter.VoterThing;
import ants.move.core.teacher.voter.VoterWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFColor;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOutMFNode;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFNode;

public class VoterView
    extends DynamicObject
    implements VoterListener, ViewInterface, VRMLEventListener {

    // VRML Representation externalized variables
    // Votation Representation Variables
    private Node[] apps = new Node[3];
    private Node[] mats = new Node[3];
    private Node[] shapes = new Node[3];
    private EventInSFColor[] colors = new EventInSFColor[3];
    private Node[] transforms = new Node[3];
    private EventInSFVec3f[] tEIn = new EventInSFVec3f[3];
    private EventInSFVec3f[] sEIn = new EventInSFVec3f[3];

    // Text transformation variables
    private EventInSFVec3f[] txtTransEIn = new EventInSFVec3f[3];
    /**
     * Label positions; only the Y value changes with the vote share, while X and Z keep the values
     * set in init.
     */
    private float[][] txtPositions = new float[3][3];
    private EventInMFString[] txtString = new EventInMFString[3];

    // Translations
    private float currentPositions[][] = new float[3][3];

    private Place conn;

    private VoterModel vM;

    /**
     * TS is the script's toggled output, not the touch sensor's own isActive, so it flips on every
     * sensor event it receives.
     */
    private EventOutSFBool TS, //control display touch sensor
        yesTS, //yes vote touch sensor
        noTS, //no vote touch sensor
        unknownTS;

    /**
     * Topic line in the scene, reset whenever a topic is shown or found missing.
     */
    private EventInMFString topicString;

    /**
     * Switches the three vote sensors on or off; setVoterThing sets them per user and
     * eventPerformed turns them off after a vote.
     */
    private EventInSFBool yesTSEnabled, noTSEnabled, unknownTSEnabled;

    private VoterThing vT;

    private DynamicObject root;
    private String codeBase;

    /**
     * Gates vote handling in eventPerformed until a VoterThing has been attached.
     */
    private boolean loaded = false;

    public VoterView() {
    }

    /**
     * Expects the keys "browser", "src", "place", "root" and "MOVECoreApplet" in args; the place
     * must already hold a model under the name given by "src".
     */
    public void init(Hashtable args) {
        super.setBrowser( (Browser) args.get("browser")); //GET BROWSER
        super.setName( (String) args.get("src")); //GET THING NAME
        root = (DynamicObject) args.get("root"); //GET ROOT NODE AT WORLD

        this.conn = (Place) args.get("place"); //GET CONNECTION
        // The code base is the prefix of the scene file URL built in loadVRMLRepresentation.
        this.codeBase = ( (MOVECoreApplet) args.get("MOVECoreApplet") ).getCodeBase().toString();
        this.vM = (VoterModel) conn.getModel(super.getName()); //GET MODEL

        // A missing model is only reported here; init goes on, and the listener call below then
        // fails into its catch.
        if (vM == null) {
            System.err.println("EXCEPTION CAPTURING MODEL: VOTER");
        }

        try {
            //ADD LISTENER TO MODEL
            this.vM.addVoterListener(this);
        }
        catch (Exception ex) {
            System.err.println("EXCEPTION!!!");
        }

        // Bars sit 0.9 apart on X: 0.4, 1.3 and 2.2, all at Z -0.5.
        for (int i = 0; i < 3; i++) {
            currentPositions[i][0] = 0.4f + 0.9f * i; // X
            currentPositions[i][1] = 0.0f; // Y
            currentPositions[i][2] = -0.5f; // Z
        }

        // Labels sit 0.25 left of their bars: X 0.15, 1.05 and 1.95, at Y 0.05 and Z -0.1.
        for (int i = 0; i < 3; i++) {
            txtPositions[i][0] = 0.15f + i * 0.9f; //X
            txtPositions[i][1] = 0.05f; //Y
            txtPositions[i][2] = -0.1f; //Z
        }
        this.loadVRMLRepresentation(); //LOAD REPRESENTATION

        System.err.println("[MOVE] - Voter VRML view initialized.");
    }

    /**
     * Reads the scene file in 1024-byte chunks, builds the nodes in the browser, and hooks the
     * topic text, the three vote sensors and the bars. It then wraps everything under a control
     * Transform and, if the model names an existing topic, loads that vote. Any failure along the
     * way is printed, and the fields after it stay null.
     */
    public void loadVRMLRepresentation() {
        String vrmlNodeText = new String();
        String addChildString = new String();
        Node nodes[];
        Browser b = super.getBrowser();

        byte[] buffer = new byte[1024];
        int howMany;

        try {
            URL url = new URL(codeBase + "resources/things/votation.v01.wrl");
            BufferedInputStream bis = new BufferedInputStream(url.openStream());
            try {

            while ( (howMany = bis.read(buffer, 0, 1024)) != -1) {
                String tmpString = new String(buffer);

                // A short read leaves bytes from the previous chunk in the tail of buffer, so only
                // the first howMany bytes are kept; for example, a final read of 300 bytes appends
                // just those 300.
                if (howMany != 1024) {
                    int k;
                    byte[] tmpBuff = new byte[howMany];
                    for (k = 0; k < howMany; k++) {
                        tmpBuff[k] = buffer[k];
                    }

                    tmpString = new String(tmpBuff);
                }
                vrmlNodeText = vrmlNodeText + tmpString;
            }

            }
            finally {
                bis.close();
            }

            // The code depends on the file's top-level order: nodes[1] holds the topic text,
            // nodes[4], [6] and [8] are the bar Transforms with a touch sensor as child 1, and
            // nodes[5], [7] and [9] are their label Transforms.
            nodes = b.createVrmlFromString(vrmlNodeText);

            // geometry_changed returns the Text node itself, whose set_string then rewrites the
            // topic.
            EventOutSFNode topicTS = (EventOutSFNode) ( ( (EventOutMFNode) nodes[1].getEventOut("children")).get1Value(0)).getEventOut(
                "geometry_changed");

            Node topicString2 = topicTS.getValue();

            topicString = (EventInMFString) topicString2.getEventIn("set_string");

            String topicAuxString[] = new String[1];
            topicAuxString[0] = "Topic: " + vM.getTopic();
            topicString.setValue(topicAuxString);

            yesTS = (EventOutSFBool) ( ( (EventOutMFNode) nodes[4].getEventOut("children")).get1Value(1)).getEventOut("isActive");

            noTS = (EventOutSFBool) ( ( (EventOutMFNode) nodes[6].getEventOut("children")).get1Value(1)).getEventOut("isActive");

            unknownTS = (EventOutSFBool) ( ( (EventOutMFNode) nodes[8].getEventOut("children")).get1Value(1)).getEventOut("isActive");

            yesTSEnabled = (EventInSFBool) ( ( (EventOutMFNode) nodes[4].getEventOut("children")).get1Value(1))
                .getEventIn("set_enabled");

            noTSEnabled = (EventInSFBool) ( ( (EventOutMFNode) nodes[6].getEventOut("children")).get1Value(1)).getEventIn("set_enabled");

            unknownTSEnabled = (EventInSFBool) ( ( (EventOutMFNode) nodes[8].getEventOut("children")).get1Value(1)).getEventIn(
                "set_enabled");

            // One zone carries all three vote sensors under the tag "voter", so eventPerformed
            // reads all three states to tell which one fired.
            VRMLZone votationTSListener = new VRMLZone();

            votationTSListener.addVRMLEventListener(this, "voter");

            yesTS.advise(votationTSListener, "voter");
            noTS.advise(votationTSListener, "voter");
            unknownTS.advise(votationTSListener, "voter");

            // Index i maps to bar node 4 + 2i and label node 5 + 2i: i = 2 gives nodes 8 and 9.
            for (int i = 0; i < 3; i++) {

                transforms[i] = nodes[4 + i * 2];

                tEIn[i] = (EventInSFVec3f) transforms[i].getEventIn("translation");

                sEIn[i] = (EventInSFVec3f) transforms[i].getEventIn("scale");

                shapes[i] = ( (EventOutMFNode) transforms[i].getEventOut("children")).get1Value(0);

                // The color handle is reached by walking from Shape to Appearance to Material,
                // each through its *_changed eventOut.
                apps[i] = ( (EventOutSFNode) shapes[i].getEventOut("appearance_changed")).getValue();

                mats[i] = ( (EventOutSFNode) apps[i].getEventOut("material_changed")).getValue();

                colors[i] = (EventInSFColor) mats[i].getEventIn("set_diffuseColor");

                txtTransEIn[i] = (EventInSFVec3f) nodes[5 + i * 2].getEventIn("translation");

                Node aux = ( (EventOutSFNode) ( (EventOutMFNode) nodes[5 + i * 2].getEventOut("children")).get1Value(0).getEventOut(
                    "geometry_changed")).getValue();

                txtString[i] = (EventInMFString) aux.getEventIn("set_string");
            }

            // The control Transform takes the model's translation, rotation and scale properties,
            // so the whole vote scene added to it below follows them. The script flips eOut on
            // every active event, whatever the value.
            String nodeScript =
                " Transform\n" +
                "{\n" +
                "translation " + ( (Thing) vM).getProperty("translation") + "\n" +
                "rotation "    + ( (Thing) vM).getProperty("rotation") + "\n" +
                "scale "    + ( (Thing) vM).getProperty("scale") + "\n" +
                "children [\n" +
                "     Transform {\n" +
                "        translation 0.6 2.2 0\n" +
                "         children [" +
                "             DEF TS1 TouchSensor{}\n" +
                "             Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } \n" +
                "                  } geometry Text { string \"CONTROL\" fontStyle FontStyle { horizontal TRUE " +
                "                  size 0.30 } } } ] }\n" +
                "]\n" +
                "}\n" +
                "DEF TS2 Script{\n" +
                "  eventIn SFBool active\n" +
                "  eventOut SFBool eOut\n" +
                "  url \"javascript: \n" +
                " function active(value)\n" +
                " { if (eOut == TRUE) eOut=FALSE;\n" +
                "     else eOut=TRUE;}\"" +
                "}\n" +
                "ROUTE TS1.isActive TO TS2.active\n" +
                "\n";

            // mynodes[0] is the Transform and mynodes[1] the Script; the ROUTE is not returned as
            // a node.
            Node[] mynodes = b.createVrmlFromString(nodeScript);

            this.TS = (EventOutSFBool) mynodes[1].getEventOut("eOut");
            VRMLZone votationTSListener2 = new VRMLZone();
            votationTSListener2.addVRMLEventListener(this, super.getName());
            this.TS.advise(votationTSListener2, super.getName());

            // The control nodes are attached to the world root first, and then the scene from the
            // file is added as children of the new Transform.
            root.setaddChValue(mynodes); //get from root

            EventInMFNode oldWorld = (EventInMFNode) mynodes[0].getEventIn("addChildren");
            oldWorld.setValue(nodes);

            //LOAD VOTATION IF THERE IS ONE
            if (vM.getTopic().equals("----") == false) {
                if (checkThing(vM.getTopic())) {
                    vM.loadVotation(vM.getTopic());
                    this.setVoterThing(vM.getVoterThing());
                    this.loaded = true;
                }
                else {
                    topicAuxString[0] = "Topic: ----";
                    topicString.setValue(topicAuxString);
                }
            }
        }
        catch (Exception ex) {
            System.err.println("Exception occured loading votation representation file: ");
            ex.printStackTrace();
        }

    }

    /**
     * Scans the place's "votation.v01" things for one whose id equals thingid; any exception,
     * including a null list, gives false.
     */
    public boolean checkThing(String thingid) {

        Vector things = this.conn.getThings("votation.v01");

        try {

            Enumeration e = things.elements();

            while (e.hasMoreElements()) {
                if ( ( (Thing) e.nextElement()).getThingId().equals(thingid)) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            System.err.println("EXCEPTION: Checking for a thing.");
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Redraws the yes bar as votes over the yes, no and unknown total. With 3 yes, 1 no and 0
     * unknown the share is 75%: the label reads "Yes: 75%", bar Y is 1.12 * 0.75 = 0.84, label Y
     * is 2.24 * 0.75 + 0.05 = 1.73, Y scale is 168, and the color is (0.25, 0.75, 0), fading from
     * red to green.
     */
    public void yes(int votes, boolean propagate) {

        float voteCount = 0;

        float vec[] = new float[3];

        vec[2] = 0;

        float vec2[] = new float[3];

        vec2[0] = 1;
        vec2[2] = 1;

        voteCount = votes;

        int totalVotes = vT.getYes() + vT.getNo() + vT.getUnknown();
        // Zero votes skips the division and draws a flat red bar with Y scale 0.1 and the label at
        // its base height.
        if (voteCount != 0) {

            String text[] = new String[1];

            float percentage = (voteCount / totalVotes) * 100;

            text[0] = "Yes: " + (int) percentage + "%";

            txtString[0].setValue(text);

            currentPositions[0][1] = (float) (1.12 * percentage / 100);
            txtPositions[0][1] = (float) (2.24 * percentage / 100 + 0.05);

            vec[1] = percentage / 100;
            vec[0] = 1 - (percentage / 100);

            colors[0].setValue(vec);

            tEIn[0].setValue( currentPositions[0]);
            txtTransEIn[0].setValue( txtPositions[0]);

            vec2[1] = 224 * percentage / 100;

            sEIn[0].setValue(vec2);
        }
        else {

            String text[] = new String[1];

            text[0] = "Yes: 0%";

            txtString[0].setValue(text);

            currentPositions[0][1] = 0;
            txtPositions[0][1] = 0.05f;

            vec[1] = 0;
            vec[0] = 1;

            colors[0].setValue(vec);

            tEIn[0].setValue( currentPositions[0]);
            txtTransEIn[0].setValue( txtPositions[0]);

            vec2[1] = 0.1f;

            sEIn[0].setValue(vec2);
        }
        // A new count changes the total, so the other two bars are redrawn; they pass false so the
        // calls do not bounce back.
        if (propagate) {
            no(vT.getNo(), false);
            unknown(vT.getUnknown(), false);
        }
    }

    /**
     * Same drawing as yes, on index 1 with the "No" label.
     */
    public void no(int votes, boolean propagate) {
        float voteCount = 0;

        float vec[] = new float[3];

        vec[2] = 0;

        float vec2[] = new float[3];

        vec2[0] = 1;
        vec2[2] = 1;

        voteCount = votes;

        int totalVotes = vT.getYes() + vT.getNo() + vT.getUnknown();

        if (voteCount != 0) {

            float percentage = (voteCount / totalVotes) * 100;

            String text[] = new String[1];

            text[0] = "No: " + (int) percentage + "%";

            txtString[1].setValue(text);

            currentPositions[1][1] = (float) (1.12 * percentage / 100);
            txtPositions[1][1] = (float) (2.24 * percentage / 100 + 0.05);

            vec[1] = percentage / 100;
            vec[0] = 1 - percentage / 100;

            colors[1].setValue(vec);

            tEIn[1].setValue( currentPositions[1]);
            txtTransEIn[1].setValue( txtPositions[1]);

            vec2[1] = 224 * percentage / 100;

            sEIn[1].setValue(vec2);
        }
        else {

            String text[] = new String[1];

            text[0] = "No: 0%";

            txtString[1].setValue(text);

            currentPositions[1][1] = 0;
            txtPositions[1][1] = 0.05f;

            vec[1] = 0;
            vec[0] = 1;

            colors[1].setValue(vec);

            tEIn[1].setValue( currentPositions[1]);
            txtTransEIn[1].setValue( txtPositions[1]);

            vec2[1] = 0.1f;

            sEIn[1].setValue(vec2);
        }
        // Redraws yes and unknown against the new total without further propagation.
        if (propagate) {
            yes(vT.getYes(), false);
            unknown(vT.getUnknown(), false);
        }
    }

    /**
     * Same drawing as yes, on index 2 with the "Unknown" label.
     */
    public void unknown(int votes, boolean propagate) {
        float voteCount = 0;

        float vec[] = new float[3];

        vec[2] = 0;

        float vec2[] = new float[3];

        vec2[0] = 1;
        vec2[2] = 1;

        voteCount = votes;

        int totalVotes = vT.getYes() + vT.getNo() + vT.getUnknown();

        if (voteCount != 0) {

            float percentage = (voteCount / totalVotes) * 100;

            String text[] = new String[1];

            text[0] = "Unknown: " + (int) percentage + "%";

            txtString[2].setValue(text);

            currentPositions[2][1] = (float) (1.12 * percentage / 100);
            txtPositions[2][1] = (float) (2.24 * percentage / 100 + 0.05);

            vec[1] = percentage / 100;
            vec[0] = 1 - percentage / 100;

            colors[2].setValue(vec);

            tEIn[2].setValue( currentPositions[2]);
            txtTransEIn[2].setValue( txtPositions[2]);

            vec2[1] = 224 * percentage / 100;

            sEIn[2].setValue(vec2);
        }
        else {

            String text[] = new String[1];

            text[0] = "Unknown: 0%";

            txtString[2].setValue(text);

            currentPositions[2][1] = 0;
            txtPositions[2][1] = 0.05f;

            vec[1] = 0;
            vec[0] = 1;

            colors[2].setValue(vec);

            tEIn[2].setValue( currentPositions[2]);
            txtTransEIn[2].setValue( txtPositions[2]);

            vec2[1] = 0.1f;

            sEIn[2].setValue(vec2);
        }
        if (propagate) {
            yes(vT.getYes(), false);
            no(vT.getNo(), false);
        }
    }

    /**
     * Links the thing to this view's model, shows its description as the topic, and redraws all
     * three bars through yes with propagation. The sensors are then turned on only if the thing
     * accepts a vote from the place's current user.
     */
    public void setVoterThing(VoterThing vT) {
        this.vT = vT;
        this.vT.setModel(this.vM);

        String text[] = new String[1];

        text[0] = "Topic: " + ( (Thing) this.vT).getDescription();

        topicString.setValue(text);

        this.yes(this.vT.getYes(), true);

        if (this.vT.canIVote(this.conn.getUser()) == false) {
            yesTSEnabled.setValue(false);
            noTSEnabled.setValue(false);
            unknownTSEnabled.setValue(false);
        }
        else {
            yesTSEnabled.setValue(true);
            noTSEnabled.setValue(true);
            unknownTSEnabled.setValue(true);
        }

        this.loaded = true;
    }

    /**
     * Handles both the vote sensors and the control toggle, since both zones report here. The vote
     * branch runs only once loaded is set. A vote goes to the thing first and then records the
     * user on the model.
     */
    public void eventPerformed() {

        try {

            if (this.loaded) {
                if (yesTS.getValue()) {

                    this.vT.voteYes();
                    this.vM.addVote(this.conn.getUser());
                }
                else if (noTS.getValue()) {

                    this.vT.voteNo();
                    this.vM.addVote(this.conn.getUser());
                }
                else if (unknownTS.getValue()) {

                    this.vT.voteUnknown();
                    this.vM.addVote(this.conn.getUser());
                }

                // A vote cast after loading disables all three sensors, so a user gets one
                // vote until setVoterThing enables them again.
                if (yesTS.getValue() || noTS.getValue() || unknownTS.getValue()) {
                    yesTSEnabled.setValue(false);
                    noTSEnabled.setValue(false);
                    unknownTSEnabled.setValue(false);
                }
            }

            // The vote window opens only when the toggle reads TRUE and the place grants
            // "votation.v01" permission; its table gives the window the same model name and place
            // as this view.
            if (this.TS.getValue() && this.conn.hasPermission("votation.v01")) {
                Hashtable h = new Hashtable();

                h.put("src", super.getName());
                h.put("place", this.conn); // connection
                h.put("dispName", "VOTATION");

                VoterWindow w = new VoterWindow();
                w.init(h);
                w.showWin();
            }

        }
        catch (Exception ex) {
            System.err.println("Exception in Votation TouchSensors: ");
            ex.printStackTrace();
        }
    }

    public VoterModel getModel() {
        return this.vM;
    }
}
