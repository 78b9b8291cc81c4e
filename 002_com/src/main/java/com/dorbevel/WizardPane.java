/*
 * Wizard page that shows one ViewComponent in a bordered step area above Next, Cancel and Finish
 * buttons, whose enabled state follows the view's selected and visible flags. show() wraps a new
 * pane in a WizardFrame, applies any initial values, and sizes and centers the frame on screen.
 */
package com.dorbevel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class WizardPane extends WizardPage implements ActionListener, ViewHost{
    
    private JButton nextButton = new JButton("Next");
    private JButton cancelButton = new JButton("Cancel");
    private JButton finishButton = new JButton("Finish");
    
    private JPanel stepPanel = new JPanel();

    /**
     * Cancel calls refresh(), while Next and Finish both call finish().
     */
    public void actionPerformed(ActionEvent event) {
	if (event.getSource() == cancelButton) {
	    refresh();
	} else if (event.getSource() == nextButton || event.getSource() == finishButton) {
	    finish();
	}
    }
 
    /**
     * Replaces the step area's content with the view's component, lays out and repaints, and then
     * updates the buttons. The constructor calls it once so the first step appears.
     */
    public void showCurrentStep() {
	stepPanel.removeAll();
	stepPanel.add(getView().getComponent());
	revalidate();
	repaint();
	reset();
    }
    
    public WizardPane(ViewComponent view) {
	super(view);
	
	JPanel buttonPanel = new JPanel();
	
	setLayout(new BorderLayout());
	JPanel outerPanel = new JPanel();
	outerPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	stepPanel.setBorder(BorderFactory.createBevelBorder(4));
	stepPanel.setLayout(new BoxLayout(stepPanel, BoxLayout.Y_AXIS));
	
	outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
	outerPanel.add(stepPanel);
	JComponent filler = new JPanel();
	// The tall filler takes the spare height in the vertical box, which keeps the step panel at
	// the top.
	filler.setPreferredSize(new Dimension(10, 10000));
	outerPanel.add(filler);
	
	buttonPanel.add(nextButton);
	buttonPanel.add(cancelButton);
	buttonPanel.add(finishButton);
	buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	
	add(outerPanel);
	add("South", buttonPanel);
	
	nextButton.addActionListener(this);
	cancelButton.addActionListener(this);
	finishButton.addActionListener(this);
	
	showCurrentStep();
	
	nextButton.setToolTipText("Progress to the next step of the wizard");
	cancelButton.setToolTipText("Cancel the wizard");
	finishButton.setToolTipText("Finish the wizard");
    }
    
    public static void show(ViewComponent v, Map initialValues) {
	 show(v, initialValues, -1, -1);
    }

    /**
     * Width and height are used only when both are positive. Otherwise the frame takes half the
     * screen in each direction, for example 960 by 540 on a 1920 by 1080 screen, and it is then
     * centered.
     */
    public static void show(ViewComponent v, Map initialValues, int width, int height) {
	WizardPage p = new WizardPane(v);
	WizardFrame f = new WizardFrame(p);
	if (initialValues != null) {
	    p.setInitialValues(initialValues);
	}
	f.pack();
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	if (width > 0 && height > 0) {
	    f.setSize(width, height);
	} else {
	    f.setSize(dim.width / 2, dim.height / 2);
	}
	f.setLocation((dim.width - f.getSize().width) / 2, (dim.height - f.getSize().height) / 2);
	f.show();
    }
    
    /**
     * Next is enabled when the view is selected and visible, and Finish when it is visible but not
     * selected. So at most one of them is enabled, and both are off for a hidden view.
     */
    public void reset() {
	nextButton.setEnabled(getView().isSelected() && getView().isVisible());
	finishButton.setEnabled(!getView().isSelected() && getView().isVisible());
    }
}
