package isvu.app.standalone.console.printserver;

import java.io.Serializable;

/**
 * Naziv i opis printera, kako ih PrintServer salje prozoru za provjeru printera (CheckFrame).
 */
public class PrinterDesc implements Serializable {

	private String name;
	private String description;

	public PrinterDesc(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
