/*
 * Holds one EstablishContext as a Streamable so the struct can be passed as an out or inout value.
 * Marshalling both ways and the type code are passed to the matching helper.
 */
package org.omg.CSI;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class EstablishContextHolder implements Streamable
{
  public EstablishContext value;

  public final void _read(InputStream stream) {
    value = EstablishContextHelper.read(stream);
  }

  public final void _write(OutputStream stream) {
    EstablishContextHelper.write(stream, value);
  }

  public final TypeCode _type() {
    return EstablishContextHelper.type();
  }

  private final void this_() { 
    this.value = null;
  }

  public EstablishContextHolder() {
    this_();
  }

  public EstablishContextHolder(EstablishContext initialValue) {
    this_();
    // this_ runs first, so a null initialValue leaves value null, just as the no-argument
    // constructor does.
    value = initialValue;
  }
}
