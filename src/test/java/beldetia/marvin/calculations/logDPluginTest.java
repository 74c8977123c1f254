/*
 * Tests logDPlugin end to end. The helper plugin builds a licensed instance from SMILES and
 * name=value parameters, logDAtPH runs it and returns the single-pH logD, and assertRefused
 * expects a PluginException with an exact message. The fragment file is chosen by a system
 * property, which the @After method clears so that no test inherits another's file.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.*;

import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import org.junit.After;
import org.junit.Test;

public class logDPluginTest {
	private static logDPlugin plugin(String smiles, String... parameters) throws Exception {
		// An anonymous subclass sets the protected licenseEnvironment; a plain instance's run
		// throws LicenseException, as runWithoutLicenceIsRefused expects.
		logDPlugin plugin = new logDPlugin() {{ licenseEnvironment = "SingleModeLicenseEnvironment"; }};
		Properties properties = new Properties();
		for (String parameter : parameters) {
			String[] pair = parameter.split("=", 2);
			// Each parameter must contain '=', or pair[1] throws; "ref2=" gives an empty value.
			properties.setProperty(pair[0], pair[1]);
		}
		plugin.setParameters(properties);
		plugin.setMolecule(new Molecule(smiles));
		return plugin;
	}

	private static double logDAtPH(String smiles, String... parameters) throws Exception {
		logDPlugin plugin = plugin(smiles, parameters);
		assertTrue(plugin.run());
		return plugin.getlogD();
	}

	private static void assertRefused(String message, String smiles, String... parameters) throws Exception {
		try {
			// Building is inside the try, so a refusal thrown by setParameters or setMolecule
			// passes as well as one from run.
			plugin(smiles, parameters).run();
			fail();
		} catch (PluginException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@After
	public void clearFragmentFile() {
		System.clearProperty("beldetia.logP.userFragments");
	}

	@Test(expected = LicenseException.class)
	public void runWithoutLicenceIsRefused() throws Exception {
		new logDPlugin().run();
	}

	@Test
	public void moleculesAreCheckedAndStandardized() throws Exception {
		assertRefused("Calculation result is not defined for reactions.", "CC>>CO");
		assertRefused("Calculation result is not defined for molecules with R-groups.", "*CC");
		// Both nitro spellings must give the same logD, so the plugin has to standardize them to
		// one structure.
		assertEquals(logDAtPH("c1ccccc1[N+](=O)[O-]", "method=vg", "pH=7"), logDAtPH("c1ccccc1N(=O)=O", "method=vg", "pH=7"), 1e-9);
	}

	@Test
	public void resultsAreFormattedWithPrecision() throws Exception {
		logDPlugin plugin = plugin("CC(=O)O", "precision=1", "pH=7");
		plugin.run();
		String text = plugin.getResultAsString("logD", 0, plugin.getResult("logD", 0));
		// Precision 1 applies to both lines, the pH and the logD, and Locale.US fixes the decimal
		// point.
		assertEquals(String.format(java.util.Locale.US, "7.0\n%.1f\n", plugin.getlogD()), text);
		try {
			plugin.getResult("foo", 0);
			fail();
		} catch (PluginException e) {
			assertEquals("Unknown type: foo", e.getMessage());
		}
	}

	@Test
	public void logPMethodsAndWeights() throws Exception {
		double vg = logDAtPH("CCCCCC", "method=vg", "pH=7");
		assertNotEquals(vg, logDAtPH("CCCCCC", "method=klop", "pH=7"), 1e-3);
		// With only the first weight nonzero, the weighted mean is vg·1/1, which equals the vg
		// method.
		assertEquals(vg, logDAtPH("CCCCCC", "weights=1:0:0:0", "pH=7"), 1e-9);
		assertRefused("No such method: foo", "CCCCCC", "method=foo");
		assertRefused("Incorrect method weights: 1:2", "CCCCCC", "weights=1:2");
	}

	@Test
	public void userMethodReadsFragmentFile() throws Exception {
		File file = File.createTempFile("fragments", ".txt");
		file.deleteOnExit();
		System.setProperty("beldetia.logP.userFragments", file.getPath() + ".none");
		assertRefused("No dataset found for user defined method.", "CCCCCC", "method=user");
		assertEquals("No dataset found for user defined method.", plugin("CCCCCC", "method=user").getErrorMessage());
		Files.write(file.toPath(), Arrays.asList("[CH3] 0.5", "[CH2] 0.4"));
		System.setProperty("beldetia.logP.userFragments", file.getPath());
		// Hexane has two [CH3] and four [CH2], so 2·0.5 + 4·0.4 = 2.6; no site matches, so
		// log10(1) = 0 and logD equals logP.
		assertEquals(2.6, logDAtPH("CCCCCC", "method=user", "pH=7"), 1e-9);
	}

	@Test
	public void tautomerizationChangesLogD() throws Exception {
		assertNotEquals(logDAtPH("Oc1ccccn1", "pH=7"), logDAtPH("Oc1ccccn1", "pH=7", "considertautomerization=true"), 1e-3);
	}

	@Test
	public void pHRangeIsScanned() throws Exception {
		// Either order of the limits must give the same ascending grid 2 to 10, and acetic acid's
		// logD must fall strictly as pH rises.
		for (String[] range : new String[][] { { "lower=2", "upper=10" }, { "lower=10", "upper=2" } }) {
			logDPlugin plugin = plugin("CC(=O)O", range[0], range[1], "step=2");
			plugin.run();
			assertArrayEquals(new double[] { 2, 4, 6, 8, 10 }, plugin.getpHs(), 1e-9);
			double[] logDs = plugin.getlogDs();
			for (int i = 1; i < logDs.length; i++) {
				assertTrue(logDs[i] < logDs[i - 1]);
			}
		}
		try {
			// A zero step is refused while the plugin is built, before run, although logD.calclogD
			// would give one point for it.
			plugin("CC(=O)O", "lower=2", "upper=10", "step=0");
			fail();
		} catch (PluginException e) {
			assertEquals("Step size is zero.", e.getMessage());
		}
	}

	@Test
	public void referencePHs() throws Exception {
		logDPlugin plugin = plugin("CC(=O)O");
		plugin.run();
		assertArrayEquals(new double[] { 1.5, 5.0, 6.5, 7.4 }, plugin.getRefpHs(), 0);
		assertEquals(-3.33, plugin.getReflogDs()[3], 0.005);
		plugin = plugin("CC(=O)O", "ref2=");
		plugin.run();
		double[][] reflogD = (double[][]) plugin.getResult("reflogD", 0);
		assertArrayEquals(new double[] { 1.5, 6.5, 7.4 }, reflogD[0], 0);
		assertEquals(3, reflogD[1].length);
	}

	@Test
	public void logDAtOnePH() throws Exception {
		logDPlugin plugin = plugin("CCN", "pH=7.4");
		plugin.run();
		double[] reflogDs = plugin.getReflogDs();
		// The pH string is parsed; at 7.4 the result must match the fourth reference value, and
		// ethylamine, a base, must have a higher logD there than at 1.5.
		assertEquals(plugin.getlogD(), (Double) plugin.getResult("logD", "7.4"), 1e-9);
		assertEquals(plugin.getlogD(), reflogDs[3], 1e-9);
		assertTrue(plugin.getlogD() > reflogDs[0]);
		try {
			plugin.getResult("logD", "abc");
			fail();
		} catch (PluginException e) {
			assertEquals("Argument string is not a pH value: abc", e.getMessage());
		}
	}

	@Test
	public void counterIonConcentration() throws Exception {
		// At pH 12 the ion-pair term, about 1e-3 times the concentration, outweighs the neutral
		// fraction, so 1.0 against the 0.1 that logD's field starts at lifts logD by log10(10) =
		// 1.
		assertEquals(1, logDAtPH("CC(=O)O", "pH=12", "kation=1.0") - logDAtPH("CC(=O)O", "pH=12"), 1e-3);
	}

	@Test
	public void inconsistentStructureIsACriticalError() throws Exception {
		// The central carbon has five neighbours; CDK cannot type it, so logP is NaN and run
		// returns false with an error message instead of throwing.
		logDPlugin plugin = plugin("C(C)(C)(C)(C)C", "pH=7");
		assertFalse(plugin.run());
		assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
	}
}
