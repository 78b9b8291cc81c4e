/*
 * Holds the console's server list and its save-passwords flag, which are read from and written to
 * a service-console XML file through XMLConfig. Parsing turns each server element into a Host and
 * reads the save-passwords attribute, and writeContent emits the same structure back. The flag is
 * copied onto each host when that host is added and onto all hosts whenever setSavePasswords
 * changes it.
 */
package com.dorbevel.gui.server;

import com.dorbevel.xml.XMLConfig;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ServiceConsoleConfig extends XMLConfig
{
    private List servers;
    private boolean savePasswords;

    /**
     * Accepts any root element name.
     */
    public void checkRootTag(String s)
    {
    }

    public void parseDeploymentNode(Node node)
        throws InstantiationException
    {
        if(node.getNodeName().equals("server"))
            addServer(new Host(node));
    }

    public void applyDeploymentAttribute(String name, String value)
    {
        // Any value other than a case-insensitive "true" turns password saving off.
        if(name.equals("save-passwords"))
            savePasswords = "true".equalsIgnoreCase(value);
    }

    public void writeContent(PrintWriter printwriter)
    {
        printwriter.println("<?xml version=\"1.0\"?>");
        printwriter.println("<!DOCTYPE service-console PUBLIC \"-//Dorbevel//DTD Orion service-console//EN\" \"http://dtd-host.example/dtds/service-console.dtd\">");
        printwriter.println();
        printwriter.println((new StringBuffer("<service-console save-passwords=\"")).append(savePasswords).append("\">").toString());
        for(int i = 0; i < servers.size(); i++)
            ((Host)servers.get(i)).writeXml(printwriter, "\t");

        printwriter.println("</service-console>");
    }

    /**
     * Because the host is removed first, a host that is already listed (by equals) moves to the
     * end instead of appearing twice.
     */
    public void addServer(Host host)
    {
        host.setSavePassword(savePasswords);
        servers.remove(host);
        servers.add(host);
        // Listeners receive the added host as the new value; removeServer reports the removed host
        // as the old value instead.
        firePropertyChange("servers", null, host);
    }

    public void removeServer(Host host)
    {
        servers.remove(host);
        firePropertyChange("servers", host, null);
    }

    public List getServers()
    {
        // Returns the live list, so callers see later additions and removals.
        return servers;
    }

    public void setSavePasswords(boolean savePasswords)
    {
        this.savePasswords = savePasswords;
        for(int i = 0; i < servers.size(); i++)
            ((Host)servers.get(i)).setSavePassword(savePasswords);

    }

    public boolean isSavePasswords()
    {
        return savePasswords;
    }

    public String getSchemaResource()
    {
        return "META-INF/service-console.dtd";
    }

    private final void initDefaults()
    {
        servers = new ArrayList();
        // Passwords are saved by default when the file has no save-passwords attribute.
        savePasswords = true;
    }

    public ServiceConsoleConfig()
    {
        super(null);
        initDefaults();
    }
}
