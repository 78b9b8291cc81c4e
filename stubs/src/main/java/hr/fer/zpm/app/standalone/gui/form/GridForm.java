/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a form that shows the rows
 * read in a table; the fields below it show the row selected there. */
package hr.fer.zpm.app.standalone.gui.form;

import hr.fer.zpm.app.standalone.gui.control.FormField;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public abstract class GridForm extends Form {

	private final JTable table = new JTable();
	private final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return GridForm.this.getRowCount();
		}

		public int getColumnCount() {
			return getFormFields().size();
		}

		public String getColumnName(int col) {
			return ((FormField) getFormFields().get(col)).getLabel();
		}

		public Object getValueAt(int row, int col) {
			return getString((FormField) getFormFields().get(col), row);
		}
	};
	private boolean updating;

	public GridForm(FormFrame frame) {
		this(frame, null);
	}

	public GridForm(FormFrame frame, String title) {
		super(frame, title);
	}

	public void addToForm() {
		table.setName("grid");
		table.setModel(model);
		table.setPreferredScrollableViewportSize(new Dimension(600, 120));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int row = table.getSelectionModel().getLeadSelectionIndex();
				if (!updating && !e.getValueIsAdjusting() && getFsa().isDataState() && row >= 0 && row != currentRow
						&& row < getRowCount()) {
					showRow(row);
					frame.setActiveForm(GridForm.this);
					frame.refreshActions();
				}
			}
		});
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(fieldPanel, BorderLayout.SOUTH);
		setBorder(title == null ? BorderFactory.createEtchedBorder() : BorderFactory.createTitledBorder(title));
	}

	public void addFormField(FormField field, hr.fer.zpm.db.wrapper.WrapperField wrapperField) {
		super.addFormField(field, wrapperField);
		if (getFormFields().size() % 2 == 0) {
			simpleLayoutAddNewline();
		}
	}

	protected void rowsChanged() {
		updating = true;
		model.fireTableDataChanged();
		if (currentRow >= 0 && currentRow < getRowCount()) {
			table.getSelectionModel().setSelectionInterval(currentRow, currentRow);
		}
		updating = false;
	}

	/** The rows selected in the table, or the current one. */
	protected int[] rowsToDelete() {
		int[] selected = table.getSelectedRows();
		return selected.length > 1 ? selected : super.rowsToDelete();
	}
}
