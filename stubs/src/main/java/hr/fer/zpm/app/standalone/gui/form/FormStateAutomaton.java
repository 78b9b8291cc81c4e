/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the state of a form. */
package hr.fer.zpm.app.standalone.gui.form;

public class FormStateAutomaton {

	/** No row is shown. */
	public static final int EMPTY = 0;
	/** The user enters the conditions of a query. */
	public static final int QUERY = 1;
	/** A row that was read is shown. */
	public static final int DATA = 2;
	/** The user changes the row shown. */
	public static final int UPDATE = 3;
	/** The user enters a new row. */
	public static final int INSERT = 4;

	private int state = EMPTY;

	public int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	public boolean isDataState() {
		return state == DATA;
	}
}
