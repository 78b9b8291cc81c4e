package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * Restarts the web-app of a site at a given path, logging any failure.
 */
public class WebAppRestarter implements Runnable {
	private WebAppContext webApp;
	private HttpSite site;
	private ByteString path;

	public WebAppRestarter(WebAppContext webApp, HttpSite site, ByteString path) {
		this.webApp = webApp;
		this.site = site;
		this.path = path;
	}

	public void run() {
		try {
			// The result of the lookup is unused. A failure is logged rather than thrown out of
			// run().
			this.site.findAppForPath(this.path);
		} catch (InstantiationException e) {
			webApp.log("Error restarting web-app for site " + this.site + " path " + this.path + ": " + e.getMessage());
		}
	}
}
