/*
 * Panel showing the HTTP server's caption: a vertical box holding one centered, heading-font label
 * whose text comes from ServiceConsole.strings under "httpserver.caption".
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpServerPanel extends JPanel {
  private HttpServerInteractor interactor;

  public HttpServerPanel(HttpServerInteractor interactor) throws RemoteException {
    this.interactor = interactor;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel l = new JLabel(ServiceConsole.strings.getString("httpserver.caption"));
    com.dorbevel.ComponentUtils.makeHeadingFont(l);
    com.dorbevel.ComponentUtils.centerAlign(l);

    add(l);
  }
}
