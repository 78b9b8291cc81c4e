/*
 * Describes one source of a relationship role, named by an ejb name (stored through setClassName
 * and read back through getName), a remote ejb name or a dependent name. It is read from or
 * written back to a relationship-role-source element. The EntityDescriptor the source stands for
 * is not read from XML and stays null until setSourceEntity is called.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class RelationshipRoleSource
extends AbstractDescribable
implements XmlWritable
{
    private String remoteEjbName;
    private String dependentName;
    private EntityDescriptor sourceEntity;

    public void setSourceEntity(EntityDescriptor sourceEntity)
    {
        this.sourceEntity = sourceEntity;
    }


    public EntityDescriptor getSourceEntity()
    {
        return this.sourceEntity;
    }


    /**
     * Picks a single label by priority: the remote ejb name wins, then the dependent name, then
     * the plain ejb name. With only dependent-name Address set, it prints
     * "relationship-role-source dependent:Address".
     */
    public String toString()
    {
        return "relationship-role-source " +
            (this.remoteEjbName == null
             ? (this.dependentName == null
                ? "ejb:" + getName()
                : "dependent:" + getDependentName())
             : "remote-ejb:" + getRemoteEjbName());
    }


    public RelationshipRoleSource(String ejbName)
    {
        setClassName(ejbName);
    }


    public RelationshipRoleSource(Node xml)
    throws InstantiationException
    {
        setClassName(XMLUtils._fqc(xml, "ejb-name"));
        setDescription(XMLUtils._fqc(xml, "description"));

        this.remoteEjbName = XMLUtils._fqc(xml, "remote-ejb-name");
        this.dependentName = XMLUtils._fqc(xml, "dependent-name");

        // The element is valid when at least one of the three names is present; only when all
        // three are absent does it throw, citing section "22.5".
        if (this.remoteEjbName == null &&
            this.dependentName == null &&
            getName() == null)
        {
            throw new InvalidEJBAssemblyException("relationship-role-source tag must have a ejb-name subtag", "22.5");
        }
    }


    public String getRemoteEjbName()
    {
        return this.remoteEjbName;
    }


    public String getDependentName()
    {
        return this.dependentName;
    }


    /**
     * Writes each optional child only when it is set, one tab deeper than prefix, in the order
     * description, ejb-name, remote-ejb-name, dependent-name, with each text value passed through
     * XMLUtils._bb.
     */
    public void writeXml(PrintWriter out, String prefix)
    {
        out.println(prefix + "<relationship-role-source>");

        if (getDescription() != null)
        {
            out.println(prefix + "\t" + "<description>" + XMLUtils._bb(getDescription()) +
                        "</description>");
        }

        if (getName() != null)
        {
            out.println(prefix + "\t" + "<ejb-name>" + XMLUtils._bb(getName()) +
                        "</ejb-name>");
        }

        if (this.remoteEjbName != null)
        {
            out.println(prefix + "\t" + "<remote-ejb-name>" + XMLUtils._bb(this.remoteEjbName) +
                        "</remote-ejb-name>");
        }

        if (this.dependentName != null)
        {
            out.println(prefix + "\t" + "<dependent-name>" + XMLUtils._bb(this.dependentName) +
                        "</dependent-name>");
        }

        out.println(prefix + "</relationship-role-source>");
    }
}
