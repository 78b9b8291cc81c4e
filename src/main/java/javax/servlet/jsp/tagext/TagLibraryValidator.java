/*
 * Base validator storing the tag library and init parameter map that TagLibraryInfo's constructor
 * hands it; validate here returns null and release does nothing.
 */
package javax.servlet.jsp.tagext;

import java.util.Map;

public abstract class TagLibraryValidator {
	private TagLibraryInfo info;
	private Map parameters;

	public void setTagLibraryInfo(TagLibraryInfo info) {
		this.info = info;
	}

	public TagLibraryInfo getTagLibraryInfo() {
		return this.info;
	}

	public ValidationMessage[] validate(String prefix,
			String uri, PageData page) {
		return null;
	}

	public void setInitParameters(Map parameters) {
		this.parameters = parameters;
	}

	public Map getInitParameters() {
		return this.parameters;
	}

	public void release() {
	}
}
