package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Session bean that manages users through the user bean home.
 * The methods defined here will be available on the component
 * stub object.
*/
public class UserManagerBean implements SessionBean {
    UserHome userHome;
    static Class userHomeClass;

    /** Called by the container to initialize the bean; looks up the user home.
     */
    public void ejbCreate() {
        try {
            InitialContext ctx = new InitialContext();
            Object objRef = ctx.lookup("java:comp/env/UserBean");
            userHome = (UserHome)PortableRemoteObject.narrow(objRef,
                    userHomeClass == null ? userHomeClass =
                    classForName("ants.move.ejb.UserHome") : userHomeClass);
        } catch (Exception ex) {
            Syslog.error(this, "Unable to create Manager");
            throw new EJBException(ex);
        }

    }

    public Collection getUsers() {
        Collection users = new ArrayList();
        try {
            users = userHome.findByAll();
        } catch (Exception ex) {
            Syslog.debug(this, "getUsers() : Contains 0 users");
        }
        return users;
    }

    public User getUser(String login) {
        User user = null;
        try {
            user = userHome.findByPrimaryKey(login);
        } catch (Exception ex) {
            Syslog.debug(this, "getUser(" + login + ") : " + ex);
        }
        return user;
    }

    public User createUser(String login, String password, String role) {
        User user = null;
        try {
            user = userHome.create(login);
            user.setPassword(password);
            user.setRole(role);
        } catch (Exception ex) {
            Syslog.error(this, "createUser(" + login + ",***," + role + ") : " + ex);
            throw new EJBException(ex);
        }
        return user;
    }

    public void removeUser(String login) {
        User user = null;
        try {
            user = userHome.findByPrimaryKey(login);
            user.remove();
        } catch (Exception ex) {
            Syslog.error(this, "removeUser(" + login + ") : " + ex);
            throw new EJBException(ex);
        }
    }

    /**
     * Set the associated session context. The container calls this method
     * after the instance creation. The context is not kept.
     *
     * This method is called with no transaction context.
     *
     * @param    ctx    A SessionContext interface for the instance.
     */
    public void setSessionContext(final SessionContext ctx) {}

    /**
     * A container invokes this method before it ends the life of the session
     * object.
     * This happens as a result of a client's invoking a remove operation,
     * or when a container decides to terminate the session object.
     *
     * This method is called with no transaction context.
     */
    public void ejbRemove() {}

    /**
     * The activate method is called when the instance is activated
     * from its "passive" state.
     * The instance should acquire any resource that it has released earlier in the
     * ejbPassivate() method.
     *
     * This method is called with no transaction context.
     */
    public void ejbActivate() {}

    /**
     * The passivate method is called before the instance enters
     * the "passive" state.
     * The instance should release any resources that it can
     * re-acquire later in the ejbActivate() method.
     *
     * This method is called with no transaction context.
     */
    public void ejbPassivate() {}

    /**
     * Does nothing.
     */
    public void ejbLoad() {}

    /**
     * Does nothing.
     */
    public void ejbStore() {}

    static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
      }
    }
}
