/*
 * Hands each HTTP-tunnelled connection to the JMS server, which it looks up once in init through
 * the application object stored as a servlet-context attribute.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.JmsServer;
import com.dorbevel.TunnelConnection;
import com.dorbevel.server.http.HttpTunnelServlet;

import java.io.IOException;

import javax.servlet.ServletException;

public class JMSHttpTunnelServlet extends HttpTunnelServlet {
	/**
	 * Null until init runs, so connect depends on init having completed first.
	 */
	private JmsServer server;

	@Override
	public void init() throws ServletException {
		super.init();

		ApplicationContainer app = (ApplicationContainer) getServletContext().getAttribute("orion.application");
		server = app.getServer().getJmsServer();
	}

	@Override
	protected void connect(TunnelConnection conn) throws IOException {
		server.serveConnection(conn, false);
	}
}
