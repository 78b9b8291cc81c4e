package ants.move.core.models.avatar;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.core.Place;
import ants.core.PlaceListener;
import ants.move.core.Constants;
import ants.move.core.teacher.chat.ChatWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.avatar.AvatarMovement;
import ants.move.core.views.avatar.AvatarPilotView;
import ants.move.core.views.avatar.AvatarView;
import ants.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import vrml.external.Browser;

/**
 * AvatarControl manages the avatar in a place synchronizing all changes published.
 * Control and synchronize all place virtual users.
 */
public class AvatarControl implements RemoteEventListener, PlaceListener {

    /** Place connection object used for communication */
    private Place conn;

    /** World VRML browser */
    private Browser browser;

    /** DynamicObject */
    private DynamicObject root;

    /** Session username */
    private String username;

    /** Window to get messages via text to user */
    private ChatWindow chatWin;

    /** Current avatar (controlled by the real user) */
    private AvatarPilotView currentUser;

    /** Object to serialize cloned in/out movements */
    private AvatarMovement movementsThread;

    /** Subscription Hashtable in order to register correctly */
    private Hashtable subscription = new Hashtable();

    /** Subscription used for avatar movements registration in EventManager */
    private Hashtable moveSubscription = new Hashtable();

    /** Web codeBase */
    private String codeBase;

    /** Avatar to be used */
    private String avtRep;

    /** users in place */
    private Vector usersInPlace;

    /** Hashtable with all the avatars */
    private Hashtable users;

    /** Object composed by 'habition/community', used for identifying the EventManager */
    private String src;

    /** Object composed by 'AvatarControl' used for identifying the EventManager */
    private String clss;

    /** Array with the actual position information */
    private float actualPosition[] = new float[3];

    /** Array with the actual orientation information */
    private float actualOrientation[] = new float[4];

    /** Influence area float, decimal fraction used to define avatar graphics view range */
    private float influenceArea;

    /** Pilot actual position (it moves!) */
    private float imx, imz;

    /**
     * AvatarControl constructor. Sets the initial avatar position and orientation, creates the pilot
     * avatar and attaches the needed listeners to interact with the avatars.
     * @param conn place connection object used for communication
     * @param params Hashtable containing avatar's params to be added
     */
    public AvatarControl(Place conn, Hashtable params) {

        /** EventManager identifier Strings are loaded from the parameters we've been passed */
        src = (String) params.get("SRC");
        // clss is the CLASS this control listens on and also the CLASS of its own "delUser"
        // message in destroyPilotUser.
        clss = (String) params.get("CLASS");

        /** Further initialization of the arguments that have been passed */
        browser = (Browser) params.get("browser");
        root = (DynamicObject) params.get("root");
        chatWin = (ChatWindow) params.get("chatWin");
        codeBase = (String) params.get("codeBase");
        avtRep = (String) params.get("avatar");
        this.conn = conn;
        // username is the OWNER of the move subscription and is used to skip events about this
        // user's own avatar.
        username = this.conn.getUser();
        // The rotation axis is fixed to Y (0,1,0). Move events overwrite only [1] and [3], so [0]
        // and [2] stay zero for every remote avatar.
        actualOrientation[0] = 0.0F;
        actualOrientation[1] = 1.0F;
        actualOrientation[2] = 0.0F;
        // Half-width, in X and Z, of the square around the pilot inside which remote avatars are
        // moved or shown.
        influenceArea = Constants.getInfluenceArea();
        users = new Hashtable();

        /** Create event subscriptions */
        subscription.put("CLASS", clss);
        subscription.put("SRC", src);
        subscription.put("WORLD", this.conn.getWorld());
        subscription.put("PLACE", this.conn.getPlaceId());

        // This second filter takes events from the move proxy owned by this user in this world and
        // place, apart from the CLASS/SRC subscription above.
        moveSubscription.put("SENDER", "MOVEPROXY");
        moveSubscription.put("OWNER", username);
        moveSubscription.put("WORLD", this.conn.getWorld());
        moveSubscription.put("PLACE", this.conn.getPlaceId());


        // The three registrations share one try. If one throws, the later ones are skipped and the
        // constructor still goes on.
        try {
            /** Register this listener in the event manager */
            this.conn.addPlaceListener(this);

            /** Add subscription events and initialize class attributes */
            this.conn.addPlaceListener(this, subscription);
            this.conn.addPlaceListener(this, moveSubscription);

        } catch (Exception e) {
            Debug.error(e);
        }


        /** Random class used for calculate avatar's position and orientation */
        Random random = new Random();

        /** Avatar position randomly calculated */
        Float position[] = new Float[3];
        // nextInt() % 7 lies in -6..6, so abs gives 0..6 and X is one of -3.5, -2.5 ... 2.5. For
        // example, a remainder of -4 gives 0.5.
        position[0] = new Float(Math.abs(random.nextInt() % 7) - 3.5f);
        position[1] = new Float(0.0f);
        // Same scheme with % 4: 0..3 minus 2 gives Z in -2..1.
        position[2] = new Float(Math.abs(random.nextInt() % 4) - 2);

        /** Avatar orientation randomly calculated */
        Float orientation[] = new Float[4];
        orientation[0] = new Float(0.0f);
        orientation[1] = new Float(1.0f);
        orientation[2] = new Float(0.0f);
        // Angle in radians about the Y axis, in [0, 6.28).
        orientation[3] = new Float(random.nextFloat() * 6.28);

        chatWin.consoleMessage("Adding user: " + username);

        /** New AvatarView object is created and initialized */
        avtRep = codeBase + "resources/avatars/" + avtRep;
        Hashtable paramsAvt = new Hashtable();
        paramsAvt.put("browser", browser);
        paramsAvt.put("root", root);
        paramsAvt.put("USER", username);
        paramsAvt.put("POS", position);
        paramsAvt.put("ORI", orientation);
        paramsAvt.put("avtRep", avtRep);
        paramsAvt.put("chatWin", chatWin);
        currentUser = new AvatarPilotView(conn, paramsAvt);
        currentUser.init();

        /** Now we need to get all the users in the place, not the user list maintained by the UsersServer */
        // before the ask: the answers are checked against this list as they arrive
        usersInPlace = conn.getUsers();

        /** Ask for users in place to see who answers in order to create non-pilot avatar views */
        getUsers();
    }

    /**
     * Generates an event in M.O.V.E. from the <code>sender</code> to everybody
     * in order to receive data about other users in this pair avatarControl-smartSpaceHabitation
     * @see ants.move.core.models.avatar.AvatarModel
     */
    public void getUsers() {
        // Asks go to CLASS "Avatar". A pilot model answers only asks whose USER differs from its
        // own.
        Hashtable message = new Hashtable();
        message.put("CLASS", "Avatar");
        message.put("SRC", src);
        message.put("WORLD", conn.getWorld());
        message.put("PLACE", conn.getPlaceId());
        message.put("USER", username);
        message.put("METHOD", "ask");
        try {
            conn.send(message);
        } catch (SessionException e) {
            System.err.println("SessionException: Sending 'ask' event: " + e);
        }
    }


    /**
     * Destroys this user's avatar:
     * generates "delUser" events to the Avatar and the AvatarControl associated to this node.
     */
    public void destroyPilotUser() {
        // Two messages are sent, one for the Avatar models and one for the AvatarControls, and
        // each send is tried even if the other fails. This control also receives its own message,
        // and its "delUser" branch then calls leaveSession.
        Hashtable avatarMessage = new Hashtable();
        avatarMessage.put("CLASS", "Avatar");
        avatarMessage.put("SRC", src);
        avatarMessage.put("WORLD", conn.getWorld());
        avatarMessage.put("PLACE", conn.getPlaceId());
        avatarMessage.put("USER", username);
        avatarMessage.put("METHOD", "delUser");
        try {
            conn.send(avatarMessage);
        } catch (SessionException e) {
            System.err.println("SessionException: Sending 'delUser' (Avatar) event: " + e);
        }
        Hashtable controlMessage = new Hashtable();
        controlMessage.put("CLASS", clss);
        controlMessage.put("SRC", src);
        controlMessage.put("WORLD", conn.getWorld());
        controlMessage.put("PLACE", conn.getPlaceId());
        controlMessage.put("USER", username);
        controlMessage.put("METHOD", "delUser");
        try {
            conn.send(controlMessage);
        } catch (SessionException e) {
            System.err.println("SessionException: Sending 'delUser' (AvatarControl) event: " + e);
        }
    }

    /**
     * Indicates to this PlaceListener that an event has occurred at a place
     * to which it is listening using <code>addPlaceListener()</code>.
     * @param event Hashtable representing the event that
     *              has occurred, completed with the World and Place information.
     */
    public void eventArrived(Hashtable event) {
        // Every event must carry METHOD; a missing one throws NullPointerException in each
        // comparison below.
        if (((String) event.get("METHOD")).equals("move")) {
            // Moves are applied only to known remote avatars. The pilot is never in users, so its
            // own moves are ignored here.
            if (users.containsKey(((String) event.get("USER")))) {
                // actualPosition, actualOrientation, imx and imz are shared scratch fields, so
                // parsing and the area test must not interleave with another event.
                synchronized(this) {
                actualPosition[0] = Float.valueOf((String) event.get("PX")).floatValue();
                actualPosition[2] = Float.valueOf((String) event.get("PZ")).floatValue();

                imx = currentUser.getModel().getActualPosition(0);
                imz = currentUser.getModel().getActualPosition(2);
                // The strict bounds form an open square of side 2 * influenceArea around the
                // pilot. With influenceArea 5 and the pilot at X 1, Z 2, X must lie in (-4, 6) and
                // Z in (-3, 7). Moves outside the square leave the avatar where it was.
                if ((actualPosition[0] > imx - influenceArea) &&
                        (actualPosition[0] < imx + influenceArea) &&
                        (actualPosition[2] > imz - influenceArea) &&
                        (actualPosition[2] < imz + influenceArea)) {

                    // Y and the orientation are parsed only for moves that will be applied.
                    actualPosition[1] = Float.valueOf((String) event.get("PY")).floatValue();
                    // Move events carry only OY and OA. The same two arrays go to every moveAvatar
                    // call and are overwritten by the next event.
                    actualOrientation[1] = Float.valueOf((String) event.get("OY")).floatValue();
                    actualOrientation[3] = Float.valueOf((String) event.get("OA")).floatValue();
                    ((AvatarView) users.get((String) (event.get("USER")))).moveAvatar(actualPosition, actualOrientation);
                }
                }
            }

        } else if (((String) event.get("METHOD")).equals("exitArea")) {
            // Out-of-area avatars are hidden but kept in users, so later moves still reach them.
            if (users.containsKey(((String) event.get("USER")))) {
                ((AvatarView) users.get((String) (event.get("USER")))).hideAvatar();
            }

        } else if (((String) event.get("METHOD")).equals("answer")) {
            synchronized(this) {
            // Only users on the place list, without an avatar yet and other than this user are
            // accepted; repeated answers are ignored.
            if (usersInPlace.contains(((String) event.get("USER"))) && !(contains(((String) event.get("USER")))) && !((String) event.get("USER")).equals(username)) {
                Float position[] = new Float[3];
                Float orientation[] = new Float[4];
                position[0] = Float.valueOf((String) event.get("PX"));
                position[1] = Float.valueOf((String) event.get("PY"));
                position[2] = Float.valueOf((String) event.get("PZ"));
                orientation[0] = Float.valueOf((String) event.get("OX"));
                orientation[1] = Float.valueOf((String) event.get("OY"));
                orientation[2] = Float.valueOf((String) event.get("OZ"));
                orientation[3] = Float.valueOf((String) event.get("OA"));
                chatWin.consoleMessage("Adding existing user: " + ((String) event.get("USER")));
                Hashtable params = new Hashtable();
                params.put("browser", browser);
                params.put("root", root);
                params.put("USER", (String) event.get("USER"));
                params.put("POS", position);
                params.put("ORI", orientation);
                params.put("avtRep", (String) event.get("AVTREP"));
                params.put("chatWin", chatWin);
                // Numbered from the current count before the put; with two avatars stored this is
                // "3".
                params.put("avatarNum", "" + (users.size() + 1));
                AvatarView user = new AvatarView(conn, params);
                // Stored before init, so contains() already reports the user during init.
                users.put(((String) event.get("USER")), user);
                user.init();

                // The pilot position is read again because the pilot keeps moving.
                imx = currentUser.getModel().getActualPosition(0);
                imz = currentUser.getModel().getActualPosition(2);

                if ((position[0] > imx - influenceArea) &&
                        (position[0] < imx + influenceArea) &&
                        (position[2] > imz - influenceArea) &&
                        (position[2] < imz + influenceArea)) {

                    // Outside the area the view exists but is neither loaded nor shown.
                    user.loadAvatar();
                    user.showAvatar();
                }

            }
            }

        } else if (((String) event.get("METHOD")).equals("newUser")) {
            // Unlike answers, newUser is not checked against usersInPlace. It runs under the same
            // lock as moves.
            synchronized(this) {
            if (!(contains(((String) event.get("USER")))) && !((String) event.get("USER")).equals(username)) {
                Float position[] = new Float[3];
                Float orientation[] = new Float[4];
                position[0] = Float.valueOf((String) event.get("PX"));
                position[1] = Float.valueOf((String) event.get("PY"));
                position[2] = Float.valueOf((String) event.get("PZ"));
                orientation[0] = Float.valueOf((String) event.get("OX"));
                orientation[1] = Float.valueOf((String) event.get("OY"));
                orientation[2] = Float.valueOf((String) event.get("OZ"));
                orientation[3] = Float.valueOf((String) event.get("OA"));

                Hashtable params = new Hashtable();
                params.put("browser", browser);
                params.put("root", root);
                params.put("USER", (String) event.get("USER"));
                params.put("POS", position);
                params.put("ORI", orientation);
                params.put("avtRep", (String) event.get("AVTREP"));
                params.put("chatWin", chatWin);
                params.put("avatarNum", "" + (users.size() + 1));
                AvatarView user = new AvatarView(conn, params);
                users.put(((String) event.get("USER")), user);
                user.init();

                imx = currentUser.getModel().getActualPosition(0);
                imz = currentUser.getModel().getActualPosition(2);

                if ((position[0] > imx - influenceArea) &&
                        (position[0] < imx + influenceArea) &&
                        (position[2] > imz - influenceArea) &&
                        (position[2] < imz + influenceArea)) {

                    user.loadAvatar();
                    user.showAvatar();
                }


            }
            }

        } else if (((String) event.get("METHOD")).equals("delUser")) {
            // remove ignores unknown users. This user's own avatar is never in users, so for it
            // only leaveSession has an effect.
            chatWin.consoleMessage("Removing user: " + ((String) event.get("USER")));
            remove(((String) event.get("USER")));
            if (((String) event.get("USER")).equals(username)) {
                leaveSession();
            }
        }
    }

    /**
     * Indicates if an user is already present in the place:
     * received answers and moves may be ignored when arrive from unknown users
     * @param user user to be found inside the actual user group
     * @return boolean, <code>true</code> when the <code>user</code> is already present
     * in the place (user received its avatar) or <code>false</code> otherwise.
     */
    public boolean contains(String user) {
        return users.containsKey(user);
    }

    /**
     * Removes the avatar represented by <code>user</code> from the world
     * @param user the user to be removed
     */
    public void remove(String user) {
        // Hide first, then leave the session, then drop the entry. An unknown user is a no-op.
        if (users.containsKey(user)) {
            AvatarView currUser = (AvatarView) users.get(user);
            currUser.hideAvatar();
            currUser.leaveSession();
            users.remove(user);
        }
    }

    /**
     * Leaves session cleanly.
     * Removes the AvatarControl listeners from EventManager.
     */
    public void leaveSession() {
        // The filtered subscriptions go first, then the plain listener. An exception skips the
        // removals that remain.
        try {
            conn.removePlaceListener(moveSubscription);
            // Delete event subscriptions
            conn.removePlaceListener(subscription);
            conn.removePlaceListener(this);

        } catch (Exception e) {
            Debug.error(e);
        }
    }

    /**
     * Returns the AvatarView (if there's any) associated to <code>user</code>
     * in this place
     * @param user The user name selected for searching in the place for the avatar representation
     * @return the AvatarView associated to <code>user</code> in this place or <code>null</code> otherwise
     */
    public AvatarView getUser(String user) {
        if (users.containsKey(user)) {
            return ((AvatarView) users.get(user));
        } else {
            return (null);
        }
    }

    public void onMessage(Hashtable msg) {

    }

    /**
     * Indicates to this PlaceListener that the new user has
     * joined this place.
     * @param user the username of the new user who has just joined this place
     */
    public void userJoined(String user) {

    }

    /**
     * Indicates to this PlaceListener that the new user has
     * left this place.
     * @param user the username of the new user who has just left this place
     */
    public void userLeft(String user) {

    }

    /**
     * Indicates to this PlaceListener that the Place User List has changed,
     * due to the user connection closed or another problem.
     * @param user the username of the new user who has just left this place
     */
    public void usersChanged(String user) {
        // Every avatar whose user is no longer in the place list is dropped. The list is copied
        // into a Hashtable for constant-time lookups.
        usersInPlace = conn.getUsers();

        //Check if any of the actual MOVE users was not found in user group list
        // -> remove it

        Hashtable usersTable = new Hashtable();

        Enumeration iter = usersInPlace.elements();
        while (iter.hasMoreElements()) {
            String onlineUser = (String) iter.nextElement();
            usersTable.put(onlineUser, "");
        }
        // Hashtable.keys() returns an Enumeration that is not fail-fast, so remove() inside the
        // loop does not throw ConcurrentModificationException.
        iter = users.keys();
        while (iter.hasMoreElements()) {
            String moveUser = (String) iter.nextElement();
            if (!usersTable.containsKey(moveUser)) {
                System.err.println("[MOVE] - Removing user " + moveUser + " from MOVE!: His ping time has expired.");
                remove(moveUser);
            }
        }
    }
}
