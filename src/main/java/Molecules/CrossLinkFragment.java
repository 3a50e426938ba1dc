package Molecules;

/**
 * A fragment that a cleavable cross-linker leaves on the peptide at one of its sites
 *
 */
public class CrossLinkFragment extends Molecule {

	private boolean essential;

	/**
	 * essential sets the 1 or 0 in the last field of toString.
	 */
	public CrossLinkFragment(String name, String elementCode, boolean essential) {
		super(name, elementCode);
		this.essential = essential;
	}

	public boolean isEssential() {
		return essential;
	}

	/**
	 * The settings file row name;composition;essential (1 or 0)
	 */
	@Override
	public String toString() {
		return getName() + ";" + getElementCode() + ";" + (essential ? "1" : "0");
	}
}
