/*
 * Opens a frame with a scrolling text area holding the given text; createWindow sets its title,
 * position and size, then shows and returns it.
 */
package com.dorbevel;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextWindow extends JFrame {
	protected JTextArea textArea;

	public TextWindow(String text) {
		textArea = new JTextArea();
		textArea.setText(text);
		setContentPane(new JScrollPane(textArea));
	}

	public static TextWindow createWindow(int x, int y, int width, int height,
		String title, String text) {

		TextWindow win = new TextWindow(text);
		win.setTitle(title);
		win.setLocation(x, y);
		win.setSize(width, height);
		win.show();
		return win;
	}
}
