// Stand-in for the host program's calculator plug-in base class.
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;
import java.util.Locale;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;

public abstract class CalculatorPlugin {
	protected String licenseEnvironment;

	private Molecule displayMolecule;

	private Integer precision;

	public void setMolecule(Molecule mol) throws PluginException {
		checkMolecule(mol);
		displayMolecule = mol;
		Molecule copy = mol.cloneMolecule();
		standardize(copy);
		setInputMolecule(copy);
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		if (mol.getAtomContainer().isEmpty()) {
			throw new PluginException("Molecule has no atoms.");
		}
	}

	public boolean isRgrouped(Molecule mol) {
		for (IAtom atom : mol.getAtomContainer().atoms()) {
			if (atom instanceof IPseudoAtom) {
				return true;
			}
		}
		return false;
	}

	/** An uncharged N with two =O (nitro written N(=O)=O) becomes [N+](=O)[O-]. */
	public void standardizeIonicGroups(Molecule mol) {
		for (IAtom atom : mol.getAtomContainer().atoms()) {
			if (atom.getAtomicNumber() != 7 || atom.getFormalCharge() != 0) {
				continue;
			}
			IBond oxo = null;
			int count = 0;
			for (IBond bond : atom.bonds()) {
				if (bond.getOrder() == IBond.Order.DOUBLE && bond.getOther(atom).getAtomicNumber() == 8) {
					oxo = bond;
					count++;
				}
			}
			if (count == 2) {
				atom.setFormalCharge(1);
				oxo.setOrder(IBond.Order.SINGLE);
				oxo.getOther(atom).setFormalCharge(-1);
			}
		}
	}

	public void setDoublePrecision(String digits) {
		if (digits != null && digits.length() > 0) {
			precision = Integer.valueOf(digits);
		}
	}

	/** One line a row, values separated by ';', with the set precision or else the one given. */
	protected String format(double[][] values, int defaultPrecision) {
		String pattern = "%." + (precision != null ? precision : defaultPrecision) + "f";
		StringBuilder text = new StringBuilder();
		for (double[] row : values) {
			for (int i = 0; i < row.length; i++) {
				text.append(i > 0 ? ";" : "").append(String.format(Locale.US, pattern, row[i]));
			}
			text.append('\n');
		}
		return text.toString();
	}

	protected Molecule getDisplayMolecule() {
		return displayMolecule;
	}

	protected abstract void setInputMolecule(Molecule mol) throws PluginException;

	public abstract void standardize(Molecule mol);

	public abstract boolean run() throws PluginException;

	public abstract String getErrorMessage();

	protected abstract Molecule getImageMolecule() throws PluginException;
}
