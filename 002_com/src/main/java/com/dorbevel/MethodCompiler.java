package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.ExpressionStatement;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.compiler.java.JavaStatement;
import com.dorbevel.compiler.java.MethodInvocationExpression;
import com.dorbevel.compiler.java.ReturnStatement;
import com.dorbevel.compiler.java.SetFieldExpression;
import com.dorbevel.compiler.java.SetOuterExpression;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compiles one method of a SourceClass. As a CompileExpression it evaluates to the declaring
 * class, and its operands are the types in its throws clause.
 */
public class MethodCompiler implements CompileExpression
{
  private SourceClass declaringClass;
  private int modifiers;
  private byte[] sourceData;
  private int sourceOffset;
  private int sourceLength;
 
  private List throwsNames;
  private CompileType[] throwsTypes;
  // #ifcomments
  // Either null, or a List whose entries are BracketedRanges,
  // JavaExpressions or CompileTypes.
  // #endif
  protected List parameterRefs;
  // #ifcomments
  // An array with the same length as parameterRefs, but with
  // each entry guaranteed to be a CompileType.
  // #endif
  protected CompileType[] parameterTypes;
  private ByteString methodName;
  private int returnDimensions;
  private CompileType returnType;
  protected StatementBlock scope;
  private int returnStart;
  private int returnEnd;
  /**
   * Next unused local variable slot. long and double values take two consecutive slots.
   */
  private int nextLocalSlot = 0;

  /**#ifcomments 
   * Returns the SourceClass that 
   * contains this method.  
   * #endif  */
  public SourceClass getDeclaringClass()
  {
    return declaringClass;
  }

  /**#ifcomments 
   * Implements CompileExpression to
   * evaluate to the type of the class
   * that declares this method.  
   * #endif  
   */
  public CompileType getType() 
  {
    return declaringClass;
  }

  /**#ifcomments 
   * Returns the exception types declared
   * in this method's throws clause, resolving
   * them on first use.  
   * #endif  
   */
  public CompileType[] getOperands() throws CompilationException
  {
    // Resolved once. throwsNames is cleared after success, and a missing clause becomes
    // EMPTY_TYPES, so later calls return without looking anything up. A failure leaves throwsTypes
    // null, so the next call resolves again.
    if (throwsTypes == null)
    {
      if (throwsNames != null)
      {
        CompileType[] result = new CompileType[throwsNames.size()];
        for (int i = 0; i < throwsNames.size(); i++)
        {
          ByteString name = (ByteString) throwsNames.get(i);
          result[i] = JavaResolver.findClass(declaringClass, name, true);
          if (result[i] == null)
          {
            throw new JavaCompilationException("Throwable class '" + name + "' not found", name);
          }                                                                                 

          // Every name must both resolve and be a subtype of Throwable. The first name that fails
          // aborts the whole clause.
          if (!JavaResolver.isSubtype(result[i], JavaResolver.throwableType))
          {
            throw new JavaCompilationException("'" + name + "' does not extend java.lang.Throwable", name);
          }
        }
        throwsTypes = result;
        throwsNames = null;
      }
      else
      {
        throwsTypes = JavaResolver.EMPTY_TYPES;
      }
    }
    return throwsTypes;
  }

  /**#ifcomments 
   * Compiles the body of this method.
   * #endif  */
  public void compileBody(CompilerContext cc) throws CompilationException
  {
    // Abstract and native methods have no body, so nothing is compiled for them.
    if ((modifiers & (Modifier.ABSTRACT|Modifier.NATIVE)) != 0) return;
    if (scope == null) throw new InternalError("Scope was null for " + this);

    // Have to introduce "this" into the scope before
    // we try to compile the meat of the method, just in
    // case somebody references a member variable or calls
    // a method
    if ((modifiers & Modifier.STATIC) == 0 
      && (scope.variables == null || scope.variables.isEmpty()))
    {
      // Declared only while the scope has no variables yet, so "this" comes ahead of the
      // parameters and a repeated call does not declare it again.
      scope.declareVariable(JavaResolver.thisKeyword.data, 
        ((ByteString) JavaResolver.thisKeyword).offset, 
        JavaResolver.thisKeyword.length,
        this.getDeclaringClass(), Modifier.FINAL);
    }
    // Here isStatic() means a non-static constructor. Its locals begin with the outer instance and
    // then the captured outer variables, the same order createMethodInfo puts in front of the
    // declared arguments.
    if (declaringClass.outer != null && isStatic() 
        && !declaringClass.isPrimitive())
    {
      scope.declareVariable(JavaResolver.outerThisName.data,
        ((ByteString) JavaResolver.outerThisName).offset,
        JavaResolver.outerThisName.length,
        this.getDeclaringClass().outer.type, 0);
      if (declaringClass.outer.outerVariables != null)
      {
        this.nextLocalSlot += declaringClass.outer.outerVariables.size();
      }
    }
    
    // Have to introduce parameter names to the scope
    // before I compile the body, or they won't recognize
    // their parameter names inside.
    if (parameterRefs != null)
    {
      // Fills parameterTypes so parameterTypes[i] is available below.
      getParameterTypes();
      int size = parameterRefs.size();
      for (int i = 0; i < size; i++)
      {
        try
        {
          // Only BracketedRange entries have a name to declare. Any other entry makes this cast
          // fail and goes to the catch.
          BracketedRange br = (BracketedRange) parameterRefs.get(i);
          scope.declareVariable(br.bytes, br.innerStart, br.innerEnd - br.innerStart, parameterTypes[i], br.trimmed? Modifier.FINAL: 0);
        }
        catch (ClassCastException e)
        {
          // Expression parameters only reserve a slot.
          if (parameterRefs.get(i) instanceof JavaExpression)
          {
            JavaExpression expr = (JavaExpression) parameterRefs.get(i);
            // long and double expressions reserve a two-slot pair.
            if (expr.evaluateType() == JavaResolver.longType
                || expr.evaluateType() == JavaResolver.doubleType)
            {
              this.allocateSlot(true);
            }
            else
            {
              this.allocateSlot(false);
            }
          }
          else
          {
            // An entry that is neither a BracketedRange nor a JavaExpression, such as a
            // CompileType, lets the ClassCastException propagate.
            throw e;
          }
        }
      }
    }
    scope.compile(cc, cc.scanner, declaringClass.sourceOffsets);
    // If the body can fall off its end, a method other than a constructor must return void. The
    // error points at a zero-length range at the end of the body.
    if (scope.canCompleteNormally(true))
    {
      if (!isStatic() && evaluateType() != JavaResolver.voidType)
      {
        throw new JavaCompilationException("Must return a value from method '" + getSignature() + "(" + JavaResolver.formatArguments(new ArgumentList(this.getParameterTypes())) + ")' in class '" + this.getType().getSignature() + "'", 
          cc.newByteString(scope.asByteString().data, scope.asByteString().getEnd(), 0));
      }
      // Make it explicit.
      scope.addStatement(new ReturnStatement(
        scope.asByteString().data, 
        scope.asByteString().getEnd(), 0, null, evaluateType(), scope, cc));
    }
    // If the first statement is a special invocation of another constructor, no implicit call is
    // added. When that constructor belongs to this same type, explicitSuper is set and field
    // initializers are not injected here.
    if (this.isStatic())
    {
      // No implicit super() is needed if the
      // first statement already invokes
      // another constructor.
      boolean explicitSuper = false;
      boolean needSuper = true;
      if (scope.getStatementCount() == 0)
      {
        needSuper = true;
      }
      else
      {
        JavaStatement stmt = scope.getStatements()[0];
        if (stmt instanceof ExpressionStatement)
        {
          JavaExpression expr = ((ExpressionStatement) stmt).getExpression();
          if (expr instanceof MethodInvocationExpression)
          {
            MethodInvocationExpression mie = (MethodInvocationExpression) expr;
            if (mie.isSpecial() && mie.getMethod().isStatic())
            {
              needSuper = false;
              if (mie.getMethod().getType() == getType())
              {
                explicitSuper = true;
              }
            }
            else
            {
              needSuper = true;
            }
          }
          else
          {
            needSuper = true;
          }
        }
        else
        {
          needSuper = true;
        }
      }
      if (needSuper)
      {
        // A no-argument constructor of getComponentType() is looked up and inserted only when
        // getComponentType() is not null.
        if (this.getDeclaringClass().getComponentType() != null)
        {
          CompileExpression superCons = JavaResolver.findConstructor(
            scope.getOwner(), cc.pool, methodName,
            this.getDeclaringClass().getComponentType(),
            JavaResolver.EMPTY_ARGS);
          if (superCons == null)
          {
            throw new JavaCompilationException("No constructor found matching " 
              + this.getDeclaringClass().getComponentType().getSignature() + "()",
              cc.newByteString(this.sourceData, this.sourceOffset, 0));
          }
          else
          {
            // Every exception the found constructor throws must be caught by the scope, or
            // compilation stops.
            CompileType[] throwees = superCons.getOperands();
            if (throwees != null)
            {
              for (int i = 0; i < throwees.length; i++)
              {
                if (!scope.catches(throwees[i]))
                {
                  throw new JavaCompilationException("Cannot invoke constructor '" + JavaResolver.describe(superCons) + "' which throws a '" + throwees[i].getSignature() + "' from here, it must either be caught (try { ... } catch(" + throwees[i].getSignature() + " throwable) { ... }) or declared in the method's throws clause (public void method() throws " + throwees[i].getSignature() + ")", 
                    cc.newByteString(this.sourceData, this.sourceOffset, 0));
                }
              }
            }
          }
          Bindable var = scope.findVariable(JavaResolver.thisKeyword);
          // Placed first in the body, with "this" as its receiver.
          scope.insertStatement(0, new ExpressionStatement(
              new MethodInvocationExpression(
                this.sourceData, this.sourceOffset, 0,
                superCons,
                cc.createBindingExpression(
                  this.sourceData, this.sourceOffset, 0,
                  null, var, var.resolveType()),
                JavaResolver.EMPTY_ARGS,
                true, null
              )
            ));
        }
      }
      // Index 1 places it after the constructor call at index 0.
      if (declaringClass.outer != null && !declaringClass.isPrimitive())
      {
        scope.insertStatement(1, new ExpressionStatement(new SetOuterExpression(sourceData, sourceOffset, 0, declaringClass)));
      }
      if (!explicitSuper)
      {
        // Initializers are inserted after the constructor call and any outer assignment, with
        // offset++, so they keep the order in which the fields are declared.
        int offset = (declaringClass.outer != null && !declaringClass.isPrimitive()) ? 2 : 1;

        List fields = declaringClass.getFields();
        if (fields != null)
        {
          for (int i = 0; i < fields.size(); i++)
          {
            CompiledField f = (CompiledField) fields.get(i);

            // Only inject initializers for instance fields.
            if ((f.getSlot() & Modifier.STATIC) != 0) continue;
            if (f.getInitializer() != null)
            {
              ByteString bs = f.getInitializer().asByteString();
              Bindable var = scope.findVariable(JavaResolver.thisKeyword);
              SetFieldExpression sfe = new SetFieldExpression(bs.data, bs.offset, bs.length,
                cc.createBindingExpression(bs.data, bs.offset, bs.length,
                  null, var, var.resolveType()),
                f, f.getInitializer());
              scope.insertStatement(offset++, new ExpressionStatement(bs, sfe, true));
            }
          }
        }
        
      }
    }
    
  }

  /**
   * Setting types here bypasses name resolution. getOperands() then returns these types and never
   * reads throwsNames.
   */
  public void setThrowsTypes(CompileType[] types)
  {
    throwsTypes = types;
  }

  /**#ifcomments 
   * Builds a new MethodCompiler that is associated
   * with the given SourceClass.  
   *  
   * @param sc
   *   the class that declares the method  
   * @param name
   *   the name of this method  
   * @param mods 
   *   the modifiers (public, static, etc) for this method  
   * @param retType
   *   the return type, or null for a void method
   * @param parameters
   *   the parameters of this method, as BracketedRanges,
   *   JavaExpressions or CompileTypes
   * @param throwsNames
   *   the names of the types that are thrown by this method  
   * @param source
   *   the source bytes of the method body, or null if it has none
   * @param offset
   *   the start of the body in source
   * @param length
   *   the length of the body in source
   * @throws CompilationException 
   *#endif  
   */  
  public MethodCompiler(SourceClass sc, ByteString name, int mods,
   ByteString retType, List parameters, 
   List throwsNames, byte[] source, int offset, int length)
    throws CompilationException
  {
    // Interface methods must be either static or abstract.
    if (Modifier.isInterface(sc.getDimensions()) 
        && !Modifier.isAbstract(mods) && !Modifier.isStatic(mods))
    {
      throw new IllegalArgumentException("interface methods must be either static or abstract");
    }
    this.sourceData = source;
    this.sourceOffset = offset;
    this.sourceLength = length;
    declaringClass = sc;
    this.modifiers = mods;
    // A null retType means a void method, and name is used unchanged.
    if (retType == null)
    {
      this.methodName = name;
      this.returnType = JavaResolver.voidType;
    }
    else
    {
      // Find out what the actual return value
      // of the method is.
      BracketedRange br = BracketedRange.parseNew(
        name.data, 
        retType.offset, 
        retType.offset+retType.length,
        name.offset, name.offset + name.length);
      // The return type is not resolved yet. evaluateType() later reads returnStart..returnEnd
      // from name.data and applies returnDimensions.
      this.methodName = new ByteString(name.data, br.innerStart, br.innerEnd - br.innerStart);
      this.returnStart = br.outerStart;
      this.returnEnd = br.outerEnd;
      this.returnDimensions = br.bracketPairs;
    }
    this.throwsNames = throwsNames;
    this.parameterRefs = parameters;
    // With no source the scope stays null. compileBody then throws InternalError unless the method
    // is abstract or native.
    if (source != null)
    {
      this.scope = declaringClass.getUnit().compiler.context.createScope(null, sc, (this.modifiers & Modifier.STATIC) != 0, source, offset, length, this);
    }
  }

  public String toString()
  {
    // describe may throw while resolving types. Falling back to the raw name keeps toString from
    // throwing.
    try
    {
      return "Compiling method " + JavaResolver.describe(this);
    }
    catch (CompilationException e)
    {
      return "Compiling method " + methodName;
    }
  }

  public StatementBlock getScope()
  {
    return this.scope;
  }

  public StatementBlock getCodeScope()
  {
    return this.scope;
  }

  /**#ifcomments 
   * Resolves the parameter types on first use.  
   * @throws CompilationException 
   * #endif  */
  public CompileType[] getParameterTypes()
    throws CompilationException
  {
    CompilerContext cc = declaringClass.getUnit().compiler.context;
    // Resolved once. cc.emptyBytes is a shared scratch ByteString that is overwritten on every
    // lookup, so its text is valid only until the next one.
    if (parameterTypes == null)
    {
      if (parameterRefs == null)
      {
        parameterTypes = JavaResolver.EMPTY_TYPES;
      }
      else
      {
        parameterTypes = new CompileType[parameterRefs.size()];
      }
      for (int i = 0; i < (parameterRefs == null? 0: parameterRefs.size()); i++)
      {
        try
        {
          BracketedRange br = (BracketedRange) parameterRefs.get(i);
          cc.emptyBytes.data = br.bytes;
          ((ByteString) cc.emptyBytes).offset = br.outerStart;
          cc.emptyBytes.length = br.outerEnd - br.outerStart;
          parameterTypes[i] = JavaResolver.findClass(this.getDeclaringClass(), cc.emptyBytes, true);
          if (parameterTypes[i] == null)
          {
            throw new JavaCompilationException("Class not found: '" + cc.emptyBytes + "'", null, -1);
          }
          // Each bracket pair adds one array dimension to the resolved type.
          if (br.getBracketPairs() > 0)
          {
            parameterTypes[i] = parameterTypes[i].getArrayOf(br.getBracketPairs());
          }
        }
        catch (ClassCastException e)
        {
          parameterTypes[i] = (CompileType) parameterRefs.get(i);
        }
      }
    }
    
    return parameterTypes;
  }

  /**#ifcomments 
   * Releases the given local variable slot.
   * If the slot is one of the scope's pending
   * labels, it is removed from them and true
   * is returned.  Otherwise every unallocated
   * slot below it is added as a pending label,
   * the slot counter moves past the given slot
   * and false is returned.
   * #endif  */
  public boolean releaseSlot(short slot)
  {
    for (int i = 0; i < scope.pendingCount; i++)
    {
      if (scope.pendingLabels[i] == slot)
      {
        scope.pendingCount--;
        System.arraycopy(scope.pendingLabels, i + 1, scope.pendingLabels, i, scope.pendingLabels.length - i - 1);
        return true;
      }
    }
    if (this.nextLocalSlot <= slot)
    {
      // For example, with nextLocalSlot 3, releasing slot 6 marks 3, 4 and 5 as pending and sets
      // nextLocalSlot to 7.
      for (int i = nextLocalSlot; i < slot; i++)
      {
        scope.addLabel((short) i, false);
      }
      nextLocalSlot = slot + 1;
      return false;
    }
    return false;
  }

  public ByteString getSignature()
  {
    return methodName;
  }

  public MethodInfo createMethodInfo(CompilerContext cc) throws CompilationException
  {
    CompileType[] argTypes = this.getParameterTypes();
    int extra = 0;
    // Names are compared by reference, so a constructor's methodName must be the very
    // constructorName instance.
    if (methodName == JavaResolver.constructorName && declaringClass.outer != null)
    {
      // Constructors of inner classes take the outer instance
      // and the captured outer variables ahead of their own arguments.
      extra = (declaringClass.isPrimitive()? 0: 1)
        + (declaringClass.outer.outerVariables == null? 0: declaringClass.outer.outerVariables.size());
      // For example, a class that is not isPrimitive, with two captured variables and one declared
      // argument, gives extra 3 and types [outer.type, v1, v2, arg].
      CompileType[] types = new CompileType[argTypes.length + extra];
      int ctr = 0;
      if (!declaringClass.isPrimitive())
      {
        types[ctr++] = declaringClass.outer.type;
      }
      if (declaringClass.outer.outerVariables != null)
      {
        // Captured variable types follow the iteration order of the outerVariables map.
        for (Iterator it = declaringClass.outer.outerVariables.entrySet().iterator(); it.hasNext();)
        {
          Map.Entry entry = (Map.Entry) it.next();
          Bindable b = (Bindable) entry.getKey();
          types[ctr++] = b.resolveType();
        }
      }
      System.arraycopy(argTypes, 0, types, extra, argTypes.length);
      argTypes = types;
      this.nextLocalSlot = this.parameterTypes.length;
    }
    ByteString methodType = cc.methodSignature(argTypes, this.evaluateType());
    MethodInfo result = new MethodInfo(this.getSignature(), methodType, this.modifiers);
    
    // Only methods with a body get a code attribute.
    if ((modifiers & (Modifier.ABSTRACT|Modifier.NATIVE)) == 0)
    {
      result.addAttribute(new MethodBodyCode(this));
    }
    // getOperands() resolves the throws clause as a side effect. The exceptions attribute is
    // written only when the result is not EMPTY_TYPES.
    if (throwsTypes != null && throwsTypes != JavaResolver.EMPTY_TYPES || this.getOperands() != null)
    {
      if (throwsTypes != JavaResolver.EMPTY_TYPES)
      {
        ByteString[] throwsSigs = new ByteString[throwsTypes.length];
        for (int i = 0; i < throwsSigs.length; i++)
        {
          throwsSigs[i] = throwsTypes[i].toByteString(false);
        }
        result.exceptions = throwsSigs;
      }
    }
    return result;
  }

  /**
   * Only parameterRefs is cleared. Resolved parameterTypes are kept, while compileBody stops
   * declaring parameter variables.
   */
  public void clearParameterTypes()
  {
    parameterRefs = null;
  }

  /**#ifcomments 
   * Allocate a slot in local memory
   * for a variable.  
   * 
   * @param wide
   *   if true, then the variable takes
   *   up two word slots and is of type
   *   double or long.  
   * #endif  */
  public short allocateSlot(boolean wide)
  {
    // Slots released earlier are reused before a fresh slot is taken. A narrow value takes the
    // most recently added pending slot.
    if (scope.pendingCount > 0)
    {
      if (!wide)
      {
        return (short) scope.pendingLabels[--scope.pendingCount];
      }
      else
      {
        for (int i = scope.pendingCount - 1; i >= 1; i--)
        {
          // A wide value needs two adjacent pending slots and gets the lower one. For example,
          // pending [2, 5, 6] returns 5 and leaves [2].
          if (scope.pendingLabels[i - 1] == scope.pendingLabels[i] - 1)
          {
            int retval = scope.pendingLabels[i - 1];
            System.arraycopy(scope.pendingLabels, i + 1, scope.pendingLabels, i - 1, scope.pendingCount - (i + 1));
            scope.pendingCount -= 2;
            return (short) retval;
          }
        }
      }
    }
    // A wide allocation takes two slots. For example, with nextLocalSlot 4 it returns 4 and leaves
    // 6.
    int retval = nextLocalSlot++;
    if (wide)
    {
      nextLocalSlot++;
    }
    return (short) retval;
  }

  /**#ifcomments 
    * Implements the CompileExpression interface.
    * For methods, this fetches the access modifiers
    * for the method (Modifier.STATIC, Modifier.PUBLIC, 
    * etc).  
    *  
    * @return 
    * the access modifiers of the method  
    * #endif  
    */
  public int getDimensions()
  {
    return this.modifiers;
  }

  /**#ifcomments 
   * True if this method is a non-static constructor.
   * #endif  */
  public boolean isStatic()
  {
    return JavaResolver.constructorName == this.methodName && (this.modifiers & Modifier.STATIC) == 0;
  }

  /**#ifcomments 
   * Evaluates to the return type of the method,
   * which may be void, resolving it on first use.  
   *  
   * #endif  */
  public CompileType evaluateType()
    throws CompilationException
  {
    CompilerContext cc = declaringClass.getUnit().compiler.context;
    // Void is set in the constructor. Any other return type is resolved here once, through the
    // shared cc.emptyBytes.
    if (returnType == null)
    {
      cc.emptyBytes.data = methodName.data;
      ((ByteString) cc.emptyBytes).offset = returnStart;
      cc.emptyBytes.length = returnEnd - returnStart;
      returnType = JavaResolver.findClass(this.getDeclaringClass(), cc.emptyBytes, true);
      if (returnType == null)
      {
        throw new JavaCompilationException("Class not found: '" + cc.emptyBytes + "'", null, -1);
      }
      if (this.returnDimensions != 0)
      {
        returnType = returnType.getArrayOf(this.returnDimensions);
      }
    }
    return returnType;
  }
}
