/*
 * Holds an array of AuthorizationElement structs as a Streamable for use as an out or inout value.
 * Marshalling and the type code are passed to the token helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class AuthorizationTokenHolder implements Streamable
{
  public AuthorizationElement[] value;

  public final void _read(InputStream stream) {
    value = AuthorizationTokenHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    AuthorizationTokenHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return AuthorizationTokenHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public AuthorizationTokenHolder() {
    this_();
  }

  public AuthorizationTokenHolder(AuthorizationElement[] initialValue) {
    this_();
    // The array reference itself is stored, so the holder and the caller share the same elements.
    value = initialValue;
  }
}
