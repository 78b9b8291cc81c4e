/*
 * Holds the settings of one data source and moves them between three forms: a <data-source> DOM
 * element, a flat Map, and written XML. The element constructor first sets defaults and passes
 * each attribute to applyAttribute. It then checks that a class was given, dispatches on the child
 * elements and finally swaps two class names for replacements. writeXml prints the fields back as
 * attributes and leaves out those still at the initDefaults values, while toMap and the Map
 * constructor share one set of keys. The name, location and path live in the superclass and are
 * reached through getName, setName and setPath.
 */
package com.dorbevel.server;

import com.dorbevel.ValueUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSourceConfig
    extends AbstractDescribable
    implements Serializable, XmlWritable, Cloneable
{
    public static final long serialVersionUID = 67564345L;

    protected String connectionDriver;
    protected String url;
    protected String remoteConnectionDriver;
    protected String remoteURL;
    protected String sourceLocation;
    protected String xaSourceLocation;

    protected String className;
    protected String username;
    protected String password;
    protected String description;
    protected boolean isDefault;
    protected int maxInactivityTimeout;
    /**
     * -1 marks this timeout as not set, and writeXml writes it only when it differs from -1.
     */
    protected int loginTimeout;
    protected int minConnections;
    protected int maxConnections;
    protected String schemaPath;
    protected String host;
    protected int port;
    protected int staleness;
    protected String xaLocation;
    protected String pooledLocation;
    protected String ejbLocation;
    /**
     * Only the boolean and Map constructors set this flag; parsing an element leaves it false.
     */
    protected boolean implicit;
    protected String alivePollQuery;
    /**
     * Milliseconds; the connection-retry-interval attribute is given in seconds and scaled by
     * 1000.
     */
    protected long connectionRetryInterval;
    protected int maxConnectionAttempts;
    /**
     * Milliseconds; the wait-timeout attribute is given in whole seconds, and the default is
     * 60000.
     */
    protected long waitTimeout;
    /**
     * Created on the first setProperty call, so it stays null when no property was given.
     */
    protected Properties properties;

    public DataSourceConfig(Node node)
        throws InstantiationException
    {
        // Defaults go in first so that the attribute values parsed next overwrite them instead of
        // being reset afterwards.
        initDefaults();
        
        NamedNodeMap map = node.getAttributes();
        
        // Under DOM, getAttributes returns null for nodes that are not elements; in that case only
        // the children are read.
        if (map != null)
        {
            for (int i=0; i<map.getLength(); i++)
            {
                Node n = map.item(i);
                applyAttribute(n.getNodeName(), n.getNodeValue());
            }
        }

        // The check runs before the children are read, so the class must come from the class
        // attribute; a class-name child element cannot satisfy it.
        if (className == null)
            throw new InstantiationException("No 'class' attribute specified for <data-source> tag");
        
        NodeList nl = node.getChildNodes();
        final int l = nl.getLength();
        // Each child name selects one setter, and any name not listed throws, so a misspelled tag
        // aborts construction.
        for (int i=0; i<l; i++)
        {
            Node n = nl.item(i);
            String name = n.getNodeName();
            if (XMLUtils.isCommentName(name))
                continue;
            
            if (name.equals("source-location"))
                setSourceLocation(XMLUtils.getStringValue(n));
            else if (name.equals("class-name"))
                setClassName(XMLUtils.getStringValue(n));
            else if (name.equals("description"))
                setDescription(XMLUtils.getStringValue(n));
            else if (name.equals("property"))
            {
                // A property child needs both name and value attributes, and either one missing
                // aborts construction; a repeated name keeps the last value.
                String propName = XMLUtils.getAttribute(n, "name");
                String propValue = XMLUtils.getAttribute(n, "value");      
                if (propName == null)
                    throw new InstantiationException("data-source tag with missing name attribute");
                if (propValue == null)
                    throw new InstantiationException("data-source tag with missing value attribute");               
                setProperty(propName, propValue);
            }
            else if (name.equals("connection-driver"))
                setConnectionDriver(XMLUtils.getStringValue(n));
            else if (name.equals("name"))
                setPath(XMLUtils.getStringValue(n));
            else if (name.equals("username"))
                setUsername(XMLUtils.getStringValue(n));
            else if (name.equals("password"))
                setPassword(XMLUtils.getStringValue(n));
            else if (name.equals("url"))
                setUrl(XMLUtils.getStringValue(n));
            else if (name.equals("inactivity-timeout"))
            {
                // Unlike the inactivity-timeout attribute, a child value that is not an integer is
                // ignored and the earlier value stays.
                try { setMaxInactivityTimeout(Integer.parseInt(XMLUtils.getStringValue(n))); }
                catch (NumberFormatException nfe) {}
            }
            else if (name.equals("max-connections"))
            {
                // As with inactivity-timeout, a non-integer child value is dropped silently and
                // maxConnections keeps its previous value.
                try { setMaxConnectionCount(Integer.parseInt(XMLUtils.getStringValue(n))); }
                catch (NumberFormatException nfe) {}
            }
            else if (name.equals("url"))
                setUrl(XMLUtils.getStringValue(n));
            else if (name.equals("default"))
                setDefault(true);
            else
                throw new InstantiationException("Unknown data-source subtag: '"+name+"'");
        }

        // Two class names are replaced after parsing; for example,
        // com.dorbevel.sql.ConnectionDataSource becomes com.dorbevel.sql.DriverManagerDataSource.
        // Any other class name is kept as given.
        if (className != null && className.equals("com.dorbevel.sql.ConnectionDataSource"))
        {
            className = "com.dorbevel.sql.DriverManagerDataSource";
        }
        else if (className != null && className.equals("com.dorbevel.sql.DefaultXADataSource"))
        {
            className = "com.dorbevel.sql.DriverManagerXADataSource";
        }
    }
    
    /**
     * Parses the text and turns a NumberFormatException into an InstantiationException that names
     * the attribute and the value. For example, port="abc" gives a message starting "Bad format
     * for port attribute in data-source: abc", followed by the parser's own message.
     */
    public static long parseLongAttribute(String name, String value)
        throws InstantiationException
    {
        try { return Long.parseLong(value); }
        catch (NumberFormatException nfe)
        {
            throw new InstantiationException("Bad format for "+name+
                                             " attribute in data-source: "+value+
                                             ": "+nfe.getMessage());
        }
    }
    
    /**
     * Uses the same wrapping as parseLongAttribute; text outside the int range also fails here
     * instead of wrapping around.
     */
    public static int parseIntAttribute(String name, String value)
        throws InstantiationException
    {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException nfe)
        {
            throw new InstantiationException("Bad format for "+name+
                                             " attribute in data-source: "+value+
                                             ": "+nfe.getMessage());
        }
    }
    
    /**
     * Also accepts fractions such as "1.5", which the retry interval relies on to express parts of
     * a second.
     */
    public static double parseDoubleAttribute(String name, String value)
        throws InstantiationException
    {
        try { return Double.parseDouble(value); }
        catch (NumberFormatException nfe)
        {
            throw new InstantiationException("Bad format for "+name+
                                             " attribute in data-source: "+value+
                                             ": "+nfe.getMessage());
        }
    }
    
    /**
     * Stores one attribute value in its field; every recognised name has one branch, and any other
     * name throws, so an unknown attribute fails the whole element. String values are kept as
     * given, including empty ones, while numeric names go through the parse helpers and throw on
     * bad text. wait-timeout is in seconds and becomes milliseconds, so "30" is stored as 30000.
     * connection-retry-interval accepts fractions, so "1.5" becomes 1500 ms, and the long cast
     * drops any part below a millisecond, so "0.0004" becomes 0.
     */
    public void applyAttribute(String name, String value)
        throws InstantiationException
    {
        if (name.equals("class"))
            setClassName(value);
        else if (name.equals("location"))
        {
            // The location is kept as the superclass name, which getLocation returns.
            setLocation(value);
            setName(value);
        }
        else if ((name.equals("username")))
            this.username = value;
        else if ((name.equals("password")))
            this.password = value;
        else if ((name.equals("url")))
            this.url = value;
        else if ((name.equals("connection-driver")))
            this.connectionDriver = value;
        else if ((name.equals("xa-location")))
            this.xaLocation = value;
        else if ((name.equals("pooled-location")))
            this.pooledLocation = value;
        else if ((name.equals("ejb-location")))
            this.ejbLocation = value;
        else if ((name.equals("schema")))
            this.schemaPath = value;
        else if ((name.equals("source-location")))
            this.sourceLocation = value;
        else if ((name.equals("xa-source-location")))
            this.xaSourceLocation = value;
        else if ((name.equals("name")))
            setPath(value);
        else if ((name.equals("host")))
            this.host = value;
        else if (name.equals("wait-timeout"))
            waitTimeout = parseLongAttribute("wait-timeout", value) * 1000;
        else if (name.equals("inactivity-timeout"))
            this.maxInactivityTimeout = parseIntAttribute("inactivity-timeout", value);
        else if (name.equals("min-connections"))
            this.minConnections = parseIntAttribute("min-connections", value);
        else if (name.equals("max-connections"))
            this.maxConnections = parseIntAttribute("max-connections", value);
        else if (name.equals("login-timeout"))
            this.loginTimeout = parseIntAttribute("login-timeout", value);
        else if (name.equals("max-connection-attempts"))
            this.maxConnectionAttempts = parseIntAttribute("max-connection-attempts", value);
        else if (name.equals("connection-retry-interval"))
            this.connectionRetryInterval = (long) (parseDoubleAttribute("connection-retry-interval", value) * 1000.0);
        else if (name.equals("port"))
            this.port = parseIntAttribute("port", value);
        else if (name.equals("remote-connection-driver"))
            this.remoteConnectionDriver = value;
        else if (name.equals("remote-url"))
            this.remoteURL = value;
        else if (name.equals("staleness-timeout"))
        {
            // Stored as given, with no conversion from seconds, unlike wait-timeout.
            this.staleness = parseIntAttribute("staleness-timeout", value);
        }
        else if (name.equals("alive-poll-query"))
        {
            // The query text is stored unparsed; writeXml escapes it on output.
            this.alivePollQuery = value;
        }
        else
            throw new InstantiationException ("Unknown data-source attribute: '"+name+"'");

    }

    /**
     * Location is an alias for the superclass name, so setLocation and setName change the same
     * value.
     */
    public String getLocation()
    {
        return getName();
    }
    
    public void setLocation(String v)
    {
        setName(v);
    }

    public String getConnectionDriver()
    {
        return connectionDriver;
    }

    public void setConnectionDriver(String connectionDriver)
    {
        this.connectionDriver = connectionDriver;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getSourceLocation()
    {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation)
    {
        this.sourceLocation = sourceLocation;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }
    
    /**
     * Has the same effect as setMaxConnections; the max-connections child element goes through
     * this one.
     */
    public void setMaxConnectionCount(int maxConnections)
    {
        this.maxConnections = maxConnections;
    }
    
    public void setMinConnections(int minConnections)
    {
        this.minConnections = minConnections;
    }

    public void setMaxInactivityTimeout(int maxInactivityTimeout)
    {
        this.maxInactivityTimeout = maxInactivityTimeout;
    }
    
    public int getMinConnections()
    {
        return minConnections;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getMaxInactivityTimeout()
    {
        return maxInactivityTimeout;
    }


    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    /**
     * Writes one attribute per line, each preceded by prefix and a tab, and escapes string values
     * through XMLUtils.escapeXml. Numeric values are written only when positive or when they
     * differ from the initDefaults values. The properties and the default and implicit flags are
     * not written.
     */
    public void writeXml(PrintWriter writer, String prefix)
    {
        writer.println(prefix+"<data-source");

        if (className != null)
            writer.println(prefix+"\tclass=\""+XMLUtils.escapeXml(className)+"\"");

        // The name attribute takes the superclass deployment name, while location takes getName.
        if (getDeploymentName() != null)
            writer.println(prefix+"\tname=\""+XMLUtils.escapeXml(getDeploymentName())+"\"");

        if (getLocation() != null)
            writer.println(prefix+"\tlocation=\""+XMLUtils.escapeXml(getLocation())+"\"");

        if (getPooledLocation() != null)
            writer.println(prefix+"\tpooled-location=\""+XMLUtils.escapeXml(getPooledLocation())+"\"");

        if (getXaLocation() != null)
            writer.println(prefix+"\txa-location=\""+XMLUtils.escapeXml(getXaLocation())+"\"");

        if (getEjbLocation() != null)
            writer.println(prefix+"\tejb-location=\""+XMLUtils.escapeXml(getEjbLocation())+"\"");

        if (sourceLocation != null)
            writer.println(prefix+"\tsource-location=\""+XMLUtils.escapeXml(sourceLocation)+"\"");

        if (xaSourceLocation != null)
            writer.println(prefix+"\txa-source-location=\""+XMLUtils.escapeXml(xaSourceLocation)+"\"");

        if (connectionDriver != null)
            writer.println(prefix+"\tconnection-driver=\""+XMLUtils.escapeXml(connectionDriver)+"\"");

        if (username != null)
            writer.println(prefix+"\tusername=\""+XMLUtils.escapeXml(username)+"\"");

        if (password != null)
            writer.println(prefix+"\tpassword=\""+XMLUtils.escapeXml(password)+"\"");

        if (url != null)
            writer.println(prefix+"\turl=\""+XMLUtils.escapeXml(url)+"\"");

        if (host != null)
            writer.println(prefix+"\thost=\""+XMLUtils.escapeXml(host)+"\"");

        // Zero, which is the field's starting value, and negative ports are left out.
        if (port>0)
            writer.println(prefix+"\tport=\""+port+"\"");

        if (schemaPath != null)
            writer.println(prefix+"\tschema=\""+XMLUtils.escapeXml(schemaPath)+"\"");

        // -1 is the unset marker from initDefaults, so zero is still written.
        if (loginTimeout != -1)
            writer.println(prefix+"\tlogin-timeout=\""+loginTimeout+"\"");

        if (minConnections>0)
            writer.println(prefix+"\tmin-connections=\""+minConnections+"\"");

        if (maxConnections>0)
            writer.println(prefix+"\tmax-connections=\""+maxConnections+"\"");

        if (staleness>0)
            writer.println(prefix+"\tstaleness-timeout=\""+staleness+"\"");

        // Converted back to seconds by integer division, so 90000 ms prints as 90 and 1500 ms
        // prints as 1.
        if (waitTimeout != 60*1000) /* default: 60 seconds */
            writer.println(prefix+"\twait-timeout=\""+(waitTimeout/1000)+"\"");

        if (remoteConnectionDriver != null)
            writer.println(prefix+"\tremote-connection-driver=\""+XMLUtils.escapeXml(remoteConnectionDriver)+"\"");

        if (remoteURL != null)
            writer.println(prefix+"\tremote-url=\""+XMLUtils.escapeXml(remoteURL)+"\"");

        if (getMaxInactivityTimeout()>0)
            writer.println(prefix+"\tinactivity-timeout=\""+getMaxInactivityTimeout()+"\"");
        
        if (maxConnectionAttempts != 3)
            writer.println(prefix+"\tmax-connection-attempts=\""+maxConnectionAttempts+"\"");

        // Whole seconds print as integers and other values as a fraction: 2000 ms gives "2" and
        // 1500 ms gives "1.5". The 1000 ms default is left out.
        if (connectionRetryInterval != 1000)
        {
            if ((connectionRetryInterval % 1000) == 0)
                writer.println(prefix+"\tconnection-retry-interval=\""+(connectionRetryInterval / 1000)+"\"");
            else
                writer.println(prefix+"\tconnection-retry-interval=\""+((float)connectionRetryInterval/1000.0)+"\"");
        }
        
        if (alivePollQuery != null)
        {
            writer.println(prefix+"\talive-poll-query=\""+XMLUtils.escapeXml(alivePollQuery)+"\"");
        }
        
        // The description is the only child element written. When it is present, the tag gets a
        // separate end tag; otherwise it closes itself.
        if (description != null)
        {
            writer.println(prefix+'>');
            writer.println(prefix+"\t<description>"+XMLUtils.escapeXml(description)+"</description>");
            writer.println(prefix+"</data-source>");
        }
        else
            writer.println(prefix+"/>");
    }

    public String getSchemaPath()
    {
        return this.schemaPath;
    }

    public String getXaLocation()
    {
        return xaLocation;
    }

    public String getPooledLocation()
    {
        return pooledLocation;
    }

    public String getEjbLocation()
    {
        return ejbLocation;
    }

    public boolean isImplicit()
    {
        return implicit;
    }

    public int getPort()
    {
        return port;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * Returns the live object, or null when no property was set; changing it changes this config.
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * The Properties object is created on first use, and a repeated key replaces the earlier
     * value.
     */
    public void setProperty(String key, String value)
    {
        if (properties == null)
            properties = new Properties();

        properties.setProperty(key,value);
    }

    public void setXaSourceLocation(String xaSourceLocation)
    {
        this.xaSourceLocation = xaSourceLocation;
    }

    public String getXaSourceLocation()
    {
        return xaSourceLocation;
    }

    public int getMaxConnectionAttempts()
    {
        return maxConnectionAttempts;
    }
    
    public void setStaleness(int timeout)
    {
        staleness = timeout;
    }

    public long getConnectionRetryInterval()
    {
        return connectionRetryInterval;
    }


    public String getAlivePollQuery()
    {
        return alivePollQuery;
    }
    
    public void setAlivePollQuery(String v)
    {
        alivePollQuery = v;
    }
    
    public void setMaxConnectionAttempts(int maxConnectionAttempts)
    {
        this.maxConnectionAttempts = maxConnectionAttempts;
    }
    
    public void setConnectionRetryInterval(long connectionRetryInterval)
    {
        this.connectionRetryInterval = connectionRetryInterval;
    }

    public int getStaleness()
    {
        return staleness;
    }

    public long getWaitTimeout()
    {
        return waitTimeout;
    }

    public void setWaitTimeout(long waitTimeout)
    {
        this.waitTimeout = waitTimeout;
    }

    /**
     * super.clone copies fields shallowly, and the properties are copied into a new object, so
     * setProperty on the clone leaves the original untouched. String fields are shared, being
     * immutable. A refused clone returns null.
     */
    public Object clone()
    {
        try
        {
            DataSourceConfig c = (DataSourceConfig)super.clone();
            if (properties != null)
            {
                c.properties = new Properties();
                c.properties.putAll(properties);
            }
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
        
    }

    /**
     * Builds the map that the Map constructor reads back, using the same keys. Numbers are boxed,
     * booleans become Boolean.TRUE or Boolean.FALSE, and null fields are still stored as null
     * values. The properties object is put by reference, not copied.
     */
    public Map toMap()
    {
        Map map = new HashMap();
        if (getName() != null)
            map.put("location", getName());
        if (getDeploymentName() != null)
            map.put("displayName", getDeploymentName());
        if (getDescription() != null)
            map.put("description", getDescription());
        map.put("connectionDriver", connectionDriver);
        map.put("url", this.url);
        map.put("sourceLocation", this.sourceLocation);
        map.put("xaSourceLocation", this.xaSourceLocation);
        map.put("className", this.className);
        map.put("username", this.username);
        map.put("password", this.password);
        map.put("description", this.description);
        map.put("default", this.isDefault ? Boolean.TRUE : Boolean.FALSE);
        map.put("maxInactivityTimeout", ValueUtils.valueOfInt(this.maxInactivityTimeout));
        map.put("loginTimeout", ValueUtils.valueOfInt(this.loginTimeout));
        map.put("minConnections", ValueUtils.valueOfInt(this.minConnections));  
        map.put("maxConnections", ValueUtils.valueOfInt(this.maxConnections));
        map.put("schemaPath", this.schemaPath);
        map.put("host", this.host);
        map.put("port", ValueUtils.valueOfInt(this.port));
        map.put("xaLocation", this.xaLocation);
        map.put("pooledLocation", this.pooledLocation);
        map.put("ejbLocation", this.ejbLocation);
        map.put("implicit", this.implicit ? Boolean.TRUE : Boolean.FALSE);
        map.put("connectionRetryInterval", new Long(this.connectionRetryInterval));
        map.put("alivePollQuery", this.alivePollQuery);
        map.put("maxConnectionAttempts", ValueUtils.valueOfInt(this.maxConnectionAttempts));
        map.put ("waitTimeout", new Long(waitTimeout));
        map.put ("properties", this.properties);
        map.put ("staleness", new Integer(staleness));
        map.put ("remoteURL", this.remoteURL);
        map.put ("remoteConnectionDriver", this.remoteConnectionDriver);
        return map;
    }

    public String getRemoteURL()
    {
        return remoteURL;
    }

    public String getRemoteConnectionDriver()
    {
        return remoteConnectionDriver;
    }

    /* Initialize to defaults */
    private final void initDefaults()
    {
        // Every constructor calls this first. -1 marks loginTimeout as unset, and the retry
        // interval and wait timeout are in milliseconds (1 s and 60 s). Fields not set here start
        // at zero, false or null.
        loginTimeout=-1;
        connectionRetryInterval = 1000;
        maxConnectionAttempts = 3;
        waitTimeout = 60*1000;
    }
    
    /**
     * Reads the keys written by toMap. String entries are cast, so a non-String value under one of
     * those keys throws ClassCastException. Numeric entries go through ValueUtils with a fallback
     * argument.
     */
    public DataSourceConfig(Map props)
    {
        initDefaults();
        // location becomes the superclass name, and displayName goes to setPath.
        setName((String)props.get("location"));
        this.remoteURL = (String)props.get("remoteURL");
        remoteConnectionDriver  = (String)props.get("remoteConnectionDriver");
        setPath((String)props.get("displayName"));
        setDescription ((String)props.get("description"));
        connectionDriver = (String)props.get("connectionDriver");
        this.url = (String)props.get("url");
        this.sourceLocation = (String)props.get("sourceLocation");
        this.xaSourceLocation = (String)props.get("xaSourceLocation");
        this.className = (String)props.get("className");
        this.username = (String)props.get("username");
        this.password = (String)props.get("password");
        this.description = (String)props.get("description");
        // Only an actual Boolean.TRUE counts; a missing entry or the string "true" gives false.
        this.isDefault = Boolean.TRUE.equals(props.get("default"));
        this.loginTimeout = ValueUtils.toIntOrDefault(props.get("loginTimeout"), this.loginTimeout);  
        this.minConnections = ValueUtils.toIntOrDefault(props.get("minConnections"), this.maxInactivityTimeout);
        this.maxConnections = ValueUtils.toIntOrDefault(props.get("maxConnections"), this.maxInactivityTimeout);
        this.maxInactivityTimeout = ValueUtils.toIntOrDefault(props.get("maxInactivityTimeout"), this.maxInactivityTimeout);
        this.host = (String)props.get("host");
        this.port = ValueUtils.toIntOrDefault(props.get("port"), this.port);
        this.staleness = ValueUtils.toIntOrDefault(props.get("staleness"), 0);
        this.schemaPath = (String)props.get("schemaPath");
        this.xaLocation = (String)props.get("xaLocation");
        this.pooledLocation = (String)props.get("pooledLocation");
        this.ejbLocation = (String)props.get("ejbLocation");
        this.alivePollQuery = (String)props.get("alivePollQuery");
        this.implicit = Boolean.TRUE.equals(props.get("implicit"));
        this.connectionRetryInterval = ValueUtils.toLongOrDefault(props.get("connectionRetryInterval"), this.connectionRetryInterval);
        this.maxConnectionAttempts = ValueUtils.toIntOrDefault(props.get("maxConnectionAttempts"), this.maxConnectionAttempts);
        this.waitTimeout = ValueUtils.toLongOrDefault(props.get("waitTimeout"), this.waitTimeout);
        // Taken by reference, so the map and this config share one Properties object.
        this.properties = (Properties)props.get("properties");
    }
    
    /**
     * Builds a config that holds only the defaults and the implicit flag; the class name, url and
     * all locations stay null.
     */
    public DataSourceConfig (boolean implicit)
    {
        initDefaults();
        this.implicit = implicit;
    }
}
