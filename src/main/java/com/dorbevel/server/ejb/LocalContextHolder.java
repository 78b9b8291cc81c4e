/*
 * Serializable holder that exposes one shared instance and carries no state.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

public class LocalContextHolder
  implements Serializable
{
  public static final LocalContextHolder INSTANCE = new LocalContextHolder();
}
