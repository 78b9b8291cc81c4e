/*
 * Runs the platform's RMI compiler in-process through reflection, with IIOP and IDL options, on
 * the named classes. Each call gets its own numbered temporary directory, where the supplied class
 * bytes are written first. That directory is both on the classpath and the destination. Every file
 * found there afterwards comes back keyed by its slash-separated relative path, except class files
 * that were inputs.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

  public
 class RmiCompiler
 implements ResourceCompiler
 {
	 private ClassLoader loader;
     
     public RmiCompiler( ClassLoader loader )
     {
         this.loader = loader;
     }
     
	 /**
	  * Shared by all instances and incremented under the class lock, so concurrent compiles get
	  * distinct directories such as rmictemp0 and rmictemp1.
	  */
	 private static int tempCounter = 0;

	 /**
	  * Cached String[] class, filled on first use; concurrent first calls each resolve and store
	  * the same class.
	  */
	 static Class mainArgsClass;

     public List compile(Set compileFilenames,
			 Collection compileFiles,
			 String classpath,
			 String outputDirName) throws CompilationException
     {
	  (new File(outputDirName)).mkdir();

	  Class clazz;
	  try
	  {
	      // A missing compiler can surface as ClassNotFoundException or NoClassDefFoundError; both
	      // become the same CompilationException.
	      clazz = Class.forName("sun.rmi.rmic.Main", true, getClass().getClassLoader());
	  }
	  catch (ClassNotFoundException f)
	  {
	      throw new CompilationException("External RMI/IIOP compiler not found, make sure you have added tools.jar to the orion/lib/core directory and restart the server");
	  }
	  catch (NoClassDefFoundError nofoo)
	  {
	      throw new CompilationException("External RMI/IIOP compiler not found, make sure you have added tools.jar to the orion/lib/core directory and restart the server");
	  }
	  Method m = null;
		try
		{
			 Class mainArgsClass = RmiCompiler.mainArgsClass;
			 if (mainArgsClass == null)
			 {
				// With isArray true the array class itself is returned, which getMethod needs to
				// find main(String[]).
				mainArgsClass = classForName("[Ljava.lang.String;",true);
				RmiCompiler.mainArgsClass = mainArgsClass;
			 }
			m = clazz.getMethod("main", new Class[]{mainArgsClass});
		}
		catch (NoSuchMethodException ne)
		{
			throw new CompilationException("External RMI/IIOP compiler not found, make sure you have added tools.jar to the orion/lib/core directory and restart the server (main class found, but no valid main method, check tools.jar for corruption)");
		}

		List extraFiles = new ArrayList();
	         File outputRootDir;

	    try
		{
			int counter;
			synchronized (RmiCompiler.class) { counter = tempCounter++; }
			// E.g. output dir out and counter 3 give the canonical path of out/rmictemp3.
			outputRootDir = new File(outputDirName+"/rmictemp"+counter).getCanonicalFile();
		}
		catch (IOException ie)
		{
			throw new CompilationException("Error creating compilation directory: "+ie.getMessage());
		}


		IOUtils.makeParentDirs(outputRootDir);
		outputRootDir.mkdir();

         if (compileFiles!=null)
         {
	     Iterator i = compileFiles.iterator();

	     try
	     {
	      while (i.hasNext())
	      {
		  NamedByteArray extra = (NamedByteArray) i.next();

		  // Dotted names become paths, e.g. a.b.Foo is written as a/b/Foo.class under the temp
		  // directory.
		  IOUtils.writePathBytes(outputRootDir.getPath()+'/'+extra.getName().replace('.', '/')+".class", extra.getBytes());
	      }
	     }
	     catch (IOException ie)
	     {
		throw new CompilationException("Error using temporary directory "+outputRootDir+", please check system access properties: "+ie.getMessage());
	     }
         }

         List compileOptions = new ArrayList();

		compileOptions.add("-keepgenerated");
		compileOptions.add("-iiop");
		compileOptions.add("-noValueMethods");
		compileOptions.add("-idl");

         compileOptions.add("-classpath");
         // The temp directory is appended so the compiler can load the classes just written there.
         compileOptions.add(classpath+File.pathSeparatorChar+outputRootDir.getPath());
         compileOptions.add("-d");
         compileOptions.add(outputRootDir.getPath());
         compileOptions.addAll(compileFilenames);

	 List result = new ArrayList();

	 try
	 {
	   try {
	     // The String[] is wrapped in an Object[] so it arrives as main's single argument.
	     m.invoke(null,new Object[]{compileOptions.toArray(new String[compileOptions.size()])});
	   } catch (InvocationTargetException fi)
	   {
		// A SecurityException from the compiler is ignored and its output is still collected; any
		// other exception aborts the compile.
		if (fi.getTargetException() instanceof SecurityException)
		  { }
		else throw new CompilationException("Internal error in RMI compiler: "+fi.getTargetException());
	   }

	   FileTreeIterator i = new FileTreeIterator(outputRootDir, null);
	   while (i.hasNext())
	   {
	    File f = (File) i.next();

	    if (f.isDirectory())
		continue;

	    try
		{
		    // E.g. /t/rmictemp3/a/B_Stub.class under /t/rmictemp3 gives a/B_Stub.class.
		    String name = f.getPath().substring(outputRootDir.getPath().length()+1).replace(File.separatorChar, '/');

		    if (name.endsWith(".class"))
		    {
			if (compileFiles!=null)
			{
			    // Drops the six characters of .class and turns slashes into dots, so a/B.class is
			    // looked up as a.B among the inputs.
			    if (compileFiles.contains(new NamedByteArray(name.replace('/', '.').substring(0, name.length()-6), null)))
			       continue;
			}
		    }

		 result.add(new NamedByteArray(name , IOUtils.readFileBytes(f)));
		}
		catch (IOException e) { throw new CompilationException("Error reading RMI compiler results: "+e.getMessage()); }
	   }

	   return result;
	 } catch (IllegalAccessException e) { throw new CompilationException("External RMI compiler not found, make sure you have added tools.jar to the orion/lib/core directory and restart the server (main class found, but main method was not public, check tools.jar for corruption)"); }
     }

	 /**
	  * With isArray false the loaded class's component type is returned instead; a missing class
	  * becomes a NoClassDefFoundError with the same message.
	  */
	 static Class classForName(String name,boolean isArray)
	 {
		try
		{
			  Class clazz = Class.forName(name);
			  if (!isArray)
				  clazz = clazz.getComponentType();
			  return clazz;
		}
		catch (ClassNotFoundException ce)
		{
			String s = ce.getMessage();
			throw new NoClassDefFoundError(s);
		}
	 }
}
