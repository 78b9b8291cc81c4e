/*
 * A break or continue jump. The constructor registers the statement with its target BranchContext,
 * as a break or a continue. emit walks out through the enclosing blocks up to that target,
 * handling each block that has an exit context, and then writes a goto whose position is kept in
 * bytecodePos with a placeholder offset. completesNormally is always false because control always
 * leaves through the jump.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BlockContext;
import com.dorbevel.BranchContext;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JumpManager;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class BreakStatement extends JavaStatement {

    @Override
    public void writeSource(StringBuffer out, String indent) {
        out.append(indent);
        out.append(isContinue ? "continue;\n" : "break;\n");
    }

    /**
     * Builds a bare jump record holding only a bytecode position; emit uses it to register
     * branches with an enclosing block's exit context.
     */
    public BreakStatement(int bytecodePos) {
        this.bytecodePos = bytecodePos;
    }

    public BreakStatement(byte data[], int offset, int length,
                          BranchContext context,
                          boolean isContinue, BlockContext mergeContext) {
        super(data, offset, length);
        this.context = context;
        this.scope = mergeContext;
        // Registration happens at construction, so the target context knows of this jump before
        // any code is emitted.
        if (isContinue)
            context.addContinue(this);
        else
            context.addBreak(this);
        this.isContinue = isContinue;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter) throws IOException,
            CompilationException {
        BlockContext stContext = scope;
        JumpManager jm = codeGenerator.compiler.jumpManager;
        // The walk starts at the scope passed as mergeContext and climbs parents until it reaches
        // the block owning the target branch context, or runs out of parents.
        while (stContext != null && stContext.getBranchContext() != context) {
            if (stContext.getExitContext(jm) != null) {
                int type = stContext.getBlockType();
                // For block type 3, a branch with a placeholder offset is written and recorded as
                // a break in that block's exit context, which then owns its target.
                if (type == 3) {
                    // register the jump with the block's exit context instead of completing it here
                    stContext.getExitContext(jm).addBreak(
                            new BreakStatement(codeWriter.writeBranch(0)));
                } else {
                    // For other block types with an exit context, the reference held in local slot
                    // blockType - 4 is loaded and a monitor exit is written on it before leaving.
                    codeWriter.writeLoadReference(stContext.getBlockType() - 4);
                    codeWriter.writeMonitorExit();
                }
            }
            stContext = (BlockContext)stContext.getParent();
        }
        // The final goto carries a 0 placeholder; bytecodePos records where it was written.
        bytecodePos = codeWriter.writeGoto(0);
    }

    public boolean completesNormally(boolean labelled) {
        return false;
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        System.out.println(this + ".checkInit: " + filter);
        return true;
    }

    public BranchContext getContext() {
        return context;
    }

    public BranchContext context;
    public boolean isContinue;

    public int bytecodePos;

    public BlockContext scope;
}
