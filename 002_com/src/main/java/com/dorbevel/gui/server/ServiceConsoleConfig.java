/*
 * Keeps the service console's list of server hosts and its save-passwords flag, reading both from
 * XML through the XMLConfig callbacks and writing them back as a service-console document. Each
 * server element becomes a Host that is added through _su, and the save-passwords attribute sets
 * the flag. Both _su and _sx push the current flag onto hosts, so every stored Host matches it.
 * Adding and removing a host also call _do with the old and new host.
 */
package com.dorbevel.gui.server;

import com.dorbevel.xml.XMLConfig;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ServiceConsoleConfig extends XMLConfig
{

    /**
     * Raw list of Host objects; _sw returns this live list, so callers see later changes and can
     * modify it directly.
     */
    private List servers = new ArrayList ();

    private boolean savePasswords = true;

    public ServiceConsoleConfig ()
        {
        super (null);
        }

    @SuppressWarnings("unchecked") 
    public void _lc (String key)
        {
        }

    @SuppressWarnings("unchecked") 
    public void _la (Node node)
    throws InstantiationException
        {
        if (node.getNodeName ().equals("server"))
            {
            _su (new Host (node));
            }
        }




    public void _kz (String name, String value)
        {
        if (name.equals ("save-passwords"))
            savePasswords = "true".equalsIgnoreCase (value);
        }

    @SuppressWarnings("unchecked") public void _ld (PrintWriter out)
        {
        out.println ("<?xml version=\"1.0\"?>");
        out.println ("<!DOCTYPE service-console PUBLIC \"-//Dorbevel//DTD Orion service-console//EN\" \"http://www.norradex.com/dtds/service-console.dtd\">");
        out.println ();
        // The flag is written as true or false, which _kz reads back case-insensitively on the
        // next load.
        out.println ("<service-console save-passwords=\""+savePasswords+"\">");
        for (int i=0; i<servers.size (); i++)
            {
            Host host = (Host) servers.get (i);
            host._fy (out, "\t");
            }
        out.println ("</service-console>");
        }

    /**
     * Removing before adding keeps one entry per host, as judged by Host equals, and moves a
     * re-added host to the end of the list.
     */
    @SuppressWarnings("unchecked") public void _su (Host host)
        {
        host._ta (savePasswords);
        servers.remove (host);
        servers.add (host);

        _do ("servers", null, host);
        }

    public void _sv (Host host)
        {
        servers.remove (host);
        _do ("servers", host, null);
        }

    public List _sw ()
        {
        return servers;
        }

    public void _sx (boolean s)
        {
        savePasswords = s;
        for (int i=0; i<servers.size (); i++)
            ((Host) servers.get (i))._ta (s);
        }

    public boolean _sy ()
        {
        return savePasswords;
        }


    public String _sz ()
        {
        return "META-INF/service-console.dtd";
        }

}
