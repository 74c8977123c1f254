// Stand-in for the host program's licence refusal.
package beldetia.license;

public class LicenseException extends RuntimeException {
	public LicenseException(String message) {
		super(message);
	}
}
