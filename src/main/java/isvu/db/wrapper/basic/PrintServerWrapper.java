package isvu.db.wrapper.basic;

/**
 * Print server (tablica printServer) s racunalom i klijentom. Isti je kao wrapper print servera
 * aplikacije PrintServer, koji uz redak cita i lokalne konfiguracijske datoteke.
 */
public class PrintServerWrapper extends isvu.db.wrapper.printserver.PrintServerWrapper {

	public PrintServerWrapper() {
		super();
	}
}
