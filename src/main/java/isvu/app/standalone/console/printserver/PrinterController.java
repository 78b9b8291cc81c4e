package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.common.Sorter;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.DbPreparedStatement;
import hr.fer.zpm.db.wrapper.WrapperField;

import isvu.util.potvrda.StudomatPotvrda;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Baza apstrakcije preko koje aplikacijna logika pristupa
 * tiskarskoj komponenti sutsava.
 *
 */
public abstract class PrinterController {
  private static Logger logger;
  static {
    logger = Logger.getLogger(PrinterController.class);
  }

  /**
   * Mapa koja čuva broj izvršenih printova za pojedini printer.
   */
  protected Map counterMap;

  /**
   * Globalna lista printera koje Java vidi na raspoloživom
   * računalu.
   */
  protected List printerList;

  /**
   * Lista printera koji su svrstani u bazi pod trenutni
   * print server.
   */
  protected List assignedPrinterList;

  /**
   * Mapa koja čuva opis printera koji se koristi za identifikaciju
   * pri odabiru printera
   */
  protected Map opisMap;

  /**
   * Referenca na server na kojem se nalazi ova tiskarska komponenta.
   */
  protected PrintServer printServer;

  /**
   * Loads the printers the database assigns to this server, with their descriptions. A missing
   * server row or an empty printer list is only logged, so construction still succeeds with empty
   * lists. The connection is released in every case.
   */
  public PrinterController(PrintServer printServer)
      throws CustomException {
    this.printServer = printServer;
    counterMap = new HashMap();
    printerList = new ArrayList();
    assignedPrinterList = new ArrayList();
    opisMap = new HashMap();

    DbPreparedStatement prepStmt = null;

    // Server should be registered in database and have at least one
    // printer assigned
    String idPrintServer = PropertyManager.getProperty(printServer.
        getConfProperties(), "id");
    try {
      // Fetch db connection
      printServer.getConnectionController().fetchConnection();

      prepStmt = new DbPreparedStatement();

      // select IPAdresaPrintServer for printServer uz dani IDPrintServer
      prepStmt.prepareStatement(
          "SELECT IPAdresaPrintServer FROM printServer WHERE IDPrintServer = ?");
      prepStmt.setValueFromWrapperField(1, CharField.createCharField(
          idPrintServer));
      CharField IPAdresaF = new CharField();
      // When no row matches, IPAdresaF keeps its freshly created value and the printer query below
      // still runs with it.
      if (! prepStmt.executeSelectInto(new WrapperField[] {IPAdresaF})) {
        logger.warn("PrintServer s ID-jem " + idPrintServer +
                         " ne postoji u bazi!");
      }

      // Sada dohvatimo i printere
      prepStmt.prepareStatement(
          "SELECT nazivPrinter, opis FROM printer WHERE IPAdresaPrintServer = ? ORDER BY 1");
      prepStmt.setValueFromWrapperField(1, IPAdresaF);
      DbCursor dbc = new DbCursor();
      CharField nazPrinterF = new CharField();
      CharField opisPrinterF = new CharField();
      dbc.open(prepStmt, new WrapperField[] {nazPrinterF, opisPrinterF});
      logger.info("Printers assigned in database:");
      // ORDER BY 1 keeps assignedPrinterList in printer-name order. opisMap is keyed by the same
      // name.
      while(dbc.fetchNext()) {
        String printerName = nazPrinterF.getString();
        logger.info("  " + printerName);
        assignedPrinterList.add(printerName);
        opisMap.put(printerName, opisPrinterF.getString());
      }
      if (assignedPrinterList.isEmpty()) {
        logger.warn(
            "PrintServer nema u bazi pridružen niti jedan printer!");
      }
    }
    catch (SQLException e) {
      throw new CustomException(DbManager.interpret(e));
    }
    catch (CustomException e) {
      throw e;
    }
    finally {
      // Closing the statement must not prevent the connection release below, so its SQLException
      // is swallowed.
      try {
        if (prepStmt != null) {
          prepStmt.close();
        }
      }
      catch (SQLException e) {}
      printServer.getConnectionController().releaseConnection();
    }
  }

  public List getPrinterList() {
    return printerList;
  }

  public List getAssignedPrinterList() {
    return assignedPrinterList;
  }

  public List getDisplayPrinterList() {
    List displayList = new ArrayList();
    for(int i = 0; i < printerList.size(); i++) {
      String name = printerList.get(i).toString();
      String opis = "";
      displayList.add(new PrinterDesc(name, opis));
    }
    return displayList;
  }

  public List getDisplayAssignedPrinterList() {
    List displayList = new ArrayList();
    for(int i = 0; i < assignedPrinterList.size(); i++) {
      String name = assignedPrinterList.get(i).toString();
      String opis = getOpisPrinter(name);
      displayList.add(new PrinterDesc(name, opis));
    }
    return displayList;
  }
  /**
   * Only printers loaded in the constructor have an entry in opisMap. For any other name, get
   * returns null.
   */
  public String getOpisPrinter(String printer) {
    Object opis = opisMap.get(printer);
    return (opis == null) ? null : opis.toString();
  }

  /**
   * Dohvaća listu printera poredanu prema broju izvršenih printova.
   * Lista je filtrirana tako da sadrži samo printere definirane
   * u listi <code>printersFromDatabase</code>.
   *
   * @param printersFromDatabase lista printera dohvaćena iz baze
   * @return  lista naziva printera poredana prema broju izvršenih printova
   */
  public List getFilteredPriorityPrinterList(List printersFromDatabase) {
    // Works on a copy so that removals do not touch the shared printerList. The survivors keep
    // printerList order until they are sorted by count.
    List availablePrinterList = new ArrayList(printerList);

    // Filter out printers NOT in database i.e. printerList INTERSECT printersFromDatabase
    Iterator availableIterator = availablePrinterList.iterator();
    while(availableIterator.hasNext()) {
      String localPrinter = availableIterator.next().toString();
      boolean exists = false;
      for(Iterator databaseIterator = printersFromDatabase.iterator(); databaseIterator.hasNext(); ) {
        String printerFromDB = (String)databaseIterator.next();
        if( localPrinter.equals(printerFromDB) ) {
          exists = true;
          break;
        }
      }
      if(!exists) {
        availableIterator.remove();
      }
    }
    if( availablePrinterList.isEmpty() ) {
      return availablePrinterList;
    }
    // count[i] belongs to the name at index i of availablePrinterList, and so of servArray. The
    // two arrays must stay aligned when they are handed to Sorter.sort.
    int[] count = new int[availablePrinterList.size()];
    // Reads under the same lock that incCounter uses. A printer never printed on has no entry and
    // counts as 0; for example, A=3 with B absent gives count {3, 0}.
    synchronized (counterMap) {
      for (int i = 0; i < availablePrinterList.size(); i++) {
        String localPrinter = availablePrinterList.get(i).toString();
        Integer cnt = (Integer) counterMap.get(localPrinter);
        count[i] = (cnt == null) ? 0 : cnt.intValue();
      }
    }
    Object[] servArray = availablePrinterList.toArray();
    Sorter.sort(count, servArray);

    // Arrays.asList returns a fixed-size view over servArray, so callers cannot add or remove
    // elements.
    return Arrays.asList(servArray);
  }

  /**
   * Povećava broj izvršenih printova za navedeni printer.
   *
   * @param localPrinter printer za koji se povećava brojač
   */
  public void incCounter(String localPrinter) {
    // Guarded by counterMap itself, matching the reads in getFilteredPriorityPrinterList. The
    // first increment for a printer stores 1.
    synchronized(counterMap) {
      Integer current = (Integer)counterMap.get(localPrinter);
      if(current == null) {
        counterMap.put(localPrinter, new Integer(1));
      }
      else {
        counterMap.put(localPrinter, new Integer(current.intValue()+1));
      }
    }
  }

  /**
   * Ispisuje potvrdu [potvrda] na tiskarsku komponentu [printerName].
   *
   * @param potvrda dokument za ispis
   * @param printerName tiskarska komponenta na koju se ispisuje dokument
   * @throws CustomException u slučaju neuspjeha
   */
  public abstract void printDocument(final StudomatPotvrda potvrda,
                                     String printerName) throws CustomException;

  public abstract boolean supportsTestPrinting();

  public abstract void printTest(String printerName) throws CustomException;
}
