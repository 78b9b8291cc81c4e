/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a typed value, bound to a
 * column of a row wrapper or standing alone. */
package hr.fer.zpm.db.wrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class WrapperField {

	protected Object value;
	protected String name;
	protected RowWrapper wrapper;

	protected WrapperField() {
	}

	protected WrapperField(RowWrapper wrapper, String name) {
		this.wrapper = wrapper;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public RowWrapper getWrapper() {
		return wrapper;
	}

	/** The value in this field's type; "" and null clear it. */
	protected abstract Object convert(Object value);

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value == null || value.toString().trim().equals("") ? null : convert(value);
	}

	public boolean isNull() {
		return value == null;
	}

	public String getString() {
		return value == null ? "" : value.toString();
	}

	public String getFormatted() {
		return getString();
	}

	/** The value as an SQL literal: NULL, a number or a quoted string. */
	public String getQuotedFormatted() {
		if (value == null) {
			return "NULL";
		}
		return value instanceof Number ? getFormatted() : "'" + getFormatted().replace("'", "''") + "'";
	}

	public int getIntValue() {
		return value == null ? 0 : ((Number) value).intValue();
	}

	public short getShortValue() {
		return value == null ? 0 : ((Number) value).shortValue();
	}

	void bind(PreparedStatement ps, int index) throws SQLException {
		ps.setObject(index, value);
	}

	void read(ResultSet rs, int column) throws SQLException {
		setValue(rs.getObject(column));
	}
}
