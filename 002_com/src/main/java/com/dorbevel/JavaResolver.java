/*
 * Resolves Java types and methods for a compiler. It holds interned names and shared type
 * constants, maps source and descriptor type names to CompileType objects, decides assignability
 * and access, and picks the method a call binds to. resolveMethod drives method lookup: it clears
 * the per-context MethodCandidates, then calls searchMethods on the type, on each type reached
 * through getComponentType and, when the type's getDimensions() bits include 0x200 or 0x400, on
 * its direct interfaces. It then asks the candidates for the most specific match, or builds an
 * error from the last near match. The constants rely on static initialization order, so stringPool
 * and coreLoader are set before the names and type objects built from them.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.JavaExpression;
import com.dorbevel.util.ByteString;

import java.io.IOException;

/**
 * Almost everything here is static; the only instance state is the small CompilerContext pool used
 * by acquireContext and releaseContext.
 */
public class JavaResolver
{
  /**
   * Must be set before the primitive and core type constants below, because they pass it to their
   * constructors and static fields initialize in textual order.
   */
  public static final ClassRepository coreLoader = createCoreLoader();

  /**
   * Read once, when the class loads, from the "assert" property through SystemProperties,
   * defaulting to true; changing the property afterwards has no effect on this value.
   */
  public static final boolean assertionsEnabled
      = SystemProperties.getBooleanProperty("assert", true);

  /**
   * Shared zero-length arrays spare callers an allocation, and since they have no elements there
   * is nothing in them to change.
   */
  public static final CompileType[] EMPTY_TYPES = new CompileType[0];

  public static final CompileExpression[] EMPTY_METHODS
      = new CompileExpression[0];

  public static final ArgumentList EMPTY_ARGS = new ArgumentList();

  /**
   * Read once at class load from "compiler.debug", defaulting to false.
   */
  public static final boolean debugEnabled
      = SystemProperties.getBooleanProperty("compiler.debug", false);

  /* String constants */

  static final StringPool stringPool = new StringPool();

  /**
   * Every name constant below is interned through stringPool, so stringPool must be initialized
   * above all of them.
   */
  static final ByteString emptyString = stringPool.intern("");

  static final MethodCompiler[] EMPTY_BINDINGS = new MethodCompiler[0];

  public static final ByteString nullName = stringPool.intern("null");

  static final ByteString voidName = stringPool.intern("void");

  static final ByteString booleanName = stringPool.intern("boolean");

  static final ByteString byteName = stringPool.intern("byte");

  static final ByteString shortName = stringPool.intern("short");

  static final ByteString charName = stringPool.intern("char");

  static final ByteString intName = stringPool.intern("int");

  static final ByteString floatName = stringPool.intern("float");

  static final ByteString longName = stringPool.intern("long");

  static final ByteString doubleName = stringPool.intern("double");

  /**
   * "[C" is the class-file descriptor form of char[]; both resolveType overloads map it straight
   * to charArrayType before any bracket stripping.
   */
  static final ByteString charArrayName = stringPool.intern("[C");

  static final ByteString objectClassName
      = stringPool.intern("java.lang.Object");

  static final ByteString simpleObjectName = stringPool.intern("Object");

  static final ByteString stringClassName
      = stringPool.intern("java.lang.String");

  public static final ByteString stringInternalName
      = stringPool.intern("java/lang/String");

  public static final ByteString classClassName
      = stringPool.intern("java.lang.Class");

  static final ByteString simpleStringName = stringPool.intern("String");

  static final ByteString throwableClassName
      = stringPool.intern("java.lang.Throwable");

  static final ByteString runtimeExceptionName
      = stringPool.intern("java.lang.RuntimeException");

  static final ByteString errorClassName = stringPool.intern("java.lang.Error");

  static final ByteString classSuffix = stringPool.intern(".class");

  /**
   * Name of the class-file attribute that carries a field's constant value.
   */
  static final ByteString constantValueAttr
      = stringPool.intern("ConstantValue");

  static final ByteString strictfpKeyword = stringPool.intern("strictfp");

  static final ByteString nativeKeyword = stringPool.intern("native");

  static final ByteString packageKeyword = stringPool.intern("package");

  /**
   * Each built-in name's hash is cached so resolveType can rule out most names with one int
   * comparison before calling equals; a matching hash alone is never taken as proof.
   */
  public static final int voidHash = voidName.hashCode();

  public static final int booleanHash = booleanName.hashCode();

  public static final int byteHash = byteName.hashCode();

  public static final int shortHash = shortName.hashCode();

  public static final int charHash = charName.hashCode();

  public static final int intHash = intName.hashCode();

  public static final int floatHash = floatName.hashCode();

  public static final int longHash = longName.hashCode();

  public static final int doubleHash = doubleName.hashCode();

  public static final int charArrayHash = charArrayName.hashCode();

  public static final int objectHash = objectClassName.hashCode();

  public static final int simpleObjectHash = simpleObjectName.hashCode();

  public static final int stringClassHash = stringClassName.hashCode();

  public static final int simpleStringHash = simpleStringName.hashCode();

  public static final ByteString javaLangPackage
      = stringPool.intern("java.lang");

  public static final ByteString assertKeyword = stringPool.intern("assert");

  public static final ByteStringHolder emptyPackage
      = new ByteStringHolder(emptyString);

  public static final ByteStringHolder javaLangPackageRef
      = new ByteStringHolder(javaLangPackage);

  static final ByteString throwableVarName = stringPool.intern("$throwable");

  public static final ByteString finallyReturnStorage
      = stringPool.intern("$objecReturnFinallyStorage");

  public static final ByteString finallyReturnStorageDouble
      = stringPool.intern("$objecReturnFinallyStorageDouble");

  /**
   * Type of the null literal: a LoadedClass named "null" backed by Object.class. isAssignable
   * accepts it for any reference target, and argsToString prints it as null.
   */
  public static final LoadedClass nullType
      = new LoadedClass(nullName, coreLoader, Object.class);

  /**
   * Each primitive is a PrimitiveType, which isAssignable relies on through its instanceof tests.
   * void is one too, although isPrimitiveType and isNumericPrimitive both leave it out.
   */
  public static final LoadedClass voidType =
      new PrimitiveType(voidName, coreLoader, void.class);

  public static final LoadedClass booleanType =
      new PrimitiveType(booleanName, coreLoader, boolean.class);

  public static final LoadedClass byteType =
      new PrimitiveType(byteName, coreLoader, byte.class);

  public static final LoadedClass shortType =
      new PrimitiveType(shortName, coreLoader, short.class);

  public static final LoadedClass charType =
      new PrimitiveType(charName, coreLoader, char.class);

  public static final LoadedClass intType =
      new PrimitiveType(intName, coreLoader, int.class);

  public static final LoadedClass floatType =
      new PrimitiveType(floatName, coreLoader, float.class);

  public static final LoadedClass doubleType =
      new PrimitiveType(doubleName, coreLoader, double.class);

  public static final LoadedClass longType =
      new PrimitiveType(longName, coreLoader, long.class);

  /**
   * The cast requires getArrayOf to return an ArrayType for a one-dimensional char array;
   * otherwise class initialization fails with ClassCastException.
   */
  static final ArrayType charArrayType
      = (ArrayType) charType.getArrayOf(1);

  /**
   * Looked up through coreLoader by coreType. A lookup failure becomes an InternalError, which
   * aborts initialization of this class.
   */
  static final CompileType objectType = coreType(objectClassName);

  public static final CompileType stringType = coreType(stringClassName);

  static final CompileType throwableType = coreType(throwableClassName);

  static
  {
    nullType.setName(nullName);
  }

  // Expression constants
  public static final JavaExpression intIncrement
      = new IntConstant(intName.data,
        intName.offset, 0, intType, 1);

  /**
   * Like intIncrement, it points at intName's bytes with zero length, so it carries no source text
   * of its own; only the value -1 differs.
   */
  public static final JavaExpression intDecrement
      = new IntConstant(intName.data,
        intName.offset, 0, intType,
        -1);

  static final ByteString syntheticKeyword = stringPool.intern("synthetic");

  static final ByteString superKeyword = stringPool.intern("super");

  static final ByteString finallyKeyword = stringPool.intern("finally");

  static final ByteString catchKeyword = stringPool.intern("catch");

  static final ByteString switchKeyword = stringPool.intern("switch");

  static final ByteString caseKeyword = stringPool.intern("case");

  static final ByteString defaultKeyword = stringPool.intern("default");

  static final ByteString instanceofKeyword = stringPool.intern("instanceof");

  static final ByteString tryKeyword = stringPool.intern("try");

  static final ByteString synchronizedKeyword
      = stringPool.intern("synchronized");

  static final ByteString doKeyword = stringPool.intern("do");

  static final ByteString forKeyword = stringPool.intern("for");

  /**
   * JVM name and descriptor of a class's static initializer, which takes no arguments and returns
   * void.
   */
  static final ByteString staticInitName = stringPool.intern("<clinit>");

  static final ByteString staticInitDescriptor = stringPool.intern("()V");

  static final ByteString equalsSign = stringPool.intern("=");

  public static final ByteString lengthName = stringPool.intern("length");

  static final ByteString returnKeyword = stringPool.intern("return");

  static final ByteString ifKeyword = stringPool.intern("if");

  static final ByteString transientKeyword = stringPool.intern("transient");

  static final ByteString elseKeyword = stringPool.intern("else");

  public static final ByteString trueLiteral = stringPool.intern("true");

  public static final ByteString falseLiteral = stringPool.intern("false");

  static final ByteString importKeyword = stringPool.intern("import");

  static final ByteString semicolon = stringPool.intern(";");

  static final ByteString staticKeyword = stringPool.intern("static");

  static final ByteString extendsKeyword = stringPool.intern("extends");

  static final ByteString classKeyword = stringPool.intern("class");

  static final ByteString interfaceKeyword = stringPool.intern("interface");

  static final ByteString publicKeyword = stringPool.intern("public");

  static final ByteString protectedKeyword = stringPool.intern("protected");

  static final ByteString privateKeyword = stringPool.intern("private");

  static final ByteString abstractKeyword = stringPool.intern("abstract");

  static final ByteString finalKeyword = stringPool.intern("final");

  static final ByteString volatileKeyword = stringPool.intern("volatile");

  static final ByteString openBrace = stringPool.intern("{");

  static final ByteString openParen = stringPool.intern("(");

  static final ByteString openBracket = stringPool.intern("[");

  static final ByteString closeBracket = stringPool.intern("]");

  static final ByteString closeParen = stringPool.intern(")");

  static final ByteString comma = stringPool.intern(",");

  static final ByteString throwsKeyword = stringPool.intern("throws");

  static final ByteString throwKeyword = stringPool.intern("throw");

  public static final ByteString outerThisName = stringPool.intern("this$0");

  public static final ByteString thisKeyword = stringPool.intern("this");

  static final ByteString arraySuffix = stringPool.intern("[]");

  static final ByteString newKeyword = stringPool.intern("new");

  /**
   * JVM method name for constructors.
   */
  public static final ByteString constructorName = stringPool.intern("<init>");

  static final ByteString whileKeyword = stringPool.intern("while");

  static final ByteString implementsKeyword = stringPool.intern("implements");

  static final ByteString javaLangPrefix = stringPool.intern("java.lang.");

  static final ByteString breakKeyword = stringPool.intern("break");

  static final ByteString continueKeyword = stringPool.intern("continue");

  /* Pool of reusable contexts */
  private CompilerContext[] freeContexts = new CompilerContext[10];

  /**
   * Number of filled slots at the front of freeContexts. Together the two fields act as a stack
   * capped at 10 entries; slots at this index and above are ignored.
   */
  private int freeContextCount;

  /**
   * Tests identity against the eight value primitives. voidType and nullType give false, as does
   * any object that is equal to a primitive but not the same instance.
   */
  public static boolean isPrimitiveType(CompileType type)
  {
    return (type == booleanType || type == byteType || type == shortType ||
            type == charType
            || type == intType || type == floatType || type == longType ||
            type == doubleType);
  }

  /**
   * Finds the method named name on type that accepts args and is accessible from from. An exact
   * accessible match is returned as soon as one is seen; otherwise the best assignable candidate
   * is returned. Failing both, an error is thrown, preferring a precise message built from the
   * last near miss over a generic one.
   */
  public static CompileExpression resolveMethod(CompileType from,
                                                CompilerContext context,
                                                CompileType type,
                                                ByteString name,
                                                ArgumentList args)
      throws CompilationException
  {
    // Calls named isInitialized on a type whose signature reads com.dorbevel.server.Server stop
    // here with an InternalError, before any lookup starts.
    if (type.getSignature().matchesString("com.dorbevel.server.Server") &&
        name.matchesString("isInitialized"))
    {
      throw new InternalError();
    }

    // The candidate list lives on the context and is reused across calls, so it is reset here.
    // searchMethods then adds to it for every type searched below rather than each type starting
    // fresh.
    MethodCandidates candidates = context.pool;
    candidates.count = 0;
    candidates.lastMatch = null;
    // An exact, accessible match on the type itself ends the search, even if a supertype declares
    // one as well.
    CompileExpression method = searchMethods(from, candidates, type, name, args);

    if (method != null)
    {
      return method;
    }

    // Walks upward through getComponentType until it reaches null. The first exact accessible
    // match wins, so a subclass method shadows an inherited one with the same parameter types.
    for (CompileType superType = type.getComponentType();
        superType != null;
        superType = superType.getComponentType())
    {
      method = searchMethods(from, candidates, superType, name, args);

      if (method != null)
      {
        return method;
      }
    }

    // interfaces and abstract classes also search their interfaces
    int modifiers = type.getDimensions();
    // Only the direct interfaces of the starting type are searched; interfaces of its supertypes
    // and superinterfaces are not reached from here.
    if ((modifiers & 0x200) != 0 || (modifiers & 0x400) != 0)
    {
      CompileType[] interfaces = type.getInterfaces();

      if (interfaces != null)
      {
        for (int i = 0; i < interfaces.length; i++)
        {
          method = searchMethods(from, candidates, interfaces[i], name, args);

          if (method != null)
          {
            return method;
          }
        }
      }
    }

    // Reached only when no exact accessible match exists. Candidates now holds every accessible
    // method, from every type searched, whose parameters accept the arguments, and
    // selectMostSpecific chooses among them.
    if (candidates.count > 0)
    {
      method = candidates.selectMostSpecific(name);

      if (method != null)
      {
        return method;
      }
    }

    // With no usable candidate, lastMatch is the nearest miss. It is checked in order: access,
    // then arity, then each argument, and the first failing test decides the message. If it passes
    // all three, or no method by that name was seen at all, the generic error at the end is
    // thrown.
    if (candidates.lastMatch != null)
    {
      if (!isAccessible(from,
                        candidates.lastMatch.getType(),
                        candidates.lastMatch.getDimensions()))
      {
        throw new JavaCompilationException("Cannot access " +
                                           accessName(candidates
                                                      .lastMatch
                                                      .getDimensions()) +
                                           " method '" +
                                           methodSignature(candidates
                                                           .lastMatch) +
                                           "' from '" +
                                           from.getSignature() +
                                           "'",
                                           name);
      }

      // For example, a lastMatch taking two parameters called with three arguments reports "Too
      // many arguments"; called with one, it reports "Too few".
      if (candidates.lastMatch.getParameterTypes().length != args.count)
      {
        if (candidates.lastMatch.getParameterTypes().length < args.count)
        {
          throw new JavaCompilationException("Too many arguments in call to '" +
                                             methodSignature(candidates
                                                             .lastMatch) +
                                             "'",
                                             name);
        }
        else
        {
          throw new JavaCompilationException("Too few arguments in call to '" +
                                             methodSignature(candidates
                                                             .lastMatch) +
                                             "'",
                                             name);
        }
      }

      // Arity already matches here, so the indexes line up. The first argument that isAssignable
      // rejects is reported, positioned on that argument's expression.
      for (int i = 0;
          i < candidates.lastMatch.getParameterTypes().length; i++)
      {
        if (!isAssignable(args.argumentTypes[i],
                          candidates.lastMatch.getParameterTypes()[i]))
        {
          new Throwable().printStackTrace();

          throw new JavaCompilationException("Cannot implicitly convert type '" +
                                             args
                                             .argumentTypes[i].getSignature() +
                                             "' to type '" +
                                             candidates.lastMatch
                                             .getParameterTypes()[i]
                                             .getSignature() +
                                             "' in call to '" +
                                             methodSignature(candidates
                                                             .lastMatch) +
                                             "'",
                                             args.expressions[i]);
        }
      }
    }

    throw new JavaCompilationException("No method found matching '" +
                                       name + "(" +
                                       argsToString(args) + ")" +
                                       "' in '" +
                                       type.getSignature() +
                                       "'",
                                       name);
  }

  /**
   * long and double fill two operand-stack slots on the JVM, so they need pop2; every other type
   * gets a single pop.
   */
  public static void emitPop(BytecodeEmitter emitter,
                             CompileType type)
                      throws IOException
  {
    if (type == JavaResolver.longType || type == JavaResolver.doubleType)
    {
      emitter.pop2();
    }
    else
    {
      emitter.pop();
    }
  }

  /**
   * Pushes the context for reuse. Once ten are held, further contexts are simply dropped. Callers
   * must stop using a context after releasing it, because acquireContext may hand the same object
   * out again.
   */
  public void releaseContext(CompilerContext context)
  {
    if (freeContextCount < 10)
    {
      freeContexts[freeContextCount++] = context;
    }
  }

  /**
   * Climbs from the system class loader to the topmost loader reachable by getParent, the one
   * whose parent is null, and wraps it in a ClassRepository. A CompilationException is turned into
   * an InternalError because this runs inside a static initializer, where a checked exception
   * cannot propagate.
   */
  public static ClassRepository createCoreLoader()
  {
    ClassLoader coreLoader = ClassLoader.getSystemClassLoader();

    ClassLoader parent;

    while ((parent = coreLoader.getParent()) != null)
    {
      coreLoader = parent;
    }

    try
    {
      return new ClassRepository(null, null, coreLoader,
                                 true);
    }
    catch (CompilationException e)
    {
      throw new InternalError(e.getMessage());
    }
  }

  /**
   * Decides whether a value of type from may be used where to is expected, checking in order:
   * identity, arrays, primitive targets, primitive sources, the null type, interfaces to Object,
   * interface targets, and finally the class chain. No boxing or narrowing is considered.
   */
  public static boolean isAssignable(CompileType from,
                                     CompileType to)
                              throws CompilationException
  {
    if (from == to)
    {
      return true;
    }
    else if (from instanceof ArrayType)
    {
      ArrayType fromType = (ArrayType) from;

      if (to instanceof ArrayType)
      {
        ArrayType toType = (ArrayType) to;

        // At equal depth only the element types are compared, so int[][] to long[][] reduces to
        // int to long and follows the primitive rules below.
        if (fromType.getDimensions2() == toType.getDimensions2())
        {
          return isAssignable(fromType.getElementType(),
                              toType.getElementType());
        }
        else if (toType.getDimensions2() < fromType.getDimensions2())
        { // compare the source, reduced by the target's dimensions, with the target's element type
          // For example, int[][] to Object[]: the target has one dimension, so the source is
          // reduced to int[]. Then int[] against Object takes the array branch and returns true.
          return isAssignable(fromType.getArrayOf(-toType.getDimensions2()),
                              toType.getElementType());
        }
        else
        {
          return false;
        }
      }
      else if (to == objectType)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if (to instanceof PrimitiveType)
    {
      if (!(from instanceof PrimitiveType))
      {
        return false;
      }

      // Only these widenings are accepted: byte, short or char to int; those or int to float or
      // long; all of those plus long and float to double; and byte to short. Nothing converts to
      // byte, char or boolean, and identical types were already accepted at the top.
      if (to == JavaResolver.intType)
      {
        return (from == JavaResolver.byteType ||
                from == JavaResolver.shortType || from == JavaResolver.charType
                );
      }
      else if (to == JavaResolver.floatType)
      {
        return (from == JavaResolver.byteType ||
                from == JavaResolver.shortType || from == JavaResolver.charType
                ||
                from == JavaResolver.intType);
      }
      else if (to == JavaResolver.longType)
      {
        return (from == JavaResolver.byteType ||
                from == JavaResolver.shortType || from == JavaResolver.charType
                ||
                from == JavaResolver.intType);
      }
      else if (to == JavaResolver.doubleType)
      {
        return (from == JavaResolver.byteType ||
                from == JavaResolver.shortType || from == JavaResolver.charType
                ||
                from == JavaResolver.intType || from == JavaResolver.longType ||
                from == JavaResolver.floatType);
      }
      else if (to == JavaResolver.shortType)
      {
        if (from != JavaResolver.byteType)
        {
          return false;
        }

        return true;
      }
      else if (to == JavaResolver.byteType)
      {
        return false;
      }

      return false;
    }
    else if (from instanceof PrimitiveType)
    {
      // A primitive never converts to a reference type here, since boxing is not modelled.
      return false;
    }
    else if (from == nullType)
    {
      // The null type fits any reference target; primitive targets were already handled above.
      return true;
    }
    else if (((from.getDimensions() & 0x200) != 0) && (to == objectType))
    {
      // A type whose getDimensions() has bit 0x200 set is accepted wherever Object is expected.
      return true;
    }
    else if ((to.getDimensions() & 0x200) != 0)
    {
      // Only the direct interfaces returned by getInterfaces are compared, first by identity and
      // then by equals. A superinterface, or an interface declared on a superclass, is not found.
      CompileType[] interfaces = from.getInterfaces();

      for (int i = 0; i < interfaces.length; i++)
      {
        if (interfaces[i] == to)
        {
          return true;
        }
      }

      for (int i = 0; i < interfaces.length; i++)
      {
        if (interfaces[i].equals(to))
        {
          return true;
        }
      }

      return false;
    }

    // A class target matches only if it is the same instance as some type on from's
    // getComponentType chain.
    for (CompileType superType = from.getComponentType();
        superType != null;
        superType = superType.getComponentType())
    {
      if (to == superType)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Walks from type through each getSuperType, starting with type itself, and returns the first
   * one isAssignable accepts for superType, or null when the chain ends.
   */
  public static CompileType findAssignableSuper(CompileType type,
                                                CompileType superType)
                                         throws CompilationException
  {
    for (; type != null; type = type.getSuperType())
    {
      if (isAssignable(type, superType))
      {
        return type;
      }
    }

    return null;
  }

  /**
   * from is an index into string.data, not an offset relative to string, and the length is
   * string.getEnd() minus from. For example, if getEnd() is 15 and from is 12, the slice is 3
   * bytes long.
   */
  public static ByteString sliceFrom(CompilerContext pool,
                                     int from,
                                     ByteString string)
  {
    return pool.newByteString(string.data, from, string.getEnd() - from);
  }

  /**
   * Spans from the start of from to the end of to, but takes bytes from to.data only. Both
   * expressions must therefore lie in the same buffer, and from must not begin after to ends.
   */
  public static ByteString sliceFrom(CompilerContext pool,
                                     JavaExpression from,
                                     JavaExpression to)
  {
    return pool.newByteString(to.data,
                              from.offset,
                              to.getEnd() - from.offset);
  }

  /**
   * Looks up name among the members of type, which must be sorted by signature in the byte order
   * compareBytes gives, the same order sortMethods produces. It returns an exact accessible match
   * at once. Otherwise it adds accessible assignable overloads to candidates, records near misses
   * in lastMatch, and returns null. A bisection narrows the range first, and a linear scan
   * finishes the search whenever the bisection never lands on the name.
   */
  public static CompileExpression searchMethods(CompileType from,
                                                MethodCandidates candidates,
                                                CompileType type,
                                                ByteString name,
                                                ArgumentList args)
                                         throws CompilationException
  {
    CompileExpression[] results = type.getMembers();

    if (results.length == 0)
    {
      return null;
    }

    int low = results.length;
    int test = low / 2;
    int textLength = 4;
    int highIndex = -1;
    int lowIndex = low;

    // binary search over the members sorted by name
    do
    {
      // compareBytes is positive when the member's name sorts after the sought name, which moves
      // the probe down, and negative when it sorts before, which moves the probe up.
      int textCandidate =
        results[test].getSignature().compareBytes(name);

      if (textCandidate == 0)
      {
        // Overloads share a name and sit next to each other, so the probe backs up to the first of
        // them, and the loop below visits each overload in order.
        while (test > 0 && results[test - 1].getSignature().equals(name))
        {
          test--;
        }

        do
        {
          CompileType[] params = results[test].getParameterTypes();

          // Exact test: every argument type must be the very same instance as the corresponding
          // parameter type.
          if (params.length == args.count)
          {
            int wilco;

            for (wilco = 0;
                wilco < args.count && args.argumentTypes[wilco] == params[wilco];
                wilco++)
            {
              ;
            }

            // An exact accessible match returns immediately. An exact but inaccessible one
            // overwrites lastMatch, so later error messages name it rather than a looser miss.
            if (wilco == args.count)
            {
              if (isAccessible(from, type, results[test].getDimensions()))
              {
                return results[test];
              }
              else
              {
                candidates.lastMatch = results[test];
              }
            }
            else if (candidates.lastMatch == null)
            {
              candidates.lastMatch = results[test];
            }

            // Second pass over the same overload, accepting each argument that is identical or
            // isAssignable to its parameter. An exact match rejected above for access is seen
            // again here and, still inaccessible, only fills an empty lastMatch.
            for (wilco = 0;
                wilco < args.count &&
                (args.argumentTypes[wilco] == params[wilco] ||
                 isAssignable(args.argumentTypes[wilco], params[wilco])); wilco++)
            {
              ;
            }

            if (wilco == args.count)
            {
              if (candidates == null)
              {
                candidates = new MethodCandidates();
              }

              if (!isAccessible(from, type, results[test].getDimensions()))
              {
                if (candidates.lastMatch == null)
                {
                  candidates.lastMatch = results[test];
                }
              }
              else
              {
                candidates.add(results[test]);
              }
            }
          }
          else if (candidates.lastMatch == null)
          {
            candidates.lastMatch = results[test];
          }

          test++;
        }
        while (test < results.length &&
               results[test].getSignature().equals(name));

        // Returns null after visiting the whole run of equal names, even when candidates were
        // added; the caller decides among them.
        return null;
      }
      else if (textCandidate > 0)
      {
        // The member sorts after name, so this index becomes the upper bound and the probe moves
        // down by n / textLength, where n is the member count.
        lowIndex = test;
        test -= (low / textLength);

        if (test < 0)
        {
          return null;
        }
      }
      else
      {
        // The member sorts before name, so this index becomes the lower bound and the probe moves
        // up by the same step.
        highIndex = test;
        test += low / textLength;

        if (test >= low)
        {
          return null;
        }
      }

      // The step halves each round. With 16 members the probe starts at 8 and moves by 4, 2 and
      // then 1, and the loop stops once textLength reaches 32. With 3 members the body runs once
      // with a step of 0, and the scan below covers the rest.
      textLength *= 2;
    }
    while (textLength <= low);

    // scan the remaining range linearly
    for (int i = highIndex + 1; i < lowIndex; i++)
    {
      // The scan covers the range between the last probe that sorted before the name and the first
      // that sorted after it. It applies the same exact-then-assignable tests as above to each
      // member.
      int textCompare = (results[i].getSignature().compareBytes(name));

      if (textCompare == 0)
      {
        CompileType[] params = results[i].getParameterTypes();

        if (params.length != args.count)
        {
          if (candidates.lastMatch == null)
          {
            candidates.lastMatch = results[i];
          }
        }
        else
        {
          int wilco;

          for (wilco = 0;
              wilco < args.count && args.argumentTypes[wilco] == params[wilco];
              wilco++)
          {
            ;
          }

          if (wilco == args.count)
          {
            if (isAccessible(from, type, results[i].getDimensions()))
            {
              return results[i];
            }
            else
            {
              candidates.lastMatch = results[i];
            }
          }
          else if (candidates.lastMatch == null)
          {
            candidates.lastMatch = results[i];
          }

          for (wilco = 0;
              wilco < args.count &&
              (args.argumentTypes[wilco] == params[wilco] ||
               isAssignable(args.argumentTypes[wilco], params[wilco]));
              wilco++)
          {
            ;
          }

          if (wilco == args.count)
          {
            if (candidates == null)
            {
              candidates = new MethodCandidates();
            }

            if (!isAccessible(from, type, results[i].getDimensions()))
            {
              if (candidates.lastMatch == null)
              {
                candidates.lastMatch = results[i];
              }
            }
            else
            {
              candidates.add(results[i]);
            }
          }
        }
      }

      // Stops at the first member beyond the name, since the sort order means no later member can
      // match.
      if (textCompare > 0)
      {
        break;
      }
    }

    return null;
  }

  /**
   * Accepts ASCII letters, '.', '[', ']', '_', '$', any byte of 0x80 or above (negative as a Java
   * byte, as in multi-byte UTF-8), and digits anywhere except the first byte. Empty input gives
   * false. For example, "a.b[]" passes, while "1a" and "a b" fail.
   */
  public static boolean isIdentifier(ByteString name)
  {
    if (name.length < 1)
    {
      return false;
    }

    for (int i = 0; i < name.length; i++)
    {
      byte chr = name.data[name.offset + i];

      if ((chr < 97 || chr > 122) && (chr < 65 || chr > 90) && chr != '.' &&
          chr != '[' && chr != ']' && chr != '_' && chr != '$' && chr >= 0 &&
          (i <= 0 || (chr < 48 || chr > 57)))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Tests public, then protected, then private, using the class-file access flag bits 1, 4 and 2.
   * A value with several of these bits reports the first that matches: 5 gives "public", and 0
   * gives "package access".
   */
  public static String accessName(int access)
  {
    if ((access & 1) != 0)
    {
      return "public";
    }
    else if ((access & 4) != 0)
    {
      return "protected";
    }
    else if ((access & 2) != 0)
    {
      return "private";
    }
    else
    {
      return "package access";
    }
  }

  /**
   * Joins each argument type's signature with ", ". The null type prints as "null" and a missing
   * type as "<unknown>", so an argument list of some type followed by nullType reads "<its
   * signature>, null".
   */
  public static String argsToString(ArgumentList args)
  {
    StringBuffer out = new StringBuffer();

    for (int i = 0; i < args.count; i++)
    {
      if (i > 0)
      {
        out.append(", ");
      }

      if (args.argumentTypes[i] == nullType)
      {
        out.append("null");
      }
      else if ((args == null) || (args.argumentTypes == null) ||
               (args.argumentTypes[i] == null))
      {
        out.append("<unknown>");
      }
      else
      {
        out.append(args.argumentTypes[i].getSignature());
      }
    }

    return out.toString();
  }

  /**
   * True exactly when findAssignableSuper finds some type on the getSuperType chain of from that
   * is assignable to superType.
   */
  public static boolean hasAssignableSuper(CompileType from,
                                           CompileType superType)
                                    throws CompilationException
  {
    CompileType match = findAssignableSuper(from, superType);

    if (match == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * ASCII letters and underscore only; '$', digits and bytes above 0x7F all give false.
   */
  public static boolean isLetter(byte b)
  {
    return ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || b == '_');
  }

  /**
   * Maps a source-level type name to a CompileType as seen from thisClass. Built-in names are
   * checked first, then array brackets are stripped, and the base name is looked up through
   * findType. When declaration is true and nothing is found, a dotted name is retried as a nested
   * class. The result is null when nothing resolves.
   */
  public static CompileType resolveType(SourceClass thisClass,
                                        ByteString type,
                                        boolean declaration)
                                 throws CompilationException
  {
    // Fast path for built-in names, both qualified and simple. A hash match is confirmed with
    // equals, because distinct names can share a hash.
    int typeHash = type.hashCode();

    if ((typeHash == objectHash) && (type.equals(objectClassName)))
    {
      return objectType;
    }

    if ((typeHash == voidHash) && (type.equals(voidName)))
    {
      return voidType;
    }

    if ((typeHash == booleanHash) && (type.equals(booleanName)))
    {
      return booleanType;
    }

    if ((typeHash == byteHash) && (type.equals(byteName)))
    {
      return byteType;
    }

    if ((typeHash == shortHash) && (type.equals(shortName)))
    {
      return shortType;
    }

    if ((typeHash == charHash) && (type.equals(charName)))
    {
      return charType;
    }

    if ((typeHash == intHash) && (type.equals(intName)))
    {
      return intType;
    }

    if ((typeHash == floatHash) && (type.equals(floatName)))
    {
      return floatType;
    }

    if ((typeHash == longHash) && (type.equals(longName)))
    {
      return longType;
    }

    if ((typeHash == doubleHash) && (type.equals(doubleName)))
    {
      return doubleType;
    }

    if ((typeHash == charArrayHash) && (type.equals(charArrayName)))
    {
      return charArrayType;
    }

    if ((typeHash == stringClassHash) && (type.equals(stringClassName)))
    {
      return stringType;
    }

    if ((typeHash == objectHash) && (type.equals(objectClassName)))
    {
      return objectType;
    }

    if ((typeHash == simpleObjectHash) && (type.equals(simpleObjectName)))
    {
      return objectType;
    }

    if ((typeHash == simpleStringHash) && (type.equals(simpleStringName)))
    {
      return stringType;
    }

    // Leading '[' characters are counted and removed first, so "[[I" becomes "I" with two
    // dimensions. Trailing "[]" pairs are removed next, so "String[][]" becomes "String" with two.
    // Both forms add to the same count.
    int arrayDim = 0;

    while ((type.length > 0) && (type.data[type.offset] == '['))
    {
      type = type.substring(1);
      arrayDim++;
    }

    while ((type.length > 1) &&
           ((type.data[type.offset + type.length - 1] == ']') &&
            (type.data[type.offset + type.length - 2] == '[')))
    {
      type = type.substring(0, type.length - 2);
      arrayDim++;
    }

    CompileType foundType;

    if (arrayDim == 0)
    {
      foundType = thisClass.findType(type);
    }
    else
    {
      // The base name is resolved with declaration set, so the nested-class fallback also applies
      // to it, and the result is then wrapped in arrayDim dimensions.
      foundType = resolveType(thisClass, type, true);

      if (foundType != null)
      {
        foundType = foundType.getArrayOf(arrayDim);
      }
    }

    // Nested lookup: for "A.B" it resolves "A", then tries "<signature of A>$B". Each prefix is
    // resolved the same way, so "A.B.C" walks down one level at a time. A trailing "this" is not
    // tried, and a miss leaves the result null.
    if (foundType == null && declaration)
    {
      int dot = type.lastIndexOf('.');

      if (dot > 0)
      {
        CompileType outerType = resolveType(thisClass,
                                            type.substring(0, dot),
                                            true);

        if (outerType != null)
        {
          ByteString subType = type.substring(dot + 1);

          if ((subType.length > 0) && !subType.equals(thisKeyword))
          {
            foundType = resolveType(thisClass,
                                    new ByteString(outerType.getSignature() +
                                                   "$" +
                                                   subType),
                                    true);
          }
        }
      }
    }

    return foundType;
  }

  /**
   * Follows the same steps as the SourceClass overload, with these differences: a null repository
   * loads the name as a core class, names are looked up through repository.findClass, a trailing
   * "this" is not excluded, and a failed nested lookup throws instead of returning null.
   */
  public static CompileType resolveType(ClassRepository repository,
                                        ByteString type,
                                        boolean declaration)
                                 throws CompilationException
  {
    int typeHash = type.hashCode();

    if ((typeHash == objectHash) && (type.equals(objectClassName)))
    {
      return objectType;
    }

    if ((typeHash == voidHash) && (type.equals(voidName)))
    {
      return voidType;
    }

    if ((typeHash == booleanHash) && (type.equals(booleanName)))
    {
      return booleanType;
    }

    if ((typeHash == byteHash) && (type.equals(byteName)))
    {
      return byteType;
    }

    if ((typeHash == shortHash) && (type.equals(shortName)))
    {
      return shortType;
    }

    if ((typeHash == charHash) && (type.equals(charName)))
    {
      return charType;
    }

    if ((typeHash == intHash) && (type.equals(intName)))
    {
      return intType;
    }

    if ((typeHash == floatHash) && (type.equals(floatName)))
    {
      return floatType;
    }

    if ((typeHash == longHash) && (type.equals(longName)))
    {
      return longType;
    }

    if ((typeHash == doubleHash) && (type.equals(doubleName)))
    {
      return doubleType;
    }

    if ((typeHash == charArrayHash) && (type.equals(charArrayName)))
    {
      return charArrayType;
    }

    if ((typeHash == stringClassHash) && (type.equals(stringClassName)))
    {
      return stringType;
    }

    if ((typeHash == objectHash) && (type.equals(objectClassName)))
    {
      return objectType;
    }

    if ((typeHash == simpleObjectHash) && (type.equals(simpleObjectName)))
    {
      return objectType;
    }

    if ((typeHash == simpleStringHash) && (type.equals(simpleStringName)))
    {
      return stringType;
    }

    // This branch runs before array stripping, so with no repository only plain names that
    // Class.forName accepts can resolve. A miss throws CompilationException.
    if (repository == null)
    {
      try
      {
        Class clazz = Class.forName(type.toString());

        return new LoadedClass(type, null, clazz);
      }
      catch (ClassNotFoundException e)
      {
        throw new CompilationException("Core class '" + type +
                                       "' not found");
      }
    }

    int arrayDim = 0;

    while ((type.length > 0) && (type.data[type.offset] == '['))
    {
      type = type.substring(1);
      arrayDim++;
    }

    while ((type.length > 1) &&
           ((type.data[type.offset + type.length - 1] == ']') &&
            (type.data[type.offset + type.length - 2] == '[')))
    {
      type = type.substring(0, type.length - 2);
      arrayDim++;
    }

    CompileType foundType;

    if (arrayDim == 0)
    {
      foundType = repository.findClass(type);
    }
    else
    {
      foundType = resolveType(repository, type, true);

      if (foundType != null)
      {
        foundType = foundType.getArrayOf(arrayDim);
      }
    }

    if (foundType == null && declaration)
    {
      int dot = type.lastIndexOf('.');

      if (dot > 0)
      {
        CompileType outerType = resolveType(repository,
                                            type.substring(0, dot),
                                            true);

        if (outerType != null)
        {
          ByteString subType = type.substring(dot + 1);

          if (subType.length > 0)
          {
            foundType = resolveType(repository,
                                    new ByteString(outerType.getSignature() +
                                                   "$" +
                                                   subType),
                                    true);

            if (foundType == null)
            {
              throw new JavaCompilationException("'" + subType +
                                                 "' is not an inner class in '" +
                                                 outerType.getSignature() +
                                                 "'",
                                                 type);
            }
          }
        }
      }
    }

    return foundType;
  }

  /**
   * Pops the most recently released context, or builds a new one when the pool is empty. Nothing
   * here resets a reused context, so it comes back in the state it had when it was released.
   */
  public CompilerContext acquireContext()
  {
    if (freeContextCount > 0)
    {
      return freeContexts[--freeContextCount];
    }

    return new CompilerContext();
  }

  /**
   * Bubble sort by signature, in place: passes repeat until one makes no swap. The order matches
   * what searchMethods bisects. It is stable, so overloads keep their relative order, and arrays
   * of zero or one element are left untouched.
   */
  public static void sortMethods(CompileExpression[] methods)
  {
    boolean stillChanging = true;

    while (stillChanging)
    {
      stillChanging = false;

      for (int i = 0; i < methods.length - 1; i++)
      {
        if (methods[i].getSignature().compareBytes(
            methods[i + 1].getSignature())
            > 0)
        {
          CompileExpression temp = methods[i];
          methods[i] = methods[i + 1];
          methods[i + 1] = temp;
          stillChanging = true;
        }
      }
    }
  }

  /**
   * Resolves name against searchClass alone, without walking supertypes. It returns an exact
   * accessible match at once; otherwise it returns the most specific accessible method whose
   * parameters accept the arguments, or null when there is none.
   */
  public static CompileExpression findBestMethod(CompileType from,
                                                 MethodCandidates candidates,
                                                 ByteString name,
                                                 CompileType searchClass,
                                                 ArgumentList args)
                                          throws CompilationException
  {
    // Clears the candidate list on entry, unlike searchMethods, so results from earlier searches
    // do not carry over.
    candidates.count = 0;
    candidates.lastMatch = null;

    // getMethods is scanned linearly, so it needs no particular order, unlike the getMembers array
    // that searchMethods bisects.
    CompileExpression[] results = searchClass.getMethods();

    for (int i = 0; i < results.length; i++)
    {
      CompileType[] params = results[i].getParameterTypes();

      if (params.length == args.count &&
          results[i].getSignature().equals(name))
      {
        int wilco = 0;

        for (wilco = 0;
            wilco < args.count && args.argumentTypes[wilco] == params[wilco];
            wilco++)
        {
          ;
        }

        // An exact but inaccessible match only sets lastMatch. The assignable pass below sees it
        // again and, since it is still inaccessible, does not add it.
        if (wilco == args.count)
        {
          if (isAccessible(from, searchClass, results[i].getDimensions()))
          {
            return results[i];
          }
          else
          {
            candidates.lastMatch = results[i];
          }
        }

        for (wilco = 0;
            wilco < args.count &&
            (args.argumentTypes[wilco] == params[wilco] ||
             isAssignable(args.argumentTypes[wilco], params[wilco]));
            wilco++)
        {
          ;
        }

        if (wilco == args.count)
        {
          if (candidates == null)
          {
            candidates = new MethodCandidates();
          }

          if (!isAccessible(from, searchClass, results[i].getDimensions()))
          {
            if (candidates.lastMatch == null)
            {
              candidates.lastMatch = results[i];
            }
          }
          else
          {
            candidates.add(results[i]);
          }
        }
      }
    }

    // lastMatch stays filled for the caller's diagnostics even when null is returned.
    if (candidates.count == 0)
    {
      return null;
    }
    else
    {
      return candidates.selectMostSpecific(name);
    }
  }

  /**
   * Converts a class-file descriptor such as "I", "[J" or "Ljava/lang/String;" to a CompileType.
   * Any text not in descriptor form is passed to resolveType unchanged.
   */
  public static CompileType resolveDescriptorType(ClassRepository repository,
                                                  ByteString type)
                                           throws CompilationException
  {
    // Descriptor form is recognised by a trailing ';', a single character, or a leading '[';
    // anything else skips straight to the fallback at the end.
    if ((type.data[type.offset + type.length - 1] == ';') ||
        (type.length == 1) ||
        (type.data[type.offset] == '['))
    {
      int arrayDim = 0;
      int offset;

      // Counts the leading '[' characters but never consumes the last byte, so offset always
      // points at a real element character.
      for (offset = 0; offset < type.length - 1; offset++)
      {
        if (type.data[type.offset + offset] == '[')
        {
          arrayDim++;
        }
        else
        {
          break;
        }
      }

      // For example, "[[Ljava/lang/String;" gives arrayDim 2 and offset 2. The bytes between 'L'
      // and ';' become "java.lang.String", which resolves to stringType before getArrayOf(2) is
      // applied.
      if ((type.data[type.offset + offset] == 'L') ||
          type.data[type.offset + type.length - 1] == ';')
      {
        CompileType resultType =
          resolveType(repository,
                      type.substring(offset + 1, type.length - 1).replaceChars(
                          '/',
                          '.'),
                      true);

        if (resultType != null)
        {
          if (arrayDim > 0)
          {
            return resultType.getArrayOf(arrayDim);
          }
          else
          {
            return resultType;
          }
        }
      }

      // Single-letter base types use the standard descriptor letters. For example, "[I" gives
      // offset 1, the letter I, and intType.getArrayOf(1), while "V" alone gives voidType.
      if (offset == type.length - 1)
      {
        byte c = type.data[type.offset + offset];
        CompileType primitive = null;

        if (c == 'I')
        {
          primitive = intType;
        }
        else if (c == 'Z')
        {
          primitive = booleanType;
        }
        else if (c == 'B')
        {
          primitive = byteType;
        }
        else if (c == 'S')
        {
          primitive = shortType;
        }
        else if (c == 'C')
        {
          primitive = charType;
        }
        else if (c == 'F')
        {
          primitive = floatType;
        }
        else if (c == 'J')
        {
          primitive = longType;
        }
        else if (c == 'D')
        {
          primitive = doubleType;
        }
        else if (c == 'V')
        {
          primitive = voidType;
        }

        if (primitive != null)
        {
          if (arrayDim > 0)
          {
            return primitive.getArrayOf(arrayDim);
          }
          else
          {
            return primitive;
          }
        }
      }
    }

    // Anything else, including an object descriptor whose class was not found, falls back to
    // resolving the raw text as a type name.
    return resolveType(repository, type, true);
  }

  public static String methodSignature(CompileExpression member)
                                throws CompilationException
  {
    if (member == null)
    {
      return "null";
    }

    String methodSignature =
      (member.getType().getSignature() +
       "." + member.getSignature() + "(" +
       argsToString(new ArgumentList(member.getParameterTypes()))
       + ")");

    if ((member.getDimensions() & 1) != 0)
    {
      return "public " + methodSignature;
    }
    else if ((member.getDimensions() & 4) != 0)
    {
      return "protected " + methodSignature;
    }
    else if ((member.getDimensions() & 2) != 0)
    {
      return "private " + methodSignature;
    }
    else
    {
      return methodSignature;
    }
  }

  /**
   * The two types that take two JVM stack and local-variable slots, the same pair that emitPop and
   * parameterSlots treat specially.
   */
  public static boolean isLongOrDouble(CompileType type)
  {
    return ((type == JavaResolver.longType) ||
            (type == JavaResolver.doubleType));
  }

  /**
   * Counts local-variable slots for a member's parameters: two for each long or double and one for
   * anything else, plus one when bit 8 of getDimensions() is clear. For example, (int, long,
   * double) with that bit clear gives 1 + 2 + 2 + 1 = 6.
   */
  public static int parameterSlots(CompileExpression member)
                            throws CompilationException
  {
    CompileType[] parameterTypes = member.getParameterTypes();

    int slots = 0;

    for (int i = 0; i < parameterTypes.length; i++)
    {
      if ((parameterTypes[i] == JavaResolver.longType) ||
          (parameterTypes[i] == JavaResolver.doubleType))
      {
        slots += 2;
      }
      else
      {
        slots++;
      }
    }

    // non-static members also take 'this'
    if ((member.getDimensions() & 8) == 0)
    {
      slots++;
    }

    // When isStatic() is true and the owner has a super type, one more slot is added, plus one per
    // field of the owner's outer. This branch requires the owner to be a SourceClass, or the cast
    // fails.
    if (member.isStatic() && (member.getType().getSuperType() != null))
    {
      slots++;

      if (((SourceClass) member.getType()).outer
          .fields != null)
      {
        slots +=
                ((SourceClass) member.getType()).outer
                 .fields.size();
      }
    }

    return slots;
  }

  /**
   * Covers the seven numeric kinds including char; boolean, void and every reference type give
   * false.
   */
  public static boolean isNumericPrimitive(CompileType type)
  {
    return (type == byteType ||
            type == shortType ||
            type == charType ||
            type == intType ||
            type == floatType ||
            type == longType ||
            type == doubleType);
  }

  /**
   * Runs searchMethods on searchClass and then on each type up its getComponentType chain,
   * returning the first exact accessible match or null. Candidates are not cleared here, so they
   * accumulate across levels, and choosing among them is left to the caller.
   */
  public static CompileExpression findMethodInHierarchy(CompileType from,
                                                        MethodCandidates candidates,
                                                        CompileType searchClass,
                                                        ByteString name,
                                                        ArgumentList args,
                                                        boolean inline)
                                                 throws CompilationException
  {
    for (; ; )
    {
      CompileExpression ret =
        searchMethods(from, candidates, searchClass, name, args);

      if (ret != null)
      {
        return ret;
      }

      searchClass = searchClass.getComponentType();

      if ((searchClass == null))
      {
        return null;
      }
    }
  }

  /**
   * Returns 1 when the counts agree and every argument is identical or isAssignable to its
   * parameter, and 0 otherwise. It only says whether a method fits, not how closely, so an exact
   * match and an all-widening match score the same.
   */
  public static int matchScore(ArgumentList args,
                               CompileType[] params)
                        throws CompilationException
  {
    if (args.count == params.length)
    {
      int score = 1;

      for (int i = 0; i < args.count; i++)
      {
        if (args.argumentTypes[i] == params[i])
        { // exact match
        }
        else if (isAssignable(args.argumentTypes[i], params[i]))
        { // assignable match
        }
        else
        {
          score = 0;

          break;
        }
      }

      return score;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Walks from type itself up the getComponentType chain and returns true when some signature
   * equals java.lang.RuntimeException or java.lang.Error. The walk stops with false on reaching
   * throwableType or null, so checked exception types give false.
   */
  public static boolean isThrowable(CompileType type)
                             throws CompilationException
  {
    for (; ; )
    {
      ByteString signature = type.getSignature();

      if ((signature.equals(runtimeExceptionName)) ||
          (signature.equals(errorClassName)))
      {
        return true;
      }

      type = type.getComponentType();

      if (type == throwableType || type == null)
      {
        break;
      }
    }

    return false;
  }

  /**
   * Decides member access using the low three bits of accessFlags. The same type always has
   * access; public (1) always passes; private (2) always fails. Protected (4) passes when from is
   * assignable to to or shares its owner class. Any other combination, including 0, passes only
   * with a shared owner class.
   */
  public static boolean isAccessible(CompileType from,
                                     CompileType to,
                                     int accessFlags)
                              throws CompilationException
  {
    if (from == to)
    {
      return true;
    }

    switch (accessFlags & 7)
    {
      case 1:
        return true;
      case 2:

        return false;
      case 4:

        // If the protected test fails, control falls through to the same-owner check, which
        // repeats one of the tests already made and so also fails.
        if (isAssignable(from, to) ||
            (from.getOwnerClass() == to.getOwnerClass()))
        {
          return true;
        }

      // fall-through
      default:

        if (from.getOwnerClass() == to.getOwnerClass())
        {
          return true;
        }
    }

    return false;
  }

  /**
   * Used during static initialization, so a lookup failure is turned into an InternalError rather
   * than a checked exception. The cast requires coreLoader to return a LoadedClass for core names.
   */
  public static CompileType coreType(ByteString className)
  {
    try
    {
      return (LoadedClass) coreLoader.findClass(className);
    }
    catch (CompilationException e)
    {
      throw new InternalError("Error loading core types: " +
                              e.getMessage());
    }
  }
}
