/*
 * Leaf tree node that exposes a web application configuration through getWebApp.
 */
package com.dorbevel;

public class WebAppNode extends LeafTreeNode {
	private WebAppConfig2 webApp;

	public WebAppConfig2 getWebApp() {
		return this.webApp;
	}
}
