/*
 * Holds read and write access rules keyed by resource root, loaded from an XML element whose
 * read-access and write-access children each list namespace-resource entries with a parsed
 * security role. canRead and canWrite look the resource up in the matching PrefixMap and ask the
 * stored role whether it admits the user and peer. On first use, a stored SecurityRole is swapped
 * in place for a RuntimeSecurityRole built from the user manager, so setUserManager should come
 * before any check. writeXml emits both maps again in the same tag layout, turning runtime roles
 * back into plain roles.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccessControlConfig {
    private UserManager userManager;
    private PrefixMap readAccess = new PrefixMap();
    private PrefixMap writeAccess = new PrefixMap();

    public PrefixMap getReadAccess() {
        return readAccess;
    }

    public void setWriteAccess(PrefixMap writeAccess)
    {
        this.writeAccess = writeAccess;
    }

    public AccessControlConfig() {
    }

	/**
	 * Whitespace and other ignorable nodes are skipped, and any child other than read-access or
	 * write-access throws. Each list is parsed straight into the matching map, so entries land in
	 * the field defaults unless a setter replaced them first.
	 */
	public AccessControlConfig(Node el) throws InstantiationException {
		NodeList children = el.getChildNodes();
		if (children == null)
			return;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getNodeName();
			if (XMLUtils.isIgnorableNodeName(name))
				continue;
			else if (name.equals("read-access")) {
				parseAccessList(child, readAccess);
			} else if (name.equals("write-access")) {
				parseAccessList(child, writeAccess);
			} else
				throw new InstantiationException("Unknown tag: " + name);
		}
	}

	/**
	 * Each namespace-resource needs a root attribute and a security-role-mapping child, or an
	 * InstantiationException is thrown. The role is stored under root exactly as written. Any
	 * other non-ignorable child tag also throws.
	 */
	protected void parseAccessList(Node parent, PrefixMap accessMap)
		throws InstantiationException {
		NodeList children = parent.getChildNodes();
		if (children == null)
			return;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getNodeName();
			if (XMLUtils.isIgnorableNodeName(name))
				continue;
			else if (name.equals("namespace-resource")) {
				String root = XMLUtils.getAttribute(child, "root");
				if (root == null)
					throw new InstantiationException(
						"namespace-resource tag with missing 'root' attribute");
				// Every role gets the same fixed placeholder name. Only its parsed mapping
				// children tell the roles apart.
				SecurityRole role = new SecurityRole("<jndi-user-role>");
				Node roleNode =
					XMLUtils.getChild(child, "security-role-mapping");
				if (roleNode == null)
					throw new InstantiationException(
						"namespace-resource tag with missing security-role-mapping subtag");
				role.parseChildren(roleNode);
				accessMap.put(root, role);
			} else
				throw new InstantiationException("Unknown tag: " + name);
		}
	}

	public boolean canWrite(
		String resource,
        User user,
        AddressContainer peer) {
		return impliesAccess(writeAccess, resource, user, peer);
	}

    public PrefixMap getReadAccessMap()
    {
        return readAccess;
    }

    public PrefixMap getWriteAccessMap()
    {
        return writeAccess;
    }

	public void setReadAccess(PrefixMap readAccess) {
		this.readAccess = readAccess;
	}

	/**
	 * Returns false when no entry matches the resource. Otherwise it answers with the
	 * RuntimeSecurityRole held for the match, building that role first if the entry is still a
	 * parsed SecurityRole.
	 */
	public boolean impliesAccess(
		PrefixMap m,
		String resource,
        User user,
        AddressContainer peer) {
		Object o = m.get(resource);
		if (o == null)
			return false;
		if (o instanceof SecurityRole) {
			Set s = new HashSet();
			s.add((SecurityRole) o);
			o = new RuntimeSecurityRole(userManager, s);
			// The converted role is written back under the matched prefix, not the full resource.
			// For example, a check on "a/b" that matches root "a" replaces the entry for "a", and
			// later checks under that root reuse it.
			m.put(m.findPrefix(resource), o);
		}
		return ((RuntimeSecurityRole) o).impliesUser(user, peer);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
    
    protected void writeAccessList(PrintWriter writer, String indent, PrefixMap accessList) throws IOException
    {
        for (Iterator i = accessList.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            writer.println(indent + "<namespace-resource root=\"" + XMLUtils.escape(e.getKey().toString()) + "\">");
            SecurityRole role;
            // Entries that have been checked hold RuntimeSecurityRoles. These are rebuilt as
            // SecurityRoles from their impliesAll flag, group names and user names so writeMapping
            // can serialise them.
            if (!(e.getValue() instanceof SecurityRole)) {
                RuntimeSecurityRole rsr = (RuntimeSecurityRole) e.getValue();
                role = new SecurityRole(null, rsr.impliesAll());
                for (Iterator g = rsr.getGroups().iterator(); g.hasNext();)
                    role.addGroup(((Group) g.next()).getName());
                for (Iterator u = rsr.getUsers().iterator(); u.hasNext();)
                    role.addUser(((User) u.next()).getName());
            } else
                role = (SecurityRole) e.getValue();
            role.writeMapping(writer, indent + "\t");
            writer.println(indent + "</namespace-resource>");
        }
    }
    
    /**
     * The read list always comes before the write list, and each is nested two tab levels below
     * the given indent.
     */
    public void writeXml(PrintWriter writer, String indent) throws IOException
    {
        writer.println(indent + "<namespace-access>");
        writer.println(indent + "\t<read-access>");
        writeAccessList(writer, indent + "\t\t", readAccess);
        writer.println(indent + "\t</read-access>");
        writer.println(indent + "\t<write-access>");
        writeAccessList(writer, indent + "\t\t", writeAccess);
        writer.println(indent + "\t</write-access>");
        writer.println(indent + "</namespace-access>");
    }
    
    public boolean canRead(String resource, User user, AddressContainer peer)
    {
        return impliesAccess(readAccess, resource, user, peer);
    }
    
    
}
