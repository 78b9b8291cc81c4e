/*
 * Displays a wizard as a panel, with the current task's component in a bordered content area and
 * Next, Cancel and Finish buttons below. Cancel goes to the inherited dispose, and Next and Finish
 * go to next; both fire wizard events. refreshView swaps in the current task's component, and
 * refresh decides which buttons are enabled. The static showWizard builds the wizard and wraps it
 * in a WizardFrame that listens for its events. It then copies in any given attributes and opens
 * the frame centred on the screen.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel.ComponentView;
import com.dorbevel.TreeItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class PanelWizard extends AbstractWizard implements ActionListener,ComponentView
{
  private JButton nextButton;
  private JButton cancelButton;
  private JButton finishButton;
  private JPanel contentPanel;
  
  /**
   * Clears the content area and adds the current task's component, then revalidates and repaints
   * so the new step appears.
   */
  public void refreshView() {
    contentPanel.removeAll();
    contentPanel.add(getState().getComponent());
    revalidate();
    repaint();
    refresh();
  }

  public void refresh()
  {
    // Next is enabled only for a selectable task and Finish only for a non-selectable one, so at
    // most one of them is on. Both are off when the task is not expandable.
    nextButton.setEnabled(getState().isSelectable() && getState().isExpandable());
    finishButton.setEnabled(!getState().isSelectable() && getState().isExpandable());
  }
  
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == cancelButton) {
      dispose();
    }else if (event.getSource() == nextButton || event.getSource() == finishButton) {
      next();
    }
  }
  
  public static void showWizard(TreeItem start,Map attrs) {
    // Passing -1 for both sizes makes the frame half the screen's width and height.
    showWizard(start,attrs,-1,-1);
  }
  
  public static void showWizard(TreeItem start,Map attrs,int width,int height) {
    PanelWizard wizard = new PanelWizard(start);
    WizardFrame frame  =new WizardFrame(wizard);
    if (attrs != null) {
      wizard.putAttributes(attrs);
    }
    frame.pack();
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, on a 1920x1080 screen with no size given, the frame becomes 960x540 and is
    // placed at (480,270).
    if (width > 0 && height > 0) {
      frame.setSize(width,height);
    }else {
      frame.setSize(dim.width/2,dim.height/2);
    }
    frame.setLocation((dim.width-frame.getSize().width)/2,(dim.height-frame.getSize().height)/2);
    frame.show();
  }
  
  private final void initAttributes() {
    this.nextButton = new JButton("Next");
    this.cancelButton = new JButton("Cancel");
    this.finishButton = new JButton("Finish");
    this.contentPanel = new JPanel();
  }
  
  public PanelWizard(TreeItem start) {
    super(start);
    // The buttons and content panel must exist before refreshView runs below.
    initAttributes();
    JPanel panel = new JPanel();
    setLayout(new BorderLayout());
    JPanel panel2 = new JPanel();
    panel2.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    contentPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    contentPanel.setLayout(new BoxLayout(contentPanel,BoxLayout.Y_AXIS));
    panel2.setLayout(new BoxLayout(panel2,BoxLayout.Y_AXIS));
    panel2.add(contentPanel);
    JPanel spacePanel = new JPanel();
    // The tall preferred height lets the spacer claim vertical space below the content panel.
    spacePanel.setPreferredSize(new Dimension(10,10000));
    panel2.add(spacePanel);
    panel.add(nextButton);
    panel.add(cancelButton);
    panel.add(finishButton);
    panel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    add(panel2);
    // The string form of add puts the button row in the BorderLayout's south region; panel2, added
    // without a constraint, takes the centre.
    add("South",panel);
    nextButton.addActionListener(this);
    cancelButton.addActionListener(this);
    finishButton.addActionListener(this);
    // Puts the start task on screen and sets the initial button states.
    refreshView();
    nextButton.setToolTipText("Progress to the next step of the wizard");
    cancelButton.setToolTipText("Cancel the wizard");
    finishButton.setToolTipText("Finish the wizard");
  }
}
