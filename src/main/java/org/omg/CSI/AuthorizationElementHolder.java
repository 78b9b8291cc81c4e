/*
 * Holds one AuthorizationElement as a Streamable, so the struct can be passed as an out or inout
 * value. Stream reads, stream writes and the type code go to the matching helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class AuthorizationElementHolder implements Streamable
{
  public AuthorizationElement value;

  public final void _read(InputStream stream) {
    // value is rebound to whatever the helper returns, and any object it held before is dropped.
    value = AuthorizationElementHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    AuthorizationElementHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return AuthorizationElementHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public AuthorizationElementHolder() {
    this_();
  }

  public AuthorizationElementHolder(AuthorizationElement initialValue) {
    this_();
    value = initialValue;
  }
}
