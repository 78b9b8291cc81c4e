/*
 * Runs the shrinker from its command line and loads what it writes. Each test passes Java source
 * to shrink, which compiles it into in/, copies three runtime class files into lib/, names Hello
 * in a classes file and calls CodeShrinker.main with in/ and lib/ as the class path. It then loads
 * Hello from out/ through a loader with no parent. The tests check the loaded class by calling
 * hashCode on a new instance.
 */
package com.dorbevel.bytecode.codeshrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shrinker's command line: a class loaded by name, shrunk into a smaller class that loads. */
public class CodeShrinkerTest {
  /**
   * A fresh root for each test. shrink creates src, in and lib with newFolder, which fails if a
   * folder already exists, so each test can call shrink only once.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesASmallerClassWithoutTheUnusedMethodThatStillLoads() throws Exception {
    // hashCode returns twice(21), which is 42. The method unused is called only from nowhere, so
    // the shrinker may drop it, while twice must stay.
    Class<?> c = shrink("public class Hello {\n static int twice(int x) { return x * 2; }\n"
        + " static int unused(int x) { return x + twice(x); }\n"
        + " public int hashCode() { return twice(21); }\n}\n");
    File shrunk = new File(tmp.getRoot(), "out/Hello.class");
    // The shrunk file must exist with at least one byte and be strictly smaller than the class
    // file javac wrote.
    assertTrue(shrunk.length() > 0 && shrunk.length() < new File(tmp.getRoot(), "in/Hello.class").length());
    assertEquals(42, c.getDeclaredConstructor().newInstance().hashCode());
    // getDeclaredMethods lists only Hello's own methods, so this checks that unused itself is
    // gone.
    assertFalse(Arrays.stream(c.getDeclaredMethods()).map(Method::getName).anyMatch("unused"::equals));
  }

  @Test
  public void keepsTheMethodAndFieldThatAClassInheritsFromAnotherInputClass() throws Exception {
    // Only Hello is named in the classes file, but the loader sees nothing beyond out/. Base, its
    // field count and its method twice must therefore be written there too. With count = 21, twice
    // gives 42.
    Class<?> c = shrink("class Base {\n int count;\n int twice() { return count * 2; }\n}\n"
        + "public class Hello extends Base {\n public int hashCode() { count = 21; return twice(); }\n}\n");
    assertEquals(42, c.getDeclaredConstructor().newInstance().hashCode());
  }

  /** Compiles the source into in/, shrinks its class Hello into out/ and loads it from there alone. */
  private Class<?> shrink(String source) throws Exception {
    File src = tmp.newFolder("src"), in = tmp.newFolder("in"), lib = tmp.newFolder("lib");
    // out/ is not created here; its path goes to the shrinker as -target.
    File out = new File(tmp.getRoot(), "out");
    File hello = new File(src, "Hello.java");
    Files.write(hello.toPath(), source.getBytes());
    // A return of 0 means javac compiled without errors. With --release 8 it writes class files
    // for Java 8.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "--release", "8", "-d", in.getPath(), hello.getPath()));
    // The runtime classes it reads, as class files, the way a class path of the JDK holds them.
    for (String name : new String[] {"java/lang/Object", "java/rmi/Remote", "java/io/Serializable"}) {
      File f = new File(lib, name + ".class");
      f.getParentFile().mkdirs();
      // Reads each runtime class's own class file as a resource of the running JDK and copies it
      // under lib/ at its package path, for example lib/java/lang/Object.class.
      try (InputStream s = Class.forName(name.replace('/', '.')).getResourceAsStream("/" + name + ".class")) {
        Files.copy(s, f.toPath());
      }
    }
    File classes = tmp.newFile("classes.txt");
    Files.write(classes.toPath(), "Hello\n".getBytes());

    // in/ and lib/ are joined with the platform's path separator into one class path.
    CodeShrinker.main(new String[] {"-classpath", in + File.pathSeparator + lib,
        "-target", out.getPath(), "-classes", classes.getPath()});

    // A null parent leaves only the bootstrap loader above this one, so Hello and any input class
    // it needs can only come from out/, never from in/.
    return new URLClassLoader(new URL[] {out.toURI().toURL()}, null).loadClass("Hello");
  }
}
