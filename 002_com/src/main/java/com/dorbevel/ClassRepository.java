/*
 * Resolves class names for the compiler and runs compilation of the source units added to it.
 * Repositories can form a parent chain. Interned type references live only in the topmost
 * repository. findClass consults registered binaries, its own cache, the parent and then class
 * loaders, and it remembers both hits and misses. compileAll runs the parser passes over the added
 * units and reports failures through reportError. finishCompile then clears the compile context,
 * and reset fetches a new one from the owner; the class-path branch of findClass reads it.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ClassRepository
{
  /**
   * Units keyed by their name; adding a second unit with the same name replaces the first.
   */
  private Map sourceUnits = new HashMap();
  private Context rootContexts[];
  private Context extraContexts[];
  private Context binaryContext;
  private ClassLoader classLoader;
  public boolean cacheable = true;
  boolean resolvable = true;
  boolean classpathOnly;
  public CompilerContext compileContext;
  /**
   * Cache of resolved types, including those found through the parent; the root starts with the
   * throwable type.
   */
  public Map loadedClasses = new HashMap();
  /**
   * Types registered for the current compile, keyed by signature; reset and finishCompile empty
   * it.
   */
  public Map binaries = new HashMap();
  public Map classRefs; // only filled in the top-level repository
  public boolean hasErrors;
  private JavaResolver owner;
  private ClassRepository parent;
  public StringPool options = new StringPool();
  public ClassLoader[] fallbackLoaders;
  /**
   * Names findClass failed to resolve; reset does not clear it, so a miss is remembered for the
   * life of this repository.
   */
  public Set missingNames = new HashSet();
  public int loadDepth;
  
  public CompilerContext getCompileContext()
  {
    return compileContext;
  }

  /**
   * Interns one holder per name in the topmost repository, so every repository in a chain returns
   * the same holder for equal names; null or empty names map to JavaResolver.emptyPackage.
   */
  public synchronized ByteStringHolder getTypeRef(ByteString name)
  {
    if (name == null || name.length == 0)
      return JavaResolver.emptyPackage;
    if (parent != null)
      return parent.getTypeRef(name);
    if (classRefs == null)
      classRefs = new HashMap();
    ByteStringHolder h = (ByteStringHolder)classRefs.get(name);
    if (h == null)
    {
      // The key is a new ByteString built over the name's data, offset and length, not the
      // caller's object.
      classRefs.put(new ByteString(name.data, name.offset, name.length),
                    h = new ByteStringHolder(name));
    }
    return h;
  }
  /**
   * Prepares for a new compile by dropping fallback loaders, the error flag, units and registered
   * binaries, and by fetching a fresh compile context from the owner; loadedClasses and
   * missingNames are kept.
   */
  public void reset()
  {
    fallbackLoaders = null;
    hasErrors = false;
    compileContext = owner.getCompileContext();
    if (sourceUnits != null)
      sourceUnits.clear();
    if (binaries != null)
      binaries.clear();
  }

  public ClassRepository(JavaResolver owner, ClassRepository parent, ClassLoader classLoader, boolean inClassPathOnly) throws CompilationException
  {
    // A repository without a parent must use the system class loader or a loader that has no
    // parent itself; a null classLoader here throws NullPointerException, unless the system loader
    // is also null.
    if (parent == null && classLoader != ClassLoader.getSystemClassLoader() && classLoader.getParent() != null)
      throw new InternalError("null parent");
    classpathOnly = inClassPathOnly;
    this.owner = owner;
    this.classLoader = classLoader;
    this.parent = parent;
    if (this.parent == null)
    {
      // Only the root is seeded with the throwable type, so findClass finds it without any loader
      // lookup; children can reach it through the parent.
      loadedClasses.put(JavaResolver.throwableClassName, JavaResolver.throwableType);
    }
  }

  /**
   * Runs five passes, and each pass finishes for every unit before the next pass starts. A failure
   * in the first pass reports the error, runs finishCompile and returns, skipping the later
   * passes. Failures in later passes are reported, and the pass moves on to the next unit.
   */
  public void compileAll(CompilerContext context) throws CompilationException, NamingException
  {
    Iterator i;
    // sourceUnits is a HashMap, so the order of units within a pass is not defined.
    i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      try
      {
        ((JavaSourceParser)i.next()).parseCompilationUnit(context);
      }
      catch (CompilationException ex)
      {
        reportError(ex);
        finishCompile();
        return;
      }
    }

    i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      try
      {
        ((JavaSourceParser)i.next()).parseAllClasses(context);
      }
      catch (CompilationException ex)
      {
        reportError(ex);
      }
    }

    i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      try
      {
        ((JavaSourceParser)i.next()).resolveDeclarations(context);
      }
      catch (CompilationException ex)
      {
        reportError(ex);
      }
    }

    i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      try
      {
        ((JavaSourceParser)i.next()).linkClasses(context);
      }
      catch (CompilationException ex)
      {
        reportError(ex);
      }
    }

    i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      try
      {
        ((JavaSourceParser)i.next()).initializeClasses(context, binaryContext);
      }
      catch (CompilationException ex)
      {
        reportError(ex);
      }
    }
    finishCompile();
  }

  /**
   * Once all passes have run, or the first failed, the registered binaries are dropped, the context
   * is released, and the binary context is flushed. compileContext is cleared only if the flush
   * succeeds.
   */
  private void finishCompile() throws CompilationException, NamingException
  {
    binaries.clear();
    owner.releaseContext(compileContext);
    try
    {
      ContextUtils.flushContext(binaryContext);
    }
    catch (IOException ex)
    {
      throw new CompilationException("Unable to write binaries: " + ex.getMessage());
    }
    compileContext = null;
  }

  public ClassRepository getParent()
  {
    return parent;
  }

  public void registerBinary(CompileType type)
  {
    // A type with the same signature replaces the earlier one; since findClass checks binaries
    // first, it shadows any cached or loadable class of that name, unless the name is already in
    // missingNames.
    binaries.put(type.getSignature(), type);
  }

  public void addUnit(JavaSourceParser unit)
  {
    sourceUnits.put(unit.getName(), unit);
  }

  public CompileType findClass(ByteString name) throws CompilationException
  {
    CompileType ret;

    // A name that failed before returns null at once, without searching again.
    if (missingNames.contains(name))
      return null;

    // 1st: types registered for the current compilation
    if ((ret = (CompileType)binaries.get(name)) != null)
      return ret;

    // 2nd: perhaps we already loaded the class and its definition is
    // out there
    if ((ret = (CompileType)loadedClasses.get(name)) != null)
      return ret;

    // Outside class-path-only mode, the parent is asked before this repository's loader and
    // classes are read as raw class files; in class-path-only mode, classes are loaded and wrapped
    // as live Class objects.
    if (!classpathOnly)
    {
      // 3rd: here we ask our parent repository (if any) for this class
      if (parent != null && (ret = parent.findClass(name)) != null)
      {
        // Cached under the found type's signature, so later lookups skip the parent.
        loadedClasses.put(ret.getSignature(), ret);
        return ret;
      }

      // 4th: let's find this class from our class-loader
      // we explicitly load these resources from a JndiClassLoader
      ClassPathEntry[] entries = ((JndiClassLoader)classLoader).getEntries();
      // For example, a.b.C becomes a/b/C followed by JavaResolver.classSuffix.
      String resName = ((ByteString)name.clone()).replaceChars('.', '/').concat(JavaResolver.
          classSuffix).toString();
      for (int i = 0; i < entries.length; i++)
      {
        try
        {
          // Entries are searched in order and the first that holds the resource wins;
          // NameNotFoundException moves on to the next entry, and any other naming or IO failure
          // aborts the lookup.
          byte[] b = (byte[])entries[i].context.lookup(resName);
          // compileContext must be set by reset here, because a successful finishCompile leaves it
          // null.
          ClassFile c = compileContext.reader.readClass(resName, new DataInputStream(new
            ByteArrayInputStream(b)), null, 2, false);
          ret = new RawClass(this, c);
          loadedClasses.put(name.clone(), ret);
          return ret;
        }
        catch (NameNotFoundException ex)
        {
          continue;
        }
        catch (NamingException ex)
        {
          throw new  CompilationException("IO Error loading " + resName + ": " + ex.getMessage());
        }
        catch (IOException ex)
        {
          throw new  CompilationException("IO Error loading " + resName + ": " + ex.getMessage());
        }
      }
    }
    else
    {
      Class tryClass = null;
      ClassLoader cl = null;
      try
      {
        loadDepth++;
        // A failed containsResource call leaves doSearch true, so Class.forName is still tried; a
        // definite false skips straight to the parent.
        if (classLoader instanceof JndiClassLoader)
        {
          boolean doSearch = true;
          ByteString resName = name.replaceChars('.', '/').concat(JavaResolver.classSuffix);
          try{
            doSearch = ((JndiClassLoader)classLoader).containsResource(resName);
          } catch (IOException ex) { }
          catch (NamingException e) { }
          if (!doSearch)
            throw new ClassNotFoundException();
        }
        // Passing true to Class.forName runs the class's static initializers.
        tryClass = Class.forName(name.toString(), true, cl = classLoader);
        // the class was defined by this loader itself
        if (tryClass.getClassLoader() == cl)
        {
          LoadedClass lc = new LoadedClass((ByteString)(name = (ByteString)name.clone()),
              this, tryClass);
          loadedClasses.put(name, lc);
          return lc;
        }
      }
      // nope not available from that classloader
      catch (ClassNotFoundException ex)
      {}
      // Reached when the class came from a loader this one delegated to, or was not found. The
      // parent is asked first so that it owns the type, and a delegated class is wrapped here only
      // when the parent has nothing.
      if (parent != null && (ret = parent.findClass(name)) != null)
      {
        loadedClasses.put(name.clone(), ret);
        return ret;
      }
      if (tryClass != null)
      {
        name = (ByteString)name.clone();
        LoadedClass lc = new LoadedClass(name, this, tryClass);
        loadedClasses.put(name, lc);
        return lc;
      }
      else
      if (fallbackLoaders != null)
      {
        // Fallback loaders are tried in array order, and the first one to load the class wins,
        // whichever loader defined it.
        for (int i = 0; i < fallbackLoaders.length; i++)
        {
          try
          {
            tryClass = Class.forName(name.toString(), true, cl = fallbackLoaders[i]);
            LoadedClass lc = new LoadedClass((ByteString)(name = (ByteString)name.clone()),
                this, tryClass);
            loadedClasses.put(name, lc);
            return lc;
          }
          // nope not available from that classloader
          catch (ClassNotFoundException ex)
          {}
        }
      }
    }
    // Reached when every step fails, including a class-path search where no entry holds the
    // resource.
    missingNames.add(name.clone());
    return null;
  }

  /**
   * ORs the access flag of one modifier keyword into array. For example, 0x1 with static gives
   * 0x9, while public again leaves 0x1 unchanged and throws. Only repeats and unknown keywords are
   * rejected; a combination such as public with private passes.
   */
  public static int addModifier(int array, ByteString keyword)
      throws CompilationException
  {
    // flag values as in the class-file access flags
    int oldVal = array;
    if (keyword.equals(JavaResolver.publicKeyword))
      array |= 0x1;
    else
    if (keyword.equals(JavaResolver.privateKeyword))
      array |= 0x2;
    else
    if (keyword.equals(JavaResolver.protectedKeyword))
      array |= 0x4;
    else
    if (keyword.equals(JavaResolver.staticKeyword))
      array |= 0x8;
    else
    if (keyword.equals(JavaResolver.finalKeyword))
      array |= 0x10;
    else
    if (keyword.equals(JavaResolver.abstractKeyword))
      array |= 0x400;
    else
      throw new JavaCompilationException("Illegal modifier: " + keyword, keyword);
    // An unchanged value means the bit was already set.
    if (oldVal == array)
      throw new JavaCompilationException("'" + keyword + "' keyword already specified",
          keyword);
    return array;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public void setContexts(Context roots[], Context extraRoots[],
                          Context binaryRoot)
  {
    rootContexts = roots;
    extraContexts = extraRoots;
    binaryContext = binaryRoot;
  }
  /**
   * Matches by identity of the source byte array, so a location maps only to the unit whose own
   * buffer it points into; otherwise returns null.
   */
  public JavaSourceParser findUnit(byte[] data)
  {
    Iterator i = sourceUnits.values().iterator();
    while (i.hasNext())
    {
      JavaSourceParser parser = (JavaSourceParser)i.next();
      if (parser.getSource().data == data)
        return parser;
    }
    return null;
  }
  /**
   * Sets hasErrors, then prints the message with start and end positions when the location lies in
   * a known unit, or the plain message when there is no location. A location that lies in no known
   * unit prints nothing.
   */
  public void reportError(CompilationException ex)
      throws CompilationException
  {
    ByteString loc = ex instanceof JavaCompilationException ? ((
        JavaCompilationException)ex).getLocation() : null;
    hasErrors = true;
    if (loc != null)
    {
      JavaSourceParser parser = findUnit(loc.data);
      if (parser != null)
      {
        // locate packs two values into a long, which are split into the low 31 bits and the high
        // 32 bits; for example, (3L << 32) | 17 yields 17 and 3.
        long foundLoc = parser.locate(loc.offset);
        long foundEnd = parser.locate(loc.offset + loc.length);
        new ErrorReporter(new PrintWriter(System.out, true)).handleEvent(ex.getMessage(),
            2, parser, (int)(foundLoc & 0x7FFFFFFF),
            (int)(foundLoc >>> 32), (int)(foundEnd & 0x7FFFFFFF),
            (int)(foundEnd >>> 32));
      }
    }
    else
      System.out.println(ex.getMessage());
    if (new File("..\\emd-ejb.jar").exists())
      throw ex;
  }
}
