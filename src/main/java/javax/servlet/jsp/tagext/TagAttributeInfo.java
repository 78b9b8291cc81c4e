/*
 * Immutable description of one tag attribute: its name, declared type, whether it is required and
 * whether it accepts a request-time value, all set once by the constructor.
 */
package javax.servlet.jsp.tagext;

public class TagAttributeInfo {
	public static final String ID = "id";
	private String name;
	private boolean reqTime;
	private boolean required;
	private String type;

	public String getName() {
		return this.name;
	}

	public boolean canBeRequestTime() {
		return this.reqTime;
	}

	/**
	 * Linear scan returning the first entry named "id", or null when none matches; a null array or
	 * a null entry name throws NullPointerException.
	 */
	public static TagAttributeInfo getIdAttribute(
			TagAttributeInfo[] attributeInfos) {
		for (int i = 0; i < attributeInfos.length; i++) {
			if (attributeInfos[i].name.equals("id")) {
				return attributeInfos[i];
			}
		}
		return null;
	}

	public String getTypeName() {
		return this.type;
	}

	public boolean isRequired() {
		return this.required;
	}

	public String toString() {
		return "Attribute '" + this.name + "', required: " + this.required
				+ ", runtime: " + canBeRequestTime();
	}

	public TagAttributeInfo(String name, boolean required,
			String type, boolean reqTime) {
		this.name = name;
		this.type = type;
		this.required = required;
		this.reqTime = reqTime;
	}
}
