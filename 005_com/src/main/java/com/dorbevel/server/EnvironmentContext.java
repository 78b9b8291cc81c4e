/*
 * A serializable, replaceable delegating context that holds a context source and adds no methods
 * of its own.
 */
package com.dorbevel.server;

import com.dorbevel.ContextSource;
import com.dorbevel.DelegatingContext;
import com.dorbevel.server.rmi.Replaceable;

import java.io.Serializable;

public class EnvironmentContext extends DelegatingContext
  implements Serializable, Replaceable
{
  private ContextSource container;
}
