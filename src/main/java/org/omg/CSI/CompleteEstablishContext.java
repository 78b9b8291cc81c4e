/*
 * An IDL struct that carries a client context id, a stateful flag and a final byte token. this_
 * sets zero, false and null first, and the full constructor then replaces each field.
 */
package org.omg.CSI;

import org.omg.CORBA.portable.IDLEntity;

public final class CompleteEstablishContext implements IDLEntity
{
  public long client_context_id;

  public boolean context_stateful;

  public byte[] final_context_token;

  private final void this_() { 
    this.client_context_id  = 0L;
    this.context_stateful   = false;
    this.final_context_token= null;
  }

  public CompleteEstablishContext() {
    this_();
  }

  public CompleteEstablishContext(long client_context_id, boolean context_stateful, byte[] final_context_token) {
    this_();
    this.client_context_id = client_context_id;
    this.context_stateful = context_stateful;
    this.final_context_token = final_context_token;
  }
}
