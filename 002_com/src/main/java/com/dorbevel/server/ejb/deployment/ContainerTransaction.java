/*
 * Holds one container-transaction element. The methods it covers are collected in the
 * MethodContainer base through _ipb, and the transaction attribute is stored as an int code. The
 * parsing constructor walks the node's children and ignores names it does not handle. _fy writes
 * the element back with its methods, then the attribute name produced by _jq.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerTransaction
  extends MethodContainer
  implements _na

{
  // 0 = unspecified
  private int transactionType = 0;

  public ContainerTransaction(EJBPackage ejbp)
  {
    super(ejbp);
  }

  /**
   * Children are taken in document order, and a later trans-attribute replaces an earlier one. A
   * method error is reworded with the description only if the description child came first;
   * otherwise the error is rethrown as it was.
   */
  public ContainerTransaction(EJBPackage ejbp, Node node)
    throws InstantiationException
  {
    super(ejbp);

    NodeList list = node.getChildNodes();

    for (int k = 0; k < list.getLength(); k++)
    {
      Node sub = list.item(k);
      String nodeName = sub.getNodeName();
      if (nodeName.equals("method"))
      {
        try
        {
          _ipb(new MethodDescriptor(sub));
        }
        catch (InstantiationException ie)
        {
          if (_bu() != null)
          {
            throw new InvalidEJBAssemblyException
              ("Error in container-transaction '" + _bu() + "': " + ie.getMessage(),
              ie instanceof InvalidEJBAssemblyException ?
               ((InvalidEJBAssemblyException) ie)._qqc() : null);
          }

          // Otherwise rethrow unchanged
          throw ie;
        }
      }
      else if (nodeName.equals("trans-attribute"))
      {
        _bb(XMLUtils.getStringValue(sub));
      }
      else if (nodeName.equals("description"))
      {
        _by(XMLUtils.getStringValue(sub));
      }
    }
  }

  /*
   *           <!ELEMENT trans-attribute (#PCDATA)>
   */
  public void _bb(String transactionType)
    throws InstantiationException
  {
    if (transactionType.equalsIgnoreCase("Required"))
    {
      this.transactionType = 1;
    }
    else if (transactionType.equalsIgnoreCase("RequiresNew"))
    {
      this.transactionType = 6;
    }
    else if (transactionType.equalsIgnoreCase("NotSupported"))
    {
      this.transactionType = 2;
    }
    else if (transactionType.equalsIgnoreCase("Never"))
    {
      this.transactionType = 5;
    }
    else if (transactionType.equalsIgnoreCase("Supports"))
    {
      this.transactionType = 4;
    }
    else if (transactionType.equalsIgnoreCase("Mandatory"))
    {
      this.transactionType = 3;
    }
    else
    {
      throw new InvalidEJBAssemblyException(
        "Unknown transaction-type: '" + transactionType + "'", "17.4.1");
    }
  }

  public int _jp()
  {
    // Unspecified falls back to NotSupported
    if (transactionType == 0)
    {
      return 2;
    }
    else
    {
      return transactionType;
    }
  }

  public void _fy(PrintWriter out, String pfx)
    throws IOException
  {
    out.println(pfx + "<container-transaction>");
    if (_bu() != null)
    {
      out.println(pfx + '\t' +
                  "<description>" + XMLUtils._fz(_bu()) + "</description>");
    }
    XMLUtils._lo(Arrays.asList(_aq()), out,
      pfx + '\t');
    // Uses _jp(), so a transaction with no trans-attribute is written as NotSupported.
    out.println(pfx + '\t'
      + "<trans-attribute>"
      + _jq(_jp())
      + "</trans-attribute>");
    out.println(pfx + "</container-transaction>");
  }

  /**
   * Any code not listed, including 4 and the unset 0, yields "Supports".
   */
  public static String _jq(int transactionType)
  {
    return
      transactionType == 1 ? "Required" :
      transactionType == 6 ? "RequiresNew" :
      transactionType == 2 ? "NotSupported" :
      transactionType == 5 ? "Never" :
      transactionType == 3 ? "Mandatory" : "Supports";
  }

  /**
   * Reads the raw field, so an unset attribute shows here as Supports even though _fy writes
   * NotSupported.
   */
  public String toString()
  {
    return "[" + super.toString() + " : "
      + _jq(transactionType) + "]";
  }
}
