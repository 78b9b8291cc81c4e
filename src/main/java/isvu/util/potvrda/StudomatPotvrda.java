/*
 * Builds a student certificate. The constructor loads the student's name and the names of the
 * institution, certificate type and purpose from the database. createFoXml then lays them out as
 * an A4 XSL-FO DOM in the chosen language, and createPDF renders that with FOP into a file. A
 * lookup that finds no row throws CustomException with the message chained. The printed date is
 * taken when createFoXml runs, not at construction.
 */
package isvu.util.potvrda;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbPreparedStatement;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;
import hr.fer.zpm.xml.fop.FOPServices;

import isvu.util.MultiLangXMLException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Potvrda koju student ispisuje na Studomatu. Podaci o studentu, ustanovi, vrsti i svrsi potvrde
 * citaju se iz baze kod kreiranja; createFoXml gradi XSL-FO dokument na jeziku oznJezik, a createPDF
 * od njega radi PDF (FOP).
 */
public class StudomatPotvrda {

	/**
	 * XSL-FO namespace used for every element created by fo.
	 */
	private static final String FO = "http://www.w3.org/1999/XSL/Format";

	/** Tekstovi potvrde po jeziku: naslov, student, JMBAG, svrha, broj, paralelni studij, datum, duplikat. */
	private static final String[][] TEKSTOVI = {
		{"hr", "POTVRDA", "Potvrđuje se da je", "JMBAG", "Potvrda se izdaje u svrhu", "Broj potvrde",
			"student paralelnog studija", "Datum izdavanja", "DUPLIKAT"},
		{"en", "CERTIFICATE", "This is to certify that", "Student ID", "Issued for the purpose of",
			"Certificate number", "student of a parallel study", "Date of issue", "DUPLICATE"}
	};

	/**
	 * Constructor arguments kept for the layout; sifPotvrda and rbrPotvrda together form the
	 * printed certificate number.
	 */
	private Integer sifPotvrda;
	private String JMBAG;
	private String oznJezik;
	private Integer rbrPotvrda;
	private String paralelniStudij;
	private String oznDuplikat;
	private String napomena;

	private String imePrezime;
	private String nazVU;
	private String nazPotvrda;
	private String nazSvrhaPotvrde;

	public StudomatPotvrda(Integer sifPotvrda, String JMBAG, String oznJezik, Integer sifVU,
			Integer sifSvrhaPotvrde, Integer rbrPotvrda, String paralelniStudij, String oznDuplikat,
			String napomena) throws CustomException, SQLException {
		this.sifPotvrda = sifPotvrda;
		this.JMBAG = JMBAG;
		this.oznJezik = oznJezik;
		this.rbrPotvrda = rbrPotvrda;
		this.paralelniStudij = paralelniStudij;
		this.oznDuplikat = oznDuplikat;
		this.napomena = napomena;

		// One prepared statement is reused for all four lookups and is closed in finally even when
		// a lookup throws.
		DbPreparedStatement prepStmt = new DbPreparedStatement();
		try {
			CharField ime = new CharField();
			CharField prezime = new CharField();
			prepStmt.prepareStatement("SELECT ime, prezime FROM student WHERE JMBAG = ?");
			prepStmt.setValueFromWrapperField(1, CharField.createCharField(JMBAG));
			// executeSelectInto returning false means no row matched, so a missing student aborts
			// construction.
			if (!prepStmt.executeSelectInto(new WrapperField[] {ime, prezime})) {
				throw pogreska("Student s JMBAG-om " + JMBAG + " ne postoji!");
			}
			imePrezime = ime.getString() + " " + prezime.getString();
			nazVU = naziv(prepStmt, "SELECT nazOrgJed FROM orgJed WHERE sifOrgJed = ?", sifVU, "Visoko učilište");
			nazPotvrda = naziv(prepStmt, "SELECT nazPotvrda FROM potvrda WHERE sifPotvrda = ?", sifPotvrda, "Vrsta potvrde");
			nazSvrhaPotvrde = naziv(prepStmt, "SELECT nazSvrhaPotvrde FROM svrhaPotvrde WHERE sifSvrhaPotvrde = ?",
					sifSvrhaPotvrde, "Svrha potvrde");
		} finally {
			prepStmt.close();
		}
	}

	/**
	 * Runs a one-parameter lookup by integer code and returns the first column; opis names the
	 * entity in the not-found message.
	 */
	private static String naziv(DbPreparedStatement prepStmt, String select, Integer sifra, String opis)
			throws SQLException, CustomException {
		CharField naziv = new CharField();
		IntegerField sifraF = new IntegerField();
		sifraF.setValue(sifra);
		prepStmt.prepareStatement(select);
		prepStmt.setValueFromWrapperField(1, sifraF);
		if (!prepStmt.executeSelectInto(new WrapperField[] {naziv})) {
			throw pogreska(opis + " sa šifrom " + sifra + " ne postoji!");
		}
		return naziv.getString();
	}

	/** Pogreska kakvu pozivatelji ocekuju: poruka je u ulancanoj iznimci. */
	private static CustomException pogreska(String poruka) {
		CustomException ce = new CustomException("StudomatPotvrda error");
		ce.setNextException(new Exception(poruka));
		return ce;
	}

	/**
	 * Looks up oznJezik in TEKSTOVI by exact, case-sensitive match; an unknown language throws
	 * MultiLangXMLException before any DOM is built.
	 */
	public Document createFoXml() throws CustomException, SQLException, MultiLangXMLException {
		String[] tekst = null;
		for (int i = 0; i < TEKSTOVI.length; i++) {
			if (TEKSTOVI[i][0].equals(oznJezik)) {
				tekst = TEKSTOVI[i];
			}
		}
		if (tekst == null) {
			throw new MultiLangXMLException("Tekst potvrde ne postoji na jeziku '" + oznJezik + "'");
		}
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is on because every element is created with createElementNS in
			// the FO namespace.
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw pogreska(e.getMessage());
		}
		Element root = fo(doc, doc, "root");
		// A single simple-page-master named A4 (21 x 29.7 cm, 2.5 cm margins), which the
		// page-sequence refers to by master-reference.
		Element master = fo(doc, fo(doc, root, "layout-master-set"), "simple-page-master");
		master.setAttribute("master-name", "A4");
		master.setAttribute("page-width", "21cm");
		master.setAttribute("page-height", "29.7cm");
		master.setAttribute("margin", "2.5cm");
		fo(doc, master, "region-body");
		Element sequence = fo(doc, root, "page-sequence");
		sequence.setAttribute("master-reference", "A4");
		Element flow = fo(doc, sequence, "flow");
		flow.setAttribute("flow-name", "xsl-region-body");
		flow.setAttribute("font-family", "DejaVu Sans");	// fopUserconfig.xml: a font with č, ć and đ

		// Blocks are appended in reading order: institution, title, type, optional duplicate mark,
		// student line, purpose, optional note, number, date. Each block gets a font size and the
		// space above it.
		blok(doc, flow, nazVU, "14pt", "0pt");
		blok(doc, flow, tekst[1], "18pt", "2cm");
		blok(doc, flow, nazPotvrda, "12pt", "0.3cm");
		// Only the exact string D prints the duplicate line; null or any other value skips it.
		if ("D".equals(oznDuplikat)) {
			blok(doc, flow, tekst[8], "12pt", "0.3cm");
		}
		// E.g. in hr with paralelniStudij D: Potvrđuje se da je <name>, JMBAG <jmbag>, student
		// paralelnog studija.
		blok(doc, flow, tekst[2] + " " + imePrezime + ", " + tekst[3] + " " + JMBAG
				+ ("D".equals(paralelniStudij) ? ", " + tekst[6] : "") + ".", "12pt", "1.5cm");
		blok(doc, flow, tekst[4] + ": " + nazSvrhaPotvrde, "12pt", "0.5cm");
		// A null or empty note adds no block.
		if (napomena != null && !napomena.equals("")) {
			blok(doc, flow, napomena, "12pt", "0.5cm");
		}
		// E.g. sifPotvrda 5 and rbrPotvrda 12 print Broj potvrde: 5/12 in hr.
		blok(doc, flow, tekst[5] + ": " + sifPotvrda + "/" + rbrPotvrda, "10pt", "2cm");
		// Current date as day.month.year with a trailing dot.
		blok(doc, flow, tekst[7] + ": " + new SimpleDateFormat("dd.MM.yyyy.").format(new Date()), "10pt", "0.3cm");
		return doc;
	}

	/**
	 * Builds the FO document first, so a language error creates no file. The output file is closed
	 * in finally even if rendering fails, and IO or FOP errors become CustomException.
	 */
	public void createPDF(String filename) throws CustomException, SQLException, MultiLangXMLException {
		Document doc = createFoXml();
		try {
			OutputStream out = new FileOutputStream(filename);
			try {
				Driver driver = new Driver();
				driver.setLogger(FOPServices.getDefaultLogger());
				driver.setRenderer(Driver.RENDER_PDF);
				driver.setOutputStream(out);
				driver.render(doc);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw pogreska(e.getMessage());
		} catch (FOPException e) {
			throw pogreska(e.getMessage());
		}
	}

	/**
	 * Creates an fo:-prefixed element in the FO namespace, appends it to parent and returns it so
	 * calls can be nested.
	 */
	private static Element fo(Document doc, org.w3c.dom.Node parent, String name) {
		Element e = doc.createElementNS(FO, "fo:" + name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Adds one fo:block holding a text node, so the text is inserted as plain text, not parsed as
	 * markup.
	 */
	private static void blok(Document doc, Element flow, String text, String fontSize, String spaceBefore) {
		Element block = fo(doc, flow, "block");
		block.setAttribute("font-size", fontSize);
		block.setAttribute("space-before", spaceBefore);
		block.appendChild(doc.createTextNode(text));
	}
}
