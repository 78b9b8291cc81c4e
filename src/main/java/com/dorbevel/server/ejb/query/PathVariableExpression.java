/*
 * Wraps a path variable whose value is either a container-managed field or an entity bean
 * descriptor, and turns it into query type codes and SQL column references. A field becomes a
 * column qualified by the owning join node's alias, or a scalar subquery when that node's join
 * type is 1 and it is not projected. Entities may only be used through their fields, so appendTo
 * rejects them. The matches methods relate the owning join node to correlation paths in both
 * directions.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.EjbQlParser;
import com.dorbevel.FieldOperand;
import com.dorbevel.JoinNode;
import com.dorbevel.PathVariable;
import com.dorbevel.QueryNode;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.CharString;

public class PathVariableExpression
  extends QueryNode
  implements FieldOperand
{
  PathVariable variable;
  
  /**
   * A field reports the type code of its Java type; an entity reports 4, the code MemberExpression
   * requires for its operands.
   */
  public int getType()
  {
    if (variable.getValue() instanceof ContainerManagedField)
      return typeCode(getField().getType());
    else
      return 4;
  }
  
  public ContainerManagedField getField()
  {
    Object value = variable.getValue();
    // For an entity, the field comes from the owning join node and may be null; MemberExpression
    // handles that by falling back to the managed field.
    if (value instanceof EntityBeanDescriptor)
      return variable.getOwner().field;
    else
      return (ContainerManagedField) value;
  }
  
  public boolean isEntity()
  {
    return variable.getValue() instanceof EntityBeanDescriptor;
  }
  
  public EntityBeanDescriptor getEntityBean()
  {
    if (variable.getValue() instanceof EntityBeanDescriptor)
      return (EntityBeanDescriptor)variable.getValue();
    else
      return getField().getEntityBeanDescriptor();
  }
  
  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK)
    throws CompilationException
  {
    // Marks the owning join node correlated before any SQL is written, even when the value is an
    // entity and an exception follows.
    variable.getOwner().correlated = true;
    
    final Object value = variable.getValue();
    
    if (value instanceof ContainerManagedField)
    {
      ContainerManagedField field = (ContainerManagedField) value;
      
      if ((getPath().joinType == 1)
           && !getPath().projected)
      {
        String columnName = getColumnName();
        
        StringBuffer buf = new StringBuffer();
        StringBuffer where = new StringBuffer();
        // appendPathJoin fills buf with the text placed after from, and where with any conditions;
        // an empty where buffer is left out of the subquery.
        getPath().appendPathJoin(buf, where, 3);
        
        buffer.append("(select ");
        buffer.append(getPath().alias);
        buffer.append(".");
        buffer.append(columnName);
        buffer.append(" from ");
        buffer.append((Object) buf);
        if (where.length() > 0)
        {
          buffer.append(" where ");
          buffer.append((Object) where);
        }
        buffer.append(")");
      }
      else
      {
        String alias = getPath().alias;
        buffer.append(new StringBuffer().append(alias).append('.').append(getColumnName()).toString());
      }
    }
    else
      throw new CompilationException(new StringBuffer("Cannot use '").append(((EntityBeanDescriptor)value).getAbstractSchemaName())
                 .append("' directly in a query, must use one of it's subfields")
                 .toString());
  }

  public String getColumnName()
    throws CompilationException
  {
    final Object value = variable.getValue();
    if (value instanceof ContainerManagedField)
    {
      ContainerManagedField field = (ContainerManagedField) value;
      
      // A collection-valued relation field has no column of its own, so the first column of the
      // related bean's managed field is used instead.
      if (field.getPeerRole() != null
          && field.getPeerRole().isMany())
      {
        ContainerManagedField primaryKeyField =
          ((EntityBeanDescriptor) field.getPeerRole().getRoleSource().getResolvedRoleSource()).getManagedField();
        
        return primaryKeyField.getFirstColumnField().getDatabaseName();
      }
      else
        return field.getFirstColumnField().getDatabaseName();
    }
    else
      return "unknown";
  }
  
  public JoinNode getPath()
  {
    return variable.getOwner();
  }
  
  public boolean matches(JoinNode correlationPath,
                         JoinNode correlationPath2)
  {
    return variable.getOwner().reachesUpTo(correlationPath) ||
           (correlationPath2 != null && variable.getOwner().reachesUpTo(correlationPath2));
  }
  
  /**
   * Reverse of matches: true when a correlation path reaches up to this variable's owning join
   * node.
   */
  public boolean allMatch(JoinNode correlationPath,
                          JoinNode correlationPath2)
  {
    return correlationPath.reachesUpTo(variable.getOwner()) ||
            (correlationPath2 != null && correlationPath2.reachesUpTo(variable.getOwner()));
  }
  
  public boolean matchesEither(JoinNode correlationPath2,
                               JoinNode correlationPath3)
  {
    return matches(correlationPath2, correlationPath3);
  }
  
  public PathVariableExpression(CharString text, PathVariable variable)
  {
    super(text, -1);
    // Rejects a null variable at once, since every other method dereferences it.
    if (variable == null)
      throw new NullPointerException("variable was null");
    this.variable = variable;
  }
}
