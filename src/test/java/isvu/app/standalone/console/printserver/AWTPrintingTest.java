/*
 * Starts PrintServerMain as its own process with AWT printing and a free control port. It sends
 * one Studomat request to the port passed to createDatabase, expects status 0, and expects a
 * non-empty Java_Printing PDF; finally destroys and awaits the process so it never outlives the
 * test.
 */
package isvu.app.standalone.console.printserver;

import static isvu.IsvuTestSetup.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** PrintServerMain in AWT mode: FOP renders the certificate to the printer through javax.print. */
public class AWTPrintingTest {

	@Test
	public void printsTheCertificateThroughJavaPrinting() throws Exception {
		int printPort = freePort();
		createDatabase(printPort);
		Map settings = new HashMap();
		settings.put("printserver.config:printing.method", "AWT");
		settings.put("printserver.config:control.port", "" + freePort());
		File app = appDir(settings);
		File log = new File(app, "out.log");
		Process server = PrintServerTest.start(app, log);
		try {
			waitFor(log, "Main thread listening to port " + printPort, 30000);
			long since = System.currentTimeMillis();
			Object[] reply = PrintServerTest.request(printPort, 1234, "STUDOMAT1", "hr");
			// reply[1], the server's message, becomes the failure text, so a refused request shows
			// its reason.
			assertEquals(reply[1].toString(), Integer.valueOf(0), reply[0]);
			assertTrue(waitForPdf(since, "Java_Printing").length() > 0);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
