/*
 * Compiles an EJB-QL member-of test, where the left operand is an entity path or a parameter and
 * the right operand is a collection-valued relation field. During parsing, visitChildren checks
 * both operands and that their types agree. appendTo then writes SQL: a direct equality when a
 * join is in use, or otherwise a counting subquery over the relation's mapping table, compared
 * with zero. The negated flag is set at construction and flipped by negate. It chooses between = 0
 * and > 0, and it changes which path the matches methods test against.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.ContainerManagedFieldRef;
import com.dorbevel.EjbQlParser;
import com.dorbevel.FieldMapping;
import com.dorbevel.FieldOperand;
import com.dorbevel.JoinNode;
import com.dorbevel.Negatable;
import com.dorbevel.QueryNode;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.CharString;

public class MemberExpression
  extends QueryNode
  implements Negatable
{
  private boolean negated;
  
  /**
   * When true and the right path's join type is not 1, appendTo emits a plain equality instead of
   * the count subquery; reset clears it.
   */
  private boolean useJoin;
  
  public void setUseJoin(boolean useJoin)
  {
    this.useJoin = useJoin;
  }
  
  public boolean isUseJoin()
  {
    return useJoin;
  }
  
  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK)
    throws CompilationException
  {
    FieldOperand right = (FieldOperand)this.right;
    
    ContainerManagedField cmrField2 = right.getField();
    FieldMapping mapping = cmrField2.getOrMapping(true);
    
    ContainerManagedField field1 = null;
    FieldOperand fo1 = (FieldOperand)left;
    ContainerManagedField cmrField1 = fo1.getField();
    String alias1;
    
      // A ContainerManagedFieldRef is a query parameter, so it has no alias or field; its index is
      // registered with the parser when a parser is given.
      if (fo1 instanceof ContainerManagedFieldRef)
      {
        alias1 = null;
        field1 = null;
      
        if (parser != null)
          parser.addParameterIndex(((ContainerManagedFieldRef)fo1).getIndex());
      }
      else
      {
         field1 = ((PathVariableExpression)fo1).getField();
         alias1 = ((PathVariableExpression)fo1).getPath().alias;
      
         // An entity path variable may carry no field of its own, so the entity's managed field is
         // compared instead.
         if (field1 == null)
           field1 = ((PathVariableExpression)fo1).getEntityBean().getManagedField();
      }
    
    String alias2 = right.getPath().parent.alias;
    
    // the mapping table differs from the related bean's table
    boolean reverse 
      = !mapping.getBeanName().equals(cmrField2.getPeerRole().getRelation().getResolvedField().getEntityBeanDescriptor().getBeanName());
    
    // Join mode: the comparison runs directly against the joined table, with no subquery, and the
    // negated flag is not consulted.
    if ((useJoin) && (right.getPath().joinType != 1))
    {
      ContainerManagedField cmrFieldPK;
      
      if (reverse)
        cmrFieldPK = mapping.getValueField();
      else
        cmrFieldPK = cmrField2.getPeerRole().getRelation().getResolvedField().getEntityBeanDescriptor().getManagedField();
      
      // When the path needs a join, its join alias names the joined table; otherwise the path's
      // own alias is used.
      final String alias3 = right.getPath().requiresJoin()
                            ? right.getPath().joinAlias()
                            : right.getPath().alias;

      cmrFieldPK.appendComparison(buffer, field1, true, "=", alias3,alias1, true);
    }
    else
    {
      String countAlias;
      
      // Without a parser, the alias is built from the field name; for example, a field named items
      // gives itemsSubTable.
      if (parser != null)
        countAlias = parser.generateAlias(cmrField2);
      else
        countAlias = new StringBuffer().append(cmrField2.getName()).append("SubTable").toString();
      
      String checkFieldName;
      // The counted column is the first column of the related bean's managed field, or of the
      // mapping's managed field when reverse is true.
      if (!reverse)
      {
        checkFieldName =  cmrField2.getPeerRole().getRelation().getResolvedField().getEntityBeanDescriptor().getManagedField().getFirstColumnField()
                  .getDatabaseName();
      }
      else
      {
        checkFieldName = mapping.getManagedField().getFirstColumnField().getDatabaseName();
      }
      
      // Produces ((select count(a.c) from T a where <link to outer row><member test>) > 0), or = 0
      // when negated; the two appendComparison calls below supply the where conditions.
      buffer.append(new StringBuffer("((select count(").append(countAlias).append('.').append(checkFieldName).append(") from ").append(mapping.getBeanName()).append(' ')
          .append(countAlias)
          .append(" where ").toString());
      
      cmrField2.getEntityBeanDescriptor().getManagedField()
        .appendComparison(buffer,
                          reverse ? mapping.getManagedField() : cmrField2.getPeerRole().getRelation().getResolvedField(),
                          true, "=", alias2,
                          countAlias,
                          true);
      ContainerManagedField cmrFieldPK;
      if (reverse)
        cmrFieldPK = mapping.getValueField();
      else
        cmrFieldPK =  cmrField2.getPeerRole().getRelation().getResolvedField().getEntityBeanDescriptor().getManagedField();
      cmrFieldPK.appendComparison(buffer, field1,false,"=",countAlias,alias1,true);
      buffer.append(")");
      if (negated)
        buffer.append(" = 0");
      else 
        buffer.append(" > 0");
      buffer.append(")");
    }
  }
  
  public int getType()
  {
    return 3;
  }
  
  public void negate()
  {
    // Toggles rather than sets, so negating twice restores the original test.
    negated = !negated;
  }
  
  /**
   * Children are visited first so that their types are known. Both sides must then report type
   * code 4, and each error carries the text of the operand that failed.
   */
  public void visitChildren(EjbQlParser parser)
    throws EJBQueryParseException
  {
    left.visitChildren(parser);
    right.visitChildren(parser);
    
    if (left.getType() != 4)
      throw
        new EJBQueryParseException("Expected an entity in member of expression, not a " 
                                   + typeName(left.getType()),
                                   left.getText());
    
    if (right.getType() != 4)
      throw
        new EJBQueryParseException("Expected a CMR Collection or Set in member of expression, not a "
                                   + typeName(right.getType()),
                                   right.getText());
    
    FieldOperand right = (FieldOperand)this.right;
    
    JoinNode path = right.getPath();
    
    Class remote;
    
    final ContainerManagedField cmrField1 = ((FieldOperand)left).getField();
    // An entity on the left is compared by its remote interface, or by its local one when no
    // remote interface is declared; any other left operand is compared by its field's Java type.
    if (left instanceof PathVariableExpression && 
         ((PathVariableExpression)left).isEntity())
    {
      EntityBeanDescriptor ebd = ((PathVariableExpression)left).getEntityBean();
      if (ebd.getRemote() == null)
        remote = ebd.getLocalRemote();
      else
        remote = ebd.getRemote();
    }
    else
      remote = cmrField1.getType();
    
    // The path's own field, when set, takes precedence over the operand's field.
    final ContainerManagedField cmrField2 = path.field != null 
                                            ? right.getPath().field
                                            : right.getField();
    if (cmrField2.getPeerRole() == null)
      throw
        new EJBQueryParseException("Right side of member of expression was not part of a relation: '"
                                   + this.right.getText() + "' (" + cmrField2.getName() + ')',
                                   this.right.getText());
    
    if (!cmrField2.getPeerRole().isMany())
      throw
        new EJBQueryParseException("Right side of member of expression must be a Collection cmr-field: " +
                                    this.right.getText(),
                                    this.right.getText());
    
    // Differing types are still accepted when both fields name the same non-null EJB reference
    // home.
    if (cmrField2.getOrMapping(true).getValueField().getType() != remote)
    {
     boolean ok = false;
     
      if (cmrField1 != null
          && cmrField2.getOrMapping(true).getValueField().getEjbReferenceHome() != null
          && cmrField2.getOrMapping(true).getValueField().getEjbReferenceHome().equals(cmrField1.getEjbReferenceHome()))
        ok = true;
      
      if (!ok)
        throw
        new EJBQueryParseException("Cannot compare a '"
                                   + ReflectionCodeUtils.typeName(remote, 0)
                                   + "' and a '"
                                   + ReflectionCodeUtils.typeName(cmrField2.getOrMapping(true)
                                       .getValueField()
                                       .getType(),
                                                                  0)
                                   + '\'',
                                   getText());
    }
  }
  
  public boolean matches(JoinNode correlationPath, JoinNode correlationPath2)
  {
    return matches(correlationPath, correlationPath2, false);
  }
  
  /**
   * Returns true if the left operand matches. Otherwise the right operand's path must reach up to
   * either correlation path. For a negated test outside all-match mode, the collection's parent
   * path is checked instead, and a missing parent yields false.
   */
  public boolean matches(JoinNode correlationPath,
                         JoinNode correlationPath2,
                         boolean allMatch)
  {
    if (left.matches(correlationPath, correlationPath2, allMatch))
      return true;
    
    FieldOperand right = (FieldOperand)this.right;
    
    JoinNode path = right.getPath();
    if (!allMatch && negated)
      path = path.parent;
    
    if (path != null)
      return path.reachesUpTo(correlationPath) 
             || (correlationPath2 != null && path.reachesUpTo(correlationPath2));
    
    return false;
  }
  
  public QueryNode rewrite(EjbQlParser parser)
  {
    super.rewrite(parser);
    
    return this;
  }
  
  private final void reset()
  {
    useJoin = false;
  }
  
  public MemberExpression(CharString text, QueryNode left, QueryNode right,
                          boolean negated)
  {
    // Text and -1 go to QueryNode; reset runs before the operands are stored so the join flag
    // starts cleared.
    super(text, -1);
    
    reset();
    
    this.left = left;
    this.right = right;
    this.negated = negated;
    
    // The left operand is marked as correlated as soon as the expression is built.
    JoinNode.markCorrelated(this.left);
  }
}
