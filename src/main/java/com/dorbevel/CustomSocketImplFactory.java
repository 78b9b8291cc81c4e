/*
 * Socket factory that gives each new socket a fresh LoopbackSocketImpl.
 */
package com.dorbevel;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class CustomSocketImplFactory
  implements SocketImplFactory
{
  public SocketImpl createSocketImpl()
  {
    return new LoopbackSocketImpl();
  }
}
