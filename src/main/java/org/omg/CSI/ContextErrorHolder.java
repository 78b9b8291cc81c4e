/*
 * Holds one ContextError as a Streamable for use as an out or inout value. Reading, writing and
 * the type code are each passed on to the matching helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ContextErrorHolder implements Streamable
{
  public ContextError value;

  public final void _read(InputStream stream) {
    // value is rebound to the object the helper returns.
    value = ContextErrorHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    ContextErrorHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return ContextErrorHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public ContextErrorHolder() {
    this_();
  }

  public ContextErrorHolder(ContextError initialValue) {
    this_();
    value = initialValue;
  }
}
