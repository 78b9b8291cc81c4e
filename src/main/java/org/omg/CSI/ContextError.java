/*
 * An IDL struct that carries a client context id, major and minor status codes and an error byte
 * token. this_ clears them first, and the four-argument constructor then sets each one.
 */
package org.omg.CSI;

import org.omg.CORBA.portable.IDLEntity;

public final class ContextError implements IDLEntity
{
  public long client_context_id;

  public int major_status;

  public int minor_status;

  public byte[] error_token;

  private final void this_() { 
    this.client_context_id= 0;
    this.major_status     = 0;
    this.minor_status     = 0;
    this.error_token      = null;
  }

  public ContextError() {
    this_();
  }

  public ContextError(long client_context_id, int major_status, int minor_status, byte[] error_token) {
    this_();
    this.client_context_id = client_context_id;
    this.major_status = major_status;
    this.minor_status = minor_status;
    this.error_token = error_token;
  }
}
