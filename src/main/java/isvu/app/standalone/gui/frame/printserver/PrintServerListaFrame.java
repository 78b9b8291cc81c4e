/*
 * Shows the list of print servers in a single grid form that fills the frame. preview hands the
 * frame to IsvuGridFormReportPreview with an empty second argument.
 */
package isvu.app.standalone.gui.frame.printserver;

import hr.fer.zpm.app.standalone.gui.frame.ClassicFormFrame;

import isvu.app.standalone.gui.form.printserver.PrintServerListaForm;
import isvu.app.standalone.gui.report.IsvuGridFormReportPreview;

/**
 * Prikaz i ispis liste print servera.
 */
public class PrintServerListaFrame extends ClassicFormFrame {

	protected PrintServerListaForm printServerListaForm;

	protected void init() {
		printServerListaForm = new PrintServerListaForm(this);
		
		addForm(printServerListaForm);
		addFrameComponent(printServerListaForm);
	}
	
	public void preview() {
		IsvuGridFormReportPreview.preview(this, "");
	}
}
