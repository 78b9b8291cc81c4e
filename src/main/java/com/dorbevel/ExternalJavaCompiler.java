package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Compiler that uses an external Java compiler on sources in the file system.
 *  It uses the following internal options in a compiler options map:
 *  <p>
 *
 *  <dl>
 *    <dt>source.directory
 *    <dd>specifies the source directory where to look for sources.
 *    <dt>target.directory
 *    <dd>specifies the target directory where to store all class files
 *    <dt>classpath
 *    <dd>specifies an optional classpath string to be used
 *    <dt>debug
 *    <dd>Is a boolean flag that determines whether the line & source info is
 *    included to the classfiles (default <code>false</code>).
 *    <dt>nowarn
 *    <dd>Is a boolean flag that determines whether the compiler shall suppress
 *    warnings (default <code>false</code>).
 *  </dl>
 */
public class ExternalJavaCompiler extends BaseCompiler {
    /**
     *  path of the compiler to be invoked
     */
    private String compilerPath;

    /**
     *  classpath to be used by compiler
     */
    private String classpath;

    /**
     *  Setting the boolean flag that inhibits display of all compiler messages
     *  during the compile process
     */
    private boolean noWarnings;

    /**
     *  Debug value of compiler (line & source info included as well)
     */
    private boolean debugEnabled;

    /**
     *  Compile a list of sources.
     *
     *@param  compilables            list of source objects to be compile
     *@param  options                bundle of properties that may control
     *      compiler
     *@throws  InstantiationException
     *@throws  CompilationException
     *@throws  java.io.IOException
     */
    public void doCompile(List compilables, Map options)
            throws InstantiationException,
            CompilationException,
            java.io.IOException {
        // args holds the command line in order. sum estimates its length, counting each argument
        // plus one separating space.
        List args = new ArrayList();
        int sum=0;
        String sourceDir = (String) options.get("source.directory");
        String targetDir = (String) options.get("target.directory");
        // sourceDir is made to end in a separator so relative file names can be appended directly.
        // When it is null, file names stay relative.
        if (sourceDir != null &&
                !(sourceDir.endsWith("/") ||
                sourceDir.endsWith(File.separator))) {
            sourceDir = sourceDir + File.separatorChar;
        }


        // get class path to be used
        String compileClasspath = (options.get("classpath") == null) ? "" :
                (String) options.get("classpath");

        // start building of arguments
        args.add(this.compilerPath); // the compiler path comes first

        // Each flag adds its length plus one space: "-g" adds 3 and "-nowarn" adds 8.
        sum+=this.compilerPath.length()+1;
        // The "debug" option can enable -g per call. "nowarn" is read only by the constructor.
        if (this.debugEnabled || "true".equals(options.get("debug"))) {
            // include debug information
            args.add("-g");
            sum+=3;
        }
        if (this.noWarnings) {
            // inhibit warning messages from compiler
            args.add("-nowarn");
            sum+=8;
        }

        if (sourceDir != null) {
            // handle dependencies between source code files
            args.add("-depend");
            sum+="-depend".length()+1;
        }
        if (targetDir != null) {
            // set compiler target directory
            args.add("-d");
            args.add(targetDir);
            sum+=targetDir.length()+3;
        }
        // now add the compilation class path
        args.add("-classpath");
        sum+="-classpath".length()+1;
        // The entries are the configured classpath, then the per-call one, then "."; with ':' as
        // separator, "a.jar" and "b.jar" give "a.jar:b.jar:.".
        args.add(((this.classpath == null) ? "" :
                this.classpath + File.pathSeparatorChar)
                + compileClasspath
                + File.pathSeparatorChar + '.');
        sum+=((this.classpath == null) ? 0 : this.classpath.length()+1)+compileClasspath.length()+3;


        // finally add all the files that need to be compiled
        int sourceStartIdx=args.size();
        for (int i = 0; i < compilables.size(); i++) {

            // A class name maps to a source path; "com.x.Foo" becomes "com/x/Foo.java" with a '/'
            // separator.
            String fileName =
                    (((CompilableSource) compilables.get(i))
                    .getClassName()).
                    replace('.', File.separatorChar
                    )
                    + ".java";
            if (sourceDir != null) {
                fileName = sourceDir + fileName;
            }
            sum+=fileName.length()+1;
            args.add(fileName);
        }

        // long command lines: pass the source files in an argument file
        File sourceTempFile=null;
        // Above 4096 estimated characters, the file names are written one per line to a temp file
        // in the target directory (or the working directory). A single "@file" argument then
        // replaces them.
        if(sum>4096)
        {
          sourceTempFile=File.createTempFile("files", null, targetDir!=null ? new File(targetDir) : new File(System.getProperty("user.dir")));
          PrintWriter sourceTempWriter=new PrintWriter(new FileWriter(sourceTempFile));
          for(int i=sourceStartIdx;i<args.size();i++)
          {
            sourceTempWriter.println(args.get(i));
          }
          sourceTempWriter.close();
          args.set(sourceStartIdx, "@"+sourceTempFile);
          // Only the arguments up to and including the "@file" entry are kept.
          args=args.subList(0, sourceStartIdx+1);
        }

        // now process compilation
        Process currentProcess =
                Runtime.getRuntime().
                exec((String[]) args.toArray(new String[args.size()]));

        try {
            // Closing stdin makes the compiler see end of input immediately.
            currentProcess.getOutputStream().close();

            // Error output is copied on its own thread while standard output is copied here, so
            // neither pipe fills up and stops the compiler; both end up on System.out.
            Thread errorThread = new Thread() {
                public void run() {
                    try {
                        IOUtils.copyStream(currentProcess.getErrorStream(), System.out);
                    } catch (Exception ignore) {
                    }
                }
            };
            errorThread.start();
            IOUtils.copyStream(currentProcess.getInputStream(), System.out);
            errorThread.join();

            // wait for compilation to be finished
            if (currentProcess.waitFor() != 0) {
                // Any non-zero exit code counts as a compile failure.
                throw new CompilationException("Error in source");
            }
            System.out.flush();
        } catch (InterruptedException e) {
            throw new CompilationException("Interrupted: " + e.getMessage());
        }
        finally
        {
          // free handles to streams
          currentProcess.destroy();
          // The argument file is removed whether compilation succeeds or fails.
          if(sourceTempFile!=null) sourceTempFile.delete();
        }
    }

    /**
     *  Returns whether this precompile supports a reload feature. In this case,
     *  external compilers do not
     *
     *@return    The reloadSupport value
     */
    public boolean supportsReload() {
        return false;
    }

    /**
     *  Returns whether this precompile supports a precompile feature. In this
     *  case, external compilers do not
     *
     *@return    The precompileSupport value
     */
    public boolean supportsPrecompile() {
        return false;
    }

    /**
     *  Resets the compiler flags to their defaults
     */
    private final void resetOptions() {
        this.noWarnings = false;
        this.debugEnabled = false;
    }

    /**
     *  Constructor for the ExternalJavaCompiler object
     *
     *@param  compilerPath  set the path of compiler to be invoked
     *@param  options       bundle of properties that may influence compiler
     *      behaviour
     */
    public ExternalJavaCompiler(String compilerPath, Map options) {
        // reset all options to defaults
        resetOptions();
        // Flags read here apply to every compile. A null options map leaves the defaults set by
        // resetOptions.
        this.compilerPath = compilerPath;
        if (options != null) {
            this.classpath = (String) options.get("classpath");
            this.debugEnabled = "true".equals(options.get("debug"));
            this.noWarnings = "true".equals(options.get("nowarn"));
        }
    }
}
