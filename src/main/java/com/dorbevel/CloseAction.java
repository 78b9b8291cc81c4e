/*
 * PrivilegedAction that closes the target connection's sender and returns any IOException as its
 * result instead of throwing it, so null means the close succeeded.
 */
package com.dorbevel;

import java.io.IOException;
import java.security.PrivilegedAction;

final class CloseAction implements PrivilegedAction
{
  final MulticastTopicConnection target;
  
  public final Object run()
  {
    try
    {
      target.sender.close();
    }
    catch ( IOException x )
    {
      return x;
    }
    
    return null;
  }
  
  CloseAction( MulticastTopicConnection target )
  {
    this.target = target;
  }
}
