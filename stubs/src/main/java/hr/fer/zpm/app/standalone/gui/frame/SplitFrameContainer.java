/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): two forms of a window, one
 * above the other. */
package hr.fer.zpm.app.standalone.gui.frame;

import hr.fer.zpm.app.standalone.gui.form.Form;

import javax.swing.JSplitPane;

public class SplitFrameContainer extends JSplitPane {

	public SplitFrameContainer() {
		super(VERTICAL_SPLIT);
		setResizeWeight(0.5);
	}

	public void addTopFrameComponent(Form form) {
		setTopComponent(form);
	}

	public void addBottomFrameComponent(Form form) {
		setBottomComponent(form);
	}
}
