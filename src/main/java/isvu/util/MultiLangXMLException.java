package isvu.util;

/**
 * Pogreska kod izrade visejezicnog XML dokumenta (npr. tekst za trazeni jezik ne postoji).
 */
public class MultiLangXMLException extends Exception {

	public MultiLangXMLException(String message) {
		super(message);
	}
}
