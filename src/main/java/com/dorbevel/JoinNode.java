/*
 * Builds the FROM and WHERE text of an SQL query from a tree of join nodes, where each node stands
 * either for a root entity or for a relationship field reached from its parent. Roots come from
 * the three-argument-plus-parser constructor and children from getOrAddChild or addChild;
 * conditions, join type, correlation and projection flags are set on them before any text is
 * written. appendJoins writes nodes as comma-separated tables with their link comparisons in a
 * where buffer, appendBranch writes explicit inner or left outer joins or an exists subquery, and
 * appendPathJoin writes one path. All three recurse into the parent before writing the node
 * itself, so ancestor tables come first, and the boolean they pass along tells the next writer
 * whether a comma is still needed.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.MemberExpression;
import com.dorbevel.server.ejb.query.PathVariableExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinNode {

  /**
   * Starts at 1 through initDefaults; appendBranch writes " inner" for 3 and " left outer" for any
   * other value except 1, while nodes left at 1 under a parent are written by appendJoins or
   * appendPathJoin instead.
   */
  public int joinType;
  public String alias;
  public com.dorbevel.server.ejb.deployment.ContainerManagedField field;
  public JoinNode parent;
  /**
   * Alias of the intermediate mapping table, created on first use by joinAlias; it stays null
   * while requiresJoin is false.
   */
  public String fieldAlias;
  /**
   * Set by appendJoins and appendBranch; appendBranch returns at once for a node already marked,
   * so each node's tables are written once.
   */
  public boolean visited;
  /**
   * Nodes from getOrAddChild are keyed by their relationship field, nodes from addChild by
   * themselves, so a child here may have a different parent; findJoinChild tells the two apart by
   * checking parent.
   */
  public Map children;
  /**
   * Only set for many-valued relationships; the single-valued paths compare through
   * getEjbReferenceField and never read it.
   */
  public com.dorbevel.server.ejb.deployment.EntityBeanDescriptor sourceDescriptor;
  public com.dorbevel.server.ejb.deployment.EntityBeanDescriptor targetDescriptor;
  /**
   * QueryNode conditions that are ANDed together by appendConditions.
   */
  public List conditions;
  public boolean projected;
  public boolean innerJoin;
  public boolean correlated;
  public EjbQlParser parser;

  public boolean existsSubquery;
  public com.dorbevel.server.ejb.deployment.EntityBeanDescriptor rootDescriptor;

  /**
   * True only for a many-valued relationship whose mapping bean differs from the target bean,
   * meaning a separate link table sits between source and target.
   */
  public boolean requiresJoin() {
    return field!=null && field.getPeerRole()!=null && field.getPeerRole().isMany() &&
        !field.getOrMapping(true).getBeanName().equals(targetDescriptor.getBeanName());
  }

  public String joinAlias() {
    // The prefix is the lowercased first letters of source and target names, so source "Order" and
    // target "Item" ask the parser for an alias starting with "oi"; the result is cached in
    // fieldAlias.
    if(fieldAlias==null && requiresJoin()) {
      fieldAlias=parser.generateAlias(
          String.valueOf(Character.toLowerCase(sourceDescriptor.getName().charAt(0)))+
          String.valueOf(Character.toLowerCase(targetDescriptor.getName().charAt(0))));
    }
    return fieldAlias;
  }

  public void raiseDepth(int d) {
    raiseDepth(d,false);
  }

  /**
   * Never lowers the join type; with propagate the parent is raised through the one-argument form,
   * so only one level above is affected.
   */
  public void raiseDepth(int d,boolean propagate) {
    if(d>joinType) {
      joinType=d;
    }
    if(propagate && parent!=null) {
      parent.raiseDepth(d);
    }
  }

  public JoinNode getOrAddChild(com.dorbevel.server.ejb.deployment.ContainerManagedField f,int joinType) {
    // Adding a child marks this node correlated, which makes appendJoins treat it as having a
    // parent and appendBranch join the target table.
    correlated=true;
    if(children==null) {
      children=new HashMap();
    }
    JoinNode n=(JoinNode)children.get(f);
    if(n==null) {
      n=new JoinNode(parser,parser.generateAlias(f),this,f,joinType);
      children.put(f,n);
    } else if(joinType>n.joinType) {
      n.joinType=joinType;
    }
    return n;
  }

  public String toString() {
    // Roots print their alias; a child of root "o" over field "items" with alias "i1" prints
    // "o.items(i1)".
    if(field==null || parent==null) {
      return alias;
    } else {
      return parent+"."+field.getName()+"("+alias+")";
    }
  }

  public boolean appendJoins(StringBuffer query,StringBuffer join,StringBuffer where,boolean separate,boolean hasParent) throws com.dorbevel.compiler.CompilationException {
    // A correlated node writes its target table and value comparison even when the caller says
    // there is no parent.
    if(this.correlated) hasParent=true;

    visited=true;
    // only nodes without a join type below a parent, or inner joins, are written here
    if((joinType!=1) || parent==null) {
      if(!innerJoin) return separate;
    }
    if(parent!=null || innerJoin) {
      if(parent!=null) {
        // The parent is written first and hands back the separator state, so this node's tables
        // follow its ancestors in the from list.
        separate=parent.appendJoins(query,join,where,separate,true);
      }
      // With a link table, the link table is listed first, compared to the parent in where, and
      // the target table (when there is a parent) is added with an inner join whose on clause
      // takes the value comparison, or with a comma and the comparison in where.
      if(field!=null && field.getPeerRole().isMany() && requiresJoin()) {
        if(!separate) {
          query.append(", ");
        }
        separate=false;
        query.append(field.getOrMapping(true).getBeanName()+" "+joinAlias());

        if(hasParent) {
          if(innerJoin) {
            // An inner join cannot start the from list, so text ending in "from " is rejected.
            if(query.toString().endsWith("from ")) {
              throw new InternalError("Bah: "+this);
            }
            query.append(" inner join ");
          } else {
            query.append(", ");
          }
          query.append(targetDescriptor.getBeanName()+" "+alias);
          if(innerJoin) {
            query.append(" on ");
          }
        }
        // Each node's comparisons form one parenthesised group, joined to earlier groups with "
        // and ".
        if(where.length()>0) {
          where.append(" and (");
        } else {
          where.append("(");
        }
        sourceDescriptor.getManagedField().appendComparison(where,field.getOrMapping(true).getManagedField(),true,"=",parent.alias,joinAlias(),true);
        if(hasParent) {
          field.getOrMapping(true).getValueField().appendComparison(innerJoin?query:where,targetDescriptor.getManagedField(),innerJoin,"=",joinAlias(),alias,true);
        }
        if(conditions!=null) {
          appendConditions(parser,where,true);
        }
        where.append(")");
      } else {
        if(!separate) {
          query.append(", ");
        }
        separate=false;
        // The root has no link comparison, so its group is only opened when it has conditions.
        if(field!=null || (conditions!=null && !conditions.isEmpty())) {
          if(where.length()>0) {
            where.append(" and (");
          } else {
            where.append("(");
          }
        }
        if(field==null) {
          // The root table goes into the join buffer, not the from list.
          join.append(rootDescriptor.getBeanName()+" "+alias);
        } else {
          query.append(targetDescriptor.getBeanName()+" "+alias);
          // Many-valued without a link table compares the source key to the relation's resolved
          // field; single-valued compares the reference field to the target key.
          if(field.getPeerRole()!=null && field.getPeerRole().isMany()) {
            sourceDescriptor.getManagedField().appendComparison(where,field.getPeerRole().getRelation().getResolvedField(),true,"=",parent.alias,alias,true);
          } else {
            field.getEjbReferenceField().appendComparison(where,targetDescriptor.getManagedField(),true,"=",parent.alias,alias,true);
          }
        }
        if(conditions!=null) {
          // A root's conditions start the group directly, a child's follow its link comparison
          // with " and ".
          appendConditions(parser,where,(field!=null));
        }
        if(field!=null || (conditions!=null && !conditions.isEmpty())) {
          where.append(")");
        }
      }
    }
    // Children are written through appendBranch, which skips any node this pass already visited.
    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        separate=n.appendBranch(query,join,where,separate);
      }
    }
    return separate;
  }

  public boolean appendBranch(StringBuffer query,StringBuffer join,StringBuffer where,boolean separate) throws com.dorbevel.compiler.CompilationException {
    JoinNode parent=this.parent;
    int joinType=this.joinType;
    if(visited) { return separate; }
    visited=true;
    // An exists subquery writes this node's table into the join buffer, then " where exists(select
    // column from " with the link table if any, then the parent chain into the same buffer, so the
    // subquery's tables follow.
    if(existsSubquery) {
      JoinNode joinChild=((parent==null)?findJoinChild():null);
      JoinNode head=(parent==null)?(JoinNode)children.values().iterator().next():parent;
      String existsSelect="";
      if(parent==null) {
        join.append(rootDescriptor.getBeanName()+" "+alias);
      } else {
        join.append(this.targetDescriptor.getBeanName()+" "+alias);
      }
      // The selected column comes from the link table when one is needed, otherwise from the
      // root's join child for a root, or from the tree's root for a child.
      if(requiresJoin()) {
        existsSelect=joinAlias()+"."+field.getOrMapping(true).getManagedField().getFirstColumnField().getDatabaseName();
      } else {
        if(this.parent==null) {
          JoinNode jn=findJoinChild();
          if(jn.requiresJoin()) {
            existsSelect=jn.joinAlias()+"."+jn.getColumnName();
          } else {
            existsSelect=jn.alias+"."+jn.getColumnName();
          }
        } else {
          JoinNode root=getRoot();
          existsSelect=root.alias+"."+root.getColumnName();
        }
      }
      join.append(" where exists(select "+existsSelect+" from ");

      if(requiresJoin()) {
        join.append(field.getOrMapping(true).getBeanName()+" "+joinAlias());
        joinChild=null;
      }
      if(parent!=null) {
        // The join buffer is passed as both buffers so the parent's tables land inside the
        // subquery text.
        separate=parent.appendBranch(join,join,where,separate);
        if(field.getPeerRole().isMany()) {
          if(requiresJoin()) {
            sourceDescriptor.getManagedField().appendComparison(where,field.getOrMapping(true).getManagedField(),(where.length()==0),"=",parent.alias,joinAlias(),true);
            if(correlated) {
              field.getOrMapping(true).getValueField().appendComparison(query,targetDescriptor.getManagedField(),true,"=",joinAlias(),alias,true);
            }
          } else {
            sourceDescriptor.getManagedField().appendComparison(where,field.getPeerRole().getRelation().getResolvedField(),(where.length()==0),"=",parent.alias,alias,true);
          }
        } else {
          field.getEntityBeanDescriptor();
          field.getEjbReferenceField().appendComparison(where,targetDescriptor.getManagedField(),(where.length()==0),"=",parent.alias,alias,true);
        }
      }
      appendConditions(parser,where,true);
      if(children!=null) {
        if(joinChild!=null) {
          // The root's join child is written as comma-separated tables first; every other child
          // then goes through appendBranch.
          separate=(joinChild.appendJoins(query,join,where,separate,false));
        }
        for(Iterator it=children.values().iterator();it.hasNext();) {
          JoinNode n=(JoinNode)it.next();
          if(n!=joinChild) {
            separate=n.appendBranch(query,join,where,separate);
          }
        }
      }
      return separate;
    }
    if(parent==null) {
      // A root without conditions joins the list with a comma; with conditions it becomes an inner
      // join whose on clause is only those conditions, which needs an earlier table.
      if(conditions==null || conditions.isEmpty()) {
        if(!separate) {
          join.append(", ");
        }
        join.append(rootDescriptor.getBeanName()+" "+alias);
      } else {
        if(query.toString().endsWith("from ")) {
          throw new InternalError("Bah: "+this+", '"+query+"', "+parser.getQuery());
        }
        query.append(" inner join "+rootDescriptor.getBeanName()+" "+alias+" on ");
        appendConditions(parser,query,false);
      }
      separate=false;
    } else {
      // Children at join type 1 write nothing here; their tables are left to appendJoins or
      // appendPathJoin.
      if(joinType!=1) {
        separate=(parent.appendBranch(query,join,where,separate));
        if(field.getPeerRole().isMany()) {
          if(requiresJoin()) {
            if(joinType==3) {
              query.append(" inner");
            } else {
              query.append(" left outer");
            }
            // The link table is joined on the source key, and the target table is joined on the
            // value field only when the node is correlated.
            query.append(" join "+field.getOrMapping(true).getBeanName()+" "+joinAlias()+" on ");

            sourceDescriptor.getManagedField().appendComparison(query,field.getOrMapping(true).getManagedField(),true,"=",parent.alias,joinAlias(),true);
            if(correlated) {
              if(joinType==3) {
                query.append(" inner");
              } else {
                query.append(" left outer");
              }
              query.append(" join "+targetDescriptor.getBeanName()+" "+alias+" on ");

              field.getOrMapping(true).getValueField().appendComparison(query,targetDescriptor.getManagedField(),true,"=",joinAlias(),alias,true);
            }
            // Conditions become part of the last on clause, prefixed by " and ".
            appendConditions(parser,query,true);
          } else {
            if(joinType==3) {
              query.append(" inner");
            } else {
              query.append(" left outer");
            }
            query.append(" join "+targetDescriptor.getBeanName()+" "+alias+" on ");

            sourceDescriptor.getManagedField().appendComparison(query,field.getPeerRole().getRelation().getResolvedField(),true,"=",parent.alias,alias,true);
            appendConditions(parser,query,true);
          }
        } else {
          if(joinType==3) {
            query.append(" inner");
          } else {
            query.append(" left outer");
          }
          query.append(" join "+targetDescriptor.getBeanName()+" "+alias+" on ");

          field.getEntityBeanDescriptor();
          field.getEjbReferenceField().appendComparison(query,targetDescriptor.getManagedField(),true,"=",parent.alias,alias,true);
          appendConditions(parser,query,true);
        }
      }
    }

    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        separate=n.appendBranch(query,join,where,separate);
      }
    }
    return separate;
  }

  public void appendPathJoin(StringBuffer query,StringBuffer join,int joinType) throws com.dorbevel.compiler.CompilationException {
    // Join type 1 collects comparisons in the join buffer as where text; other types put them
    // after " on " in the query.
    StringBuffer target=((joinType==1)?join:query);
    // Ancestors at join type 1 are written first, and for type 1 their comparisons are separated
    // from this node's by " and ".
    if(parent.joinType==1) {
      parent.appendPathJoin(query,join,joinType);
      if(joinType==1) {
        join.append(" and ");
      }
    }
    // An empty query means this is the first table, so no separator or join keyword is written.
    // For other types its comparison then goes into join.
    boolean separate=query==null || query.length()==0;
    if(field.getPeerRole()!=null && field.getPeerRole().isMany()) {
      // The target table is listed when the node is correlated or reached without a link table; an
      // uncorrelated link path lists only the link table.
      if(query!=null && (correlated || !requiresJoin())) {
        if(!separate) {
          if(query.toString().endsWith("from ")) {
            throw new InternalError("Bah: "+this);
          }
          query.append((joinType==1)?", ":" inner join ");
        }
        query.append(targetDescriptor.getBeanName());
        query.append(" ");
        query.append(alias);
        if(joinType!=1 && !separate) {
          query.append(" on ");
        }
      }
      if(requiresJoin()) {
        // When this is the first table and an explicit join is wanted, there is no on clause yet,
        // so the source comparison goes into join.
        sourceDescriptor.getManagedField().appendComparison(((joinType!=1 && separate)?join:target),field.getOrMapping(true).getManagedField(),true,"=",parent.alias,joinAlias(),true);
        if(query!=null) {
          // Checked again because the target table may have just been written, in which case the
          // link table needs its own separator.
          if(query.length()!=0) {
            if(query.toString().endsWith("from ")) {
              throw new InternalError("Bah: "+this);
            }
            query.append((joinType==1)?", ":" inner join ");
          }
          query.append(field.getOrMapping(true).getBeanName());
          query.append(" ");
          query.append(joinAlias());
          if(joinType!=1) {
            query.append(" on ");
          }
        }
        field.getOrMapping(true).getValueField().appendComparison(target,targetDescriptor.getManagedField(),(this.joinType==1),"=",joinAlias(),alias,true);
      } else {
        sourceDescriptor.getManagedField().appendComparison(((joinType!=1 && separate)?join:target),field.getPeerRole().getRelation().getResolvedField(),true,"=",parent.alias,alias,true);
      }
    } else {
      if(query!=null) {
        if(!separate) {
          if(query.toString().endsWith("from ")) {
            throw new InternalError("Bah: "+this);
          }
          query.append((joinType==1)?", ":" inner join ");
        }
        query.append(targetDescriptor.getBeanName()+" "+alias);
        if(joinType!=1 && !separate) {
          query.append(" on ");
        }
      }
      field.getEjbReferenceField().appendComparison(((joinType!=1 && separate)?join:target),targetDescriptor.getManagedField(),true,"=",parent.alias,alias,true);
    }
  }

  public Map getChildren() {
    return children;
  }

  public boolean reachesUpTo(JoinNode n) {
    if(this==n) return true;
    // Climbing stops at a node of join type 1, so only ancestors linked by explicit joins count.
    if(parent!=null && joinType!=1) {
      return parent.reachesUpTo(n);
    }
    return false;
  }

  public boolean hasAncestor(JoinNode n) {
    // Unlike reachesUpTo, walks every parent regardless of join type, and counts the node itself.
    if(this==n) return true;
    if(parent!=null) {
      return parent.hasAncestor(n);
    } else {
      return false;
    }
  }

  public void addConditions(List l) {
    if(conditions==null) {
      // The first list is stored as given, so later addConditions calls append into that same list
      // object.
      conditions=l;
    } else {
      conditions.addAll(l);
    }
  }

  /**
   * Null or empty conditions write nothing; conditions A and B with hasParent write " and (A and
   * B)".
   */
  public void appendConditions(EjbQlParser p,StringBuffer out,boolean hasParent) throws com.dorbevel.compiler.CompilationException {
    if(conditions!=null && !conditions.isEmpty()) {
      if(hasParent) {
        out.append(" and (");
      } else {
        out.append("(");
      }
      for(int i=0;i<conditions.size();i++) {
        if(i>0) {
          out.append(" and ");
        }
        ((QueryNode)conditions.get(i)).appendTo(p,out,false);
      }
      out.append(")");
    }
  }

  public void collectNodes(Set s) {
    // The set keeps one entry for a node reachable along more than one branch.
    s.add(this);
    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        n.collectNodes(s);
      }
    }
  }

  public void addChild(JoinNode n) {
    // Refuses a child that is this node or an explicitly joined ancestor, which would form a loop.
    if(reachesUpTo(n)) {
      throw new InternalError();
    }
    if(children==null) {
      children=new HashMap();
    }
    // Already-present nodes are ignored.
    if(children.values().contains(n)) return;
    children.put(n,n);
  }

  public int countMemberExpressions(Class c) {
    int count=0;
    for(int i=0;conditions!=null && i<conditions.size();i++) {
      QueryNode n=(QueryNode)conditions.get(i);
      count+=n.countInstances(c);
    }
    return count;
  }

  public void collectExpressions(Class c,List out) {
    for(int i=0;conditions!=null && i<conditions.size();i++) {
      QueryNode n=(QueryNode)conditions.get(i);
      n.collectInstances(c,out);
    }
  }

  /**
   * Component classes cached after the first lookup through loadClass.
   */
  static Class memberExpressionArrayClass;
  static Class pathVariableArrayClass;

  public void optimizeConditions(EjbQlParser parser) {
    if(conditions!=null) {
      for(int i=0;i<conditions.size();i++) {
        QueryNode before=(QueryNode)conditions.get(i);
        QueryNode after=before.rewrite(parser);
        // A rewrite to false replaces the whole list with that literal and stops; a rewrite to
        // true drops the condition and steps i back so the shifted next one is not skipped. For
        // [x, TRUE, y] the result is [x, y].
        if(after instanceof BooleanLiteral) {
          if(!((BooleanLiteral)after).getBoxedValue()) {
            conditions.clear();
            conditions.add(after);
            break;
          } else {
            conditions.remove(i);
            i--;
          }
          continue;
        }
        if(after!=before) {
          conditions.set(i,after);
        }
      }
      Class c=memberExpressionArrayClass;
      if(c==null) {
        c=loadClass("[Lcom.dorbevel.server.ejb.query.MemberExpression;",false);
        memberExpressionArrayClass=c;
      }
      int memberCount=countMemberExpressions(c);
      // With exactly one member expression, it is switched to use a join when no path variable
      // other than its own operands appears in the conditions.
      if(memberCount==1) {
        List exps=new ArrayList();
        List path=new ArrayList();
        Class arrClass=memberExpressionArrayClass;
        if(arrClass==null) {
          arrClass=loadClass("[Lcom.dorbevel.server.ejb.query.MemberExpression;",false);
          memberExpressionArrayClass=arrClass;
        }
        collectExpressions(arrClass,exps);
        arrClass=pathVariableArrayClass;
        if(arrClass==null) {
          arrClass=loadClass("[Lcom.dorbevel.server.ejb.query.PathVariableExpression;",false);
          pathVariableArrayClass=arrClass;
        }
        collectExpressions(arrClass,path);
        if(!exps.isEmpty()) {
          MemberExpression me=(MemberExpression)exps.get(0);
          if(!me.isUseJoin()) {
            path.remove(me.left);
            path.remove(me.right);
            if(path.isEmpty()) {
              me.setUseJoin(true);
            }
          }
        }
      }
    }
    // Children are optimized even when this node has no conditions.
    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        n.optimizeConditions(parser);
      }
    }
  }

  public void setProjected(boolean p) {
    // Projecting a node projects every ancestor; clearing only affects this node.
    if(p) {
      projected=true;
      if(parent!=null) {
        parent.setProjected(p);
      }
    } else {
      projected=false;
    }
  }

  /**
   * Returns a direct child of join type 3 if one is met, otherwise the last child seen whose
   * parent is another node, or null; HashMap order decides which one is met first.
   */
  public JoinNode findJoinChild() {
    JoinNode nn=null;
    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        if(n.parent==this) {
          if(n.joinType==3) {
            return n;
          }
        } else {
          nn=n;
        }
      }
    }
    return nn;
  }

  public boolean hasNonTrivialChild() {
    if(children!=null) {
      for(Iterator it=children.values().iterator();it.hasNext();) {
        JoinNode n=(JoinNode)it.next();
        if(n.joinType!=1) return true;
      }
    }
    return false;
  }

  public JoinNode getRoot() {
    if(parent!=null) {
      return parent.getRoot();
    } else {
      return this;
    }
  }

  public String getColumnName() throws com.dorbevel.compiler.CompilationException {
    // A root uses its own key column; a child uses the link table's key when one is needed,
    // otherwise the peer role's resolved source key.
    if(rootDescriptor!=null) {
      return rootDescriptor.getManagedField().getFirstColumnField().getDatabaseName();
    }
    if(requiresJoin()) {
      return field.getOrMapping(true).getManagedField().getFirstColumnField().getDatabaseName();
    } else {
      return field.getPeerRole().getRoleSource().getResolvedRoleSource().getManagedField().getFirstColumnField().getDatabaseName();
    }
  }

  public static void markCorrelated(QueryNode node) {
    // Only a path variable marks anything, and marking its path also marks every ancestor.
    if(node!=null && node.unwrap() instanceof PathVariableExpression) {
      PathVariableExpression pve=(PathVariableExpression)node.unwrap();
      pve.getPath().setCorrelated(true);
    }
  }

  public void setCorrelated(boolean correlated) {
    this.correlated=correlated;
    // Ancestors are always set to true, even when this node is set to false.
    if(parent!=null) {
      parent.setCorrelated(true);
    }
  }

  static Class loadClass(String name,boolean arrayType) {
    try {
      Class c=Class.forName(name);
      // With arrayType false the named array's component class is returned; a missing class
      // surfaces as NoClassDefFoundError.
      if(arrayType) return c;
      return c.getComponentType();
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final void initDefaults() {
    joinType = 1;
  }


  public JoinNode(int joinType,
                  com.dorbevel.server.ejb.deployment.ContainerManagedField field) {
    // This node keeps join type 1 and has no parent, parser or descriptors; only the alias and
    // field are set.
    initDefaults();
    this.alias="userInput";
    this.field=field;
  }

  public JoinNode(EjbQlParser parser,
                  String alias,
                  JoinNode parent,
                  com.dorbevel.server.ejb.deployment.ContainerManagedField field,
                  int joinType) {
    initDefaults();

    this.parser=parser;

    this.alias=alias;

    this.parent=parent;
    this.field=field;
    // The fields are assigned before the parent check, so the exception comes after they are set.
    if(parent==null) {
      throw new NullPointerException("previous was null");
    }
    this.joinType=joinType;

    // The target comes from the peer role's resolved source; without a peer role both descriptors
    // stay null.
    if(field!=null && field.getPeerRole()!=null) {
      if(field.getPeerRole().isMany()) {
        sourceDescriptor=(com.dorbevel.server.ejb.deployment.EntityBeanDescriptor)field.getOwnerDescriptor();
      }
      targetDescriptor=(com.dorbevel.server.ejb.deployment.EntityBeanDescriptor)field.getPeerRole().getRoleSource().getResolvedRoleSource();
    }
  }

  public JoinNode(EjbQlParser parser,
                  String declaredType,
                  com.dorbevel.server.ejb.deployment.EntityBeanDescriptor entity,
                  int joinType) {
    initDefaults();
    // A root may not use join type 1, which is the value that makes appendPathJoin keep climbing.
    if(joinType==1) {
      throw new NullPointerException();
    }
    this.parser=parser;

    this.alias=declaredType;
    rootDescriptor=entity;
    this.joinType=joinType;

    if(entity==null) {
      throw new NullPointerException("entity was null");
    }
  }
}
