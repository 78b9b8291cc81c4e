/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a form over a row wrapper.
 * It queries by example, shows the rows read, and inserts, changes and deletes them in a transaction,
 * calling the hooks that a subclass overrides at each step. A detail form follows the row of its
 * master form. Fields on a NOT NULL column must be filled before a row is saved, except those of the
 * wrappers that the check area leaves out. */
package hr.fer.zpm.app.standalone.gui.form;

import hr.fer.zpm.app.standalone.gui.control.FormField;
import hr.fer.zpm.app.standalone.gui.control.Message;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;
import hr.fer.zpm.db.app.standalone.TransactionManager;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class Form extends JPanel {

	public static final String QUERY = "Traži (F7)";
	public static final String INSERT = "Unesi (F8)";
	public static final String UPDATE = "Izmijeni (F9)";
	public static final String DELETE = "Obriši (F6)";
	public static final String SAVE = "Spremi (F10)";
	public static final String CANCEL = "Odustani (F12)";
	public static final String PREVIOUS = "Prethodni (F3)";
	public static final String NEXT = "Sljedeći (F4)";
	public static final String[] ACTIONS = {QUERY, INSERT, UPDATE, DELETE, SAVE, CANCEL, PREVIOUS, NEXT};

	protected RowWrapper wrapper;
	protected FormField focusedField;
	protected final FormFrame frame;
	protected final String title;
	protected final JPanel fieldPanel = new JPanel(new GridBagLayout());

	private final List formFields = new ArrayList();
	private final FormStateAutomaton fsa = new FormStateAutomaton();
	private List fetchWrappers;
	/** The rows read: each maps every field of the wrappers read to its value. */
	protected final List rows = new ArrayList();
	protected int currentRow = -1;
	private String lastWhere = "";
	private List lastParams = new ArrayList();
	private int layoutX;
	private int layoutY;
	private final Set checkAreaOff = new HashSet();
	private Form masterForm;
	private Object[] masterFieldNames;
	private Object[] detailFieldNames;
	private final List detailForms = new ArrayList();
	private final Map qbeConnections = new HashMap();
	private boolean multiFormQueryEnabled;

	protected Form(FormFrame frame, String title) {
		this.frame = frame;
		this.title = title;
	}

	public abstract void setDefaultWrapper();

	public abstract void setDefaultFormFields();

	public RowWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(RowWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public String getTitle() {
		return title;
	}

	/** The wrappers whose columns a query reads: the form's own and the given parents. */
	public void setFetchFields(Object[] wrappers) {
		fetchWrappers = new ArrayList(Arrays.asList(wrappers));
	}

	private List fetchWrappers() {
		if (fetchWrappers == null) {
			fetchWrappers = new ArrayList();
			addTree(wrapper, fetchWrappers);
		}
		return fetchWrappers;
	}

	private static void addTree(RowWrapper w, List list) {
		list.add(w);
		for (int i = 0; i < w.getParentWrappers().size(); i++) {
			addTree((RowWrapper) w.getParentWrappers().get(i), list);
		}
	}

	public void addFormField(FormField field, WrapperField wrapperField) {
		field.bind(wrapperField);
		formFields.add(field);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = layoutY;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 4, 2, 4);
		c.gridx = layoutX++;
		fieldPanel.add(new JLabel(field.getLabel()), c);
		c.gridx = layoutX++;
		fieldPanel.add(field.getComponent(), c);
		field.setEditable(false);
	}

	public List getFormFields() {
		return formFields;
	}

	public FormField getFormField(String name) {
		for (int i = 0; i < formFields.size(); i++) {
			if (((FormField) formFields.get(i)).getName().equals(name)) {
				return (FormField) formFields.get(i);
			}
		}
		return null;
	}

	public void simpleLayoutAddNewline() {
		layoutY++;
		layoutX = 0;
	}

	public void simpleLayoutAddSpaces(int count) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = layoutY;
		c.gridx = layoutX++;
		fieldPanel.add(Box.createHorizontalStrut(8 * count), c);
	}

	/** Lays the form out once its fields are added. */
	public abstract void addToForm();

	public boolean isFocusedField(String name) {
		return focusedField != null && focusedField.getName().equals(name);
	}

	public void setValue(FormField field, Object value) {
		field.getWrapperField().setValue(value);
		field.showValue();
	}

	public void wrapperToForm() {
		for (int i = 0; i < formFields.size(); i++) {
			((FormField) formFields.get(i)).showValue();
		}
	}

	/** Whether the form keeps what the user enters in the field when a row is saved. */
	private boolean isStored(FormField f) {
		RowWrapper w = f.getWrapperField().getWrapper();
		return w == wrapper || w != null && w.isModRecording();
	}

	private void formToWrapper() {
		for (int i = 0; i < formFields.size(); i++) {
			FormField f = (FormField) formFields.get(i);
			if (isStored(f)) {
				f.storeValue();
			}
		}
	}

	public void setMessage(SQLException e) {
		frame.setMessage(e);
	}

	public void setMessage(String message, int type) {
		frame.setMessage(message, type);
	}

	public void moveFocus(final FormField field) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				field.getComponent().requestFocusInWindow();
			}
		});
	}

	public FormStateAutomaton getFsa() {
		return fsa;
	}

	public boolean isNewRow() {
		return fsa.getState() == FormStateAutomaton.INSERT;
	}

	// --- check area: the wrappers whose required fields are checked before a save

	public void checkAreaTreeInit() {
		checkAreaOff.clear();
	}

	public void enableCheckAreaNode(String path) {
		checkAreaOff.remove(path);
	}

	public void disableCheckAreaNode(String path) {
		checkAreaOff.add(path);
	}

	/** Refuses an empty field that its column requires; the user is told which one. */
	private boolean checkRequired() {
		for (int i = 0; i < formFields.size(); i++) {
			FormField f = (FormField) formFields.get(i);
			RowWrapper w = f.getWrapperField().getWrapper();
			if (isStored(f) && !checkAreaOff.contains(w.getPath()) && w.isNotNull(f.getWrapperField())
					&& f.getWrapperField().isNull()) {
				setMessage("Polje '" + f.getLabel() + "' mora biti popunjeno.", Message.ALERT);
				moveFocus(f);
				return false;
			}
		}
		return true;
	}

	// --- rows

	public int getRowCount() {
		return rows.size();
	}

	public String getString(FormField field, int row) {
		return getString(field.getWrapperField(), row);
	}

	public String getString(WrapperField field, int row) {
		Object value = ((Map) rows.get(row)).get(field);
		return value == null ? "" : value.toString();
	}

	private Map snapshot() {
		Map row = new HashMap();
		for (int w = 0; w < fetchWrappers().size(); w++) {
			List fields = ((RowWrapper) fetchWrappers().get(w)).getWrapperFields();
			for (int i = 0; i < fields.size(); i++) {
				WrapperField f = (WrapperField) fields.get(i);
				row.put(f, f.getValue());
			}
		}
		return row;
	}

	/** Shows row index (or no row when it is -1) and lets the detail forms follow. */
	protected void showRow(int index) {
		currentRow = index;
		wrapper.clear();
		if (index >= 0) {
			Map row = (Map) rows.get(index);
			for (java.util.Iterator it = row.keySet().iterator(); it.hasNext();) {
				WrapperField f = (WrapperField) it.next();
				f.setValue(row.get(f));
			}
			wrapper.savePrimKey();
		}
		setState(index >= 0 ? FormStateAutomaton.DATA : FormStateAutomaton.EMPTY);
		wrapperToForm();
		rowsChanged();
		for (int i = 0; i < detailForms.size(); i++) {
			((Form) detailForms.get(i)).followMaster();
		}
	}

	/** Called when the rows or the current row change; a grid redraws itself. */
	protected void rowsChanged() {
	}

	/** Reads the rows that the where clause selects, with its parameters. */
	private void fetch(String where, List params) throws SQLException {
		List wrappers = fetchWrappers();
		String order = wrapper.getOrderBy().equals("") ? "" : " ORDER BY a0." + wrapper.getOrderBy().replaceAll(",\\s*", ", a0.");
		int width = 0;
		for (int w = 0; w < wrappers.size(); w++) {
			width += ((RowWrapper) wrappers.get(w)).getColumnFields().size();
		}
		List values = wrapper.query(wrapper.select(wrappers) + " WHERE 1 = 1" + where + order, params, width);
		rows.clear();
		for (int r = 0; r < values.size(); r++) {
			Object[] row = (Object[]) values.get(r);
			wrapper.clear();
			int col = 0;
			for (int w = 0; w < wrappers.size(); w++) {
				List fields = ((RowWrapper) wrappers.get(w)).getColumnFields();
				for (int i = 0; i < fields.size(); i++) {
					((WrapperField) fields.get(i)).setValue(row[col++]);
				}
			}
			for (int w = 0; w < wrappers.size(); w++) {
				((RowWrapper) wrappers.get(w)).fillUnboundWrapperFields();
			}
			rows.add(snapshot());
		}
		lastWhere = where;
		lastParams = params;
	}

	/** Reads the rows of the last query again. */
	public void refetch() throws SQLException {
		fetch(lastWhere, lastParams);
		showRow(rows.isEmpty() ? -1 : 0);
	}

	private void executeQuery() throws SQLException {
		StringBuffer where = new StringBuffer();
		List params = new ArrayList();
		addConditions(this, fetchWrappers(), "a", where, params);
		for (java.util.Iterator it = qbeConnections.keySet().iterator(); it.hasNext();) {
			Form detail = (Form) it.next();
			if (detail.multiFormQueryEnabled && detail.fsa.getState() == FormStateAutomaton.QUERY) {
				RowWrapper dw = detail.wrapper;
				StringBuffer sub = new StringBuffer();
				addConditions(detail, Arrays.asList(new Object[] {dw}), "d", sub, params);
				where.append(" AND EXISTS (SELECT 1 FROM " + dw.getTable().getName() + " d0 WHERE "
						+ detail.linkCondition((String) qbeConnections.get(detail)) + sub + ")");
				detail.setState(FormStateAutomaton.EMPTY);
			}
		}
		fetch(where.toString(), params);
		showRow(rows.isEmpty() ? -1 : 0);
		if (rows.isEmpty()) {
			setMessage("Nema podataka.", Message.INFO);
		}
	}

	private static void addConditions(Form form, List wrappers, String prefix, StringBuffer where, List params) {
		for (int w = 0; w < wrappers.size(); w++) {
			RowWrapper rw = (RowWrapper) wrappers.get(w);
			List conditions = new ArrayList();
			for (int i = 0; i < form.formFields.size(); i++) {
				FormField f = (FormField) form.formFields.get(i);
				if (f.getWrapperField().getWrapper() == rw && rw.getColumnFields().contains(f.getWrapperField())) {
					conditions.add(f.getWrapperField());
					conditions.add(f.getText());
				}
			}
			if (rw.getQBEManager() != null) {
				rw.getQBEManager().addConditions(prefix + w, conditions, where, params);
			}
		}
	}

	/** The join of this (detail) form's table d0 to the master's table a0, over the named parent. */
	private String linkCondition(String parentName) {
		// the parent wrapper of this form's wrapper named parentName stands for the master's row
		for (int i = 0; i < wrapper.getParentWrappers().size(); i++) {
			RowWrapper p = (RowWrapper) wrapper.getParentWrappers().get(i);
			if (p.getName().equals(parentName)) {
				return wrapper.joinCondition(p, "d0", "a0");
			}
		}
		throw new IllegalStateException("No parent " + parentName + " in " + wrapper.getName());
	}

	// --- master and detail

	public void bindMaster(Form master, Object[] masterFields, Object[] detailFields) {
		masterForm = master;
		masterFieldNames = masterFields;
		detailFieldNames = detailFields;
		master.detailForms.add(this);
	}

	public void addMultiformQbeConnection(Form detail, String parentName) {
		qbeConnections.put(detail, parentName);
	}

	public void setMultiFormQueryEnabled(boolean enabled) {
		multiFormQueryEnabled = enabled;
	}

	/** Reads the rows that belong to the master's row, or none when the master shows no row. */
	void followMaster() {
		rows.clear();
		if (!masterForm.fsa.isDataState()) {
			showRow(-1);
			return;
		}
		StringBuffer where = new StringBuffer();
		List params = new ArrayList();
		for (int i = 0; i < detailFieldNames.length; i++) {
			WrapperField d = getFormField(detailFieldNames[i].toString()).getWrapperField();
			where.append(" AND a" + fetchWrappers().indexOf(d.getWrapper()) + "." + d.getName() + " = ?");
			params.add(masterForm.getFormField(masterFieldNames[i].toString()).getWrapperField().getValue());
		}
		try {
			fetch(where.toString(), params);
		} catch (SQLException e) {
			setMessage(e);
		}
		showRow(rows.isEmpty() ? -1 : 0);
	}

	// --- actions

	/** Whether the master-detail rules allow the action: a detail needs a row of its master. */
	protected boolean isActionPermittedMD(String action) {
		if (masterForm != null && (action.equals(INSERT) || action.equals(QUERY))) {
			return masterForm.fsa.isDataState() || action.equals(QUERY) && multiFormQueryEnabled;
		}
		return true;
	}

	/** Whether the form's state allows the action. */
	public boolean isActionPossible(String action) {
		int state = fsa.getState();
		boolean editing = state == FormStateAutomaton.INSERT || state == FormStateAutomaton.UPDATE;
		if (action.equals(QUERY)) {
			return !editing;
		} else if (action.equals(INSERT)) {
			return state == FormStateAutomaton.EMPTY || state == FormStateAutomaton.DATA;
		} else if (action.equals(UPDATE) || action.equals(DELETE)) {
			return state == FormStateAutomaton.DATA;
		} else if (action.equals(SAVE)) {
			return editing;
		} else if (action.equals(CANCEL)) {
			return editing || state == FormStateAutomaton.QUERY;
		} else if (action.equals(PREVIOUS)) {
			return state == FormStateAutomaton.DATA && currentRow > 0;
		} else if (action.equals(NEXT)) {
			return state == FormStateAutomaton.DATA && currentRow < rows.size() - 1;
		}
		return false;
	}

	public boolean isActionPermitted(String action) {
		return isActionPossible(action) && isActionPermittedMD(action);
	}

	/** Runs one of the ACTIONS on this form. */
	public void execute(String action) {
		if (!isActionPermitted(action) || !frame.isActionPermittedByFrame(action)) {
			return;
		}
		setMessage("", Message.INFO);
		try {
			if (action.equals(QUERY)) {
				if (fsa.getState() == FormStateAutomaton.QUERY) {
					executeQuery();
				} else {
					wrapper.clear();
					setState(FormStateAutomaton.QUERY);
					wrapperToForm();
				}
			} else if (action.equals(INSERT)) {
				wrapper.clear();
				setState(FormStateAutomaton.INSERT);
				if (masterForm != null) {
					for (int i = 0; i < detailFieldNames.length; i++) {
						getFormField(detailFieldNames[i].toString()).getWrapperField().setValue(
								masterForm.getFormField(masterFieldNames[i].toString()).getWrapperField().getValue());
					}
				}
				wrapperToForm();
				beforeInsert();
			} else if (action.equals(UPDATE)) {
				setState(FormStateAutomaton.UPDATE);
			} else if (action.equals(DELETE)) {
				delete();
			} else if (action.equals(SAVE)) {
				save();
			} else if (action.equals(CANCEL)) {
				showRow(currentRow < rows.size() ? currentRow : -1);
			} else if (action.equals(PREVIOUS) || action.equals(NEXT)) {
				showRow(currentRow + (action.equals(NEXT) ? 1 : -1));
			}
		} catch (SQLException e) {
			setMessage(e);
		}
		frame.refreshActions();
	}

	private void save() throws SQLException {
		boolean insert = fsa.getState() == FormStateAutomaton.INSERT;
		if (insert ? !beforeInsertCheck() : !beforeUpdateCheck()) {
			return;
		}
		try {
			formToWrapper();
		} catch (NumberFormatException e) {
			setMessage("Neispravan broj: " + e.getMessage(), Message.ALERT);
			return;
		}
		if (!checkRequired()) {
			return;
		}
		TransactionManager tm = TransactionManager.getInstance();
		tm.begin();
		try {
			if (insert) {
				wrapper.insert();
			} else {
				wrapper.update();
				if (!afterUpdatePreCommit()) {
					tm.rollback();
					return;
				}
			}
			tm.commit();
		} catch (SQLException e) {
			tm.rollback();
			throw e;
		}
		Map row = snapshot();
		if (insert) {
			rows.add(row);
			currentRow = rows.size() - 1;
			afterInsertPostCommit();
			afterInsertRow();
		} else {
			rows.set(currentRow, row);
			afterUpdatePostCommit();
			afterUpdateRow();
		}
		setState(FormStateAutomaton.DATA);
		rowsChanged();
		for (int i = 0; i < detailForms.size(); i++) {
			((Form) detailForms.get(i)).followMaster();
		}
	}

	/** The rows that a delete removes: the current one. */
	protected int[] rowsToDelete() {
		return new int[] {currentRow};
	}

	private void delete() throws SQLException {
		int[] selected = rowsToDelete();
		TransactionManager tm = TransactionManager.getInstance();
		tm.begin();
		try {
			for (int i = 0; i < selected.length; i++) {
				showRowValues(selected[i]);
				wrapper.delete();
			}
			tm.commit();
		} catch (SQLException e) {
			tm.rollback();
			throw e;
		}
		for (int i = selected.length - 1; i >= 0; i--) {
			rows.remove(selected[i]);
		}
		afterDeletePostCommit();
		if (selected.length > 1) {
			afterDeleteMultipleRows();
		} else {
			afterDeleteRow();
		}
		showRow(rows.isEmpty() ? -1 : Math.min(selected[0], rows.size() - 1));
	}

	private void showRowValues(int index) {
		Map row = (Map) rows.get(index);
		for (java.util.Iterator it = row.keySet().iterator(); it.hasNext();) {
			WrapperField f = (WrapperField) it.next();
			f.setValue(row.get(f));
		}
		wrapper.savePrimKey();
	}

	private void setState(int state) {
		fsa.setState(state);
		for (int i = 0; i < formFields.size(); i++) {
			FormField f = (FormField) formFields.get(i);
			f.setEditable(state == FormStateAutomaton.QUERY || state == FormStateAutomaton.INSERT && f.isInputEnabled()
					|| state == FormStateAutomaton.UPDATE && f.isUpdateEnabled());
		}
	}

	// --- field focus

	public void fieldFocusGained(FormField field) {
		frame.setActiveForm(this);
		focusedField = field;
		if (fsa.getState() == FormStateAutomaton.INSERT) {
			beforeFieldInsert();
		} else if (fsa.getState() == FormStateAutomaton.UPDATE) {
			beforeFieldUpdate();
		}
	}

	public void fieldFocusLost(FormField field) {
		int state = fsa.getState();
		if (focusedField != field || state != FormStateAutomaton.INSERT && state != FormStateAutomaton.UPDATE) {
			return;
		}
		try {
			if (isStored(field)) {
				field.storeValue();
			}
		} catch (NumberFormatException e) {
			setMessage("Neispravan broj: " + field.getText(), Message.ALERT);
			return;
		}
		if (state == FormStateAutomaton.INSERT) {
			afterFieldInsert();
		}
		afterFieldInput();
	}

	// --- hooks

	public boolean beforeUpdateCheck() {
		return true;
	}

	protected boolean afterUpdatePreCommit() {
		return true;
	}

	public void afterUpdatePostCommit() {
	}

	public boolean beforeInsertCheck() {
		return true;
	}

	public void beforeInsert() {
	}

	public void afterInsertPostCommit() {
	}

	public void beforeFieldInsert() {
	}

	public void beforeFieldUpdate() {
	}

	public void afterFieldInsert() {
	}

	public void afterFieldInput() {
	}

	protected void afterDeletePostCommit() {
	}

	public void afterInsertRow() {
	}

	public void afterDeleteRow() {
	}

	protected void afterUpdateRow() {
	}

	protected void afterDeleteMultipleRows() {
	}
}
