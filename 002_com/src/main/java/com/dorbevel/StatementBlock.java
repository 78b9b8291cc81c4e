/*
 * A block of statements compiled from a range of source bytes, and also a scope that links to
 * enclosing blocks through parent. compile parses that range into a statement array, after which
 * analyze, canCompleteNormally, canFallThrough and generate walk the array in order. Variable
 * slots declared in a block are passed up through addLabel to the outermost block, and break
 * targets are found by lookupCache walking the parents. Blocks are reused: a reset call sets the
 * source range, owner and method and clears the statements before each use.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.BreakStatement;
import com.dorbevel.compiler.java.CaseStatement;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.JavaStatement;
import com.dorbevel.compiler.java.VariableDefinitionStatement;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Iterator;

public class StatementBlock extends Scope {

    private JavaStatement[] statements;
    private int statementCount;
    public byte[] bytes;
    public int offset;
    public int length;
    private MethodCompiler grammar;
    /**
     * Kinds 1 and 2 get their own BreakList in lookupCache, kind 0 has none of its own, and kinds
     * from 3 up get one only through getOrCreateCache.
     */
    private short scopeKind;
    private BreakList cache;
    /**
     * Slot values collected by addLabel, stored only on the block that has no parent.
     */
    public int[] pendingLabels;
    public int pendingCount;

    /**
     * True while compile runs on this block, so a nested compile of the same block is caught.
     */
    public boolean parsing;

    public StatementBlock() {
        super();
        this.statements = new JavaStatement[4];
    }

    public short getScopeKind() {
        return scopeKind;
    }

    public BreakList lookupCache(CompilerContext c, boolean excludeDoBlocks) {
        // A kind 1 or 2 block creates its BreakList on first use, passing true when the kind is 2.
        // Kind 1 is skipped when excludeDoBlocks is set. Otherwise the search moves through the
        // parent blocks and ends in null.
        if (scopeKind < 3) {
            if (this.cache == null && scopeKind != 0) {
                this.cache = new BreakList(scopeKind == 2);
            }
            if (this.cache != null && (!excludeDoBlocks || scopeKind != 1)) {
                return this.cache;
            }
        }
        if (getParent() instanceof StatementBlock) {
            return ((StatementBlock) getParent()).lookupCache(c, excludeDoBlocks);
        }
        return null;
    }

    public void appendTo(StringBuffer s, String ind) {
        if (statements == null) {
            return;
        }
        for (int i = 0; i < statementCount; i++) {
            statements[i].appendTo(s, ind);
        }
    }

    public JavaStatement[] getStatements() {
        return statements;
    }

    public void compile(CompilerContext context, SourceScanner src, int[] labels) throws CompilationException {
        if (parsing) {
            throw new InternalError("boom: " + grammar);
        }
        parsing = true;
        byte[] srcbuf = src.source;
        int srcpos = src.position;
        int srclimit = src.limit;
        // The shared scanner is pointed at this block's bytes. Its previous source, position and
        // limit were saved above and are restored in finally, even when parsing throws.
        src.reset(bytes, offset, length, labels);
        int newlimit = src.limit;
        try {
            while (src.position < src.limit) {
                // Parsing continues until the scanner reaches the block's limit; a null result
                // adds nothing.
                JavaStatement s = grammar.getDeclaringClass().getUnit().parseStatement(context, src, this);
                if (s != null) {
                    addStatement(s);
                }
            }
            // Each variable declared here reserves slot values in the outermost block: two for
            // long and double, one for any other type.
            if (variables != null && !variables.isEmpty() && parent != null) {
                for (Iterator i = variables.values().iterator(); i.hasNext();) {
                    FieldName f = (FieldName) i.next();
                    ((StatementBlock) parent).addLabel(f.getFlags(),
                            f.resolveType() == JavaResolver.longType || f.resolveType() == JavaResolver.doubleType);
                }
            }
        } finally {
            src.source = srcbuf;
            src.position = srcpos;
            src.limit = srclimit;
            parsing = false;
        }
        // Handle variable local variable declarations
        if (inLoop) {
            for (int i = 0; i < statementCount; i++) {
                if (statements[i] instanceof VariableDefinitionStatement) {
                    VariableDefinitionStatement vds = (VariableDefinitionStatement) statements[i];
                    if (vds.getInitializer() == null) {
                        canFallThrough(vds.getVariable(), (scopeKind == 1), i + 1);
                    }
                    if (vds.extraDefinitions != null) {
                        for (int j = 0; j < vds.extraDefinitions.length; j++) {
                            if (vds.extraDefinitions[j].initializer == null) {
                                canFallThrough(vds.extraDefinitions[j].variable, (scopeKind == 1), i + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setSource(ByteString str) {
        this.bytes = str.data;
        this.offset = str.offset;
        this.length = str.length;
    }

    public ByteString asByteString() {
        return new ByteString(bytes, offset, length);
    }

    public void removeStatement(int i) {
        // Removing the last statement needs no shift, only a smaller count.
        if (i != statementCount - 1) {
            System.arraycopy(statements, i + 1, statements, i, statementCount - (i + 1));
        }
        statementCount--;
    }

    public void addStatement(JavaStatement statement) {
        if (statementCount >= statements.length) {
            JavaStatement[] newStatements = new JavaStatement[statements.length * 2];
            System.arraycopy(statements, 0, newStatements, 0, statementCount);
            statements = newStatements;
        }
        statements[statementCount++] = statement;
    }

    public void generate(JavaSourceParser code, BytecodeEmitter gen) throws IOException, CompilationException {
        // Each statement must leave the operand stack empty. A nonzero depth before the block or
        // after any statement is an internal error that names the statement.
        if (gen.getStackDepth() != 0) {
            throw new InternalError("depth was above zero before scope: " + gen.getStackDepth() + "");
        }
        for (int i = 0; i < statementCount; i++) {
            JavaStatement statement = statements[i];
            statement.generate(code, gen);
            if (gen.getStackDepth() != 0) {
                throw new InternalError("Bad stack depth after " + statement.describe() + ": " + gen.getStackDepth() + "");
            }
        }
    }

    public BreakList getCache() {
        return cache;
    }

    public BreakList getOrCreateCache(CompilerContext context) {
        // Unlike lookupCache, this gives a cache only to kinds 3 and up, always created with
        // false; lower kinds get null.
        if (scopeKind < 3) {
            return null;
        }
        if (cache == null) {
            cache = new BreakList(false);
        }
        return cache;
    }

    public void analyze(SourceClass code) throws CompilationException {
        for (int i = 0; i < statementCount; i++) {
            statements[i].analyze(code, this, i);
        }
    }

    public MethodCompiler getMethod() {
        return grammar;
    }

    public boolean canCompleteNormally(boolean checkOnly)
            throws CompilationException {
        // Finds the first statement that cannot complete normally. If that statement is a break
        // other than continue, the result becomes true. When a case label follows, the scan goes
        // on. When other statements follow, checkOnly reports them as unreachable; otherwise the
        // count is shrunk to drop them. For example, a, return, b with checkOnly false keeps two
        // statements and returns false.
        boolean ccn = false;
        for (int i = 0; i < statementCount; i++) {
            JavaStatement statement = statements[i];
            if (statement.canCompleteNormally(checkOnly)) {
                continue;
            }
            if (statement instanceof BreakStatement
                && !((BreakStatement) statement).isContinue) {
                ccn = true;
            }
            if (i < statementCount - 1
                && statements[i + 1] instanceof CaseStatement) {
                continue;
            } else if (i < statementCount - 1) {
                if (checkOnly) {
                    throw new JavaCompilationException(
                        "Unreachable statement or declaration",
                        statements[i + 1].asByteString());
                }
                statementCount = i + 1;
            }
            return ccn;
        }
        return true;
    }

    public int getStatementCount() {
        return statementCount;
    }

    public void insertStatement(int i, JavaStatement statement) {
        if (statementCount >= statements.length) {
            JavaStatement[] newStatements = new JavaStatement[statements.length * 2];
            System.arraycopy(statements, 0, newStatements, 0, statementCount);
            statements = newStatements;
        }
        // Statements from i onward move up one place. i may equal statementCount, which appends.
        System.arraycopy(statements, i, statements, i + 1, statementCount - i);
        statements[i] = statement;
        statementCount++;
    }

    public FieldName findVariable(int fullHash) {
        if (variables != null) {
            for (Iterator iterator = variables.values().iterator(); iterator.hasNext();) {
                FieldName entry = (FieldName) iterator.next();
                // Variables are matched on their flags value. This block is searched before its
                // parents, so the nearest declaration wins.
                if (entry.getFlags() == fullHash) {
                    return entry;
                }
            }
        }
        if (getParent() instanceof StatementBlock) {
            return ((StatementBlock) getParent()).findVariable(fullHash);
        }
        return null;
    }

    public boolean canFallThrough(Bindable d, boolean ignoreBreak)
            throws CompilationException {
        return canFallThrough(d, ignoreBreak, 0);
    }

    public boolean canFallThrough(Bindable definedVars, boolean ignoreBreak, int startPos)
            throws CompilationException {
        // path becomes false after a statement that falls through while breaks are ignored, and
        // later statements are skipped until a case label makes the path live again. breakPath
        // records a break that is handled by a switch.
        boolean path = true;
        boolean breakPath = false;
        for (int i = startPos; i < statementCount; i++) {
            if (!path) {
                if (statements[i] instanceof CaseStatement) {
                    path = true;
                }
                continue;
            }
            if (statements[i] instanceof BreakStatement) {
                if (((BreakStatement) statements[i]).isContinue) {
                    // A continue ends the check at once with true.
                    return true;
                }
                if (!(this instanceof SwitchStatement2)) {
                    // A break outside a switch block returns true when this block, or any block
                    // between it and the nearest enclosing switch, has a nonzero kind.
                    if (scopeKind != 0) {
                        return true;
                    }
                    Scope scope = parent;
                    while (scope != null && !(scope instanceof SwitchStatement2)) {
                        if (scope instanceof StatementBlock && ((StatementBlock) scope).scopeKind != 0) {
                            return true;
                        }
                        scope = scope.parent;
                    }
                }
                breakPath = true;
            } else if (statements[i].canFallThrough(definedVars)) {
                if (!ignoreBreak) {
                    return true;
                }
                path = false;
            }
        }
        // True only when the scan ends on a dead path and no break was seen; a block with no
        // statements returns false.
        return (!path && !breakPath);
    }

    public void addLabel(int hashCode, boolean increaseByTwo) {
        if (parent == null) {
            // Only the block without a parent stores labels, and every other block forwards to its
            // parent, which must be a StatementBlock. The array grows once only one free slot is
            // left, so the two entries for a long or double always fit.
            if (pendingLabels == null) {
                pendingLabels = new int[4];
            } else if (pendingCount >= pendingLabels.length - 1) {
                int[] newArray = new int[pendingLabels.length * 2];
                System.arraycopy(pendingLabels, 0, newArray, 0, pendingCount);
                pendingLabels = newArray;
            }
            pendingLabels[pendingCount++] = hashCode;
            if (increaseByTwo) {
                // Long and double values take two consecutive values, hashCode and hashCode + 1.
                pendingLabels[pendingCount++] = hashCode + 1;
            }
        } else {
            ((StatementBlock) parent).addLabel(hashCode, increaseByTwo);
        }
    }

    public void reset(Scope scope, byte[] bytes, int offset, int length) {
        this.parent = scope;
        // Owner, static flag and method come from the enclosing scope. The variables map is
        // cleared and kept for reuse rather than replaced.
        this.owner = scope.getLocalOwner();
        this.isStatic = scope.isStatic();
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.grammar = scope.getMethod();
        scopeKind = 0;
        cache = null;
        statementCount = 0;
        pendingCount = 0;
        tryCatch = null;
        caughtCount = 0;
        if (this.variables != null) {
            this.variables.clear();
        }
    }

    public void reset(Scope scope, SourceClass theClass, boolean isStatic,
            byte[] bytes, int offset, int length, MethodCompiler grammar) {
        this.parent = scope;
        this.owner = theClass;
        this.isStatic = isStatic;
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.grammar = grammar;
        scopeKind = 0;
        cache = null;
        statementCount = 0;
        if (this.variables != null) {
            this.variables.clear();
        }
    }

    public BreakList peekCache() {
        return cache;
    }

    public void setScopeKind(short kind) {
        this.scopeKind = kind;
    }

}
