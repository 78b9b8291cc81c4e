/*
 * Compiles sources by running an external compiler program as a separate process. compileFiles
 * builds the command line from the compiler path, the options map and the source names, then
 * starts the process. It copies the process's standard output and standard error to System.out and
 * throws CompilationException when the exit code is not zero. isReusable and isCompilable both
 * answer false.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessCompiler
  extends AbstractCompiler
{
  private String compilerPath;


  public boolean isReusable()
  {
    return false;
  }

  private String extraClasspath;

  public ProcessCompiler(String compilerPath,String extraClasspath)
  {
    this.compilerPath=compilerPath;
    this.extraClasspath=extraClasspath;
  }

  public boolean isCompilable()
  {
    return false;
  }

  public void compileFiles(List fileNames,Map options)
    throws InstantiationException,
    CompilationException,
    IOException
  {
    StringBuffer errorBuffer=new StringBuffer();

    List list=new ArrayList();

    String sourceDirectory=(String)options.get("source.directory");

    String targetDirectory=(String)options.get("target.directory");

    // A trailing separator is added so that relative source paths can be appended directly.
    if(sourceDirectory != null
       && !sourceDirectory.endsWith("/")
       && !sourceDirectory.endsWith(File.separator))
    {
      sourceDirectory=sourceDirectory+File.separatorChar;
    }

    // A missing classpath option is treated as empty.
    String classpath=(options.get("classpath")==null)
      ?""
      :(String)options.get("classpath");

    list.add(compilerPath);

    try
    {
      // -g is added only when a file exists at the relative backslash path ..\emd-ejb.jar. Any
      // error from that check is ignored.
      if(new File("..\\emd-ejb.jar").exists())
      {
        list.add("-g");
      }
    }
    catch(Throwable ignore)
    {}

    if(sourceDirectory != null)
    {
      list.add("-depend");
    }

    if(targetDirectory != null)
    {
      list.add("-d");
      list.add(targetDirectory);
    }

    list.add("-classpath");
    // The classpath is the extra entries, then the classpath option, then the working directory.
    // On Unix, extra a.jar with option b.jar gives a.jar:b.jar:.
    list.add(((extraClasspath==null)?"":(extraClasspath+File.pathSeparatorChar))
             +classpath+File.pathSeparatorChar+'.');

    for(int i=0;i<fileNames.size();i++)
    {
      // Each list element must be a BufferedSource. Its dotted name becomes a relative path, so
      // x.y.Z becomes x/y/Z.java on Unix.
      String fileName=((BufferedSource)fileNames.get(i)).getName5().
        replace('.',File.separatorChar)+".java";

      if(sourceDirectory != null)
        fileName=sourceDirectory+fileName;

      list.add(fileName);
    }

    Process process;

    process=Runtime.getRuntime()
      .exec((String[])list.toArray(new String[list.size()]));

    try
    {
      // Standard error is copied on a separate thread while standard output is copied here.
      process.getOutputStream().close();
      final Process errorProcess=process;
      Thread errorThread=new Thread()
      {
        public void run()
        {
          try
          {
            IOUtils.copyStream(errorProcess.getErrorStream(),System.out);
          }
          catch(Exception ignore)
          {}
        }
      };
      // Reading both streams at the same time stops the child process from blocking on a full
      // pipe.
      errorThread.start();

      // Print standard out
      IOUtils.copyStream(process.getInputStream() ,System.out);
      // Joining before waitFor makes sure all error output is printed before the exit code is
      // checked.
      errorThread.join();

      if(process.waitFor()!=0)
        throw new CompilationException("Error in source");

      process.destroy();

      System.out.flush();
    }
    catch(InterruptedException e)
    {
      throw new CompilationException("Interrupted: "+e.getMessage());
    }

  }
}
