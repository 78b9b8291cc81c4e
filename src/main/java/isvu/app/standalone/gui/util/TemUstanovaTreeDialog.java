/*
 * All the work happens in the constructor. It loads the current database user's institutions with
 * their parent institutions and builds a two-level tree from them. It then either reports that
 * there are none, selects the only one, or shows the modal tree. Selecting runs odaberi, which
 * loads both globals by primary key. The dialog is made visible only in the tree case.
 */
package isvu.app.standalone.gui.util;

import hr.fer.zpm.app.standalone.gui.frame.ApplicationFrame;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Odabir temeljne ustanove: stablo ustanova na kojima korisnik ima pravo rada (rtOrgJed), pod
 * ustanovama kojima pripadaju. Odabrana ustanova i korisnicko ime za nju postaju Globals.temUstanova
 * i Globals.rtOrgJed. Ako je ustanova samo jedna, odabire se bez pitanja.
 */
public class TemUstanovaTreeDialog extends JDialog {

	/** Ustanova u stablu: sifra, naziv i oznaka osobe za rtOrgJed. */
	private static class Ustanova {
		int sifOrgJed;
		int oznOsoba;
		String naziv;

		/**
		 * JTree shows a node's user object through toString, so leaves display the institution
		 * name.
		 */
		public String toString() {
			return naziv;
		}
	}

	private JTree tree;

	public TemUstanovaTreeDialog(ApplicationFrame frame) {
		super(frame, "Temeljna ustanova", true);
		List ustanove = new ArrayList();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Ustanove");
		try {
			IntegerField sifOrgJed = new IntegerField();
			CharField nazOrgJed = new CharField();
			CharField nazGenOrgJed = new CharField();
			IntegerField oznOsoba = new IntegerField();
			DbCursor dbc = new DbCursor();
			// Rows come sorted by parent name, then name, and nodes are appended in fetch order,
			// so groups and their institutions appear alphabetically. The LEFT JOIN keeps
			// institutions that have no parent.
			dbc.openAndRelease("SELECT o.sifOrgJed, o.nazOrgJed, g.nazOrgJed, r.oznOsoba FROM rtOrgJed r "
					+ "JOIN orgJed o ON o.sifOrgJed = r.sifOrgJed LEFT JOIN orgJed g ON g.sifOrgJed = o.sifGenOrgJed "
					+ "WHERE r.login_name = USER ORDER BY g.nazOrgJed, o.nazOrgJed",
					new WrapperField[] {sifOrgJed, nazOrgJed, nazGenOrgJed, oznOsoba});
			// Maps a parent name to its group node, so repeated rows reuse one node. Groups are
			// keyed by name, not by code.
			Map grupe = new HashMap();
			while (dbc.fetchNext()) {
				Ustanova u = new Ustanova();
				u.sifOrgJed = sifOrgJed.getIntValue();
				u.oznOsoba = oznOsoba.getIntValue();
				u.naziv = nazOrgJed.getString();
				ustanove.add(u);
				DefaultMutableTreeNode grupa = (DefaultMutableTreeNode) grupe.get(nazGenOrgJed.getString());
				if (grupa == null) {
					grupa = new DefaultMutableTreeNode(nazGenOrgJed.getString());
					grupe.put(nazGenOrgJed.getString(), grupa);
					root.add(grupa);
				}
				grupa.add(new DefaultMutableTreeNode(u));
			}
		} catch (SQLException e) {
			// On a database error no selection is made, the partly built tree is dropped and the
			// dialog is never shown.
			MessageDialog.error(frame, DbManager.interpret(e), "Temeljna ustanova");
			return;
		}
		if (ustanove.isEmpty()) {
			MessageDialog.error(frame, "Korisnik nema pravo rada ni na jednoj ustanovi.", "Temeljna ustanova");
			return;
		}
		if (ustanove.size() == 1) {
			odaberi((Ustanova) ustanove.get(0));
			return;
		}
		tree = new JTree(new DefaultTreeModel(root));
		tree.setName("ustanove");
		// Each expansion adds rows and the condition re-reads getRowCount, so group rows revealed
		// by expanding the root are expanded as well.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		JButton ok = new JButton("Odaberi");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = tree.getLastSelectedPathComponent() == null ? null
						: ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject();
				// The root and group nodes hold no Ustanova, so selecting them does nothing and
				// the dialog stays open.
				if (o instanceof Ustanova) {
					odaberi((Ustanova) o);
					dispose();
				}
			}
		});
		JButton cancel = new JButton("Odustani");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(450, 350);
		setLocationRelativeTo(frame);
		// Modal, so this call blocks until the dialog is disposed.
		setVisible(true);
	}

	private void odaberi(Ustanova u) {
		try {
			// Each global is cleared, given the new key and filled by fetchRest. rtOrgJed's key is
			// the person mark followed by the institution code.
			Globals.temUstanova.clear();
			Globals.temUstanova.setPrimKeyWithoutClear(new Object[] {new Integer(u.sifOrgJed)});
			Globals.temUstanova.fetchRest();
			Globals.rtOrgJed.clear();
			Globals.rtOrgJed.setPrimKeyWithoutClear(new Object[] {new Integer(u.oznOsoba), new Integer(u.sifOrgJed)});
			Globals.rtOrgJed.fetchRest();
		} catch (SQLException e) {
			// A failure while loading rtOrgJed leaves temUstanova already switched to the new
			// institution.
			MessageDialog.error(getOwner(), DbManager.interpret(e), "Temeljna ustanova");
		}
	}
}
