/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a character value. Trailing
 * blanks of fixed-length columns are dropped. */
package hr.fer.zpm.db.wrapper;

public class CharField extends WrapperField {

	protected int length;

	public CharField() {
	}

	public CharField(RowWrapper wrapper, String name, String label, String description, int length,
			int scale, boolean nullable, boolean key) {
		super(wrapper, name);
		this.length = length;
	}

	public static CharField createCharField(String value) {
		CharField f = new CharField();
		f.setValue(value);
		return f;
	}

	protected Object convert(Object value) {
		return value.toString().replaceAll("\\s+$", "");
	}
}
