package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

/**
 * Represents a field name together with its type, owning method, slot
 * and flags. The name itself must not contain a '.'.
 *
 */
public class FieldName extends ByteString implements Bindable {
  private MethodCompiler owner;
  private CompileType type;
  private int slot;
  private int flags;

  public int constantIndex;

  /**
   * This returns the owner's declaring class. resolveType returns the type given to the
   * constructor.
   */
  public CompileType getType() {
    return owner.getDeclaringClass();
  }
  
  public int getFlags() {
      return flags;
  }

  public FieldName(byte[] source, int offset, int length,
                   CompileType type,
                   MethodCompiler method,
                   int slot,
                   int flags) {
    super(source, offset, length);
    // The '.' check runs only when JavaResolver.assertionsEnabled is set.
    if (JavaResolver.assertionsEnabled) {
      if (asByteString().indexOf('.') >= 0)
        throw new AssertionError("field contained '.'");
    }
    this.type = type;
    this.owner = method;
    this.slot = slot;
    this.flags = flags;
  }

  /**
   * A field name evaluates to null whatever the flag.
   */
  public Object evaluate(boolean do_static) {
    return null;
  }

  public ByteString asByteString() {
    // The field name is itself the ByteString, so this returns the same object.
    return this;
  }

  /**
   * Returns the compile type of this field name.
   */
  public CompileType resolveType() throws CompilationException {
    return type;
  }

  public int getSlot() { return slot; }
  public void setSlot(int slot) { this.slot = slot; }
}
