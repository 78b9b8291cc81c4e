package ants.move.core.models.avatar;

import ants.comm.RemoteEventListener;
import ants.comm.SessionException;
import ants.core.Place;
import ants.util.Debug;

import java.util.Hashtable;

/**
 * Class used to respond to ping messages coming from UserManager MOVE server
 * for knowing the actual situation of the users in order to be able to remove
 * the un-active users.
 *
 */
public class PingResponder extends Thread implements RemoteEventListener {

    private String userName;
    private Thread thread;
    private Place conn;
    private String clss;
    private String src;

    /** Subscription Hashtable in order to register correctly */
    private Hashtable subscription = new Hashtable();

    public PingResponder(String userName, Place conn) {
        this.userName = userName;
        this.conn = conn;

        this.clss = "PingResponder";
        this.src = "UserManager";

        /** Create event subscriptions */
        subscription.put("CLASS", clss);
        subscription.put("SRC", src);

        try {
            /** Add Event listeners and initialize class attributes */
            this.conn.addPlaceListener(this, subscription);

        } catch (Exception e) {
            Debug.error(e);
        }

        thread = new Thread(this);
        thread.start();
    }

    public void eventArrived(Hashtable event) {
        // Each PING is answered once; other methods are ignored.
        if (((String) event.get("METHOD")).equals("PING")) {
            Hashtable msg = new Hashtable();
            msg.put("CLASS", "Ping");
            msg.put("SRC", "UserManager");
            msg.put("WORLD", conn.getWorld());
            msg.put("PLACE", conn.getPlaceId());
            msg.put("METHOD", "PING_OK");
            // PING_TIMESTAMP is echoed unchanged next to this client's clock in milliseconds,
            // letting the server match the reply to its ping.
            msg.put("PING_TIMESTAMP", (String) event.get("PING_TIMESTAMP"));
            msg.put("PING_OK_TIMESTAMP", "" + System.currentTimeMillis());

            try {
                // Sent to the named users server instead of being broadcast to the place.
                conn.send2("MOVEUsersServer", msg);
            } catch (SessionException e) {
                System.err.println("SessionException: Sending 'PING_OK' (AvatarControl) event: " + e);
            }
        }
    }

    /**
     * Removes the subscription, so later pings are no longer delivered here.
     */
    public void destroy() {
        try {
            conn.removePlaceListener(subscription);

        } catch (Exception e) {
            Debug.error(e);
        }
    }


}
