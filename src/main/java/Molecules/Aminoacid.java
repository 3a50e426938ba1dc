package Molecules;

/**
 * An amino acid (or a peptide or protein terminus) with its one-letter code
 *
 */
public class Aminoacid extends Molecule {

	private char code;
	private Molecule specificLoss;
	/**
	 * Starts false and changes only through setUsed.
	 */
	private boolean used = false;

	/**
	 * elementCode goes to Molecule. code is the one-letter symbol and specificLoss the residue's
	 * own loss, both kept as given.
	 */
	public Aminoacid(String name, char code, String elementCode, Molecule specificLoss) {
		super(name, elementCode);
		this.code = code;
		this.specificLoss = specificLoss;
	}

	public char getCode() {
		return code;
	}

	public Molecule getSpecificLoss() {
		return specificLoss;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}
}
