/*
 * Compiles Java source from an entry's fallback context into its class context when a class is
 * missing or older than its source, and then lets the loader use the result. shouldRetryLoad and
 * shouldReloadClass decide when to call compileClass. compileClass builds a classpath from the
 * owning web application, runs the compiler service, and reports errors either to a listener
 * registered for the current thread or to standard error. The listeners live in a static map keyed
 * by thread, which is read and written only through synchronized static methods.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.naming.file.FileContext;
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

public class CompilingClassLoader extends ProtectedClassLoader {
    protected String extraClasspath;
    protected CompilerService compiler;
    protected Object owner;
    /**
     * Created lazily by swapThreadCompiler and null until then; while it is null,
     * getThreadCompiler returns null.
     */
    private static Map threadCompilers;

    /**
     * Stores the listener for the current thread and returns the one it replaced, or null if there
     * was none; this is the only method that creates the map.
     */
    public static synchronized CompilationErrorListener swapThreadCompiler(
            CompilationErrorListener paramCompilationErrorListener) {

        if (threadCompilers == null) {
            threadCompilers = new HashMap();
        }
        return (CompilationErrorListener) threadCompilers.put(Thread.currentThread(), paramCompilationErrorListener);
    }

    /**
     * A failed lookup throws, and any Throwable yields false. So true means the source existed,
     * compilation reported success, and the class file can now be found. For example, com.a.Foo
     * looks up com/a/Foo.java in the fallback context and then com/a/Foo.class in the class
     * context.
     */
    protected boolean shouldRetryLoad(ClassPathEntry entry, String classname) {
        if (!(entry.context instanceof FileContext) || !(entry.fallbackContext instanceof FileContext)) {
            return false;
        }

        try {
            entry.fallbackContext.lookup(classname.replace('.', '/').concat(".java"));

            if (this.compileClass(entry, classname)) {
                entry.context.lookup(classname.replace('.', '/').concat(".class"));
                return true;
            } else {
                return false;
            }
        } catch (Throwable exp) {
            return false;
        }
    }

    /**
     * When the second context array is non-null, it is indexed by each entry's position, so it
     * needs at least as many elements as there are entries. A null array or null slot makes that
     * entry read source from the same context it writes classes to.
     */
    public CompilingClassLoader(ClassLoader loader, Context[] paramArrayOfContext1, Context[] paramArrayOfContext2,
            List paramParameters, ProtectionDomain dom, ByteString[] list, CompilerService serv, Object owner) {

        super(loader, paramArrayOfContext1, paramParameters, dom, list);
        compiler = serv;
        this.owner = owner;

        if (this.entries != null) {
            for (int loop = 0; loop < this.entries.length; loop++) {
                if (paramArrayOfContext2 != null && paramArrayOfContext2[loop] != null) {
                    this.entries[loop].fallbackContext = paramArrayOfContext2[loop];
                } else {
                    this.entries[loop].fallbackContext = this.entries[loop].context;
                }
            }
        }
    }

    /**
     * Returns true whenever compileToFile returns without throwing, and false when it throws.
     * owner must be a WebAppContext and the entry's class context a FileContext, or the casts
     * fail.
     */
    protected boolean compileClass(ClassPathEntry paramClassPathEntry, String paramString) {

        CompilationErrorListener threadCompiler = getThreadCompiler();
        List map = new ArrayList();
        Map args = new HashMap();
        map.add(paramString);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ApplicationServer server = ((WebAppContext) owner).self().getServer();
        // This is paired with endCompilation in the finally block below.
        server.beginCompilation();

        // Compiler output is captured so it can be reported to the thread's listener
        PrintStream out = new PrintStream(outStream, true);
        // Output is redirected only when a listener exists; pOut keeps the previous stream so the
        // finally block can put it back.
        PrintStream pOut = threadCompiler == null ? null : server.redirectOutput(out);

        // For example, class com.a.Foo with a class context path of /web/classes gives
        // /web/classes/com/a/Foo.class.
        File destFile = new File(((FileContext) paramClassPathEntry.context).getPath().getPath() + File.separatorChar
                + paramString.replace('.', File.separatorChar).concat(".class"));

        // Deleting the old class file first means that a missing file after compilation shows the
        // compiler produced nothing.
        if (threadCompiler != null) {
            destFile.delete();
        }

        try {
            String cp = ((WebAppContext) owner).buildClassPath();

            // On a system whose path separator is ':', cp "lib/a.jar" with extra "b.jar" becomes
            // "lib/a.jar:b.jar"; a cp that already ends in ':' gets no second separator.
            if (this.extraClasspath != null) {
                if (!cp.endsWith(File.pathSeparator)) {
                    cp = cp + File.pathSeparatorChar;
                }
                cp = cp + this.extraClasspath;
            }
            args.put("classpath", cp);
            args.put("classLoader", ((WebAppContext) owner).getLoader());

            try {
                // Sources are read from the fallback context's directory, and class files are
                // written to the class context's directory.
                this.compiler.compileToFile(map, ((FileContext) paramClassPathEntry.fallbackContext).getPath().getPath(),
                        ((FileContext) paramClassPathEntry.context).getPath().getPath(), args);

                if (threadCompiler != null) {
                    // Output with the class file present is not reported. The listener is called
                    // only when there is output and no class file, and true is still returned.
                    if (outStream.toByteArray().length > 0) {
                        if (!destFile.exists()) {
                            threadCompiler.onCompilationError(new DynamicCompilationException(new String(outStream
                                    .toByteArray()), paramString));
                        }
                    }
                }

                return true;
            } catch (InstantiationException exp) {
                if (threadCompiler != null) {
                    threadCompiler.onCompilationError(new DynamicCompilationException(
                            "Error instantiating compiler: " + exp.getMessage(), paramString));
                } else {
                    System.err.println("Error instantiating compiler: " + exp.getMessage());
                }

                return false;
            } catch (CompilationException exp) {
                if (threadCompiler != null) {
                    threadCompiler.onCompilationError(new DynamicCompilationException("(" + exp.getMessage() + ")"
                            + "\n" + new String(outStream.toByteArray()), paramString));
                } else {
                    System.err.println("Error compiling " + paramString + ": " + exp.getMessage());
                }

                return false;
            } catch (Throwable exp) {
                if (threadCompiler != null) {
                    threadCompiler.onCompilationError(new DynamicCompilationException("Error during compilation: "
                            + exp + "\n" + new String(outStream.toByteArray()), paramString));
                } else {
                    System.err.println("Error compiling " + paramString + ": " + exp);
                }

                return false;
            }
        } finally {
            server.endCompilation();

            // Output is put back only in the case where it was redirected above.
            if (threadCompiler != null) {
                server.restoreOutput(pOut);
            }
        }

    }

    /**
     * Replaces the current thread's listener or, given null, removes it. Until swapThreadCompiler
     * has created the map, the call does nothing.
     */
    public static synchronized void setThreadCompiler(CompilationErrorListener paramCompilationErrorListener) {

        if (threadCompilers == null) {
            return;
        }
        if (paramCompilationErrorListener == null) {
            threadCompilers.remove(Thread.currentThread());
        } else {
            threadCompilers.put(Thread.currentThread(), paramCompilationErrorListener);
        }
    }

    /**
     * Compiles only when the class file's modification time is strictly earlier than the source's,
     * and then returns compileClass's result. For example, a class at 1000 and a source at 2000
     * compiles, while equal times return false.
     */
    protected boolean shouldReloadClass(ClassPathEntry paramClassPathEntry, String classname) {

        if (!(paramClassPathEntry.context instanceof FileContext)) {
            return false;
        }
        if (!(paramClassPathEntry.fallbackContext instanceof FileContext)) {
            return false;
        }
        if (((FileContext) paramClassPathEntry.context).getLastModified(classname.replace('.', '/').concat(".class")) < ((FileContext) paramClassPathEntry.fallbackContext)
                .getLastModified(classname.replace('.', '/').concat(".java"))) {
            return this.compileClass(paramClassPathEntry, classname);
        } else {
            return false;
        }
    }

    /**
     * Appended after the owner's classpath on each compilation; null adds nothing.
     */
    public void setExtraClasspath(String cp) {
        this.extraClasspath = cp;
    }

    /**
     * Returns null when the map was never created or the current thread has no listener.
     */
    public static synchronized CompilationErrorListener getThreadCompiler() {

        if (threadCompilers == null) {
            return null;
        }
        return (CompilationErrorListener) threadCompilers.get(Thread.currentThread());
    }
}
