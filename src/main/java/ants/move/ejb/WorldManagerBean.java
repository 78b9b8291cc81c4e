/*
 * Gives callers a session facade over the world entity home. The home is looked up once in
 * ejbCreate, and every method delegates to it. Failures are logged and swallowed, so callers
 * receive an empty collection or null instead of an exception.
 */
package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.util.Collection;

import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class WorldManagerBean implements SessionBean 
{
	/**
	 * Stays null if the lookup in ejbCreate fails. Later calls then fail inside their try blocks
	 * and fall back to their logged defaults.
	 */
	WorldHome worldHome;
	
	public void ejbCreate()
	{
		try{
			InitialContext ctx = new InitialContext();

		       	java.lang.Object objRef = ctx.lookup("java:comp/env/WorldBean");
		       	worldHome = 
		            (WorldHome) PortableRemoteObject.narrow(objRef, 
		                                                WorldHome.class);
			
		}catch(Exception eC){
			Syslog.error(this, "Unable to create Manager");	
		}
	}

	/**
	 * Returns an empty list when the finder throws, which includes the ObjectNotFoundException
	 * raised for an empty world table.
	 */
	public Collection getWorlds(){
		Collection worlds = new java.util.ArrayList();
		try{
			worlds = worldHome.findByAll();
		}catch (Exception gwE){
			Syslog.debug(this, "getWorlds() : Contains 0 worlds");
		}
		return worlds;	
	}

 	/**
 	 * Returns null when no world has this id or the lookup fails.
 	 */
 	public World getWorld(String id){
		World world = null;
		try {
                        world = worldHome.findByPrimaryKey(id);

                } catch (Exception gwE) {
			Syslog.error(this, "getWorld("+id+") : " + gwE);
                }
		return world;
	}
	
	/**
	 * If a setter fails after create, the created world is removed again and null is returned.
	 */
	public World createWorld(String id, String name, String type){
		World world = null;
		try {
			world = worldHome.create(id);
			world.setName (name);
			world.setType (type);
		}catch (Exception gwE) {
			Syslog.error(this, "createWorld("+id+","+name+","+type+") : " + gwE);
			if (world != null) {
				try {
					((EJBObject) world).remove();
				} catch (Exception removeEx) {
					Syslog.error(this, "createWorld("+id+") : unable to remove partial world : " + removeEx);
				}
				world = null;
			}
		}
		return world;
	}

	/**
	 * Both a failed lookup and a failed remove are only logged; the caller is not told whether the
	 * world was removed.
	 */
	public void removeWorld(String id){
		World world = null;
		try {
			world = worldHome.findByPrimaryKey(id);
			((EJBObject) world).remove();
		}catch (Exception gwE) {
			Syslog.error(this, "removeWorld("+id+") : " + gwE);
		}
	}

    	public void
    	setSessionContext(SessionContext contaxto) { }
  
	public void
    	ejbRemove() { }
  
	public void
   	ejbActivate() { }
  
    	public void
   	ejbPassivate() { }
  
    
	public void
    	ejbLoad() { }
  
    	public void
    	ejbStore() { }
	
}
