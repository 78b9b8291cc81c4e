/*
 * Tree node that carries a JMS server interactor behind a getter.
 */
package com.dorbevel;

import com.dorbevel.gui.server.jms.JMSServerInteractor;

public class JmsServerHolder extends TreeNodeAdapter {

  private JMSServerInteractor interactor;

  public JMSServerInteractor getInteractor ()
  {
    return interactor;
  }
}
