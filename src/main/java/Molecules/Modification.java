package Molecules;

/**
 * A modification given as substitution of one amino acid code by another (e.g. M by m)
 *
 */
public class Modification {

	private char from;
	private char to;
	/**
	 * Limits how many residues of one peptide may carry this substitution; 0 removes the limit.
	 */
	private int maxMod;

	/**
	 * @param maxMod maximum number of modified residues per peptide, 0 for no limit
	 */
	public Modification(char from, char to, int maxMod) {
		// from is the unmodified residue code and to is the code that replaces it.
		this.from = from;
		this.to = to;
		this.maxMod = maxMod;
	}

	public char getFrom() {
		return from;
	}

	public char getTo() {
		return to;
	}

	public int getMaxMod() {
		return maxMod;
	}
}
