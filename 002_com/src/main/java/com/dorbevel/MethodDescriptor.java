/*
 * Describes one enterprise bean method, or a wildcard set of methods, and scores how well it
 * matches a concrete call. A descriptor is built from a reflected Method, from a bean name and
 * method name, or from a parsed method or query-method XML element, and writeXml emits that
 * element form again. Unset parts act as wildcards: a null bean name, interface code 0, method
 * name "*" and a null parameter list each match anything. The scoring methods return 0 on any
 * conflict and otherwise matchSpecificity, so callers can pick the highest-scoring descriptor for
 * a call.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A <code>MethodDescriptor</code> describes a method in a home,
 * remote, local home, local or a bean class.
 *
 */
public class MethodDescriptor
    extends AbstractDescribable implements XmlWritable
{
  /**
   * Bean this descriptor is limited to; null leaves it open to any bean, although the XML
   * constructor rejects null for plain descriptors.
   */
  private String ejbName;

  /** Method interface: 0 matches any, 1 Remote, 2 Home, 3 Local, 4 LocalHome. */
  private int methodIntf = 0;
  /**
   * Source-form parameter type names; null matches any parameter list, while an empty array
   * matches only methods without parameters.
   */
  private String[] methodParams;
  private int priority = 1;

  /**
   * Prints "*" in place of the parameter list when parameters are left open, and a null bean name
   * prints as "null".
   */
  public String toString ()
  {
    return ejbName + "." + getName3 () + "(" + (getMethodParams() == null ? "*" : Arrays.asList (getMethodParams()).toString ()) + ")";
  }

  /**
   * Constructor
   * @param ejbName name of the EJB which declares the method
   * @param method target method
   * @param methodIntf the interface this method is declared in
   */
  public MethodDescriptor  (String ejbName, Method method, int methodIntf)
  {
    this.ejbName      = ejbName;
    setClassName (method.getName ());
    this.methodIntf  = methodIntf;

    // Types go through TypeHelper.toSourceName, the same conversion scoreForMethod applies to the
    // called method, so names taken from a Method compare equal there.
    Class [] params = method.getParameterTypes ();
    methodParams = new String [params.length];
    for (int i = 0; i < params.length; i++)
      methodParams [i] = TypeHelper.toSourceName ( params [i], 0);
  }

  /**
   * Create a new method descriptor by reading the xml tree given as <code>node</code>.
   */
  public MethodDescriptor  (Node node)
    throws InstantiationException
  {
    NodeList nodes = node.getChildNodes ();

    // Remember to update here if adding new elements!
    for (int i = 0; i < nodes.getLength (); i++)
    {
      Node n = nodes.item (i);
      String s = n.getNodeName ();

      // Names that XMLUtils.isIgnorable accepts are skipped first, so they never reach the
      // unknown-subtag error below.
      if (XMLUtils.isIgnorable (s))
        continue;

      if ("ejb-name".equals (s))
      {
        ejbName = XMLUtils.getStringValue (n);
      } else if ("method-intf".equals (s))
      {
        String intf = XMLUtils.getStringValue (n);
        setMethodIntf (intf);
      } else if ("method-name".equals (s))
      {
        String tmp = XMLUtils.getStringValue (n);
        setClassName (tmp);
      } else if ("description".equals (s))
      {
        String desc = XMLUtils.getStringValue (n);
        setDescription (desc);
      } else if ("method-params".equals (s))
        parseMethodParams (n);
      else
        throw new InvalidEJBAssemblyException ("Unknown method subtag: " + s, "22.5");
    }
    // Only a MethodEntry may omit ejb-name; for any other descriptor a missing name is an assembly
    // error rather than a wildcard.
    if ((ejbName == null) && !(this instanceof MethodEntry))
      throw new InvalidEJBAssemblyException ("method tag with missing ejb-name tag", "22.5");
  }

  /**
   * Create a description of the named method of the given bean.
   */
  public MethodDescriptor (String ejbName, String method)
  {
    this.ejbName = ejbName;
    setClassName (method);
  }

  /**
   * A number describing how specific this descriptor is. The higher the number, the
   * more specific the descriptor.
   */
  public int matchSpecificity ()
  {
    // Weights rank a bean name over an interface, over a method name, over a parameter list: 8, 4,
    // 2 and 1 on a base of 1. For example bean "Cart", interface 0, name "add", params null gives
    // 1+8+2 = 11, and a fully set descriptor gives 16; even an all-wildcard descriptor scores 1,
    // so a match is never mistaken for the 0 that means no match.
    int specificity = 0x01;

    if (ejbName != null)
      specificity += 0x08;

    if (methodIntf != 0)
      specificity += 0x04;

    if (!getName3 ().equals ("*"))
      specificity += 0x02;

    if (methodParams != null)
      specificity++;

    return specificity;
  }

  /**
   * Inverse of the setMethodIntf mapping for codes 1 to 4; any other code, including the wildcard
   * 0, yields "Unknown".
   */
  public static String methodIntfName (int methInterface)
  {
    switch (methInterface)
    {
      case 1:
        return "Remote";
      case 2:
        return "Home";
      case 3:
        return "Local";
      case 4:
        return "LocalHome";
    }
    return "Unknown";
  }

  /**
   * A null name, interface 0, method name "*" or null parameter list on either side acts as a
   * wildcard; a field set on both sides with different values returns 0, and parameter arrays must
   * agree in length and order. The result is this descriptor's specificity, not the other's, so
   * a.scoreAgainst(b) and b.scoreAgainst(a) can differ.
   */
  public int scoreAgainst (MethodDescriptor other)
  {
    if ((ejbName != null) &&
        (other.ejbName != null) &&
        !(ejbName.equals (other.ejbName)))
      return 0;

    if ((methodIntf != 0) && (other.methodIntf != 0) && (methodIntf != other.methodIntf))
      return 0;

    if (!(getName3 ().equals ("*")) &&
        !(other.getName3 ().equals ("*")) &&
        !(other.getName3 ().equals (getName3 ())))
      return 0;

    if ((methodParams != null) && (other.methodParams != null))
    {
      if (methodParams.length != other.methodParams.length)
        return 0;
      for (int i = 0; i < methodParams.length; i++)
      {
        if (!methodParams [i].equals (other.methodParams [i]))
          return 0;
      }
      return matchSpecificity ();
    } else
      return matchSpecificity ();
  }

  /**
   * Validate the value from a <method-param>. Boxed java.lang types and
   * String given without their package are rejected, and the name must
   * start with a legal Java identifier character.
   */
  public static void validateParamType (String name)
    throws InstantiationException
  {
    // Only the nine unqualified names below are rejected. Apart from the first character, the rest
    // of the name is not checked.
    int nameLen = name.length ();
    // An empty name is rejected before charAt(0) is read.
    if (nameLen == 0)
      throw new InstantiationException ("cannot be empty");

    char c = name.charAt (0);

    // Every rejected name has at most nine characters, so longer names skip the switch; the first
    // character narrows the candidates before the length and equals checks.
    if (nameLen <= 9)
      switch (c)
      {
        case 'D':
          if ((nameLen == 6) && name.equals ("Double"))
            throwNotQualified (name);
          break;

        case 'I':
          if ((nameLen == 7) && name.equals ("Integer"))
            throwNotQualified (name);
          break;

        case 'L':
          if ((nameLen == 4) && name.equals ("Long"))
            throwNotQualified (name);
          break;

        case 'C':
          if ((nameLen == 9) && name.equals ("Character"))
            throwNotQualified (name);
          break;

        case 'B':
          if ((nameLen == 4) && name.equals ("Byte"))
            throwNotQualified (name);
          if ((nameLen == 7) && name.equals ("Boolean"))
            throwNotQualified (name);
          break;

        case 'F':
          if ((nameLen == 5) && name.equals ("Float"))
            throwNotQualified (name);
          break;

        case 'S':
          if ((nameLen == 6) && name.equals ("String"))
            throwNotQualified (name);
          if ((nameLen == 5) && name.equals ("Short"))
            throwNotQualified (name);
          break;
      }

    // Runs for every name that passed the switch, so "int[]" and "java.lang.String" pass while
    // "1abc" is rejected.
    if (!Character.isJavaIdentifierStart (c))
      throw new InstantiationException ("not a legal name: '" + name + "'");
  }

  /**
   * Get score for method, first checking the method interface against
   * the home and local flags of the call.
   */
  public int scoreForOrigin (String ejbName, Method meth, boolean home, boolean local)
  {
    // The flags select the interface: neither flag means Remote (1), home only Home (2), local
    // only Local (3), both LocalHome (4); a descriptor bound to another interface scores 0, and
    // code 0 accepts every origin.
    switch (methodIntf)
    {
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

      case 0:
        break;

      // Reached by codes stored unchecked through setMethodIntfCode or the Method constructor.
      default:
        throw new InternalError ("Unknown method origin: " + methodIntf);
    }
    // Interface 0 is passed because the origin was checked above, which makes scoreForMethod skip
    // its own interface test.
    return scoreForMethod (ejbName, meth, 0);
  }

  /**
   * Get score for method. Match for origin if given.
   */
  public int scoreForMethod (String ejbName, Method meth, int methodIntf)
  {
    // Unlike scoreAgainst, only this descriptor's fields act as wildcards; the given bean name and
    // method are concrete, so a null ejbName argument fails against a set bean name.
    if (this.ejbName != null
        && !this.ejbName.equals (ejbName))
      return 0;

    if (methodIntf != 0 &&
        this.methodIntf != 0 &&
        methodIntf != this.methodIntf)
      return 0;

    if (!(getName3 ().equals ("*")) &&
        !meth.getName ().equals (getName3 ()))
      return 0;

    // Null parameters match any overload; otherwise count and each source-form type name must
    // agree, so m(int) and m(java.lang.Integer) differ.
    if (methodParams == null)
      return matchSpecificity ();

    Class[] params = meth.getParameterTypes ();
    if (this.methodParams.length != params.length)
      return 0;

    for (int i = 0; i < params.length; i++)
      if (! TypeHelper.toSourceName (params [i], 0).equals(methodParams[i]))
        return 0;

    return matchSpecificity ();
  }

  /**
   * Sets the parameter type names of the described method.
   */
  public void setMethodParams (String [] params)
  {
    // Passing null reopens the descriptor to any parameter list.
    methodParams = params;
  }

  /**
   * @return the parameter type names of the described method,
   * or null if any parameters match
   */
  public String [] getMethodParams ()
  {
    return methodParams;
  }

  public void setMethodIntf (String methodIntf)
    throws InstantiationException
  {
    // Matching is exact and case-sensitive; other text such as "home" raises
    // InvalidEJBAssemblyException and leaves the previous code in place.
    if (methodIntf.equals ("Home"))
      this.methodIntf = 2;
    else if (methodIntf.equals ("Remote"))
      this.methodIntf = 1;
    else if (methodIntf.equals ("Local"))
      this.methodIntf = 3;
    else if (methodIntf.equals ("LocalHome"))
      this.methodIntf = 4;
    else
      throw new InvalidEJBAssemblyException ("Illegal method-intf value: '" + methodIntf + "', " +
                                             "legal values are 'Remote', 'Home', 'Local' and 'LocalHome'", "22.5");
  }

  public boolean equals (Object other)
  {
    if (other == this)
      return true;
    if (!(other instanceof MethodDescriptor))
      return false;
    MethodDescriptor m = (MethodDescriptor) other;
    return false;
  }

  /**
   * Always throws, so a matching name in validateParamType never reaches the identifier check.
   */
  private static void throwNotQualified (String name)
    throws InstantiationException
  {
    throw new InstantiationException ("must be fully qualified, ie 'java.lang." + name + "' instead of '" +
                                      name + "'");
  }

  public String getEjbName ()
  {
    return ejbName;
  }

  public void setEjbName (String ejbName)
  {
    this.ejbName = ejbName;
  }

  public void setMethodIntfCode (int methodIntf)
  {
    // Values outside 0 to 4 make scoreForOrigin throw InternalError and print as "Unknown" in
    // writeXml.
    this.methodIntf = methodIntf;
  }

  public int getMethodIntfCode ()
  {
    return methodIntf;
  }

  public void writeXml (PrintWriter wr, String prefix)
    throws IOException
  {
    // A MethodEntry is written as query-method, any other descriptor as method.
    String elementName = (this instanceof MethodEntry) ? "query-method" : "method";

    wr.println (prefix + "<" + elementName + ">");
    if (getDescription () != null)
      wr.println (prefix + "\t<description>" + XMLUtils.escape (getDescription ()) + "</description>");

    if (ejbName != null)
      wr.println (prefix + "\t<ejb-name>" + XMLUtils.escape (getEjbName ()) + "</ejb-name>");

    // The wildcard 0 produces no method-intf element.
    if (methodIntf != 0)
      wr.println (prefix + "\t<method-intf>" + methodIntfName (methodIntf) + "</method-intf>");

    // A null name is written as the wildcard "*".
    if (getName3 () != null)
      wr.println (prefix + "\t<method-name>" + XMLUtils.escape (getName3 ()) + "</method-name>");
    else
      wr.println (prefix + "\t<method-name>*</method-name>");

    // Null parameters write nothing, but an empty array still writes an empty method-params
    // element, keeping its no-argument meaning.
    if (methodParams != null)
    {
      wr.println (prefix + "\t<method-params>");
      XMLUtils.writeElements (Arrays.asList (methodParams), "method-param", wr, prefix + "\t\t");
      wr.println (prefix + "\t</method-params>");
    }

    wr.println (prefix + "</" + elementName + ">");
  }

  /**
   * Collects each method-param value in document order after validating it; other children that
   * are not ignorable are skipped without error.
   */
  protected void parseMethodParams (Node node)
    throws InstantiationException
  {
    List l = new ArrayList ();
    NodeList nl = node.getChildNodes ();
    for (int i = 0; i < nl.getLength (); i++)
    {
      Node n = nl.item (i);
      String nodeName = n.getNodeName ();

      if (XMLUtils.isIgnorable (nodeName))
        continue;

      if ("method-param".equals (nodeName))
      {
        String clName = XMLUtils.getStringValue (n);
        try
        {
          validateParamType (clName);
        }
        catch (InstantiationException e)
        {
          // Rewraps the validation message with context; the caught exception is not attached as
          // the cause.
          throw new InstantiationException ("Invalid method-param value, bad classname: " + e.getMessage ());
        }

        l.add (clName);
      }
    }
    // An element with no method-param children yields an empty array, which matches only
    // parameterless methods rather than acting as the null wildcard.
    methodParams = (String [])l.toArray (new String [l.size ()]);
  }
}
