/*
 * Ties a set of methods, held by MethodContainer, to one transaction attribute; it is parsed from
 * a container-transaction node and written back in the same form. The attribute is held as an
 * integer code: Required 1, NotSupported 2, Mandatory 3, Supports 4, Never 5, RequiresNew 6, with
 * 0 meaning unset. transactionTypeToString maps the codes back to names for output.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerTransaction extends MethodContainer implements XmlWritable {
  private int transactionType;

  public ContainerTransaction(EJBPackage jar) {
    super(jar);
    initDefaults();
  }

  public void setTransactionType(String value) throws InstantiationException {
    if (value.equalsIgnoreCase("Required"))
      transactionType = 1;
    else if (value.equalsIgnoreCase("RequiresNew"))
      transactionType = 6;
    else if (value.equalsIgnoreCase("NotSupported"))
      transactionType = 2;
    else if (value.equalsIgnoreCase("Never"))
      transactionType = 5;
    else if (value.equalsIgnoreCase("Supports"))
      transactionType = 4;
    else if (value.equalsIgnoreCase("Mandatory"))
      transactionType = 3;
    else
      throw new InvalidEJBAssemblyException(
          "Unknown trans-attribute: '" + value + '\'',
          "17.4.1");
  }

  /**
   * An unset attribute reads as 2, so writeXml emits NotSupported when no trans-attribute was
   * given.
   */
  public int getTransactionType() {
    return transactionType == 0 ? 2 : transactionType;
  }

  /**
   * Children are handled in document order, so a method error names this container-transaction
   * only if its description came before that method; otherwise the original exception propagates
   * unchanged. Unknown child tags are ignored, and a later trans-attribute replaces an earlier
   * one.
   */
  public ContainerTransaction(EJBPackage jar, Node n) throws InstantiationException {
    super(jar);
    initDefaults();
    NodeList nl = n.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n2 = nl.item(i);
      String name = n2.getNodeName();
      if (name.equals("method")) {
        try {
          addMethod(new MethodDescriptor(n2));
        } catch (InstantiationException ie) {
          if (getDescription() != null)
            throw new InvalidEJBAssemblyException("Error in container-transaction '"
                + getDescription() + "': " + ie.getMessage(),
                ie instanceof InvalidEJBAssemblyException ? ((InvalidEJBAssemblyException) ie)
                    .getSection() : null);
          else
            throw ie;
        }
      } else if (name.equals("trans-attribute"))
        setTransactionType(XMLUtils.getStringValue(n2));
      else if (name.equals("description"))
        setDescription(XMLUtils.getStringValue(n2));
    }

  }

  /**
   * Writes the methods before trans-attribute, and always writes a trans-attribute, using the
   * NotSupported fallback when the attribute is unset.
   */
  public void writeXml(PrintWriter w, String indent) throws IOException {
    w.println(indent + "<container-transaction>");
    if (getDescription() != null)
      w
          .println(indent
              + "\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
    XMLUtils.writeElements(Arrays.asList(getMethods()), w, indent + '\t');
    w.println(indent
        + "\t<trans-attribute>"
        + transactionTypeToString(getTransactionType())
        + "</trans-attribute>");
    w.println(indent + "</container-transaction>");
  }

  /**
   * Code 4 and any code not listed, including 0, fall through to "Supports"; getTransactionType
   * never passes 0 here.
   */
  public static String transactionTypeToString(int type) {
    if (type == 1)
      return "Required";
    if (type == 6)
      return "RequiresNew";
    if (type == 2)
      return "NotSupported";
    if (type == 5)
      return "Never";
    if (type == 3)
      return "Mandatory";
    else
      return "Supports";
  }

  public String toString() {
    return '[' + super.toString() + " : " + transactionTypeToString(getTransactionType()) + ']';
  }

  private final void initDefaults() {
    transactionType = 0;
  }

}
