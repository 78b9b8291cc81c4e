/*
 * Parses an EJB QL query into named path variables, each rooted at a JoinNode tree, plus a result
 * variable and a boolean where-clause tree, then renders that state as an SQL select. parseQuery
 * reads the first keyword and hands one shared QueryTokenizer to the select, from and where clause
 * parsers, which call one another in clause order. parseExpression and parsePrimary build the
 * expression nodes, saving and restoring the tokenizer's reserved-word list around nested
 * constructs. Path expressions and collection members in the from clause add child join nodes
 * under a variable's root node. After parsing, computeJoinCost, mergeJoin and extractConditions
 * move where conditions onto join nodes and raise join types, simplifyWhere rewrites the rest, and
 * toSqlString reads the resulting tree, variables and where clause.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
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
 * Use follows one order: construct with the descriptor, call setParameters when the query uses ?n
 * arguments, call parseQuery once, then read the results or call toSqlString. State accumulates
 * across these calls, so a second parseQuery on the same object adds to the variables already
 * defined and fails on any reused name.
 */
public class EjbQueryParser {
    /**
     * Set only by a 'distinct' after 'select'; toSqlString uses it to choose between an exists
     * form, a 'distinct ' keyword or neither.
     */
    private boolean distinct = false;
    /**
     * Raw text after select, either the argument of object(...) or a dotted path; parseQuery
     * splits it at dots to find the result variable, and it stays null when the query had no
     * select clause.
     */
    private CharString selectPath;
    /**
     * Identification variables by name, each a PathVariable whose parent is its root JoinNode.
     * Being a TreeMap, iteration in computeJoinCost, simplifyWhere and toSqlString follows key
     * order, and addFromVariable refuses a name already present.
     */
    private SortedMap variables = new TreeMap();
    /**
     * Boolean expression tree of the where clause; null when there is none or once simplifyWhere
     * reduces it to literal true. mergeJoin and extractConditions replace it as conditions move
     * onto join nodes.
     */
    private SplayNode whereClause;
    private EjbJarDescriptor ejbJar;
    /**
     * Declared types of the method's arguments, indexed from zero; parsePrimary maps '?n' to entry
     * n-1 and treats a null array as zero arguments.
     */
    private CmpField[] parameters;
    /**
     * Integer entries appended by addOrderIndex; this class only stores and returns them.
     */
    private java.util.List orderIndexes = new ArrayList();
    /**
     * Set by parseQuery: either the variable named in the select or a new PathVariable for the
     * navigated path, whose parent is the selected join node; toSqlString derives the selected
     * columns and the from root from it.
     */
    private PathVariable resultVariable;
    private Map attributes = new HashMap();
    private String queryString;
    private DatabaseSchema context;
    /**
     * Shared suffix for every alias this parser hands out; it starts at 1 and grows by one per
     * call, so aliases differ within one parser even when prefixes repeat.
     */
    private int aliasCounter = 1;
    /**
     * Lazily filled caches of the Class objects passed to countInstances and collectInstances in
     * simplifyWhere; loadClass fills each on first use.
     */
    private static Class memberExpressionClass;
    private static Class pathVariableExpressionClass;

    /**
     * Builds an alias from the prefix, or 't' when it is null, and the current counter, then
     * increments the counter. On a fresh parser newAlias("o") gives "o1" and a following
     * newAlias((String) null) gives "t2".
     */
    public String newAlias(final String prefix) {
        if (prefix == null) {
            return "t" + this.aliasCounter++;
        }

        return prefix + this.aliasCounter++;
    }

    /**
     * Parses the parenthesised list after 'in' or 'not in' into an InExpression over node. Each
     * element is a full expression; after it the next token is read with no reserved words, and
     * any token other than ')' is taken as the separator before the next element, so 'x in (1, 2)'
     * yields two arguments.
     */
    private SplayNode parseInList(final CharString token,
            final QueryTokenizer next, final SplayNode node,
            final boolean negated) throws EJBQueryParseException {
        CharString tk = next.nextToken(false);

        if (!tk.equalsString("(")) {
            throw new EJBQueryParseException(
                    "Expected \'(\' to follow \'in\'", tk);
        } else {
            // The caller's reserved words are saved here and put back in the finally block, so an
            // exception from a list element still leaves the tokenizer as the enclosing expression
            // expects.
            final String[] prevReserved = next.getReservedWords();
            next.setReservedWords(null);

            try {
                final java.util.List argumentList = new ArrayList();

                while (true) {
                    // ',' and ')' are reserved only while an element is parsed, marking where the
                    // inner parseExpression ends; they are cleared again before the delimiter
                    // itself is read as an ordinary token.
                    next.setReservedWords(new String[] { ",", ")" });
                    tk = next.nextToken(false);
                    argumentList.add(this.parseExpression(tk, next));
                    next.setReservedWords(null);
                    tk = next.nextToken(false);

                    if (tk.equalsString(")")) {
                        final InExpression inExp = new InExpression(token,
                                node, argumentList, negated);

                        return inExp;
                    }
                }
            } finally {
                next.setReservedWords(prevReserved);
            }
        }
    }

    public DatabaseSchema getContext() {
        return this.context;
    }

    /**
     * Must be called before parseQuery when the query uses ?n arguments; with no array set, any
     * '?n' is rejected as a zero-argument signature.
     */
    public void setParameters(final CmpField[] field) {
        this.parameters = field;
    }

    /**
     * Entry point. The query may begin with select, from or where, but one without a select clause
     * names no result and is refused. After parsing, the select path is resolved to a join node,
     * and the join tree and where clause are simplified.
     */
    public void parseQuery(final String to) throws EJBQueryParseException {
        this.queryString = to;

        // Only the exact empty string is refused here; any other text, whitespace included, goes
        // to the tokenizer.
        if (to.equals("")) {
            throw new EJBQueryParseException(
                    "Query was empty, needs a select clause", new CharString(
                            to));
        } else {
            // This one tokenizer over the whole query is passed through every clause parser below,
            // each consuming tokens in order.
            final QueryTokenizer tokenizer = new QueryTokenizer(
                    to.toCharArray(), 0, to.toCharArray().length);
            final CharString token = tokenizer.nextToken(false);

            // The first keyword is matched case-insensitively; each branch returns with the
            // tokenizer past the last clause it parsed.
            if (token.equalsIgnoreCase("select")) {
                this.parseSelectClause(tokenizer);
            } else if (token.equalsIgnoreCase("from")) {
                this.parseFromClause(tokenizer);
            } else {
                if (!token.equalsIgnoreCase("where")) {
                    throw new EJBQueryParseException("Expected \'select\', "
                            + "\'from\' or \'where\', not \'" + token + "\'",
                            token);
                }

                this.parseWhereClause(tokenizer);
            }

            if (this.selectPath == null) {
                throw new EJBQueryParseException(
                        "Query needs a select clause", token);
            }

            // The select path is split at its first dot: the part before names a from-clause
            // variable, the part after is navigated segment by segment. With no dot,
            // substring(firstDot + 1) is substring(0), the whole path, but that value is only used
            // in the dotted branch.
            final int firstDot = this.selectPath.indexOf('.');
            CharString var = firstDot >= 0 ? this.selectPath.substring(0,
                    this.selectPath.indexOf('.')) : this.selectPath;
            PathVariable pv = (PathVariable) this.variables.get(var);

            if (pv == null) {
                throw new EJBQueryParseException("No variable named \'" + var
                        + "\' defined", var);
            } else {
                // The variable's root join node is marked required before any navigation, so it is
                // kept even when the select reaches only a child node.
                JoinNode root = pv.getParent();
                CharString nextElement = this.selectPath
                        .substring(firstDot + 1);
                root.setRequired(true);

                if (firstDot >= 0) {
                    AbstractDescribable selectType = null;

                    // Walks the remaining path one segment per pass; 'o.customer.name' gives
                    // 'customer' then 'name'. A cmr-field segment moves root down to a child join
                    // node created with join type 1 and marks it required; a cmp-field segment
                    // leaves root where it is and becomes the selected type.
                    while (true) {
                        int dot = nextElement.indexOf('.');
                        CharString root2;

                        if (dot < 0) {
                            root2 = nextElement;
                        } else {
                            root2 = nextElement.substring(0, dot);
                            nextElement = nextElement.substring(dot + 1);
                        }

                        EntityDescriptor2 parent = null;

                        if (!(pv.getValue() instanceof EntityDescriptor2)) {
                            throw new EJBQueryParseException("Variable \'"
                                    + root2
                                    + "\' is a cmr-field, not an entity", root2);
                        }

                        // The entity searched is the target of the cmr-field the current node was
                        // joined through, or the node's own entity when it is a root, so each
                        // segment is looked up in the entity reached by the segment before it.
                        parent = root.member != null ? (EntityDescriptor2) root.member
                                .getPeerRole().getRelationship()
                                .getRelatedEntity()
                                : root.entity;

                        final CmpField elementField = parent.findCmpField(root2
                                .toString(), parent);

                        if (elementField == null) {
                            throw new EJBQueryParseException(
                                    "No cmr-field named \'" + root2
                                            + "\' found in entity \'"
                                            + parent.getName() + "\'", root2);
                        }

                        if (elementField.getPeerRole() == null) {
                            selectType = elementField;
                        } else {
                            root = root.findOrCreateChild(elementField, 1);
                            root.setRequired(true);
                            selectType = (EntityDescriptor2) elementField
                                    .getPeerRole().getRelationship()
                                    .getRelatedEntity();
                        }

                        if (dot < 0) {
                            break;
                        }

                        // Reached only when more segments follow: a cmp-field must be the last
                        // segment because there is no entity to continue from.
                        if (elementField.getPeerRole() == null) {
                            throw new EJBQueryParseException(
                                    "Cannot navigate past a cmp-field \'"
                                            + elementField.getName()
                                            + "\', can only navigate past "
                                            + "one to one cmr-fields: \'"
                                            + nextElement + "\'", nextElement);
                        }
                    }

                    // The selected node is the last join node reached, which for a path ending in
                    // a cmp-field is the node of the entity owning that field.
                    root.selected = true;
                    this.resultVariable = new PathVariable(this.selectPath,
                            selectType, root);
                } else {
                    // A bare variable, as in 'select object(o)', selects that variable's root node
                    // and reuses its PathVariable as the result.
                    pv.getParent().setSelected(true);
                    this.resultVariable = pv;
                }

                // simplifyWhere is repeated while the join cost is positive and still changing,
                // and the loop stops as soon as one pass leaves the cost equal, so it ends even
                // when the cost never reaches zero. computeJoinCost itself runs mergeJoin, so each
                // pass both moves conditions and rewrites the where clause.
                int jc = this.computeJoinCost();

                while (jc != 0) {
                    this.simplifyWhere();
                    final int oldJc = jc;
                    jc = this.computeJoinCost();

                    if (jc == oldJc) {
                        break;
                    }
                }

                // After the loop the result's join node is raised to join type 3, and
                // simplifyWhere runs once more after that change.
                this.resultVariable.getParent().raiseJoinType(3, true);
                this.simplifyWhere();
            }
        }
    }

    /**
     * Defines the from-clause variable name. A path without a dot is an abstract schema name and
     * gets a new root JoinNode with its own alias and join type 3; a dotted path such as
     * 'o.lineItems' navigates cmr-fields from an existing variable, creating child join nodes with
     * the given joinType, and the variable is bound to the last node and the entity it reaches.
     */
    protected void addFromVariable(final CharString path,
            final CharString name, final int joinType)
            throws EJBQueryParseException {
        if (path.indexOf('.') >= 0) {
            final CharString myVarName = path.substring(0, path.indexOf('.'));
            PathVariable root = this.findVariable(myVarName);

            if (root == null) {
                throw new EJBQueryParseException("No variable named \'"
                        + myVarName + "\' defined", myVarName);
            }

            JoinNode currentPath = root.getParent();
            CharString nextElement = path.substring(path.indexOf('.') + 1);

            EntityDescriptor2 currentEntity = null;

            while (true) {
                int dot = nextElement.indexOf('.');
                CharString nextSegment;

                if (dot < 0) {
                    nextSegment = nextElement;
                } else {
                    nextSegment = nextElement.substring(0, dot);
                    nextElement = nextElement.substring(dot + 1);
                }

                // root is replaced on each pass by a PathVariable for the entity just reached, so
                // every segment after the first is resolved against the previous segment's related
                // entity.
                if (!(root.getValue() instanceof EntityDescriptor2)) {
                    throw new EJBQueryParseException("Variable \'" + myVarName
                            + "\' is a cmr-field, not an entity", myVarName);
                }

                EntityDescriptor2 ce = (EntityDescriptor2) root.getValue();
                final CmpField cmrField = ce.findCmpField(nextSegment
                        .toString(), ce);

                if (cmrField == null) {
                    throw new EJBQueryParseException(
                            "No cmr-field named \'"
                                    + nextSegment
                                    + "\' found in entity \'"
                                    + ce.getName()
                                    + "\'"
                            , nextSegment);
                }

                // Every segment here must be a cmr-field, since the new variable has to range over
                // entities; a cmp-field anywhere in the path is refused.
                if (cmrField.getPeerRole() == null) {
                    throw new EJBQueryParseException(
                            "\'"
                                    + nextSegment
                                    + "\' in entity \'"
                                    + ce.getName()
                                    + "\' was a cmp-field, not a cmr-field",
                            nextSegment);
                }

                // currentEntity ends as the entity reached by the last segment and currentPath as
                // its join node; both are bound to the new variable below.
                currentPath = currentPath.findOrCreateChild(cmrField, joinType);
                currentEntity = (EntityDescriptor2) cmrField.getPeerRole()
                        .getRelationship().getRelatedEntity();

                if (dot < 0) {
                    break;
                }

                root = new PathVariable(nextSegment, currentEntity,
                        currentPath);
            }

            // The name is checked only after the path has been walked, so the join nodes for the
            // path already exist when a duplicate name is reported.
            if (this.variables.containsKey(name)) {
                throw new EJBQueryParseException(
                        "Source \'"
                                + name
                                + "\' is already defined in this query", name);
            }

            this.variables.put(name, new PathVariable(
                    name, currentEntity, currentPath));
        } else {
            // A plain name is looked up by abstract schema name in the ejb-jar; on failure the
            // message lists every entity bean that has a schema name.
            final EntityDescriptor2 rm1 = this.ejbJar
                    .findEntityByName(path.toString());

            if (rm1 == null) {
                StringBuffer sb = new StringBuffer("No CMP Entity with the "
                        + "abstract-schema-name of '" + path + "' was found");
                // validNameCount decides the separator: the first name found is introduced by
                // 'existing schema names are:' and later ones by a comma, so with schema names
                // 'Order' and 'Customer' the message ends ", existing schema names are: 'Order',
                // 'Customer'".
                int validNameCount = 0;

                for (int i = 0; i < this.ejbJar.getBeans().size(); i++) {
                    if (this.ejbJar.getBeans().get(i) instanceof EntityDescriptor2) {
                        EntityDescriptor2 ed = (EntityDescriptor2) this.ejbJar
                                .getBeans().get(i);

                        if (ed.getAbstractSchemaName() != null) {
                            if (validNameCount == 0) {
                                sb
                                        .append(", existing schema names "
                                                + "are: \'"
                                                + ed.getAbstractSchemaName()
                                                + "\'");
                            } else {
                                sb.append(", \'" + ed.getAbstractSchemaName()
                                        + "\'");
                            }

                            validNameCount++;
                        }
                    }
                }

                // When no bean had a schema name the message says so instead, naming the ejb-jar
                // through its toString.
                if (validNameCount == 0) {
                    sb
                            .append(", there are no CMP 2.x entities"
                                    + " at all in ejb-jar \'" + this.ejbJar
                                    + "\'");
                }

                throw new EJBQueryParseException(sb.toString(), name);
            } else if (this.variables.containsKey(name)) {
                throw new EJBQueryParseException("Variable " + "\'" + name
                        + "\' is already defined in this expression", name);
            } else {
                // The root node gets an alias from newAlias with the variable name as prefix, so
                // 'from Order o' on a fresh parser gives alias 'o1'.
                this.variables.put(name, new PathVariable(name, rm1, new JoinNode(this, this
                        .newAlias(name.toString()), rm1,
                        3)));
            }
        }
    }

    /**
     * Parses a left operand with parsePrimary, then loops over binary and postfix operators,
     * folding each into a new lhs, until nextToken(true) returns null. Arithmetic, comparison,
     * 'or', 'in', 'is', 'not ...', 'like' and 'member' continue the loop; 'and' and 'between'
     * return at once, and any other token raises 'Unexpected token'. Operators fold strictly left
     * to right, so 'a + b < c' builds the comparison over (a + b) and c.
     */
    protected SplayNode parseExpression(final CharString token,
            final QueryTokenizer tokenizer) throws EJBQueryParseException {
        SplayNode lhs = this.parsePrimary(token, tokenizer);
        CharString next;

        while (true) {
            final CharString op = tokenizer.nextToken(true);

            if (op == null) {
                return lhs;
            }

            // operators are told apart by their length first
            final int opType = op.length();
            SplayNode rhs;
            int type;

            // Arithmetic operators map to type codes '+' 1, '-' 2, '*' 3, '/' 4 and '%' 5, and the
            // right operand is a single primary.
            if (opType == 1) {
                if ((op.equalsString("+")) || (op.equalsString("-"))
                        || (op.equalsString("/"))
                        || (op.equalsString("*"))
                        || (op.equalsString("%"))) {
                    if (op.equalsString("+")) {
                        type = 1;
                    } else if (op.equalsString("-")) {
                        type = 2;
                    } else if (op.equalsString("*")) {
                        type = 3;
                    } else if (op.equalsString("/")) {
                        type = 4;
                    } else if (op.equalsString("%")) {
                        type = 5;
                    } else {
                        throw new InternalError("Unknown type: " + op);
                    }

                    final CharString nextToken = tokenizer.nextToken(false);
                    rhs = this.parsePrimary(nextToken, tokenizer);
                    // The new node's text spans from the start of the left operand's text to the
                    // end of the right operand's within the same character array, so it covers the
                    // whole of 'a + b' rather than just '+'.
                    lhs = new ArithmeticExpression2(new CharString(lhs
                            .getText().data, lhs.getText().offset, rhs.getText()
                            .getEnd()
                            - lhs.getText().offset), lhs, rhs, type);
                    continue;
                } else if ((op.equalsString("="))
                        || (op.equalsString("<"))
                        || (op.equalsString(">"))) {
                    // Comparison codes are '<' 1, '<=' 2, '=' 3, '<>' 4, '>=' 5 and '>' 6; the
                    // single- and two-character groups are split only because operators are first
                    // told apart by length.
                    if (op.equalsString("=")) {
                        type = 3;
                    } else if (op.equalsString("<")) {
                        type = 1;
                    } else {
                        type = 6;
                    }

                    next = tokenizer.nextToken(false);
                    rhs = this.parsePrimary(next, tokenizer);
                    lhs = new ComparisonExpression(new CharString(lhs.getText().data, lhs.getText().offset, rhs.getText()
                            .getEnd()
                            - lhs.getText().offset), lhs, rhs, type);
                    continue;
                }
            } else if (opType == 2) {
                if ((op.equalsString("<>")) || (op.equalsString("<="))
                        || (op.equalsString(">="))) {
                    if (op.equalsString("<>")) {
                        type = 4;
                    } else if (op.equalsString("<=")) {
                        type = 2;
                    } else {
                        type = 5;
                    }

                    next = tokenizer.nextToken(false);
                    rhs = this.parsePrimary(next, tokenizer);
                    lhs = new ComparisonExpression(new CharString(lhs.getText().data, lhs.getText().offset, rhs.getText()
                            .getEnd()
                            - lhs.getText().offset), lhs, rhs, type);
                    continue;
                } else if (op.equalsIgnoreCase("or")) {
                    // The right operand of 'or' is parsed by a recursive parseExpression and takes
                    // in everything up to where that call stops; the node's text is the token this
                    // call began with.
                    next = tokenizer.nextToken(false);
                    rhs = this.parseExpression(next, tokenizer);
                    lhs = new LogicalExpression(token, lhs, rhs, 2);
                    continue;
                } else if (op.equalsIgnoreCase("in")) {
                    lhs = this.parseInList(op, tokenizer, lhs, false);
                    continue;
                } else if (op.equalsIgnoreCase("is")) {
                    next = tokenizer.nextToken(false);
                    boolean isNot = false;

                    if (next.equalsIgnoreCase("not")) {
                        isNot = true;
                        next = tokenizer.nextToken(false);
                    }

                    if (next.equalsIgnoreCase("empty")) {
                        lhs = new CollectionExistsExpression(next, lhs, isNot);
                        continue;
                    } else if (next.equalsIgnoreCase("null")) {
                        lhs = new NullComparisonExpression(next, lhs, isNot);
                        continue;
                    } else if (next.equalsIgnoreCase("member")) {
                        // peekMatch tests the next token without using it, so 'member of x' and
                        // 'member x' both reach the operand; only on a match is 'of' consumed.
                        if (tokenizer.peekMatch("of", true)) {
                            tokenizer.nextToken(false);
                        }

                        next = tokenizer.nextToken(false);
                        rhs = this.parsePrimary(next, tokenizer);
                        lhs = new MemberExpression(op, lhs, rhs, isNot);
                        continue;
                    } else {
                        throw new EJBQueryParseException(
                                "Expected \'empty\', \'member\' or \'null\'"
                                        + " to follow \'" + (isNot ? "not"
                                        : "is") + "\', not \'" + next + "\'",
                                next);
                    }
                }
            } else if (opType == 3) {
                // 'and' also parses its right side recursively but returns immediately, so the
                // node built here becomes the result of this call.
                if (op.equalsIgnoreCase("and")) {
                    next = tokenizer.nextToken(false);
                    rhs = this.parseExpression(next, tokenizer);
                    lhs = new LogicalExpression(token, lhs, rhs, 1);

                    return lhs;
                } else if (op.equalsIgnoreCase("not")) {
                    next = tokenizer.nextToken(false);

                    if (next.equalsIgnoreCase("in")) {
                        lhs = this.parseInList(next, tokenizer, lhs, true);
                        continue;
                    } else if (next.equalsIgnoreCase("like")) {
                        lhs = this.parseLike(next, tokenizer, lhs, true);
                        continue;
                    } else if (next.equalsIgnoreCase("member")) {
                        if (tokenizer.peekMatch("of", true)) {
                            tokenizer.nextToken(false);
                        }

                        next = tokenizer.nextToken(false);
                        rhs = this.parsePrimary(next, tokenizer);
                        lhs = new MemberExpression(op, lhs, rhs, true);
                        continue;
                    } else if (next.equalsIgnoreCase("between")) {
                        lhs = this.parseBetween(next, tokenizer, lhs, true);
                        continue;
                    } else {
                        throw new EJBQueryParseException(
                                "Unexpected token following \'not\', "
                                        + "expected \'in\', \'member\', \'between\' or \'like\': \'"
                                        + next + "\'", next);
                    }
                } // "not"
            } else if (opType == 4) {
                if (op.equalsIgnoreCase("like")) {
                    lhs = this.parseLike(op, tokenizer, lhs, false);
                    continue;
                } // "like"
            } else if (opType == 6) {
                if (op.equalsIgnoreCase("member")) {
                    if (tokenizer.peekMatch("of", true)) {
                        tokenizer.nextToken(false);
                    }

                    next = tokenizer.nextToken(false);
                    rhs = this.parsePrimary(next, tokenizer);
                    lhs = new MemberExpression(op, lhs, rhs, false);
                    continue;
                } // "member"
            } else if (opType == 7) {
                // 'between' returns the parseBetween result directly rather than continuing,
                // unlike 'not between'.
                if (op.equalsIgnoreCase("between")) {
                    return this.parseBetween(op, tokenizer, lhs, false);
                } // "between"
            }

            // Reached by any token whose length matches a group but none of its words, and by
            // lengths 5 and above 7, for example 'order' or a stray ')'.
            throw new EJBQueryParseException("Unexpected token: \'" + op + "\'",
                    op);
        }
    }

    /**
     * Single-token form of the method below.
     */
    public static void throwExpected(final CharString next, final String token)
            throws EJBQueryParseException {
        EjbQueryParser.throwExpected(next, new String[] { token });
    }

    /**
     * Always throws. Lists the expected tokens quoted and comma separated, then the one found: for
     * ',' and ')' with 'x' found the message is "Expected ',', ')', not 'x'".
     */
    public static void throwExpected(final CharString next,
            final String[] expected) throws EJBQueryParseException {
        final StringBuffer sb = new StringBuffer("Expected ");

        for (int i = 0; i < expected.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }

            sb.append('\'');
            sb.append(expected[i]);
            sb.append('\'');
        }

        sb.append(", not \'" + next + "\'");
        throw new EJBQueryParseException(sb.toString(), next);
    }

    /**
     * Parses one operand: a unary sign, a parenthesised expression, a string or number literal,
     * true/false, a built-in function, a dotted path, a ?n parameter, a prefix 'not' or a bare
     * variable name, tried in that order. The token must be non-empty since its first character is
     * read at once. A number that fails to parse does not raise here but falls through to the
     * later checks.
     */
    protected SplayNode parsePrimary(final CharString next,
            final QueryTokenizer tokenizer) throws EJBQueryParseException {
        final char firstChar = next.charAt(0);

        // 43 and 45 are the char codes of '+' and '-'. The operand must start at the very next
        // position, so '-5' is accepted while '- 5' raises 'Unexpected token'; '+' returns the
        // operand unchanged and '-' wraps it in NegatedExpression.
        if (firstChar == 43 || firstChar == 45) {
            final CharString n = tokenizer.nextToken(false);

            if (n.getPosition() != next.getPosition() + 1) {
                throw new EJBQueryParseException("Unexpected token: \'" + next
                        + "\'", next);
            } else {
                final SplayNode expr = this.parsePrimary(n, tokenizer);

                // The operand must have type 1, which the error text calls numeric.
                if (expr.getType() != 1) {
                    throw new EJBQueryParseException(
                            "Expected numeric expression to follow unary "
                            + "token \'" + next + "\'", expr.getText());
                } else {
                    return firstChar == '-' ? new NegatedExpression(expr
                            .getText(), expr) : expr;
                }
            }
        } else if (firstChar == 40) {
            // 40 is the char code of '('. ')' is reserved while the inner expression is parsed,
            // marking where it ends.
            final String[] prevTokens = tokenizer.setReservedWords(new String[] {
                    ")"
            });

            try {
                final CharString n = tokenizer.nextToken(false);
                final SplayNode node = this.parseExpression(n, tokenizer);
                final ParenthesizedExpr expr = new ParenthesizedExpr(next, node);

                return expr;
            } finally {
                // The finally block clears the reserved words, reads and drops the token after the
                // inner expression as the closing parenthesis, and restores the previous set; this
                // happens even when the inner parse threw.
                tokenizer.setReservedWords(null);
                tokenizer.nextToken(false);
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (firstChar == 39) {
            // 39 is the char code of the quote character. The outer quotes are cut off and each
            // doubled quote becomes one, so 'it''s' yields it's.
            CharString text = next.substring(1, next.length() - 1);

            if (text.indexOf('\'') >= 0) {
                text = new CharString(StringUtils.replaceString(text
                        .toString(), "''", "'"));
            }

            return new StringLiteral(next, text);
        } else if (Character.isDigit(firstChar)) {
            if (next.indexOf('.') >= 0) {
                try {
                    final double dblValue = Double.parseDouble(next
                            .toString());
                    return new DoubleLiteral(next, dblValue);
                } catch (final NumberFormatException e) {
                    ;
                }
            } else {
                try {
                    final long l = Long.parseLong(next.toString());
                    return new LongLiteral(next, l);
                } catch (final NumberFormatException e) {
                    ;
                }
            }
        }

        // Keywords are matched case-insensitively, so TRUE and True are both accepted.
        if (next.equalsIgnoreCase("false")) {
            return new BooleanLiteral(next, false);
        } else if (next.equalsIgnoreCase("true")) {
            return new BooleanLiteral(next, true);
        } else if (next.equalsIgnoreCase("length")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { ")" });

            try {
                final CharString n = tokenizer.nextToken(false);
                final SplayNode arg = this.parseExpression(n, tokenizer);

                if (arg.getType() != 2) {
                    throw new EJBQueryParseException(
                            "Expected a string expression", arg.getText());
                } else {
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ")");

                    final LengthFunction length = new LengthFunction(next,
                            arg);

                    return length;
                }
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (next.equalsIgnoreCase("abs")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { ")" });

            try {
                final CharString n = tokenizer.nextToken(false);
                final SplayNode sub = this.parseExpression(n, tokenizer);
                tokenizer.setReservedWords(null);
                EjbQueryParser.expect(tokenizer, ")");

                final AbsFunction length = new AbsFunction(next, sub);
                return length;
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (next.equalsIgnoreCase("sqrt")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { ")" });

            try {
                final CharString n = tokenizer.nextToken(false);
                final SplayNode sub = this.parseExpression(n, tokenizer);
                tokenizer.setReservedWords(null);
                EjbQueryParser.expect(tokenizer, ")");

                final SqrtFunction length = new SqrtFunction(next, sub);
                return length;
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (next.equalsIgnoreCase("locate")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { "," });

            try {
                SplayNode arg = this.parseExpression(tokenizer.nextToken(false),
                        tokenizer);

                if (arg.getType() != 2) {
                    throw new EJBQueryParseException(
                            "Expected a string expression", arg.getText());
                } else {
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] { ",", ")" });
                    final SplayNode target = this
                            .parseExpression(tokenizer.nextToken(false), tokenizer);

                    if (target.getType() != 2) {
                        throw new EJBQueryParseException(
                                "Expected a string expression", target.getText());
                    } else {
                        tokenizer.setReservedWords(null);

                        CharString n = tokenizer.nextToken(false);
                        SplayNode node2 = null;

                        // optional start position
                        if (n.equalsString(",")) {
                            tokenizer.setReservedWords(new String[] { ")" });
                            node2 = this.parseExpression(tokenizer
                                    .nextToken(false), tokenizer);
                            tokenizer.setReservedWords(null);
                            EjbQueryParser.expect(tokenizer, ")");
                        } else if (!n.equalsString(")")) {
                            EjbQueryParser.throwExpected(n, new String[] { ",",
                                    ")" });
                        }

                        final LocateFunction length = new LocateFunction(
                                next, arg, target, node2);

                        return length;
                    }
                }
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (next.equalsIgnoreCase("concat")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { "," });

            try {
                SplayNode arg = this.parseExpression(tokenizer.nextToken(false),
                        tokenizer);

                if (arg.getType() != 2) {
                    throw new EJBQueryParseException(
                            "Expected a string expression", arg.getText());
                } else {
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] { ",", ")" });
                    final SplayNode second = this
                            .parseExpression(tokenizer.nextToken(false), tokenizer);

                    if (second.getType() != 2) {
                        throw new EJBQueryParseException(
                                "Expected a string expression", second.getText());
                    } else {
                        tokenizer.setReservedWords(null);
                        EjbQueryParser.expect(tokenizer, ")");

                        final ConcatenationExpression length = new ConcatenationExpression(
                                next, arg, second);

                        return length;
                    }
                }
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else if (next.equalsIgnoreCase("substring")) {
            EjbQueryParser.expect(tokenizer, "(");
            final String[] prevTokens = tokenizer
                    .setReservedWords(new String[] { "," });

            try {
                SplayNode subject = this.parseExpression(tokenizer
                        .nextToken(false), tokenizer);

                if (subject.getType() != 2) {
                    throw new EJBQueryParseException(
                            "Expected a string expression", subject.getText());
                } else {
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] { "," });

                    SplayNode min = this.parseExpression(tokenizer
                            .nextToken(false), tokenizer);
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ",");
                    tokenizer.setReservedWords(new String[] { ",", ")" });

                    SplayNode max = this.parseExpression(tokenizer
                            .nextToken(false), tokenizer);
                    tokenizer.setReservedWords(null);
                    EjbQueryParser.expect(tokenizer, ")");

                    final SubstringExpression length = new SubstringExpression(
                            next, subject, min, max);

                    return length;
                }
            } finally {
                tokenizer.setReservedWords(prevTokens);
            }
        } else {
            // A dotted name starting with a variable navigates fields: 'o.customer.name' resolves
            // 'o', follows cmr-field 'customer' to a child join node of join type 1, then finds
            // 'name' on the related entity. A leading dot is excluded by the > 0 test.
            if (next.indexOf('.') > 0) {
                final CharString varName = next.substring(0, next.indexOf('.'));
                PathVariable root = this.findVariable(varName);

                if (root == null) {
                    throw new EJBQueryParseException("Unknown variable: \'"
                            + varName + "\'", varName);
                } else {
                    JoinNode currentPath = root.getParent();
                    CharString nextElement = next
                            .substring(next.indexOf('.') + 1);

                    while (true) {
                        int dot = nextElement.indexOf('.');
                        CharString cmr;
                        CmpField cmrField;

                        // The last segment may be any field, cmp or cmr. Only a cmr-field whose
                        // peer role is single-valued gets a join node; a cmp-field or
                        // collection-valued cmr-field stays on the current node.
                        if (dot < 0) {
                            CharString nextSegment = nextElement;

                            cmrField = ((EntityDescriptor2) root.getValue()).findCmpField(
                                    nextSegment.toString(),
                                    (EntityDescriptor2) root.getValue());

                            if (cmrField == null) {
                                throw new EJBQueryParseException(
                                        "No cmp-field named \'" + nextSegment
                                                + "\' found in entity \'"
                                                + ((EntityDescriptor2) root.getValue()).getName()
                                                + "\'", nextSegment);
                            }

                            if (cmrField.getPeerRole() != null
                                    && cmrField.getPeerRole()
                                            .isSingleValued()) {
                                currentPath = currentPath
                                        .findOrCreateChild(cmrField, 1);
                            }

                            return new PathVariableExpression(next,
                                    new PathVariable(nextSegment, cmrField,
                                            currentPath));
                        }

                        // next variable...

                        cmr = nextElement.substring(0, nextElement.indexOf('.'));
                        // An intermediate segment is cut at the next dot and the rest of the path
                        // is kept for the following pass.
                        nextElement = nextElement.substring(cmr.length() + 1);

                        cmrField = ((EntityDescriptor2) root.getValue()).findCmpField(
                                cmr.toString(), (EntityDescriptor2) root.getValue());

                        if (cmrField == null) {
                            throw new EJBQueryParseException(
                                    "No cmr-field named \'" + cmr
                                            + "\' found in entity \'"
                                            + ((EntityDescriptor2) root.getValue()).getName()
                                            + "\'", cmr);
                        }

                        // Segments before the last must be cmr-fields, since a cmp-field has no
                        // entity to continue into.
                        if (cmrField.getRelationshipRole() == null) {
                            throw new EJBQueryParseException(
                                    "cmp-fields can only be at the end of path "
                                            + "expressions, only cmr-field can continue to a subexpression",
                                    cmr);
                        }

                        currentPath = currentPath
                                .findOrCreateChild(cmrField, 1);
                        root = new PathVariable(cmr, cmrField.getPeerRole()
                                .getRelationship().getRelatedEntity(),
                                currentPath);
                    }
                }
            } else if (next.startsWith("?")) {
                final CharString number = next.substring(1);

                try {
                    int n = Integer.parseInt(number.toString());

                    if (n == 0) {
                        throw new EJBQueryParseException(
                                "\'"
                                        + number
                                        + "\' is not a valid argument number, the "
                                        + "first argument is numbered \'1\', not \'0\'",
                                number);
                    } else if (n < 0) {
                        throw new EJBQueryParseException(
                                "\'"
                                        + number
                                        + "\' is not a valid argument number, "
                                        + "must be positive and non-zero", number);
                    }

                    --n;

                    final int maxArgs = this.parameters == null ? 0
                            : this.parameters.length;

                    if (n >= maxArgs) {
                        if (maxArgs == 0) {
                            throw new EJBQueryParseException(
                                    "\'"
                                            + number
                                            + "\' is not "
                                            + "a valid argument number, the method does not "
                                            + "accept any arguments (zero-argument signature)",
                                    number);
                        }
                        throw new EJBQueryParseException(
                                "\'" + number
                                        + "\' is not a valid argument number, "
                                        + "the method only accepts "
                                        + maxArgs + " arguments (?1 to ?"
                                        + maxArgs + ")", number);
                    }

                    final CmpField field = this.parameters[n];
                    final ParameterExpression2 expr = new ParameterExpression2(
                            number, n, field);

                    return expr;
                } catch (final NumberFormatException e) {
                    throw new EJBQueryParseException(
                            "\'" + number
                                    + "\' is not a valid integer number", number);
                }
            } else if (next.equalsIgnoreCase("not")) {
                final CharString next2 = tokenizer.nextToken(false);
                final SplayNode sn = this.parsePrimary(next2, tokenizer);

                if (sn instanceof Negatable) {
                    ((Negatable) sn).negate();

                    return sn;
                } else {
                    return new NotExpression2(next, sn);
                }
            } else {
                // Any other token must be a variable already defined in the from clause.
                PathVariable specifiedVariable = this.findVariable(next);

                if (specifiedVariable != null) {
                    return new PathVariableExpression(next, specifiedVariable);
                } else {
                    throw new EJBQueryParseException("Unexpected token: \'"
                            + next + "\'", next);
                }
            }
        }
    }

    /**
     * Returns the list held in the field itself, so callers see later additions.
     */
    public java.util.List getOrderIndexes() {
        return this.orderIndexes;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    public void addOrderIndex(final int idx) {
        this.orderIndexes.add(new Integer(idx));
    }

    /**
     * A view of the variables map's values, in key order.
     */
    public Collection getVariables() {
        return this.variables.values();
    }

    /**
     * Returns null for an undefined name; callers in this class turn that into a parse error.
     */
    public PathVariable findVariable(final CharString name) {
        return (PathVariable) this.variables.get(name);
    }

    /**
     * Parses 'between min and max' after sn. 'and' is reserved while min is parsed so it ends
     * there instead of being read as a logical 'and'; the previous reserved words are then
     * restored and the next token, taken to be 'and', is read and dropped. max is a full
     * expression and takes in whatever follows.
     */
    private SplayNode parseBetween(final CharString token,
            final QueryTokenizer tokenizer, final SplayNode sn,
            final boolean not) throws EJBQueryParseException {
        final String[] prevWords = tokenizer.getReservedWords();
        tokenizer.setReservedWords(new String[] { "and" });

        final CharString min = tokenizer.nextToken(false);
        final SplayNode minExpr = this.parseExpression(min, tokenizer);
        tokenizer.setReservedWords(prevWords);
        tokenizer.nextToken(false);

        final CharString max = tokenizer.nextToken(false);
        final SplayNode maxExpr = this.parseExpression(max, tokenizer);
        return new BetweenExpression(token, sn, minExpr, maxExpr, not);
    }

    /**
     * Parses 'like pattern [escape e]'; pattern and escape are one primary each, and without an
     * escape clause the LikeExpression gets null for it.
     */
    private SplayNode parseLike(final CharString token,
            final QueryTokenizer tokenizer, SplayNode sn, final boolean not)
            throws EJBQueryParseException {
        CharString next;
        SplayNode arg = this.parsePrimary(tokenizer.nextToken(false), tokenizer);

        if (tokenizer.peekMatch("escape", true)) {
            tokenizer.nextToken(false);
            next = tokenizer.nextToken(false);

            final SplayNode escape = this.parsePrimary(next, tokenizer);
            sn = new LikeExpression(token, sn, arg, escape, not);
        } else {
            sn = new LikeExpression(token, sn, arg, null, not);
        }

        return sn;
    }

    /**
     * Reads comma-separated declarations until the end of input or a 'where', which goes to
     * parseWhereClause. Each item is an optional 'in', a path optionally wrapped in parentheses,
     * and an optional name with or without 'as'. Every item passes join type 2 to addFromVariable,
     * which uses it only for dotted paths.
     */
    protected void parseFromClause(final QueryTokenizer tokenizer)
            throws EJBQueryParseException {
        while (true) {
            CharString token = tokenizer.nextToken(false);
            int joinType = 2;

            // The 'in' keyword is simply skipped; joinType is 2 either way.
            if (token.equalsIgnoreCase("in")) {
                token = tokenizer.nextToken(false);
                joinType = 2;
            }

            CharString variable = token;
            token = tokenizer.nextToken(true);

            // For 'in (o.items) i' the first token seen is '(', so the path is taken from the
            // token after it and the closing ')' is required by expect.
            if (variable.equalsString("(")) {
                variable = token;
                expect(tokenizer, ")");
                token = tokenizer.nextToken(false);
            }

            CharString name;

            // A null from nextToken(true) means the input ended; a declaration without a name is
            // added under the path itself, so 'from Order' defines variable 'Order'.
            if (token == null) {
                this.addFromVariable(variable, variable, joinType);

                return;
            } else if (token.equalsIgnoreCase("where")) {
                this.addFromVariable(variable, variable, joinType);
                this.parseWhereClause(tokenizer);

                return;
            } else if (token.equalsString(",")) {
                this.addFromVariable(variable, variable, joinType);
                continue;
            } else if (token.equalsIgnoreCase("as")) {
                name = tokenizer.nextToken(false);
            } else {
                name = token;
            }

            this.addFromVariable(variable, name, joinType);

            // After a named declaration only the end, ',' or 'where' may follow.
            token = tokenizer.nextToken(true);

            if (token == null) {
                return;
            } else if (token.equalsString(",")) {
                continue;
            } else if (token.equalsIgnoreCase("where")) {
                this.parseWhereClause(tokenizer);
            } else {
                throw new EJBQueryParseException("Unexpected token: \'" + token
                        + "\', expected \',\' or \'where\'", token);
            }

            break;
        }
    } // parseFromClause

    public PathVariable getResultVariable() {
        return this.resultVariable;
    }

    /**
     * ejbPackage must be non-null and is used to look up entities by schema name; aContext is
     * stored as given and toSqlString reads it only for a distinct query.
     */
    public EjbQueryParser(final EjbJarDescriptor ejbPackage,
            final DatabaseSchema aContext) {
        if (ejbPackage == null) {
            throw new NullPointerException("ejbPackage was null");
        }

        this.ejbJar = ejbPackage;
        this.context = aContext;
    }

    /**
     * Parses the rest of the input as one expression, applies splay and optimize, and validates
     * the tree against this parser before requiring a boolean result, type 3. whereClause is
     * assigned only once every check passes.
     */
    protected void parseWhereClause(final QueryTokenizer tokenizer)
            throws EJBQueryParseException {
        final CharString next = tokenizer.nextToken(false);
        SplayNode where = this.parseExpression(next, tokenizer);
        where = where.splay(this).optimize();
        where.validate(this);

        if (where.getType() != 3) {
            throw new EJBQueryParseException(
                    "Where clause did not produce a boolean result", null);
        }
        this.whereClause = where;
    }

    /**
     * Runs mergeJoin over each variable's tree, then over every unordered pair of nodes collected
     * from all trees, and returns the sum of 3 minus each node's join type. Each call therefore
     * changes the join tree and possibly whereClause; it is not a pure measure.
     */
    public int computeJoinCost() {
        final PathVariable[] roots = (PathVariable[]) this.variables.values()
                .toArray(new PathVariable[this.variables.size()]);

        for (int i = 0; i < roots.length; ++i) {
            this.mergeJoin(roots[i].getParent(), null);
        }

        final Set nodes = new HashSet();

        for (int i = 0; i < roots.length; ++i) {
            roots[i].getParent().collectNodes(nodes);
        }

        final JoinNode[] nodeArray = (JoinNode[]) nodes
                .toArray(new JoinNode[nodes.size()]);

        // Each pair is taken once, in the order the HashSet produced, so n nodes cost n(n-1)/2
        // mergeJoin calls.
        for (int i = 0; i < nodeArray.length; ++i) {
            for (int j = i + 1; j < nodeArray.length; ++j) {
                this.mergeJoin(nodeArray[i], nodeArray[j]);
            }
        }

        int joinCost = 0;

        // every node below join type 3 adds to the cost
        for (int i = 0; i < nodeArray.length; ++i) {
            joinCost += 3 - nodeArray[i].joinType;
        }

        // For example, three nodes with join types 3, 2 and 1 give a cost of 0 + 1 + 2 = 3.
        return joinCost;
    }

    /**
     * Transforms the where clause, marks a lone member expression as a fetch join when no other
     * path-variable expression remains, drops a where clause that became literal true, and finally
     * calls rewriteConditions on every variable's root node, also when there is no where clause.
     */
    public void simplifyWhere() {
        if (this.whereClause != null) {

            this.whereClause = this.whereClause.transform(this);

            // The fetch-join step runs only when countInstances returns 1 for MemberExpression;
            // the Class objects are loaded on first use and kept in the static fields.
            if (this.whereClause.countInstances(EjbQueryParser.memberExpressionClass != null ? EjbQueryParser.memberExpressionClass
                    : (EjbQueryParser.memberExpressionClass = EjbQueryParser
                            .loadClass("com.dorbevel.server.ejb.query.MemberExpression"))) == 1) {
                final java.util.List fetchMembers = new ArrayList();
                final java.util.List pathVariables = new ArrayList();

                this.whereClause.collectInstances(EjbQueryParser.memberExpressionClass != null ? EjbQueryParser.memberExpressionClass
                        : (EjbQueryParser.memberExpressionClass = EjbQueryParser
                                .loadClass("com.dorbevel.server.ejb.query.MemberExpression")),
                                fetchMembers);
                this.whereClause
                        .collectInstances(
                                EjbQueryParser.pathVariableExpressionClass != null ? EjbQueryParser.pathVariableExpressionClass
                                        : (EjbQueryParser.pathVariableExpressionClass = EjbQueryParser
                                                .loadClass("com.dorbevel.server.ejb.query.PathVariableExpression")),
                                pathVariables);

                if (!fetchMembers.isEmpty()) {
                    final MemberExpression memberExpression = (MemberExpression) fetchMembers
                            .get(0);

                    // The member's left and right operands are removed from the collected
                    // path-variable expressions; if none remain, the member expression is set as a
                    // fetch join.
                    if (!memberExpression.isFetchJoin()) {
                        pathVariables.remove(memberExpression.left);
                        pathVariables.remove(memberExpression.right);

                        if (pathVariables.isEmpty()) {
                            memberExpression.setFetchJoin(true);
                        }
                    }
                }
            }

            // A where clause reduced to literal true is dropped so toSqlString emits no condition
            // for it; literal false is kept.
            if ((this.whereClause instanceof BooleanLiteral)
                    && ((BooleanLiteral) this.whereClause).asBoolean()) {
                this.whereClause = null;
            }
        }

        final Iterator i = this.variables.values().iterator();

        while (i.hasNext()) {
            final PathVariable pv = (PathVariable) i.next();
            pv.getParent().rewriteConditions(this);
        }
    }

    /**
     * Merges join node one with two, or, when two is null, works through one and the subtree below
     * it. It may raise the join types of both nodes, move matching where conditions onto a node,
     * attach two under one and recurse over one's children.
     */
    public void mergeJoin(JoinNode one, JoinNode two) {
        List extractedConditions;

        // Pairs where both nodes have parents are skipped. Otherwise the nodes are swapped so that
        // one is the node with a parent, if either has one, and a pair where one already lies
        // below two is skipped.
        if (two != null) {
            if ((two.parent != null) && (one.parent != null)) {
                return;
            } else if (two.parent != null) {
                final JoinNode temp = two;
                two = one;
                one = temp;
            }

            if (one.parent != null) {
                if (one.hasAncestor(two)) {
                    return;
                }
            }
        }

        // Checked case by case, this test holds for every non-null two that got past the checks
        // above; with two null it holds only for a non-root node.
        if ((one.parent != null)
                || ((two != null)
                        && ((one.parent == null) || (two.parent == null)))) {
            // The where clause decides the join type: if it matches the pair, join type 3 is used
            // and conditions may be extracted; otherwise 2.
            final boolean inferInner = this.whereClause == null ? false
                    : this.whereClause.matches(one, two);
            final int joinType = inferInner ? 3 : 2;

            // Work is done only when the where clause matches or the nodes are directly parent and
            // child; with two null that leaves only the matching case.
            if (inferInner || (one.parent == two)
                    || ((two != null) && (two.parent == one))) {
                extractedConditions = new ArrayList();

                if (this.whereClause != null) {
                    // Conditions are extracted only when the clause matches, and then with false
                    // as the last argument of extractConditions.
                    if (inferInner) {
                        this.whereClause = this.extractConditions(this.whereClause,
                                extractedConditions, one, two, !inferInner);
                    }
                }

                // If anyMatch still holds for the remaining where clause, the extracted conditions
                // are also ANDed back onto it: with extracted c1 and c2 the clause becomes (c1 and
                // c2) and the rest.
                if (inferInner && (this.whereClause != null)) {
                    if (this.whereClause.anyMatch(one, two)) {
                        if (extractedConditions.size() > 0) {
                            SplayNode ancestor = (SplayNode) extractedConditions
                                    .get(0);

                            for (int i = 1; i < extractedConditions.size(); ++i) {
                                ancestor = new LogicalExpression(new CharString(""),
                                        ancestor, (SplayNode) extractedConditions
                                                .get(i), 1);
                            }

                            this.whereClause = new LogicalExpression(new CharString(""),
                                    ancestor, this.whereClause, 1);
                        }
                    }
                }

                // When one lies below two they are swapped so that two is the descendant; a second
                // swap moves a parented node into one when two has a parent and one has none.
                if (two != null) {
                    if (one.hasAncestor(two)) {
                        final JoinNode t = two;
                        two = one;
                        one = t;
                    } else if ((two.hasAncestor(one) == false)
                            && (two.parent != null) && (one.parent == null)) {
                        final JoinNode t = two;
                        two = one;
                        one = t;
                    }

                    // two always gets the join type chosen above.
                    two.raiseJoinType(joinType);

                    // If two has a parent or reachesThroughJoins holds from one, one is raised too
                    // and receives the conditions; otherwise, only when conditions were extracted,
                    // two is attached as a child of one, passes its required flag up and keeps the
                    // conditions.
                    if ((two.parent != null) || (one.reachesThroughJoins(two))) {
                        one.raiseJoinType(joinType);
                        one.addConditions(extractedConditions);
                    } else if (!extractedConditions.isEmpty()) {
                        one.addChild(two);
                        if (two.required) {
                            one.setRequired(true);
                        }
                        two.addConditions(extractedConditions);
                    }
                } else {
                    // With two null, one alone is raised and given the conditions.
                    one.raiseJoinType(joinType);
                    one.addConditions(extractedConditions);
                }
            }
        }

        // Only the single-node form recurses, visiting each child of one that has a parent, with
        // two still null.
        if ((one.getChildren() == null) || (one.getChildren().isEmpty())
                || (two != null)) {
            return;
        }

        final Iterator i = one.getChildren().values().iterator();

        while (i.hasNext()) {
            final JoinNode p1 = (JoinNode) i.next();

            if (p1.parent != null) {
                this.mergeJoin(p1, two);
            }
        }
    }

    /**
     * Removes from sn the parts that match the node pair, appending them to extractedConditions,
     * and returns what is left, or null when everything was taken. AND nodes are split and both
     * sides searched; parentheses are looked through and not kept in the result; any other node,
     * an OR included, moves only as a whole.
     */
    public SplayNode extractConditions(final SplayNode sn,
            final List extractedConditions, final JoinNode one,
            final JoinNode two, final boolean isInner) {
        if (sn instanceof ParenthesizedExpr) {
            return this.extractConditions(sn.getChild(0),
                    extractedConditions, one, two, isInner);
        } else if (sn instanceof LogicalExpression) {
            final LogicalExpression andExp = (LogicalExpression) sn;

            // If one side is fully taken the other side is returned in place of the AND; when both
            // sides come back non-null the original AND node is kept as it was.
            if (andExp.isAnd() == true) {
                final SplayNode left = this.extractConditions(
                        andExp.left, extractedConditions, one, two, isInner);
                final SplayNode right = this.extractConditions(
                        andExp.right, extractedConditions, one, two, isInner);

                if (left == null) {
                    return right;
                } else if (right == null) {
                    return left;
                } else {
                    return andExp;
                }
            } else if (andExp.left.allMatch(one, two)
                    && andExp.right.allMatch(one, two)) {
                // An OR is taken only when allMatch holds for both operands and, when isInner is
                // true, matches with true holds for both as well.
                if (!isInner || (andExp.left.matches(one, two, true)
                        && andExp.right.matches(one, two, true))) {
                    extractedConditions.add(andExp);

                    return null;
                } else {
                    return andExp;
                }
            } else {
                return andExp;
            }
        } else if (!sn.allMatch(one, two)) {
            // A node not covered by allMatch stays; with isInner, one that fails matches with true
            // stays too; any other is moved to the list.
            return sn;
        } else if (isInner && sn.matches(one, two, true) == false) {
            return sn;
        } else {
            extractedConditions.add(sn);

            return null;
        }
    }

    /**
     * Renders the parsed query as an SQL select: the result's columns, a from clause written by
     * the join nodes, and a where clause joining node-level text and the where tree with 'and'.
     * builder may be null; when present its fields are added to an entity result's columns.
     * parseQuery must have run first, since resultVariable is dereferenced at once.
     */
    public String toSqlString(final EntitySqlBuilder builder)
            throws CompilationException {
        final StringBuffer sb = new StringBuffer();
        sb.append("select ");
        boolean didExists = false;

        final JoinNode rootParent = this.resultVariable.getParent();

        if (this.isDistinct() == true) {
            // The exists form is chosen when the context supports it, the result node has a parent
            // or a joined child, and the result is an entity or a cmr-field; the cast to CmpField
            // is reached only for a non-entity value. The parent, or else the joined child, is
            // then flagged innerJoin and the result node existential.
            if ((this.getContext().getSupportsExists())
                    && (rootParent.parent != null || rootParent
                            .findJoinedChild() != null)
                    && ((this.resultVariable.getValue() instanceof EntityDescriptor2)
                            || (((CmpField) this.resultVariable.getValue()).getPeerRole() != null))) {
                if (rootParent.parent != null) {
                    rootParent.parent.innerJoin = true;
                } else {
                    rootParent.findJoinedChild().innerJoin = true;
                }
                rootParent.existential = true;
                didExists = true;
            }

            // Without the exists form, 'distinct ' is written only if the result node has a
            // parent, there is more than one variable, or it has a joined child; 'select distinct
            // object(o) from Order o' with no joins gets no keyword.
            if (didExists == false) {
                if ((rootParent.parent != null)
                        || (this.variables.size() > 1)
                        || (rootParent.hasJoinedChild())) {
                    sb.append("distinct ");
                }
            }
        }

        // sbWhereParameters is passed to the join nodes and later joined to the where tree with
        // 'and'; nameRegistry is passed to each appendWhereParams call.
        final StringBuffer sbWhereParameters = new StringBuffer();
        final NameIdRegistry nameRegistry = new NameIdRegistry();
        final JoinNode fromRoot = this.getResultVariable().getParent();

        Object constraint;
        {
            // For a cmp-field result the owning entity is taken, for an entity the entity itself;
            // only the entity branch below uses it.
            Object resultVariableValue = this.getResultVariable().getValue();

            if (resultVariableValue instanceof CmpField) {
                resultVariableValue = ((CmpField) resultVariableValue).getOwner();
            }

            constraint = resultVariableValue;
        }

        // An entity result selects its primary key columns, then any builder fields, all qualified
        // by the alias of the result's join node; a field result selects just that field.
        if (this.getResultVariable().getValue() instanceof EntityDescriptor2) {
            final EntityDescriptor2 entity = (EntityDescriptor2) constraint;
            final CmpField pk = entity.getPrimaryKey();
            pk.appendWhereParams(sb, nameRegistry, 0, true,
                    fromRoot.alias);

            // extra fields requested by the builder
            if (builder != null) {
                final Iterator i = builder.getFields().iterator();

                while (i.hasNext()) {
                    final CmpField field = (CmpField) i.next();
                    field.appendWhereParams(sb, nameRegistry, 0, true,
                            fromRoot.alias);
                }
            }

        } else {
            ((CmpField) this.getResultVariable().getValue())
                    .appendWhereParams(sb, nameRegistry, 0, true,
                            fromRoot.alias);
        }
        sb.append(" from ");

        boolean isFirst = true;

        final PathVariable[] sources = (PathVariable[]) this.getVariables().toArray(
                new PathVariable[this.getVariables().size()]);

        // An existential result node is appended first, before the loop over variables.
        if (rootParent.existential) {
            rootParent.appendFromClause(sb, sb, sbWhereParameters, isFirst);
        }

        for (int i = 0; i < sources.length; ++i) {
            final PathVariable p = sources[i];

            // A variable's root is not appended here when it is not required and anyMatch does not
            // hold for it in the where clause, nor when it already carries conditions; a second
            // from-clause variable unused in the where clause is therefore left out of this loop.
            boolean definitelyEmpty =
                    !p.getParent().required && ((this.whereClause == null) || !this.whereClause
                            .anyMatch(p.getParent(), null));

            boolean hasItems = !((p.getParent().conditions == null) || p
                    .getParent().conditions.isEmpty());

            // isFirst is replaced by what each appendFromClause returns and passed on to the next
            // call.
            if (!hasItems && definitelyEmpty == false) {
                isFirst = p.getParent().appendFromClause(sb, sb, sbWhereParameters,
                        isFirst);
            }
        }

        // appendExistsClause runs on the result node whether or not the exists form was chosen.
        this.resultVariable.getParent().appendExistsClause(sb, sb, sbWhereParameters, isFirst, true);

        // When node-level text already exists, ' and ' joins it to the where tree and appendTo
        // receives true; otherwise it receives false.
        if (this.getWhereClause() != null) {
            if (sbWhereParameters.length() != 0) {
                sbWhereParameters.append(" and ");
                this.getWhereClause().appendTo(this, sbWhereParameters, true);
            } else {
                this.getWhereClause().appendTo(this, sbWhereParameters, false);
            }
        }

        if (sbWhereParameters.length() > 0) {
            sb.append(" where ").append(sbWhereParameters);
        }

        // A closing parenthesis is added only in the exists form, after the where text.
        if (didExists == true) {
            sb.append(")");
        }
        return sb.toString();
    } // toSql

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy caches in
     * simplifyWhere need no throws clause.
     */
    private static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Reads an optional 'distinct', then either object(var) or a dotted path, storing it as
     * selectPath, then the end of input, a from clause or a where clause. A bare name without
     * object(...) is refused, and the message leaves out 'or distinct' once distinct was given.
     */
    protected void parseSelectClause(final QueryTokenizer tokenizer)
            throws EJBQueryParseException {
        CharString next = tokenizer.nextToken(false);

        if (next.equalsIgnoreCase("distinct")) {
            this.distinct = true;
            next = tokenizer.nextToken(false);
        }

        // object(...) takes exactly one token between its parentheses, with or without dots.
        if (next.equalsIgnoreCase("object")) {
            expect(tokenizer, "(");
            this.selectPath = tokenizer.nextToken(false);
            expect(tokenizer, ")");
        } else if (next.indexOf('.') >= 0) {
            this.selectPath = next;
        } else {
            throw new EJBQueryParseException(
                    "Expected \'object\'" + (this.distinct ? " or " : ", ")
                            + "path variable"
                            + (this.distinct ? "" : " or \'distinct\'")
                            + ", not \'" + next + "\'", next);
        }

        next = tokenizer.nextToken(true);

        if (next == null) {
            return;
        } else if (next.equalsIgnoreCase("from")) {
            this.parseFromClause(tokenizer);
        } else if (next.equalsIgnoreCase("where")) {
            this.parseWhereClause(tokenizer);
        } else {
            throw new EJBQueryParseException("Unexpected token: \'" + next
                    + "\', expected \'from\' or \'where\'", next);
        }
    }

    public SplayNode getWhereClause() {
        return this.whereClause;
    }

    /**
     * Reads one token and requires it to equal name exactly; a null token raises
     * NullPointerException, a different one a parse exception through throwExpected.
     */
    public static void expect(final QueryTokenizer tokenizer, final String name)
            throws EJBQueryParseException {
        final CharString next = tokenizer.nextToken(false);

        if (next == null) {
            throw new NullPointerException("next was null");
        } else if (!next.equalsString(name)) {
            EjbQueryParser.throwExpected(next, name);
        }

    }

    /**
     * Uses the lower-cased first letter of the field name as prefix, or 't' for a null field or an
     * empty name; a field 'Customer' with the counter at 3 gives 'c3'.
     */
    public String newAlias(final CmpField field) {
        if (field == null) {
            return this.newAlias((String) null);
        }

        return this.newAlias(field.getName().length() > 0 ? String
                .valueOf(Character.toLowerCase(field.getName()
                        .charAt(0))) : null);
    }
}
