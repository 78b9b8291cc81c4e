/*
 * Builds a tree of query path joins and renders it as SQL text. Each JoinNode holds an alias, a
 * join type (1 not joined, 3 inner, other values left outer), SplayNode conditions that are and-ed
 * together, and children. The tree grows through findOrCreateChild and addChild, join types only
 * go up through raiseJoinType, and rewriteConditions simplifies conditions across the subtree.
 * Rendering starts at appendFromClause, which writes a node's parent before the node and its
 * children after it into shared select, from and where buffers, passing a firstTable flag along.
 * Existential nodes become where exists(...) subqueries, partly through appendExistsClause, and
 * the visited flag, which this class never clears, keeps any node from being written twice.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.MemberExpression;
import com.dorbevel.server.ejb.query.PathVariableExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinNode {
  public EjbQueryParser context;
  public String alias;

  /**
   * Set once the node has been written by appendFromClause or appendExistsClause; appendFromClause
   * returns at once for a visited node.
   */
  public boolean visited;
  /**
   * Set on a parent by findOrCreateChild and by setSelected, which also marks every ancestor; a
   * selected collection join writes its target table as well as the mapping table.
   */
  public boolean selected;
  /**
   * Written here only through setRequired, where true spreads to all ancestors.
   */
  public boolean required;

  // 1: not joined, 3: inner join, anything else: left outer join
  public int joinType = 1;

  /**
   * Filled lazily by getTableAlias, and only for collection joins through a separate mapping
   * table; it names that mapping table in the SQL.
   */
  public String tableAlias;

  public JoinNode parent;
  public CmpField member;
  /**
   * entity is set only by the root constructor; path nodes leave it null and rely on targetEntity
   * and sourceEntity, which the path constructor derives from the member's peer role (sourceEntity
   * only for collection roles).
   */
  public EntityDescriptor2 entity;
  public EntityDescriptor2 targetEntity;
  public EntityDescriptor2 sourceEntity;

  /**
   * SplayNode conditions joined with and when rendered; null until addConditions, and may hold a
   * single false literal after rewriteConditions.
   */
  public List conditions;
  /**
   * Keys are the CmpField for children made by findOrCreateChild but the node itself for children
   * added by addChild, so a child's parent need not be this node; HashMap iteration order decides
   * sibling rendering order.
   */
  public Map children;
  /**
   * Makes appendFromClause render this node as a where exists(...) subquery.
   */
  public boolean existential;
  /**
   * Lets appendExistsClause render the node even when its join type is not 1, and join the target
   * with inner join ... on instead of a comma.
   */
  public boolean innerJoin;

  /**
   * True when at least one child is joined at all, that is, has a join type other than 1.
   */
  public boolean hasJoinedChild() {
    if(children != null) {
      for(Iterator i = children.values().iterator(); i.hasNext();) {
        if(((JoinNode)i.next()).joinType != 1)
          return true;
      }
    }
    return false;
  }

  /**
   * Sums countInstances over the conditions; zero when there are none.
   */
  public int countExpressions(Class expressionClass) {
    int count = 0;
    for(int i = 0; conditions != null && i < conditions.size(); i++) {
      count += ((SplayNode) conditions.get(i)).countInstances(expressionClass);
    }
    return count;
  }

  public void collectExpressions(Class expressionClass, List into) {
    for(int i = 0; conditions != null && i < conditions.size(); i++) {
      ((SplayNode) conditions.get(i)).collectInstances(expressionClass, into);
    }
  }

  public Map getChildren() {
    return children;
  }

  public String toString() {
    // Renders the path from the root: for example, root alias o with a child on member items under
    // alias i gives o.items(i). A node without a member or a parent shows only its alias.
    return member != null && parent != null ? parent + "." + member.getName3() + "(" + alias + ")"
      : alias;
  }

  /**
   * Root constructor. A join type of 1 is rejected before any field is set, while a null entity is
   * rejected only after the other fields are assigned.
   */
  public JoinNode(EjbQueryParser context, String alias, EntityDescriptor2 entity, int fetchStrategy) {
    if(fetchStrategy == 1) {
      throw new NullPointerException();
    }

    this.context = context;
    this.alias = alias;
    this.entity = entity;
    this.joinType = fetchStrategy;
    if(entity == null) {
      throw new NullPointerException("entity was null");
    }
  }

  /**
   * Sets only the fixed alias userInput and the member; context, parent and the entity fields stay
   * null.
   */
  public JoinNode(int context, CmpField owner) {
    this.alias = "userInput";
    this.member = owner;
  }

  public String getTableAlias() {
    if(tableAlias == null) {
      // Only collection joins through a mapping table get an alias here; for any other node the
      // result stays null unless the field was set directly.
      if(isCollectionJoin()) {
        // The hint is the lowercased first letters of the source and target entity names; for
        // example, source Order and target Item pass oi to newAlias. The result is cached in
        // tableAlias.
        tableAlias = context.newAlias(
                String.valueOf(Character.toLowerCase(sourceEntity.getName3().charAt(0))) +
                String.valueOf(Character.toLowerCase(targetEntity.getName3().charAt(0))));
      }
    }
    return tableAlias;
  }

  /**
   * Path constructor: previous becomes the parent and must be non-null. The join type is taken as
   * given, so 1 (not joined) is accepted here, unlike in the root constructor.
   */
  public JoinNode(EjbQueryParser context, String alias, JoinNode previous, CmpField member, int fetchStrategy) {
    this.context = context;
    this.alias = alias;
    this.parent = previous;
    this.member = member;
    if(previous == null) {
      throw new NullPointerException("previous was null");
    }

    joinType = fetchStrategy;

    // Without a member or a peer role, both sourceEntity and targetEntity stay null.
    if(member != null) {
      if(member.getPeerRole() != null) {
        if(member.getPeerRole().isCollection()) {
          sourceEntity = (EntityDescriptor2) member.getOwner();
        }
        targetEntity = (EntityDescriptor2) member.getPeerRole().getTargetRole().getEntity();
      }
    }
  }

  /**
   * When node.self() is a PathVariableExpression, its server context is set selected; null or any
   * other node is ignored.
   */
  public static void markPathUsed(SplayNode node) {
    if(node != null && node.self() instanceof PathVariableExpression) {
      ((PathVariableExpression)node.self()).getServerContext().setSelected(true);
    }
  }

  /**
   * Prefers a directly attached child with an inner join (3), returned at once. Failing that, it
   * returns the last child met in HashMap order whose parent is another node (one added through
   * addChild), or null.
   */
  public JoinNode findJoinedChild() {
    JoinNode firstab = null;
    if(children != null) {
      for(Iterator i = children.values().iterator(); i.hasNext();) {
        JoinNode child = (JoinNode) i.next();
        if(child.parent == this) {
          // an inner-joined direct child is taken at once
          if(child.joinType == 3) {
            return child;
          }
        }
        else {
          // otherwise the last child not directly linked to this node
          firstab = child;
        }
      }
    }
    return firstab;
  }

  /**
   * Walks up while each node on the way is joined (join type not 1): a left-joined child reaches
   * its parent, but a not-joined node reaches only itself.
   */
  public boolean reachesThroughJoins(JoinNode jn) {
    if(this == jn) {
      return true;
    }
    if(parent != null && joinType != 1) {
      return parent.reachesThroughJoins(jn);
    }
    return false;
  }

  /**
   * Marks this node selected, then returns the child for the field, creating it with a fresh alias
   * from context.newAlias on first use. A reused child only has its join type raised: 3 after 2
   * gives 3, and 2 after 3 stays 3.
   */
  public JoinNode findOrCreateChild(CmpField on, int fetchStrategy) {
    selected = true;
    if(children == null) {
      children = new HashMap();
    }
    JoinNode db = (JoinNode) children.get(on);
    if(db == null) {
      db = new JoinNode(context, context.newAlias(on), this, on, fetchStrategy);
      children.put(on, db);
    }
    else {
      if(fetchStrategy > db.joinType) {
        db.joinType = fetchStrategy;
      }
    }
    return db;
  }

  public void addChild(JoinNode node) {
    // Refuses a node already reachable from here through joins, so no cycle forms when rendering
    // walks parents and children.
    if(reachesThroughJoins(node)) {
      throw new InternalError();
    }
    if(children == null) {
      children = new HashMap();
    }
    // A node already present is ignored; new nodes are keyed by themselves.
    if(children.values().contains(node)) {
      return;
    }
    children.put(node, node);
  }

  public void addConditions(List list) {
    if(conditions == null) {
      // The first list is kept as the same object, so later addAll calls also grow the list the
      // caller passed in.
      conditions = list;
    }
    else {
      conditions.addAll(list);
    }
  }

  public void raiseJoinType(int fetchStrategy) {
    raiseJoinType(fetchStrategy, false);
  }

  /**
   * Only ever raises the join type. With leadUp the parent is raised too, but through the
   * one-argument form, so the change stops one level up.
   */
  public void raiseJoinType(int fetchStrategy, boolean leadUp) {
    if(fetchStrategy > this.joinType) {
      this.joinType = fetchStrategy;
    }
    if(leadUp && parent != null) {
      parent.raiseJoinType(fetchStrategy);
    }
  }

  // for exists(subquery) conversions
  public boolean appendExistsClause(StringBuffer select, StringBuffer from, StringBuffer where, boolean firstTable, boolean joinIt) throws CompilationException {
    // Renders this node inside an exists subquery and returns the updated firstTable flag; a
    // selected node forces joinIt so its target table is written too.
    if(selected) {
      joinIt = true;
    }

    visited = true;
    // Only not-joined nodes below a parent, or innerJoin nodes, are written here; any other node
    // returns the flag unchanged without visiting its children.
    if(joinType == 1 && parent != null || innerJoin) {
      if(parent != null || innerJoin) {
        {
          if(parent != null) {
            // Ancestors are written first, always with joinIt true, so their tables come before
            // this one and the comparisons below can use parent.alias.
            firstTable = parent.appendExistsClause(select, from, where, firstTable, true);
          }
          // Collection through a mapping table: the mapping table is listed and the target follows
          // when joinIt. The source key is compared with the mapping key in where. The foreign key
          // to the target goes to select as the on clause under innerJoin, and to where otherwise.
          if(member != null && member.getPeerRole().isCollection() && isCollectionJoin()) {
            if(!firstTable) {
              select.append(", ");
            }
            firstTable = false;
            // the mapping table
            select.append(member.getMapping(true).getName4() + " " + getTableAlias());
            if(joinIt) {
              if(innerJoin) {
                // An inner join needs a table before it, and a select that ends in the from
                // keyword has none.
                if(select.toString().endsWith("from ")) {
                  throw new InternalError("Bah: " + this);
                }

                select.append(" inner join ");
              }
              else {
                select.append(", ");
              }

              select.append(targetEntity.getName4() + " " + alias);
              if(innerJoin) {
                select.append(" on ");
              }
            }

            // Each node's comparisons form their own parenthesised group, joined to earlier where
            // text with and.
            if(where.length() > 0) {
              where.append(" and (");
            }
            else {
              where.append("(");
            }

            sourceEntity.getPrimaryKey().appendComparison(where,
              member.getMapping(true).getPrimaryKey(), true, "=", parent.alias, getTableAlias(),
              true);

            if(joinIt) {
              member.getMapping(true).getForeignKey().appendComparison(
                innerJoin ? select : where, targetEntity.getPrimaryKey(),
                innerJoin, "=", getTableAlias(), alias, true);
            }

            if(conditions != null) {
              appendConditions(context, where, true);
            }

            where.append(")");

          }
          else {
            // Direct path or root: the target is listed in select, or, without a member, the root
            // entity in from; the key comparison with the parent and any conditions are grouped in
            // where.
            if(!firstTable) {
              select.append(", ");
            }
            firstTable = false;
            // The group is opened only when something will go into it, and the same test at the
            // close keeps the parentheses balanced.
            if(member != null || (conditions != null && !conditions.isEmpty())) {
              if(where.length() > 0) {
                where.append(" and (");
              }
              else {
                where.append("(");
              }
            }

            if(member == null) {
              from.append(entity.getName4() + " " + alias);
            }
            else {
              select.append(targetEntity.getName4() + " " + alias);
              if(member.getPeerRole() != null && member.getPeerRole().isCollection()) {
                sourceEntity.getPrimaryKey().appendComparison(where,
                  member.getPeerRole().getKeyRole().getEntity(), true, "=", parent.alias,
                  alias, true);
              }
              else {
                member.getReverseField().appendComparison(where, targetEntity.getPrimaryKey(),
                  true, "=", parent.alias, alias, true);
              }
            }

            if(conditions != null) {
              appendConditions(context, where, member != null);
            }

            if(member != null || (conditions != null && !conditions.isEmpty())) {
              where.append(")");
            }
          }
        }
      }

      // Children are rendered with appendFromClause, not this method, so below this node the
      // ordinary join rules apply.
      if(children != null) {
        for(Iterator i = children.values().iterator(); i.hasNext();) {
          firstTable = ((JoinNode)i.next()).appendFromClause(select, from, where, firstTable);
        }
      }
    }
    return firstTable;
  }

  public JoinNode getRoot() {
    if(parent != null) {
      return parent.getRoot();
    }
    else {
      return this;
    }
  }

  //
  // Collects all the nodes of the tree.
  //
  public void collectNodes(Set intoSet) {
    intoSet.add(this);
    if(children != null) {
      for(Iterator iterator = children.values().iterator(); iterator.hasNext();) {
        JoinNode nd = (JoinNode)iterator.next();
        nd.collectNodes(intoSet);
      }
    }
  }

  /**
   * Needs a member whose peer role is a collection, and a non-null targetEntity; when the mapping
   * table has the target entity's name, the target is joined directly.
   */
  public boolean isCollectionJoin() {
    // the collection is mapped through a table other than the target entity's
    return member != null && member.getPeerRole() != null &&
      member.getPeerRole().isCollection() &&
      !member.getMapping(true).getName4().equals(targetEntity.getName4());
  }

  /**
   * True marks this node and every ancestor; false clears only this node.
   */
  public void setRequired(boolean required) {
    if(required) {
      this.required = true;
      if(parent != null) {
        parent.setRequired(required);
      }
    }
    else {
      this.required = false;
    }
  }

  /**
   * Counts this node as its own ancestor and, unlike reachesThroughJoins, climbs regardless of
   * join type.
   */
  public boolean hasAncestor(JoinNode linked) {
    if(this == linked) {
      return true;
    }
    if(parent != null) {
      return parent.hasAncestor(linked);
    }
    return false;
  }

  /**
   * Transforms each condition, then runs the fetch-join check, then recurses into every child even
   * when this node has no conditions.
   */
  public void rewriteConditions(EjbQueryParser context) {
    if(conditions != null) {
      for(int i = 0; i < conditions.size(); i++) {
        SplayNode node = (SplayNode) conditions.get(i);
        SplayNode trans = node.transform(context);
        // A false literal makes the whole and-list false, so the list is cut to that literal
        // alone. A true literal adds nothing and is removed, with i-- so the element that moves
        // into its slot is still checked: [a, true, b] keeps a and b.
        if(trans instanceof BooleanLiteral) {
          if(!((BooleanLiteral) trans).asBoolean()) {
            conditions.clear();
            conditions.add(trans);
            break;
          }
          else {
            conditions.remove(i--);
          }
        }
        else if(trans != node) {
          // Only a changed result is written back.
          conditions.set(i, trans);
        }
      }

      // With exactly one member expression among the conditions, it is marked as a fetch join when
      // it is not one already and no path variable occurs besides its own left and right operands.
      // The Class objects are loaded by name once and cached in the static fields.
      if(countExpressions(memberExpressionClass != null ? memberExpressionClass :
                          (memberExpressionClass = loadClass("com.dorbevel.server.ejb.query.MemberExpression"))) ==
         1) {
        List found = new ArrayList();
        List fpeFound = new ArrayList();

        collectExpressions(memberExpressionClass != null ? memberExpressionClass :
                           (memberExpressionClass = loadClass("com.dorbevel.server.ejb.query.MemberExpression")),
                           found);
        collectExpressions(pathVariableExpressionClass != null ? pathVariableExpressionClass :
                           (pathVariableExpressionClass = loadClass("com.dorbevel.server.ejb.query.PathVariableExpression")),
                           fpeFound);
        if(!found.isEmpty()) {
          MemberExpression member = (MemberExpression) found.get(0);
          if(!member.isFetchJoin()) {
            // Each remove takes out one matching occurrence; any other path variable left over
            // blocks the change.
            fpeFound.remove(member.left);
            fpeFound.remove(member.right);
            if(fpeFound.isEmpty()) {
              member.setFetchJoin(true);
            }
          }
        }
      }
    }

    if(children != null) {
      for(Iterator i = children.values().iterator(); i.hasNext();) {
        JoinNode db = (JoinNode) i.next();
        db.rewriteConditions(context);
      }
    }
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
    if(parent != null) {
      parent.setSelected(true);
    }
  }

  /**
   * A missing class surfaces as NoClassDefFoundError carrying the original message, an Error
   * rather than a checked exception.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
      throw error;
    }
  }
  private static Class memberExpressionClass;
  private static Class pathVariableExpressionClass;

  public void appendConditions(EjbQueryParser queryParser, StringBuffer to, boolean isJoin) throws CompilationException {
    // Writes nothing for null or empty conditions. With isJoin the group chains onto a preceding
    // comparison, so conditions c1 and c2 give and (c1 and c2); otherwise they give (c1 and c2).
    if(conditions != null && !conditions.isEmpty()) {
      if(isJoin) {
        to.append(" and (");
      }
      else {
        to.append("(");
      }
      for(int i = 0; i < conditions.size(); i++) {
        if(i > 0) {
          to.append(" and ");
        }
        ((SplayNode) conditions.get(i)).appendTo(queryParser, to, false);
      }
      to.append(")");
    }
  }

  /**
   * Writes the join from the parent to this node; parent and member are dereferenced, so both must
   * be set.
   */
  public void appendJoin(StringBuffer select, StringBuffer where, int dialect) throws CompilationException {
    // dialect 1 lists the tables comma-separated and puts the join conditions into the where clause
    StringBuffer joins = dialect == 1 ? where : select;

    // A not-joined parent is written first, climbing until an ancestor whose join type is not 1;
    // in dialect 1 the where comparisons from the two calls are separated by and.
    if(parent.joinType == 1) {
      parent.appendJoin(select, where, dialect);
      if(dialect == 1) {
        where.append(" and ");
      }
    }

    // A null or empty select means this node is the first table: no separator or on is written,
    // and its comparison goes to where because there is no join to attach it to.
    boolean inFrom = select == null || select.length() == 0;

    // Single-valued member: the target table is joined, and the member's reverse field is compared
    // with the target's primary key.
    if(member.getPeerRole() == null || !member.getPeerRole().isCollection()) {
      if(select != null) {
        if(!inFrom) {
          if(select.toString().endsWith("from ")) {
            throw new InternalError("Bah: " + this);
          }

          select.append(dialect == 1 ? ", " : " inner join ");
        }

        select.append((targetEntity.getName4() +
                       " " +
                       alias));
        if(dialect != 1 && !inFrom) {
          select.append(" on ");
        }
      }

      member.getReverseField().appendComparison((dialect != 1 && inFrom) ? where :
        joins,
        targetEntity.getPrimaryKey(), true, "=", parent.alias, alias, true);
    }
    else {
      // For a collection the target table is listed only when selected or joined directly; an
      // unselected mapping-table join writes just the mapping table.
      if(select != null && (selected || !isCollectionJoin())) {
        if(!inFrom) {
          if(select.toString().endsWith("from ")) {
            throw new InternalError("Bah: " + this);
          }

          select.append(dialect == 1 ? ", " : " inner join ");
        }
        select.append((targetEntity.getName4() +
                       " " +
                       alias));
        if(dialect != 1 && !inFrom) {
          select.append(" on ");
        }
      }

      // Through the mapping table, three steps follow: the source key is matched to the mapping
      // key under the table alias, the mapping table is added, and its foreign key is matched to
      // the target key.
      if(isCollectionJoin()) {
        sourceEntity.getPrimaryKey().appendComparison((dialect != 1 && inFrom)
          ? where : joins,
          member.getMapping(true).getPrimaryKey(),
          true, "=", parent.alias, getTableAlias(), true);
        if(select != null) {
          if(select.length() != 0) {
            if(select.toString().endsWith("from ")) {
              throw new InternalError("Bah: " + this);
            }

            select.append(dialect == 1 ? ", " : " inner join ");
          }
          select.append((member.getMapping(true).
                        getName4() + " " +
                        getTableAlias()));
          if(dialect != 1) {
            select.append(" on ");
          }
        }

        member.getMapping(true).getForeignKey().appendComparison(joins,
          targetEntity.getPrimaryKey(), dialect != 1,
          "=", getTableAlias(), alias, true);
      }
      else {

        // Direct collection: the source primary key is matched against the entity of the peer's
        // key role under this node's alias.
        sourceEntity.getPrimaryKey().appendComparison((dialect != 1 && inFrom)
          ? where : joins,
          member.getPeerRole().getKeyRole().getEntity(),
          true, "=", parent.alias, alias, true);
      }
    }
  }

  public String getColumnName() throws CompilationException {
    // Chooses the column in this order: the root entity's key, then the mapping table's key for a
    // collection join, then the target entity's key for a single-valued peer, and otherwise the
    // owner's key. Each gives the persistence name of the key's sole field.
    if(entity != null) {
      return entity.getPrimaryKey().getSoleField().getPersistenceName();
    }
    else if(isCollectionJoin()) {
      return member.getMapping(true).getPrimaryKey().getSoleField().getPersistenceName();
    }
    else if(member.getPeerRole() == null ||
            !member.getPeerRole().getPeer().isCollection()) {
      return member.getPeerRole().getTargetRole().getEntity().getPrimaryKey().getSoleField().
        getPersistenceName();
    }
    else {
      return member.getOwner().getPrimaryKey().getSoleField().getPersistenceName();
    }
  }

  /**
   * Writes this node and its subtree into the buffers and returns the updated firstTable flag,
   * which tells the next root table whether a comma is needed.
   */
  public boolean appendFromClause(StringBuffer select, StringBuffer from, StringBuffer where, boolean firstTable) throws CompilationException {
    JoinNode parentNode = parent;
    // The branches below test this local copy of joinType.
    int joinType = this.joinType;

    // A node is written at most once, which also makes the final children loop skip children
    // already written inside an existential subquery.
    if(this.visited) {
      return firstTable;
    }
    this.visited = true;

    if(this.existential) {

      // select ... from a,
      // where exists(select user_id from bbb where a.user_id = bbb.user_id)
      JoinNode pseudoroot = (parentNode == null) ? this.findJoinedChild() : null;
      JoinNode crel = (parentNode == null) ? (JoinNode)this.children.values().iterator().next() :
        parentNode;

      String pkey;

      // A root node writes its own entity and needs a joined child from findJoinedChild for the
      // key below; a path node writes its target entity.
      if(parentNode == null) {
        // pseudoroot
        // là se construye una forma trivial, pero es correcta:
        // select a from zzz exists(select a from bbb where bbb.a=zzz.a)
        from.append((this.entity.getName4() +
                     " " +
                     this.alias));
      }
      else {
        from.append((this.targetEntity.getName4() +
                     " " +
                     this.alias));
      }

      // pkey is the column the subquery selects: the mapping table's key for a collection join,
      // the joined child's column for a root, and otherwise the root's alias and column.
      if(this.isCollectionJoin()) {
        pkey = this.getTableAlias() + "." + member.getMapping(true).getPrimaryKey().getSoleField().
          getPersistenceName();
      }
      else if(this.parent == null) {
        // pseudo-root
        if(this.findJoinedChild().isCollectionJoin()) {
          pkey = this.findJoinedChild().getTableAlias() + "." +
            findJoinedChild().getColumnName();
        }
        else {
          pkey = this.findJoinedChild().alias + "." + findJoinedChild().getColumnName();
        }
      }
      else {
        pkey = this.getRoot().alias + "." + this.getRoot().getColumnName();
      }
      from.append(" where exists(select " +
                  pkey +
                  " from "
        );

      // A mapping table opens the subquery's from list, and clearing pseudoroot keeps it from
      // being rendered through appendExistsClause below.
      if(this.isCollectionJoin()) {
        from.append((member.getMapping(true).getName4() + " " + this.getTableAlias()));
        // don't visit
        pseudoroot = null;
      }

      if(parentNode != null) {
        // The parent is rendered with from passed as both select and from, so its tables and joins
        // land inside the subquery text.
        firstTable = parentNode.appendFromClause(from, from, where, firstTable);
        if(this.member.getPeerRole().isCollection()) {
          if(this.isCollectionJoin()) {
            this.sourceEntity.getPrimaryKey().appendComparison(where,
              this.member.getMapping(true).getPrimaryKey(),
              where.length() == 0, "=", parentNode.alias,
              this.getTableAlias(), true);
            // in this case the relationship between my table and the owner's
            // one may be established even when the target entity is not selected
            if(this.selected) {
              this.member.getMapping(true).getForeignKey().appendComparison(select,
                this.targetEntity.getPrimaryKey(), true, "=",
                this.getTableAlias(), this.alias, true);
            }
          }
          else {
            this.sourceEntity.getPrimaryKey().appendComparison(where,
              this.member.getPeerRole().getKeyRole().getEntity(),
              where.length() == 0, "=", parentNode.alias, this.alias, true);
          }
        }
        else {
          // prepare runs before getReverseField is read, as in the joined case below.
          this.member.prepare();
          this.member.getReverseField().appendComparison(where,
            this.targetEntity.getPrimaryKey(), where.length() == 0, "=",
            parentNode.alias, this.alias, true);
        }
      }

      // Conditions are appended with isJoin true, so they chain onto the comparison above with
      // and.
      this.appendConditions(context, where, true);

      if(this.children != null) {
        if(pseudoroot != null) {
          // The pseudoroot child goes in as an exists clause first, and every other child then
          // goes through appendFromClause.
          firstTable = pseudoroot.appendExistsClause(select, from, where, firstTable, false);
        }
        for(Iterator i = this.children.values().iterator(); i.hasNext();) {
          JoinNode cr = (JoinNode)i.next();
          if(cr != pseudoroot) {
            firstTable = cr.appendFromClause(select, from, where, firstTable);
          }
        }
      }
    }
    else if(parentNode == null) {
      // trivial case

      if(conditions == null || conditions.isEmpty()) {
        // Root without conditions: it is listed in from, with a comma after any earlier table.
        if(!firstTable) {
          from.append(", ");
        }
        from.append((this.entity.getName4() + " " + this.alias));
      }
      else {
        // Root with conditions: it is inner joined with the conditions as the on clause, which
        // needs a table written before it.
        if(select.toString().endsWith("from ")) {
          throw new InternalError("Bah: " + this);
        }

        select.append(" inner join ");
        select.append(this.entity.getName4() + " " + this.alias);

        select.append(" on ");
        this.appendConditions(context, select, false);
      }
      // From here on, any root counts as a written table.
      firstTable = false;

      // we are virtual root, so no need to consider direct relationship
      // with container
    }
    else if(joinType == 1) {
      // not joined: nothing to append
    }
    else {
      // the parent's joins come first
      firstTable = parentNode.appendFromClause(select, from, where, firstTable);

      // Path to a collection: through a mapping table, it joins the mapping table and, only when
      // selected, the target as well; without one, it joins the target on the source key.
      if(this.member.getPeerRole().isCollection()) {
        if(this.isCollectionJoin()) {
          // Join type 3 gives inner; any other join type reaching this branch gives left outer.
          if(joinType == 3) {
            select.append(" inner");
          }
          else {
            select.append(" left outer");
          }

          select.append((" join " +
                         member.getMapping(true).getName4() +
                         " " +
                         this.getTableAlias() +
                         " on "));

          this.sourceEntity.getPrimaryKey().appendComparison(select,
            this.member.getMapping(true).getPrimaryKey(),
            true, "=", parentNode.alias, this.getTableAlias(), true);

          if(selected) {
            if(joinType == 3) {
              select.append(" inner");
            }
            else {
              select.append(" left outer");
            }
            select.append((" join " +
                           this.targetEntity.getName4() +
                           " " +
                           this.alias +
                           " on "));
            this.member.getMapping(true).getForeignKey().appendComparison(select,
              this.targetEntity.getPrimaryKey(), true, "=",
              this.getTableAlias(), this.alias, true);
          }

          // Conditions chain onto the last on clause with and.
          this.appendConditions(context, select, true);
        }
        else {

          if(joinType == 3) {
            select.append(" inner");
          }
          else {
            select.append(" left outer");
          }
          select.append((" join " + this.targetEntity.getName4() + " " + this.alias + " on "));
          this.sourceEntity.getPrimaryKey().appendComparison(select,
            this.member.getPeerRole().getKeyRole().getEntity(),
            true, "=", parentNode.alias, this.alias, true);
          this.appendConditions(context, select, true);
        }
      }
      else {

        if(joinType == 3) {
          select.append(" inner");
        }
        else {
          select.append(" left outer");
        }
        select.append(" join " + this.targetEntity.getName4() + " " + this.alias + " on ");
        // prepare runs before getReverseField is read.
        this.member.prepare();
        this.member.getReverseField().appendComparison(select,
          this.targetEntity.getPrimaryKey(), true, "=",
          parentNode.alias, this.alias, true);

        this.appendConditions(context, select, true);
      }
    }

    // Children always follow their parent, including the children of a not-joined node, which adds
    // no SQL of its own.
    if(this.children != null) {
      for(Iterator i = this.children.values().iterator(); i.hasNext();) {
        firstTable = ((JoinNode)i.next()).appendFromClause(select, from, where, firstTable);
      }
    }

    return firstTable;
  }
}
