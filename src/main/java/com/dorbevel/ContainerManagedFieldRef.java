/*
 * Query node for a container-managed field tied to a parameter index. When written into query text
 * it emits a "?" placeholder and, if given a parser, records its index there, so parameters are
 * bound in the order they appear. Its type code comes from the field's type, and getPath wraps the
 * index and the field in a JoinNode.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.util.CharString;

public class ContainerManagedFieldRef
  extends QueryNode
  implements FieldOperand
{
  private int index;
  private ContainerManagedField field;
  
  public int getType()
  {
    return typeCode(field.getType());
  }
  
  public ContainerManagedField getField()
  {
    return field;
  }
 
  public void appendTo(EjbQlParser p, StringBuffer sb, 
		       boolean applyingAliases)
    throws CompilationException
  {
    sb.append("?");
    if (p != null)
      p.addParameterIndex(index);
  }
  
  
  public JoinNode getPath()
  {
    return new JoinNode(index, field);
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public ContainerManagedFieldRef(CharString token, int index,
			   ContainerManagedField field)
  {
    super(token, -1);
    this.index = index;
    this.field = field;
  }
}
