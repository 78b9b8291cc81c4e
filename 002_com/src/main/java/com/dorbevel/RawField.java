/*
 * Wraps one field from a parsed class file, giving its name, its constant value and its declared
 * type, with the type resolved lazily and cached on the object.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;

public class RawField implements Bindable {
  RawClass owner;
  FieldInfo info;
  CompileType type;
  Object constantValue;
  public CompileType getType() {
    return owner;
  }
  public String toString() {
    String retval = owner.getSignature()+"."+asByteString();
    if(evaluate(false) != null)
      return retval + " (" + evaluate(false) + ")";
    else
      return retval;
  }
  public RawField(RawClass owner, FieldInfo info) {
    this.owner = owner;
    this.info = info;
  }
  /**
   * A constant is reported only when the class file gives one and either previousMode is set or
   * the field is final; a non-final field with a constant yields null unless previousMode is true.
   */
  public Object evaluate(boolean previousMode) {
    if(info.constantValue == null ||
       !previousMode && !Modifier.isFinal(info.accessFlags)) return null;
    if(constantValue == null) constantValue = info.constantValue;
    return constantValue;
  }
  public ByteString asByteString() {
    return info.name;
  }
  public CompileType resolveType() throws CompilationException {
    if(type == null) {
      // The descriptor is passed to JavaResolver.findType after slashes become dots; a failed
      // lookup throws instead of caching null, so it is tried again on the next call.
      type = JavaResolver.findType(owner.loader, owner.toDotName(info.descriptor));
      if(type == null) throw new CompilationException("Type '"+owner.toDotName(info.descriptor)+"' used in field '"+info.name+"' not found");
    }
    return type;
  }
  public int getSlot() {
    return info.accessFlags;
  }
}
