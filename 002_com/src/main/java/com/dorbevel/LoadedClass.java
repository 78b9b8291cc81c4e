/*
 * Presents a reflected java.lang.Class to the compiler as a CompileType. The constructor resolves
 * the superclass through JavaResolver. Constructors, declared methods, fields, interfaces and the
 * enclosing class are built on first request and cached in fields. Names are interned through
 * parentRepository.options when a repository is given, and through JavaResolver.stringPool when it
 * is null. findMember searches this class's declared fields, then the resolved superclass, then
 * the collected interfaces. Equality and hashing go by the wrapped Class alone.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HashedByteString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class LoadedClass
    extends AbstractJavaType
{
  /**
   * Null means no repository: names are then interned in JavaResolver.stringPool, and
   * getOwnerClass returns the java.lang package ref.
   */
  ClassRepository parentRepository;
  private Class javaClass;
  /**
   * Shared by all instances and loaded through classForName when the first non-interface is
   * constructed.
   */
  private static Class objectClass;
  /**
   * Each cache stays null until its first lookup; getMethods and getMembers fill theirs whole,
   * while findMember adds one field at a time in name order.
   */
  private ReflectExecutable[] constructorCache;
  private ReflectExecutable[] methodCache;
  private ReflectField[] fieldCache;
  /**
   * Dotted class name; toByteString turns its dots into slashes, and getSuperType splits it at the
   * last '$'.
   */
  private ByteString name;
  private ByteString internalName;
  private ByteString descriptorName;
  private LoadedClass superType;
  private CompileType outerClass;
  /**
   * Zero means not yet read, so a class whose real modifiers are zero is read again on each call,
   * with the same result.
   */
  private int modifiers;
  private CompileType[] allSupertypes;
  private ByteStringHolder packageInfo;
  /**
   * Set once getSuperType has looked, so a name without '$' is not rescanned and its null result
   * stays cached.
   */
  private boolean outerChecked;

  public ByteStringHolder getOwnerClass ()
  {
    if (packageInfo == null)
    {
      Package pack = javaClass.getPackage();
      if (parentRepository == null)
        packageInfo = JavaResolver.javaLangPackageRef;
      else
        packageInfo =
            parentRepository.getTypeRef( new HashedByteString( pack.getName() ) );
    }
    return packageInfo;
  }

  /**
   * Wraps every declared constructor, of any access, once; the cached array itself is returned, so
   * changes a caller makes to it show in later calls.
   */
  public CompileExpression[] getMethods()
      throws CompilationException
  {
    if (constructorCache == null)
    {
      Constructor[] constr =  javaClass.getDeclaredConstructors();
      constructorCache = new ReflectExecutable[constr.length];
      for (int no = 0; no < constr.length;no++) {
        constructorCache[no] = new ReflectExecutable(this, constr[no]);
      }
    }
    return constructorCache;
  }

  public LoadedClass(ByteString name, ClassRepository repository, Class c)
  {
    this.name = name;
    this.parentRepository = repository;
    this.javaClass = c;

    Class superclass = javaClass.getSuperclass();
    // Interfaces get objectType directly. For classes, the superclass is resolved below, and a
    // CompilationException falls back to objectType. java.lang.Object has no superclass, so its
    // superType stays null.
    if ((c.getModifiers() & Modifier.INTERFACE) != 0) {
      superType = (LoadedClass)JavaResolver.objectType;
    } else {
      if (superclass == (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))) {
        superType = (LoadedClass)JavaResolver.objectType;
      }

      if (superclass != null)
      {
        try
        {
          superType = (LoadedClass)JavaResolver.resolveClass(repository,
              parentRepository == null
              ? JavaResolver.stringPool.intern(superclass.getName())
              : parentRepository.options.intern(superclass.getName())
            , true);
        }
        catch (CompilationException ex)
        {
          superType = (LoadedClass)JavaResolver.objectType;
        }
      }
    }
  }

  public CompileType getComponentType() throws CompilationException
  {
    return this.superType;
  }

  public String toString()
  {
    return "Loaded "+getSignature();
  }

  public int hashCode()
  {
    return javaClass.hashCode();
  }

  public ByteString toByteString(boolean descriptor)
  {
    if (internalName == null) {
      getSignature();
      // builds "Lpkg/Name;" and shares the bytes for "pkg/Name"
      byte[] namec = new byte[name.length + 2];
      // Example: name java.util.Map (13 bytes) gives the 15-byte Ljava/util/Map;, and internalName
      // views bytes 1 to 13 of that same array as java/util/Map.
      System.arraycopy(this.name.data, this.name.offset, namec, 1, name.length);
      namec[0] = 'L';
      namec[namec.length - 1] = ';';
      for (int i = 1; i < namec.length - 1; i++) {
        if (namec[i] == '.') {
          namec[i] = '/';
        }
      }
      descriptorName = new HashedByteString(namec, 0, namec.length);
      internalName = new HashedByteString(namec, 1, namec.length-2);
    }
    if (descriptor) {
      return descriptorName;
    } else {
      return internalName;
    }
  }

  /**
   * Only methods declared on this class are wrapped, each under an interned name, and the array is
   * sorted in place by JavaResolver.sortMethods before it is cached.
   */
  public CompileExpression[] getMembers()
  {
    if (methodCache == null) {
      Method[] m = javaClass.getDeclaredMethods();
      methodCache = new ReflectExecutable[m.length];
      for (int no = 0; no < m.length; no++) {
        ByteString nameb = parentRepository == null
                           ? JavaResolver.stringPool.intern(m[no].getName())
                           : parentRepository.options.intern(m[no].getName());
        methodCache[no] = new ReflectExecutable( this, nameb, m[no] );
      }
      JavaResolver.sortMethods(methodCache);
    }
    return methodCache;
  }

  public boolean equals(Object other)
  {
    if (other instanceof LoadedClass) {
      return ((LoadedClass)other).javaClass.equals(this.javaClass);
    } else {
      return false;
    }
  }

  public Bindable findMember(ByteString name)
      throws CompilationException
  {
    // the field cache is kept sorted by name; walk from the middle to the
    // matching entry or to the position where a new entry belongs
    int insertAt = 0;
    if (fieldCache != null) {
      // Example: with cache a, c, e and name d, the walk starts at index 1; c < d moves it to 2,
      // and e > d after a smaller result stops with insertAt 2. A name past the end leaves
      // insertAt equal to the length.
      insertAt = fieldCache.length / 2;
      int lastCompare = 0;

      loop:
      while (true) {
        int compare = fieldCache[insertAt].getSignature().compareBytes(name);
        if (compare == 0) {
          return fieldCache[insertAt];
        } else if (compare > 0) {
          if (insertAt == 0) {
            break loop;
          } else if (lastCompare < 0) {
            break loop;
          }
          insertAt--;
        } else {
          if (insertAt == fieldCache.length - 1) {
            insertAt++;
            break loop;
          }
          insertAt++;
          if (lastCompare > 0) {
            break loop;
          }
        }
        lastCompare = compare;
      }
    }

    try {
      // Only fields declared on this class are found here; a miss is not cached, so the same
      // missing name calls getDeclaredField again on each lookup.
      ReflectField field = new ReflectField(this, (ByteString)name.clone(), javaClass.getDeclaredField(name.toString()));
      // Each insert builds an array one longer, shifting the entries from insertAt on up by one to
      // keep the name order.
      ReflectField[] newCache = new ReflectField[fieldCache == null ? 1 : fieldCache.length + 1];
      if (fieldCache != null) {
        if (insertAt > 0) {
          System.arraycopy(fieldCache, 0, newCache, 0, insertAt);
        }
        if (insertAt < fieldCache.length) {
          System.arraycopy(fieldCache, insertAt, newCache, insertAt + 1, fieldCache.length - insertAt);
        }
      }
      newCache[insertAt] = field;
      fieldCache = newCache;
      return field;
    } catch (NoSuchFieldException ex) {
      // not declared here; look in the supertypes
    }

    if (this.superType != null) {
      Bindable supermember = this.superType.findMember(name);
      if (supermember != null) {
        return supermember;
      }
    }

    // getInterfaces fills allSupertypes; the identity test skips the loop when the array returned
    // is JavaResolver.EMPTY_TYPES itself.
    if (getInterfaces() != JavaResolver.EMPTY_TYPES) {
      for (int i = 0; i < allSupertypes.length; i++) {
        Bindable supermember = allSupertypes[i].findMember(name);
        if (supermember != null) {
          return supermember;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the constructor need
   * not declare it.
   */
  private static Class classForName(String ref)
  {
    try
    {
      return Class.forName (ref);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }

  /**
   * Call before toByteString: the slash and descriptor forms are built once from the name and are
   * not rebuilt after a rename.
   */
  void setName(ByteString name) {
    this.name = name;
  }

  public ByteString getSignature()
  {
    return name;
  }

  /**
   * Resolves the class named by the text before the last '$', e.g. a.B$C$D gives a.B$C; a name
   * without '$' returns null.
   */
  public CompileType getSuperType()
      throws CompilationException
  {
    if (!this.outerChecked)
    {
      int pos2 = this.getSignature().lastIndexOf('$');
      if (pos2 >= 0)
      {
        outerClass = JavaResolver.resolveClass(this.parentRepository,
                                               this.getSignature().substring(
            0, pos2), true);
      }
      outerChecked = true;
    }
    return outerClass;
  }

  public CompileType[] getInterfaces()
      throws CompilationException
  {
    if (this.allSupertypes == null)
    {
      // Starts from the superclass's full interface set, then adds each declared interface with
      // the types it collects, deduplicated in a HashSet whose order is not fixed.
      CompileType[] compileTypes = getComponentType() != null ?
          getComponentType().getInterfaces()
          : JavaResolver.EMPTY_TYPES;

      Class[] declaredInterfaces = javaClass.getInterfaces();
      if (declaredInterfaces.length > 0)
      {
        Set uniqueTypes = new HashSet();
        for (int i = 0; i < compileTypes.length; i++)
        {
          uniqueTypes.add(compileTypes[i]);
        }
        for (int i = 0; i < declaredInterfaces.length; i++)
        {
          ByteString signature = parentRepository == null
                                 ? JavaResolver.stringPool.intern(declaredInterfaces[i].getName())
                                 : parentRepository.options.intern(declaredInterfaces[i].getName());
          CompileType newType = JavaResolver.findClass(this.parentRepository,
              signature);
          // A declared interface the repository cannot find throws and leaves allSupertypes null,
          // so the next call tries the whole build again.
          if (newType == null)
          {
            throw new CompilationException("Class " +
                                           declaredInterfaces[i].getName() +
                                           " not found");
          }
          ( (AbstractJavaType) newType).collectTypes(uniqueTypes);
        }
        this.allSupertypes = (CompileType[]) uniqueTypes.
                             toArray(new CompileType [uniqueTypes.size()]);
      }
      else
      {
        this.allSupertypes = compileTypes;
      }
    }
    return this.allSupertypes;
  }

  public boolean isPrimitive()
  {
    // True exactly when the cached modifiers include Modifier.STATIC, as for a static nested
    // class.
    if ( (this.getDimensions() & Modifier.STATIC) == 0)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public int getDimensions()
  {
    if (modifiers == 0)
      modifiers = this.javaClass.getModifiers();
    return modifiers;
  }
}
