/*
 * Shows the given text in a scrollable text area. open builds one, sets its title, position and
 * size, and shows it before returning it.
 */
package com.dorbevel.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextFrame extends JFrame
{
    protected JTextArea textArea = new JTextArea();

    public TextFrame(String text)
    {
	this.textArea.setText(text);
	setContentPane(new JScrollPane(this.textArea));
    }

    public static TextFrame open(int x,int y,int w,int h,String title,String text)
    {
	TextFrame frame = new TextFrame(text);
	frame.setTitle(title);
	frame.setLocation(x,y);
	frame.setSize(w,h);
	frame.show();
	return frame;
    }
}
