/*
 * Holds an ordered list of host and IP access rules and decides whether a remote address may
 * connect. isAllowed walks the rules in array order and returns the allowed flag of the first rule
 * that matches, otherwise the mask-wide default. Every mutator replaces the backing array with a
 * freshly sized copy. fromXml builds a mask from an access-mask element, and writeXml writes the
 * same shape back with the default stored as an allow/deny attribute.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AccessMask extends AbstractList implements XmlWritable
{
  /**
   * Backing store, whose element order is rule priority for isAllowed.
   */
  private AccessRule[] rules;

  /**
   * Result of isAllowed when no rule matches; false until set, and fromXml sets it from the
   * default attribute.
   */
  private boolean defaultAllow;

  public Object[] toArray()
  { return (Object[])rules.clone(); }

  /**
   * A target shorter than the rule count is replaced by a new array of the same component type,
   * sized exactly to the rules; a longer one keeps its extra slots untouched.
   */
  public Object[] toArray(Object[] targets)
  { if(targets.length < rules.length)
      targets = (Object[])Array.newInstance(targets.getClass().getComponentType(), rules.length);
    System.arraycopy(rules, 0, targets, 0, rules.length);
    return targets;
  }

  /**
   * Indexes at or beyond size return null rather than throwing.
   */
  public Object get(int index)
  { if(index >= rules.length) return null;
    return rules[index];
  }

  public AccessMask()
  { rules = new AccessRule[0]; }

  public AccessMask(Collection incoming)
  { rules = (AccessRule[])incoming.toArray(new AccessRule[incoming.size()]); }

  /**
   * Appends only when no existing rule equals the object, so a duplicate returns false and leaves
   * the list unchanged; otherwise the array grows by one.
   */
  public boolean add(Object object)
  { if(contains(object)) return false;
    AccessRule rule = (AccessRule)object;
    AccessRule[] tmp = new AccessRule[rules.length + 1];
    System.arraycopy(rules, 0, tmp, 0, rules.length);
    tmp[rules.length] = rule;
    rules = tmp;
    return true;
  }

  /**
   * Shifts the rules from index onward one slot right, e.g. index 1 in [a, b] gives [a, new, b];
   * no duplicate check is made here.
   */
  public void add(int index, Object object)
  { AccessRule rule = (AccessRule)object;
    AccessRule[] tmp = new AccessRule[rules.length + 1];
    System.arraycopy(rules, 0, tmp, 0, index);
    System.arraycopy(rules, index, tmp, index + 1, rules.length - index);
    tmp[index] = rule;
    rules = tmp;
  }

  public boolean contains(Object x)
  { for(int i = 0 ; i < rules.length; i++)
    { if(rules[i].equals(x)) return true; }
    return false;
  }

  public void setDefaultAllow(boolean allow)
  { defaultAllow = allow; }

  public int size()
  { return rules.length; }

  public int indexOf(Object object)
  { for(int i = 0 ; i < rules.length; i++)
    { if(rules[i].equals(object)) return i; }
    return -1;
  }

  public static AccessMask fromXml(org.w3c.dom.Node node)
    throws InstantiationException
  { org.w3c.dom.NodeList children = node.getChildNodes();
    List rules = new ArrayList();
    if(children != null)
    { for(int i = 0 ; i < children.getLength(); i++)
      { org.w3c.dom.Node child = children.item(i);
        String childName = child.getNodeName();
        // DOM names text and comment nodes with a leading '#', e.g. whitespace between tags is
        // #text, so these are skipped rather than rejected as unknown subtags.
        if(childName.startsWith("#")) continue;
        if(childName.equals("host-access"))
          rules.add(new HostAccessRule(child));
        else if(childName.equals("ip-access"))
          rules.add(new IpAccessRule(child));
        else
          throw new InstantiationException
            ("Unknown access-mask subtag: " + childName);
      }
    }
    AccessMask result = new AccessMask(rules);
    // Only a value equal to deny, case ignored, makes the default deny; any other value, including
    // null, leaves it allowing.
    result.setDefaultAllow(!"deny".
      equalsIgnoreCase(XMLUtils.getAttributeValue(node, "default")));
    return result;
  }

  public boolean isAllowed(InetAddress remoteHost)
  { String remoteName = null;
    byte[] rem= remoteHost.getAddress();
    int remoteIp = ((rem[0] & 0xff)<<24)+((rem[1] & 0xff)<<16)+((rem[2] & 0xff)<<8)+(rem[3] & 0xff);
    // IP rules are tested only for four-byte addresses; for longer ones, such as IPv6, they are
    // passed over and the loop goes on.
    for(int i = 0; i < rules.length; i++)
    { if(rules[i] instanceof HostAccessRule)
      { if(remoteName == null)
          remoteName = remoteHost.getHostName();
        if(rules[i].matchesHost(remoteName))
          return rules[i].allowed;
      }
      else if(rem.length == 4 && rules[i].matchesIp(remoteIp))
        return rules[i].allowed;
    }
    return defaultAllow;
  }

  public boolean isEmpty()
  { if(rules.length != 0) return false;
    return true;
  }

  /**
   * The default is written with the same allow/deny words that fromXml reads back.
   */
  public void writeXml(PrintWriter writer, String indent)
    throws IOException
  { writer.println(indent + "<access-mask default=\"" +
      (defaultAllow ? "allow" : "deny") + "\">");
    if(rules != null)
      XMLUtils.writeXmlList(Arrays.asList(rules), writer, indent+"\t");
    writer.println(indent + "</access-mask>");
  }

  /**
   * Closes the gap by copying the tail one slot left; e.g. removing index 0 from [a, b, c] leaves
   * [b, c].
   */
  public Object remove(int index)
  { AccessRule old = rules[index];
    AccessRule[] tmp = new AccessRule[rules.length - 1];
    System.arraycopy(rules, 0, tmp, 0, index);
    System.arraycopy(rules, index+1, tmp, index, rules.length - (index+1));
    rules = tmp;
    return old;
  }
}
