/*
 * Vertical panel holding one centered heading label, whose text is read from
 * ServiceConsole.resources under the key httpserver.caption; the constructor keeps the interactor
 * and declares RemoteException.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.http.HttpServerInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HttpServerPanel extends JPanel {
    private HttpServerInteractor interactor;

    public HttpServerPanel(HttpServerInteractor interactor) throws RemoteException {
	this.interactor = interactor;
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	JLabel caption = new JLabel(ServiceConsole.resources.getString("httpserver.caption"));
	UiUtil.setHeadingFont(caption);
	UiUtil.setCenterAligned(caption);
	add(caption);
    }
}
