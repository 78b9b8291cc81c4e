import isvu.app.standalone.console.printserver.PrintServer;

/**
 * Naredbena liniija za serverski dio.
 */
public class PrintServerMain {
	
	public static void main(String args[]) {
		
		// Accepted forms are: none, "-checkprinters", "-printservergui", "-f file" and "-f file
		// -checkprinters" in exactly that order. Anything else prints usage.
		switch (args.length) {
			case 0:
				// No arguments
				new PrintServer();
				break;
			case 1:
				if (args[0].equals("-checkprinters")) {
					// Show available printers
					new PrintServer(false);
				} else if (args[0].equals("-printservergui")) {
					// The GUI entry point is given an empty argument array.
					PrintServerGUIMain.main(new String[]{});
				} else {
					usage();
				}
				break;
			case 2:
				if (args[0].equals("-f")) {
					// Read config data from file given as argument
					new PrintServer(args[1], true);
				} else {
					usage();
				}
				break;
			case 3: 
				if (args[0].equals("-f") && args[2].equals("-checkprinters")) {
					// Read config data from file given as argument and show available printers	
					new PrintServer(args[1], false);
				} else {
					usage();
				}
				break;
			default:
				usage();
					break;
		}

	}

	/**
	 * Zaustavlja aplikaciju
	 */
	public static void stopApplication() {
		// A normal stop exits with status 0.
		System.exit(0);
	}

	/**
	 * metoda koja se poziva u slučaju da su parametri za pokretanje aplikacije
	 * neispravni
	 */
	private static void usage() {
		System.out.println("\nPrintServer");
		System.out.println(
			"Usage: java PrintServerMain [-f configFileName] [-checkprinters]");
		System.out.println("\nArguments:");
		System.out.println(
			"       -f configFileName - name of configuration file ");
		System.out.println(
			"                           if omitted, default filename (\"printserver.config\")"
				+ "will be used");
		System.out.println(
			"       -checkprinters - displays list of atached printers");
		// Invalid arguments end the process with -1, so callers see a failure.
		System.exit(-1);
	}
}
