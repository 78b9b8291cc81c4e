package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.util.DbManager;

import isvu.util.potvrda.StudomatPotvrda;

import java.sql.SQLException;

/**
 * Samo pomocna klasa za kreiranje instance od StudomatPotvrda na printServeru.
 */
public class PotvrdaManager {
	

	/**
	 * Vraca instancu StudomatPotvrda.
	 * Za parametre vidjeti konstruktor klase StudomatPotvrda.
	 *
	 * @return instance od StudomatPotvrda
	 */
	public StudomatPotvrda getPotvrda(
			Integer sifPotvrda,
			String JMBAG,
			String oznJezik,
			Integer sifVU,
			Integer sifSvrhaPotvrde,
			Integer rbrPotvrda,
			String paralelniStudij
	) throws CustomException {
		StudomatPotvrda p = null;
		try {
			// The last two constructor arguments are always "N" and "" for certificates created on
			// the print server.
			p = new StudomatPotvrda(sifPotvrda, JMBAG, oznJezik, sifVU, sifSvrhaPotvrde, rbrPotvrda, paralelniStudij, "N", "");
		} catch(CustomException e) {
			// Only the chained exception's message is kept.
			throw new CustomException(e.getNextException().getMessage());
		} catch (SQLException e) {
			throw new CustomException(DbManager.interpret(e));
		}
		return p;
	}
	
}
