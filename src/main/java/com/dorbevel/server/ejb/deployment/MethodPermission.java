/*
 * Holds one method-permission entry: a set of role names or an unchecked flag, plus the methods
 * kept by MethodContainer. The DOM constructor fills these from a method-permission element,
 * parsing each method child as a MethodDescriptor. writeXml renders them back, and addName reports
 * new roles through firePropertyChange.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

public class MethodPermission
       extends MethodContainer
       implements XmlWritable, com.dorbevel.ApplicationNameRegistry
{
   /**
    * Created lazily on the first addName; addName keeps the names free of duplicates.
    */
   private java.util.List roleNames;

   /**
    * A duplicate name is ignored and fires no event. A new name fires a change with null as the
    * old value.
    */
   public void addName( String name )
   {
      if ( roleNames == null )
         roleNames = new java.util.ArrayList();
      if ( roleNames.contains( name ) )
         return;
      roleNames.add(name);
      firePropertyChange( "roleNames", null, name );
   }

   /**
    * Returns the live list once it exists, so changes made through it bypass the duplicate check
    * and the change event.
    */
   public java.util.List listNames()
   {
      if ( roleNames == null )
         return java.util.Collections.EMPTY_LIST;
      return roleNames;
   }

   public void writeXml( java.io.PrintWriter os, String indent )
    throws java.io.IOException
   {
      // Nothing is written unless there is at least one method and either a role name or the
      // unchecked flag.
      if ( !unchecked && ( roleNames == null || roleNames.isEmpty() ) )
         return;

      if (getMethods().length == 0) return;

      os.println( indent + "<method-permission>" );

      if (getDescription() != null)
        os.println( indent + "\t<description>" + XMLUtils.escapeXml( getDescription() ) + "</description>" );

      // When unchecked is set, any role names are dropped from the output.
      if (unchecked)
      {
         os.println( indent + "\t<unchecked />" );
      }
      else
      {
         if ( roleNames != null )
            XMLUtils.writeElementList( roleNames, "role-name", os, indent + '\t' );
      }
      XMLUtils.writeElements( java.util.Arrays.asList( getMethods() ), os, indent + '\t' );

      os.println( indent + "</method-permission>" );
   }

   /**
    * Unlike addName, this fires no property change event.
    */
   public void removeName( String n )
   {
       if ( roleNames == null )
          return;
      roleNames.remove( n );
   }

    private boolean unchecked;


    public boolean isUnchecked()
    {
        return unchecked;
    }

   public MethodPermission( EJBPackage pm )
   {
      super( pm );
   }

   /**
    * Unknown child tags are skipped here. Each method child must carry an ejb-name, or the
    * MethodDescriptor constructor throws.
    */
   public MethodPermission( EJBPackage pm, org.w3c.dom.Node n )
    throws InstantiationException
   {
      super( pm );
      org.w3c.dom.NodeList cc = n.getChildNodes();

      for (int ccc=0;ccc<cc.getLength();ccc++)
      {
         org.w3c.dom.Node c = cc.item(ccc);
         String name = c.getNodeName();

         if (XMLUtils.isCommentName(name))
            continue;

         if (name.equals("role-name"))
         {
            addName( XMLUtils.getStringValue(c) );
         }
         else if (name.equals("method"))
         {
           addMethod( new MethodDescriptor(c) );
         }
         else if (name.equals("unchecked"))
         {
           unchecked = true;
         }
         else if (name.equals("description"))
         {
           setDescription( XMLUtils.getStringValue(c) );
         }
      }
   }
}
