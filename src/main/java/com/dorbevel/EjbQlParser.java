/*
 * Parses an EJB-QL finder query into a tree of join nodes plus a tree of where conditions, then
 * renders both as one SQL select string. parse reads the select, from and where clauses through a
 * QueryTokenizer. Each from entry becomes a path variable in a sorted map, and each variable owns
 * a JoinNode; navigation paths add child join nodes beneath it. After the clauses are read, parse
 * repeatedly moves where conditions onto join nodes with optimizeJoins and optimize until the
 * score stops changing. buildSql reads resultSource, the variable map and whatever where
 * expression remains, so parse must complete first; setParameters must be called before parse for
 * any ?n argument to resolve.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.server.ejb.query.MemberExpression;
import com.dorbevel.server.ejb.query.PathVariableExpression;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One instance holds the state of one query: variables, the alias counter, the where tree and the
 * result source build up across calls, and only the constructor resets them. Parsing a second
 * query with the same instance therefore keeps the first query's variables, and redeclaring an
 * alias fails as already defined.
 */
public class EjbQlParser
{

    /**
     * Returns the text last passed to parse. It is stored before any validation, so it is still
     * available after a parse that threw.
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * Reads a query starting with select, from or where, but refuses one without a select clause,
     * which names no result. An empty string is rejected before tokenising.
     */
    public void parse(String query)
        throws EJBQueryParseException
    {
        // Stored first so getQuery reports the text even when one of the checks below throws; a
        // null query throws NullPointerException on the equals call that follows.
        this.query = query;
        if(query.equals(""))
            throw new EJBQueryParseException("Query was empty, needs a select clause", new CharString(query));
        // The tokenizer covers the whole character array, from offset 0 to its full length, so
        // token offsets are positions in the original query text.
        QueryTokenizer tokenizer = new QueryTokenizer(query.toCharArray(), 0, query.toCharArray().length);
        // Passing false is used wherever a token must be present; only calls made with true are
        // followed by a null check.
        CharString select = tokenizer.nextToken(false);
        // Each branch consumes the rest of the query: parseSelect continues into from or where,
        // and parseFrom continues into where, so the clauses can only appear in the order select,
        // from, where.
        if(select.equalsIgnoreCase("select"))
            parseSelect(tokenizer);
        else
        if(select.equalsIgnoreCase("from"))
            parseFrom(tokenizer);
        else
        if(select.equalsIgnoreCase("where"))
            parseWhere(tokenizer);
        else
            throw new EJBQueryParseException((new StringBuffer()).append("Expected 'select', 'from' or 'where', not '").append(select).append('\'').toString(), select);
        // A query that starts with from or where leaves selectVariable null, so it is rejected
        // only here, after its variables and where clause have already been parsed and stored.
        if(selectVariable == null)
            throw new EJBQueryParseException("Query needs a select clause", select);
        // selectVariable is either a bare name taken from object(x) or a dotted path such as
        // "o.customer.name". Splitting at the first dot gives var "o" and, below, columnPath
        // "customer.name"; with no dot, var is the whole text.
        int i = selectVariable.indexOf('.');
        CharString var = i < 0 ? selectVariable : selectVariable.substring(0, selectVariable.indexOf('.'));
        // The leading name must have been declared in the from clause; a select with no from
        // clause leaves the map empty and fails here.
        PathVariable source = (PathVariable)variables.get(var);
        if(source == null)
            throw new EJBQueryParseException((new StringBuffer()).append("No variable named '").append(var).append("' defined").toString(), var);
        JoinNode selectNode = source.getOwner();
        // When there is no dot, i is -1 and substring(0) yields the whole text, but the value is
        // unused because the path walk below is skipped.
        CharString columnPath = selectVariable.substring(i + 1);
        // The variable's own node is marked projected so buildSql counts it as referred to, even
        // when the select continues along a path.
        selectNode.setProjected(true);
        if(i >= 0)
        {
            AbstractDescribable target;
            // Walks the path one segment at a time. For "customer.name", the first pass takes
            // field "customer" and leaves columnPath "name"; the second pass finds no dot, takes
            // "name" and then leaves the loop.
            while(true)
            {
                int dot = columnPath.indexOf('.');
                CharString field;
                if(dot < 0)
                {
                    field = columnPath;
                } else
                {
                    field = columnPath.substring(0, dot);
                    columnPath = columnPath.substring(dot + 1);
                }
                // source is not reassigned inside this loop, so this check applies to the declared
                // variable's value on each pass, and the error names the current segment.
                if(!(source.getValue() instanceof EntityBeanDescriptor))
                    throw new EJBQueryParseException((new StringBuffer()).append("Variable '").append(field).append("' is a cmr-field, not an entity").toString(), field);
                // The entity to search is the node's root descriptor when the node has no field,
                // and otherwise the entity on the far side of the node's relationship field.
                // Because selectNode advances on each relationship step, this tracks the entity
                // reached by the previous segment.
                EntityBeanDescriptor owner = selectNode.field == null ? selectNode.rootDescriptor : (EntityBeanDescriptor)selectNode.field.getPeerRole().getRoleSource().getResolvedRoleSource();
                ContainerManagedField column = owner.findRelatedField(field.toString(), owner);
                if(column == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("No cmr-field named '").append(field).append("' found in entity '").append(owner.getName()).append('\'').toString(), field);
                // A field with a peer role reuses or adds a child join node with join type 1,
                // marked projected, and the target becomes the related entity. A field without a
                // peer role becomes the target itself and no node is added.
                if(column.getPeerRole() != null)
                {
                    selectNode = selectNode.getOrAddChild(column, 1);
                    selectNode.setProjected(true);
                    target = (EntityBeanDescriptor)column.getPeerRole().getRoleSource().getResolvedRoleSource();
                } else
                {
                    target = column;
                }
                // On the last segment, target holds either an entity reached through relationships
                // or the final cmp field.
                if(dot < 0)
                    break;
                // Only relationship fields may be followed by more segments; a cmp field in the
                // middle of the path is rejected with the unread remainder shown.
                if(column.getPeerRole() == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("Cannot navigate past a cmp-field '").append(column.getName()).append("', can only navigate past one to one cmr-fields: '").append(columnPath).append('\'').toString(), columnPath);
            }
            // The last node reached is flagged correlated, and the result source wraps the full
            // path text, the final target and that node, so buildSql selects from the end of the
            // path.
            selectNode.correlated = true;
            resultSource = new PathVariable(selectVariable, target, selectNode);
        } else
        {
            // For a bare variable, the variable's own node is flagged correlated and the declared
            // PathVariable itself becomes the result source.
            source.getOwner().setCorrelated(true);
            resultSource = source;
        }
        // A fixed-point loop. Each optimizeJoins call also relinks nodes, so it is more than a
        // measurement. The loop stops when the score is 0 or is unchanged between two rounds. With
        // scores 4, 2, 2, optimize runs twice: after the first round the score falls from 4 to 2,
        // and after the second it stays at 2, which ends the loop.
        for(int oldOptimiseAmount = optimizeJoins(); oldOptimiseAmount != 0;)
        {
            optimize();
            int lastOptAmount = oldOptimiseAmount;
            oldOptimiseAmount = optimizeJoins();
            if(oldOptimiseAmount == lastOptAmount)
                break;
        }

        // After the loop, the result node's depth is raised to 3 with the flag set, and one last
        // optimize pass runs over the resulting tree.
        resultSource.getOwner().raiseDepth(3, true);
        optimize();
    }

    /**
     * Null until parse has finished without throwing.
     */
    public PathVariable getResultSource()
    {
        return resultSource;
    }

    protected void parseSelect(QueryTokenizer tokenizer)
        throws EJBQueryParseException
    {
        // An optional distinct keyword only sets the flag read by buildSql.
        CharString next = tokenizer.nextToken(false);
        if(next.equalsIgnoreCase("distinct"))
        {
            distinct = true;
            next = tokenizer.nextToken(false);
        }
        // Two select forms are accepted: object(x), whose inner token becomes the variable, and a
        // bare dotted path such as "o.name". A bare name without object() is rejected. After
        // distinct the message reads "Expected 'object' or path variable", and without it
        // "Expected 'object', path variable or 'distinct'".
        if(next.equalsIgnoreCase("object"))
        {
            expectNext(tokenizer, "(");
            selectVariable = tokenizer.nextToken(false);
            expectNext(tokenizer, ")");
        } else
        if(next.indexOf('.') >= 0)
            selectVariable = next;
        else
            throw new EJBQueryParseException((new StringBuffer()).append("Expected 'object'").append(distinct ? " or " : ", ").append("path variable").append(distinct ? "" : " or 'distinct'").append(", not '").append(next).append('\'').toString(), next);
        // A null token means the query ended after the select clause. Parsing then returns
        // normally, but parse fails afterwards because no variable has been declared.
        next = tokenizer.nextToken(true);
        if(next != null)
            if(next.equalsIgnoreCase("from"))
                parseFrom(tokenizer);
            else
            if(next.equalsIgnoreCase("where"))
                parseWhere(tokenizer);
            else
                throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token: '").append(next).append("', expected 'from' or 'where'").toString(), next);
    }

    /**
     * Reads comma-separated range declarations of the forms "Entity", "Entity alias", "Entity as
     * alias" and "in (o.items) alias". After the last one, either the text ends or a where clause
     * follows, and parseWhere is called before the loop exits.
     */
    protected void parseFrom(QueryTokenizer tokenizer)
        throws EJBQueryParseException
    {
        do
        {
            CharString rootName = tokenizer.nextToken(false);
            // The join type is 2 whether or not the in keyword is present; the in branch only
            // skips the keyword.
            int joinType = 2;
            if(rootName.equalsIgnoreCase("in"))
            {
                joinType = 2;
                rootName = tokenizer.nextToken(false);
            }
            CharString fieldName;
            // The second token may be null here, which is how "from Order" at the very end of the
            // query is detected.
            CharString alias = fieldName = tokenizer.nextToken(true);
            // For "in (o.lineItems) l", rootName is "(" and the following token is the path. The
            // path moves into rootName, the ")" is required, and the token after it becomes the
            // alias.
            if(rootName.contentEquals("("))
            {
                rootName = fieldName;
                expectNext(tokenizer, ")");
                alias = tokenizer.nextToken(false);
            }
            // With no alias, the name doubles as its own alias: "from Order" declares a variable
            // keyed "Order".
            if(alias == null)
            {
                declareSource(rootName, rootName, joinType);
                break;
            }
            // A where directly after the name also uses the name as its alias and hands the rest
            // of the query to parseWhere.
            if(alias.equalsIgnoreCase("where"))
            {
                declareSource(rootName, rootName, joinType);
                parseWhere(tokenizer);
                break;
            }
            // A comma directly after the name declares it under its own name and moves on to the
            // next entry.
            if(alias.contentEquals(","))
            {
                declareSource(rootName, rootName, joinType);
                continue;
            }
            // The optional as keyword is skipped, so "Order as o" and "Order o" declare the same
            // variable.
            if(alias.equalsIgnoreCase("as"))
                alias = tokenizer.nextToken(false);
            declareSource(rootName, alias, joinType);
            // After an alias, only a comma, where or the end of input may follow; any other token
            // throws.
            CharString next = tokenizer.nextToken(true);
            if(next == null)
                break;
            if(!next.contentEquals(","))
            {
                if(next.equalsIgnoreCase("where"))
                {
                    parseWhere(tokenizer);
                    break;
                }
                throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token: '").append(next).append("', expected ',' or 'where'").toString(), next);
            }
        } while(true);
    }

    /**
     * A path containing a dot walks relationship fields from an already declared variable and
     * registers the alias on the last join node. Any other path is treated as an abstract schema
     * name, looked up in the package, and given a new root join node.
     */
    protected void declareSource(CharString path, CharString alias, int joinType)
        throws EJBQueryParseException
    {
        if(path.indexOf('.') >= 0)
        {
            CharString var = path.substring(0, path.indexOf('.'));
            // The first segment must name a variable declared earlier in the from clause, so
            // in-declarations must come after the variable they navigate from.
            PathVariable source = findVariable(var);
            if(source == null)
                throw new EJBQueryParseException((new StringBuffer()).append("No variable named '").append(var).append("' defined").toString(), var);
            JoinNode joinNode = source.getOwner();
            CharString fieldPath = path.substring(path.indexOf('.') + 1);
            // Example "o.customer.address": var is "o" and fieldPath is "customer.address". The
            // first pass joins "customer" under o's node and makes a temporary source; the second
            // pass finds no dot, joins "address", and registers the alias against the address
            // entity on that grandchild node.
            ContainerManagedField owner = null;
            while(true)
            {
                int i = fieldPath.indexOf('.');
                CharString field;
                if(i < 0)
                    field = fieldPath;
                else
                    field = fieldPath.substring(0, i);
                // Checks that the current source holds an entity before looking up a field on it;
                // the message names the variable, not the segment.
                if(!(source.getValue() instanceof EntityBeanDescriptor))
                    throw new EJBQueryParseException((new StringBuffer()).append("Variable '").append(var).append("' is a cmr-field, not an entity").toString(), var);
                EntityBeanDescriptor entity = (EntityBeanDescriptor)source.getValue();
                owner = entity.findRelatedField(field.toString(), entity);
                if(owner == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("No cmr-field named '").append(field).append("' found in entity '").append(entity.getName()).append('\'').toString(), field);
                // Fields without a peer role are cmp fields and cannot be ranged over, whether
                // they are intermediate or last.
                if(owner.getPeerRole() == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("'").append(field).append("' in entity '").append(entity.getName()).append("' was a cmp-field, not a cmr-field").toString(), field);
                // The node is requested with the joinType passed in, which is 2 from parseFrom,
                // unlike the join type 1 used by select and where paths.
                joinNode = joinNode.getOrAddChild(owner, joinType);
                EntityBeanDescriptor peerEntity = (EntityBeanDescriptor)owner.getPeerRole().getRoleSource().getResolvedRoleSource();
                if(i < 0)
                {
                    // The duplicate check happens only on the last segment, after the intermediate
                    // join nodes have already been requested.
                    if(variables.containsKey(alias))
                        throw new EJBQueryParseException((new StringBuffer()).append("Source '").append(alias).append("' is already defined in this query").toString(), alias);
                    variables.put(alias, new PathVariable(alias, peerEntity, joinNode));
                    return;
                }
                // Intermediate segments get a temporary PathVariable named after the field. It is
                // never put in the variables map, so it cannot be referred to by name later.
                source = new PathVariable(field, peerEntity, joinNode);
                fieldPath = fieldPath.substring(i + 1);
            }
        }
        // A path without a dot must be an abstract schema name known to the package.
        EntityBeanDescriptor ejbJar = ejbPackage.findEntityBean(path.toString());
        if(ejbJar == null)
        {
            // The error lists every entity that has an abstract schema name, in package order, for
            // example "... 'Ordr' was found, existing schema names are: 'Order', 'Customer'". When
            // none exist, it says so instead, naming the package.
            StringBuffer sb = new StringBuffer((new StringBuffer()).append("No CMP Entity with the abstract-schema-name of '").append(path).append("' was found").toString());
            int count = 0;
            for(int j = 0; j < ejbPackage.getBeans().size(); j++)
                if(ejbPackage.getBeans().get(j) instanceof EntityBeanDescriptor)
                {
                    EntityBeanDescriptor bi = (EntityBeanDescriptor)ejbPackage.getBeans().get(j);
                    if(bi.getAbstractSchemaName() != null)
                    {
                        if(count == 0)
                            sb.append((new StringBuffer()).append(", existing schema names are: '").append(bi.getAbstractSchemaName()).append('\'').toString());
                        else
                            sb.append((new StringBuffer()).append(", '").append(bi.getAbstractSchemaName()).append('\'').toString());
                        count++;
                    }
                }

            if(count == 0)
                sb.append((new StringBuffer()).append(", there are no CMP 2.x entities at all in ejb-jar '").append(ejbPackage).append('\'').toString());
            throw new EJBQueryParseException(sb.toString(), alias);
        }
        if(variables.containsKey(alias))
            throw new EJBQueryParseException((new StringBuffer()).append("Variable '").append(alias).append("' is already defined in this expression").toString(), alias);
        else
            variables.put(alias, new PathVariable(alias, ejbJar, new JoinNode(this, generateAlias(alias.toString()), ejbJar, 3)));
    }

    /**
     * Parses the rest of the query as a single condition, then balances and simplifies it and lets
     * it visit its children with this parser before checking its type. The result must report type
     * 3; any other type is rejected with the boolean-result message. The stored tree replaces any
     * earlier where expression.
     */
    protected void parseWhere(QueryTokenizer tokenizer)
        throws EJBQueryParseException
    {
        QueryNode expr = parseCondition(tokenizer.nextToken(false), tokenizer).balance(this).simplify();
        expr.visitChildren(this);
        if(expr.getType() != 3)
        {
            throw new EJBQueryParseException("Where clause did not produce a boolean result", null);
        } else
        {
            whereExpression = expr;
            return;
        }
    }

    protected QueryNode parseCondition(CharString primToken, QueryTokenizer tokenizer)
        throws EJBQueryParseException
    {
        // Operators are folded strictly left to right onto left. Arithmetic and comparison take
        // one primary as the right operand, so "a + b * c" is read as (a + b) * c before balance
        // runs in parseWhere. Callers such as parseIn, parseBetween and the function cases set
        // reserved words before calling here and read their closing token themselves afterwards.
        QueryNode left = parsePrimary(primToken, tokenizer);
        do
        {
            // A null token ends the condition, and the tree built so far is returned.
            CharString next = tokenizer.nextToken(true);
            if(next == null)
                break;
            int type;
            // operators are recognised by their token length first
            switch(next.length())
            {
            case 1:
                if(next.contentEquals("+") || next.contentEquals("-") || next.contentEquals("/") || next.contentEquals("*") || next.contentEquals("%"))
                {
                    // The five arithmetic operators map to codes 1 to 5 in the order +, -, *, /,
                    // %. The InternalError branch cannot be reached, because the enclosing test
                    // admits only these five.
                    if(next.contentEquals("+"))
                        type = 1;
                    else
                    if(next.contentEquals("-"))
                        type = 2;
                    else
                    if(next.contentEquals("*"))
                        type = 3;
                    else
                    if(next.contentEquals("/"))
                        type = 4;
                    else
                    if(next.contentEquals("%"))
                        type = 5;
                    else
                        throw new InternalError((new StringBuffer()).append("Unknown type: ").append(next).toString());
                    QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                    // The node's text is one span over the shared character data, from the left
                    // operand's offset to the right operand's end. With left "a" at offset 10 and
                    // right "b" ending at 15, the span has length 5 and covers "a + b".
                    left = new ArithmeticExpression(new CharString(left.getText().data, left.getText().offset, right.getText().getEndOffset() - left.getText().offset), left, right, type);
                    continue;
                }
                if(next.contentEquals("=") || next.contentEquals("<") || next.contentEquals(">"))
                {
                    // The six comparison operators get codes 1 to 6 in the order <, <=, =, <>, >=,
                    // >, spread over this length-1 branch and the length-2 branch below.
                    if(next.contentEquals("="))
                        type = 3;
                    else
                    if(next.contentEquals("<"))
                        type = 1;
                    else
                        type = 6;
                    QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                    left = new ComparisonExpression(new CharString(left.getText().data, left.getText().offset, right.getText().getEndOffset() - left.getText().offset), left, right, type);
                    continue;
                }
                // A one-character token that is neither arithmetic nor comparison breaks out of
                // the switch to the unexpected-token error at the end of the loop.
                break;

            case 2:
                if(next.contentEquals("<>") || next.contentEquals("<=") || next.contentEquals(">="))
                {
                    if(next.contentEquals("<>"))
                        type = 4;
                    else
                    if(next.contentEquals("<="))
                        type = 2;
                    else
                        type = 5;
                    QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                    left = new ComparisonExpression(new CharString(left.getText().data, left.getText().offset, right.getText().getEndOffset() - left.getText().offset), left, right, type);
                    continue;
                }
                // The right operand of or is a full recursive condition, so "a or b and c" becomes
                // or(a, and(b, c)). The loop then continues, and the node's text is the first
                // token of the condition rather than a span.
                if(next.equalsIgnoreCase("or"))
                {
                    QueryNode right = parseCondition(tokenizer.nextToken(false), tokenizer);
                    left = new LogicalExpression(primToken, left, right, 2);
                    continue;
                }
                if(next.equalsIgnoreCase("in"))
                {
                    left = parseIn(next, tokenizer, left, false);
                    continue;
                }
                // Handles "is [not] empty", "is [not] null" and "is [not] member [of]"; the not
                // flag is passed on to whichever node is built.
                if(next.equalsIgnoreCase("is"))
                {
                    CharString nextValue = tokenizer.nextToken(false);
                    boolean not = false;
                    if(nextValue.equalsIgnoreCase("not"))
                    {
                        not = true;
                        nextValue = tokenizer.nextToken(false);
                    }
                    if(nextValue.equalsIgnoreCase("empty"))
                    {
                        left = new MemberNullTest(nextValue, left, not);
                        continue;
                    }
                    if(nextValue.equalsIgnoreCase("null"))
                    {
                        left = new IsNullExpression(nextValue, left, not);
                        continue;
                    }
                    if(nextValue.equalsIgnoreCase("member"))
                    {
                        // "of" is optional, and it is consumed only when the next token matches
                        // it.
                        if(tokenizer.peekMatch("of", true))
                            tokenizer.nextToken(false);
                        QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                        left = new MemberExpression(next, left, right, not);
                        continue;
                    } else
                    {
                        throw new EJBQueryParseException((new StringBuffer()).append("Expected 'empty', 'member' or 'null' to follow '").append(not ? "not" : "is").append("', not '").append(nextValue).append('\'').toString(), nextValue);
                    }
                }
                break;

            case 3:
                // and returns at once, so everything after it becomes its right operand: "a and b
                // or c" becomes and(a, or(b, c)) before balance runs in parseWhere.
                if(next.equalsIgnoreCase("and"))
                {
                    QueryNode right = parseCondition(tokenizer.nextToken(false), tokenizer);
                    return new LogicalExpression(primToken, left, right, 1);
                }
                // A not in operator position must be followed by in, like, member or between, and
                // each of these builds its node with the negation flag set.
                if(next.equalsIgnoreCase("not"))
                {
                    CharString nextValue = tokenizer.nextToken(false);
                    if(nextValue.equalsIgnoreCase("in"))
                    {
                        left = parseIn(nextValue, tokenizer, left, true);
                        continue;
                    }
                    if(nextValue.equalsIgnoreCase("like"))
                    {
                        left = parseLike(nextValue, tokenizer, left, true);
                        continue;
                    }
                    if(nextValue.equalsIgnoreCase("member"))
                    {
                        if(tokenizer.peekMatch("of", true))
                            tokenizer.nextToken(false);
                        QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                        // The member node takes the not token as its text, with negation set.
                        left = new MemberExpression(next, left, right, true);
                        continue;
                    }
                    if(nextValue.equalsIgnoreCase("between"))
                    {
                        left = parseBetween(nextValue, tokenizer, left, true);
                        continue;
                    } else
                    {
                        throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token following 'not', expected 'in', 'member', 'between' or 'like': '").append(nextValue).append('\'').toString(), nextValue);
                    }
                }
                break;

            case 4:
                if(next.equalsIgnoreCase("like"))
                {
                    left = parseLike(next, tokenizer, left, false);
                    continue;
                }
                break;

            case 6:
                if(next.equalsIgnoreCase("member"))
                {
                    if(tokenizer.peekMatch("of", true))
                        tokenizer.nextToken(false);
                    QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
                    left = new MemberExpression(next, left, right, false);
                    continue;
                }
                break;

            // between returns directly rather than continuing the loop, because parseBetween
            // parses the upper bound as a full condition that consumes the remaining tokens.
            case 7:
                if(next.equalsIgnoreCase("between"))
                    return parseBetween(next, tokenizer, left, false);
                break;
            }
            // Reached for any token that is not a known operator of its length, including an
            // identifier that follows a complete operand.
            throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token: '").append(next).append('\'').toString(), next);
        } while(true);
        return left;
    }

    private final QueryNode parseBetween(CharString betweenToken, QueryTokenizer tokenizer, QueryNode left, boolean includeNot)
        throws EJBQueryParseException
    {
        // The lower bound is parsed with only "and" reserved, so it stops before the and that
        // separates the bounds instead of reading it as a logical and.
        String oldReserved[] = tokenizer.getReservedWords();
        tokenizer.setReservedWords(new String[] {
            "and"
        });
        QueryNode from = parseCondition(tokenizer.nextToken(false), tokenizer);
        // The caller's reserved words are restored before the separating token is skipped, so the
        // upper bound is parsed under the caller's rules and takes the rest of the condition.
        tokenizer.setReservedWords(oldReserved);
        tokenizer.nextToken(false);
        QueryNode to = parseCondition(tokenizer.nextToken(false), tokenizer);
        return new BetweenExpression(betweenToken, left, from, to, includeNot);
    }

    private final QueryNode parseLike(CharString likeToken, QueryTokenizer tokenizer, QueryNode left, boolean includeNot)
        throws EJBQueryParseException
    {
        // The pattern is a single primary, such as a string literal or a ?n parameter. An escape
        // clause is read only when the next token matches escape; otherwise the node gets a null
        // escape.
        QueryNode right = parsePrimary(tokenizer.nextToken(false), tokenizer);
        if(tokenizer.peekMatch("escape", true))
        {
            tokenizer.nextToken(false);
            QueryNode escape = parsePrimary(tokenizer.nextToken(false), tokenizer);
            return new LikeExpression(likeToken, left, right, escape, includeNot);
        } else
        {
            return new LikeExpression(likeToken, left, right, null, includeNot);
        }
    }

    private final QueryNode parseIn(CharString inToken, QueryTokenizer tokenizer, QueryNode left, boolean includeNot)
        throws EJBQueryParseException
    {
        // The list must open with "(".
        CharString bracket = tokenizer.nextToken(false);
        if(!bracket.contentEquals("("))
            throw new EJBQueryParseException("Expected '(' to follow 'in'", bracket);
        String oldReserved[] = tokenizer.getReservedWords();
        tokenizer.setReservedWords(null);
        List childNodes;
        try
        {
            childNodes = new ArrayList();
            do
            {
                // Each element is parsed with "," and ")" reserved, and the reserved words are
                // then cleared so that the separator itself can be read. The loop ends when that
                // separator is ")": "x in ('a', 'b')" yields two elements.
                tokenizer.setReservedWords(new String[] {
                    ",", ")"
                });
                childNodes.add(parseCondition(tokenizer.nextToken(false), tokenizer));
                tokenizer.setReservedWords(null);
            } while(!tokenizer.nextToken(false).contentEquals(")"));
        }
        finally
        {
            // The finally block restores the caller's reserved words even when an element fails to
            // parse.
            tokenizer.setReservedWords(oldReserved);
        }
        return new InExpression(inToken, left, childNodes, includeNot);
    }

    protected QueryNode parsePrimary(CharString primToken, QueryTokenizer tokenizer)
        throws EJBQueryParseException
    {
        // Dispatches on the first character of the token. Numeric and boolean cases fall through
        // to the keyword, path and variable checks when they do not match.
        switch(primToken.charAt(0))
        {
        case 43: // '+'
        case 45: // '-'
        {
            // For "-5" with the sign at offset 20, the operand starts at 21 and is accepted; "- 5"
            // puts the operand at 22 and throws.
            CharString next = tokenizer.nextToken(false);
            // a unary sign must be directly attached to its operand
            if(next.getOffset() != primToken.getOffset() + 1)
                throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token: '").append(primToken).append('\'').toString(), primToken);
            QueryNode right = parsePrimary(next, tokenizer);
            // The operand must report type 1, as the numeric message says. A plus sign returns the
            // operand unchanged; a minus wraps it in a NegateExpression whose text is the
            // operand's text.
            if(right.getType() != 1)
                throw new EJBQueryParseException((new StringBuffer()).append("Expected numeric expression to follow unary token '").append(primToken).append('\'').toString(), right.getText());
            if(primToken.charAt(0) == '-')
                return new NegateExpression(right.getText(), right);
            else
                return right;
        }

        case 40: // '('
        {
            // ")" is reserved so the inner condition stops at the closing bracket.
            String oldReserved[] = tokenizer.setReservedWords(new String[] {
                ")"
            });
            QueryNode result;
            try
            {
                CharString next = tokenizer.nextToken(false);
                QueryNode child = parseCondition(next, tokenizer);
                result = new ParenExpression(primToken, child);
            }
            finally
            {
                // The finally block clears the reserved words and consumes the next token without
                // comparing it, then restores the caller's words. It does this even when the inner
                // parse threw.
                tokenizer.setReservedWords(null);
                tokenizer.nextToken(false);
                tokenizer.setReservedWords(oldReserved);
            }
            return result;
        }

        case 39: // '\''
        {
            // The outer quotes are stripped, and a value containing quotes has its doubled-quote
            // escapes collapsed, so the token 'it''s' yields the value it's.
            CharString literalValue = primToken.substring(1, primToken.length() - 1);
            if(literalValue.indexOf('\'') >= 0)
                literalValue = new CharString(StringUtils.replaceString(literalValue.toString(), "''", "'"));
            return new SqlStringLiteral(primToken, literalValue);
        }

        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
            // A token with a dot is parsed as a double, and one without as a long. "12" gives a
            // LongLiteral and "1.5" a DoubleLiteral. A value that does not parse, such as "1.2.3",
            // falls through to the checks below; there it reaches the path branch and fails as the
            // unknown variable "1".
            if(primToken.indexOf('.') >= 0)
                try
                {
                    double dblValue = Double.parseDouble(primToken.toString());
                    return new DoubleLiteral(primToken, dblValue);
                }
                catch(NumberFormatException e) { }
            else
                try
                {
                    long longValue = Long.parseLong(primToken.toString());
                    return new LongLiteral(primToken, longValue);
                }
                catch(NumberFormatException e) { }
            // fall through

        case 70: // 'F'
        case 84: // 'T'
        case 102: // 'f'
        case 116: // 't'
            // true and false are matched regardless of case. Other words beginning with these
            // letters fall through to the keyword checks.
            if(primToken.equalsIgnoreCase("false"))
                return new BooleanLiteral(primToken, false);
            if(primToken.equalsIgnoreCase("true"))
                return new BooleanLiteral(primToken, true);
            // fall through

        default:
            // length takes one argument, which must report type 2, as the string message says. The
            // ")" is reserved while the argument is parsed and is then required explicitly.
            if(primToken.equalsIgnoreCase("length"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ")"
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode child = parseCondition(next, tokenizer);
                    if(child.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", child.getText());
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ")");
                    result = new LengthFunction(primToken, child);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // abs takes one argument of any type.
            if(primToken.equalsIgnoreCase("abs"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ")"
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode child = parseCondition(next, tokenizer);
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ")");
                    result = new AbsFunction(primToken, child);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // sqrt takes one argument of any type, parsed with the same reserved-word pattern as
            // abs.
            if(primToken.equalsIgnoreCase("sqrt"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ")"
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode child = parseCondition(next, tokenizer);
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ")");
                    result = new SqrtExpression(primToken, child);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // locate takes two string arguments and an optional third. The reserved words change
            // per argument: "," for the first, "," and ")" for the second so it can end either
            // way, and ")" for the third.
            if(primToken.equalsIgnoreCase("locate"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ","
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode arg1 = parseCondition(next, tokenizer);
                    if(arg1.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", arg1.getText());
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] {
                        ",", ")"
                    });
                    QueryNode arg2 = parseCondition(tokenizer.nextToken(false), tokenizer);
                    if(arg2.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", arg2.getText());
                    tokenizer.setReservedWords(null);
                    next = tokenizer.nextToken(false);
                    QueryNode arg3 = null;
                    if(next.contentEquals(","))
                    {
                        tokenizer.setReservedWords(new String[] {
                            ")"
                        });
                        arg3 = parseCondition(tokenizer.nextToken(false), tokenizer);
                        tokenizer.setReservedWords(null);
                        expectNext(tokenizer, ")");
                    } else
                    if(!next.contentEquals(")"))
                        expectToken(next, new String[] {
                            ",", ")"
                        });
                    result = new LocateFunction(primToken, arg1, arg2, arg3);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // concat takes exactly two arguments, and both must report the string type.
            if(primToken.equalsIgnoreCase("concat"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ","
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode arg1 = parseCondition(next, tokenizer);
                    if(arg1.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", arg1.getText());
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] {
                        ",", ")"
                    });
                    QueryNode arg2 = parseCondition(tokenizer.nextToken(false), tokenizer);
                    if(arg2.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", arg2.getText());
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ")");
                    result = new OrExpression(primToken, arg1, arg2);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // substring takes three arguments separated by commas. Only the first is checked for
            // the string type.
            if(primToken.equalsIgnoreCase("substring"))
            {
                expectNext(tokenizer, "(");
                String oldReserved[] = tokenizer.setReservedWords(new String[] {
                    ","
                });
                QueryNode result;
                try
                {
                    CharString next = tokenizer.nextToken(false);
                    QueryNode arg1 = parseCondition(next, tokenizer);
                    if(arg1.getType() != 2)
                        throw new EJBQueryParseException("Expected a string expression", arg1.getText());
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] {
                        ","
                    });
                    QueryNode arg2 = parseCondition(tokenizer.nextToken(false), tokenizer);
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] {
                        ",", ")"
                    });
                    QueryNode arg3 = parseCondition(tokenizer.nextToken(false), tokenizer);
                    tokenizer.setReservedWords(null);
                    expectNext(tokenizer, ")");
                    result = new SubstringExpression(primToken, arg1, arg2, arg3);
                }
                finally
                {
                    tokenizer.setReservedWords(oldReserved);
                }
                return result;
            }
            // A dot after at least one character marks a path, so a token beginning with a dot is
            // not treated as one. Every segment except the last must be a relationship field and
            // adds a join node of type 1. For "o.customer.name", "customer" joins under o's node
            // and "name" is then looked up on the customer entity.
            if(primToken.indexOf('.') > 0)
            {
                CharString var = primToken.substring(0, primToken.indexOf('.'));
                PathVariable source = findVariable(var);
                if(source == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("Unknown variable: '").append(var).append('\'').toString(), var);
                JoinNode joinNode = source.getOwner();
                CharString columnPath = primToken.substring(primToken.indexOf('.') + 1);
                ContainerManagedField owner = null;
                while(columnPath.indexOf('.') >= 0)
                {
                    CharString field = columnPath.substring(0, columnPath.indexOf('.'));
                    columnPath = columnPath.substring(field.length() + 1);
                    owner = ((EntityBeanDescriptor)source.getValue()).findRelatedField(field.toString(), (EntityBeanDescriptor)source.getValue());
                    if(owner == null)
                        throw new EJBQueryParseException((new StringBuffer()).append("No cmr-field named '").append(field).append("' found in entity '").append(((EntityBeanDescriptor)source.getValue()).getName()).append('\'').toString(), field);
                    if(owner.getRelationshipRole() == null)
                        throw new EJBQueryParseException("cmp-fields can only be at the end of path expressions, only cmr-field can continue to a subexpression", field);
                    joinNode = joinNode.getOrAddChild(owner, 1);
                    // The next segment is looked up on the entity behind this relationship, via a
                    // temporary source that is not registered as a variable.
                    source = new PathVariable(field, owner.getPeerRole().getRoleSource().getResolvedRoleSource(), joinNode);
                }

                owner = ((EntityBeanDescriptor)source.getValue()).findRelatedField(columnPath.toString(), (EntityBeanDescriptor)source.getValue());
                if(owner == null)
                    throw new EJBQueryParseException((new StringBuffer()).append("No cmp-field named '").append(columnPath).append("' found in entity '").append(((EntityBeanDescriptor)source.getValue()).getName()).append('\'').toString(), columnPath);
                // The last segment may be any field. A single-valued relationship adds one more
                // join node, while a collection-valued one does not. The returned variable's value
                // is the field itself, not an entity.
                if(owner.getPeerRole() != null && !owner.getPeerRole().isMany())
                    joinNode = joinNode.getOrAddChild(owner, 1);
                return new PathVariableExpression(primToken, new PathVariable(columnPath, owner, joinNode));
            }
            // Parameters are numbered from 1 and converted to a zero-based index. With two
            // parameters, "?2" resolves to parameters[1] and "?3" fails with "only accepts 2
            // arguments (?1 to ?2)". "?0" and negative numbers are rejected, and a non-numeric
            // suffix throws the integer message.
            if(primToken.startsWith("?"))
            {
                CharString var = primToken.substring(1);
                try
                {
                    int argNum = Integer.parseInt(var.toString());
                    if(argNum == 0)
                        throw new EJBQueryParseException((new StringBuffer()).append("'").append(var).append("' is not a valid argument number, the first argument is numbered '1', not '0'").toString(), var);
                    if(argNum < 0)
                        throw new EJBQueryParseException((new StringBuffer()).append("'").append(var).append("' is not a valid argument number, must be positive and non-zero").toString(), var);
                    argNum--;
                    int paramCount = 0;
                    // With no parameter array set, the count is zero, so every ?n is rejected with
                    // the zero-argument message.
                    if(parameters != null)
                        paramCount = parameters.length;
                    if(argNum >= paramCount)
                        if(paramCount == 0)
                            throw new EJBQueryParseException((new StringBuffer()).append("'").append(var).append("' is not a valid argument number, the method does not accept any arguments (zero-argument signature)").toString(), var);
                        else
                            throw new EJBQueryParseException((new StringBuffer()).append("'").append(var).append("' is not a valid argument number, the method only accepts ").append(paramCount).append(" arguments (?1 to ?").append(paramCount).append(')').toString(), var);
                    ContainerManagedField param = parameters[argNum];
                    // The reference keeps the zero-based index together with the parameter's field
                    // descriptor.
                    return new ContainerManagedFieldRef(var, argNum, param);
                }
                catch(NumberFormatException exception)
                {
                    throw new EJBQueryParseException((new StringBuffer()).append("'").append(var).append("' is not a valid integer number").toString(), var);
                }
            }
            // A prefix not applies to a single primary. A node that supports negation is negated
            // in place and returned; any other node is wrapped.
            if(primToken.equalsIgnoreCase("not"))
            {
                CharString next = tokenizer.nextToken(false);
                QueryNode child = parsePrimary(next, tokenizer);
                if(child instanceof Negatable)
                {
                    ((Negatable)child).negate();
                    return child;
                } else
                {
                    return new NotExpression(primToken, child);
                }
            }
            // A bare name that is neither a keyword nor a literal must be a declared variable;
            // otherwise the switch exits to the unexpected-token error.
            PathVariable var = findVariable(primToken);
            if(var != null)
                return new PathVariableExpression(primToken, var);
            break;
        }
        throw new EJBQueryParseException((new StringBuffer()).append("Unexpected token: '").append(primToken).append('\'').toString(), primToken);
    }

    /**
     * Exact key lookup in the alias map; returns null for an undeclared name.
     */
    public PathVariable findVariable(CharString var)
    {
        return (PathVariable)variables.get(var);
    }

    /**
     * The values of a TreeMap, so iteration follows the sorted order of the aliases, not the order
     * in which they were declared.
     */
    public Collection getVariables()
    {
        return variables.values();
    }

    /**
     * Null when there was no where clause, or after optimize dropped a where clause that reduced
     * to the literal true.
     */
    public QueryNode getWhereExpression()
    {
        return whereExpression;
    }

    /**
     * The array reference is stored as given, and parsePrimary indexes into it for each ?n.
     */
    public void setParameters(ContainerManagedField parameters[])
    {
        this.parameters = parameters;
    }

    /**
     * The live list that addParameterIndex appends to, in call order.
     */
    public List getParameterIndexes()
    {
        return parameterIndexes;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    /**
     * Wraps the single expected token in an array and delegates, so it throws just as the array
     * form does.
     */
    public static void expectToken(CharString token, String expected)
        throws EJBQueryParseException
    {
        expectToken(token, new String[] {
            expected
        });
    }

    public static void expectToken(CharString token, String expected[])
        throws EJBQueryParseException
    {
        // Builds a message from the expected tokens and always throws. For token "x" and expected
        // {",", ")"}, the message is "Expected ',', ')', not 'x'".
        StringBuffer sb = new StringBuffer("Expected ");
        for(int i = 0; i < expected.length; i++)
        {
            if(i > 0)
                sb.append(", ");
            sb.append('\'');
            sb.append(expected[i]);
            sb.append('\'');
        }

        sb.append((new StringBuffer()).append(", not '").append(token).append('\'').toString());
        throw new EJBQueryParseException(sb.toString(), token);
    }

    public static void expectNext(QueryTokenizer tokenizer, String expected)
        throws EJBQueryParseException
    {
        // A missing token raises a NullPointerException rather than a parse exception; a mismatch
        // is reported through expectToken.
        CharString next = tokenizer.nextToken(false);
        if(next == null)
            throw new NullPointerException("next was null");
        if(!next.contentEquals(expected))
            expectToken(next, expected);
    }

    public String buildSql(ClassGenerationContext context)
        throws CompilationException
    {
        // Assembles "select <columns> from <sources> where <conditions>" from the state left by
        // parse, so it must not be called before parse completes.
        StringBuffer select = new StringBuffer();
        select.append("select ");
        boolean isExistsSubselect = false;
        JoinNode resultNode = resultSource.getOwner();
        if(isDistinct())
        {
            // The exists form is used only when the schema supports it, the result node is not
            // alone (it has a parent or a join child), and the result is an entity or a
            // relationship field. The adjacent node is then switched to an inner join.
            if(getSchema().isSupportsExists() && (resultNode.parent != null || resultNode.findJoinChild() != null) && (resultSource.getValue() instanceof EntityBeanDescriptor || ((ContainerManagedField)resultSource.getValue()).getPeerRole() != null))
            {
                if(resultNode.parent != null)
                    resultNode.parent.innerJoin = true;
                else
                    resultNode.findJoinChild().innerJoin = true;
                isExistsSubselect = true;
                resultNode.existsSubquery = true;
            }
            // Without the exists form, the keyword distinct is written only when duplicates can
            // arise from joins. A single root variable with only trivial children gets no distinct
            // keyword, even when the query asked for it.
            if(!isExistsSubselect && (resultNode.parent != null || variables.size() > 1 || resultNode.hasNonTrivialChild()))
                select.append("distinct ");
        }
        StringBuffer where = new StringBuffer();
        NameTable nameTable = new NameTable();
        JoinNode resultSourceLocal = getResultSource().getOwner();
        Object value = getResultSource().getValue();
        Object operand;
        // For a field result, the operand is the descriptor that owns the field; for an entity
        // result, the entity itself.
        if(value instanceof ContainerManagedField)
            operand = ((ContainerManagedField)value).getOwnerDescriptor();
        else
            operand = value;
        // An entity result writes the entity's managed-field columns under the result node's
        // alias, followed by each field supplied by the context when one is given. A field result
        // writes only that field's columns.
        if(value instanceof EntityBeanDescriptor)
        {
            ((EntityBeanDescriptor)operand).getManagedField().appendWhereOperand(select, nameTable, 0, true, resultSourceLocal.alias);
            if(context != null)
            {
                for(Iterator iterator = context.getFields().iterator(); iterator.hasNext();)
                {
                    ContainerManagedField field = (ContainerManagedField)iterator.next();
                    field.appendWhereOperand(select, nameTable, 0, true, resultSourceLocal.alias);
                }

            }
        } else
        {
            ((ContainerManagedField)value).appendWhereOperand(select, nameTable, 0, true, resultSourceLocal.alias);
        }
        select.append(" from ");
        // needComma starts true, and each appendBranch call returns the updated flag for the next
        // one.
        boolean needComma = true;
        PathVariable variables[] = (PathVariable[])getVariables().toArray(new PathVariable[getVariables().size()]);
        // In the exists form, the result node's branch is written first.
        if(resultNode.existsSubquery)
            resultNode.appendBranch(select, select, where, needComma);
        for(int i = 0; i < variables.length; i++)
        {
            PathVariable var = variables[i];
            boolean isReferredTo = false;
            // A variable's node is written here only if it is projected or mentioned by the
            // remaining where expression, and only if it carries no join conditions. Nodes that do
            // carry conditions are left to the join output.
            if(var.getOwner().projected || whereExpression != null && whereExpression.anyMatch(var.getOwner(), null))
                isReferredTo = true;
            boolean innerOnly = true;
            if(var.getOwner().conditions != null && !var.getOwner().conditions.isEmpty())
                innerOnly = false;
            if(innerOnly && isReferredTo)
                needComma = var.getOwner().appendBranch(select, select, where, needComma);
        }

        // The joins hanging from the result node are then written, with the final flag set to
        // true.
        resultNode.appendJoins(select, select, where, needComma, true);
        // When the join output has already put conditions into where, the where expression is
        // appended after " and ", and true is passed to appendTo.
        if(getWhereExpression() != null)
            if(where.length() != 0)
            {
                where.append(" and ");
                getWhereExpression().appendTo(this, where, true);
            } else
            {
                getWhereExpression().appendTo(this, where, false);
            }
        if(where.length() > 0)
            select.append((new StringBuffer()).append(" where ").append(where).toString());
        // Writes the closing parenthesis of the exists-subquery form.
        if(isExistsSubselect)
            select.append(")");
        return select.toString();
    }

    /**
     * The base is the lower-cased first letter of the field name, and "t" is used for a null field
     * or an empty name: a field named "Customer" with the counter at 5 gives "c5".
     */
    public String generateAlias(ContainerManagedField field)
    {
        if(field == null)
            return generateAlias((String)null);
        else
            return generateAlias(field.getName().length() <= 0 ? null : String.valueOf(Character.toLowerCase(field.getName().charAt(0))));
    }

    /**
     * One counter serves every alias of this parser, so aliases stay unique within a query even
     * when they share a base, for example "o1", "t2", "o3".
     */
    public String generateAlias(String base)
    {
        if(base == null)
            return (new StringBuffer()).append("t").append(aliasCounter++).toString();
        else
            return (new StringBuffer()).append(base).append(aliasCounter++).toString();
    }

    public int optimizeJoins()
    {
        // Each variable's root node is first linked on its own, which recurses into its children.
        PathVariable variables[] = (PathVariable[])this.variables.values().toArray(new PathVariable[this.variables.size()]);
        for(int i = 0; i < variables.length; i++)
            linkSources(variables[i].getOwner(), null);

        // Every node reachable from any variable is then collected, and each unordered pair is
        // linked once.
        Set nodes = new HashSet();
        for(int i = 0; i < variables.length; i++)
            variables[i].getOwner().collectNodes(nodes);

        JoinNode nodeList[] = (JoinNode[])nodes.toArray(new JoinNode[nodes.size()]);
        for(int i = 0; i < nodeList.length; i++)
        {
            for(int j = i + 1; j < nodeList.length; j++)
                linkSources(nodeList[i], nodeList[j]);

        }

        // The score is the sum of 3 minus each node's join type, so type-3 nodes add nothing.
        // Nodes with types 3, 2 and 1 score 0 + 1 + 2 = 3, and parse loops until this number stops
        // changing.
        int optimizationAmount = 0;
        for(int i = 0; i < nodeList.length; i++)
            optimizationAmount += 3 - nodeList[i].joinType;

        return optimizationAmount;
    }

    /**
     * Removes from a condition tree the parts that refer only to the nodes left and right, adding
     * them to conditions. It returns the remainder, or null when everything was moved. Parentheses
     * are unwrapped on the way down and are not kept in the result.
     */
    public QueryNode extractConditions(QueryNode condition, List conditions, JoinNode left, JoinNode right, boolean isSelfJoin)
    {
        if(condition instanceof ParenExpression)
            return extractConditions(condition.getChild(0), conditions, left, right, isSelfJoin);
        if(condition instanceof LogicalExpression)
        {
            LogicalExpression lExpr = (LogicalExpression)condition;
            // For an or, both sides are processed. When one side comes back null the other side is
            // returned, and otherwise the or node itself is returned.
            if(lExpr.isOr())
            {
                QueryNode newLeft = extractConditions(lExpr.left, conditions, left, right, isSelfJoin);
                QueryNode newRight = extractConditions(lExpr.right, conditions, left, right, isSelfJoin);
                if(newLeft == null)
                    return newRight;
                if(newRight == null)
                    return newLeft;
                else
                    return lExpr;
            }
            // Any other logical node is moved whole only when both of its sides match both nodes;
            // for a self join, both sides must also match in the strict form. Otherwise it is kept
            // whole and not split.
            if(lExpr.left.allMatch(left, right) && lExpr.right.allMatch(left, right) && (!isSelfJoin || lExpr.left.matches(left, right, true) && lExpr.right.matches(left, right, true)))
            {
                conditions.add(lExpr);
                return null;
            } else
            {
                return lExpr;
            }
        }
        // A leaf condition is moved by the same test as the sides of a logical node.
        if(condition.allMatch(left, right) && (!isSelfJoin || condition.matches(left, right, true)))
        {
            conditions.add(condition);
            return null;
        } else
        {
            return condition;
        }
    }

    public void optimize()
    {
        if(whereExpression != null)
        {
            // The where tree is rewritten first; the checks below run on the rewritten tree.
            whereExpression = whereExpression.rewrite(this);
            // loadClass is called with an array descriptor and false, so it returns the component
            // type, MemberExpression. The result is cached in a static field shared by all
            // instances.
            if(whereExpression.countInstances(memberExpressionArrayClass == null ? (memberExpressionArrayClass = loadClass("[Lcom.dorbevel.server.ejb.query.MemberExpression;", false)) : memberExpressionArrayClass) == 1)
            {
                List memberExpressions = new ArrayList();
                List pathVars = new ArrayList();
                whereExpression.collectInstances(memberExpressionArrayClass == null ? (memberExpressionArrayClass = loadClass("[Lcom.dorbevel.server.ejb.query.MemberExpression;", false)) : memberExpressionArrayClass, memberExpressions);
                whereExpression.collectInstances(pathVariableArrayClass == null ? (pathVariableArrayClass = loadClass("[Lcom.dorbevel.server.ejb.query.PathVariableExpression;", false)) : pathVariableArrayClass, pathVars);
                // With exactly one member test, and no path expressions besides its own two
                // operands, that test is switched to use a join.
                if(!memberExpressions.isEmpty())
                {
                    MemberExpression lExpr = (MemberExpression)memberExpressions.get(0);
                    if(!lExpr.isUseJoin())
                    {
                        pathVars.remove(lExpr.left);
                        pathVars.remove(lExpr.right);
                        if(pathVars.isEmpty())
                            lExpr.setUseJoin(true);
                    }
                }
            }
            // A where expression that has reduced to the literal true is dropped, and buildSql
            // then writes no where clause for it.
            if(whereExpression instanceof BooleanLiteral && ((BooleanLiteral)whereExpression).getBoxedValue())
                whereExpression = null;
        }
        PathVariable pvar;
        // The loop's update clause calls optimizeConditions on the node just fetched in the body,
        // so every variable's root node is processed once, in alias order.
        for(Iterator iterator = variables.values().iterator(); iterator.hasNext(); pvar.getOwner().optimizeConditions(this))
            pvar = (PathVariable)iterator.next();

    }

    public void linkSources(JoinNode left, JoinNode right)
    {
        // For a pair of nodes, the pair is ordered so that the root node without a parent is on
        // the right. Pairs where both nodes have parents, or where left already descends from
        // right, are skipped.
        if(right != null)
        {
            // keep the root node (without parent) on the right side
            if(right.parent != null)
            {
                if(left.parent != null)
                    return;
                JoinNode temp = right;
                right = left;
                left = temp;
            }
            if(left.parent != null && left.hasAncestor(right))
                return;
        }
        // Work is done for a single node that has a parent, or for a pair in which at least one
        // node is a root.
        if(left.parent != null || right != null && (left.parent == null || right.parent == null))
        {
            boolean hasWhereConditions = false;
            if(whereExpression != null)
                hasWhereConditions = whereExpression.matches(left, right);
            // Depth 3 is used when the where expression mentions the nodes, and depth 2 otherwise.
            int newDepth = 2 + (hasWhereConditions ? 1 : 0);
            // Linking happens only when the where expression mentions the nodes or when they are
            // parent and child.
            if(hasWhereConditions || left.parent == right || right != null && right.parent == left)
            {
                List conditions = new ArrayList();
                if(whereExpression != null && hasWhereConditions)
                    whereExpression = extractConditions(whereExpression, conditions, left, right, !hasWhereConditions);
                // If the remaining where expression still mentions the nodes, the extracted
                // conditions are and-ed back onto its front: [c1, c2] with remainder r becomes
                // and(and(c1, c2), r). They therefore stay in the where expression as well as
                // being attached below.
                if(hasWhereConditions && whereExpression != null && whereExpression.anyMatch(left, right) && conditions.size() > 0)
                {
                    QueryNode newRoot = (QueryNode)conditions.get(0);
                    for(int i = 1; i < conditions.size(); i++)
                        newRoot = new LogicalExpression(new CharString(""), newRoot, (QueryNode)conditions.get(i), 1);

                    whereExpression = new LogicalExpression(new CharString(""), newRoot, whereExpression, 1);
                }
                if(right != null)
                {
                    // The nodes are reordered so that right is the descendant. When the two are
                    // unrelated, the node with a parent moves to the left and the root to the
                    // right.
                    if(left.hasAncestor(right))
                    {
                        JoinNode temp = right;
                        right = left;
                        left = temp;
                    } else
                    if(!right.hasAncestor(left) && right.parent != null && left.parent == null)
                    {
                        JoinNode temp = right;
                        right = left;
                        left = temp;
                    }
                    right.raiseDepth(newDepth);
                    // A root right that left does not already reach is attached under left only
                    // when conditions were extracted. In that case projection is carried up to
                    // left and the conditions are stored on right. Otherwise left's depth is
                    // raised and the conditions are stored on left.
                    if(right.parent == null && !left.reachesUpTo(right))
                    {
                        if(!conditions.isEmpty())
                        {
                            left.addChild(right);
                            if(right.projected)
                                left.setProjected(true);
                            right.addConditions(conditions);
                        }
                    } else
                    {
                        left.raiseDepth(newDepth);
                        left.addConditions(conditions);
                    }
                } else
                {
                    left.raiseDepth(newDepth);
                    left.addConditions(conditions);
                }
            }
        }
        // Only the single-node form recurses, into each child that has a parent, which is how the
        // per-variable calls in optimizeJoins reach every descendant.
        if(left.getChildren() != null && !left.getChildren().isEmpty())
        {
            if(right == null)
            {
                Iterator iterator = left.getChildren().values().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    JoinNode newJoin = (JoinNode)iterator.next();
                    if(newJoin.parent != null)
                        linkSources(newJoin, right);
                } while(true);
            }
            return;
        } else
        {
            return;
        }
    }

    public void addParameterIndex(int i)
    {
        // Indexes are appended in call order, and duplicates are kept.
        parameterIndexes.add(new Integer(i));
    }

    /**
     * The constructor accepts a null schema; buildSql queries it only when the query is distinct.
     */
    public DatabaseSchema getSchema()
    {
        return schema;
    }

    static Class loadClass(String className, boolean array)
    {
        try
        {
            // With array false, the component type of an array descriptor is returned, so "[Lx;"
            // yields the class x. A missing class surfaces as NoClassDefFoundError carrying the
            // original message.
            Class theClass = Class.forName(className);
            if(!array)
                theClass = theClass.getComponentType();
            return theClass;
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    private final void initialize()
    {
        distinct = false;
        // A sorted map, so every loop over the variables, and getVariables, follows alias order
        // rather than declaration order.
        variables = new TreeMap();
        parameterIndexes = new ArrayList();
        aliases = new HashMap();
        // The counter starts at 1, so the first generated alias ends in 1.
        aliasCounter = 1;
    }

    public EjbQlParser(EJBPackage ejbPackage, DatabaseSchema schema)
    {
        initialize();
        // A null package is rejected because declareSource looks up schema names in it; the schema
        // is stored as given.
        if(ejbPackage == null)
        {
            throw new NullPointerException("ejbPackage was null");
        } else
        {
            this.ejbPackage = ejbPackage;
            this.schema = schema;
            return;
        }
    }

    private boolean distinct;
    /**
     * Raw select target text, either a bare name or a dotted path; it is resolved at the end of
     * parse.
     */
    private CharString selectVariable;
    /**
     * Maps the CharString alias of each declared variable to its PathVariable, whose owner is the
     * variable's join node.
     */
    private SortedMap variables;
    /**
     * Condition tree from the where clause; parts of it are moved onto join nodes by linkSources
     * and optimize.
     */
    private QueryNode whereExpression;
    private EJBPackage ejbPackage;
    private ContainerManagedField parameters[];
    private List parameterIndexes;
    /**
     * The variable or path the query selects; buildSql reads both its value and its node.
     */
    private PathVariable resultSource;
    private Map aliases;
    private String query;
    private DatabaseSchema schema;
    /**
     * Suffix for generated aliases, incremented on every call so names do not repeat within one
     * parser.
     */
    private int aliasCounter;
    /**
     * Lazily filled class caches shared by all instances.
     */
    static Class memberExpressionArrayClass;
    static Class pathVariableArrayClass;
}
