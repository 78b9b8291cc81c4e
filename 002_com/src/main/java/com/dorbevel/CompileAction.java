/*
 * Compiles Java sources through an AbstractCompiler in one of two modes, as a
 * PrivilegedExceptionAction so run can be passed to AccessController.doPrivileged. When a source
 * directory is set, run hands the source names and both directories to the compiler and returns
 * null. Otherwise each BufferedSource is written as a .java file under the working directory and
 * compiled. The .class bytes for each source, plus those of matching $-named class files, are then
 * returned as NamedBytes. The generated .java and .class files for the sources are deleted however
 * that path ends.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompileAction
	implements PrivilegedExceptionAction
{
	private AbstractCompiler	compiler;
	/**
	 * Holds plain source names, turned into strings, in directory mode, or BufferedSource objects
	 * in the in-memory mode, where run casts each element.
	 */
	private List				sources;
	private String				sourceDirectory, targetDirectory;
	private Map					options;

	public CompileAction(AbstractCompiler compiler, List sources,
			String sourceDirectory, String targetDirectory, Map options)
	{
		this.compiler = compiler;
		this.sources = sources;
		this.sourceDirectory = sourceDirectory;
		this.targetDirectory = targetDirectory;
		this.options = options;
	}

	/**
	 * Leaves both directories null, which makes run take the in-memory path.
	 */
	public CompileAction(AbstractCompiler compiler, List sources, Map options)
	{
		this.compiler = compiler;
		this.sources = sources;
		this.options = options;
	}

	/**
	 * Adds the two directory entries to the caller's options map before compiling, so the map is
	 * changed. Each source becomes a SourceFile with a null buffer, carrying only its name.
	 */
	public void compileSources() throws InstantiationException,
			CompilationException, IOException
	{
		List l = new ArrayList();
		for (int i = 0; i < sources.size(); i++){
			l.add(new SourceFile(sources.get(i).toString(), null));
		}
		options.put("source.directory", sourceDirectory);
		options.put("target.directory", targetDirectory);

		compiler.compileFiles(l, options);
	}

	@SuppressWarnings("unchecked")
	public Object run() throws Exception
	{
		if (sourceDirectory != null){
			compileSources();
			return null;
		}else if (sources.isEmpty()){
			return Collections.EMPTY_LIST;
		}else{
			try{
				Iterator i = sources.iterator();
				while (i.hasNext()){
					BufferedSource s = (BufferedSource) i.next();
					// A name such as a.b.Foo becomes a/b/Foo.java, with the platform separator,
					// relative to the working directory.
					File f = new File(s.getName5().replace('.',
							File.separatorChar)
							+ ".java");
					FileOutputStream fos = new FileOutputStream(f);
					ByteString bb = s.getBuffer();
					fos.write(bb.data, bb.offset, bb.length);
					fos.close();
				}

				compiler.compileFiles(sources, options);

				List l = new ArrayList();
				for (int j = 0; j < sources.size(); j++){
					BufferedSource s = (BufferedSource) sources.get(j);
					File f = new File(s.getName5().replace('.',
							File.separatorChar)
							+ ".class");
					// A class file missing after compiling is reported as a syntax error for the
					// whole batch.
					if (!f.exists())
						throw new CompilationException("Syntax error in source");

					FileInputStream fis = new FileInputStream(f);
					byte[] buffer = new byte[(int) f.length()];
					fis.read(buffer);
					fis.close();

					l.add(new NamedBytes(s.getName5(), buffer));
				}

				// scan all needed files and add all dependent files
				// (inner-classes)
				File d = new File(".");
				File actualFiles[] = d.listFiles();

				for (int j = 0; j < actualFiles.length; j++){
					String name = actualFiles[j].getPath();
					// Example: Foo$1.class in the working directory matches source Foo, so it is
					// added as Foo$1 and then deleted. Only files directly in the working
					// directory are listed.
					if (name.endsWith(".class") && name.indexOf('$') > 0){
						name = actualFiles[j].getName();
						int pos = name.indexOf('$');
						if (pos > 0){
							String cname = name.substring(0, pos);
							i = sources.iterator();
							while (i.hasNext()){
								BufferedSource s = (BufferedSource) i.next();
								if (s.getName5().equals(cname)){
									FileInputStream fis = new FileInputStream(
											actualFiles[j]);
									byte[] buffer = new byte[(int) actualFiles[j].length()];
									fis.read(buffer);
									fis.close();

									cname = name.substring(0, name.length()
											- ".class".length());
									l.add(new NamedBytes(cname, buffer));
									actualFiles[j].delete();
									break;
								}
							}
						}
					}
				}

				return l;
			}catch (IOException e){
				throw new CompilationException("IO Error: " + e.getMessage());
			}finally{
				// Runs after success, after the IO error and after the syntax-error exception,
				// removing each source's .java and .class file.
				Iterator i = sources.iterator();
				while (i.hasNext()){
					BufferedSource s = (BufferedSource) i.next();

					String j = s.getName5().replace('.', File.separatorChar);
					new File(j + ".java").delete();
					new File(j + ".class").delete();
				}
			}
		}
	}
}
