/*
 * Represents a security role parsed either from a standard security-role element, carrying a role
 * name and description, or from a security-role-mapping element listing member groups, users, an
 * impliesAll flag and an access mask. _fy writes the standard form and _ytb the mapping form, with
 * writeMembers emitting the members. Equality and hashing depend only on the _av() value, so roles
 * with the same value compare equal whatever their members.
 */
package com.dorbevel.server.deployment;

import com.dorbevel._bz;
import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRole extends AbstractDescribable implements _na
{
  protected List        users;
  protected List        groups;
  protected boolean     impliesAll;
  protected _bz accessRegion;

  public SecurityRole(String role) {
    if( role==null ) throw new InternalError("name was null");
    _ba(role);
  }
  
  public SecurityRole(String name, boolean impliesAll)
  {
    _ba(name);
    setImpliesAll(impliesAll);
  }

  public SecurityRole(Node n) throws InstantiationException
  {
    parseSecurityRole( n );
  }

  public void parseSecurityRole( Node tag ) throws InstantiationException
  {
    // The element name selects the parser: security-role-mapping goes to _yub, and any other
    // element is read for role-name and description children; in both cases a null _av()
    // afterwards aborts.
    if( !tag.getNodeName().equals("security-role-mapping") ) {
      NodeList nl = tag.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node subTag = nl.item(i);
        String subTagName = subTag.getNodeName();
        if( XMLUtils._dob( subTagName ) )
          continue;
        String content = XMLUtils.getStringValue( subTag );
        if( subTagName.equals("description") )
          _by(content);
        else if( subTagName.equals("role-name") )
          _ba(content);
        else
          throw new InstantiationException( "Unknown "+tag.getNodeName()+" subtag: " + subTagName );
      }
    }
    else
      _yub( tag );
      
    if( _av()==null )
      throw new InstantiationException("No role-name specified in security-role tag");
  }
  
  public void _yub( Node n ) throws InstantiationException {
    NodeList l = n.getChildNodes();
    // Only the attribute value true, in any letter case, sets the flag; a missing or different
    // value clears it.
    impliesAll = "true".equalsIgnoreCase(XMLUtils._gc(n,"impliesAll"));
    for( int i=0;i<l.getLength();i++ ) {
      Node nn = l.item(i);
      String name = nn.getNodeName();
      if( XMLUtils._dob(name) )
        continue;
      if( name.equals("group") ) {
        String groupName = XMLUtils._gc(nn,"name");
        // group and user tags without a name attribute are skipped silently rather than rejected.
        if( groupName!=null )
          addGroup(groupName);
      } else if( name.equals("user") ) {
        String userName = XMLUtils._gc(nn,"name");
        if( userName!=null )
          addUser(userName);
      } else if( name.equals("access-mask") ) {
        // A second access-mask tag replaces the first.
        accessRegion = _bz._avd(nn);
      } else
        throw new InstantiationException("Unknown security-role-mapping tag: "+name);
    }
  }
  
  public void _fy(PrintWriter w,String ind)
  {
    w.println(ind+"<security-role>");
    if( _bu()!=null )
      w.println(ind+"	<description>"+XMLUtils._fz(_bu())+"</description>");
    if( _av()!=null )
      w.println(ind+"	<role-name>"+XMLUtils._fz(_av())+"</role-name>");
    w.println(ind+"</security-role>");
  }
  
  protected void writeMembers( PrintWriter w,String ind ) {
    List l= getGroups();
    for( int i=0;i<l.size();i++ )
      w.println(
        ind+"<group name=\""+XMLUtils._fz((String)l.get(i))+"\" />"
      );
    l=getUsers();
    for( int i=0;i<l.size();i++ )
      w.println(
        ind+"<user name=\""+XMLUtils._fz((String)l.get(i))+"\" />"
      );
  }
  
  public void _ytb(PrintWriter w, String ind)
    throws IOException
  {
    w.print(ind+"<security-role-mapping");
    if( _av()!=null ) 
      w.print(" name=\""+XMLUtils._fz(_av())+"\"");
    // With impliesAll set the element is self-closing, so members and the access region are not
    // written even if present.
    if( impliesAll )
      w.println(" impliesAll=\"true\" />");
    else {
      w.println(">");
      writeMembers( w,ind+"	" );
      if( accessRegion!=null )
        accessRegion._fy(w,ind+"	");
      w.println(ind+"</security-role-mapping>");
    }
  }

  /**
   * When nothing was added these return the shared Collections.EMPTY_LIST, which cannot be
   * modified, so members must be added through addGroup and addUser.
   */
  public List getUsers() { return users==null?Collections.EMPTY_LIST:users; }
  public List getGroups() { return groups==null?Collections.EMPTY_LIST:groups; }

  public void addGroup(String group)
  {
    if( group == null ) {
	  throw new NullPointerException("Null group name");
	}
	// The list is created on the first add and keeps insertion order; a duplicate name is ignored
	// after a linear contains check.
	if (groups==null) groups = new ArrayList();
	else if( groups.contains(group) )
	  return;
    groups.add(group);
  }

  public void addUser(String user)
  {
	if (users==null)
	  users = new ArrayList();
	else if( users.contains(user))
	  return;
    users.add(user);
  }

  public boolean isImpliesAll() { return impliesAll; }
  public void setImpliesAll(boolean b) { impliesAll = b; }

  public String toString()
  {
    return "[Security role: "+_av()+"]";
  }
  
  public _bz getAccessRegion() { return accessRegion; } 
  
  public int hashCode() { return _av().hashCode(); }
  
  public boolean equals(Object other) {
    if( other instanceof SecurityRole ) {
      if( this._av().equals(((SecurityRole)other)._av()) )
        return true;
    }
    return false;
  }
}
