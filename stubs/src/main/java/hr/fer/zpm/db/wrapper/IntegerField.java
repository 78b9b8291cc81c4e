/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): an integer value. */
package hr.fer.zpm.db.wrapper;

public class IntegerField extends WrapperField {

	public IntegerField() {
	}

	IntegerField(RowWrapper wrapper, String name) {
		super(wrapper, name);
	}

	protected Object convert(Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
	}
}
