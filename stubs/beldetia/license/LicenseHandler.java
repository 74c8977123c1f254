// Stand-in for the host program's licence service: it holds no licence and refuses every check.
package beldetia.license;

public class LicenseHandler {
	public static LicenseHandler getInstance() {
		return new LicenseHandler();
	}

	public void checkLicense(String product, String environment) {
		throw new LicenseException("No licence for " + product + ".");
	}
}
