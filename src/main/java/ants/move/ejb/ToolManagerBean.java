/*
 * Acts as a session facade over the tool entity home: ejbCreate looks up ToolHome once, and each
 * method then calls a finder, create or remove on it. Every failure is logged through Syslog and
 * turned into a null or empty result instead of an exception. If the lookup fails, toolHome stays
 * null and later calls fail inside their own try blocks.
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

public class ToolManagerBean implements SessionBean {

    /**
     * Set only by ejbCreate; stays null if the JNDI lookup or narrow fails.
     */
    ToolHome toolHome;
    
    public void ejbCreate() {
        try {
            InitialContext ctx = new InitialContext();
            Object objRef = ctx.lookup("java:comp/env/ToolBean");
            toolHome = (ToolHome)PortableRemoteObject.narrow(
							     objRef,ToolHome.class);
        } catch(Exception e) {
            Syslog.error(this,"Unable to create Manager");
        }
    }

    public Collection getTools() {
      Collection tools = new ArrayList();
      try {
        tools = toolHome.findByAll();
      } catch(Exception e) {
	// Reached when findByAll finds no rows and throws ObjectNotFoundException, but also on any
	// other failure, so an empty list does not prove the table is empty.
	Syslog.debug(this,"getTools() : Contains 0 tools");
      }
      return tools;
    }

    public Tool getTool(String id) {
      Tool tool = null;
      try {
        tool = toolHome.findByPrimaryKey(id);
      } catch(Exception e) {
	Syslog.error(this,"getTool("+id+") : "+e);
      } 
      // Returns null both for an unknown id and for any other lookup failure.
      return tool;
    }
 
    public Tool createTool(String id, String name,String type) {
      Tool tool = null;
      try {
	// The description is not set here, so it stays null until set through the entity.
	tool = toolHome.create(id);
	tool.setName(name);
	tool.setType(type);
      } catch(Exception e) {
        Syslog.error(this,"createTool("+id+","+name+","+type+") : "+e);
        // If create succeeded but a setter failed, the partly initialised tool is removed so the
        // caller gets null rather than a half-filled tool.
        if (tool != null) {
          try {
            ((EJBObject)tool).remove();
          } catch(Exception removeEx) {
            Syslog.error(this,"createTool("+id+") : unable to remove partial tool : "+removeEx);
          }
          tool = null;
        }
      }
      return tool;
    }
 
    public void removeTool(String id) {
      Tool tool = null;
      try {
	// An unknown id makes the finder throw, so removing a missing tool is only logged.
	tool = toolHome.findByPrimaryKey(id);
        ((EJBObject)tool).remove();
      } catch(Exception e) {
	    Syslog.error(this,"removeTool("+id+") : "+e);
      }
    }
    
    public void setSessionContext(SessionContext contaxto) { } 

    public void ejbRemove() { }

    public void ejbActivate() { }

    public void ejbPassivate() { }

    public void ejbLoad() { }

    public void ejbStore() { }
  
}
