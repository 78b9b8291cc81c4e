/*
 * Frame that shows a given text in a scrollable text area; createFrame builds one, then titles,
 * places, sizes and shows it.
 */
package com.dorbevel.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextFrame extends JFrame
{
  protected JTextArea textArea;

  public static TextFrame createFrame(int x, int y, int width, int height, String title, String text)
  {
    TextFrame frame = new TextFrame(text);

    frame.setTitle(title);
    frame.setLocation(x, y);
    frame.setSize(width, height);
    frame.show();
    return frame;
  }

  private void initFields()
  {
    this.textArea = new JTextArea();
  }

  public TextFrame(String text)
  {
    initFields();

    // The area keeps JTextArea's default editability, so the shown text can be edited.
    this.textArea.setText(text);
    setContentPane(new JScrollPane(this.textArea));
  }
}
