/*
 * Computes logD at one pH or over a pH grid from the logP of the uncharged molecule and the
 * neutral fractions of its ionizable sites. prepare counts each site's SMARTS matches and computes
 * logP once, caching it in logPValue until the molecule or a logP setting changes; the pH and ion
 * setters leave that cache alone. calclogD fills the arrays that the getters return, and they stay
 * empty until it runs.
 */
package beldetia.calculations;

import beldetia.marvin.calculations.logDPlugin;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * logD from the logP of the uncharged molecule and the charged fractions of its ionizable sites;
 * ions partition only as ion pairs with their counter ions.
 */
public class logD {
	/** Ionizable groups: the first ACID_COUNT are acids, the rest bases. */
	private static final String[] SITES = { "[CX3](=O)[OX2H1]", "[OX2H1]-c", "[NX3;!$(N-a);!$(N-[#6,#7,#16]=,#*)]", "[NX3;H2,H1;!$(N-[#6,#16]=*)]-a", "[nX2;r6]" };

	/**
	 * One pKa for each SITES entry, in the same order.
	 */
	private static final double[] PKAS = { 4.2, 10.0, 10.0, 4.6, 5.2 };

	private static final int ACID_COUNT = 2;

	private Molecule molecule;

	private double lower = 0, upper = 14, step = 0.5, cloridConcentration = 0.1, naKConcentration = 0.1;

	private int logPMethod = logDPlugin.METHOD_WEIGHTED;

	/**
	 * Weights in method order vg, klop, phys, user; a zero weight means logP skips that method, so
	 * by default no fragment file is read.
	 */
	private double[] weights = { 1, 1, 1, 0 };

	private boolean tautomers;

	/** The logP for the current molecule and settings, null until computed. */
	private Double logPValue;

	private int[] siteCounts;

	private boolean criticalError;

	private double[] pH = new double[0], logDs = new double[0];

	public void setMolecule(Molecule mol) {
		molecule = mol;
		logPValue = null;
	}

	public void setpHLowerLimit(double lower) {
		this.lower = lower;
	}

	public void setpHUpperLimit(double upper) {
		this.upper = upper;
	}

	public void setpHStepSize(double step) {
		this.step = step;
	}

	public void setCloridIonConcentration(double c) {
		cloridConcentration = c;
	}

	public void setNaKIonConcentration(double c) {
		naKConcentration = c;
	}

	public void setTakeTautomerization(boolean take) {
		tautomers = take;
		logPValue = null;
	}

	public void setlogPMethod(int method) {
		logPMethod = method;
		logPValue = null;
	}

	public void setWeightOflogPMethods(double vg, double klop, double phys, double user) {
		weights = new double[] { vg, klop, phys, user };
		logPValue = null;
	}

	private void prepare() {
		if (logPValue != null) {
			return;
		}
		siteCounts = new int[SITES.length];
		double value;
		try {
			IAtomContainer mol = molecule.getAtomContainer();
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
			for (IAtom atom : mol.atoms()) {
				if ("X".equals(atom.getAtomTypeName())) {
					throw new CDKException("Unknown atom type of atom " + mol.indexOf(atom));
				}
			}
			for (int i = 0; i < SITES.length; i++) {
				siteCounts[i] = SmartsPattern.create(SITES[i]).matchAll(mol).countUnique();
			}
			value = logP.calclogP(mol, logPMethod, weights, tautomers);
		} catch (Exception e) {
			value = Double.NaN;
		}
		logPValue = value;
		criticalError = Double.isNaN(value);
	}

	public void calclogD() {
		// Points run from lower in steps of step up to upper; the 1e-9 keeps a last point that
		// rounding would drop. Example: lower 2, upper 10, step 2 gives floor(4)+1 = 5 points, 2
		// to 10; step 0 gives one point at lower.
		int count = step == 0 ? 1 : (int) Math.floor((upper - lower) / step + 1e-9) + 1;
		pH = new double[count];
		logDs = new double[count];
		for (int i = 0; i < count; i++) {
			pH[i] = lower + i * step;
			logDs[i] = calclogDatFixpH(pH[i]);
		}
	}

	public double calclogDatFixpH(double ph) {
		prepare();
		double a0 = 1, b0 = 1;
		for (int i = 0; i < SITES.length; i++) {
			if (i < ACID_COUNT) {
				// An acid site is neutral with fraction 1/(1+10^(pH−pKa)); sites count as
				// independent, so the fraction is raised to the site count, and bases below use
				// 10^(pKa−pH).
				a0 *= Math.pow(1 + Math.pow(10, ph - PKAS[i]), -siteCounts[i]);
			} else {
				b0 *= Math.pow(1 + Math.pow(10, PKAS[i] - ph), -siteCounts[i]);
			}
		}
		// The neutral fraction plus ion pairs at weight 1e-3: anions pair with Na/K, cations with
		// chloride, and species carrying both charges add nothing. Example, one carboxylic acid at
		// pH 12: a0≈1.6e-8, so the term is ≈1e-4 at 0.1 and logD≈logP−4.
		return logPValue + Math.log10(a0 * b0 + 1e-3 * ((1 - a0) * b0 * naKConcentration + a0 * (1 - b0) * cloridConcentration));
	}

	public double[] getpH() {
		return pH;
	}

	public double[] getlogD() {
		return logDs;
	}

	public boolean getCriticalErrorFlag() {
		return criticalError;
	}
}
