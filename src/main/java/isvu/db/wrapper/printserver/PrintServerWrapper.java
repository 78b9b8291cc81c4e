/*
 * Row wrapper for a print server row that adds two extra character fields, acrobatPath and
 * controlPort, filled from local configuration instead of the table. Its constructor loads
 * printserver.config and pdf_print.config into two Properties objects, writing a default file when
 * one is missing. Depending on the expand constraint, it can link parent wrappers for CPRacunalo
 * and orgJed. Insert, update and mod recording are passed on to the CPRacunalo parent, so the
 * computer row is written before the print server row.
 */
package isvu.db.wrapper.printserver;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;
import hr.fer.zpm.db.wrapper.SmallintField;

import isvu.db.table.basic.PrintServerTable;
import isvu.db.wrapper.admin.CPRacunaloWrapper;
import isvu.db.wrapper.basic.OrgJedWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PrintServerWrapper extends RowWrapper {

	
	public CharField IPAdresaPrintServer;	
	public CharField IDprintserver;
	public IntegerField sifVU;
	public SmallintField port;	
	
	public CPRacunaloWrapper cPRacunalo;
	public OrgJedWrapper orgJed;
	public CharField acrobatPath;
	public CharField controlPort;
	
	/**
	 * Instance initializers run before the constructor body, so this directory is set before
	 * loadProperties may call writeFileDefault.
	 */
	String currentDir = System.getProperty("user.dir");
	public Properties pdfProperties;
	public Properties psProperties;
	
	
	public static final String CONTROL_PORT = "control.port";
	public static final String ID_PRINT_SERVER = "id";
	public static final String ACROBAT_PATH = "acrobat.path";

    private static Logger logger = Logger.getLogger(PrintServerWrapper.class);
    private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");

	/**
	 * The extra fields must be added and both config files loaded before parent wrappers and the
	 * QBE manager are set up; the order here is the one the other constructors reuse through
	 * this(...).
	 */
	public PrintServerWrapper(
		String name,
		RowWrapper childWrapper,
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		super(name);
		setDatabaseToolkitAndConnection(toolkit, connection);
		setChildWrapper(childWrapper);

		setTable(new PrintServerTable());

		acrobatPath = new CharField(this, "acrobatPath", "", "", 70, 0, true, false);
		addWrapperField(acrobatPath);

		controlPort = new CharField(this, "controlPort", "", "", 5, 0, true, false);
		addWrapperField(controlPort);
		
		// psProperties and pdfProperties are created only inside loadProperties, so these two
		// calls must run before anything reads getPSProperties or getPdfProperties.
		loadProperties("printserver.config");
		loadProperties("pdf_print.config");

        if (continueExpand("CPRacunalo", constraint)) {
		    cPRacunalo = new CPRacunaloWrapper("CPRacunalo", this, toolkit, connection, constraint);
		    addParentWrapper(cPRacunalo,"fkPrintServerCPRacunalo");
        }

        if (continueExpand("orgJed", constraint)) {
		    orgJed = new OrgJedWrapper("orgJed", this, toolkit, connection, constraint);
		    addParentWrapper(orgJed,"fkPrintServerOrgJed");
        }

		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}

	public PrintServerWrapper(String name) {
		this(name, null, null, null, null);
	}

	public PrintServerWrapper(RowWrapperExpandConstraint constraint) {
		this("printServer", null, null, null, constraint);
	}

	public PrintServerWrapper() {
		this("printServer", null, null, null, null);
	}

	public PrintServerWrapper(
		DatabaseToolkit toolkit,
		Connection connection) {
		this("printServer", null, toolkit, connection, null);
	}

	public PrintServerWrapper(
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		this("printServer", null, toolkit, connection, constraint);
	}
	
	/**
	 * The computer row gets this row's key values and is updated if it already exists, otherwise
	 * inserted, before the print server row itself is inserted. This and the two overrides below
	 * need cPRacunalo to exist, which holds only when the constraint allowed expanding CPRacunalo.
	 */
	@Override
	public void insert() throws SQLException {
		cPRacunalo.setPrimKeyWithoutClear(getPrimKeyValues());
		if (cPRacunalo.alreadyExists()) {
			cPRacunalo.update();
		} else {
			cPRacunalo.insert();
		}
		super.insert();
	}
	
	@Override
	public int update() throws SQLException {
		cPRacunalo.update();
		return super.update();
	}

	@Override
	public void setModRecording(boolean modRecording) {
		super.setModRecording(modRecording);
		cPRacunalo.setModRecording(modRecording);
	}	

	/**
	 * Fills controlPort and acrobatPath only when the id in printserver.config equals this row's
	 * IDprintserver; an empty property value leaves the field as it was.
	 */
	public void fillUnboundWrapperFields() {

		String id = PropertyManager.getProperty(getPSProperties(),ID_PRINT_SERVER);
		if (id.equals(IDprintserver.getString())) {
			String kontrolniPort = PropertyManager.getProperty(getPSProperties(),CONTROL_PORT);
			if (!kontrolniPort.equals("")) {
				controlPort.setValue(kontrolniPort);
			} 
			String acrPath = PropertyManager.getProperty(getPdfProperties(),ACROBAT_PATH);
			if(!acrPath.equals("")) {
				acrobatPath.setValue(acrPath);
			}
		}
		
	}
	/**
	 * Only the two known file names are handled; any other name just logs. On an IOException other
	 * than a missing file, the error is logged and the fresh, unloaded Properties object remains
	 * in place.
	 */
	public void loadProperties(String configFilename) {
		logger.info("Loading properties...");
		if(configFilename.equals("printserver.config")){
			psProperties = new Properties();
			try {
				AppPropertyManager.loadProperties(configFilename, psProperties, false);
			} catch (FileNotFoundException e) {
				logger.info("Kreiram defaultni printserver.config file...");
				writeFileDefault("printserver.config");
			} catch (IOException e) {
				unhLogger.fatal("Loading properties failed; e=" + e);
			}
		}
		if (configFilename.equals("pdf_print.config")) {
			pdfProperties = new Properties();
			try {
				AppPropertyManager.loadProperties(configFilename, pdfProperties, false);
			} catch (FileNotFoundException e) {
				logger.info("Kreiram defaultni pdf_print.config file...");
				writeFileDefault("pdf_print.config");
			} catch (IOException e) {
				unhLogger.fatal("Loading properties failed; e=" + e);
			}
		}

	}

	
	   
	public Properties getPdfProperties() {
		return pdfProperties;
	}

	public Properties getPSProperties() {
		return psProperties;
	}
	
	
	/**
	 * The file is written to the working directory. Its id, control.port and acrobat.path values
	 * come from the properties object just created in loadProperties, while the other entries are
	 * fixed defaults. A write failure is only logged.
	 */
	public void writeFileDefault(String configFileName) {
		
		StringBuffer report = new StringBuffer();

		File config_path = new File(	currentDir+ System.getProperty("file.separator") + configFileName);
		File datoteka = config_path;
	
		
		if(configFileName.equals("printserver.config")){
			String idPrintServera = PropertyManager.getProperty(getPSProperties(),ID_PRINT_SERVER);
			String kontrolniPort = PropertyManager.getProperty(getPSProperties(),CONTROL_PORT);
	
			report.append("# konfiguracijska datoteka za PrintServer \n");
			report.append("\n");
			report.append("#ID Printservera u ISVU sustavu \n");
			report.append("id="+idPrintServera+"\n");
			report.append("\n");
			report.append("# metoda pomocu koje se printa (zasad AWT ili PDF) \nprinting.method=PDF\n");
			report.append("\n");
			report.append("# port na kojem ce PrintServer slusati se cita iz baze \n");
			report.append("\n");
			report.append("# port preko kojeg ce se upravljati PrintServer-om \ncontrol.port="+kontrolniPort+"\n");
			report.append("\n");
			report.append("# nakon koliko sekundi ce se otpustati konekcija na bazu (default je 10 minuta) \nconnection.timeout=60 \n");
			report.append("\n");
			report.append("# sat, minuta i sekunda kad se pokrece redovito (svakonocno) dovlacenje nove verzije \nwakeup.hour=2\nwakeup.minute=0\nwakeup.second=0\n");
			report.append("\n");
			report.append("# sat, minuta i sekunda kad se pokrece redovito (svakonocno) brisanje isprintanih dokumenata \ndelete.hour=1\ndelete.minute=0\ndelete.second=0\n");
			report.append("\n");
		}

		if (configFileName.equals("pdf_print.config")) {
			// dohvacamo iz konfiguracijske datoteke
			String acrobatPath = PropertyManager.getProperty(getPdfProperties(),ACROBAT_PATH);
			report.append("# primjer apsolutnog patha do Adobe Acrobata \n");
			report.append("acrobat.path=" + acrobatPath + "\n");
		    report.append("\n");
		}
		
		try {
			FileWriter out = new FileWriter(datoteka);
			out.write(report.toString());
			out.close();
		} catch (IOException e) {
			unhLogger.fatal("Pisanje u file nije uspjelo; e=" + e);
		}
	
	}
		
}
