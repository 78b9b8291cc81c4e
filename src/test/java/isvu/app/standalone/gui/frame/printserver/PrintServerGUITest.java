/*
 * Runs PrintServerGUIMain inside the test JVM and drives its Swing windows as a user would.
 * startGUI points user.dir at the prepared folder, logs in, picks the institution and waits for
 * the menu. The steps share the main frame, the config files and the database, and each step
 * relies on the state the earlier ones leave. For example, d_ expects the port 9199 that c_ saved,
 * and f_ numbers its printer after the PDF printer c_ wrote as printer.0. Component changes go
 * through edt (invokeAndWait). Clicks that open modal dialogs go through click (invokeLater), and
 * the test thread polls for the resulting windows.
 */
package isvu.app.standalone.gui.frame.printserver;

import static isvu.IsvuTestSetup.*;
import static org.junit.Assert.*;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.form.Form;
import hr.fer.zpm.app.standalone.gui.form.GridForm;
import hr.fer.zpm.app.standalone.gui.frame.ApplicationFrame;
import hr.fer.zpm.app.standalone.gui.frame.ClassicFormFrame;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;

import isvu.app.standalone.gui.util.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * PrintServerGUIMain under Xvfb against isvu_test, in the folder of a print server whose
 * printserver.config names it (PS0000001). The steps run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrintServerGUITest {

	static File app;
	/**
	 * user.dir is changed for the whole JVM in startGUI and put back in stopGUI.
	 */
	static String userDir;
	static ApplicationFrame main;
	/**
	 * This machine's address; the server row and a new printer row are expected to carry it.
	 */
	static String ip;

	@BeforeClass
	public static void startGUI() throws Exception {
		// Only the database is needed; no print server process is started here.
		createDatabase(freePort());
		ip = ip();
		Map settings = new HashMap();
		// The id the GUI finds its server by; b_ expects PS0000001 on the form.
		settings.put("printserver.config:id", "PS0000001");
		settings.put("log4j.properties:log4j.appender.file.File", new File(System.getProperty("java.io.tmpdir"), "isvu-gui.log").getPath());
		app = appDir(settings);
		userDir = System.getProperty("user.dir");
		// Set before main runs, so code that reads user.dir during startup sees the app folder.
		System.setProperty("user.dir", app.getPath());
		// PrintServerGUIMain is in the unnamed package, so it is called by name.
		Class.forName("PrintServerGUIMain").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		JDialog login = waitForDialog("Prijava (AAI)");
		// The password stara is the one j_ later replaces with nova.
		type((JTextField) find(login, JTextField.class).get(0), GUI_USER);
		type((JPasswordField) find(login, JPasswordField.class).get(0), "stara");
		click(button(login, "Prijava"));
		JDialog ustanova = waitForDialog("Temeljna ustanova");
		choose(ustanova, "Fakultet elektrotehnike i računarstva");
		main = (ApplicationFrame) GUIApplicationContext.getDefaultFrame();
		// The first menu being enabled is taken as the GUI being ready; after 100 polls of 100 ms
		// (10 s) setup goes on regardless.
		for (int i = 0; i < 100 && !main.getJMenuBar().getMenu(0).isEnabled(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopGUI() {
		main.dispose();
		System.setProperty("user.dir", userDir);
	}

	// --- helpers: every change of a component runs on the event thread

	static void edt(Runnable r) throws Exception {
		// Blocks until r has run on the event thread; it must not be called from the event thread
		// itself, where invokeAndWait throws an Error.
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks later, for a click that opens a modal dialog. */
	static void click(final AbstractButton b) {
		// Returns at once, so the caller must poll for what the click shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static void type(final JTextComponent field, final String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	static void set(Form form, String field, String text) throws Exception {
		// Only for form fields whose component is a text component; others fail with
		// ClassCastException.
		type((JTextComponent) form.getFormField(field).getComponent(), text);
	}

	static String get(Form form, String field) {
		// Relies on the form field's toString giving its value, as the asserts compare it with
		// plain strings.
		return form.getFormField(field).toString();
	}

	static void choose(JDialog dialog, final String ustanova) throws Exception {
		final JTree tree = (JTree) find(dialog, JTree.class).get(0);
		edt(new Runnable() {
			public void run() {
				// Selects every row whose text equals the name, so with duplicates the last wins;
				// with none, Odaberi is clicked with nothing selected.
				for (int i = 0; i < tree.getRowCount(); i++) {
					if (tree.getPathForRow(i).getLastPathComponent().toString().equals(ustanova)) {
						tree.setSelectionRow(i);
					}
				}
			}
		});
		click(button(dialog, "Odaberi"));
		waitUntilClosed(dialog);
	}

	static void waitUntilClosed(JDialog dialog) throws Exception {
		// Polls up to 100 times at 100 ms and returns silently if the dialog still shows.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	/** Runs an action on a form of its frame and waits for it. */
	static void action(final ClassicFormFrame frame, final Form form, final String action) throws Exception {
		edt(new Runnable() {
			public void run() {
				// The active form is set first, then the button whose component name is the action
				// string, for example Form.SAVE, is clicked; get() throws NoSuchElementException
				// if there is none. Since this waits on invokeAndWait, it must not be used for
				// actions that open a modal dialog.
				frame.setActiveForm(form);
				((AbstractButton) find(frame.getContentPane(), AbstractButton.class).stream()
						.filter(b -> action.equals(((AbstractButton) b).getName())).findFirst().get()).doClick();
			}
		});
	}

	/** Runs an action that ends in a message box, and gives the message. */
	static String actionWithMessage(ClassicFormFrame frame, Form form, String action, String title) throws Exception {
		// Unlike action, the lookup runs on the test thread and the click is queued, since the
		// action ends in a modal message box that closeMessage then polls for.
		frame.setActiveForm(form);
		AbstractButton b = (AbstractButton) find(frame.getContentPane(), AbstractButton.class).stream()
				.filter(x -> action.equals(((AbstractButton) x).getName())).findFirst().get();
		click(b);
		return closeMessage(title);
	}

	/** Closes the message box with this title and gives its message. */
	static String closeMessage(String title) throws Exception {
		// Searches all windows for a showing JDialog with this title for up to 10 s (100 × 100
		// ms), then fails with an AssertionError.
		for (int i = 0; i < 100; i++) {
			java.awt.Window[] windows = java.awt.Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (windows[j] instanceof JDialog && windows[j].isShowing() && title.equals(((JDialog) windows[j]).getTitle())) {
					// Looked up once: the dialog may lose its pane once it is disposed.
					List panes = find((JDialog) windows[j], JOptionPane.class);
					if (!panes.isEmpty()) {
						// Disposing the modal box also lets the queued click on the event thread
						// return.
						windows[j].dispose();
						return ((JOptionPane) panes.get(0)).getMessage().toString();
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message " + title);
	}

	static JInternalFrame open(String menuItem, String name) throws Exception {
		click(main.getMenuItem(menuItem));
		// Returns the first internal frame with this component name, which may be one already open
		// from an earlier step; it gives up after 10 s.
		for (int i = 0; i < 100; i++) {
			List frames = find(main.getContentPane(), JInternalFrame.class);
			for (int j = 0; j < frames.size(); j++) {
				if (name.equals(((JInternalFrame) frames.get(j)).getName())) {
					return (JInternalFrame) frames.get(j);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + name);
	}

	static Properties config(String name) throws Exception {
		Properties p = new Properties();
		// Read from disk on each call, so each check sees what the GUI last saved.
		FileInputStream in = new FileInputStream(new File(app, name));
		p.load(in);
		in.close();
		return p;
	}

	static String one(String select) throws Exception {
		Connection c = connect(DB);
		ResultSet rs = c.createStatement().executeQuery(select);
		// First column of the first row, or null with no row or SQL NULL; trimming strips padding,
		// so a padded port still compares equal to 9199.
		String value = rs.next() ? rs.getString(1) : null;
		c.close();
		return value == null ? null : value.trim();
	}

	static PrintServerFrame printServerFrame() throws Exception {
		return (PrintServerFrame) open("Printer server", "printerServer");
	}

	// --- the steps

	@Test
	public void a_theUserLogsInAndChoosesTheInstitution() throws Exception {
		// The label named status shows university and institution chosen in startGUI.
		assertEquals("Sveučilište u Zagrebu - Fakultet elektrotehnike i računarstva", ((JLabel) find(main.getContentPane(), JLabel.class)
				.stream().filter(l -> "status".equals(((JLabel) l).getName())).findFirst().get()).getText());
		assertEquals(GUI_USER, Globals.rtOrgJed.login_name.getString());
	}

	@Test
	public void b_theServerAndItsPrintersAreListed() throws Exception {
		PrintServerFrame f = printServerFrame();
		action(f, f.printServerForm, Form.QUERY);
		action(f, f.printServerForm, Form.QUERY);
		assertEquals(ip, get(f.printServerForm, "F.IPAdresaPrintServer"));
		assertEquals("PS0000001", get(f.printServerForm, "F.IDprintserver"));
		// Where the window is narrower than the form, its fields keep their width (the content scrolls).
		List fields = find(f.printServerForm, JTextField.class);
		for (int i = 0; i < fields.size(); i++) {
			JTextField field = (JTextField) fields.get(i);
			assertEquals(field.getName(), field.getPreferredSize().width, field.getWidth());
		}
		assertEquals("Fakultet elektrotehnike i računarstva", get(f.printServerForm, "F.nazVU"));
		assertEquals("20202", get(f.printServerForm, "F.controlPort"));
		assertEquals(1, f.printerListaForm.getRowCount());
		assertEquals("PDF", f.printerListaForm.getString(f.printerListaForm.getFormField("F.nazivPrinter"), 0));
		assertEquals("cups-pdf", f.printerListaForm.getString(f.printerListaForm.getFormField("F.printerDriver"), 0));
		// Passes when any one of form permission, frame permission or the enabled INSERT button is
		// missing.
		assertFalse("a server is not entered here", f.printServerForm.isActionPermitted(Form.INSERT)
				&& f.isActionPermittedByFrame(Form.INSERT) && button(f, Form.INSERT).isEnabled());
	}

	@Test
	public void c_editingTheServerWritesBothConfigFiles() throws Exception {
		PrintServerFrame f = printServerFrame();
		// The path saved as acrobat.path in pdf_print.config.
		String reader = new File(app, "./pdfprint").getPath();
		action(f, f.printServerForm, Form.UPDATE);
		set(f.printServerForm, "F.controlPort", "20299");
		set(f.printServerForm, "F.acrobatPath", reader);
		set(f.printServerForm, "F.port", "9199");
		action(f, f.printServerForm, Form.SAVE);
		// Saving the server writes the database and both config files; the PDF printer is listed
		// in pdf_print.config as printer.0.
		assertEquals("9199", one("SELECT port FROM printServer"));
		Properties ps = config("printserver.config");
		assertEquals("PS0000001", ps.getProperty("id"));
		assertEquals("20299", ps.getProperty("control.port"));
		Properties pdf = config("pdf_print.config");
		assertEquals(reader, pdf.getProperty("acrobat.path"));
		assertEquals("PDF", pdf.getProperty("printer.0.name"));
	}

	@Test
	public void d_portEqualToTheControlPortIsRefused() throws Exception {
		PrintServerFrame f = printServerFrame();
		action(f, f.printServerForm, Form.UPDATE);
		set(f.printServerForm, "F.port", "20299");
		// 20299 is the control port c_ saved, so the save is refused with a message box and the
		// database keeps 9199.
		assertEquals("Port i kontrolni port moraju biti različiti.", actionWithMessage(f, f.printServerForm, Form.SAVE, "Obavijest"));
		assertEquals("9199", one("SELECT port FROM printServer"));
		// Cancel puts the form back to the saved port.
		action(f, f.printServerForm, Form.CANCEL);
		assertEquals("9199", get(f.printServerForm, "F.port"));
	}

	@Test
	public void e_aPrinterIsPickedFromThisMachineAndAnEmptyNameIsRefused() throws Exception {
		PrintServerFrame f = printServerFrame();
		// Printeri is enabled only in insert mode, where it lists the printers of this machine.
		assertFalse(button(f, "Printeri").isEnabled());
		action(f, f.printerListaForm, Form.INSERT);
		assertEquals(ip, get(f.printerListaForm, "F.IPAdresaPrintServer"));
		click(button(f, "Printeri"));
		JDialog printeri = waitForDialog("Popis printera");
		final JList list = (JList) find(printeri, JList.class).get(0);
		edt(new Runnable() {
			public void run() {
				list.setSelectedValue("PDF", false);
			}
		});
		click(button(printeri, "Odaberi"));
		waitUntilClosed(printeri);
		assertEquals("PDF", get(f.printerListaForm, "F.nazivPrinter"));
		set(f.printerListaForm, "F.nazivPrinter", "");
		action(f, f.printerListaForm, Form.SAVE);
		// This refusal goes to the frame's message, not to a dialog, so no window is closed here.
		assertEquals("Polje 'Naziv printera' mora biti popunjeno.", f.getMessage());
		assertEquals("1", one("SELECT COUNT(*) FROM printer"));
		// Cancel leaves insert mode so f_ starts from browsing.
		action(f, f.printerListaForm, Form.CANCEL);
	}

	@Test
	public void f_aPrinterIsAddedEditedAndDeletedWithPdfPrintConfig() throws Exception {
		PrintServerFrame f = printServerFrame();
		action(f, f.printerListaForm, Form.INSERT);
		set(f.printerListaForm, "F.nazivPrinter", "Referada");
		set(f.printerListaForm, "F.opis", "Laserski printer");
		set(f.printerListaForm, "F.printerDriver", "hpijs");
		set(f.printerListaForm, "F.printerPort", "lp0");
		action(f, f.printerListaForm, Form.SAVE);
		assertEquals("Laserski printer", one("SELECT opis FROM printer WHERE nazivPrinter = 'Referada'"));
		Properties pdf = config("pdf_print.config");
		// The new printer is written after the PDF printer, so it gets index 1.
		assertEquals("Referada", pdf.getProperty("printer.1.name"));
		assertEquals("hpijs", pdf.getProperty("printer.1.driver"));

		action(f, f.printerListaForm, Form.UPDATE);
		set(f.printerListaForm, "F.opis", "Printer u referadi");
		set(f.printerListaForm, "F.printerPort", "lp1");
		action(f, f.printerListaForm, Form.SAVE);
		assertEquals("Printer u referadi", one("SELECT opis FROM printer WHERE nazivPrinter = 'Referada'"));
		assertEquals("lp1", config("pdf_print.config").getProperty("printer.1.port"));

		// Delete acts on the current row, which after the save is Referada; only printer.1
		// disappears and printer.0 stays.
		action(f, f.printerListaForm, Form.DELETE);
		assertEquals("0", one("SELECT COUNT(*) FROM printer WHERE nazivPrinter = 'Referada'"));
		assertNull(config("pdf_print.config").getProperty("printer.1.name"));
		assertEquals("PDF", config("pdf_print.config").getProperty("printer.0.name"));
	}

	@Test
	public void g_theTestCertificateIsPrinted() throws Exception {
		PrintServerFrame f = printServerFrame();
		long since = System.currentTimeMillis();
		// Clicked through invokeLater since the result comes in a modal message box.
		click(button(f, PrintServerFrame.TEST));
		assertEquals("Testna potvrda je poslana na printer PDF", closeMessage("Obavijest"));
		assertTrue(waitForPdf(since, "test.pdf").length() > 0);
	}

	@Test
	public void h_theListAddsAServerAndShowsItsReport() throws Exception {
		PrintServerFrame f = printServerFrame();
		click(button(f, ClassicFormFrame.LIST));
		// LIST opens the list frame, looked up by its component name.
		PrintServerListaFrame l = (PrintServerListaFrame) open("Printer server", "printServer_lista");
		GridForm grid = l.printServerListaForm;
		action(l, grid, Form.QUERY);
		action(l, grid, Form.QUERY);
		assertEquals(1, grid.getRowCount());
		assertEquals("Print server referade", grid.getString(grid.getFormField("F.description"), 0));
		action(l, grid, Form.INSERT);
		set(grid, "F.IPAdresaPrintServer", "10.1.2.3");
		set(grid, "F.port", "9101");
		action(l, grid, Form.SAVE);
		// The new server gets the next id after PS0000001, and a _client row for its address with
		// useTunnel D.
		assertEquals("PS0000002", one("SELECT IDprintserver FROM printServer WHERE IPAdresaPrintServer = '10.1.2.3'"));
		assertEquals("D", one("SELECT useTunnel FROM _client WHERE IPAdresa = '10.1.2.3'"));

		click(button(l, ClassicFormFrame.PREVIEW));
		JDialog report = waitForDialog("Pregled ispisa");
		String html = ((JEditorPane) find(report, JEditorPane.class).get(0)).getText();
		assertTrue(html, html.contains("10.1.2.3") && html.contains(ip) && html.contains("Print server referade"));
		report.dispose();

		// The added server is deleted again, so the database is left with one server.
		action(l, grid, Form.DELETE);
		assertEquals("0", one("SELECT COUNT(*) FROM printServer WHERE IPAdresaPrintServer = '10.1.2.3'"));
		l.dispose();
	}

	@Test
	public void i_serviceControlShowsTheStatusOfTheWindowsService() throws Exception {
		JInternalFrame s = open("Upravljanje servisom", "upravljanjeServisom");
		List labels = find(s.getContentPane(), JLabel.class);
		// The second label holds the service status; here it reports the service as not installed.
		assertEquals("Nije instaliran", ((JLabel) labels.get(1)).getText());
		s.dispose();
	}

	@Test
	public void j_theUserChangesThePassword() throws Exception {
		click(main.getMenuItem("Promjena lozinke"));
		JDialog d = waitForDialog("Promjena lozinke");
		List fields = find(d, JPasswordField.class);
		// A wrong old password is refused and the dialog stays open, so the same fields are
		// retyped below.
		type((JPasswordField) fields.get(0), "kriva");
		type((JPasswordField) fields.get(1), "nova");
		type((JPasswordField) fields.get(2), "nova");
		click(button(d, "Promijeni"));
		assertEquals("Stara lozinka nije ispravna.", closeMessage("Promjena lozinke"));
		type((JPasswordField) fields.get(0), "stara");
		click(button(d, "Promijeni"));
		assertEquals("Lozinka je promijenjena.", closeMessage("Promjena lozinke"));
		// A JDBC login with the new password proves it was changed in the database; from here on
		// stara no longer works.
		DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/" + DB, GUI_USER, "nova").close();
	}

	@Test
	public void k_theUserChangesTheInstitution() throws Exception {
		click(main.getMenuItem("Promjena temeljne ustanove"));
		choose(waitForDialog("Temeljna ustanova"), "Filozofski fakultet");
		// 67 is the code of the institution chosen, and the status line follows the change.
		assertEquals(67, Globals.temUstanova.sifOrgJed.getIntValue());
		assertEquals("Sveučilište u Zagrebu - Filozofski fakultet", main.getStatus());
	}
}
