/*
 * Runs a compile as a PrivilegedExceptionAction in one of two modes. With a source directory set,
 * run passes the sources' names to the compiler, adds source and target directory options, and
 * returns null. Otherwise each CompilableSource is written as a .java file relative to the working
 * directory and compiled there. Its .class file, plus matching Outer$Inner.class files found in
 * the working directory, are read back as NamedByteArray results. The generated .java and outer
 * .class files are deleted afterwards, even when compiling fails.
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
        implements PrivilegedExceptionAction {
    private BaseCompiler compiler;
    /**
     * In directory mode only each element's toString is used; in the other mode every element must
     * be a CompilableSource.
     */
    private List sources;
    private String sourceDirectory;
    private String targetDirectory;
    /**
     * The caller's own map; directory mode writes two entries into it.
     */
    private Map options;

    /**
     * Wraps each source's string form as a NamedBytes with null data, so the compiler reads the
     * named sources through the directory options.
     */
    public void compileDirectories() throws InstantiationException, CompilationException, IOException {
        List namedBytes = new ArrayList();
        for (int i = 0; i < sources.size(); i++)
            namedBytes.add(new NamedBytes(sources.get(i).toString(), null));

        options.put("source.directory", sourceDirectory);
        options.put("target.directory", targetDirectory);
        compiler.doCompile(namedBytes, options);
    }

    @Override

    public Object run() throws Exception {
        // Directory mode takes precedence; the three-argument constructor leaves sourceDirectory
        // null.
        if (sourceDirectory != null) {
            compileDirectories();
            return null;
        }
        // An empty source list returns the shared immutable empty list without touching the disk.
        if (sources.isEmpty())
            return Collections.EMPTY_LIST;
        List results = null;
        try {
            String path;
            byte[] data;
            try {
                for (Iterator p = sources.iterator(); p.hasNext();) {
                    CompilableSource source = (CompilableSource) p.next();
                    // Package dots become path separators, so "a.b.C" is written to a/b/C.java,
                    // with parent directories created first.
                    File javaFile = new File((new StringBuffer(String.valueOf(source.getClassName().replace('.', File.separatorChar)))).append(".java").toString());
                    File parentDir = javaFile.getParentFile();
                    if (parentDir != null)
                        parentDir.mkdirs();
                    FileOutputStream os = new FileOutputStream(javaFile);
                    try {
                        ByteString sourceBytes = source.getSourceBytes();
                        os.write(sourceBytes.data, sourceBytes.offset, sourceBytes.length);
                    } finally {
                        os.close();
                    }
                }

                // The compiler receives the CompilableSource list itself, not file paths.
                compiler.doCompile(sources, options);
                results = new ArrayList();
                for (int i = 0; i < sources.size(); i++) {
                    CompilableSource source = (CompilableSource) sources.get(i);
                    path = source.getClassName().replace('.', File.separatorChar);
                    File file = new File((new StringBuffer(String.valueOf(path))).append(".class").toString());
                    // A missing class file after compiling is reported as a syntax error.
                    if (!file.exists()) {
                        throw new CompilationException("Syntax error in source");
                    }

                    FileInputStream fis = new FileInputStream(file);
                    try {
                        // The buffer is sized from the file length and filled with a single read.
                        data = new byte[(int) file.length()];
                        fis.read(data);
                    } finally {
                        fis.close();
                    }
                    results.add(new NamedByteArray(source.getClassName(), data));
                }
                // Collect inner class files ("Outer$Inner.class") belonging to the compiled sources
                File[] allFiles = (new File(".")).listFiles();
                // A class file in the working directory qualifies when the part of its name before
                // the first '$' equals a source's class name exactly; for example, Foo$1.class
                // matches source Foo.
                outer:
                for (int i = 0; i < allFiles.length; i++) {
                    path = allFiles[i].getPath();
                    int idx2;
                    if (path.endsWith(".class") && path.indexOf('$') > 0) {
                        String fileName = allFiles[i].getName();
                        if ((idx2 = fileName.indexOf('$')) > 0) {
                            String outerName = fileName.substring(0, idx2);
                            Iterator iterator = sources.iterator();
                            // Walks the sources until one matches; if none does, moves on to the
                            // next file.
                            do {
                                if (!iterator.hasNext())
                                    continue outer;
                            } while (!((CompilableSource) iterator.next()).getClassName().equals(outerName));
                            FileInputStream fis = new FileInputStream(allFiles[i]);
                            try {
                                data = new byte[(int) allFiles[i].length()];
                                fis.read(data);
                            } finally {
                                fis.close();
                            }
                            // The result is named after the file without ".class", such as
                            // "Foo$1", and the inner class file is deleted once read.
                            results.add(new NamedByteArray(fileName.substring(0, fileName.length() - ".class".length()), data));
                            allFiles[i].delete();
                        }
                    }
                }

            } catch (IOException ioException) {
                // Any I/O failure, including while writing the sources, becomes a
                // CompilationException carrying the original message.
                throw new CompilationException((new StringBuffer("IO Error: ")).append(ioException.getMessage()).toString());
            }
        } finally {
            // Runs even after a failure, deleting each source's .java and outer .class file; inner
            // class files are deleted only in the scan above.
            for (int p = 0; p < sources.size(); p++) {
                CompilableSource source = (CompilableSource) sources.get(p);
                String path = source.getClassName().replace('.', File.separatorChar);
                new File((new StringBuffer(String.valueOf(path))).append(".java").toString()).delete();
                new File((new StringBuffer(String.valueOf(path))).append(".class").toString()).delete();
            }

        }
        return results;
    }

    /**
     * Directory-mode constructor; sources are identified by their toString.
     */
    public CompileAction(BaseCompiler compiler, List sources, String sourceDirectory, String targetDirectory, Map options) {
        this.compiler = compiler;
        this.sources = sources;
        this.sourceDirectory = sourceDirectory;
        this.targetDirectory = targetDirectory;
        this.options = options;
    }

    /**
     * In-memory mode; sourceDirectory stays null, so run writes, compiles and reads files in the
     * working directory.
     */
    public CompileAction(BaseCompiler compiler, List sources, Map options) {
        this.compiler = compiler;
        this.sources = sources;
        this.options = options;
    }
}
