package isvu.app.standalone.gui.util;

import hr.fer.zpm.db.wrapper.RowWrapper;

import isvu.db.wrapper.basic.OrgJedWrapper;
import isvu.db.wrapper.basic.RtOrgJedWrapper;

/**
 * Globalni objekti aplikacije, vezani na zadanu vezu s bazom.
 */
public class Globals {

	/** Temeljna ustanova s kojom korisnik radi (bira se u TemUstanovaTreeDialog). */
	public static OrgJedWrapper temUstanova = new OrgJedWrapper();

	/** Korisnicko ime s kojim korisnik radi na temeljnoj ustanovi. */
	public static RtOrgJedWrapper rtOrgJed = new RtOrgJedWrapper();

	public static RowWrapper drzava = new RowWrapper("drzava");

	public static RowWrapper jezik = new RowWrapper("jezik");
}
