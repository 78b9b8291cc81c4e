/*
 * Session facade over the place entity home whose business methods never throw. Lookups, creation
 * and removal go through PlaceHome, and any failure is logged and turned into an empty collection,
 * a null place or no action. ejbCreate must obtain the home first; if that fails, placeHome stays
 * null and each later call ends in its catch block.
 */
package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class PlaceManagerBean implements SessionBean
{
    PlaceHome placeHome;
    /**
     * Shared by all instances and loaded lazily by name on the first ejbCreate.
     */
    static Class placeHomeClass;

    public void ejbCreate()
    {
        try
        {
            InitialContext ctx = new InitialContext();
            Object objRef = ctx.lookup("java:comp/env/PlaceBean");
            // The object from JNDI is narrowed to PlaceHome before use. A missing class raises
            // NoClassDefFoundError, which the catch below does not handle because it is an Error,
            // not an Exception.
            placeHome = (PlaceHome)PortableRemoteObject.narrow(objRef, (placeHomeClass == null) ? (placeHomeClass =
                loadClass("ants.move.ejb.PlaceHome")) : placeHomeClass);
        }
        catch (Exception ex)
        {
            Syslog.error(this, "Unable to create EJB");
        }
    }

    public Collection getPlaces(String worldId)
    {
        Collection places = new ArrayList();
        try
        {
            // A world with no places makes the finder throw ObjectNotFoundException, so the catch
            // returns the empty list created above and logs it only at debug level.
            places = placeHome.findByWorld(worldId);
        }
        catch (Exception ex)
        {
            Syslog.debug(this, "getPlaces(" + worldId + ") : Contains 0 places");
        }
        return places;
    }


    public Place getPlace(String id)
    {
        Place place = null;
        try
        {
            // Returns null both when no place has this id and when the lookup itself fails.
            place = placeHome.findByPrimaryKey(id);
        }
        catch (Exception ex)
        {
            Syslog.error(this, "getPlace(" + id + ") : " + ex);
        }
        return place;
    }


    /**
     * If create fails, null is returned. If a setter fails afterwards, the created place is removed
     * again and null is returned.
     */
    public Place createPlace(String id, String name, String type, String worldId)
    {
        Place place = null;
        try
        {
            place = placeHome.create(id);
            place.setName(name);
            place.setType(type);
            place.setWorldId(worldId);
        }
        catch (Exception ex)
        {
            Syslog.error(this, "createPlace(" + id + "," + name + "," + type + "," + worldId + ") : " + ex);
            if (place != null)
            {
                try
                {
                    place.remove();
                }
                catch (Exception removeEx)
                {
                    Syslog.error(this, "createPlace(" + id + ") : unable to remove partial place : " + removeEx);
                }
                place = null;
            }
        }
        return place;
    }


    public void removePlace(String id)
    {
        Place place = null;
        try
        {
            // Any failure, including an unknown id, is only logged, so the caller cannot tell
            // whether anything was removed.
            place = placeHome.findByPrimaryKey(id);
            place.remove();
        }
        catch (Exception ex)
        {
            Syslog.error(this, "removePlace(" + id + ") : " + ex);
        }

    }


    public void setSessionContext(SessionContext contaxto) { }


    public void ejbRemove() { }


    public void ejbActivate() { }


    public void ejbPassivate() { }


    public void ejbLoad() { }


    public void ejbStore() { }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, so a missing class surfaces as an
     * Error.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
