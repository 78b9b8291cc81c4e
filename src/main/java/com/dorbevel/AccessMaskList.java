/*
 * Decides whether a network address may connect by walking an ordered array of access rules and
 * falling back to a default answer when none matches. The list is built from an XML element: its
 * children become host or IP rules and its default attribute sets the fallback, and writeXml emits
 * the same shape back. Every mutating method swaps in a new array of exactly the right length
 * rather than resizing in place. In isAddressAllowed the first matching rule's allowed flag wins.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.NodeList;

public class AccessMaskList
	extends AbstractList
	implements XmlWritable
{
	/**
	 * Never null after construction, and always exactly as long as the element count, so size() is
	 * simply rules.length.
	 */
	private AccessRule[] rules;
	/**
	 * Returned by isAddressAllowed when no rule matches; the no-argument constructor leaves it
	 * false, while parse sets it true unless the default attribute says deny.
	 */
	private boolean defaultAllow;
		
	public void setDefaultAllow(boolean allow)
	{
		defaultAllow = allow;
	}
	
	public boolean contains(Object o)
	{
		for (int i = 0; i < rules.length; i++)
			if (rules[i].equals(o))
				return true;
		
		return false;
	}
	
	public boolean add(Object o)
	{
		// A rule equal to one already present is refused with false; add(int, Object) does no such
		// check.
		if (contains(o))
			return false;
		
		// An argument that is not an AccessRule throws ClassCastException here, before the array
		// is touched.
		AccessRule rule = (AccessRule) o;
		
		AccessRule[] newRules = new AccessRule[rules.length + 1];
		
		System.arraycopy(rules, 0, newRules, 0, rules.length);
		
		newRules[rules.length] = rule;
		
		rules = newRules;
		
		return true;
	}
	
	public void add(int i, Object o)
	{
		AccessRule rule = (AccessRule) o;
		
		AccessRule[] newRules = new AccessRule[rules.length + 1];
		
		// Copies the first i rules, then shifts the rest up one slot to leave index i free; i
		// outside 0..size() makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(rules, 0, newRules, 0, i);
		System.arraycopy(rules, i, newRules, i + 1, rules.length - i);
		
		newRules[i] = rule;
		
		rules = newRules;
	}
	
	public Object remove(int i)
	{
		Object rule = rules[i];
		
		AccessRule[] newRules = new AccessRule[rules.length - 1];
		
		System.arraycopy(rules, 0, newRules, 0, i);
		// Copies everything after i down one slot, e.g. removing index 1 from [a, b, c] copies a,
		// then c, giving [a, c].
		System.arraycopy(rules, i + 1, newRules, i, rules.length - i - 1);
		
		rules = newRules;
		
		return rule;
	}
	
    /**
     * The four bytes of an IPv4 address are packed big-endian; an IPv6 address matches no IP
     * rule. Rules are tried in list order.
     */
    public boolean isAddressAllowed(InetAddress address)
    {
    	String            hostname = null;
    	int               tmp = 0;
    	byte[]            addressBytes = address.getAddress();
    	
    	tmp += (((char) addressBytes[0]) & 0xFF) << 24;
    	tmp += (((char) addressBytes[1]) & 0xFF) << 16;
    	tmp += (((char) addressBytes[2]) & 0xFF) << 8;
    	tmp += (((char) addressBytes[3]) & 0xFF);
    	
        for (int i = 0; i < rules.length; i++)
        {
            if (rules[i] instanceof HostAccessRule)
            {
            	// The host name is resolved at most once per call, and only if a host rule is
            	// reached.
            	if (hostname == null)
            		hostname = address.getHostName();
            	
            	if (rules[i].matches(hostname))
            		return rules[i].allowed;
            }
            else
            {
	            if (addressBytes.length == 4 && rules[i].matches(tmp))
	                return rules[i].allowed;
            }
        }
        
        return defaultAllow;
    }

	public int indexOf(Object o)
	{
		for (int i = 0; i < rules.length; i++)
		{
			if (rules[i].equals(o))
				return i;
		}
		
		return -1;
	}
	
	public boolean isEmpty()
	{
		return rules.length == 0;
	}
	
	public Object get(int i)
	{
		// An index at or past the end returns null instead of throwing; a negative index still
		// throws ArrayIndexOutOfBoundsException.
		if (i >= rules.length)
			return null;

		return rules[i];
	}
	
	public int size()
	{
		return rules.length;
	}
	
	public Object[] toArray()
	{
		return rules.clone();
	}
	
	public Object[] toArray(Object[] a)
	{
		// A too-small array is replaced by a new one of the same component type; otherwise the
		// rules are copied into the caller's array from index 0.
		if (a.length < rules.length)
		{
			Object[] tmp = (Object[]) Array.newInstance(a.getClass().getComponentType(), rules.length);

			a = tmp;
		}

		System.arraycopy(rules, 0, a, 0, rules.length);
		
		return a;
	}
	
	
	public static AccessMaskList parse(org.w3c.dom.Node node)
    	throws InstantiationException
    {
    	NodeList    children = node.getChildNodes();
        List        allowedHosts = new ArrayList();
        
        if (children != null)
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                org.w3c.dom.Node child = children.item(i);
				String           name = child.getNodeName();
                
				// Any element other than host-access or ip-access aborts the whole parse with
				// InstantiationException.
				if (name.startsWith("#")) // #text, #comment and other non-element nodes
					;
				else	
				if (name.equals("host-access"))
					allowedHosts.add(new HostAccessRule(child));
				else
				if (name.equals("ip-access"))
					allowedHosts.add(new IpAccessRule(child));
				else
					throw new InstantiationException("Unknown access-mask subtag: "+name);
			}
        }
        
        AccessMaskList result = new AccessMaskList(allowedHosts);
        
		// Only a case-insensitive "deny" makes the default deny; a missing attribute, "allow" or
		// any other value leaves addresses allowed.
		result.setDefaultAllow(!"deny".equalsIgnoreCase(XMLUtils.getAttribute(node, "default")));
		
		return result;
    }
	
	public void writeXml( java.io.PrintWriter writer, String indent )
		throws java.io.IOException
	{
		writer.println(indent+"<access-mask default=\""+(defaultAllow?"allow":"deny")+"\">");
		
		if (rules != null)
			XMLUtils.writeElements(Arrays.asList(rules), writer, indent+'\t');
		
		writer.println(indent+"</access-mask>");	
	}
	
	public AccessMaskList()
	{
		this.rules = new AccessRule[0];
	}
	
	public AccessMaskList(Collection rules)
	{
		// The collection must hold only AccessRule elements, or toArray into the typed array
		// throws ArrayStoreException.
		this.rules = (AccessRule[]) rules.toArray(new AccessRule[rules.size()]);
	}

}
