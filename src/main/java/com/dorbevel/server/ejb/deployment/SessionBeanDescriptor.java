/*
 * Describes one session bean for deployment. It is built from a session element, takes extra
 * settings through setDeploymentAttribute and parseDeployment, and writes both forms back out with
 * writeXml and writeXml2. createHome turns these settings into a home: it loads the home wrapper
 * class, wires in the container, transactions, metadata and run-as user, and passes the timeouts
 * in milliseconds to the stateful or stateless home. Timeouts are kept in seconds, with -1 for
 * never; initDefaults sets 1800 for stateful sessions and 60 for the stateless cache.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.RoleUser;
import com.dorbevel.EjbApplicationModule;
import com.dorbevel.BeanRegistry;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
	protected boolean stateful;
	/**
	 * Replication kind as parsed by parseReplicationType: 0 for none, 1 for file, 2 for cluster.
	 */
	protected int replicationType;
	/**
	 * Stateful session timeout in seconds, with -1 for never; createHome scales it to
	 * milliseconds.
	 */
	protected int timeout;
	protected int cacheTimeout;
	/**
	 * Null means fall back to getLocation(); the marker "[NONE]" means no persistence file (see
	 * getPersistenceFilename).
	 */
	protected String persistenceFilename;
	
	public void setStateful(boolean b)
	{
		stateful = b;
	}
	
	public boolean isStateful()
	{
		return stateful;
	}
	
	public AbstractEJBHome createHome(EjbApplicationModule ejbDomain, ClassLoader loader) throws java.lang.InstantiationException
	{
		try
		{
			AbstractEJBHome home;
			if (getHomeWrapperClassName() != null)
			{
				Class homeClass = Class.forName(getHomeWrapperClassName(), true, loader);
				home = (AbstractEJBHome)homeClass.newInstance();
				home.initContainer(ejbDomain, jar.getDeployment(), getSecurityRoleMap());
				// Transaction type 1 is bean-managed (writeXml prints it as Bean); every other
				// type makes the home active.
				home.setActive(getTransactionType() != 1);
				home.setTransactionManager(ejbDomain.getApplication().getServer().getTransactionManager());
				home.setMetaData(new DorbevelEJBMetaData(home, getRemote(), getHome(), null, true, isStateful(), 0, 0));
				home.setBindingPath( getLocation());
			}
			else
			{
				throw new NullPointerException("home-wrapper classname was null");
			}

			// A run-as role must exist in the package; a named run-as user takes precedence over a
			// user built from that role.
			if((getSecurityIdentity() != null) && (getSecurityIdentity().getRoleName() != null))
			{
				SecurityRole songRole = jar.findSecurityRole(getSecurityIdentity().getRoleName());
				if(songRole == null)
				{
					throw new InvalidEJBAssemblyException("No role named '" + getSecurityIdentity().getRoleName() + "' as specified in security-identity found in " + jar, "22.5");
				}

				if(getRunAsUser() != null)
				{
					home.setRunAsUser(ejbDomain.getApplication().getUserManager().getUser(getRunAsUser()));
				}
				else
				{
					home.setRunAsUser(new RoleUser(songRole));
				}
			}

			// The cast must match the wrapper class loaded above; a mismatch throws
			// ClassCastException, which the generic catch below wraps. Example: the default
			// timeout of 1800 s becomes 1,800,000 ms, and never (-1) becomes -1000.
			if (stateful)
			{
				StatefulSessionEJBHome shome = ((StatefulSessionEJBHome)home);
				shome.sessionTimeout = (long)timeout * 1000L;
			}
			else
			{
				StatelessSessionEJBHome shome = ((StatelessSessionEJBHome)home);
				shome.setCacheTimeout( (long) cacheTimeout * 1000L );
			}
			
			return home;
		}
		catch (java.lang.InstantiationException e)
		{
			// Rethrown unchanged, so it is not logged and rewrapped by the generic catch below.
			throw e;
		}
		catch (java.lang.Exception e)
		{
			// Any other failure, including the null wrapper name above, is logged and turned into
			// an InstantiationException carrying the original exception's class name and message.
			jar.getContainer().getApplication().log("Error creating home instance for " + getName(), e);
			throw new java.lang.InstantiationException("Error creating home instance: " + e.getClass().getName() + " (" + e.getMessage() + ")");
		}
	}

	/**
	 * Writes the standard session element: transaction type 1 appears as Bean and any other as
	 * Container, and transaction-scope is written only when it is Local.
	 */
	public void writeXml(PrintWriter writer, String indent) throws IOException
	{
		writer.println(indent + "<session>");
        
        super.writeXml(writer, indent);
            
        writer.println(indent + "\t<session-type>" + (stateful ? "Stateful" : "Stateless") + "</session-type>");
        writer.println(indent + "\t<transaction-type>" + (transactionType == 1 ? "Bean" : "Container") + "</transaction-type>");
        if (transactionScope != null && transactionScope.equalsIgnoreCase("Local"))
		{
			writer.println(indent + "\t<transaction-scope>Local</transaction-scope>");
		}
		
		com.dorbevel.xml.XMLUtils.writeElements(getTagLibs(),writer,indent+'\t');
		if(ejbReferences != null){
			Collections.sort(ejbReferences);        
			com.dorbevel.xml.XMLUtils.writeElements(getLocales(),writer,indent+'\t');
		}
        com.dorbevel.xml.XMLUtils.writeElements(getSecurityRoleReferences(),writer,indent+'\t');
        if(securityIdentity != null)
        {
          securityIdentity.writeXml(writer,indent+'\t');
        }
        com.dorbevel.xml.XMLUtils.writeElements(getEjbRefs(),writer,indent+'\t');
		com.dorbevel.xml.XMLUtils.writeElements(getResourceEnvironmentReferences(),writer,indent+'\t');
		
		writer.println(indent + "</session>");		
	}

	/**
	 * Writes the session-deployment element. Attributes equal to their defaults (timeout 1800,
	 * cache-timeout 60, replication none) are left out, negative timeouts are written as never,
	 * and the element self-closes when there are no locales and no EJB refs.
	 */
	public void writeXml2(PrintWriter writer, String indent) throws IOException
	{
		writer.print(indent + "<session-deployment" + super.buildAttributesXml().toString());
		
		if (stateful)
		{
			if (timeout != 30 * 60)
			{
				writer.print(" timeout=\"" + ((timeout < 0) ? "never" : String.valueOf(timeout)) + "\"");
			}
		}
		else
		{
			if (cacheTimeout != 60)
			{
				writer.print(" cache-timeout=\"" + ((cacheTimeout < 0) ? "never" : String.valueOf(cacheTimeout)) + "\"");
			}
		}
		
		if (getPersistenceFilename() != null)
		{
			writer.print(" persistence-filename=\"" + com.dorbevel.xml.XMLUtils.escapeXml(getPersistenceFilename()) + "\"");
		}
		else
		{
			// A null name is written as the marker, which setDeploymentAttribute stores and
			// getPersistenceFilename again reads as null.
			writer.print(" persistence-filename=\"[NONE]\"");
		}
		
		if ((replicationType != 0))
		{
			writer.print(" replication=\"" + replicationTypeName(replicationType) + "\"");
		}
		
		if (getLocales().isEmpty() && getEjbRefs().isEmpty())
		{
			writer.println(" />");		
		}
		else
		{
			writer.println(">");
			
			super.writeXml2(writer, indent);

			writer.println(indent + "</session-deployment>");		
		}		
	}
	
	/**
	 * Handles the session-specific deployment attributes and passes any other name to the
	 * superclass. A timeout on a stateless bean is ignored, while cache-timeout on a stateful bean
	 * is rejected; both accept an integer, or never in any case, which maps to -1.
	 */
	public void setDeploymentAttribute(String name, String value) throws java.lang.InstantiationException
	{
		if (name.equals("replication"))
		{
			replicationType = parseReplicationType(value);
		}
		else if (name.equals("persistence-filename"))
		{
			persistenceFilename = value;
		}
		else if (name.equals("timeout"))
		{
			if (stateful)
			{
				if (value.equalsIgnoreCase("never"))
				{
					timeout = -1;
				}
				else
				{
					try
					{
						timeout = Integer.parseInt(value);
					}
					catch (NumberFormatException e)
					{
						throw new java.lang.InstantiationException("Illegal timeout value: '" + value + "', must be numeric or 'never'");
					}
				}
			}
		}
		else if (name.equals("cache-timeout"))
		{
			if (stateful)
			{
				throw new InstantiationException("Attribute 'cache-timeout' only applies to stateless session beans (not stateful)");
			}
			
			if (value.equalsIgnoreCase("never"))
			{
				cacheTimeout = -1;
			}
			else
			{
				try
				{
					cacheTimeout = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					throw new java.lang.InstantiationException("Illegal cache-timeout value: '" + value + "', must be numeric or 'never'");
				}
			}
		}
		else
		{
			super.setDeploymentAttribute(name, value);
		}
	}
	
	/**
	 * Every non-comment child of the deployment node must be a mapping element accepted by the
	 * superclass; anything else fails the deployment.
	 */
	public void parseDeployment(Node node) throws java.lang.InstantiationException
	{
		super.parseDeployment(node);
		
		NodeList children = node.getChildNodes();
		if (children != null)
		{
			int count = children.getLength();
			
			for (int i = 0; i < count; i++)
			{
				Node child = children.item(i);
				String name = child.getNodeName();
				if (XMLUtils.isCommentName(name))
				{
					continue;
				}
				if (super.parseMappingElement(child))
				{
					continue;
				}
				throw new java.lang.InstantiationException("Unknown session-deployment tag: " + name);
			}
		}
	}
	
	/**
	 * Example: with no value set, the bean's location is used; after "[NONE]" (in any case) the
	 * result is null; any other value is returned as it is.
	 */
	public String getPersistenceFilename()
	{
		if (persistenceFilename == null)
		{
			return getLocation();
		}
		else if (persistenceFilename.equalsIgnoreCase("[NONE]"))
		{
			return null;
		}
		else
		{
			return persistenceFilename;
		}
	}

	/**
	 * After the superclass loads the bean class, this checks that the class is a SessionBean. The
	 * SessionBean class is looked up once, as the component type of its array class, and kept in
	 * the static field for later beans.
	 */
	public void loadEjbClass(BeanRegistry container) throws java.lang.InstantiationException
	{
		super.loadEjbClass(container);

		// Check if this is a SessionBean
		Class clazz = sessionBeanArrayClass;
		if (clazz == null)
		{
			clazz = classForName("[Ljavax.ejb.SessionBean;", false);
			sessionBeanArrayClass = clazz;
		}
		if (!clazz.isAssignableFrom(ejbClass))
		{
			throw new InvalidEJBAssemblyException(ejbClassName + " does not implement javax.ejb.SessionBean", "7.10.2");
		}
	}

	/**
	 * Matching is case-insensitive: "File" gives 1, "cluster" gives 2 and "none" gives 0; any
	 * other text throws InstantiationException. replicationTypeName maps back and prints unknown
	 * numbers as none.
	 */
	public int parseReplicationType(String replication) throws java.lang.InstantiationException
	{
		if (replication.equalsIgnoreCase("none"))
		{
			return 0;
		}
		else if (replication.equalsIgnoreCase("file"))
		{
			return 1;
		}
		else if (replication.equalsIgnoreCase("cluster"))
		{
			return 2;
		}
		else
		{
			throw new java.lang.InstantiationException("Unknown replication type: '" + replication + '\'');
		}
	}

	public String replicationTypeName(int replicationType)
	{
		switch (replicationType)
		{
			case 1:		return "file";
			case 2:		return "cluster";
			default:	return "none";
		}
	}
	
	public int getTimeout()
	{
		return timeout;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * A null argument is stored as the [NONE] marker, so it means no persistence file rather than
	 * a fallback to the location.
	 */
	public void setPersistenceFilename(String persistenceFilename)
	{
		if (persistenceFilename == null)
		{
			this.persistenceFilename = "[NONE]";
		}
		else
		{
			this.persistenceFilename = persistenceFilename;
		}
	}
	
	/**
	 * Copies only the timeouts and the replication type; the session type and persistence file
	 * name stay as they are.
	 */
	public void copyFrom(SessionBeanDescriptor descriptor)
	{
		timeout = descriptor.timeout;
		cacheTimeout = descriptor.cacheTimeout;
		replicationType = descriptor.replicationType;
	}
	
	/**
	 * With asIs false, the name must be an array class and its element type is returned. A missing
	 * class becomes NoClassDefFoundError.
	 */
	static Class classForName( String className, boolean asIs ) 
	{
		try
		{
			Class clazz = Class.forName(className);
			if (!asIs)
			{
				clazz = clazz.getComponentType();
			}
			return clazz;
		}
		catch (java.lang.ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class sessionBeanArrayClass;
	
	private final void initDefaults()
	{
		stateful = true;
		replicationType = 0;
		timeout = 30 * 60;
		cacheTimeout = 60;
	}
	
	public SessionBeanDescriptor(EJBPackage jar)
	{
		super(jar);
		initDefaults();
	}
	
	/**
	 * Builds the descriptor from a session element. Any session-type other than Stateless, in any
	 * case, makes the bean stateful, and every other subtag must be accepted by the superclass. An
	 * ejb-name is required.
	 */
	public SessionBeanDescriptor(EJBPackage jar, Node node) throws java.lang.InstantiationException
	{
		super(jar);
		initDefaults();
		
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			String name = child.getNodeName();
			if (XMLUtils.isCommentName(name))
			{
				continue;
			}
			String value = XMLUtils.getStringValue(child);
			
			if (name.equals("session-type"))
			{
				setStateful(!value.equalsIgnoreCase("Stateless"));
			}
			else if (name.equals("transaction-type"))
			{
				setTransactionType(value);
			}
			else
			if (!super.parseDescriptorElement(child))
			{
				throw new InvalidEJBAssemblyException("Unknown session subtag: " + name, "22.5");
			}
		}

		if (getName() == null)
		{
			throw new InvalidEJBAssemblyException("session tag with missing ejb-name subtag", "22.5");
		}
	}
}
