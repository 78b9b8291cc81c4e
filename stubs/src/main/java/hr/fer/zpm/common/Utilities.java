/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): checks an IPv4 address. */
package hr.fer.zpm.common;

public class Utilities {

	/** Accepts four dot-separated numbers from 0 to 255, such as 10.0.0.1. */
	public static void isIPAddressValid(String address) throws CustomException {
		String[] parts = address.trim().split("\\.", -1);
		boolean valid = parts.length == 4;
		for (int i = 0; valid && i < parts.length; i++) {
			valid = parts[i].matches("[0-9]{1,3}") && Integer.parseInt(parts[i]) <= 255;
		}
		if (!valid) {
			throw new CustomException("Neispravna IP adresa: " + address);
		}
	}
}
