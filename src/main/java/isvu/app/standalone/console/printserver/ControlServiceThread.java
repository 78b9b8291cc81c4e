/*
 * Serves one control connection on its own thread. It first sends the version, the printing
 * method, whether test printing is supported and four printer lists. It then answers every printer
 * name the client sends with a test print and a status string. The exchange runs until the client
 * closes the connection or a stream error occurs, and the socket is closed on every exit.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.CustomException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Dretva koja posluzuje jedan upravljacki zahtjev (CheckFrame): salje verziju, metodu printanja,
 * podrzava li se testni ispis i liste printera, a zatim za svaki primljeni naziv printera obavi
 * testni ispis i vrati poruku o ishodu.
 */
public class ControlServiceThread extends Thread {

	public static final String VERSION = "1.0";

	private static Logger logger = Logger.getLogger(ControlServiceThread.class);

	private PrintServer printServer;
	private Socket socket;

	public ControlServiceThread(PrintServer printServer, Socket socket) {
		super("ControlServiceThread");
		this.printServer = printServer;
		this.socket = socket;
	}

	public void run() {
		PrinterController pc = printServer.getPrinterController();
		try {
			// Kao i kod CheckFrame-a, izlazni tok se kreira prvi.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			// The ObjectInputStream constructor blocks until it reads the peer's stream header,
			// which is why the output stream, whose constructor writes one, must already exist.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Any class descriptor other than String's is rejected before loading, so a
					// non-string object ends the connection through the IOException handler.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "neocekivana klasa");
					}
					return super.resolveClass(desc);
				}
			};
			out.writeObject(VERSION);
			out.writeObject(printServer.getPrintingMethod());
			out.writeObject(Boolean.valueOf(pc.supportsTestPrinting()));
			// Wrapping in ArrayList means the client always receives that class, whatever List the
			// controller returns.
			out.writeObject(new ArrayList(pc.getAssignedPrinterList()));
			out.writeObject(new ArrayList(pc.getPrinterList()));
			out.writeObject(new ArrayList(pc.getDisplayAssignedPrinterList()));
			out.writeObject(new ArrayList(pc.getDisplayPrinterList()));
			out.flush();
			// Only an exception leaves this loop.
			for (;;) {
				String printer = (String) in.readObject();
				String poruka;
				// A failed test print becomes a reply message, so the connection stays open for
				// the next name.
				try {
					pc.printTest(printer);
					poruka = "Testni ispis je poslan na printer " + printer;
				} catch (CustomException e) {
					poruka = "Testni ispis nije uspio: " + e.getMessage();
				}
				out.writeObject(poruka);
				out.flush();
			}
		} catch (EOFException e) {
			// klijent je zatvorio vezu
		} catch (IOException e) {
			logger.error("control comm error; e=" + e);
		} catch (ClassNotFoundException e) {
			logger.error("control comm error; e=" + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
