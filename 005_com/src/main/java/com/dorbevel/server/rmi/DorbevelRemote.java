/*
 * Declares a single accessor that returns a CallbackSession to its caller.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.CallbackSession;

public interface DorbevelRemote
{
  CallbackSession getReference();
}
