/*
 * Shows a small fixed-size AWT frame with a message label and an OK button that hides the frame.
 * The two-argument constructor creates the frame and label, then calls init to lay them out and
 * start to show the frame. The no-argument constructor leaves window and label unset, and init
 * dereferences window. After that, callers can change the text, enable the button, bring the frame
 * forward or hide it.
 */
package ants.move.builder;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class InfoWindow extends Applet {
  public Frame window;
  public GridBagLayout gbLayout;
  public GridBagConstraints gc;

  //Components
  Label label;
  Button button;

  public InfoWindow() {
  }

  /**
   * The label must be created before init runs, because init places it in row 0.
   */
  public InfoWindow(String title, String message) {
    window = new Frame(title);
    label = new Label(message);
    init();
    start();
  }

  public void init() {
    Font font = new Font("Helvetica", Font.BOLD, 14);
    gbLayout = new GridBagLayout();
    gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.HORIZONTAL;
    window.setSize(200, 150);
    window.setLocation(400, 400);
    window.setResizable(false);

    //Style
    window.setLayout(gbLayout);

    gc.gridy = 0;
    gc.gridx = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gbLayout.setConstraints(label, gc);
    window.add(label);

    gc.gridy = 1;
    gc.gridx = 0;
    gc.gridwidth = 2;
    gc.gridheight = 1;
    button = new Button("OK");
    gbLayout.setConstraints(button, gc);
    window.add(button);

    // An empty panel with no layout manager fills row 2, spanning three columns below the button.
    Panel p = new Panel();
    p.setLayout(null);
    p.setSize(145, 50);
    gc.gridy = 2;
    gc.gridx = 0;
    gc.gridwidth = 3;
    gc.gridheight = 1;
    gbLayout.setConstraints(p, gc);
    window.add(p);

    //Functionality
    button.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            b_actionPerformed(e);
          }
        });
  }

  /**
   * The frame is only hidden, so start can show it again.
   */
  public void b_actionPerformed(ActionEvent e) {
    window.hide();
  }

  public void front() {
    window.toFront();
  }

  public void start() {
    window.setVisible(true);
  }

  public void setText(String text) {
    label.setText(text);
  }

  public void setEnabledButton(boolean b) {
    button.setEnabled(b);
  }

  public void close() {
    window.hide();
  }
}
