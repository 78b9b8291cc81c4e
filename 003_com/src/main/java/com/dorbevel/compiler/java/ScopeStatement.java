/*
 * Wraps a block Scope so that it can sit in a statement list. Emitting code, normal-completion
 * checks, variable-use queries and source output are all delegated to that scope.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Scope;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.Variable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class ScopeStatement extends JavaStatement
{

  public ScopeStatement(Scope scope)
  {
    super(scope.sourceData, scope.sourceOffset, scope.sourceLength);
    this.scope = scope;
  }

  public void emit(CodeGenerator generator
                 , BytecodeOutput outf)
       throws IOException, CompilationException
  {
    scope.emitCode(generator, outf);
  }

  public JavaStatement rewrite(CompiledClass parent, Scope scope, int idx)
  {
    // A block with exactly one statement is replaced by that statement, so { x = 1; } becomes x =
    // 1;. Blocks with zero or several statements stay wrapped.
    if (this.scope.getStatementCount() == 1) {
      return this.scope.getStatements()[0];
    } else {
      return this;
    }
  }

  public boolean completesNormally(boolean strictFP)
       throws CompilationException
  {
    return this.scope.canCompleteNormally(strictFP);
  }

  public boolean usesVariable(Variable var)
    throws CompilationException
  {
    return this.scope.referencesVariable(var, false);
  }

  public void writeSource(StringBuffer sb, String indent)
  {
    sb.append(indent + "{\n");
    // Body lines are indented one tab deeper than the braces.
    scope.writeBody(sb, indent + "\t");
    sb.append(indent + "}\n");
  }

  public Scope scope;
}
