// Does the host program's part: LogDExample SMILES [name=value ...] runs logDPlugin and prints its results.
import beldetia.marvin.calculations.logDPlugin;
import beldetia.struc.Molecule;
import java.util.Properties;

public class LogDExample {
	public static void main(String[] args) throws Exception {
		Properties parameters = new Properties();
		// Arguments after the SMILES are name=value pairs; the split limit of 2 keeps any later
		// '=' in the value, and a bare name gets an empty value.
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
		}
		logDPlugin plugin = new logDPlugin();
		plugin.setParameters(parameters);
		plugin.setMolecule(new Molecule(args[0]));
		if (!plugin.run()) {
			System.out.println(plugin.getErrorMessage());
			return;
		}
		// Each result type is printed with its result at index 0, as formatted by the plugin
		// itself.
		for (Object type : plugin.getResultTypes()) {
			System.out.print(type + ":\n" + plugin.getResultAsString(type, 0, plugin.getResult(type, 0)));
		}
	}
}
