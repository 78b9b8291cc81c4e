/*
 * Built either from an application and web-app name pair or from a web-app / default-web-app XML
 * node, and written back as the same element. matches treats a null name on the other reference as
 * a wildcard. The inactivity time is read in minutes, stored in milliseconds and written back in
 * minutes.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 *   A WebAppRef associates a web-application with a root path and holds
 *   its load-on-startup, sharing and maximum inactivity settings.
 */
public class WebAppRef implements XmlWritable
{
    private java.lang.String applicationName;
    private java.lang.String webAppName;
    private java.lang.String rootPath;
    private boolean loadOnStartup;
    private long maxInactivityTime;
    private boolean shared;
    private boolean isDefault;


    /**
     * Only the other reference's non-null names are compared. For example, new WebAppRef("shop",
     * null) matches every reference whose application name is "shop".
     */
    public boolean matches(WebAppRef otherRef)
    {
        if(otherRef.applicationName != null)
            if(!otherRef.applicationName.equals(applicationName))
                return false;

        if(otherRef.webAppName != null)
            if(!otherRef.webAppName.equals(webAppName))
                return false;
        
        return true;
    }
    
    
    public java.lang.String getApplicationName(){ return applicationName; }
    public java.lang.String getWebAppName(){ return webAppName; }
    
    
    /**
     * Removes at most one trailing slash: "/shop/" becomes "/shop", and "/shop//" becomes
     * "/shop/".
     */
    public void setRootPath(String path)
    {
        if(path == null)
        {
            rootPath = null;
            return;
        }
        
        if(path.endsWith("/"))
            path = path.substring(0, path.length()-1);
        rootPath = path;
    }

    public long getMaxInactivityTime(){ return maxInactivityTime; }
    public java.lang.String getRootPath(){ return rootPath; }
    public boolean isLoadOnStartup(){ return loadOnStartup; }
    public boolean isShared(){ return shared; }
    
    
    public String toString(){ return  "Web-app reference " + (applicationName == null ? "<all>" : applicationName) + ':' +(webAppName == null ? "<all>" : webAppName); }


    public void writeXml(PrintWriter out, String prefix)
        throws IOException
    {
        // Only a non-default web-app needs a root, matching the constructor, which requires root
        // only for that tag.
        if(!isDefault && rootPath == null)
            throw new IllegalArgumentException("root attribute for web-app tag was not set");

        if(isDefault) out.write(prefix + "<default-web-app");
        else out.write(prefix + "<web-app");

        if(applicationName != null)
            out.write(" application=\"" + XMLUtils.escapeXml(applicationName) + '\"');
        if(webAppName != null)
            out.write(" name=\"" + XMLUtils.escapeXml(webAppName) + '\"');
        // The attribute is written only when it differs from the kind's default, which is true for
        // default-web-app and false for web-app.
        if(loadOnStartup != isDefault)
            out.write(" load-on-startup=\"" + (loadOnStartup ? "true" : "false") + '\"');
        if(rootPath != null && !isDefault)
            out.write(" root=\"" + XMLUtils.escapeXml(rootPath) + '\"');
        // Integer division turns milliseconds back into whole minutes, so 90000 ms is written as
        // 1.
        if(maxInactivityTime > 0)
            out.write(" max-inactivity-time=\"" + maxInactivityTime / (60 * 1000) + '\"');
        if(shared) out.write(" shared=\"true\"");

        out.println(" />");
    }


    public void setDefault(boolean isDefault){ this.isDefault = isDefault; }
    public WebAppRef(String applicationName, String webAppName)
    {
        this.applicationName = applicationName;
        this.webAppName = webAppName;
    }


    /**
     * Both names are required here, even though matches treats null names as wildcards for
     * references built with the other constructor.
     */
    public WebAppRef(Node src, boolean isDefault) throws InstantiationException
    {
        this.isDefault = isDefault;
        
        applicationName = XMLUtils.getAttribute(src, "application");
        webAppName = XMLUtils.getAttribute(src, "name");
        
        if(applicationName == null)
            throw new InstantiationException("Missing 'application' attribute in " + (isDefault ? "default-web-app" : "web-app") + " tag");
        if(webAppName == null)
            throw new InstantiationException("Missing 'name' attribute in " + (isDefault ? "default-web-app" : "web-app") + " tag");
        
        if(isDefault)
            loadOnStartup = !"false".equalsIgnoreCase(XMLUtils.getAttribute(src, "load-on-startup"));
        else
        {
            String rootPath = XMLUtils.getAttribute(src, "root");
            if(rootPath == null)
                throw new InstantiationException("No root attribute specified in <web-app> tag");
            setRootPath(rootPath);
            // For a plain web-app, only "true" (any case) turns loading on startup on.
            loadOnStartup = "true".equalsIgnoreCase(XMLUtils.getAttribute(src, "load-on-startup"));
        }
        
        // The local shadows the field; when the attribute is absent or not a number, the field
        // stays 0 and writeXml omits it.
        long maxInactivityTime = -1;
        
        shared = "true".equalsIgnoreCase(XMLUtils.getAttribute(src, "shared"));
        
        String max = XMLUtils.getAttribute(src, "max-inactivity-time");
        if(max != null)
        {
            try
            {
                // Minutes become milliseconds, so "30" is stored as 1800000; an unparseable value
                // is ignored.
                maxInactivityTime = Long.parseLong(max);
                this.maxInactivityTime = maxInactivityTime * 60 * 1000; // minutes --> milliseconds
            }
            catch(NumberFormatException exception){}
        }        
    }
}
