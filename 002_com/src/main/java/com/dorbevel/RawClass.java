/*
 * Presents a parsed class file as a compile-time type, resolving its name, superclass, interfaces,
 * outer class, members and fields from the ClassFile through the ClassRepository and JavaResolver.
 * Each derived value is computed on first use and cached in a field, so repeated queries reuse the
 * same objects. Names are kept in slash form in info.name and converted to dotted form when a type
 * is looked up or reported.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class RawClass extends AbstractJavaType {
  protected ClassRepository loader;
  protected ClassFile info;
  private CompileType superClass;
  private ByteStringHolder pkg;
  private ByteString name;
  private RawMethod[] methods;
  private RawMethod[] constructors;
  private RawField[] fields;
  private ByteString descriptorCache;
  private CompileType[] interfaces;
  private CompileType outerClass;

  /**
   * Takes the text before the last slash as the package: java/lang/String gives java.lang, which
   * is looked up through the loader. A name with no slash belongs to the empty package. The result
   * is cached in pkg.
   */
  public ByteStringHolder getOwnerClass() {
    if(pkg == null) {
      int i = info.name.lastIndexOf('/');
      if(i < 0)
        pkg = JavaResolver.emptyPackage;
      else {
        pkg = loader.getTypeRef(((ByteString)info.name.substring(0, i).clone()).replaceChars('/', '.'));
      }
    }
    return pkg;
  }

  /**
   * Returns the constructors; loadMembers fills both the constructor and the method arrays in one
   * run.
   */
  public CompileExpression[] getMethods() throws CompilationException {
    if(constructors == null) loadMembers();
    return constructors;
  }

  public RawClass(ClassRepository loader, ClassFile info) throws CompilationException {
    this.loader = loader;
    this.info = info;
    {
      // A '$' after the first character marks a nested class. For a/Outer$Inner the outer name is
      // a.Outer; for a/X$Y$Z each '$' in the prefix also becomes a dot, giving a.X.Y. The outer
      // class must already be resolvable, or construction fails.
      int i = info.name.lastIndexOf('$');
      if(i > 0) {
        ByteString outerName = info.name.substring(0, i);
        if(outerName.indexOf('$') >= 0)
          outerName = toDotName(((ByteString)outerName.clone()).replaceChars('$','.'));
        else
          outerName = toDotName(outerName);
        outerClass = JavaResolver.findClass(loader, outerName, true);
        if(outerClass == null) throw new CompilationException("Outer class '"+outerName+"' not found");
      }
    }
  }

  /**
   * Resolves the superclass named in the class file once and caches it; a class file without a
   * superName, such as java.lang.Object, yields null.
   */
  public CompileType getComponentType() throws CompilationException {
    if(superClass == null && info.superName != null) {
      ByteString parent = toDotName(info.superName);
      superClass = JavaResolver.findClass(loader, parent, true);
      if(superClass == null) throw new CompilationException("Parent class '"+parent+"' not found");
    }
    return superClass;
  }

  public String toString() {
    return "raw class "+getSignature();
  }

  // with safe set, returns the name in descriptor form: 'L' + name + ';'
  public ByteString toByteString(boolean safe) {
    if(safe) {
      if(descriptorCache == null) {
        // Two bytes more than the name make room for the 'L' and the ';', so java/lang/String (16
        // bytes) becomes the 18-byte Ljava/lang/String;, built only once.
        ByteString retval = loader.getCompileContext().allocateBytes(info.name.length + 2);
        System.arraycopy(info.name.data, ((ByteString)info.name).offset, retval.data, retval.offset + 1, info.name.length);
        retval.data[retval.offset] = 'L';
        retval.data[retval.offset + retval.length - 1] = ';';
        descriptorCache = retval;
      }
      return descriptorCache;
    }
    else
      return info.name;
  }

  public CompileExpression[] getMembers() {
    if(methods == null) loadMembers();
    return methods;
  }

  private void loadMembers() {
    ClassFile info = this.info;

    {
      int contructorCount = 0;
      int methodCount = 0;
      int i;
      // The first pass counts entries so both arrays can be sized exactly. Names starting with '<'
      // are special: <init> (second character 'i') counts as a constructor, and <clinit> is
      // skipped entirely.
      for(i = 0; i < info.methodCount; i++) {
        ByteString ref = info.methods[i].name;
        if(ref.startsWithChar('<')) {
          if(ref.length > 1 && ref.data[ref.offset + 1] == 'i') contructorCount++;
        }
        else
          methodCount++;
      }
      methods = new RawMethod[methodCount];
      constructors = new RawMethod[contructorCount];
    }

    int contructorPos = 0;
    int methodPos = 0;
    for(int i = 0; i < info.methodCount; i++) {
      ByteString ref = info.methods[i].name;
      if(ref.startsWithChar('<')) {
        if(ref.length > 1 && ref.data[ref.offset + 1] == 'i')
          constructors[contructorPos++] = new RawMethod(this, info.methods[i]);
      }
      else
        methods[methodPos++] = new RawMethod(this, info.methods[i]);
    }

    // The second pass must place exactly as many methods as were counted; a mismatch throws
    // InternalError.
    if(methodPos != methods.length) throw new InternalError("length mismatch, " + methodPos + " vs " + methods.length);

    // Both arrays are sorted by JavaResolver after filling, so their order need not follow the
    // class file.
    JavaResolver.sortMembers(methods);
    JavaResolver.sortMembers(constructors);
  }

  /**
   * Looks the name up among this class's own fields, built lazily from the class file, then
   * through the superclass, then in each interface. The first match wins, and null means it was
   * found nowhere.
   */
  public Bindable findMember(ByteString name) throws CompilationException {
    if(fields == null) {
      fields = new RawField[info.fieldCount];
      for(int i = 0; i < fields.length; i++)
        fields[i] = new RawField(this, info.fields[i]);
    }
    for(int i = 0; i < fields.length; i++) {
      if(fields[i].asByteString().equals(name)) return fields[i];
    }
    if(getComponentType() != null) {
      Bindable retval = getComponentType().findMember(name);
      if(retval != null) return retval;
    }
    if(interfaces == null) getInterfaces();
    for(int i = 0; i < interfaces.length; i++) {
      Bindable retval = interfaces[i].findMember(name);
      if(retval != null) return retval;
    }
    return null;
  }

  public ByteString toDotName(ByteString name) {
    if(name.indexOf('/') >= 0)
      return ((ByteString)name.clone()).replaceChars('/','.');
    else
      return name;
  }

  public ByteString getSignature() {
    if(this.name == null) this.name = toDotName(info.name);
    return this.name;
  }
  public CompileType getSuperType() throws CompilationException {
    return outerClass;
  }
  /**
   * Collects the superclass's interfaces first and then this class's own, reusing either array as
   * is when the other is empty.
   */
  public CompileType[] getInterfaces() throws CompilationException {
    if(interfaces == null) {
      getComponentType();
      CompileType[] superExtract = JavaResolver.EMPTY_TYPES;
      if(superClass != null) superExtract = superClass.getInterfaces();
      CompileType[] own;
      if(info.interfaceCount == 0)
        own = JavaResolver.EMPTY_TYPES;
      else {
        own = new CompileType[info.interfaceCount];
        for(int i = 0; i < own.length; i++) {
          ByteString parent = toDotName(info.interfaces[i]);
          own[i] = JavaResolver.findClass(loader, parent, true);
          if(own[i] == null) throw new CompilationException("Interface '"+parent+"' not found");
        }
      }
      if(superExtract == JavaResolver.EMPTY_TYPES)
        interfaces = own;
      else if(own == JavaResolver.EMPTY_TYPES)
        interfaces = superExtract;
      else {
        interfaces = new CompileType[superExtract.length + own.length];
        System.arraycopy(superExtract,0,interfaces,0,superExtract.length);
        System.arraycopy(own,0,interfaces,superExtract.length, own.length);
      }

      // Flattening is needed when any interface has super-interfaces of its own or the same type
      // appears twice; for example, a superclass giving [A] and an own list [A] triggers it.
      boolean swapNeeded = false;
      for(int i = 0; i < interfaces.length; i++) {
        if(interfaces[i].getInterfaces() != JavaResolver.EMPTY_TYPES) {
          swapNeeded = true;
          break;
        }
        for(int j=i+1;j<interfaces.length;j++)
          if(interfaces[j] == interfaces[i]) {
            swapNeeded = true;
            break;
          }
      }
      
      // flatten inherited interfaces and drop duplicates
      if(swapNeeded) {
        // Each interface's collectTypes adds into one HashSet, which removes duplicates but leaves
        // the resulting array order unspecified.
        Set types = new HashSet();
        for(int i = 0; i < interfaces.length; i++)
          ((AbstractJavaType)interfaces[i]).collectTypes(types);
        interfaces = (CompileType[])types.toArray(new CompileType[types.size()]);
      }
    }
    return interfaces;
  }
  public boolean isPrimitive() {
    return Modifier.isStatic(info.accessFlags);
  }
  public int getDimensions() {
    return info.accessFlags;
  }
}
