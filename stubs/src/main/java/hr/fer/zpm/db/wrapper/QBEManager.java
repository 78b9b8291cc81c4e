/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): query by example. The
 * values given to a wrapper's fields become the conditions of a query, as parameters: a text with
 * "*" or "%" is matched with LIKE, any other value for equality. */
package hr.fer.zpm.db.wrapper;

import java.util.List;

public class QBEManager {

	private final RowWrapper wrapper;

	public QBEManager(RowWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/** Adds " AND alias.column ..." for each condition to where, and its value to params. */
	public void addConditions(String alias, List conditions, StringBuffer where, List params) {
		for (int i = 0; i < conditions.size(); i += 2) {
			WrapperField field = (WrapperField) conditions.get(i);
			String text = conditions.get(i + 1).toString().trim();
			if (text.equals("") || field.getWrapper() != wrapper) {
				continue;
			}
			if (text.indexOf('*') >= 0 || text.indexOf('%') >= 0) {
				where.append(" AND CAST(" + alias + "." + field.getName() + " AS VARCHAR) LIKE ?");
				params.add(text.replace('*', '%'));
			} else {
				where.append(" AND " + alias + "." + field.getName() + " = ?");
				params.add(text);
			}
		}
	}
}
