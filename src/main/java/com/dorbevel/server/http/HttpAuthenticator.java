/*
 * Contract for HTTP authentication: an implementation names its realm, extracts credentials from a
 * request, and writes the rejection response.
 */
package com.dorbevel.server.http;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticator {
	public String getRealm();

	public PasswordAuthentication getAuthentication(HttpServletRequest request);

	public void reject(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
