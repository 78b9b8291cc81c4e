/*
 * Session facade over the Thing entity home: ejbCreate looks the home up once, and each business
 * method hands off to a home finder, create or remove. Exceptions thrown inside those calls are
 * caught and logged. The lookup methods then return an empty collection or null, and createThing
 * and removeThing report nothing to the caller. If the home lookup failed, thingHome stays null,
 * so every later call fails inside its try block and ends with those same results.
 */
package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class ThingManagerBean implements SessionBean
{

  /**
   * Set only by ejbCreate, and null if the JNDI lookup or the narrow failed.
   */
  ThingHome thingHome;

  public void ejbCreate()
  {
    try {
      InitialContext ctx = new InitialContext();
      Object objRef = ctx.lookup("java:comp/env/ThingBean");
       thingHome = (ThingHome)
       PortableRemoteObject.narrow(objRef, ThingHome.class);

    } catch (Exception eC) {
      Syslog.error(this,"Unable to create Manager");
    }
  }

  // Return collection of things in the place specified
  // by ownerID
  
  public Collection getThings(String ownerID)
  {
    // Starts as an empty list, so when a finder throws ObjectNotFoundException for zero matches,
    // the caller gets an empty collection rather than null.
    Collection things = new ArrayList();
    try 
    { 
      things = thingHome.findByPlace(ownerID);
    } catch (Exception e) {
      Syslog.debug(this,"getThings(" + ownerID + ") : Contains 0 things");
    }
    return things;
  }

  // Return collection of things in the place specified
  // by ownerID that use the given tool
  
  public Collection getThingsByPlaceAndTool(String ownerID, String toolId)
  {
    Collection things = new ArrayList();
    try 
    { 
      things = thingHome.findByPlaceAndTool(ownerID,toolId);
    } catch (Exception e) {
      Syslog.debug(this,"getThingsByPlaceAndTool(" + ownerID + "," + toolId + ") : Contains 0 things");
    }
    return things;
  }
  
  /**
   * Does the same as getThings; both call findByPlace.
   */
  public Collection getThingsByPlace(String ownerId)
  {
    Collection things = new ArrayList();
    try 
    { 
      things = thingHome.findByPlace(ownerId);
    } catch (Exception e) {
      Syslog.debug(this,"getThingsByPlace(" + ownerId + ") : Contains 0 things");
    }
    return things;
  }

  /**
   * Returns null both when no thing has this id and when the lookup itself failed; only the log
   * tells the two apart.
   */
  public Thing getThing(String id)
  {
    Thing thing = null;

    try
    {
      thing = thingHome.findByPrimaryKey(id);
    }catch(Exception e)
    { 
      Syslog.error(this,"getThing(" + id + ") : " + e);
    }
    return thing;
  }

  public Thing createThing(String id, String name, String placeId, String toolId)
  {
    Thing thing = null;

    try
    {
      // create stores just the id. The three setters change the cached fields, which are persisted
      // later. If a setter throws, the created row is removed again and null is returned.
      thing = thingHome.create(id);
      thing.setName(name);
      thing.setPlaceId(placeId);
      thing.setToolId(toolId);
    }
    catch(Exception e)
    {
      Syslog.error(this,"createThing(" + id + "," + name + "," + placeId + "," + toolId + ") : "
                + e);
      // thing is non-null only if create succeeded, so only then is there a row to undo.
      if (thing != null)
      {
        try
        {
          ((EJBObject) thing).remove();
        }catch(Exception removeEx)
        {
          Syslog.error(this,"createThing(" + id + ") : unable to remove partial thing : " + removeEx);
        }
        thing = null;
      }
    }
    return thing;
  }

  /**
   * A missing id or a failed remove is only logged, so the caller cannot tell whether anything was
   * deleted.
   */
  public void removeThing(String id)
  {
    Thing thing = null;
    try
    {
      thing = thingHome.findByPrimaryKey(id);
      ((EJBObject) thing).remove();
    }catch(Exception e)
    {
      Syslog.error(this,"removeThing(" + id + ") : " + e);
    }
  }

  ////    Session methods

  public void setSessionContext(SessionContext context) { }

  /**
   * The bean holds no state besides thingHome, so these lifecycle callbacks have nothing to do.
   */
  public void ejbRemove() { }
  public void ejbActivate() { }
  public void ejbPassivate() { }
  public void ejbLoad() { }
  public void ejbStore() { }
}
