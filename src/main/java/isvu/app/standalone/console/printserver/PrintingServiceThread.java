/*
 * Serves one print request on a socket connection. The client sends ten serialized values, and the
 * reply is an Integer status (0 for success, -1 for error) followed by a String message. run()
 * checks the request against printSync and reads the printers allowed for that Studomat. It keeps
 * only those the PrinterController sees locally, in its priority order, builds the certificate
 * through the PotvrdaManager and tries each printer until one succeeds. One database connection is
 * held from the sync check until the end of the request. The shared client counter is raised on
 * entry and lowered in finally, and UpdateComponentController watches it.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.DbPreparedStatement;
import hr.fer.zpm.db.wrapper.WrapperField;
import hr.fer.zpm.dev.DevCompilation;

import isvu.util.potvrda.StudomatPotvrda;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Dretva koja pruža servis ispisa za jedan klijentski zahtjev.
 *
 */
public class PrintingServiceThread extends Thread implements DevCompilation {

  private static Logger logger;
  static {
    logger = Logger.getLogger(PrintingServiceThread.class);
  }

  /**
   * Shared by all instances and used only to number thread names, so the first thread is named
   * PrintServerThread0, the next PrintServerThread1, and so on.
   */
  private static int count = 0;

  /**
   * Klase koje protokol zahtjeva za ispis prenosi.
   */
  private static final String[] PROTOCOL_CLASSES = {
      "java.lang.Long", "java.lang.Integer", "java.lang.Short",
      "java.lang.Number", "java.lang.String"};

  private PrintServer printServer;

  /**
   * Priključnica putem koje se dohvaća i vraća informacija.
   */
  private Socket socket;

  /**
   * Kreira novu dretvu.
   *
   * @param printServer
   * @param socket
   */
  public PrintingServiceThread(PrintServer printServer, Socket socket) {
    super("PrintServerThread" + count);
    this.printServer = printServer;
    this.socket = socket;
    ++count;
  }

  /**
   * Obavlja uslugu.
   */
  public void run() {

    // Raised before the try so that the dec() in the finally block pairs with it on every exit
    // path, including early returns and communication errors.
    printServer.getClientCounter().inc();

    ObjectOutputStream out = null;
    ObjectInputStream in = null;
    // Request data
    String IDStudomat = null;
    Integer sifVU = null;
    String JMBAG = null;
    // Set once fetchConnection is called, so finally releases only a connection that was fetched.
    boolean connectionFetched = false;

    try {

      out = new ObjectOutputStream(socket.getOutputStream());
      in = createProtocolInputStream(socket.getInputStream());

      // Read in protocol data
      Object o = in.readObject();
      // The client must write the values in exactly this order and with these types: Long, String,
      // Integer, Integer, String, Integer, String, Short, String, Integer. A different order
      // breaks the casts that follow.
      Long time = (Long) o;

      o = in.readObject();
      IDStudomat = (String) o;
      o = in.readObject();
      Integer sifPotvrda = (Integer) o;
      o = in.readObject();
      sifVU = (Integer) o;
      o = in.readObject();
      String oznJezik = (String) o;

      o = in.readObject();
      Integer sifSvrhaPotvrde = (Integer) o;
      o = in.readObject();
      JMBAG = (String) o;
      o = in.readObject();
      // akGodina only appears in the debug log; it is not passed to getPotvrda.
      Short akGodina = (Short) o;
      o = in.readObject();
      String paralelniStudij = (String) o;

      o = in.readObject();
      Integer rbrPotvrda = (Integer) o;
      logger.debug(
          "New request time=" + time + " IDStudomat=" + IDStudomat +
          " sifPotvrda=" + sifPotvrda + " sifVU=" + sifVU + " oznJezik=" + oznJezik +
          " sifSvrhaPotvrde=" + sifSvrhaPotvrde + " JMBAG=" + JMBAG + " akGodina=" + akGodina +
          " paralelniStudij=" + paralelniStudij + " rbrPotvrda=" + rbrPotvrda);
      logger.info("New request IDStudomat=" + IDStudomat +
                        " sifVU=" + sifVU + " JMBAG=" + JMBAG );

      // Fetch database connection
      try {
        connectionFetched = true;
        printServer.getConnectionController().fetchConnection();
      }
      catch (CustomException e) {
        logger.error("Fetch connection failed; " + e.getMessage());
        writeError(out, e);
        return;
      }

      // Check if synced
      try {
        // Done before any printer lookup, so a request whose time has no matching printSync row is
        // refused before any certificate is generated.
        checkTime(IDStudomat, time);
      }
      catch (CustomException e) {
        logger.error("Check sync failed; " + e.getMessage());
        writeError(out, e);
        return;
      }

      // Load printer list
      List list;
      try {
        // Throws rather than returning an empty list, so the empty check below only catches
        // printers that are known in the database but not visible on this machine.
        list = getPrinterList(IDStudomat);
      }
      catch (CustomException e) {
        logger.error("Get printer list failed; " + e.getMessage());
        writeError(out, e);
        return;
      }
      logger.debug("Lista potencijalnih printera:");
      for (int i = 0; i < list.size(); i++) {
        logger.debug(":" + list.get(i) + ":");
      }

      // Filter printers and check if list is empty
      List filteredPriorityList = printServer.getPrinterController().getFilteredPriorityPrinterList(list);
      // Empty when none of the Studomat's database printers is among the printers found locally by
      // the PrinterController.
      if (filteredPriorityList.isEmpty()) {
        logger.error("Filtrirana prioritetna lista printera je prazna!");
        writeError(out, "Potvrda se ne može otisnuti.(Detaljni opis pogreške: filtrirana prioritetna lista printera je " +
                   "prazna)\nKontaktirajte administratore sustava.");
        return;
      }
      logger.debug("Filtrirana prioritetna lista printera:");
      for (int i = 0; i < filteredPriorityList.size(); i++) {
        logger.debug( ":" + filteredPriorityList.get(i) + ":");
      }

      // Generate print document
      StudomatPotvrda potvrda = null;
      try {
        // Needs the connection fetched above; on failure the client receives the exception message
        // with status -1.
        potvrda = printServer.getPotvrdaManager().getPotvrda(sifPotvrda, JMBAG, oznJezik, sifVU,
                                                          sifSvrhaPotvrde, rbrPotvrda, paralelniStudij);
      }
      catch (CustomException e) {
        logger.error("gen potvrda failed; e=" + e.getMessage());
        writeError(out, e);
        // connectionController releases connection on exit from run()
        return;
      }

      // Print document
      String lastErrorMessage = "";
      String printer = "";
      boolean done = false;
      // Printers are tried in the order returned by getFilteredPriorityPrinterList. Only a
      // successful print raises that printer's counter, which shapes the order for later requests.
      // A failed printer just records its message, so with printers A and B, if A fails and B
      // prints, the reply names B and A's error is dropped.
      for (int i = 0; i < filteredPriorityList.size(); i++) {
        printer = filteredPriorityList.get(i).toString();
        try {
          printServer.getPrinterController().printDocument(potvrda, printer);
          printServer.getPrinterController().incCounter(printer);
          done = true;
          break;
        }
        catch (CustomException e) {
          lastErrorMessage = e.getMessage();
        }
      }

      if (done) {
        logger.info("Printed on " + printer +
                          " IDStudomat=" + IDStudomat +
                          " sifVU=" + sifVU +
                          " JMBAG=" + JMBAG
                          );
        // printer still holds the name from the iteration that broke out of the loop, so the reply
        // shows the description stored for the printer that actually printed.
        writeSuccess(out, "Potvrda je poslana na " + printServer.getPrinterController().getOpisPrinter(printer));
        return;
      }
      else {
        // Only the message of the last printer tried reaches the client and the log.
        logger.error("print failed; e=" + lastErrorMessage);
        writeError(out, "Pogreška: " + lastErrorMessage +"\n Javite se u studentsku referadu.");
        return;
      }
    }
    catch (ClassNotFoundException e) {
      logger.error("comm error; e=" + e.getMessage());
      return;
    }
    catch (IOException e) {
      // Also receives InvalidClassException from createProtocolInputStream, so a request carrying
      // an unlisted class is only logged and gets no reply.
      logger.error("comm error; e=" + e.getMessage());
      return;
    }
    finally {
      // Release database connection
      if (connectionFetched) {
        // connectionFetched keeps a request that failed while reading its data from releasing a
        // connection it never took.
        printServer.getConnectionController().releaseConnection();
      }
      // Close streams and socket
      try {
        // Output is closed before input and socket, and any exception during closing is ignored so
        // that the counter decrement below always runs.
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
        if (socket != null) {
          socket.close();
        }
      }
      catch (Exception e) {}
      printServer.getClientCounter().dec();
      logger.info("Finished IDStudomat=" + IDStudomat +
                        " sifVU=" + sifVU +
                        " JMBAG=" + JMBAG +
                        " (" + printServer.getClientCounter().getCount() + " thread(s) remained)");
    }
  }

  /**
   * Restricts deserialization to the class names in PROTOCOL_CLASSES and rejects any other class
   * before it is loaded.
   */
  private static ObjectInputStream createProtocolInputStream(InputStream is) throws IOException {
    return new ObjectInputStream(is) {
      protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // java.lang.Number has to be on the list because deserializing a Long, Integer or Short
        // also resolves its superclass descriptor.
        for (int i = 0; i < PROTOCOL_CLASSES.length; i++) {
          if (PROTOCOL_CLASSES[i].equals(desc.getName())) {
            return super.resolveClass(desc);
          }
        }
        throw new InvalidClassException(desc.getName(), "unexpected class in print request");
      }
    };
  }

  private void writeError(ObjectOutputStream out, Exception e) throws IOException {
    writeError(out, e.getMessage());
  }

  /**
   * Error replies start with -1 and success replies with 0, and the client tells them apart by
   * this first object.
   */
  private void writeError(ObjectOutputStream out, String mess) throws IOException {
    out.writeObject(new Integer(-1));
    out.writeObject(mess);
  }

  private void writeSuccess(ObjectOutputStream out, String mess) throws IOException {
    out.writeObject(new Integer(0));
    out.writeObject(mess);
  }
  /**
   * Returns the printer names allowed for the Studomat and throws CustomException if the Studomat
   * has no print server or the result is empty.
   */
  private List getPrinterList(String IDStudomat) throws CustomException {
    DbPreparedStatement prepStmt = null;
    CharField IPAdresaPrintServerF = new CharField();
    CharField nazPrinterF = new CharField();
    String IPAdresaPrintServer = null;
    List list = new ArrayList();
    try {
      // Read IPAdresaPrintServer of the print server assigned to the Studomat
      prepStmt = new DbPreparedStatement();
      prepStmt.prepareStatement("SELECT IPAdresaPrintServer FROM studomat WHERE IDStudomat = ?");
      prepStmt.setValueFromWrapperField(1, CharField.createCharField(IDStudomat));
      if (prepStmt.executeSelectInto(new WrapperField[] {IPAdresaPrintServerF})) {
        IPAdresaPrintServer = (IPAdresaPrintServerF.isNull() ? null : IPAdresaPrintServerF.getString());
      }
      // Covers both a missing studomat row and a row whose IPAdresaPrintServer is NULL.
      if (IPAdresaPrintServer == null) {
        throw new CustomException("Studomat nema pridružen print server!");
      }
      // All printers of the print server if the Studomat has no printers of its own
      // on that server, otherwise only the printers assigned to the Studomat
      prepStmt.prepareStatement("SELECT nazivPrinter FROM printer WHERE " +
                                "(SELECT COUNT(*) FROM printerUzStudomat " +
                                " WHERE IPAdresaPrintServer = ? " +
                                " AND IDStudomat = ? " +
                                ") = 0 AND IPAdresaPrintServer = ? " +
                                "UNION " +
                                "SELECT nazivPrinter FROM printerUzStudomat " +
                                "WHERE IPAdresaPrintServer = ? " +
                                "AND IDStudomat = ?");
      // The five parameters follow the placeholders in order: the server and Studomat for the
      // COUNT subquery, the server for the first SELECT, then the server and Studomat for the
      // second. For example, if server S has printers P1, P2 and P3 and the Studomat has P2
      // assigned on S, the result is P2; with nothing assigned it is P1, P2 and P3.
      prepStmt.setValueFromWrapperField(1, CharField.createCharField(IPAdresaPrintServer));
      prepStmt.setValueFromWrapperField(2, CharField.createCharField(IDStudomat));
      prepStmt.setValueFromWrapperField(3, CharField.createCharField(IPAdresaPrintServer));
      prepStmt.setValueFromWrapperField(4, CharField.createCharField(IPAdresaPrintServer));
      prepStmt.setValueFromWrapperField(5, CharField.createCharField(IDStudomat));
      DbCursor dbc = new DbCursor();
      dbc.open(prepStmt, new WrapperField[] {nazPrinterF});
      while (dbc.fetchNext()) {
        list.add(nazPrinterF.getString());
      }
      if (list.isEmpty()) {
        throw new CustomException("Print server nema pridružen niti jedan printer!");
      }
      return list;
    }
    catch (SQLException ex) {
      // Turns database errors into CustomException so that run() treats them like any other lookup
      // failure.
      throw new CustomException(DbManager.interpret(ex));
    }
    finally {
      try {
        if (prepStmt != null) {
          prepStmt.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
  }

  /**
   * Passes only if printSync holds a row for this Studomat whose time equals the time the client
   * sent. The comparison is done as a string, so a time of 42 is bound as "42".
   */
  private void checkTime(String IDStudomat, long time) throws CustomException {
    DbPreparedStatement prepStmt = null;
    CharField timeF = new CharField();
    try {
      // Check if Studomat has entry in printSync with time attribute equal
      // to argument time
      prepStmt = new DbPreparedStatement();
      prepStmt.prepareStatement("SELECT time FROM printSync " +
                                "WHERE IDStudomat = ? AND time = ?");
      prepStmt.setValueFromWrapperField(1, CharField.createCharField(IDStudomat));
      prepStmt.setValueFromWrapperField(2, CharField.createCharField(Long.toString(time)));
      // Finding any matching row is enough, and the fetched value is not used.
      if (prepStmt.executeSelectInto(new WrapperField[]{timeF})) {
        return;
      }
      else {
        throw new CustomException("Sinhronizacijska pogreška kod ispisa potvrde!");
      }
    }
    catch (SQLException ex) {
      throw new CustomException(DbManager.interpret(ex));
    }
    finally {
      try {
        if (prepStmt != null) {
          prepStmt.close();
        }
      }
      catch (SQLException e) {}
    }
  }
}
