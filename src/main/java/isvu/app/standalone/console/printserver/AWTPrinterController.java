/*
 * Prints a StudomatPotvrda on a named local printer by rendering its XSL-FO document with FOP's
 * AWT renderer and handing that renderer to a Java Print Service job as a Printable. The
 * constructor finds every print service that accepts the Printable flavor under the shared
 * attribute set, adds each name to printerList and keeps the service in serviceMap under that
 * name. printDocument resolves the printer through that map, so only printers found at
 * construction can be used. Test printing is not offered.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.xml.fop.FOPServices;

import isvu.util.MultiLangXMLException;
import isvu.util.potvrda.StudomatPotvrda;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class AWTPrinterController extends PrinterController {

	private static Logger logger = Logger.getLogger(AWTPrinterController.class);

  /**
   * Empty attribute set shared by the service lookup and every print job, so no copies, media or
   * other request attributes are ever set.
   */
  protected PrintRequestAttributeSet aset;
  protected DocFlavor flavor;
  /**
   * Keys are the same strings added to printerList, so a name taken from that list resolves here;
   * if two services report the same name, the later one replaces the earlier.
   */
  protected Map serviceMap;

    public AWTPrinterController(PrintServer printServer) throws CustomException {
        super(printServer);

        aset = new HashPrintRequestAttributeSet();
        flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

        // An empty result does not fail construction; it only leaves both collections empty and
        // produces the warning below.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, aset);
        serviceMap = new HashMap();

        logger.info("Attached system printers:");
        for (int i = 0; i < services.length; i++) {
            logger.info("  " + services[i].getName());
            printerList.add(services[i].getName());
            serviceMap.put(services[i].getName(), services[i]);
        }
        
        if (printerList.isEmpty()) {
        	logger.warn("PrintServer ne vidi niti jedan lokalni printer!");
        }
    }

    public void printDocument(StudomatPotvrda potvrda, String localPrinter) throws CustomException {
        // A name not seen by the constructor is rejected here, before any document is built.
        PrintService service = (PrintService) serviceMap.get(localPrinter);
        if (service == null) {
            throw new CustomException("Service '" + localPrinter + " doesn't exist!");
        }

        try {
            Document doc = potvrda.createFoXml();

            // After driver.render the renderer holds the laid-out pages and is itself the print
            // data given to SimpleDoc, which the PRINTABLE flavor requires to be a Printable;
            // rendering must therefore finish before the job is created.
            AWTRenderer renderer = new AWTRenderer(null);
            Driver driver = new Driver();
            driver.setLogger(FOPServices.getDefaultLogger());
            driver.setRenderer(renderer);
        
        	driver.render(doc);

            Doc myDoc = new SimpleDoc(renderer, flavor, null);
            DocPrintJob job = service.createPrintJob();
            job.print(myDoc, aset);

        } catch (CustomException e) {
            // Only the chained exception's message is passed on; the caught exception's own
            // message is dropped.
            throw new CustomException(e.getNextException().getMessage());
        } catch (SQLException e) {
            throw new CustomException(DbManager.interpret(e));
        } catch (MultiLangXMLException e) {
            throw new CustomException(e.getMessage());
        } catch (FOPException fe) {
            // FOP failures keep the original exception chained, while the other branches pass on
            // only a message.
            CustomException ce = new CustomException("PrinterController[printDocument] error");
            ce.setNextException(fe);
            throw ce;
        } catch (PrintException e) {
            throw new CustomException("Pogreška tijekom printanja: " + e.getMessage());
        }
    }
    
	/**
	 * Returns false, matching printTest, which always throws.
	 */
	public boolean supportsTestPrinting() {
		return false;
	}

	public void printTest(String localPrinter) throws CustomException {
		throw new CustomException("AWTPrinterController: nije implementirano testno printanje");
	}

}
