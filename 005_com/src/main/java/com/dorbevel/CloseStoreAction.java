/*
 * Closes the connection's outStream with privileges; success returns null and an IOException is
 * returned as the result instead of being thrown.
 */
package com.dorbevel;

import java.io.IOException;
import java.security.PrivilegedAction;

final class CloseStoreAction implements PrivilegedAction
{
  final MulticastTopicConnection store;

  CloseStoreAction(MulticastTopicConnection store)
  {
    this.store = store;
  }

  public Object run()
  {
    try
    {
      store.outStream.close();
      
      return null;
    }
    catch (IOException e)
    {
      return e;
    }
  }
}
