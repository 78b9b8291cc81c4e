package ants.move.core.models.avatar;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.core.Place;
import ants.move.core.Constants;
import ants.move.core.teacher.chat.ChatWindow;
import ants.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Main avatar class to synchronize avatar representation for all users
 * inside a place.
 */
public class AvatarModel implements RemoteEventListener {
    /* Object identifiers */

    /** Place connection object used for communication */
    private Place conn;

    /** Point of entry for event that are occurring in the remote environment */
    private Vector listeners;

    /** Username masked through the avatar */
    private String username;

    /** Array with the actual position information */
    private Float actualPosition[];

    /** Array with the actual orientation information */
    private Float actualOrientation[];

    /** This boolean indicates if the connection is a pilot connection (true) or not (false) */
    private Boolean isPilot = new Boolean(false);

    /** Avatar to be used */
    private String avatarRepresentation;

    /** Event manager class identifier String */
    private String clss;


    /** Event src to be observed for serializing objects events */
    private String src;

    /** Subscription Hashtable in order to register correctly */
    private Hashtable subscription = new Hashtable();

    /** Web codeBase */
    private String codeBase;

    /** Window to get messages via text */
    private ChatWindow chatWin;

    /**
     * AvatarModel constructor.
     * @param conn place connection object used for communication
     * @param params the <code>Hashtable</code> parameter list is defined as followed:
     *        <ul>
     *            <li>CLASS - EventManager class identifier</li>
     *            <li>SRC - EventManager source identifier</li>
     *            <li>chatWin - ChatWindow object used to print messages</li>
     *            <li>USER - Username associated to the avatar</li>
     *            <li>pilot - boolean indicates if it is a pilot avatar (true) or a ghost-avatar (false)</li>
     *            <li>avtRep - Avatar Representation name</li>
     *        </ul>
     *
     */
    public AvatarModel(Place conn, Hashtable params) {

        /** EventManager identifier Strings are loaded from the parameters we've been passed */
        clss = (String) params.get("CLASS");
        src = (String) params.get("SRC");

        /** Further initialization of the arguments that have been passed */
        this.conn = conn;
        chatWin = (ChatWindow) params.get("chatWin");
        username = (String) params.get("USER");
        // params must hold a Boolean under "pilot". eventArrived unboxes it, so a missing entry
        // leaves null and throws there.
        isPilot = (Boolean) params.get("pilot");
        avatarRepresentation = (String) params.get("avtRep");
        listeners = new Vector();
        // The elements start as null. moveAvatar, the "ask" reply and the getters dereference
        // them, so setActualPosition and setActualOrientation must run first.
        actualPosition = new Float[3];
        actualOrientation = new Float[4];

        /** Create event subscriptions */
        subscription.put("CLASS", clss);
        subscription.put("SRC", src);
        subscription.put("WORLD", this.conn.getWorld());
        subscription.put("PLACE", this.conn.getPlaceId());


        try {
            /** Add all Event listeners and initialize class attributes */
            this.conn.addPlaceListener(this, subscription);

        } catch (SessionException e) {
            Debug.error(e);
        }



    }

    /** Adds a new AvatarListener to listeners vector list
     * @see AvatarListener
     * @param listener listener to add
     */
    public void addAvatarListener(AvatarListener listener) {
        listeners.addElement(listener);
    }

    /** Removes a new AvatarListener to listeners vector list
     * @see AvatarListener
     * @param listener listener to remove
     */
    public void removeAvatarListener(AvatarListener listener) {
        // Only the first matching entry is removed; a listener added twice stays registered once.
        listeners.removeElement(listener);
    }

    /** Truncates a value to one decimal place */
    public float to1d(float value) {
        // The int cast truncates toward zero: 2.37 gives 2.3 and -2.37 gives -2.3. Values beyond
        // the int range clamp at the cast.
        return (int) (value * 10) / 10.0f;
    }

    /** Generates an event in EventManager for the new user publishing his/her characteristics (position, orientation, avatar...): "newUser" from <code>sender</code> to everybody. */
    public void newUser(Float[] pos, Float[] ori) {
        // Addressed to CLASS "AvatarControl", so it reaches a control only if that control's CLASS
        // parameter has this value. pos needs 3 and ori needs 4 non-null elements.
        Hashtable message = new Hashtable();
        message.put("CLASS", "AvatarControl");
        message.put("SRC", src);
        message.put("WORLD", conn.getWorld());
        message.put("PLACE", conn.getPlaceId());
        message.put("METHOD", "newUser");
        message.put("USER", username);
        message.put("AVTREP", avatarRepresentation);
        // Values are sent as Float.toString text, and receivers parse them back with
        // Float.valueOf.
        message.put("PX", pos[0].toString());
        message.put("PY", pos[1].toString());
        message.put("PZ", pos[2].toString());
        message.put("OX", ori[0].toString());
        message.put("OY", ori[1].toString());
        message.put("OZ", ori[2].toString());
        message.put("OA", ori[3].toString());
        try {
            conn.send(message);
        } catch (Exception e) {
            chatWin.consoleMessage("Exception:Sending 'new user' :" + e);
            System.err.println("Exception: Sending 'newUser' event: " + e);
        }
    }

    /** Move current avatar to a new location and changes its orientation
     * @param actualPosition Float[] new position
     * @param actualOrientation Float[] new orientation
     */
    public void moveAvatar(Float actualPosition[], Float actualOrientation[]) {
        try {
            // Only X and Z count for distance; a change in Y alone never triggers a send.
            float dx = (Math.abs(this.actualPosition[0].floatValue() - actualPosition[0].floatValue()));
            float dz = (Math.abs(this.actualPosition[2].floatValue() - actualPosition[2].floatValue()));

            // The comparison uses no square root, so the position resolution is a squared
            // distance: 0.25 means more than 0.5 units. Rotation compares only the angle [3].
            if (((dx * dx + dz * dz) > Constants.getPositionResolution()) ||
                    (Math.abs(this.actualOrientation[3].floatValue() - actualOrientation[3].floatValue()) > Constants.getRotationResolution())) {
                Hashtable message = new Hashtable();
                message.put("CLASS", "AvatarControl");
                message.put("SRC", src);
                message.put("WORLD", conn.getWorld());
                message.put("PLACE", conn.getPlaceId());
                message.put("METHOD", "move");
                message.put("USER", username);
                message.put("PX", actualPosition[0].toString());
                message.put("PY", actualPosition[1].toString());
                message.put("PZ", actualPosition[2].toString());
                // Only the Y axis component and the angle are sent; receivers keep X and Z of the
                // axis at zero.
                message.put("OY", actualOrientation[1].toString());
                message.put("OA", actualOrientation[3].toString());
                conn.send(message);

                // Updated only after a successful send, so the next comparison is against the last
                // published state. The caller's arrays are kept, not copied.
                this.actualPosition = actualPosition;
                this.actualOrientation = actualOrientation;
            }
        } catch (Exception e) {
            System.err.println("Exception when trying to send avatar's position or orientation: " + e);
        }

    }

    /**
     * Indicates to this PlaceListener that an event has occurred at a place
     * to which it is listening using <code>addPlaceListener()</code>.
     * @param event Hashtable representing the event that
     *              has occurred, completed with the World and Place information.
     */
    public void eventArrived(Hashtable event) {
        // Non-pilot models play greet and dance only for their own username. GHOST_ON and
        // GHOST_OFF have no USER check and reach every non-pilot model that receives them.
        if (!this.isPilot) {
            if (((String) event.get("METHOD")).equals("greet") &&
                    ((String) event.get("USER")).equals(username)) {
                // The loop runs over a copy, so listeners added or removed during a callback do
                // not shift it.
                Vector control = (Vector) listeners.clone();
                for (int i = 0; i < control.size(); i++) {
                    ((AvatarListener) (control.elementAt(i))).greetAvatar();
                }


            } else if (((String) event.get("METHOD")).equals("dance") &&
                    ((String) event.get("USER")).equals(username)) {
                Vector control = (Vector) listeners.clone();
                for (int i = 0; i < control.size(); i++) {
                    ((AvatarListener) (control.elementAt(i))).danceAvatar();
                }
            } else if (((String) event.get("METHOD")).equals("GHOST_ON")) {
                Vector control = (Vector) listeners.clone();
                for (int i = 0; i < control.size(); i++) {
                    ((AvatarListener) (control.elementAt(i))).hideAvatar();
                }
            } else if (((String) event.get("METHOD")).equals("GHOST_OFF")) {
                Vector control = (Vector) listeners.clone();
                for (int i = 0; i < control.size(); i++) {
                    ((AvatarListener) (control.elementAt(i))).showAvatar();
                }
            }
        }
        // Only the pilot answers, and never its own ask. The reply carries its current state to
        // the asking AvatarControl.
        if (this.isPilot) {
            if (((String) event.get("METHOD")).equals("ask") &&
                    !(((String) event.get("USER")).equals(username))) {


                Hashtable answer = new Hashtable();
                answer.put("CLASS", "AvatarControl");
                answer.put("SRC", src);
                answer.put("WORLD", conn.getWorld());
                answer.put("PLACE", conn.getPlaceId());
                answer.put("METHOD", "answer");
                answer.put("USER", username);
                answer.put("AVTREP", avatarRepresentation);
                answer.put("PX", actualPosition[0].toString());
                answer.put("PY", actualPosition[1].toString());
                answer.put("PZ", actualPosition[2].toString());
                answer.put("OX", actualOrientation[0].toString());
                answer.put("OY", actualOrientation[1].toString());
                answer.put("OZ", actualOrientation[2].toString());
                answer.put("OA", actualOrientation[3].toString());
                try {
                    conn.send(answer);
                } catch (Exception e) {
                    System.err.println("Exception sending 'answer' event: " + e);
                }
            }


        }


    }

    /**
     * The index is 0..2; unboxing throws if the position was never set.
     */
    public float getActualPosition(int i) {
        return (this.actualPosition[i]);
    }

    public float getActualOrientation(int i) {
        return (this.actualOrientation[i]);
    }

    public void setActualPosition(Float actualPosition[]) {
        this.actualPosition = actualPosition;
    }

    public void setActualOrientation(Float actualOrientation[]) {
        this.actualOrientation = actualOrientation;
    }

    /**
     * Only the filtered subscription is removed.
     */
    public void leaveSession() {

        try {
            // Delete event subscriptions
            conn.removePlaceListener(subscription);

        } catch (Exception e) {
            Debug.error(e);
        }

    }

}
