/*
 * Serializable holder with one shared instance and a static, mutable InitialContext slot that
 * starts null; nothing here assigns it.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.naming.InitialContext;

public class InitialContextHolder
  implements Serializable
{
  public static final InitialContextHolder INSTANCE = new InitialContextHolder();
  
  public static final long serialVersionUID = -1320495224658658333L;

  public static InitialContext initialContext = null;
}
