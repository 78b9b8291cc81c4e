/*
 * Static helpers that compute values for the application, mostly by running one stored procedure
 * or single-row select through DbStatement.executeSelectIntoAndRelease and returning the field it
 * fills. Two helpers work without the database: a date-based academic-year calculation and a
 * ten-digit JMBAG checksum test. davanjeDozvola chains several queries: it reads a person's active
 * groups in an org unit, chooses a role from them, then applies that role's permissions to the
 * login and refreshes three grids.
 */
package isvu.app.standalone.gui.util;

import hr.fer.zpm.app.standalone.gui.form.GridForm;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DateField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.DbStatement;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.SmallintField;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.sql.SQLException;

public class IsvuFunctions {

	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static methods.
	 */
	private IsvuFunctions() {
	}

	public static boolean isIsvuSuperUser() throws SQLException {
		SmallintField isvuSuperUser = new SmallintField();
		
		String upit = "EXECUTE PROCEDURE isSuperUser (0)";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { isvuSuperUser });
		// Only a returned value of exactly 1 counts as super user; 0 or any other number gives
		// false.
		if (isvuSuperUser.getShortValue()==1) {
			return true;
		} else {
			return false;
		}
	}

	public static String getOsobaTitula(CharField oznOsoba, IntegerField sifUstanova ) throws SQLException {
		CharField osobaTitula = new CharField();
		
		// Both arguments go in through getQuotedFormatted, and the last two procedure arguments
		// are always 0.
		String upit = "EXECUTE PROCEDURE getOsobaTitula (" + oznOsoba.getQuotedFormatted() + ", " + sifUstanova.getQuotedFormatted() + ", 0, 0)";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { osobaTitula });

		return osobaTitula.getString();
	}

	/**
	 * Adding 92 days moves the year boundary to about 1 October: today 30 Sep 2023 gives 31 Dec
	 * 2023, so the result is 2022; 1 Oct 2023 gives 1 Jan 2024, so the result is 2023.
	 */
	public static int getAktAkGodina(int sifVU){
		// akademska godina pocinje otprilike 1. listopada
		return DateField.getYear(DateField.addDay(DateField.getToday(),92)) - 1;
	}

	public static short getECTSOcjena(CharField kratOcjenaZaVU, IntegerField sifVU ) throws SQLException {
		SmallintField sifOcjena = new SmallintField();
		
		String upit = "EXECUTE PROCEDURE vratiECTSOcjenu(" + kratOcjenaZaVU.getQuotedFormatted() + ", " + sifVU.getQuotedFormatted() + ")";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { sifOcjena });
		
		return sifOcjena.getShortValue();
	}

	public static String getLokalnaOcjena(SmallintField sifOcjena, IntegerField sifVU ) throws SQLException {
		CharField kratOcjenaZaVU = new CharField();
		
		String upit = "EXECUTE PROCEDURE vratiLokalnuOcjenu(" + sifOcjena.getQuotedFormatted() + ", " + sifVU.getQuotedFormatted() + ")";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { kratOcjenaZaVU });
		
		return kratOcjenaZaVU.getString();
	}

	public static String getInitCapNiz(CharField ulazniNiz) throws SQLException {
		CharField izlazniNiz = new CharField();
		
		String upit = "EXECUTE PROCEDURE getInitCapNiz(" + ulazniNiz.getQuotedFormatted() + ")";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { izlazniNiz });
		
		return izlazniNiz.getString();
	}
	
	/**
	 * Rejects anything that is not exactly ten digits; a null argument throws NullPointerException
	 * from length().
	 */
	public static boolean isJMBAGValid (String jmbag) {
		// Provjera dali je JMBAG dobre duljine
		if (jmbag.length() != 10) {
			return false;
		}
		
		for (int i = 0; i < 10; i++) {
			if (!Character.isDigit(jmbag.charAt(i))) {
				return false;
			}
		}
		
		// String s konstatnim tezinskim faktorima
		String tez = "234512345";
		
		// Suma tezinskih faktora
		int suma = 0;	
		// The first nine digits are weighted by 2,3,4,5,1,2,3,4,5 in turn; the tenth digit is the
		// check digit.
		for (int i = 0; i <= 8; i++) {
			int um = Integer.valueOf(jmbag.substring(i,i+1)).intValue() * 
					 Integer.valueOf(tez.substring(i,i+1)).intValue();
			
			suma = suma + um;
		}

		// Example: first nine digits 100000000 give suma 2, so kz is 9 and "1000000009" passes;
		// when suma % 11 is 0, kz becomes 11 and then 0, so "0000000000" passes.
		int kz = 11 - suma % 11;
		
		// When suma % 11 is 1 there is no valid single check digit, so every such number is
		// rejected (e.g. first nine 000010000).
		if (kz == 10) {
			return false;
		}
		if (kz == 11) {
			kz = 0;
		}
		
		if (Integer.valueOf(jmbag.substring(9,10)).intValue() != kz) {
			return false;
		}
		
		return true;
	}
	
	public static String getRole() throws SQLException{
		CharField role_name = new CharField();
		// The filter tabid = 1 makes the select return one row, so CURRENT_ROLE is read once.
		DbStatement.executeSelectIntoAndRelease("SELECT CURRENT_ROLE FROM systables WHERE tabid = 1", new WrapperField[] {role_name});
		return role_name.getString();
	}

	public static String getUser() throws SQLException{
		CharField user_name = new CharField();
		DbStatement.executeSelectIntoAndRelease("SELECT USER FROM systables WHERE tabid = 1", new WrapperField[] {user_name});
		return user_name.getString();
	}

	public static short getIzgledDokumenata(SmallintField sifRazStudij) throws SQLException {
		SmallintField izgledDokumenata = new SmallintField();
		
		// The code is inserted with getFormatted, unquoted, unlike the quoted arguments in the
		// other procedure calls.
		String upit = "EXECUTE PROCEDURE getIzgledDokumenata(" + sifRazStudij.getFormatted() + ")";
		DbStatement.executeSelectIntoAndRelease(upit, new WrapperField[] { izgledDokumenata });
		
		return izgledDokumenata.getShortValue();
	}
	
	
	
	/**
	 * Returns true when no SQLException occurs, even if no role was found and nothing changed;
	 * returns false after showing the error in the frame.
	 */
	public static boolean davanjeDozvola(FormFrame frame, GridForm rtOrgJedLista, GridForm cpOsobaUstFunkcija, GridForm userGrupaTempLista, String oznOsoba, String sifOrgJed) {
		try {
			frame.setWaitCursor();
			
			// The outer join keeps the rtOrgJed row when the person has no active function, giving
			// one row with a null sifGrupa; functions count as active when their date range covers
			// tomorrow.
			String upitFetchGrupe = 
				"SELECT DISTINCT sifGrupa, login_name " + 
				"FROM rtOrgJed , OUTER(CPOsobaUstFunkcija, CPFunkcijaUGrupa) " + 
				" WHERE CPOsobaUstFunkcija.oznOsoba = rtOrgJed.oznOsoba " + 
				"AND CPOsobaUstFunkcija.sifOrgJed = rtOrgJed.sifOrgJed " + 
				"AND CPOsobaUstFunkcija.sifFunkcijaUISVU = CPFunkcijaUGrupa.sifFunkcijaUISVU " + 
				"AND rtOrgJed.oznOsoba = " + oznOsoba + " " + 
				"AND rtOrgJed.sifOrgJed = " + sifOrgJed + " " + 
				"AND CPOsobaUstFunkcija.datumOd <= TODAY + 1 " + 
				"AND (CPOsobaUstFunkcija.datumDo is NULL OR CPOsobaUstFunkcija.datumDo >= TODAY + 1)";
			
			DbCursor dbc = new DbCursor();
			IntegerField sifGrupa = new IntegerField();
			CharField login_name = new CharField();
			
			dbc.openAndRelease(upitFetchGrupe, new WrapperField[] {sifGrupa, login_name});
			
			String upitZaRolu = "EXECUTE PROCEDURE getRolaZaGrupe (";
			SmallintField cnt = new SmallintField();
			CharField roleName = new CharField();
			int i=0;
			
			while (dbc.fetchNext()) {
				// Only the first row is tested for a null group; this path ends the loop, so no
				// group codes are appended.
				if (i==0 && sifGrupa.isNull()) {
					String upitZaSamoConnect =
						"SELECT COUNT(*) FROM rtOrgJed " + 
						"WHERE login_name = deflogin_name " + 
						"AND sifOrgJed = " + sifOrgJed + " " + 
						"AND oznOsoba = " + oznOsoba + " " + 
						"AND NOT EXISTS " + 
							"(SELECT 1 " + 
							"FROM CPOsobaUstFunkcija " + 
							"WHERE CPOsobaUstFunkcija.oznOsoba = rtOrgJed.oznOsoba " + 
							"AND CPOsobaUstFunkcija.sifOrgJed = rtOrgJed.sifOrgJed " + 
							"AND CPOsobaUstFunkcija.datumOd <= TODAY + 1 " + 
							"AND (CPOsobaUstFunkcija.datumDo is NULL OR CPOsobaUstFunkcija.datumDo >= TODAY + 1)) " + 
						"AND EXISTS " + 
							"(SELECT 1 " + 
							"FROM CPOsobaUstFunkcija " + 
							"WHERE CPOsobaUstFunkcija.oznOsoba = rtOrgJed.oznOsoba " + 
							"AND CPOsobaUstFunkcija.sifOrgJed <> rtOrgJed.sifOrgJed " + 
							"AND CPOsobaUstFunkcija.datumOd <= TODAY + 1 " + 
							"AND (CPOsobaUstFunkcija.datumDo is NULL OR CPOsobaUstFunkcija.datumDo >= TODAY + 1))";
					
					DbStatement.executeSelectIntoAndRelease(upitZaSamoConnect, new WrapperField[] {cnt});
					// A fresh field holding a set value makes the later isNull check skip the role
					// lookup; otherwise the query becomes the complete no-argument getRolaBezGrupe
					// call.
					if (cnt.getShortValue() > 0) {
						roleName = new CharField();
						roleName.setValue("_role20");
					} else 
						upitZaRolu = "EXECUTE PROCEDURE getRolaBezGrupe ()";
					break;
				}
				// Group codes are appended unquoted and comma-separated, one per fetched row.
				upitZaRolu += sifGrupa.getFormatted();
				if (++i < 16)
					upitZaRolu += ", ";
			}

			// Pads the call to sixteen arguments: with groups 5 and 7, i is 2 after the loop, so
			// fourteen NULLs follow, giving getRolaZaGrupe (5, 7, NULL, ..., NULL).
			if (i>0) {
				while (i < 16) {
					upitZaRolu += "NULL";
					if (++i < 16)
						upitZaRolu += ", ";
				}
				upitZaRolu += ")";
			}
			
			// The procedure is run only when no role was preset by the branch above.
			if (roleName.isNull())
				DbStatement.executeSelectIntoAndRelease(upitZaRolu, new WrapperField[] {roleName});
			
			// Both procedures receive the chosen role and the login_name from the last fetched
			// row; the grids are refetched only after both succeed.
			if (!roleName.isNull()) {
				DbStatement.executeUpdateAndRelease(
					"EXECUTE PROCEDURE srediDozvoleZaKorisnika(" +
						roleName.getQuotedFormatted() + ", " +
						login_name.getQuotedFormatted() + ")");

				DbStatement.executeUpdateAndRelease(
					"EXECUTE PROCEDURE srediPrivSynZaKorisnika(" +
						roleName.getQuotedFormatted() + ", " +
						login_name.getQuotedFormatted() + ")");

				rtOrgJedLista.refetch();
				cpOsobaUstFunkcija.refetch();
				userGrupaTempLista.refetch();
			}
			
			frame.setDefaultCursor();
			return true;
		}
		catch (SQLException e) {
			frame.setMessage(e);
			frame.setDefaultCursor();
			return false;
		}
	}
	
}
