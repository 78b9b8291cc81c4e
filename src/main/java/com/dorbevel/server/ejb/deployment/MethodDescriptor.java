/*
 * Represents one method selector from an EJB deployment descriptor: a bean name, an interface
 * origin code from 0 to 4, a method name that may be "*", and an optional list of parameter type
 * names. A descriptor is built from a DOM method element, from a reflected Method, or from a bean
 * and method name pair. The matchScore overloads compare it with another descriptor or with a
 * reflected method. They return 0 on any conflict and otherwise the specificity score, which grows
 * with the number of fields set. writeXml renders the same fields back as a method or query-method
 * element.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MethodDescriptor extends com.dorbevel.util.AbstractDescribable
 implements XmlWritable
{
   /**
    * A null bean name acts as a wildcard in matching and is omitted from the XML output.
    */
   private String beanName;

   // 0 = any interface, 1 = Remote, 2 = Home, 3 = Local, 4 = LocalHome
   private int methodOrigin;

   private int scope;

   /**
    * Maps the text to the origin codes listed above. Comparison is case-sensitive, so "home" is
    * rejected. Any value other than the four names throws InvalidEJBAssemblyException.
    */
   public void parseMethodIntf( String value )
    throws InstantiationException
   {
      if (value.equals("Home"))
      {
         methodOrigin = 2;
      }
      else if (value.equals("Remote"))
      {
         methodOrigin = 1;
      }
      else if (value.equals("Local"))
      {
         methodOrigin = 3;
      }
      else if (value.equals("LocalHome"))
      {
         methodOrigin = 4;
      }
      else throw new InvalidEJBAssemblyException("Illegal method-intf value: '"+value+"', legal values are 'Remote', 'Home', 'Local' and 'LocalHome'" ,"22.5");
   }

   /**
    * A null array means any parameter list. An empty array matches only methods with no
    * parameters, and writeXml keeps that distinction.
    */
   private String[] params;

   /**
    * Collects the text of each method-param child in document order and validates each one. Other
    * non-comment children are skipped, and a method-params element with no method-param children
    * yields an empty array rather than null.
    */
   protected void parseParams( org.w3c.dom.Node n )
    throws InstantiationException
   {
      java.util.List l = new java.util.ArrayList();
      org.w3c.dom.NodeList cc = n.getChildNodes();
      for (int ccc=0;ccc<cc.getLength();ccc++)
      {
         org.w3c.dom.Node c = cc.item(ccc);
         String name = c.getNodeName();

         if (XMLUtils.isCommentName(name))
            continue;

         if (name.equals("method-param"))
         {
            String paramName = XMLUtils.getStringValue(c);
            try
            {
               validateParamType(paramName);
            }
            catch (InstantiationException ex)
            {
               // Re-wraps the failure so the message names the method-param context ahead of the
               // specific reason.
               throw new InstantiationException("Invalid method-param value, bad classname: "+ex.getMessage());
            }
            l.add(paramName);
         }

      }
      params = (String[])l.toArray(new String[l.size()]);
   }

   /**
    * The switch runs only for names of at most 9 characters, the length of "Character", the
    * longest bare name it checks. Length is compared before equals so most names skip the string
    * comparison. For example, "Integer" has length 7 and starts with 'I', so it is rejected.
    * "java.lang.Integer" is 17 characters long, skips the switch, and passes because 'j' can start
    * an identifier.
    */
   public static void validateParamType(String paramName)
    throws InstantiationException
   {
      int l = paramName.length();
      if (l==0)
         throw new InstantiationException("cannot be empty");
      char c = paramName.charAt(0);
      if (l <= 9)
      {
         switch (c)
         {
             case 'B':
                 if (l == 4 && paramName.equals("Byte"))
                     reportUnqualified(paramName);
                 if (l == 7 && paramName.equals("Boolean"))
                     reportUnqualified(paramName);
                 break;
             case 'C':
                 if (l == 9 && paramName.equals("Character"))
                     reportUnqualified(paramName);
                 break;
             case 'D':
                 if (l == 6 && paramName.equals("Double"))
                     reportUnqualified(paramName);
                 break;
             case 'I':
                 if (l == 7 && paramName.equals("Integer"))
                     reportUnqualified(paramName);
                 break;
             case 'F':
                 if (l == 5 && paramName.equals("Float"))
                     reportUnqualified(paramName);
                 break;
             case 'L':
                 if (l == 4 && paramName.equals("Long"))
                     reportUnqualified(paramName);
                 break;
             case 'S':
                 if (l == 5 && paramName.equals("Short"))
                     reportUnqualified(paramName);
                 if (l == 6 && paramName.equals("String"))
                     reportUnqualified(paramName);
                 break;
             default:
                 break;
         }
      }
      // Only the first character is checked, so a primitive such as "int" passes, while "[I" fails
      // because '[' cannot start an identifier.
      if (!Character.isJavaIdentifierStart(c))
         throw new InstantiationException("not a legal name: '"+paramName+'\'');
   }


 /**
  * Always throws; callers rely on it never returning normally.
  */
 private static final void reportUnqualified(String paramName)
     throws InstantiationException
 {
     throw new InstantiationException("must be fully qualified, ie 'java.lang." +
              paramName+"' instead of '"+paramName+'\'');
 }

   /**
    * A field conflicts only when both descriptors set it and the values differ; a "*" name on
    * either side matches any name. Parameter lists are compared element by element with string
    * equality. The score returned is this descriptor's specificity, not that of dd.
    */
   public int matchScore( MethodDescriptor dd )
   {
      if (beanName != null && dd.beanName != null && !beanName.equals( dd.beanName ))
      {
         return 0;
      }

      if (methodOrigin != 0 && dd.methodOrigin != 0 && methodOrigin != dd.methodOrigin )
      {
         return 0;
      }

      if (!getName().equals("*") && !dd.getName().equals("*") && !dd.getName().equals( getName() ))
      {
         return 0;
      }

      if (params != null && dd.params != null)
      {
         if (params.length == dd.params.length)
         {
            for (int ii=0;ii<params.length;ii++)
            {
               if (!params[ii].equals( dd.params[ii] ))
               {
                  return 0;
               }
            }
         }
         else
         {
            return 0;
         }
      }
      return specificity();
   }


   /**
    * Turns the two flags into an interface kind: neither set means Remote (1), local only means
    * Home (2), eo only means Local (3), and both mean LocalHome (4). For example, local=true and
    * eo=false passes only origin 0 or 2. The call below passes origin 0 because the interface has
    * already been checked here.
    */
   public int matchScore( String beanName, Method m, boolean local, boolean eo )
   {
      switch (methodOrigin)
      {
         case 0:
            break;
         case 1:
            if (local || eo) return 0;
            break;
         case 2:
            if (!local || eo) return 0;
            break;
         case 3:
            if (!eo || local) return 0;
            break;
         case 4:
            if (!(local && eo)) return 0;
            break;
         default:
            // Reached only when setMethodOrigin or the Method constructor stored a code outside 0
            // to 4.
            throw new InternalError("Unknown method origin: "+methodOrigin);
      }
      return matchScore( beanName, m, 0 );
   }

   /**
    * Only this descriptor's fields act as wildcards. A null argument bean name against a set bean
    * name returns 0, and only this descriptor's name may be "*". Origin 0 on either side disables
    * the interface check.
    */
   public int matchScore( String beanName, Method m, int origin )
   {
      if (this.beanName != null && !this.beanName.equals( beanName ))
      {
         return 0;
      }

      if (origin != 0 && methodOrigin != 0 && origin != methodOrigin )
      {
         return 0;
      }

      if (!getName().equals("*") && !m.getName().equals( getName() ))
      {
         return 0;
      }

      if (params == null)
      {
         return specificity();
      }

      // Parameter types are rendered with ReflectionCodeUtils.typeName(p, 0), the same form the Method
      // constructor stores, so a descriptor built from a Method matches that Method.
      Class[] p = m.getParameterTypes();

      if (params.length != p.length)
      {
         return 0;
      }

      for (int ii=0;ii<p.length;ii++)
      {
         String an = ReflectionCodeUtils.typeName( p[ii], 0 );
         if (!an.equals( params[ii] ))
         {
            return 0;
         }
      }

      return specificity();
   }

   // the more parts of the descriptor are set, the higher the score
   public int specificity()
   {
      // The weights 8, 4, 2 and 1 make a set bean name outweigh all lower fields combined. For
      // example, bean plus params gives 1+8+1=10, while origin, name and params without a bean
      // give 1+4+2+1=8.
      int result = 1;
      if ( beanName != null )
         result += 8;
      if ( methodOrigin != 0 )
         result += 4;
      if ( !getName().equals("*") )
         result += 2;
      if ( params != null )
         result += 1;
      return result;
   }

   public String getBeanName()
   {
      return beanName;
   }

   /**
    * The element name follows the runtime class. A null method name is written as "*", and an
    * empty params array still emits an empty method-params element, which parseParams reads back
    * as an empty array.
    */
   public void writeXml( java.io.PrintWriter os, String indent )
    throws java.io.IOException
   {
      String element;
      if (this instanceof QueryMethodDescriptor)
      {
         element = "query-method";
      }
      else
      {
         element = "method";
      }
      os.println( indent + '<' + element + '>' );
      if (getDescription() != null)
      {
         os.println( indent + "\t<description>" + XMLUtils.escapeXml( getDescription() ) + "</description>" );
      }
      if (beanName != null)
      {
         os.println( indent + "\t<ejb-name>" + XMLUtils.escapeXml( getBeanName() ) + "</ejb-name>" );
      }
      if (methodOrigin != 0)
      {
         os.println( indent + "\t<method-intf>" + methodIntfName(methodOrigin) + "</method-intf>" );
      }
      if (getName() != null)
      {
         os.println( indent + "\t<method-name>" + XMLUtils.escapeXml( getName() ) + "</method-name>" );
      }
      else
      {
         os.println( indent + "\t<method-name>*</method-name>" );
      }

      if (params != null)
      {
         os.println( indent + "\t<method-params>" );
         XMLUtils.writeElementList( Arrays.asList(params), "method-param", os, indent + "\t\t" );
         os.println( indent + "\t</method-params>" );
      }
      os.println( indent + "</" + element + '>' );
   }

   public boolean equals( Object obj )
   {
      if (obj == this)
         return true;
      if (!(obj instanceof MethodDescriptor)) return false;
      MethodDescriptor other = (MethodDescriptor)obj;

      return false;
   }

   /**
    * Stores the given array reference; passing null turns the parameter list back into a wildcard.
    */
   public void setParams( String[] p )
   {
      this.params = p;
   }

   public void setBeanName( String name )
   {
      this.beanName = name;
   }

   /**
    * The value is not checked. A code outside 0 to 4 makes the four-argument matchScore throw
    * InternalError, and methodIntfName returns "Unknown" for it.
    */
   public void setMethodOrigin( int mo )
   {
      this.methodOrigin = mo;
   }

   public int getMethodOrigin()
   {
      return methodOrigin;
   }

   /**
    * Returns the internal array itself, so changing its elements changes how this descriptor
    * matches.
    */
   public String[] getParams()
   {
      return params;
   }

   /**
    * A wildcard parameter list prints as "bean.m(null)" and an empty one as "bean.m([])". A null
    * bean name prints as "null".
    */
   public String toString()
   {
      return beanName + '.' + getName() + '(' + (getParams() != null ? java.util.Arrays.asList( getParams() ) : null) + ')';
   }

   /**
    * Inverse of parseMethodIntf. Code 0 yields "Unknown", but writeXml only calls this when the
    * origin is non-zero.
    */
   public static String methodIntfName( int intf )
   {
      switch (intf)
      {
         case 1:
            return "Remote";
         case 2:
            return "Home";
         case 3:
            return "Local";
         case 4:
            return "LocalHome";
         default:
            return "Unknown";
      }
   }


   /**
    * Each constructor calls this first, so later assignments override these defaults.
    */
   private final void initDefaults()
   {
      methodOrigin = 0;
      scope = 1;
   }

    /**
     * Params is always non-null here, and types are rendered with the same typeName call that
     * matchScore uses. A descriptor built from m with a non-null bean name therefore scores
     * non-zero against m, that bean name and its origin.
     */
    public MethodDescriptor( String beanName, Method m, int methodOrigin )
     {
        initDefaults();
        this.beanName = beanName;
        setName( m.getName() );
        this.methodOrigin = methodOrigin;
        Class[] p = m.getParameterTypes();
        params = new String[p.length];
        for (int ii=0;ii<p.length;ii++)
        {
           params[ii] = ReflectionCodeUtils.typeName( p[ii], 0 );
        }
     }
 
   /**
    * Unknown child tags throw here, unlike in parseParams. A repeated tag overwrites the earlier
    * value.
    */
   public MethodDescriptor( org.w3c.dom.Node n )
    throws InstantiationException
   {
      initDefaults();

      org.w3c.dom.NodeList cc = n.getChildNodes();

      for (int ccc=0;ccc<cc.getLength();ccc++)
      {
         org.w3c.dom.Node c = cc.item(ccc);
         String name = c.getNodeName();

         if (XMLUtils.isCommentName(name))
            continue;

         if (name.equals("ejb-name"))
         {
            beanName = XMLUtils.getStringValue(c);
         }
         else if (name.equals("method-intf"))
         {
            parseMethodIntf( XMLUtils.getStringValue(c) );
         }
         else if (name.equals("method-name"))
         {
            setName( XMLUtils.getStringValue(c) );
         }
         else if (name.equals("description"))
         {
            setDescription( XMLUtils.getStringValue(c) );
         }
         else
         {
            if (name.equals("method-params"))
            {
               parseParams( c );
            }
            else throw new InvalidEJBAssemblyException( "Unknown method subtag: " + name, "22.5" );
         }
      }
      // The instanceof test sees the runtime class even during construction, so only
      // QueryMethodDescriptor instances may omit ejb-name.
      if ( beanName == null &&
           !(this instanceof QueryMethodDescriptor)) throw new InvalidEJBAssemblyException( "method tag with missing ejb-name tag", "22.5" );
   }
   
   /**
    * Params stays null, so this descriptor matches any parameter list on any interface.
    */
   public MethodDescriptor( String beanName, String method )
   {
      initDefaults();
      this.beanName = beanName;
      setName( method );
   }

}
