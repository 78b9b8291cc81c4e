package com.dorbevel;

import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a simple ClassLoader that just loads the first class that you specify,
 * with the specified classBytes. This class-loader itself acts like an import
 * context for loading other classes, that are not contained within the code.
 * If a class is not resolvable, it will throw a ClassNotFoundException.
 */
public class ByteArrayClassLoader extends ClassLoader {
  private String className;
  private byte[] classBytes;
  private ProtectionDomain protectionDomain;
  private Set delegateLoaders;

  /**
   * A second defineClass for the same name in one loader throws LinkageError. Only loadClass's
   * cache of loaded classes keeps this to a single call.
   */
  public Class findClass(String name) throws ClassNotFoundException {
    if (name.equals(className)) {
      // Without a domain, defineClass assigns the default protection domain.
      if (protectionDomain != null)
        return defineClass(name, classBytes, 0, classBytes.length, protectionDomain);
      else
        return defineClass(name, classBytes, 0, classBytes.length);
    } else {
      if (delegateLoaders != null) {
        synchronized (delegateLoaders) {
          for (Iterator i = delegateLoaders.iterator(); i.hasNext();) {
            try {
              // The first delegate that resolves the name wins. HashSet order is unspecified, so
              // with several delegates the search order is undefined. The class is initialized on
              // load.
              return Class.forName(name, true, (ClassLoader)i.next());
            } catch (ClassNotFoundException cnf) {
            }
          }
        }
      }
      throw new ClassNotFoundException(name);
    }
  }

  public ByteArrayClassLoader(String name, byte[] classBytes, ClassLoader owner, ProtectionDomain protectionDomain) {
    super(owner);
    this.className = name;
    this.classBytes = classBytes;
    this.protectionDomain = protectionDomain;
  }

  /**
   * Adds a delegate-loader, that is used in resolving the class. This is
   * a simple way to make a multi-loader class-loader, that can access
   * multiple ClassLoaders, instead of just one "parent".
   */
  public void addDelegateLoader(ClassLoader loader) {
    // The set is created on first use; adding the same loader twice has no effect.
    if (delegateLoaders == null)
      delegateLoaders = new HashSet();
    delegateLoaders.add(loader);
  }
}
