/*
 * An UnavailableException that also carries the ServletInstanceInfo of the servlet it concerns.
 */
package com.dorbevel.server.http;

import javax.servlet.UnavailableException;

public class OrionUnavailableException extends UnavailableException
{

	private ServletInstanceInfo servlet;

public ServletInstanceInfo getInstanceInfo ()
{
	return servlet;
}

public OrionUnavailableException (int time, ServletInstanceInfo servlet, String reason)
{
	// servlet must not be null; its servlet field is the one reported as unavailable.
	super (time, servlet.servlet, reason);
	this.servlet = servlet;
}

}
