/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a form window with a toolbar
 * of the form actions (also on keys F3 to F12), the frame's own buttons, a side bar for GUI version 2
 * and a message line. The forms keep their fields' width and scroll where the window is smaller. */
package hr.fer.zpm.app.standalone.gui.frame;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.control.ControlButton;
import hr.fer.zpm.app.standalone.gui.form.Form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public abstract class ClassicFormFrame extends FormFrame {

	public static final String LIST = "Lista";
	public static final String PREVIEW = "Pregled ispisa (F11)";

	private final JToolBar toolbar = new JToolBar();
	private final JPanel content = new JPanel();
	private final JPanel sideBar = new JPanel();
	private final List formButtons = new ArrayList();
	private final List customButtons = new ArrayList();
	private String[] listTask;

	protected abstract void init();

	public void start() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.Y_AXIS));
		for (int i = 0; i < Form.ACTIONS.length; i++) {
			final String action = Form.ACTIONS[i];
			JButton b = new JButton(action);
			b.setName(action);
			ActionListener run = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (activeForm != null) {
						activeForm.execute(action);
					}
				}
			};
			b.addActionListener(run);
			formButtons.add(b);
			toolbar.add(b);
			bindKey(action, run);
		}
		init();
		toolbar.addSeparator();
		addToolbarButton(PREVIEW, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preview();
			}
		});
		if (listTask != null) {
			addToolbarButton(LIST, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((ApplicationFrame) GUIApplicationContext.getDefaultFrame()).openTask(listTask[0], listTask[1], listTask[2]);
				}
			});
		}
		toolbar.addSeparator();
		addCustomToolbarButtons();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(content), BorderLayout.CENTER);
		if (sideBar.getComponentCount() > 0) {
			getContentPane().add(sideBar, BorderLayout.EAST);
		}
		getContentPane().add(messageLabel, BorderLayout.SOUTH);
		pack();
		refreshActions();
	}

	private void bindKey(String action, final ActionListener run) {
		String key = action.replaceAll(".*\\((F[0-9]+)\\)$", "$1");
		if (!key.equals(action)) {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), action);
			getRootPane().getActionMap().put(action, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					run.actionPerformed(e);
				}
			});
		}
	}

	private void addToolbarButton(String name, ActionListener listener) {
		JButton b = new JButton(name);
		b.setName(name);
		b.addActionListener(listener);
		toolbar.add(b);
		bindKey(name, listener);
	}

	public void addForm(Form form) {
		forms.add(form);
		if (activeForm == null) {
			activeForm = form;
		}
	}

	public void addFrameComponent(Component component) {
		content.add(component);
	}

	public void bindMDForms(Form master, Form detail, Object[] masterFields, Object[] detailFields) {
		detail.bindMaster(master, masterFields, detailFields);
	}

	/** Adds the button that opens the list window (a frame class) of this window's data. */
	public void bindList(String name, String title, String className) {
		listTask = new String[] {name, title, className};
	}

	private void addCustomButton(final AbstractButton button, final String action) {
		button.setName(action);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				executeCustomAction(action);
				refreshActions();
			}
		});
		customButtons.add(button);
	}

	public void addCustomToolbarButton(ControlButton button) {
		addCustomButton(button, button.getActionCommand());
		toolbar.add(button);
	}

	public void addToolbarGap() {
		toolbar.addSeparator();
	}

	public JComponent createLinkButtonForSideBar(String action) {
		JButton b = new JButton("<html><u>" + action + "</u></html>");
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		addCustomButton(b, action);
		return b;
	}

	public JComponent createSideBarGap() {
		return (JComponent) Box.createVerticalStrut(8);
	}

	public void addCustomSideBarTaskPane(String title, JComponent[] components) {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.setBorder(BorderFactory.createTitledBorder(title));
		for (int i = 0; i < components.length; i++) {
			pane.add(components[i]);
		}
		sideBar.add(pane);
	}

	public void refreshActions() {
		for (int i = 0; i < formButtons.size(); i++) {
			AbstractButton b = (AbstractButton) formButtons.get(i);
			b.setEnabled(activeForm != null && activeForm.isActionPermitted(b.getName()) && isActionPermittedByFrame(b.getName()));
		}
		for (int i = 0; i < customButtons.size(); i++) {
			AbstractButton b = (AbstractButton) customButtons.get(i);
			b.setEnabled(isActionPermittedByFrame(b.getName()));
		}
	}

	/** Shows the report of this window's data; a window that has one overrides this. */
	public void preview() {
	}

	public void addCustomToolbarButtons() {
	}

	public void executeCustomAction(String action) {
	}
}
