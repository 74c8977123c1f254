// Stand-in for the host program's molecule class, holding a CDK atom container.
package beldetia.struc;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public class Molecule {
	private IAtomContainer container;

	private final boolean reaction;

	public Molecule(String smiles) throws CDKException {
		SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
		reaction = smiles.indexOf('>') >= 0;
		container = reaction ? ReactionManipulator.toMolecule(parser.parseReactionSmiles(smiles)) : parser.parseSmiles(smiles);
	}

	private Molecule(IAtomContainer container, boolean reaction) {
		this.container = container;
		this.reaction = reaction;
	}

	public Molecule cloneMolecule() {
		try {
			return new Molecule(container.clone(), reaction);
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isReaction() {
		return reaction;
	}

	public IAtomContainer getAtomContainer() {
		return container;
	}

	/** All hydrogens (511) that a hydrogen count can hold become implicit. */
	public void implicitizeHydrogens(int flags) {
		container = AtomContainerManipulator.suppressHydrogens(container);
	}

	public void dearomatize() {
		try {
			Kekulization.kekulize(container);
		} catch (CDKException e) {
			throw new IllegalStateException(e);
		}
		for (IAtom atom : container.atoms()) {
			atom.setIsAromatic(false);
		}
		for (IBond bond : container.bonds()) {
			bond.setIsAromatic(false);
		}
	}

	/** Only the basic method (1) is known: Daylight's aromaticity model. */
	public void aromatize(int method) {
		try {
			new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(container);
		} catch (CDKException e) {
			throw new IllegalStateException(e);
		}
	}
}
