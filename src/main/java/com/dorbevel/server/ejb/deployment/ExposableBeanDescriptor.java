package com.dorbevel.server.ejb.deployment;

import com.dorbevel.BeanRegistry;
import com.dorbevel.ContextUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 *  Baseclass for (remote) classes containing structural information about exposable beans
 *
 */
public class ExposableBeanDescriptor
extends BeanDescriptor {
    protected String homeName;
    protected String remoteName;
    protected String localHomeName;
    protected String localRemoteName;
    protected Class home;
    protected Class remote;
    protected Class localHome;
    protected Class localRemote;
    protected String homeWrapperClassName;
    protected String location;
    protected boolean iiopAccessable;
    protected List  contextBindings;

/**
 *  Sets the homeWrapperClassName property
 *
 * @param  homeWrapperClassName  value
 */
    public void setHomeWrapperClassName(String  homeWrapperClassName) {
        this.homeWrapperClassName = homeWrapperClassName;
    }

/**
 *  Gets the homeWrapperClassName property
 *
 * @return   value
 */
    public String getHomeWrapperClassName() {
        return homeWrapperClassName;
    }


/**
 *  Sets the remoteName property
 *
 * @param  remoteName  value
 */
    public void setRemoteName(String  remoteName) {
        String old = this.remoteName;
        this.remoteName = remoteName;
        firePropertyChange("remoteName",old,remoteName);
    }


/**
 *  Sets the homeName property
 *
 * @param  homeName  value
 */
    public void setHomeName(String homeName) {
        String old = this.homeName;
        this.homeName = homeName;
        firePropertyChange("homeName",old,homeName);
    }

/**
 *  Sets the localRemoteName property
 *
 * @param  localRemoteName  value
 */
    public void setLocalRemoteName(String localRemoteName) {
        String old = this.localRemoteName;
        this.localRemoteName = localRemoteName;
        firePropertyChange("localRemoteName",old,localRemoteName);
    }

/**
 *  Sets the localHomeName property

 * @param  localHomeName  value
 */
    public void setLocalHomeName(String localHomeName) {
        String old = this.localHomeName;
        this.localHomeName = localHomeName;
        firePropertyChange("localHomeName",old,localHomeName);
    }


/**
 *  Gets the homeName attribute of the ExposableBeanDescriptor object
 *
 * @return    The homeName value
 */
    public String getHomeName() {
        return homeName;
    }


/**
 *  Gets the remoteName attribute of the ExposableBeanDescriptor object
 *
 * @return    The remoteName value
 */
    public String getRemoteName() {
        return remoteName;
    }

/**
 *  Gets the localRemoteName attribute of the ExposableBeanDescriptor object
 *
 * @return    The localRemoteName value
 */
    public String getLocalRemoteName() {
        return localRemoteName;
    }


/**
 *  Gets the localHomeName attribute of the ExposableBeanDescriptor object
 *
 * @return    The localHomeName value
 */
    public String getLocalHomeName() {
        return localHomeName;
    }

/**
 *  Gets the home attribute of the ExposableBeanDescriptor object

 * @return    The home value
 */
    public Class getHome() {
        return home;
    }


/**
 *  Gets the remote attribute of the ExposableBeanDescriptor object
 *
 * @return    The remote value
 */
    public Class getRemote() {
        return remote;
    }

/**
 *  Gets the localHome attribute of the ExposableBeanDescriptor object
 *
 * @return    The localHome value
 */
    public Class getLocalHome() {
        return localHome;
    }


/**
 *  Gets the localRemote attribute of the ExposableBeanDescriptor object
 *
 * @return    The localRemote value
 */
    public Class getLocalRemote() {
        return localRemote;
    }


/**
 *  Loads bean-related classes which are contained in the EJB jar
 *
 * @param  registry                    the bean registry
 * @exception  InstantiationException  when a class is missing or of the wrong type
 */
    public void loadEjbClass(BeanRegistry registry) throws InstantiationException {
        super.loadEjbClass(registry);
        // Remote and home names must be given together; either one alone fails the load.
        if (remoteName != null || homeName != null) {
            if (remoteName == null)
                throw new InstantiationException("remote type not specified for bean");

            if (homeName == null)
                throw new InstantiationException("home type not specified for bean");

            try {
                // The expected type is resolved once from the array class name and kept in a
                // static field for all later beans.
                remote = checkedLoadClass(remoteName,remoteArrayClass == null ? (remoteArrayClass = classForName("[Ljavax.ejb.EJBObject;", false)) : remoteArrayClass);
                home = checkedLoadClass(homeName,homeArrayClass == null ? (homeArrayClass = classForName("[Ljavax.ejb.EJBHome;", false)) : homeArrayClass);
            } finally {
                // keep either both classes or neither
                if (remote == null || home == null) {
                    remote=null;
                    home=null;
                }
            }
        }

        // The same pairing rule applies to the local and local-home names.
        if (localHomeName != null || localRemoteName != null) {
            if (localRemoteName == null)
                throw new InstantiationException("local type not specified for bean");

            if (localHomeName == null)
                throw new InstantiationException("local-home type not specified for bean");

            try {
                localRemote = checkedLoadClass(localRemoteName, localRemoteArrayClass == null ? (localRemoteArrayClass = classForName("[Ljavax.ejb.EJBLocalObject;", false)) : localRemoteArrayClass);
                localHome = checkedLoadClass(localHomeName, localHomeArrayClass == null ? (localHomeArrayClass = classForName("[Ljavax.ejb.EJBLocalHome;", false)) : localHomeArrayClass);
            } finally {
                // a failed local load also clears the remote classes
                if (localRemote == null || localHome == null) {
                    home=null;
                    remote=null;
                    localRemote=null;
                    localHome=null;
                }
            }
        }
    }

/**
 *  Loads a class from the classloader, and checks that it conforms to a certain typecode
 *
 * @param  name                        the class name
 * @param  type                        the type the class must implement
 * @return                             the loaded class
 * @exception  InstantiationException  when the class is missing or of the wrong type
 */
    public Class checkedLoadClass(String name, Class type) throws InstantiationException {
        try {
            // Loads with initialization, so the static initializers of the named class run here.
            Class c = Class.forName(name,true,jar.getClassLoader4());
            // Example message: "a.FooHome does not implement javax.ejb.EJBHome (it implements
            // a.Base, java.io.Serializable)". Only interfaces declared directly on the class are
            // listed, and the parenthesis is omitted when there are none.
            if (!type.isAssignableFrom(c)) {
                String s=name+" does not implement "+type.getName();
                Class[] interfaces=c.getInterfaces();
                if (interfaces != null && interfaces.length > 0) {
                    s+=" (it implements ";
                    for (int i=0; i < interfaces.length; i++) {
                        if (i > 0)
                            s+=", ";
                        s+=interfaces[i].getName();
                    }
                    s+=')';
                }
                throw new InstantiationException(s);
            }
            return c;
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Class '"+name+"' not found");
        } catch (Throwable t) {
            if (t instanceof InstantiationException)
                throw (InstantiationException)t;

            throw new InstantiationException("Error loading class '"+name+"': "+t);
        }
    }

/**
 *  Builds string with xml for internal representation
 *
 * @return    the attribute buffer
 */
    public StringBuffer buildAttributesXml() {
        StringBuffer buf = super.buildAttributesXml();

        // The location attribute is always written; without an explicit location it holds the bean
        // name.
        buf.append(" location=\""+XMLUtils.escapeXml(getLocation(true))+"\"");
        if (getHomeWrapperClassName() != null)
            buf.append(" wrapper=\""+XMLUtils.escapeXml(homeWrapperClassName)+"\"");

        if (iiopAccessable)
            buf.append(" iiop-accessable=\"true\"");

        return buf;
    }


/**
 *  Writes xml for internal representation (second part)
 *
 * @param  out                 output
 * @param  indent              indent prefix
 */
    public void writeXml2(PrintWriter out, String indent) throws IOException {
        super.writeXml2(out, indent);

        // Bindings are written after the superclass output, in the order they were added.
        if (contextBindings != null) {
            for (int i=0; i < contextBindings.size(); i++)
                ContextUtils.writeBinding(out, indent+'\t', (Map)contextBindings.get(i));
        }
    }


/**
 *  Gets the contextBindings attribute of the ExposableBeanDescriptor object
 *
 * @return    The contextBindings value
 */
    public List  getContextBindings() {
        // Returns the shared empty list when no binding was added; callers must not modify it.
        if (contextBindings == null)
            return Collections.EMPTY_LIST;
        else
            return contextBindings;
    }


/**
 *  Adds a contextBinding to the ExposableBeanDescriptor object
 *
 * @param  param  The feature to be added to the ContextBinding attribute
 */
    public void addContextBinding(Map  param) {
        if (contextBindings == null)
            contextBindings = new ArrayList();

        contextBindings.add(param);
    }


/**
 *  Write wubclass-specific xml for internal representation
 *
 * @param  out    output
 * @param  indent indent prefix
 */
    public void writeSubclassXml(PrintWriter out, String indent) {
        if (homeName != null)
            out.println(indent + "\t<home>" + XMLUtils.escapeXml(homeName) + "</home>");
        if (remoteName != null)
            out.println(indent + "\t<remote>" + XMLUtils.escapeXml(remoteName) + "</remote>");
        if (localHomeName != null)
            out.println(indent + "\t<local-home>" + XMLUtils.escapeXml(localHomeName) + "</local-home>");
        if (localRemoteName != null)
            out.println(indent + "\t<local>" + XMLUtils.escapeXml(localRemoteName) + "</local>");
    }


    public String getLocation() {
        return getLocation(true);
    }

/**
 *  Gets the location attribute of the ExposableBeanDescriptor object
 *
 * @return    The location value
 */
    public String getLocation(boolean defaulting) {
        // With defaulting, the bean name stands in for an unset location; without it, null is
        // returned.
        if (location == null && defaulting)
            return getName();

        return location;
    }


    /**
     *  Sets the location property
     *
     * @param  location  value
     */
    public void setLocation(String   location) {
      String old = this.location;
      this.location = location;
      firePropertyChange("location", old, location);
    }

/**
 *    Handle a deployment attribute (eg. "location")
 *
 * @param  key   attribute name
 * @param  value attribute value
 */
    protected void setDeploymentAttribute(String  key, String  value) throws InstantiationException {
        // Only "true", in any case, enables iiop; any other value, including null, disables it.
        // Unknown keys go to the superclass.
        if (key.equals("location"))
            location = value;
        else if (key.equals("wrapper"))
            homeWrapperClassName = value;
        else if (key.equals("iiop-accessable"))
            iiopAccessable="true".equalsIgnoreCase(value);
        else
            super.setDeploymentAttribute(key, value);
    }


/**
 *  Handles a mapping tag (context-binding)
 *
 * @param  node                        the tag
 * @return                             true, when the tag was handled
 */
    public boolean parseMappingElement(Node node) throws InstantiationException {
        if (node.getNodeName().equals("context-binding")) {
            addContextBinding(ContextUtils.parseBinding(node));
            return true;
        } else
            return super.parseMappingElement(node);
    }

/**
 *  Handles a deployment tag
 *
 * @param  subchild                    the tag
 * @return                             true, when the tag was handled
 */
    public boolean parseDescriptorElement(Node subchild) throws InstantiationException {
        String tag=subchild.getNodeName();
        if (tag.equals("home"))
            setHomeName(XMLUtils.getStringValue(subchild));
        else if (tag.equals("remote"))
            setRemoteName(XMLUtils.getStringValue(subchild));
        else if (tag.equals("local-home"))
            setLocalHomeName(XMLUtils.getStringValue(subchild));
        else if (tag.equals("local"))
            setLocalRemoteName(XMLUtils.getStringValue(subchild));
        else
            return super.parseDescriptorElement(subchild);
        // Reached only for the four tags handled above.
        return true;
    }


/**
 *  Checks the home wrapper and the timestamps of the classes bound directly to this bean
 *
 * @param  limit  time in the past
 * @return        the result of the superclass check, if no class was updated after limit, or a string describing
 * the reason (class org.xxx was updated)
 */
    public String formatCallTimeout(long limit) {
        // Checks run in a fixed order and the first hit is returned: missing wrapper, then the
        // remote, local, home and local-home classes. A name like "a.b.Foo" is looked up as the
        // jar entry "a/b/Foo.class" and counts as updated when its time is after limit.
        if (getHomeWrapperClassName() == null)
            return "No home wrapper specified for bean '"+getName()+ '\'';

        if (getRemoteName() != null && jar.getEntryTime(getRemoteName().replace('.','/')+".class")>limit)
            return "Class '"+getRemoteName()+"' was updated";

        if (getLocalRemoteName() != null && jar.getEntryTime(getLocalRemoteName().replace('.','/')+".class")>limit)
            return "Class '"+getLocalRemoteName()+"' was updated";

        if (getHomeName() != null && jar.getEntryTime(getHomeName().replace('.','/')+".class")>limit)
            return "Class '"+getHomeName()+"' was updated";

        if (getLocalHomeName() != null && jar.getEntryTime(getLocalHomeName().replace('.','/')+".class")>limit)
            return "Class '"+getLocalHomeName()+"' was updated";

        return super.formatCallTimeout(limit);
    }

    public Class getRemoteType(boolean localAccess) {
        return (localAccess ? localRemote : remote);
    }

    /**
     * Same result as getEffectiveHomeName.
     */
    public String getHomeName(boolean localAccess) {
        return (localAccess ? localHomeName : homeName);
    }

    public String getEffectiveHomeName(boolean localAccess) {
        return (localAccess ? localHomeName : homeName);
    }

    /**
     * Each declared remote or local pair must have been loaded by now. At least one of remote or
     * local must be declared, or the bean is rejected.
     */
    public void finishDeployment() {

        if (remoteName != null) {
            if (homeName == null)
                throw new NullPointerException("homeName was null");

            if (home == null)
                throw new NullPointerException("home was unset for "+getName());

            if (remote == null)
                throw new NullPointerException("remote was unset");
        }

        if (localRemoteName != null) {
            if (localHomeName == null)
                throw new NullPointerException("localHomeName was null");

            if (localHome == null)
                throw new NullPointerException("localHome was unset");

            if (localRemote == null)
                throw new NullPointerException("localRemote was unset");
        }

        if (remoteName == null && localRemoteName == null)
            throw new IllegalStateException("Both remote and local were unset");
    }


/**
 *  queries iiop-accessability
 *
 * @return    true, when this bean is accessabe via iiop
 */
    public boolean isIiopAccessable() {
        return iiopAccessable;
    }

    /**
     * Resolved lazily by loadEjbClass and shared across all instances.
     */
    static Class  homeArrayClass = null;
    static Class  remoteArrayClass = null;
    static Class  localHomeArrayClass = null;
    static Class  localRemoteArrayClass = null;

    /**
     * With direct false, the component type of the named array class is returned, e.g.
     * "[Ljavax.ejb.EJBHome;" gives javax.ejb.EJBHome. A missing class surfaces as
     * NoClassDefFoundError, with the original exception as its cause.
     */
    static Class classForName(String name, boolean direct) {
          try {
            Class c = Class.forName(name);
            return (direct ? c : c.getComponentType());
          } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
          }
    }

    /**
     * Create a new default exposable bean descriptor descriptor for a specific deployment.
     *
     * @param jar The deployment jar this bean is part of.
     */
    public ExposableBeanDescriptor(EJBPackage jar) {
      super(jar);
    }
}
