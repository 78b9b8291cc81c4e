/*
 * Shows print servers in an editable grid, one row per server, with columns for the server's own
 * IP address and port, plus columns from its linked computer row and that computer's client row.
 * The constructor sets up the wrapper first, then the fields, then lays out the form. The tunnel
 * flag is a combo box that stores "D" or "N" and shows "Da" or "Ne" with an icon.
 */
package isvu.app.standalone.gui.form.printserver;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.control.ComboBoxFormFieldFactory;
import hr.fer.zpm.app.standalone.gui.control.FormField;
import hr.fer.zpm.app.standalone.gui.control.TextFormField;
import hr.fer.zpm.app.standalone.gui.form.GridForm;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;

import isvu.db.wrapper.basic.PrintServerWrapper;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PrintServerListaForm extends GridForm
{
	protected PrintServerWrapper printServer;
	
	public PrintServerListaForm(FormFrame frame)
	{
		super(frame);
		// The wrapper must exist before setDefaultFormFields runs, because each field is bound to
		// a column reached through printServer.
		setDefaultWrapper();
		setDefaultFormFields();
		addToForm();
	}
	
	public void setDefaultWrapper()
	{
		setWrapper(printServer = new PrintServerWrapper());
		printServer.setDefaultOrderBy();
		// Listing the wrapper and its two nested rows as fetch fields loads the columns of all
		// three into each grid row.
		setFetchFields(new Object[] {printServer, printServer.cPRacunalo, printServer.cPRacunalo._client});
	}
	
	public void setDefaultFormFields()
	{
		FormField IPAdresaPrintServerFF = new TextFormField("F.IPAdresaPrintServer", "IP adresa", "", 11, this);
		addFormField(IPAdresaPrintServerFF, printServer.IPAdresaPrintServer);
		FormField portFF = new TextFormField("F.port", "Port", "", 4, this);
		addFormField(portFF, printServer.port);
		FormField vncPwdFF = new TextFormField("F.vncPwd", "VNC password", "", 8, this);
		addFormField(vncPwdFF, printServer.cPRacunalo.vncPwd);
		FormField OSFF = new TextFormField("F.OS", "Operacijski sustav", "", 7, this);
		addFormField(OSFF, printServer.cPRacunalo.OS);
		FormField descriptionFF = new TextFormField("F.description", "Opis", "", 27, this);
		addFormField(descriptionFF, printServer.cPRacunalo._client.description);
		
		ImageIcon yesIcon = GUIApplicationContext.getSystemIcon("tango/status/dialog-accept.png");
		ImageIcon noIcon = GUIApplicationContext.getSystemIcon("tango/status/dialog-error-round.png");

		String[] valUseTunnel = { "D", "N" };
		String[] dispUseTunnel = { "Da", "Ne" };
		// The two arrays line up by index, so "D" shows as "Da" with yesIcon and "N" as "Ne" with
		// noIcon; "D" is the default value.
		FormField useTunnelFF = ComboBoxFormFieldFactory.createComboBoxFormField("F.useTunnel", "Koristi tunel", "", 2, valUseTunnel, dispUseTunnel, new Icon[] {yesIcon, noIcon}, "D", false, false, this);

		addFormField(useTunnelFF, printServer.cPRacunalo._client.useTunnel);
	}
}
