/*
 * Holds one CompleteEstablishContext as a Streamable so that it can serve as an out or inout
 * value. _read, _write and _type are each passed on to the matching helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class CompleteEstablishContextHolder implements Streamable
{
  public CompleteEstablishContext value;

  public final void _read(InputStream stream) {
    // value is replaced by the helper's result rather than filled in place.
    value = CompleteEstablishContextHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    CompleteEstablishContextHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return CompleteEstablishContextHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public CompleteEstablishContextHolder() {
    this_();
  }

  public CompleteEstablishContextHolder(CompleteEstablishContext initialValue) {
    this_();
    value = initialValue;
  }
}
