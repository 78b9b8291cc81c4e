/*
 * Generates, defines and caches proxy classes at runtime, and is the superclass of every class it
 * generates. getProxyConstructor looks up a cache keyed by class loader and interfaces. On a miss,
 * defineProxyClass names a new class, generateProxyClassBytes collects the distinct interface
 * methods and emits the class bytes, and a per-parent ClassMapLoader defines and initializes the
 * class. Each generated class gets a constructor built from Proxy's InvocationHandler constructor,
 * which stores the handler. The static methodList holds the newest class's methods from byte
 * generation until that class is initialized, all under lock.
 */
package com.dorbevel.reflect;

import com.dorbevel.ClassFile;
import com.dorbevel.ClassFileWriter;
import com.dorbevel.ClassMapLoader;
import com.dorbevel.ConstructorCallEntry;
import com.dorbevel.FieldInfo;
import com.dorbevel.MethodFieldInitializer;
import com.dorbevel.MethodInfo;
import com.dorbevel.ProxyCacheKey;
import com.dorbevel.ProxyMethodMember;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Proxy
{
  public static final ByteString proxyClassName = new ByteString("com/dorbevel/reflect/Proxy");
  public static final ByteString methodDescriptor = new ByteString("Ljava/lang/reflect/Method;");
  public static final ByteString noArgVoidDescriptor = new ByteString("()V");

  public static final ByteString staticInitName = new ByteString("<clinit>");

  public static final Class[] handlerInterfaces = { InvocationHandler.class };

  /**
   * Public methods of Object; an interface method matching one by name and parameter types is left
   * out of the proxy's method list.
   */
  public static final Method[] objectMethods = Object.class.getMethods();

  public static final Method hashCodeMethod = findMethod(Object.class, "hashCode", new Class[0]);

  public static final Method equalsMethod = findMethod(Object.class, "equals", new Class[] { Object.class });

  public static final Method toStringMethod = findMethod(Object.class, "toString", new Class[0]);

  protected InvocationHandler handler;

  /**
   * Set by generateProxyClassBytes to the list whose indexes match the METHOD_ fields, read by
   * __getCurrentMethod, and cleared once the new class is initialized.
   */
  private static List methodList = null;

  /**
   * Guards proxyCounter, both caches and methodList; a WeakHashMap is not synchronized by itself.
   */
  public static final Object lock = new Object();
  private static int proxyCounter = 0;
  /**
   * Maps a ProxyCacheKey to that same key object with its constructor field filled in; entries are
   * held weakly by key.
   */
  public static final Map proxyCache = new WeakHashMap();

  /**
   * Holds one ClassMapLoader per parent class loader, so proxies for the same parent share a
   * defining loader.
   */
  public static final Map loaderCache = new WeakHashMap();

  private static Method findMethod(Class clazz, String methodName, Class[] parameterTypes)
  {
    try
    {
      return clazz.getMethod(methodName, parameterTypes); } catch (NoSuchMethodException e) {
    }
    return null;
  }

  public Proxy(InvocationHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Returns entry index of methodList; it only works while a class is being generated and
   * initialized, because methodList is null otherwise.
   */
  public static final Method __getCurrentMethod(int index)
  {
    return (Method)methodList.get(index);
  }

  public static Class getProxyClass(ClassLoader loader, Class[] interfaces)
  {
    return getProxyConstructor(loader, interfaces).getDeclaringClass();
  }

  /**
   * Builds a lookup key from the loader and the interface array as given, and returns the cached
   * constructor, defining the class on a miss.
   */
  public static Constructor getProxyConstructor(ClassLoader loader, Class[] interfaces)
  {
    synchronized (lock) {
      ProxyCacheKey key = new ProxyCacheKey();
      key.parameterTypes = interfaces;
      key.classLoader = loader;

      ProxyCacheKey entry = (ProxyCacheKey)proxyCache.get(key);
      if (entry != null) {
        return entry.constructor;
      }
      // defineProxyClass repeats the lookup under the same reentrant lock, so callers that use it
      // directly also get a cached entry.
      entry = defineProxyClass(key);
      if (entry.constructor == null) {
        throw new NullPointerException("constructor was null");
      }

      return entry.constructor;
    }
  }

  public static ProxyCacheKey defineProxyClass(ProxyCacheKey key) {
    synchronized (lock) {
      ProxyCacheKey value = (ProxyCacheKey)proxyCache.get(key);
      if (value != null) {
        return value;
      }

      ProxyCacheKey ck = key;
      try
      {
        // The counter only grows, so names are unique within this class: the first proxy is
        // __Proxy0 and the next is __Proxy1.
        String name = "__Proxy" + proxyCounter++;
        ByteString data = generateProxyClassBytes(name, key);
        ClassMapLoader loader = (ClassMapLoader)loaderCache.get(key.classLoader);

        if (loader == null) {
          loader = new ClassMapLoader(key.classLoader);
          loaderCache.put(key.classLoader, loader);
        }
        loader.defineBytes(name, data);

        try
        {
          // Initializing here runs the generated static initializer while methodList still holds
          // this class's methods; the list is cleared right after.
          Class clazz = Class.forName(name, true, loader);
          methodList = null;

          // The key itself becomes the cache value and carries the public constructor that takes
          // an InvocationHandler.
          ck.constructor = clazz.getConstructor(handlerInterfaces);
          proxyCache.put(key, ck);
          return ck;
        } catch (VerifyError error) {
          // dump the rejected class bytes so they can be inspected
          try {
            OutputStream os = new FileOutputStream(name + ".class");
            os.write(data.data, data.offset, data.length);
            os.close();
          } catch (IOException ioError) {
            ioError.printStackTrace();
          }

          throw error;
        }
      }
      catch (Throwable x) {
        // Every failure, including a rethrown VerifyError or an InternalError from byte
        // generation, is printed to System.out and turned into a RuntimeException.
        x.printStackTrace(System.out);
        throw new RuntimeException("Unable to create proxy: " + x);
      }
    }
  }

  /**
   * Routes toString through the handler with null arguments; runtime exceptions pass through, and
   * other throwables are wrapped with their class name as the message.
   */
  public String toString()
  {
    try
    {
      return (String)this.handler.invoke(this, toStringMethod, null);
    } catch (RuntimeException r) {
      throw r;
    } catch (Throwable t) {
      throw new UndeclaredExceptionTypeException(t.getClass().getName(), t);
    }
  }

  /**
   * Unlike toString and equals, this does not go through invoke; it returns the handler's own
   * hashCode.
   */
  public int hashCode()
  {
    return this.handler.hashCode();
  }

  public boolean equals(Object object)
  {
    try {
      // Uses the same routing as toString, with the argument in a one-element array; a null result
      // from the handler fails unboxing with NullPointerException.
      return ((Boolean)this.handler.invoke(this, equalsMethod, new Object[] { object })).booleanValue();
    }
    catch (RuntimeException r)
    {
      throw r;
    } catch (Throwable t) {
      throw new UndeclaredExceptionTypeException(t.getClass().getName(), t);
    }
  }

  public void setHandler(InvocationHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Collects each distinct method of the interfaces in order and emits a class extending Proxy,
   * with one method and one static Method field per entry plus a static initializer. It then
   * publishes the list to methodList. It throws IllegalArgumentException when two methods with the
   * same signature differ in return type.
   */
  public static ByteString generateProxyClassBytes(String name, ProxyCacheKey key) throws NoSuchMethodException {
    try {
      List methodList = new ArrayList();

      Class[] interfaces = key.parameterTypes;

      for (int i = 0; i < interfaces.length; ++i) {
        int countBeforeInterface = methodList.size();
        boolean searchAll = false;
        Class[] superInterfaces = interfaces[i].getInterfaces();
        // duplicates are only checked against earlier interfaces unless this one extends something besides Remote
        if (superInterfaces.length == 0)
          searchAll = false;
        else if (superInterfaces.length == 1) {
          searchAll = superInterfaces[0] != java.rmi.Remote.class;
        } else {
          searchAll = true;
        }
        Method[] methods = interfaces[i].getMethods();

        for (int x = 0; x < methods.length; ++x) {
          Method method = methods[x];

          List parameters = Arrays.asList(method.getParameterTypes());
          boolean found = false;

          for (int o = 0; o < objectMethods.length; ++o) {
            Method oo = objectMethods[o];
            if ((!oo.getName().equals(method.getName())) || 
              (!parameters.equals(Arrays.asList(oo.getParameterTypes()))))
              continue;
            found = true;

            // A method matching an Object method is allowed only with the identical return type,
            // and it is then skipped rather than proxied.
            if (oo.getReturnType() == method.getReturnType())
              break;
            throw new IllegalArgumentException("Incompatible interface methods: " + oo + " and " + methods[x]);
          }

          if (!found)
          {
            // Example: A declares foo(), and B, which extends only Remote, also declares foo().
            // B's foo is found among A's entries below countBeforeInterface and is skipped. If B
            // extended some other interface, entries already added for B would be searched too.
            for (int m = 0; m < (searchAll ? methodList.size() : countBeforeInterface); ++m)
            {
              Method mm = (Method)methodList.get(m);
              if ((!mm.getName().equals(method.getName())) || 
                (!parameters.equals(Arrays.asList(mm.getParameterTypes()))))
                continue;
              found = true;

              if (mm.getReturnType() == methods[x].getReturnType())
                break;
              throw new IllegalArgumentException("Incompatible interface methods: " + mm + " and " + methods[x]);
            }

          }

          // Only methods not matched against Object or against earlier entries are added, so each
          // list index stands for a unique signature.
          if (found) continue; methodList.add(method);
        }

      }

      ClassFile file = new ClassFile(new ByteString(name), proxyClassName);

      Class clazz = Proxy.class;

      Class[] types = { InvocationHandler.class };

      ConstructorCallEntry entry = new ConstructorCallEntry(clazz.getConstructor(types));

      file.addMethod(entry);
      for (int i = 0; i < methodList.size(); ++i) {
        file.addMethod(new ProxyMethodMember((Method)methodList.get(i), i));
        // Access flags 24 are static plus final; the field METHOD_i and the ProxyMethodMember with
        // index i both refer to methodList entry i.
        file.addField(new FieldInfo(new ByteString("METHOD_" + i), methodDescriptor, 24));
      }

      // Flags 9 are public plus static; the initializer's body comes from MethodFieldInitializer
      // over the same list.
      MethodInfo si = new MethodInfo(staticInitName, noArgVoidDescriptor, 9);

      si.addAttribute(new MethodFieldInitializer(methodList));
      file.addMethod(si);

      for (int i = 0; i < interfaces.length; ++i) {
        // Interface names are converted to internal form, so java.util.List becomes
        // java/util/List.
        file.addInterface(new ByteString(interfaces[i].getName().replace('.', '/')));
      }

      // Published only after the bytes are built; defineProxyClass holds the lock so the list
      // stays unchanged until the class is initialized.
      Proxy.methodList = methodList;

      return file.toBytes(new ClassFileWriter()); } catch (CompilationException compilationError) {
      // InternalError is an Error, so defineProxyClass's Throwable handler catches it and rethrows
      // it as a RuntimeException.
      throw new InternalError("Error compiling proxy: " + compilationError.getMessage());
    }
  }
}
