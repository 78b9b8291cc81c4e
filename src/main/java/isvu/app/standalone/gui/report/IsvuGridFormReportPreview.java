/*
 * Turns the rows of the frame's first GridForm into an HTML table and shows it in a non-modal
 * dialog whose button prints it. Field labels form the header, and each form row becomes one table
 * row. The dialog is returned already visible.
 */
package isvu.app.standalone.gui.report;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.control.FormField;
import hr.fer.zpm.app.standalone.gui.form.GridForm;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Pregled ispisa (izvjestaj) redaka prve tablicne forme prozora, s mogucnoscu ispisa na printer.
 */
public class IsvuGridFormReportPreview {

	public static JDialog preview(FormFrame frame, String naslov) {
		GridForm form = null;
		// The loop stops at the first GridForm, and the frame must hold one, since form is used
		// below without a null check.
		for (int i = 0; form == null && i < frame.getForms().size(); i++) {
			if (frame.getForms().get(i) instanceof GridForm) {
				form = (GridForm) frame.getForms().get(i);
			}
		}
		StringBuffer html = new StringBuffer("<html><body><h2>");
		// An empty title falls back to the frame's title, so preview(frame, "") shows
		// frame.getTitle().
		html.append(escape(naslov.equals("") ? frame.getTitle() : naslov)).append("</h2><table border=\"1\"><tr>");
		List polja = form.getFormFields();
		for (int i = 0; i < polja.size(); i++) {
			html.append("<th>").append(escape(((FormField) polja.get(i)).getLabel())).append("</th>");
		}
		html.append("</tr>");
		for (int r = 0; r < form.getRowCount(); r++) {
			html.append("<tr>");
			for (int i = 0; i < polja.size(); i++) {
				html.append("<td>").append(escape(form.getString((FormField) polja.get(i), r))).append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</table></body></html>");

		final JEditorPane izvjestaj = new JEditorPane("text/html", html.toString());
		izvjestaj.setName("izvjestaj");
		izvjestaj.setEditable(false);
		// Non-modal, so setVisible returns at once and the caller gets the open dialog.
		final JDialog d = new JDialog((Frame) GUIApplicationContext.getDefaultFrame(), "Pregled ispisa", false);
		JButton ispis = new JButton("Ispis");
		ispis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Print errors are shown in a message owned by the preview dialog, which stays
					// open.
					izvjestaj.print();
				} catch (PrinterException ex) {
					MessageDialog.error(d, ex.getMessage(), "Ispis");
				}
			}
		});
		d.getContentPane().add(ispis, BorderLayout.NORTH);
		d.getContentPane().add(new JScrollPane(izvjestaj), BorderLayout.CENTER);
		d.setSize(800, 600);
		d.setVisible(true);
		return d;
	}

	private static String escape(String s) {
		// The ampersand is replaced first so the entities produced next are not escaped again:
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
