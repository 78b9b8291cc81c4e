/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): which parent wrappers a row
 * wrapper builds. The attach pattern lists paths of wrapper names separated by "|", such as
 * "/printServer/orgJed|/printServer/CPRacunalo/_client"; a wrapper is built when its path lies on one
 * of them. Without a constraint every parent is built, but no table twice on one path. */
package hr.fer.zpm.db.wrapper;

public class RowWrapperExpandConstraint {

	private String[] paths = new String[0];

	public void setAttachPattern(String pattern) {
		paths = pattern.split("\\|");
	}

	boolean allows(String path) {
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].equals(path) || paths[i].startsWith(path + "/")) {
				return true;
			}
		}
		return false;
	}
}
