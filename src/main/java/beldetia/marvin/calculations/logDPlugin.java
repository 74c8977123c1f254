/*
 * Computes logD, the pH-dependent partition coefficient, for one molecule by driving a logD
 * calculator. It can compute a whole curve over a pH range, a single pH point, up to four
 * reference pH values, and on-demand values at any pH. setParameters, or the individual setters,
 * configure the calculator; setInputMolecule hands it the molecule; run checks the license and the
 * user dataset, then fills the curve and the reference results. The getters read that shared
 * state, so run must come before getRefpHs, getReflogDs or getResult, because validRefCount, which
 * sizes their arrays, is set only by run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logD;
import beldetia.calculations.logP;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logDPlugin extends CalculatorPlugin
{
	private static final String LOGD_NAME = "logD";

	private static final String NO_DATASET_MESSAGE = "No dataset found for user defined method.";

	public static final int METHOD_VG = 1;

	public static final int METHOD_KLOP = 2;

	public static final int METHOD_PHYS = 3;

	public static final int METHOD_USER_DEFINED = 4;

	public static final int METHOD_WEIGHTED = 5;

	private static final double DEFAULT_ANION_CONCENTRATION = 0.1;

	private static final double DEFAULT_KATION_CONCENTRATION = 0.1;

	private static final double DEFAULT_LOWER_PH = 0.0;

	private static final double DEFAULT_UPPER_PH = 14.0;

	private static final double DEFAULT_STEP_SIZE = 0.5;

	private static final int REF_PH_COUNT = 4;

	private static final double DEFAULT_REF_PHS[] = { 1.5, 5.0, 6.5, 7.4 };

	private logD calculator = null;

	/**
	 * A NaN entry marks a disabled reference slot; run skips it and the getters leave it out.
	 */
	private double[] refPHs = new double[REF_PH_COUNT];

	/**
	 * Starts as NaN and is filled by run, and only for slots whose reference pH is not NaN.
	 */
	private double[] reflogDs = new double[REF_PH_COUNT];

	private Object[] resultTypes = { "logD", "reflogD" };

	/**
	 * The number of non-NaN reference pH values seen by the last run, used as the length of the
	 * compacted arrays that getRefpHs and getReflogDs return.
	 */
	private int validRefCount = 0;

	private int logPMethod;

	/**
	 * Kept so checkDataset and getErrorMessage can tell whether the weighted method depends on the
	 * user fragment file.
	 */
	private double userMethodWeight = 0;


	public logDPlugin() {
		super();
		calculator = new logD();
		for (int i = 0; i < REF_PH_COUNT; i++) {
			refPHs[i] = DEFAULT_REF_PHS[i];
			reflogDs[i] = Double.NaN;
		}
	}

	private void checkLicense() throws LicenseException {
		if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
			return;
		}
		LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
	}

	public String getProductName() {
		return "Partitioning Plugin Group";
	}

	public void setParameters(Properties parameters) throws PluginException {
		// setting logP method
		String method = parameters.getProperty("method", "weighted").toLowerCase();
		if (method.equals("vg")) {
			setlogPMethod(METHOD_VG);
		} else if (method.equals("klop")) {
			setlogPMethod(METHOD_KLOP);
		} else if (method.equals("phys")) {
			setlogPMethod(METHOD_PHYS);
		} else if (method.equals("user")) {
			setlogPMethod(METHOD_USER_DEFINED);
		} else if (method.equals("weighted")) {
			setlogPMethod(METHOD_WEIGHTED);
		} else {
			throw new PluginException("No such method: " + method);
		}
		// The separate wvg, wklop, wphys and wuser weights apply only when method is given
		// explicitly as weighted and all four are present; if any one is missing, they are all
		// ignored.
		if (parameters.getProperty("method") != null) {
			if (parameters.getProperty("method").toLowerCase().equals("weighted")) {
				if (parameters.getProperty("wvg") != null && parameters.getProperty("wklop") != null && parameters.getProperty("wphys") != null && parameters.getProperty("wuser") != null) {
					try {
						setWeightOfMethods(Double.parseDouble(parameters.getProperty("wvg")), Double.parseDouble(parameters.getProperty("wklop")), Double.parseDouble(parameters.getProperty("wphys")), Double.parseDouble(parameters.getProperty("wuser")));
					} catch (NumberFormatException e) {
						throw new PluginException("Incorrect method weights.");
					}
				}
			}
		}
		// The colon-separated form is applied afterwards, so it overrides the separate weights;
		// for example "1:1:1:0" sets four weights, while "1:2:3" splits into three parts and
		// throws.
		if (parameters.getProperty("weights") != null && parameters.getProperty("weights").length() > 0) {
			String weights = parameters.getProperty("weights");
			String[] val = weights.split(":");
			if (val.length != 4) {
				throw new PluginException("Incorrect method weights: " + weights);
			}
			try {
				setWeightOfMethods(Double.parseDouble(val[0]), Double.parseDouble(val[1]), Double.parseDouble(val[2]), Double.parseDouble(val[3]));
			} catch (NumberFormatException e) {
				throw new PluginException("Incorrect method weights: " + weights);
			}
		}
		// setting ion concentrations
		double anion = DEFAULT_ANION_CONCENTRATION;
		String value = parameters.getProperty("anion");
		if (value != null && value.length() > 0) {
			anion = Double.valueOf(value);
		}
		double kation = DEFAULT_KATION_CONCENTRATION;
		value = parameters.getProperty("kation");
		if (value != null && value.length() > 0) {
			kation = Double.valueOf(value);
		}
		// setting ph-values
		value = parameters.getProperty("pH");
		// The key "pH" takes precedence over "ph"; when either is given, the lower, upper and step
		// keys are not read.
		if (value == null || value.length() == 0) {
			value = parameters.getProperty("ph");
		}
		if (value != null && value.length() > 0) {
			setpH(Double.valueOf(value));
		} else {
			double lower = DEFAULT_LOWER_PH;
			value = parameters.getProperty("lower");
			if (value != null && value.length() > 0) {
				lower = Double.valueOf(value);
			}
			double upper = DEFAULT_UPPER_PH;
			value = parameters.getProperty("upper");
			if (value != null && value.length() > 0) {
				upper = Double.valueOf(value);
			}
			// A reversed range is accepted by swapping it, so lower=10 and upper=2 become the
			// range 2 to 10.
			if (upper < lower) {
				double temp = lower;
				lower = upper;
				upper = temp;
			}
			double step = DEFAULT_STEP_SIZE;
			value = parameters.getProperty("step");
			if (value != null && value.length() > 0) {
				step = Double.valueOf(value);
				// A negative step is mirrored, so -0.5 becomes 0.5; a zero step is rejected unless
				// lower equals upper, because a range with a zero step could never advance.
				if (step < 0) {
					step = -step;
				} else if (step == 0 && lower != upper) {
					throw new PluginException("Step size is zero.");
				}
			}
			calculator.setpHLowerLimit(lower);
			calculator.setpHUpperLimit(upper);
			calculator.setpHStepSize(step);
		}
		// setting reference ph-values
		for (int i = 0; i < REF_PH_COUNT; i++) {
			refPHs[i] = DEFAULT_REF_PHS[i];
			value = parameters.getProperty("ref" + (i + 1));
			if (value != null) {
				if (value.length() > 0) {
					refPHs[i] = Double.valueOf(value);
				} else {
					refPHs[i] = Double.NaN;
				}
			}
		}
		setDoublePrecision(parameters.getProperty("precision"));
		calculator.setCloridIonConcentration(anion);
		calculator.setNaKIonConcentration(kation);
		// Tautomerization is enabled only by a case-insensitive "true"; a missing or different
		// value turns it off.
		setConsiderTautomerization("true".equalsIgnoreCase(parameters.getProperty("considertautomerization")));
	}

	public void setCloridIonConcentration(double c) {
		calculator.setCloridIonConcentration(c);
	}

	public void setNaKIonConcentration(double c) {
		calculator.setNaKIonConcentration(c);
	}

	public void setpHLower(double lower) {
		calculator.setpHLowerLimit(lower);
	}

	public void setpHUpper(double upper) {
		calculator.setpHUpperLimit(upper);
	}

	public void setpHStep(double step) {
		calculator.setpHStepSize(step);
	}

	public void setpH(double ph) {
		// Setting lower and upper to the same pH with step 1 makes the range a single point.
		calculator.setpHLowerLimit(ph);
		calculator.setpHUpperLimit(ph);
		calculator.setpHStepSize(1);
	}

	public void setConsiderTautomerization(boolean bConsiderTautomerization) {
		calculator.setTakeTautomerization(bConsiderTautomerization);
	}

	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if (mol.isReaction()) {
			throw new PluginException("Calculation result is not defined for reactions.");
		}
		if (isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		calculator.setMolecule(mol);
	}

	public void setlogPMethod(int method) {
		this.logPMethod = method;
		calculator.setlogPMethod(method);
	}

	public void setWeightOfMethods(double vg, double klop, double phys, double user) {
		this.userMethodWeight = user;
		calculator.setWeightOflogPMethods(vg, klop, phys, user);
	}

	private void checkDataset() throws PluginException {
		// The user fragment file is needed when the user-defined method is chosen outright, or
		// when the weighted method gives it a nonzero weight; with a user weight of 0, the
		// weighted method runs without it.
		if ((logPMethod == METHOD_USER_DEFINED || (logPMethod == METHOD_WEIGHTED && userMethodWeight != 0)) && !logP.isUserlogPFragmentFileAvailable()) {
			throw new PluginException(NO_DATASET_MESSAGE);
		}
	}

	@Override
	public boolean run() throws PluginException {
		checkLicense();
		checkDataset();
		// The full curve is computed before the reference points, and validRefCount is reset so a
		// previous run's count cannot size this run's arrays.
		calculator.calclogD();
		validRefCount = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(refPHs[i])) {
				reflogDs[i] = calculator.calclogDatFixpH(refPHs[i]);
				validRefCount++;
			}
		}
		// A critical error in the calculator yields false rather than an exception; callers then
		// read getErrorMessage.
		return !calculator.getCriticalErrorFlag();
	}

	@Override
	public String getErrorMessage() {
		// Uses the same condition as checkDataset so that the message matches that failure;
		// otherwise it reports a critical calculator error, or an empty string when neither
		// applies.
		if ((logPMethod == METHOD_USER_DEFINED || (logPMethod == METHOD_WEIGHTED && userMethodWeight != 0)) && !logP.isUserlogPFragmentFileAvailable()) {
			return NO_DATASET_MESSAGE;
		} else if (calculator.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	/**
	 * Computes one value at any pH without touching the stored curve or the reference results, but
	 * still checks the license.
	 */
	public double calclogD(double ph) throws PluginException {
		checkLicense();
		return calculator.calclogDatFixpH(ph);
	}

	public Object[] getResultTypes() {
		return resultTypes;
	}

	public double[] getRefpHs() {
		// Compacts the slots that are not NaN; for example, {1.5, NaN, 6.5, 7.4} gives {1.5, 6.5,
		// 7.4}, and getReflogDs keeps the same order, so entries pair up by index.
		double[] refpHs = new double[validRefCount];
		int count = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(this.refPHs[i])) {
				refpHs[count++] = this.refPHs[i];
			}
		}
		return refpHs;
	}

	public double[] getReflogDs() {
		double[] reflogDs = new double[validRefCount];
		int count = 0;
		for (int i = 0; i < REF_PH_COUNT; i++) {
			if (!Double.isNaN(this.refPHs[i])) {
				reflogDs[count++] = this.reflogDs[i];
			}
		}
		return reflogDs;
	}

	public double getlogD() {
		// Returns only the first entry of the calculator's logD array; after setpH, that array
		// covers the single chosen pH.
		return calculator.getlogD()[0];
	}

	public double[] getpHs() {
		// Copies element by element, so callers who change the returned array do not change the
		// calculator's own arrays.
		double[] pHValues = calculator.getpH();
		double[] pHs = new double[pHValues.length];
		for (int i = 0; i < pHValues.length; i++) {
			pHs[i] = pHValues[i];
		}
		return pHs;
	}

	public double[] getlogDs() {
		double[] calculatedlogDs = calculator.getlogD();
		double[] logDs = new double[calculatedlogDs.length];
		for (int i = 0; i < calculatedlogDs.length; i++) {
			logDs[i] = calculatedlogDs[i];
		}
		return logDs;
	}

	public int getResultDomain(Object type) {
		return 2;
	}

	public int getResultCount(Object type) {
		return 1;
	}

	/**
	 * Both result types return two rows, pH values in row 0 and logD values in row 1; index is
	 * ignored, matching the result count of 1.
	 */
	public Object getResult(Object type, int index) throws PluginException {
		String stringType = type.toString();
		if (stringType.equalsIgnoreCase("logD")) {
			return new double[][] { getpHs(), getlogDs() };
		}
		if (stringType.equalsIgnoreCase("reflogD")) {
			return new double[][] { getRefpHs(), getReflogDs() };
		}
		throw new PluginException("Unknown type: " + type);
	}

	/**
	 * Here the argument is parsed as a pH and type is ignored; for example, "7.4" returns logD at
	 * pH 7.4, and text that is not a number throws.
	 */
	public Object getResult(Object type, String argument) throws PluginException {
		double ph = 0;
		try {
			ph = Double.parseDouble(argument);
		} catch (NumberFormatException e) {
			throw new PluginException("Argument string is not a pH value: " + argument);
		}
		return new Double(calclogD(ph));
	}

	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		// Only the two-row arrays built by getResult are accepted; a Double from the
		// string-argument form is rejected.
		if (!(result instanceof double[][])) {
			throw new PluginException("Result is not a double[][] object: " + result);
		}
		return format((double[][])result, 3);
	}

	@Override
	protected Molecule getImageMolecule() throws PluginException {
		return getDisplayMolecule();
	}

	@Override
	public void standardize(Molecule m) {
		// The ring system is dearomatized before it is aromatized again, so aromaticity is rebuilt
		// after the ionic groups have been standardized.
		m.implicitizeHydrogens(511);
		standardizeIonicGroups(m);
		m.dearomatize();
		m.aromatize(1);
	}

}
