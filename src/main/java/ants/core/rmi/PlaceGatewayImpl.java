/*
 * Serves place queries over RMI through three manager beans looked up once via JNDI in the
 * constructor. getThings maps the things for a place and tool to their ids. loadModels walks the
 * place's things of tool "Model", keeps those whose tool the place marks active, and maps a
 * seven-entry property vector to either a model instance or an empty string. Query failures are
 * logged and become null, false or a partial table instead of exceptions.
 */
package ants.core.rmi;

import ants.core.Model;
import ants.move.ejb.Place;
import ants.move.ejb.PlaceManager;
import ants.move.ejb.PlaceManagerHome;
import ants.move.ejb.Thing;
import ants.move.ejb.ThingManager;
import ants.move.ejb.ThingManagerHome;
import ants.move.ejb.Tool;
import ants.move.ejb.ToolManager;
import ants.move.ejb.ToolManagerHome;

import com.protomatter.syslog.Syslog;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class PlaceGatewayImpl extends UnicastRemoteObject implements PlaceGateway
{
	private Place currentPlace = null;
	private Thing currentThing = null;
	private Context initial = null;
	private PlaceManager placeManager = null;
	private ThingManager thingManager = null;
	private ToolManager toolManager = null;
	
	/**
	 * The env table goes straight to InitialContext, so it carries the JNDI provider settings.
	 * Each home is narrowed, as RMI-IIOP stubs require, before create() is called. Any Exception
	 * is logged and rethrown as RemoteException, but a NoClassDefFoundError from classForName is
	 * an Error and passes through this catch.
	 */
	public PlaceGatewayImpl(Hashtable env) throws RemoteException
	{
		try
		{
			Syslog.debug(this,"Getting InitialContext reference...");
			initial = new InitialContext(env);
			Object home = initial.lookup("java:comp/env/PlaceManagerBean");
			placeManager = ((PlaceManagerHome)PortableRemoteObject.narrow(home, placeManagerHomeClass == null ?(placeManagerHomeClass = classForName("ants.move.ejb.PlaceManagerHome")) : placeManagerHomeClass)).create();
			
			home = initial.lookup("java:comp/env/ThingManagerBean");
			thingManager = ((ThingManagerHome)PortableRemoteObject.narrow(home, thingManagerHomeClass == null ? (thingManagerHomeClass = classForName("ants.move.ejb.ThingManagerHome")) : thingManagerHomeClass)).create();
			
			home = initial.lookup("java:comp/env/ToolManagerBean");
			toolManager = ((ToolManagerHome)PortableRemoteObject.narrow(home, toolManagerHomeClass == null ? (toolManagerHomeClass = classForName("ants.move.ejb.ToolManagerHome")) : toolManagerHomeClass)).create();
			Syslog.debug(this,"InitialContext for ants.core.rmi.ThingGateway remote object gotten OK.");
		}
		catch(Exception e)
		{
			Syslog.error(this,e);
			throw new RemoteException("Could not initialise place gateway", e);
		}
	}
	
	/**
	 * Returns only thing ids, in the order the manager's collection iterates. An empty collection
	 * gives an empty vector, whereas any exception gives null, so callers must tell the two apart.
	 */
	public Vector getThings(String placeId, String toolId) throws RemoteException
	{
		Vector thingsList = new Vector(); 
		try
		{
			Collection things = thingManager.getThingsByPlaceAndTool(placeId, toolId);
			Syslog.debug(this,"Things in place "+ placeId + " gotten OK.");
			Iterator iter = things.iterator();
			while(iter.hasNext())
			{
				Thing currentThing = (Thing)iter.next();
				thingsList.addElement(currentThing.getId());	
			}
			return thingsList;
		}
		catch(Exception e)
		{
			Syslog.debug(this,"Exception in getThings() returning NULL!!");	
			Syslog.log(this,e);
			return null;
		}
		
	}
	
	/**
	 * True only when the place's property named by the tool id equals "active", ignoring case. A
	 * missing place, a missing property (null makes equalsIgnoreCase throw) or any other failure
	 * gives false.
	 */
	private boolean toolIsActiveInPlace(String placeId, String toolId)
	{
		try
		{
			Place currentPlace = placeManager.getPlace(placeId);
			String toolProperty = currentPlace.getProperty(toolId);
			
			if(toolProperty.equalsIgnoreCase("active"))
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			Syslog.debug(this,"Exception getting active tools from place.");	
			Syslog.log(this,e);
			return false;
		}
		
	}
	
	/**
	 * Each thing's name is used as the tool id. Keys hold, in order, the class name, thing id,
	 * tool type, tool name, and the tool's teacher, VRML and node properties. Vector equality is
	 * by content, so a later entry with the same seven values replaces an earlier one.
	 */
	public Hashtable loadModels(String place) throws RemoteException
	{
		//Load every model tool that is active in the given place
		Hashtable models = new Hashtable();
		try
		{
			Collection modelTypes = thingManager.getThingsByPlaceAndTool(place, "Model");
			Iterator it = modelTypes.iterator();
			while(it.hasNext())
			{
				Thing currMT = (Thing)it.next();
				String toolId = currMT.getName();
				Syslog.debug(this,"Tool Id = " + toolId); 
				// This inner try confines a failure to one thing, such as an unknown tool or a
				// class that cannot be loaded, instantiated or cast to Model, so the loop logs it
				// and moves on.
				try
				{
					Tool modelTool = toolManager.getTool(toolId);
					if(toolIsActiveInPlace(place, toolId))
					{
						String modelClassString = modelTool.getProperty("model");
						// The marker "----" means the tool has no model class, so an empty string
						// is stored instead of an instance. A missing model property throws here
						// and skips the thing.
						if(!modelClassString.equals("----"))
						{
							Syslog.debug(this, "Model class to be loaded: "+ modelClassString);
							// The class needs a public no-argument constructor.
							Model mod = (Model)(Class.forName(modelClassString).newInstance());
							Vector modelProperties = new Vector();
							modelProperties.addElement(modelClassString);
							modelProperties.addElement(currMT.getId());
							Syslog.debug(this, "Model Id: "+ currMT.getId());
							modelProperties.addElement(modelTool.getType());
							Syslog.debug(this, "Model thing Type: "+ modelTool.getType());
							modelProperties.addElement(modelTool.getName());
							Syslog.debug(this, "Model name: "+ modelTool.getName());
							modelProperties.addElement(modelTool.getProperty("teacher"));
							modelProperties.addElement(modelTool.getProperty("VRML"));
							modelProperties.addElement(modelTool.getProperty("node"));
							models.put(modelProperties, mod);
						}
						else
						{
							Vector modelProperties = new Vector();
							modelProperties.addElement(modelClassString);
							modelProperties.addElement(currMT.getId());
							modelProperties.addElement(modelTool.getType());
							modelProperties.addElement(modelTool.getName());
							modelProperties.addElement(modelTool.getProperty("teacher"));
							modelProperties.addElement(modelTool.getProperty("VRML"));
							modelProperties.addElement(modelTool.getProperty("node"));
							models.put(modelProperties, new String(""));
						}
					}
					else
					{
						Syslog.debug(this,"Tool " + toolId + " is not active in this place.");
					}
				}
				catch(Exception e)
				{
					Syslog.debug(this,"Tool " + toolId + " has been deactivated:" + e);	
				}	
			}
		}
		catch(Exception e)
		{
			Syslog.log(this,e);
		}
		
		return models;
	}
	
		
	/**
	 * Resolved on first construction and reused by later instances.
	 */
	static Class placeManagerHomeClass;
	static Class thingManagerHomeClass;
	static Class toolManagerHomeClass;
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error.
	 */
	static Class classForName(String name)
    {
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());	
		}   		
    }
}
