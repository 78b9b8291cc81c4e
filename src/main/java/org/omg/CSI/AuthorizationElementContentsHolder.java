/*
 * Wraps a byte array in a Streamable holder so that it can act as an out or inout value. Reading,
 * writing and the type code are each passed on to the matching helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class AuthorizationElementContentsHolder implements Streamable
{
  public byte[] value;

  public final void _read(InputStream stream) {
    value = AuthorizationElementContentsHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    AuthorizationElementContentsHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return AuthorizationElementContentsHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public AuthorizationElementContentsHolder() {
    this_();
  }

  public AuthorizationElementContentsHolder(byte[] initialValue) {
    this_();
    // The caller's array reference is kept as it is, so later changes to that array show through
    // value.
    value = initialValue;
  }
}
