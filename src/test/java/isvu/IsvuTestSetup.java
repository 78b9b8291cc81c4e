/*
 * Shared helpers for tests of the application in 004_isvu. They rebuild a PostgreSQL test
 * database, prepare a temporary copy of the app folder configured against it, and poll for outside
 * effects such as file text, printed PDFs and Swing dialogs. Connection settings come from PGUSER,
 * PGPASSWORD and PGPORT, with defaults. createDatabase must run before sql() or an app copy from
 * appDir() can reach isvu_test. Every waiting helper polls with sleeps and throws AssertionError
 * once its time is up.
 */
package isvu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;

/** The test database isvu_test and copies of the application folder 004_isvu/app that use it. */
public class IsvuTestSetup {

	public static final String DB = "isvu_test";
	public static final String USER = env("PGUSER", "test");
	public static final String PASSWORD = env("PGPASSWORD", "test");
	public static final String PORT = env("PGPORT", "5432");
	/** The user of the admin GUI: a database user with a password of its own. */
	public static final String GUI_USER = "isvu_korisnik";

	private static String env(String name, String otherwise) {
		String v = System.getenv(name);
		// An empty variable counts as unset.
		return v == null || v.equals("") ? otherwise : v;
	}

	public static String ip() throws IOException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/** A free port below 32768, as printServer.port is a SMALLINT. */
	public static int freePort() throws IOException {
		// Starts at a random port between 20000 and 29999 and walks upward until a socket binds
		// there, then closes that socket so the caller can use the port.
		for (int port = 20000 + new java.util.Random().nextInt(10000);; port++) {
			try {
				new ServerSocket(port).close();
				return port;
			} catch (IOException taken) {
			}
		}
	}

	public static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:" + PORT + "/" + db, USER, PASSWORD);
	}

	/** Makes isvu_test anew from schema.sql and example.sql, with this machine's print server on printPort. */
	public static void createDatabase(int printPort) throws Exception {
		Connection c = connect("postgres");
		// Connects to the postgres database to drop isvu_test; FORCE ends open sessions on it so
		// they do not make the drop fail.
		c.createStatement().execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		c.createStatement().execute("CREATE DATABASE " + DB);
		// Roles live outside any single database, so this role survives the drop and is created
		// only when it is missing; its password is set again on every run.
		c.createStatement().execute("DO $$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '" + GUI_USER
				+ "') THEN CREATE ROLE " + GUI_USER + "; END IF; END$$");
		c.createStatement().execute("ALTER ROLE " + GUI_USER + " LOGIN PASSWORD 'stara'");
		c.close();
		c = connect(DB);
		// Each script is sent in a single execute call, so it may hold many statements.
		c.createStatement().execute(read("004_isvu/db/schema.sql"));
		// The :'ip', :port and :'korisnik' placeholders are replaced as text before sending, so
		// the server receives literals; the address comes from ip().
		c.createStatement().execute(read("004_isvu/db/example.sql").replace(":'ip'", "'" + ip() + "'")
				.replace(":port", "" + printPort).replace(":'korisnik'", "'" + GUI_USER + "'"));
		// The grants run after the scripts so that they cover the tables and sequences those
		// scripts created.
		c.createStatement().execute("GRANT ALL ON ALL TABLES IN SCHEMA public TO " + GUI_USER
				+ "; GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO " + GUI_USER);
		c.close();
	}

	public static void sql(String statements) throws Exception {
		Connection c = connect(DB);
		c.createStatement().execute(statements);
		c.close();
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * A copy of 004_isvu/app with the reader stand-in, set to isvu_test; settings override the keys
	 * of its files ("file:key" to value).
	 */
	public static File appDir(Map settings) throws IOException {
		File dir = Files.createTempDirectory("isvu-app").toFile();
		File[] files = new File("004_isvu/app").listFiles();
		for (int i = 0; i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(dir, files[i].getName()).toPath());
		}
		// COPY_ATTRIBUTES carries the file's attributes over, such as its permissions on POSIX
		// systems.
		Files.copy(new File("stubs/bin/pdfprint").toPath(), new File(dir, "pdfprint").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		// These keys are written into the caller's map, overriding any value the caller gave for
		// the same key, so the map must be modifiable.
		settings.put("nodes.config:node.0.db.database", DB);
		settings.put("nodes.config:node.0.tunnel.db.port", PORT);
		settings.put("auth.properties:username", USER);
		settings.put("auth.properties:password", PASSWORD);
		settings.put("pdf_print.config:acrobat.path", new File(dir, "pdfprint").getPath());
		// Each key rewrites its own file: the file is loaded if it exists, one property is set and
		// the whole file is stored again, so several keys for the same file add up. For example,
		// "auth.properties:username" sets username in auth.properties. A key without a colon makes
		// indexOf return -1, and substring then throws.
		for (java.util.Iterator it = settings.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			File f = new File(dir, key.substring(0, key.indexOf(':')));
			Properties p = new Properties();
			if (f.exists()) {
				FileInputStream in = new FileInputStream(f);
				p.load(in);
				in.close();
			}
			p.setProperty(key.substring(key.indexOf(':') + 1), (String) settings.get(key));
			FileOutputStream out = new FileOutputStream(f);
			p.store(out, null);
			out.close();
		}
		return dir;
	}

	/** Waits until the file holds text; gives the file's content. */
	public static String waitFor(File file, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String content = "";
		// Rereads the whole file every 200 ms, treating a missing file as empty; the last content
		// read goes into the failure message.
		while (System.currentTimeMillis() < end) {
			content = file.exists() ? read(file.getPath()) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No '" + text + "' in " + file + " within " + millis + " ms:\n" + content);
	}

	/** Waits for a new PDF from the CUPS PDF printer whose name starts with prefix. */
	public static File waitForPdf(long since, String prefix) throws Exception {
		File dir = new File(System.getProperty("user.home"), "PDF");
		// Checks ~/PDF up to 150 times, 200 ms apart, which is about 30 seconds. A file counts if
		// its name has the prefix, it is not empty, and it was modified no earlier than one second
		// before since.
		for (int i = 0; i < 150; i++) {
			File[] pdfs = dir.listFiles();
			for (int j = 0; pdfs != null && j < pdfs.length; j++) {
				if (pdfs[j].getName().startsWith(prefix) && pdfs[j].lastModified() >= since - 1000 && pdfs[j].length() > 0) {
					return pdfs[j];
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No new PDF " + prefix + "* in " + dir);
	}

	/** Waits for a dialog with the given title to show. */
	public static JDialog waitForDialog(String title) throws Exception {
		// Checks up to 100 times, 100 ms apart, which is about 10 seconds; only a showing JDialog
		// whose title equals the given one matches.
		for (int i = 0; i < 100; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (windows[j] instanceof JDialog && windows[j].isShowing() && title.equals(((JDialog) windows[j]).getTitle())) {
					return (JDialog) windows[j];
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog " + title);
	}

	/** The button with this text or name. */
	public static JButton button(Container root, String text) {
		List buttons = find(root, JButton.class);
		for (int i = 0; i < buttons.size(); i++) {
			// The first match in find's depth-first order wins, whether the match is on the text
			// or on the component name.
			if (text.equals(((JButton) buttons.get(i)).getText()) || text.equals(((JButton) buttons.get(i)).getName())) {
				return (JButton) buttons.get(i);
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** The components of a type in a container, depth first. */
	public static List find(Container root, Class type) {
		List found = new ArrayList();
		Component[] children = root.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				found.add(children[i]);
			}
			// A component that matches and is also a container is both added and searched, so any
			// matches nested inside it follow it in the list.
			if (children[i] instanceof Container) {
				found.addAll(find((Container) children[i], type));
			}
		}
		return found;
	}
}
