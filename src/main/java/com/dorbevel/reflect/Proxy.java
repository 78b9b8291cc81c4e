/*
 * Generates and caches proxy classes for a class loader and a list of interfaces. Each generated
 * class gets a constructor taking an InvocationHandler, and equals and toString on a Proxy go to
 * that handler. getProxyConstructor looks up a key of loader and interfaces in proxyClassCache. On
 * a miss, defineProxyClass generates the bytes, defines them in an ApplicationClassLoader shared
 * per parent loader, and initializes the class. generateProxyClassBytes leaves the collected
 * method list in the static currentMethods, which __getCurrentMethod reads during that
 * initialization, so generation and loading run together while holding lock.
 */
package com.dorbevel.reflect;

import com.dorbevel.ApplicationClassLoader;
import com.dorbevel.ClassFile;
import com.dorbevel.ClassFileCodec;
import com.dorbevel.ConstructorCacheKey;
import com.dorbevel.ConstructorDescriptor;
import com.dorbevel.FieldInfo;
import com.dorbevel.MethodDescriptor2;
import com.dorbevel.MethodInfo;
import com.dorbevel.MethodRefCodeWriter;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Proxy
{
    public static final ByteString proxyInternalName = new ByteString("com/dorbevel/reflect/Proxy");
    /**
     * Field descriptor of java.lang.reflect.Method, the type given to each METHOD_ field.
     */
    public static final ByteString methodDescriptor = new ByteString("Ljava/lang/reflect/Method;");
    /**
     * Descriptor of a no-argument void method, paired with <clinit> for the static initializer.
     */
    public static final ByteString voidDescriptor = new ByteString("()V");
    public static final ByteString staticInitName = new ByteString("<clinit>");

    /**
     * Receives the calls routed through this instance; setHandler can replace it later.
     */
    public InvocationHandler handler;
    public Proxy(InvocationHandler handler)
    {
        this.handler=handler;
    }

    public void setHandler(InvocationHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Goes straight to the handler's own hashCode rather than through invoke, so two proxies
     * sharing one handler hash alike.
     */
    public int hashCode()
    {
        return handler.hashCode();
    }

    /**
     * Parameter list of the generated constructor. invocationHandlerClass has no initializer of
     * its own, so the value stored here during static initialization is kept even though that
     * field is declared later.
     */
    public static final Class[] handlerConstructorParams
        = new Class[] { Proxy.invocationHandlerClass != null ? Proxy.invocationHandlerClass
                        : ( Proxy.invocationHandlerClass = classForName("com.dorbevel.reflect.InvocationHandler") )};

    // Used by the static initializer of a generated proxy class to obtain its methods
    // from the list recorded while the class was generated.
    public static final Method __getCurrentMethod(int i)
    {
        return (Method)currentMethods.get(i);
    }

    /**
     * defineProxyClass reads and resets this only while holding lock, clearing it once the new
     * class is initialized.
     */
    public static List currentMethods;

    /**
     * Calls the handler with Object.equals as the method, and the handler must return a Boolean.
     * RuntimeExceptions pass through unchanged, while any other Throwable, Errors included, is
     * wrapped in UndeclaredExceptionTypeException.
     */
    public boolean equals(Object other)
    {
        try
        {
            return ((Boolean)(handler.invoke(this, objectEqualsMethod, new Object[] { other })))
                .booleanValue();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new UndeclaredExceptionTypeException(e.getClass().getName(), e);
        }
    }

    /**
     * Same routing as equals, with Object.toString and a null argument array; the handler's result
     * is cast to String.
     */
    public String toString()
    {
        try
        {
            return (String)(handler.invoke(this, objectToStringMethod, null));
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new UndeclaredExceptionTypeException(e.getClass().getName(), e);
        }
    }

    /**
     * Held by getProxyConstructor and defineProxyClass around cache access, naming and class
     * generation.
     */
    public static final Object lock = new Object();
    /**
     * Incremented before generation starts, so every attempt uses a new name (__Proxy0, __Proxy1
     * and so on), even after a failed one.
     */
    public static int proxyCounter;
    /**
     * The value weakly references the same ConstructorCacheKey, so a lookup returns the instance that
     * holds the constructor. The loader that defined the class holds the key.
     */
    public static final Map proxyClassCache = new WeakHashMap();
    /**
     * One ApplicationClassLoader per parent class loader, shared by all proxy classes defined for that
     * loader.
     */
    public static final Map loaderCache = new WeakHashMap();

    /**
     * Returns the stored key equal to the given one, or null when none is cached or its reference
     * was cleared. Only the stored instance carries the constructor.
     */
    private static ConstructorCacheKey cachedKey(ConstructorCacheKey key)
    {
        WeakReference ref = (WeakReference)proxyClassCache.get(key);
        return ref == null ? null : (ConstructorCacheKey)ref.get();
    }

    public static Class getProxyClass(ClassLoader loader, Class[] interfaces)
    {
        return getProxyConstructor(loader, interfaces).getDeclaringClass();
    }

    /**
     * Checks the cache again first, so an already defined key is returned without generating a
     * second class; the lock is reentrant for the call from getProxyConstructor.
     */
    public static ConstructorCacheKey defineProxyClass(ConstructorCacheKey key)
    {
        synchronized (lock)
        {
            ConstructorCacheKey holder = cachedKey(key);
            if (holder != null) return holder;


            try
            {
                String className = "__Proxy" + (proxyCounter++);
                ByteString bytes = (generateProxyClassBytes(className, key));
                // Reuses the loader recorded for this parent loader unless its weak reference was
                // cleared, in which case a new one is created and recorded.
                WeakReference loaderRef = (WeakReference)loaderCache.get(key.classLoader);
                ApplicationClassLoader newLoader = loaderRef == null ? null : (ApplicationClassLoader)loaderRef.get();
                if (newLoader == null)
                {
                    newLoader = new ApplicationClassLoader(key.classLoader);
                    loaderCache.put(key.classLoader, new WeakReference(newLoader));
                }

                newLoader.addClassData(className, bytes);
                try
                {
                    // Initializing now runs the static initializer while currentMethods still
                    // holds this class's list; the list is cleared right after.
                    Class clazz = Class.forName(className,
                                                true, newLoader);
                    currentMethods = null;
                    key.constructor = clazz.getConstructor(handlerConstructorParams);
                    proxyClassCache.put(key, new WeakReference(key));
                    newLoader.proxyKeys.add(key);
                    return key;
                }
                catch (VerifyError e)
                {
                    // Dump the rejected class bytes to disk for inspection
                    try
                    {
                        OutputStream stream = new FileOutputStream(className + ".class");
                        stream.write(bytes.data, bytes.offset, bytes.length);
                        stream.close();
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();
                    }

                    // The VerifyError then reaches the outer catch like any other failure.
                    throw e;
                }
            }
            catch (Throwable e)
            {
                // Any failure, including NoSuchMethodException from generation, is printed to
                // standard output and rethrown as a RuntimeException carrying only the message
                // text.
                e.printStackTrace(System.out);
                throw new RuntimeException("Unable to create proxy: " + e);
            }
        }
    }

    /**
     * The key is matched through ConstructorCacheKey's own equality. On a miss, the newly defined
     * key's constructor is returned, and a null one raises NullPointerException.
     */
    public static Constructor getProxyConstructor(ClassLoader loader, Class[] interfaces)
    {
        synchronized(lock)
        {
            ConstructorCacheKey key = new ConstructorCacheKey();
            key.parameterTypes = interfaces;
            key.classLoader = loader;

            ConstructorCacheKey value = cachedKey(key);
            if (value == null)
            {
                key = defineProxyClass(key);
                if (key.constructor == null)
                    throw new NullPointerException("constructor was null");
                return key.constructor;
            }
            else
            {
                return value.constructor;
            }
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the static field initializers that call
     * it need no checked exception handling.
     */
    private static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    private static Class objectClass;

    /**
     * Returns null instead of throwing when the method does not exist.
     */
    private static Method findMethod(Class clazz, String methodName, Class[] descriptionTypes)
    {
        try
        {
            return clazz.getMethod(methodName, descriptionTypes);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    public static final Method objectHashCodeMethod = findMethod(
        (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))),
        "hashCode",
        new Class[] {});
    public static final Method objectEqualsMethod = findMethod(
        (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))),
        "equals",
        new Class[] { (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))) });
    public static final Method objectToStringMethod = findMethod(
        (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))),
        "toString",
        new Class[] {});
    /**
     * All public methods of Object; an interface method matching one of these by name and
     * parameter types gets no entry in the proxy class.
     */
    public static final Method[] objectMethods
        = (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))).getMethods();
    public static Class proxyClass;
    public static Class invocationHandlerClass;
    public static Class remoteClass;

    public static ByteString generateProxyClassBytes(String proxyClassName,
            ConstructorCacheKey key)
        throws NoSuchMethodException
    {
        try
        {
            List normalizedMethods = new ArrayList();

            Class[] interfaces = key.parameterTypes;

            // Collect the interface methods, skipping those of java.lang.Object and
            // duplicates. An interface that extends only java.rmi.Remote (or nothing)
            // is checked only against the methods of the preceding interfaces.
            for (int i=0; i<interfaces.length; i++)
            {
                // Count of methods taken from the preceding interfaces. When the current interface
                // has no superinterface, or only java.rmi.Remote, its methods are compared only
                // with these.
                int remotePolution = normalizedMethods.size();

                Class[] subClasses = interfaces[i].getInterfaces();
                // True when the interface extends something other than exactly java.rmi.Remote;
                // then methods are also compared with those already taken from this same
                // interface.
                boolean subClassesIsRemote
                    = (subClasses.length != 0)
                    && !(
                             subClasses.length == 1
                             && subClasses[0] == ( remoteClass != null ? remoteClass
                                                   : ( remoteClass = classForName("java.rmi.Remote") ) )
                    );

                Method[] newMethods = interfaces[i].getMethods();

                nextMethod:
                for (int j=0; j<newMethods.length; j++)
                {
                    List types = Arrays.asList(newMethods[j].getParameterTypes());
                    for (int k=0; k<objectMethods.length; k++)
                    {
                        // A match with a different return type throws IllegalArgumentException,
                        // and a match with the same return type is skipped. An interface declaring
                        // String toString() is skipped; one declaring int toString() throws.
                        if (objectMethods[k].getName().equals(newMethods[j].getName())
                                && types.equals(Arrays.asList(objectMethods[k].getParameterTypes())))
                        {
                            if (objectMethods[k].getReturnType() != newMethods[j].getReturnType())
                                throw new IllegalArgumentException("Incompatible interface methods: " + objectMethods[k] + " and " + newMethods[j]);

                            continue nextMethod;
                        }
                    }

                    for (int k=0; k<( subClassesIsRemote ? normalizedMethods.size()
                                      : remotePolution ); k++)
                    {
                        Method method = (Method)normalizedMethods.get(k);
                        // Interfaces A and B that both declare void run() yield one run entry,
                        // taken from A; B's copy is skipped here.
                        if (method.getName().equals(newMethods[j].getName())
                                && types.equals(Arrays.asList(method.getParameterTypes())))
                        {
                            if (method.getReturnType() != newMethods[j].getReturnType())
                                throw new IllegalArgumentException("Incompatible interface methods: " + method + " and " + newMethods[j]);

                            continue nextMethod;
                        }
                    }

                    normalizedMethods.add(newMethods[j]);
                }
            }

            ClassFile cls = new ClassFile(new ByteString(proxyClassName),
                    proxyInternalName);
            // Built from Proxy(InvocationHandler), the same parameter list that defineProxyClass
            // later asks for through handlerConstructorParams.
            cls.addMethod(new ConstructorDescriptor( ( proxyClass != null ? proxyClass
                                                     : ( proxyClass = classForName("com.dorbevel.reflect.Proxy") )).getConstructor(
                                                         new Class[] { invocationHandlerClass != null ? invocationHandlerClass
                                                                       : ( invocationHandlerClass = classForName("com.dorbevel.reflect.InvocationHandler") ) })));


            // Method i gets a MethodDescriptor2 with index i and a field METHOD_i of type Method,
            // flagged final (16) and static (8). For example, the third method pairs with
            // METHOD_2.
            for (int i=0; i<normalizedMethods.size(); i++)
            {
                cls.addMethod(new MethodDescriptor2((Method)normalizedMethods.get(i), i));
                cls.addField(new FieldInfo(new ByteString("METHOD_" + i), methodDescriptor, 16 | 8));
            }

            // A public (1), static (8) class initializer whose code MethodRefCodeWriter writes
            // from the same list, in the same order as the METHOD_ fields.
            MethodInfo mb = new MethodInfo(staticInitName, voidDescriptor, 8 | 1 );
            mb.addAttribute(new MethodRefCodeWriter(normalizedMethods));
            cls.addMethod(mb);

            for (int i=0; i<interfaces.length; i++)
            {
                // Class names become internal form, so java.lang.Runnable becomes
                // java/lang/Runnable.
                cls.addInterface(new ByteString(interfaces[i].getName().replace('.', '/')));
            }

            // Set only after every earlier step has succeeded; the list is read when the class is
            // initialized.
            currentMethods = normalizedMethods;
            return cls.toByteArray(new ClassFileCodec());
        }
        catch (CompilationException e)
        {
            // Class-file building failures surface as InternalError, which defineProxyClass then
            // wraps like any other Throwable.
            throw new InternalError("Error compiling proxy: " + e.getMessage());
        }
    }
}
