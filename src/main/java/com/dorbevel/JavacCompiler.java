/*
 * Compiles Java sources by calling javac reflectively through the supplied class loader.
 * compileClasses first checks that a javac Main class loads, trying com.sun.tools.javac.Main and
 * then sun.tools.javac.Main, and then delegates to the base class. doCompile builds a command line
 * from the options map and the debug and nowarn flags, then calls the static compile(String[],
 * PrintWriter). It turns a nonzero exit code and reflective failures into CompilationException or
 * InstantiationException.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JavacCompiler extends BaseCompiler {
	private ClassLoader classLoader;

	private boolean noWarnings;

	private boolean debug;

	/**
	 * Sets both flags off before the constructor reads the map, so a null map leaves warnings on
	 * and debug off.
	 */
	private final void resetFlags() {
		noWarnings = false;
		debug = false;
	}

	public JavacCompiler(ClassLoader directLoader, Map map) {
		classLoader = directLoader;

		resetFlags();

		if (map != null) {
			// Only the exact string "true" turns a flag on; a missing key or any other value
			// leaves it off.
			debug = "true".equals(map.get("debug"));
			noWarnings = "true".equals(map.get("nowarn"));
		}
	}

	public boolean supportsReload() {
		return true;
	}

	public boolean supportsPrecompile() {
		return false;
	}

	public Collection compileClasses(List sources, Map options)
		throws InstantiationException, CompilationException {
		if (sources.isEmpty()) {
			// An empty list returns the shared immutable empty list without checking that javac
			// exists.
			return Collections.EMPTY_LIST;
		}

		// make sure a javac implementation is available
		try {
			// Loads and initializes the class only to prove it is present; the result is
			// discarded.
			Class.forName("com.sun.tools.javac.Main", true, classLoader);
		} catch (ClassNotFoundException e) {
			try {
				Class.forName("sun.tools.javac.Main", true, classLoader);
			} catch (ClassNotFoundException e2) {
				throw new InstantiationException(
					"Javac not installed, copy tools.jar from your sun JDK dir's "
						+ "lib dir to the orion dir or add a <library path=\"the/path/to/tools.jar\" /> and restart");
			}
		}

		return super.compileClasses(sources, options);
	}

	public void doCompile(List classes, Map options)
		throws InstantiationException, CompilationException, IOException {
		String classpath =
			options.get("classpath") == null
				? ""
				: (String) options.get("classpath");

		if (SystemProperties.getBooleanProperty("javac.debug", false)) {
			System.out.println("JAVAC: Classpath: " + classpath);
		}

		String sourceDirectory = (String) options.get("source.directory");
		String targetDirectory = (String) options.get("target.directory");

		// The size must match the branches below exactly: 2 for -classpath and its value, 1 per
		// class, 2 each for -sourcepath and -d, and 1 each for -g and -nowarn. For example, 3
		// classes with a target directory and debug give 2+3+2+1 = 8.
		int size = 2;

		size += classes.size();

		if (sourceDirectory != null) {
			size += 2;
		}

		if (targetDirectory != null) {
			size += 2;
		}

		if (debug || "true".equals(options.get("debug"))) {
			size += 1;
		}

		if (noWarnings) {
			size += 1;
		}

		int count = 0;
		String[] args = new String[size];

		args[count++] = "-classpath";
		// "." is always appended, so an empty classpath becomes the separator followed by ".".
		args[count++] =
			classpath + File.pathSeparatorChar + '.';

		if (sourceDirectory != null) {
			args[count++] = "-sourcepath";
			args[count++] = sourceDirectory;
		}

		if (targetDirectory != null) {
			args[count++] = "-d";
			args[count++] = targetDirectory;
		}

		if (debug || "true".equals(options.get("debug")))
			args[count++] = "-g";

		if (noWarnings)
			args[count++] = "-nowarn";

		// now put the files in
		for (int i = 0; i < classes.size(); i++) {
			String className = ((CompilableSource) classes.get(i)).getClassName();

			String fileName =
				className.replace('.', File.separatorChar)
					+ ".java";

			// The separator is appended at most once, because the first pass changes
			// sourceDirectory and later passes then find the trailing separator.
			if (sourceDirectory != null
				&& !sourceDirectory.endsWith("/")
				&& !sourceDirectory.endsWith(File.separator)) {
				sourceDirectory += File.separatorChar;
			}

			if (sourceDirectory != null)
				fileName = sourceDirectory + (fileName);

			args[count++] = fileName;
		}

		try {
			try {
				Class c = null;

				try {
					c = Class.forName("com.sun.tools.javac.Main", true, classLoader);
				} catch (ClassNotFoundException e) {
					c = Class.forName("sun.tools.javac.Main", true, classLoader);
				}

				// The String[] class is looked up once and kept in a static field. javac's compile
				// writes its messages to System.out, where the caller may collect them, and returns
				// its exit code instead of ending the JVM as main does.
				Method m =
					c.getMethod(
						"compile",
						new Class[] { stringArrayClass != null
							? stringArrayClass
							: (stringArrayClass = loadClassByName("[Ljava.lang.String;", true)), java.io.PrintWriter.class });

				// The PrintWriter auto-flushes, so javac's messages reach System.out as each line
				// ends.
				Object exitCode = m.invoke(null, new Object[] { args, new java.io.PrintWriter(System.out, true) });
				// Any result other than an Integer equal to 0, including null, is reported as a
				// failed compile.
				if (!Integer.valueOf(0).equals(exitCode))
					throw new CompilationException("javac failed with exit code " + exitCode);
			} catch (ClassNotFoundException e) {
				throw new InstantiationException(
					"Javac not installed, copy tools.jar from your sun JDK dir's "
						+ "lib dir to the orion dir or add a <library path=\"the/path/to/tools.jar\" /> and restart");
			} catch (IllegalAccessException e) {
				throw new InstantiationException(
					"Error calling javac, access error: "
						+ e.getMessage());
			} catch (NoSuchMethodException e) {
				throw new InstantiationException(
					"Error calling javac, main method not found: "
						+ e.getMessage());
			} catch (InvocationTargetException e) {
				// A security denial inside javac is reported as a permissions problem, separately
				// from other internal errors.
				if (e.getTargetException() instanceof AccessControlException) {
					throw new InstantiationException(
						"Error calling javac, tools.jar does "
							+ "not have sufficient security permissions, change your JRE/lib/security/java.policy settings: "
							+ e.getTargetException());
				}

				// A SecurityException from javac is not rethrown, so doCompile returns normally in
				// that case.
				if (!(e.getTargetException() instanceof SecurityException)) {
					throw new InstantiationException(
						"Error calling javac, internal error in the compiler: "
							+ e.getTargetException());
				}
			}
		} catch (NoClassDefFoundError e) {
			// A class that loaded but is missing its dependencies surfaces as NoClassDefFoundError
			// and is reported as CompilationException.
			throw new CompilationException(
				"Javac not found (" + e.getMessage() + ')');
		}
	}

	/**
	 * With inArray true it returns the named class itself, so "[Ljava.lang.String;" gives
	 * String[]; with false it returns the component type. A missing class is rethrown as
	 * NoClassDefFoundError.
	 */
	static Class loadClassByName(String name, boolean inArray) {
		try {
			Class c = Class.forName(name);

			return (!inArray) ? c.getComponentType() : c;
		} catch (ClassNotFoundException e) {
			String message = e.getMessage();

			throw new NoClassDefFoundError(message);
		}
	}

	/**
	 * Null until doCompile first fills it through loadClassByName.
	 */
	static Class stringArrayClass;

}
