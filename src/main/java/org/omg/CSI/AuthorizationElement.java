/*
 * A plain IDL struct that pairs an int type code with a byte payload. this_ resets both fields
 * before any constructor arguments overwrite them.
 */
package org.omg.CSI;

import org.omg.CORBA.portable.IDLEntity;

public final class AuthorizationElement implements IDLEntity
{
  public int the_type;

  public byte[] the_element;

  private final void this_() { 
    this.the_type    = 0;
    this.the_element = null;
  }

  public AuthorizationElement() {
    this_();
  }

  public AuthorizationElement(int the_type, byte[] the_element) {
    this_();
    this.the_type = the_type;
    this.the_element = the_element;
  }
}
