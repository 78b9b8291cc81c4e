/*
 * Compiles Java sources to class files through a CompilationContext kept per class loader.
 * compile(List, Map) reads its options, takes a context from getLoaderContext, resets it, adds one
 * CodeGenerator per source, compiles into a target naming Context or an in-memory map, and turns
 * map entries into CompiledClass results. getLoaderContext removes the cached context from
 * loaderContexts, and registerLoaders puts it and its parents back in a finally block, so a
 * loader's context is reused on later calls. The directory overload builds source and target
 * contexts from directories and delegates to compile(List, Map). registry and loaderContexts are
 * created together on the first getLoaderContext call.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.Application2;
import com.dorbevel.ArchiveContextFactory;
import com.dorbevel.CodeGenerator;
import com.dorbevel.CompiledClass;
import com.dorbevel.CompilationContext;
import com.dorbevel.FileInfoAdapter;
import com.dorbevel.JavaCompiler;
import com.dorbevel.JavaTypes;
import com.dorbevel.ModuleClassLoader;
import com.dorbevel.SourceEntry;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

public class CommonCompilerAdapter
  implements JavaCompiler
{
  /**
   * Shared JavaTypes handed to every CompilationContext built by getLoaderContext.
   */
  public JavaTypes registry;

  /**
   * Maps each ClassLoader to a SoftReference of its CompilationContext; weak keys let entries of
   * unreachable loaders drop, and a cleared soft reference makes getLoaderContext build a new
   * context.
   */
  public WeakHashMap loaderContexts;

  public boolean isEnabled() {
    return true;
  }

  /**
   * Walks from context up its getParent chain and registers each context under its own class
   * loader, so a later lookup for any ancestor loader finds it. compile calls this after
   * getLoaderContext has created the map, and does so in finally, so contexts come back into the
   * map even when compilation throws.
   */
  protected synchronized void registerLoaders(CompilationContext context) {
    while (context != null) {
      this.loaderContexts.put(context.getClassLoader(), new SoftReference(context));

      context = context.getParent();
    }
  }

  /**
   * The returned list is filled only when no "targetContext" option is given; with one, classes
   * are written to that context and the list stays empty.
   */
  public Collection compile(List sources, Map options)
    throws CompilationException
  {
    List result;
    boolean hasAdapters;
    boolean debugInfo;
    ClassLoader loader = (ClassLoader)options.get("classLoader");
    // hasAdapters is true only for a value equal to Boolean.TRUE; a missing key or any other value
    // gives false.
    hasAdapters = (options.get("hasAdapters") != null) && (options.get("hasAdapters").equals(Boolean.TRUE));

    // Reference comparison: only the Boolean.FALSE instance turns debug info off, and a missing
    // key leaves it on.
    debugInfo = options.get("debugInfo") != Boolean.FALSE;

    if (loader == null) {
      throw new CompilationException("'classLoader' parameter not supplied");
    }

    result = new ArrayList();

    // The context comes out of the cache and is reset, so generators and errors of an earlier
    // compile on the same loader do not carry over.
    CompilationContext context = getLoaderContext(loader, true);

    context.reset();

    List additionalLoaders = (List)options.get("additionalLoaders");

    if (additionalLoaders != null) {
      context.additionalLoaders = ((ClassLoader[])additionalLoaders.toArray(new ClassLoader[additionalLoaders.size()]));
    }

    Context sourceContext = (Context)options.get("sourceContext");

    // Each element is a SourceEntry when there is no sourceContext, and a dotted class name String
    // otherwise.
    for (int j = 0; j < sources.size(); j++) {
      if (sourceContext == null) {
        SourceEntry sourceEntry = (SourceEntry)sources.get(j);
        // A dotted name becomes a relative path, e.g. "a.b.C" gives "a/b/C.java".
        String path = sourceEntry.getName().replace('.', '/').concat(".java");

        CodeGenerator generator = new CodeGenerator(path, sourceEntry.getSource(), context, debugInfo);

        context.addCodeGenerator(generator);

        if (debugInfo) {
          ByteString fileName = null;

          if (hasAdapters) {
            // Per-source options are keyed by the source name plus a suffix, e.g.
            // "a.b.C:overridingFileName" and "a.b.C:fileInformationAdapter".
            String overridingFileName = (String)options.get(new StringBuffer().append(sourceEntry.getName()).append(":overridingFileName").toString());

            if (overridingFileName != null) {
              fileName = new ByteString(overridingFileName);
            }

            generator.fileInfoAdapter = ((FileInfoAdapter)options.get(new StringBuffer().append(sourceEntry.getName()).append(":fileInformationAdapter").toString()));
          }

          if (fileName == null) {
            // Default recorded file name when no override applies, e.g. "Sources/a/b/C.java" where
            // the separator is '/'.
            fileName = new ByteString(new StringBuffer().append("Sources").append(File.separatorChar).append(path).toString());
          }

          generator.sourceFileName = fileName;
        }
      } else {
        String path = ((String)sources.get(j)).replace('.', '/').concat(".java");

        ByteString source = null;
        try {
          source = ArchiveContextFactory.readSource(new Context[] { sourceContext }, path);
        }
        catch (NamingException e)
        {
          // A source that cannot be read aborts the whole call, with its path in the message.
          throw new CompilationException(new StringBuffer().append("Unable to read source file ").append(path).append(": ").append(e.getMessage()).toString());
        }

        CodeGenerator generator = new CodeGenerator(path, source, context, debugInfo);

        context.addCodeGenerator(generator);

        if (debugInfo)
          try {
            // If getNameInNamespace throws, the exception is swallowed and this generator keeps no
            // sourceFileName.
            generator.sourceFileName = new ByteString(new StringBuffer().append(sourceContext.getNameInNamespace()).append(File.separatorChar).append(path).toString());
          }
          catch (NamingException e)
          {
          }
      }
    }
    Context targetContext = (Context)options.get("targetContext");

    Map binaries = null;

    if (targetContext == null) {
      binaries = new HashMap();

      // With no target given, classes are compiled into the binaries map wrapped as a context
      // named "Binaries", and that map is read back below.
      targetContext = new Application2("Binaries", binaries, true);
    }
    try
    {
      context.compile(new Context[0], new Context[0], targetContext);

      context.finish(context.labelPool);

      // Errors are checked only after finish, and a single generic exception is thrown for all of
      // them.
      if (context.hasErrors) {
        throw new CompilationException("Error in source");
      }

      result = new ArrayList();

      if (binaries != null) {
        Iterator iterator = binaries.entrySet().iterator();

        while (iterator.hasNext()) {
          Map.Entry classEntry = (Map.Entry)iterator.next();

          String name = classEntry.getKey().toString();

          // Drops the last six characters of the key, so a key such as "a/b/C.class" becomes
          // "a/b/C".
          result.add(new CompiledClass(name.substring(0, name.length() - 6), (byte[])classEntry.getValue()));
        }
      }
    }
    catch (NamingException e) {
      throw new CompilationException(new StringBuffer().append("Naming error: ").append(e).toString());
    }
    finally
    {
      // Returns the context and its ancestors to the cache whether compilation succeeded or
      // failed.
      registerLoaders(context);
    }

    return result;
  }

  public void compile(List sources, String sourceDirectory, String targetDirectory, Map options)
    throws InstantiationException, CompilationException
  {
    try
    {
      // Writes both contexts into the caller's options map, replacing any sourceContext or
      // targetContext already there.
      options.put("sourceContext", ArchiveContextFactory.createContext(new File(sourceDirectory).toURL(), false));

      options.put("targetContext", ArchiveContextFactory.createContext(new File(targetDirectory).toURL(), false));
    }
    catch (IOException e) {
      throw new CompilationException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
    }

    compile(sources, options);
  }

  public boolean isStandalone()
  {
    return false;
  }

  /**
   * Returns the cached context for loader if its soft reference still holds one, removing it from
   * the map, so the caller owns it until registerLoaders puts it back. Otherwise a new context is
   * built: a ModuleClassLoader gets its parent loader's context as parent, found by the same
   * lookup recursively; the system loader gets a root context with no parent; any other loader
   * gets JavaTypes.systemContext as parent. option is passed on only for ModuleClassLoader; the
   * other cases pass true.
   */
  protected synchronized CompilationContext getLoaderContext(ClassLoader loader, boolean option)
    throws CompilationException
  {
    if (this.loaderContexts == null) {
      this.registry = new JavaTypes();
      this.loaderContexts = new WeakHashMap();
    }

    SoftReference contextRef = (SoftReference)this.loaderContexts.remove(loader);
    CompilationContext context = (contextRef == null) ? null : (CompilationContext)contextRef.get();

    if (context != null) {
      return context;
    }

    if ((loader instanceof ModuleClassLoader))
    {
      return new CompilationContext(this.registry, getLoaderContext(loader.getParent(), option), loader, option);
    }

    if (loader == JavaTypes.systemContext.getClassLoader()) {
      return new CompilationContext(this.registry, null, loader, true);
    }

    // The system loader already returned above, so here the parent is always
    // JavaTypes.systemContext.
    return new CompilationContext(this.registry, (loader == JavaTypes.systemContext.getClassLoader()) ? null : JavaTypes.systemContext, loader, true);
  }
}
