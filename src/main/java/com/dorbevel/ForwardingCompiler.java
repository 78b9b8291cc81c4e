/*
 * Class loader that compiles classes from Java source on demand. shouldReloadClass compiles when a
 * class file's long value from its FileSystemContext is below its source file's, and
 * retryClassLookup compiles when a class is missing but its .java source exists. compileClass runs
 * the ClassCompiler with the application's classpath (plus any extra classpath) and class loader,
 * bracketed by the server's beginCompile and endCompile. If the current thread has registered a
 * CompilationErrorListener, compiler output is captured and failures go to that listener;
 * otherwise they go to System.err. Each context entry reads sources from a root context that
 * defaults to its class context.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

public class ForwardingCompiler extends ProtectedClassLoader {
  protected ClassCompiler compiler;
  /**
   * Per-thread listener map shared by all instances, created lazily by replaceCurrentContext; all
   * access goes through synchronized static methods, and setCurrentContext does nothing until the
   * map exists.
   */
  private static Map threadContexts;
  protected Object application;
  protected String extraClasspath;

  /**
   * Returns the previous listener so the caller can put it back later with setCurrentContext.
   */
  public static synchronized CompilationErrorListener replaceCurrentContext(CompilationErrorListener context) {
    if (threadContexts == null)
      threadContexts = new HashMap();

    return (CompilationErrorListener) threadContexts.put(Thread.currentThread(), context);
  }

  public static synchronized CompilationErrorListener getCurrentContext() {
    if (threadContexts == null)
      return null;

    return (CompilationErrorListener) threadContexts.get(Thread.currentThread());
  }

  /**
   * A null listener removes the current thread's entry instead of storing null.
   */
  public static synchronized void setCurrentContext(CompilationErrorListener context) {
    if (threadContexts == null)
      return;

    if (context == null)
      threadContexts.remove(Thread.currentThread());
    else
      threadContexts.put(Thread.currentThread(), context);
  }

  /**
   * Returns compileClass's result, so true means a successful compile; for example, class value
   * 100 and source value 200 triggers a compile, while equal values or non-file contexts return
   * false.
   */
  protected boolean shouldReloadClass(ContextEntry en, String name) {
    if ((en.context instanceof FileSystemContext) && (en.rootContext instanceof FileSystemContext)) {
      long cl = ((FileSystemContext) en.context).getLongValue(name.replace('.', '/').concat(".class"));
      long jv = ((FileSystemContext) en.rootContext).getLongValue(name.replace('.', '/').concat(".java"));

      if (cl < jv) {
        // java is newer!
        return compileClass(en, name);
      }
    }

    return false;
  }

  protected boolean compileClass(ContextEntry en, String name) {
    CompilationErrorListener onError = getCurrentContext();

    List compiling = new ArrayList();
    compiling.add(name);

    Map options = new HashMap();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ApplicationServer server = ((WebAppContext)application).getTransactionConfig().getServer();

    // Compile begin and end are paired with the server; endCompile runs in the finally block.
    server.beginCompile();

    PrintStream redirectIt = new PrintStream(baos, true);
    PrintStream saveIt = null;

    // Output is redirected only when a listener exists, so the captured text can become the error
    // message.
    if (onError != null)
      saveIt = server.redirectOutput(redirectIt);

    File compiledClass = new File(((FileSystemContext) en.context).getRoot().getPath() + File.separatorChar + name.replace('.', File.separatorChar).concat(".class"));
    
    if (onError != null) {
      // Deleting the old class file first lets the exists() check after compiling tell whether
      // this run produced a class.
      compiledClass.delete();
    }

    try {
      String classpath = ((WebAppContext)application).getClasspath();

      // Example: classpath "a.jar" with extra "b.jar" becomes "a.jar:b.jar" where the path
      // separator is ':'; no separator is added when the classpath already ends with one.
      if (extraClasspath != null) {
        if (!classpath.endsWith(File.pathSeparator))
          classpath = classpath + File.pathSeparatorChar;

        classpath = classpath + extraClasspath;
      }
      
      options.put("classpath", classpath);
      options.put("classLoader", ((WebAppContext)application).getClassLoader());

      try {
        compiler.compileSource(compiling, ((FileSystemContext) en.rootContext).getRoot().getPath(), ((FileSystemContext) en.context).getRoot().getPath(), options);

        if (onError != null) {
          byte[] buffer = baos.toByteArray();

          // Output alone is not treated as failure: an error is reported only when there is output
          // and no class file was written.
          if (buffer.length > 0) {
            if (!compiledClass.exists())
              onError.onCompilationError(new DynamicCompilationException(new String(baos.toByteArray()), name));
          }
        }
      } catch (InstantiationException e) {
        // Each failure path reports to the listener when there is one, otherwise prints to
        // System.err, and returns false.
        if (onError != null)
          onError.onCompilationError(new DynamicCompilationException("Error instantiating compiler: " + e.getMessage(), name));
        else
          System.err.println("Error instantiating compiler: " + e.getMessage());
          
        return false;
      } catch (CompilationException e) { 
        if (onError != null)
          onError.onCompilationError(new DynamicCompilationException("(" + e.getMessage() + ")\n" + new String(baos.toByteArray()), name));
        else
          System.err.println("Error compiling "+name+": " + e.getMessage());
          
        return false;
      } catch (Throwable t) { 
        if (onError != null)
          onError.onCompilationError(new DynamicCompilationException("Error during compilation: " + t + '\n' + new String(baos.toByteArray()), name));
        else
          System.err.println("Error compiling "+name+": " + t);

        return false;
      }
    } finally {
      server.endCompile();

      if (onError != null) {
        // Output is restored only when it was redirected above.
        server.restoreOutput(saveIt);
      }
    }
    
    return true;
  }

  // compiles the class from its source if the source exists, then looks up the compiled class
  protected boolean retryClassLookup(ContextEntry en, String name) {
    if ((en.context instanceof FileSystemContext) && (en.rootContext instanceof FileSystemContext)) {
      try {
        en.rootContext.lookup(name.replace('.', '/').concat(".java"));
      
        if (!compileClass(en, name))
          return false;
      
        en.context.lookup(name.replace('.', '/').concat(".class"));

        return true;
      } catch (Throwable t) {
        return false;
      }
    }
    
    return false;
  }

  public void setExtraClasspath(String classpath) {
    this.extraClasspath = classpath;
  }

  public ForwardingCompiler(ClassLoader parent, Context[] context, Context[] rootContext, List packagePrivate, ProtectionDomain protectionDomain, ByteString[] excluded, ClassCompiler compiler, Object application) {
    super(parent, context, packagePrivate, protectionDomain, excluded);

    this.compiler = compiler;
    this.application = application;
    
    // entries come from the superclass constructor; rootContext is indexed in parallel with it,
    // and a missing root context falls back to the entry's own context, so sources and classes
    // share one tree.
    if (entries != null)
      for (int i = 0; i < entries.length; i++) {
        if ((rootContext != null) && (rootContext[i] != null)) {
          entries[i].rootContext = rootContext[i];
        } else
          entries[i].rootContext = entries[i].context;
      }
 }
}
