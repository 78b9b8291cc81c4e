/*
 * Describes one EJB method selector and scores how well it fits a concrete call. It is built from
 * a reflected Method, from a method or query-method element of a deployment descriptor, or from a
 * bean name and a string. The bean name, an interface code (0 any, 1 Remote, 2 Home, 3 Local, 4
 * LocalHome), the value read by _av (where "*" matches any method name) and an optional
 * parameter-type list narrow the selection. The matches overloads return 0 on a mismatch and
 * otherwise specificity(), so callers can pick the most specific of several fitting descriptors.
 * _fy writes the same fields back out as XML.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._ky;
import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodDescriptor extends AbstractDescribable implements _na
{
  private String beanName;
  /**
   * Interface code: 0 means unrestricted, otherwise 1 Remote, 2 Home, 3 Local and 4 LocalHome, as
   * mapped by parseMethodIntf and methodIntfName.
   */
  private int methodOrigin = 0;
  /**
   * Parameter type names in declared order; null accepts any parameter list, while an empty array
   * only fits methods with no parameters.
   */
  private String[] params;
  private int scope = 1;
  
  public MethodDescriptor(String beanName, Method m, int methodOrigin)
  {
    this.beanName = beanName;
    _ba(m.getName());
    this.methodOrigin = methodOrigin;
    
    // Each parameter type becomes a string through _ky._mn, the same conversion matches uses, so
    // reflective descriptors compare equal to one another by type name.
    Class[] paramTypes = m.getParameterTypes();
    this.params = new String[ paramTypes.length ];
    for (int i=0; i < paramTypes.length; i++)
      params[i] = _ky._mn(paramTypes[i], 0);
  }

  public MethodDescriptor(org.w3c.dom.Node permission)
     throws InstantiationException
  {
    org.w3c.dom.NodeList children = permission.getChildNodes();
    for (int i=0; i < children.getLength(); i++) {
      org.w3c.dom.Node child = children.item(i);
      String name = child.getNodeName();
      // Children whose names XMLUtils._dob accepts are skipped rather than rejected as unknown
      // subtags.
      if (XMLUtils._dob(name))
        continue;
        
      if (name.equals("ejb-name"))
        this.beanName = XMLUtils.getStringValue(child);
      else if (name.equals("method-intf")) {
        parseMethodIntf(XMLUtils.getStringValue(child));
      } else if (name.equals("method-name")) {
        _ba(XMLUtils.getStringValue(child));
      } else if (name.equals("description")) {
        _by(XMLUtils.getStringValue(child));
      } else if (name.equals("method-params")) {
        parseMethodParams(child);
      } else {        
        throw new InvalidEJBAssemblyException("Unknown method subtag: "+name,
                                              "22.5");
      }
    }
    // The QueryMethodDescriptor subclass is exempt, so its beanName may stay null, which the
    // matches methods treat as any bean.
    if (this.beanName == null && !(this instanceof QueryMethodDescriptor)) {
      throw new InvalidEJBAssemblyException("method tag with missing ejb-name tag", "22.5");
    }
  }

  
  /**
   * The comparison is case-sensitive, so for example 'remote' is rejected with
   * InvalidEJBAssemblyException.
   */
  public void parseMethodIntf(String methodIntf)
    throws InstantiationException
  {
     if (methodIntf.equals("Home")) {
       this.methodOrigin = 2;
     } else if (methodIntf.equals("Remote")) {
       this.methodOrigin = 1;
     } else if (methodIntf.equals("Local")) {
       this.methodOrigin = 3;
     } else if (methodIntf.equals("LocalHome")) {
       this.methodOrigin = 4;
     } else {
       throw new InvalidEJBAssemblyException("Illegal method-intf value: '"+
                                             methodIntf+
                                             "', legal values are 'Remote', "+
                                             "'Home', 'Local' and 'LocalHome'",
                                             "22.5");
     }
  }
  
  /**
   * Leaves params null and the interface code 0, so this descriptor fits any overload of the named
   * method on any interface of the bean.
   */
  public MethodDescriptor(String beanName, String m)
  {
    this.beanName = beanName;
    _ba(m);
  }

  /**
   * Only method-param children are collected and other children are ignored; an element with none
   * yields an empty array, which then restricts matching to zero-argument methods.
   */
  protected void parseMethodParams(org.w3c.dom.Node node)
     throws InstantiationException
  {
    List dest = new ArrayList();
    
    org.w3c.dom.NodeList children = node.getChildNodes();
    for (int j=0; j < children.getLength(); j++) {
      org.w3c.dom.Node param = children.item(j);
      String paramName = param.getNodeName();
      if (XMLUtils._dob(paramName))
        continue;

      if (paramName.equals("method-param")) {
        String value = XMLUtils.getStringValue(param);
        // A bad name is rethrown with a prefix, so 'Integer' gives "Invalid method-param value,
        // bad classname: must be fully qualified, ie 'java.lang.Integer' instead of 'Integer'".
        try {
          validateParamType(value);
        } catch (InstantiationException e) {
          throw new InstantiationException(
              "Invalid method-param value, bad classname: "+e.getMessage());
        }
        dest.add(value);
      }
    }

    this.params = (String[]) dest.toArray(new String[dest.size()]);
  }

  /*
   * Checks a method-param type name: it must not be empty, must not be
   * one of the unqualified java.lang names Byte, Character, Double,
   * Integer, Long, Short or String, and must start with a character
   * that can begin a Java identifier.
   */
  public static void validateParamType(String type)
    throws InstantiationException
  {
    int len = type.length();
    if (len == 0)
      throw new InstantiationException ("cannot be empty");

    char c = type.charAt(0);
    // Nine is the length of "Character", the longest rejected name, so longer names skip the
    // switch; the length tests also spare most equals calls.
    if (len <= 9) {
      switch (c) {
        case 'B':
          if (len == 4 && type.equals("Byte"))
            throwNotQualified(type);
          break;

        case 'C':
          if (len == 9 && type.equals("Character"))
            throwNotQualified(type);
          break;

        case 'D':
          if (len == 6 && type.equals("Double"))
            throwNotQualified(type);
          break;

        case 'I':
          if (len == 7 && type.equals("Integer"))
            throwNotQualified(type);
          break;

        case 'L':
          if (len == 4 && type.equals("Long"))
            throwNotQualified(type);
          break;

        case 'S':  // catches "Short" as well as "String"
          if (len == 5 && type.equals("Short"))
            throwNotQualified(type);
          if (len == 6 && type.equals("String"))
            throwNotQualified(type);
          break;
      }
    }

    // not allow array names
    if (!Character.isJavaIdentifierStart(c))
      throw new InstantiationException("not a legal name: '"+type+"'");
  }

  private static void throwNotQualified(String type)
    throws InstantiationException
  {
      throw new InstantiationException("must be fully qualified, ie 'java.lang."+type+"'"+
        " instead of '"+type+"'");
  }

  /**
   * Treats a null bean name, an interface code of 0, a "*" name or null params on either side as a
   * wildcard; on agreement the score is this descriptor's own specificity, not that of md.
   */
  public int matches(MethodDescriptor md)
  {
    if ((beanName != null) && (md.beanName != null) && (!beanName.equals(md.beanName)))
      return 0;

    if ((methodOrigin != 0) && (md.methodOrigin != 0) && (methodOrigin != md.methodOrigin))
      return 0;

    if (!_av().equals("*") && !md._av().equals("*") && !md._av().equals(_av()))
      return 0;

    if(params != null && md.params != null) {
	if(params.length != md.params.length)
	    return 0;

	for ( int i=0; i<params.length; i++ )
	    if (!params[i].equals(md.params[i]))
		return 0;

	return specificity();
    } else {
	return specificity();
    }
  }

  /**
   * Returns 0 if the method interface of this descriptor does not fit the
   * given home/local flags, otherwise the result of
   * matches(beanName, method, 0).
   **/
  public int matches(String beanName, Method method, boolean home, boolean local)
  {
      // Code 1 needs both flags false, 2 home only, 3 local only and 4 both; for example a Home
      // descriptor checked with home=true and local=false passes, and code 0 accepts any flags.
      if (methodOrigin != 0) {
	  switch (methodOrigin) {
	    case 1:
		if (local || home)
		    return 0;
		break;
	    case 2:
		if (local || !home)
		    return 0;
		break;
	    case 3:
		if (!local || home)
		    return 0;
		break;
	    case 4:
		if (!local || !home)
		    return 0;
		break;
	    default:
		throw new InternalError ("Unknown method origin: "+
					 methodOrigin);
	  }
      }
      
      // Passing 0 switches off the interface check in the three-argument overload, since the flags
      // were already tested here.
      return matches(beanName, method, 0);
  }

  /**
   * Returns the specifity of this match. If this descriptor doesn't
   * match, 0 is returned. Higher numbers mean a better match.
   **/
  public int matches(String beanName, Method method, int methodOrigin)
  {
    // Unlike matches(MethodDescriptor), a null bean name argument fails against a descriptor that
    // names a bean.
    if (this.beanName != null && !this.beanName.equals(beanName))
      return 0;

    // An argument code of 0 means the caller gives no interface, so every descriptor passes this
    // test.
    if ((methodOrigin != 0)
	&& ((this.methodOrigin != 0)
	    && (methodOrigin!=this.methodOrigin)))
      return 0;

    if (!_av().equals("*") && !method.getName().equals(_av()))
      return 0;

    if(params != null) {
      Class[] cp = method.getParameterTypes();
      if(params.length != cp.length)
        return 0;

      for ( int i=0; i<cp.length; i++ )
        if (!(_ky._mn(cp[i], 0).equals(params[i])))
          return 0;

      return specificity();
    } else {
      return specificity();
    }
  }

  /**
   * Weights each constrained field so a named bean outranks all lower fields combined: base 1,
   * plus 8 for the bean, 4 for the interface, 2 for a name other than "*" and 1 for params. A
   * fully specified descriptor scores 16; one with only a bean and a "*" name scores 9.
   */
  public int specificity()
  {
    int specificity = 1; // base specifity
    if (this.beanName != null)
      specificity += 8;
    if (this.methodOrigin != 0)
      specificity += 4;
    if (!_av().equals("*"))
      specificity += 2;
    if (params != null)
      specificity++;
      
    return specificity;
  }

  public String _ar()
  {
    return beanName;
  }

  public void _fy(PrintWriter out, String indent) throws IOException
  {
    // The QueryMethodDescriptor subclass shares this writer and gets its own element name.
    String tag = (this instanceof QueryMethodDescriptor) ? "query-method" :
      "method";

    out.println(indent+"<"+tag+">");
    if ( _bu() != null )
      out.println(indent+"\t<description>"+
        XMLUtils._fz(_bu())+"</description>");
    if (beanName != null)
      out.println(indent+"\t<ejb-name>"+
               XMLUtils._fz(_ar())+"</ejb-name>");

    if (methodOrigin != 0)
    {
        out.println(indent+"\t<method-intf>"+
                    methodIntfName(methodOrigin)+
                    "</method-intf>");
    }

    // When _av() returns null, "*" is written instead, the same wildcard the matches methods
    // accept.
    if ( _av() != null )
      out.println(indent+"\t<method-name>"+
	XMLUtils._fz(_av())+"</method-name>");
    else
      out.println(indent+"\t<method-name>*</method-name>");
        
    if( params != null )
    {
      out.println(indent+"\t<method-params>");
      XMLUtils._jkb(Arrays.asList(params),
		"method-param", out, indent+"\t\t");
      out.println(indent+"\t</method-params>");
    }
    out.println(indent+"</"+tag+">");
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof MethodDescriptor))
      return false;

    final MethodDescriptor other = (MethodDescriptor) obj;

    return false;
  }

  public void setParams(String[] p) {
    this.params = p;
  }

  public void setBeanName(String n) {
    this.beanName = n;
  }

  public void setMethodOrigin(int origin) {
    this.methodOrigin = origin;
  }

  public int getMethodOrigin() {
      return methodOrigin;
  }

  public String[] getParams() {
    return this.params;
  }

  public String toString() {
      return beanName+"."+_av()+"("+(getParams() != null ? Arrays.asList (getParams()) : null)+")";
  }
  
  /**
   * Reverses parseMethodIntf; code 0 and any other unlisted code yield "Unknown", though _fy only
   * calls this for non-zero codes.
   */
  public static String methodIntfName(int origin)
  {
      String result;
      switch (origin) {
	case 1:
	    result = "Remote";
	    break;
	case 2:
	    result = "Home";
	    break;
	case 3:
	    result = "Local";
	    break;
	case 4:
	    result = "LocalHome";
	    break;
	default:
	    result = "Unknown";
	    break;
      }
      return result;
  }  
}
