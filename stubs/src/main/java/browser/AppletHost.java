/*
 * Stand-in for a web browser's applet support, written for this project: it shows one applet in a
 * window, gives it the parameters of a properties file, and runs init, start, and on closing the
 * window stop and destroy. The document and code base are the current directory.
 * Usage: browser.AppletHost <applet class> <parameters file>
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AppletHost implements AppletStub, AppletContext {

	private final Properties parameters = new Properties();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private final Applet applet;
	private final URL base;
	private boolean active;

	public AppletHost(Applet applet, Properties parameters) throws MalformedURLException {
		this.applet = applet;
		this.parameters.putAll(parameters);
		base = new File(".").getAbsoluteFile().toURI().toURL();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: browser.AppletHost <applet class> <parameters file>");
			System.exit(2);
		}
		Properties parameters = new Properties();
		FileInputStream in = new FileInputStream(args[1]);
		parameters.load(in);
		in.close();
		final Applet applet = (Applet) Class.forName(args[0]).newInstance();
		final AppletHost host = new AppletHost(applet, parameters);
		applet.setStub(host);
		final Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(Integer.parseInt(parameters.getProperty("WIDTH", "400")),
				Integer.parseInt(parameters.getProperty("HEIGHT", "300")));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		frame.validate();
		host.active = true;
		applet.start();
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(parameters.getProperty("NAME")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		// A browser would show the page at url in the target frame or window; this stub only
		// prints target and url to standard output.
		System.out.println("showDocument(" + target + "): " + url);
	}

	public void showStatus(String status) {
		// A browser shows this in its status line; this stub prints it to standard output.
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
