/*
 * Logs to a URL. File URLs are opened for appending at the URL's path; other protocols get a
 * URLConnection with output enabled, and the inherited StreamLogger writes to its stream. toString
 * returns the URL text.
 */
package com.dorbevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlOutputLogger extends StreamLogger {
	protected URL url;

	public String toString() {
		return url.toString();
	}

	public UrlOutputLogger(URL output) throws IOException {
		super(openOutput(output));
		url = output;
	}

	protected static OutputStream openOutput(URL output) throws IOException {
		if (output.getProtocol().equalsIgnoreCase("file")) {
			return new FileOutputStream(output.getFile(), true);
		} else {
			URLConnection connection = output.openConnection();
			connection.setDoOutput(true);
			return connection.getOutputStream();
		}
	}
}
