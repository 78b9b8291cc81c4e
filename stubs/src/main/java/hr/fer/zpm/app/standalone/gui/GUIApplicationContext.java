/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the look of the GUI, its
 * main window and its icons. An icon that is not on the class path (under icons/) is a blank one of
 * 16x16 points. */
package hr.fer.zpm.app.standalone.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class GUIApplicationContext {

	private static int guiVersion = 1;
	private static Component defaultFrame;

	public static void setGuiVersion(int version) {
		guiVersion = version;
	}

	public static int getGuiVersion() {
		return guiVersion;
	}

	public static void initGUI() {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			org.apache.log4j.Logger.getLogger(GUIApplicationContext.class).warn("Look and feel not set; e=" + e);
		}
	}

	public static void setDefaultFrame(Component frame) {
		defaultFrame = frame;
	}

	public static Component getDefaultFrame() {
		return defaultFrame;
	}

	public static ImageIcon getSystemIcon(String name) {
		URL url = GUIApplicationContext.class.getResource("/icons/" + name);
		return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	public static Point getCenteredOnScreen(Component c) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return new Point(Math.max(0, (screen.width - c.getWidth()) / 2), Math.max(0, (screen.height - c.getHeight()) / 2));
	}
}
