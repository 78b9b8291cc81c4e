/*
 * Holds one container-transaction entry of an EJB deployment descriptor: the methods it covers,
 * inherited from MethodContainer, and a transaction attribute stored as an integer code. The DOM
 * constructor reads method, trans-attribute and description children in document order.
 * setTransactionAttribute maps attribute names to codes, and transactionTypeName maps codes back
 * to names. writeXml uses both to write the element out again, and getTransactionType reports an
 * unset code as NotSupported.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerTransaction extends MethodContainer implements XmlWritable {
  // 1=Required, 2=NotSupported, 3=Mandatory, 4=Supports, 5=Never, 6=RequiresNew; 0 means unset
  private int transactionType = 0;

  public String toString() {
    return "[" + super.toString() + " : " + transactionTypeName(transactionType) + "]";
  }


  public ContainerTransaction(EjbJarDescriptor desc) {
    super(desc);
  }


  public ContainerTransaction(EjbJarDescriptor desc, Node ctxTag) throws InstantiationException {
    super(desc);

    NodeList nl = ctxTag.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String nn = n.getNodeName();

      if (nn.equals("method")) {
        try {
          addMethod(new MethodDescriptor(n));
        } catch (InstantiationException e) {
          // The wrapped error names the entry and keeps the section of the first error when it has
          // one. A description is only known once its child has been read, so a description placed
          // after the failing method element is not in the message.
          if (getDescription() != null)
            throw new InvalidEJBAssemblyException("Error in container-transaction '" + getDescription() + "': "
                + e.getMessage(), (e instanceof InvalidEJBAssemblyException ? ((InvalidEJBAssemblyException) e).getSection() : null));
          else
            throw e;
        }
      } else if (nn.equals("trans-attribute")) {
        setTransactionAttribute(XMLUtils.getStringValue(n));
      } else if (nn.equals("description")) {
        setDescription(XMLUtils.getStringValue(n));
      }
    }
  }


  /**
   * Matching ignores case, so "requiresnew" gives 6. Any other string throws with section 17.4.1
   * and leaves the earlier code unchanged.
   */
  public void setTransactionAttribute(String at) throws InstantiationException {
    if (at.equalsIgnoreCase("Required")) {
      transactionType = 1;
    } else if (at.equalsIgnoreCase("RequiresNew")) {
      transactionType = 6;
    } else if (at.equalsIgnoreCase("NotSupported")) {
      transactionType = 2;
    } else if (at.equalsIgnoreCase("Never")) {
      transactionType = 5;
    } else if (at.equalsIgnoreCase("Supports")) {
      transactionType = 4;
    } else if (at.equalsIgnoreCase("Mandatory")) {
      transactionType = 3;
    } else {
      throw new InvalidEJBAssemblyException("Unknown transaction-type: '" + at + "'", "17.4.1");
    }
  }


  public int getTransactionType() {
    // unset falls back to NotSupported
    if (transactionType == 0)
      return 2;
    else
      return transactionType;
  }


  /**
   * Any code not tested here, including 0 and 4, yields Supports. writeXml passes
   * getTransactionType, so an unset entry is written as NotSupported, but toString passes the raw
   * field, so the same entry prints as Supports there.
   */
  static public String transactionTypeName(int type) {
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

    return "Supports";
  }


  /**
   * Methods are written before trans-attribute. The attribute element is always present because an
   * unset code comes back as 2.
   */
  public void writeXml(PrintWriter out, String indent) throws IOException {
    out.println(indent + "<container-transaction>");

    if (getDescription() != null) {
      out.println(indent + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");
    }

    XMLUtils.writeXmlList(Arrays.asList(getMethods()), out, indent + "\t");
    out.println(indent + "\t<trans-attribute>" + transactionTypeName(getTransactionType()) + "</trans-attribute>");
    out.println(indent + "</container-transaction>");
  }
}
