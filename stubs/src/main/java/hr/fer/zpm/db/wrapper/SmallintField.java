/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a small integer value. */
package hr.fer.zpm.db.wrapper;

public class SmallintField extends WrapperField {

	public SmallintField() {
	}

	SmallintField(RowWrapper wrapper, String name) {
		super(wrapper, name);
	}

	protected Object convert(Object value) {
		return value instanceof Number ? Short.valueOf(((Number) value).shortValue()) : Short.valueOf(value.toString().trim());
	}
}
