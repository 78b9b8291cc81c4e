/*
 * Compiles a return statement, including returns that leave try blocks with finally handlers. The
 * constructor walks outward from the statement's scope to the nearest finally handler and decides
 * how the value survives the finally code. Either the value is stored in a hidden local variable
 * that the handler also knows about, or, when it is a plain local variable read, it is evaluated
 * only after the finally code has run. emit then evaluates, stores, calls the enclosing finally
 * handlers, reloads and returns, in that order.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Types;
import com.dorbevel.JavaType;
import com.dorbevel.JumpManager;
import com.dorbevel.Scope;
import com.dorbevel.CodeGenerator;
import com.dorbevel.FinallyHandler;
import com.dorbevel.Variable;
import com.dorbevel.LocalVariable;
import com.dorbevel.BytecodeOutput;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ReturnStatement extends JavaStatement
{

  public ReturnStatement(byte[] linenumber,
                         int offset,
                         int l,
                         JavaExpression linked,
                         JavaType returnType,
                         Scope scope,
                         JumpManager jumpManager)
    throws CompilationException
  {
    super(linenumber, offset, l);
    this.linked = linked;
    this.returnType = returnType;
    this.scope = scope;
    boolean optimize;
    Scope cur = this.scope;

    // Because of the break below, only the innermost scope with a finally handler is set up here;
    // emit later visits every enclosing scope.
    while (cur != null)
    {
      FinallyHandler task = cur.getFinallyHandler(jumpManager);
      if (task != null)
      {
        callsFinallies = true;

        if (returnType != Types.VOID)
        {
          // A bare local variable read with no qualifier can simply be read again after the
          // finally code, so no hidden variable is needed.
          if ((linked instanceof GetFieldExpression) &&
              (((GetFieldExpression)linked).getPrevious() == null) &&
              (((GetFieldExpression)linked).getField() instanceof LocalVariable))
          {
            optimizedFinallyFetch = true;
          }
          else
          {
            optimize = (
              (returnType == Types.LONG) || (returnType == Types.DOUBLE));
            // Long and double use a separate wide variable, so a slot of one size is never reused
            // for the other.
            ByteString pls = optimize?Types.WIDE_RETURN_VARIABLE:Types.RETURN_VARIABLE;
            // An existing return variable in scope is reused, so several returns share one slot.
            // Otherwise a new local is allocated, which is wide when optimize is true.
            LocalVariable var = (LocalVariable)scope.lookupVariable(pls);
            if (var == null) {
              var = new LocalVariable(pls.data
                   , pls.offset
                   , pls.length
                   , this.returnType
                   , scope.getMethod()
                   , 0
                   , scope.getMethod().allocateLocal(optimize));
            }

            returnVarOffset = var.getIndex();
            // The finally handler receives a statement carrying the same slot index and width.
            task.addStatement(new ReturnBreakStatement(-100, returnVarOffset, optimize));
          }
        }
        break;
      }
      cur = (Scope)cur.getParent();
    }
  }

  public void emit(CodeGenerator generator, BytecodeOutput outf)
       throws IOException, CompilationException
  {
    if (!optimizedFinallyFetch)
    {
      if (linked != null) {
        // The conditional-value shortcut emits its own returns and exits here, so it is only taken
        // when no finally calls would be skipped.
        if ((linked instanceof ValueIfExpression) && !callsFinallies) {
          ((ValueIfExpression)linked)
            .generateWithReturn(generator, outf, true, returnType);
          return;
        }
        generator.emitExpression(linked, outf, true);
      }

      JavaType linkedType = linked==null?null:linked.getType();
      // The value is converted to the declared type, for example an int expression returned from a
      // method declared long.
      if ((linked != null) && (linkedType != returnType))
        ArithmeticExpression
            .writeConversion(outf, linkedType, returnType);
    }

    if (callsFinallies) {
      // The computed value is parked in the hidden slot before any finally code is called, and it
      // is loaded again below.
      if (returnVarOffset != -1)
        SetFieldExpression.emitStore(outf, returnType, returnVarOffset);

      Scope cur = this.scope;
      // Unlike the constructor, this loop covers every enclosing scope with a handler, innermost
      // first. The kind code decides between registering a branch with the handler and calling the
      // handler as a subroutine.
      while (cur != null)
      {
        FinallyHandler task = cur.getFinallyHandler(generator.state.jumpManager);
        if (task != null)
        {
          if (cur.getKind() == 3) {
            task.addStatement(new BreakStatement(outf.emitBranch(0)));
          } else {
            outf.prepareSubroutineCall(cur.getKind() - 4);
            outf.callSubroutine();
          }
        }
        cur = (Scope)cur.getParent();
      }
    }

    // In the optimized case, the local variable is read only now, after the finally code has run.
    if (optimizedFinallyFetch) {
      if (linked != null) {
        if ((linked instanceof ValueIfExpression) && !callsFinallies) {
          ((ValueIfExpression)linked).generateWithReturn(generator, outf, true, returnType);
          return;
        }
        generator.emitExpression(linked, outf, true);
      }

      JavaType linkedType = linked==null?null:linked.getType();
      if ((linked != null) && (linkedType != returnType))
        ArithmeticExpression
            .writeConversion(outf, linkedType, returnType);
    }

    // A value of -1 means there is no hidden variable: there is no finally handler, the return is
    // void, or the optimized fetch is used.
    if (returnVarOffset != -1)
      GetFieldExpression.emitConstant(outf, returnType, returnVarOffset);

    emitReturnOpcode(outf, returnType);
  }

  /**
   * null and VOID both produce a plain return. Int-sized types share the int return, and any type
   * not listed, such as a reference, uses the object return.
   */
  public static void emitReturnOpcode(BytecodeOutput outf, JavaType returnType)
       throws IOException
  {
    if ((returnType == null) || (returnType == Types.VOID))
    {
      outf.emitReturn();
    }
    else
    {
      if ((returnType == Types.INT) || (returnType == Types.BOOLEAN)
        || (returnType == Types.BYTE) || (returnType == Types.SHORT)
        || (returnType == Types.CHAR))
      {
        outf.emitIntReturn();
      }
      else if (returnType == Types.FLOAT)
      {
        outf.emitFloatReturn();
      }
      else if (returnType == Types.LONG)
      {
        outf.emitLongReturn();
      }
      else if (returnType == Types.DOUBLE)
      {
        outf.emitDoubleReturn();
      }
      else
      {
        outf.emitObjectReturn();
      }
    }
  }

  /**
   * Control never continues past a return.
   */
  public boolean completesNormally(boolean strictFP)
  {
    return false;
  }

  public boolean usesVariable(Variable var)
    throws CompilationException
  {
    if (linked != null)
      linked.usesVariable(var);
    return true;
  }

  public void writeSource(StringBuffer sb, String indent)
  {
    sb.append(indent);
    if (linked == null)
    {
      sb.append("return;\n");
    }
    else
    {
      sb.append("return ");
      linked.writeSource(sb, indent, false);
      sb.append(";\n");
    }
  }

  /**
   * Returned expression, or null for a bare return.
   */
  public JavaExpression linked;
  public JavaType returnType;
  // the hierachical scope, in which the return statement is used
  public Scope scope;
  // offset of the local variable holding the return value inbetween executing
  // finally blocks
  public int returnVarOffset = -1;
  // a flag, if the return statement calls finally blocks
  public boolean callsFinallies = false;
  // a flag, if the "optimized" way of finally calling is used
  public boolean optimizedFinallyFetch = false;

}
