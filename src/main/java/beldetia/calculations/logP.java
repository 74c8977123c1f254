package beldetia.calculations;

import static beldetia.marvin.calculations.logDPlugin.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.ALOGPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IDescriptorResult;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tautomers.InChITautomerGenerator;

/**
 * logP of the uncharged molecule by the methods numbered as logDPlugin's METHOD_ constants: 1 VG
 * (CDK ALOGP), 2 KLOP (CDK XLogP), 3 PHYS (CDK JPlogP), 4 the user fragment file, 5 the weighted
 * mean of the four.
 */
public class logP {
	private static File getUserlogPFragmentFile() {
		String path = System.getProperty("beldetia.logP.userFragments");
		// The system property, when set, overrides the default file in the user's home directory.
		return path != null ? new File(path) : new File(System.getProperty("user.home"), ".beldetia/logP_user.txt");
	}

	public static boolean isUserlogPFragmentFileAvailable() {
		return getUserlogPFragmentFile().isFile();
	}

	/** With tautomers, the mean logP over the molecule's InChI tautomers. */
	public static double calclogP(IAtomContainer mol, int method, double[] weights, boolean tautomers) throws Exception {
		if (!tautomers) {
			return calclogP(mol, method, weights);
		}
		// An empty tautomer list gives 0/0, which is NaN.
		List<IAtomContainer> forms = new InChITautomerGenerator().getTautomers(mol);
		double sum = 0;
		for (IAtomContainer form : forms) {
			sum += calclogP(form, method, weights);
		}
		return sum / forms.size();
	}

	/** A method whose weight is 0 is not computed in the weighted mean. */
	private static double calclogP(IAtomContainer mol, int method, double[] weights) throws Exception {
		if (method != METHOD_WEIGHTED) {
			return calclogP(mol, method);
		}
		double sum = 0, weightSum = 0;
		// Indices 0..3 stand for methods 1..4, matching the METHOD_ numbering in the class
		// comment. If every weight is 0, the result is 0/0, which is NaN. The default weight of 0
		// for user means the fragment file is never read.
		for (int i = 0; i < 4; i++) {
			if (weights[i] != 0) {
				sum += weights[i] * calclogP(mol, i + 1);
				weightSum += weights[i];
			}
		}
		return sum / weightSum;
	}

	private static double calclogP(IAtomContainer mol, int method) throws Exception {
		if (method == METHOD_USER_DEFINED) {
			// Each line of the fragment file: a SMARTS pattern and its contribution.
			double sum = 0;
			// A line that does not have exactly two whitespace-separated fields is skipped. A
			// missing file throws. For example, hexane with [CH3] 0.5 and [CH2] 0.4 gives 2×0.5 +
			// 4×0.4 = 2.6.
			for (String line : Files.readAllLines(getUserlogPFragmentFile().toPath())) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2) {
					sum += Double.parseDouble(fields[1]) * SmartsPattern.create(fields[0]).matchAll(mol).countUnique();
				}
			}
			return sum;
		}
		// Any method other than VG or KLOP falls through to JPlogP.
		IMolecularDescriptor descriptor = method == METHOD_VG ? new ALOGPDescriptor() : method == METHOD_KLOP ? new XLogPDescriptor() : new JPlogPDescriptor();
		IDescriptorResult result = descriptor.calculate(mol).getValue();
		// CDK's ALOGP returns an array whose first value is ALogP. The other two descriptors
		// return a single double.
		return result instanceof DoubleResult ? ((DoubleResult) result).doubleValue() : ((DoubleArrayResult) result).get(0);
	}
}
