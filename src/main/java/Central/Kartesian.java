/*
 * Stores one atom position exactly as the constructor receives it: model number, one-character
 * chain, residue number, amino acid text and x, y, z coordinates. There is no setter, so the
 * values stay as constructed.
 */
package Central;

/**
 * Cartesian coordinates of a C-alpha atom of a PDB file
 *
 */
public class Kartesian {

	private int model;
	private char chain;
	private int residue;
	private String aa;
	private double x;
	private double y;
	private double z;

	public Kartesian(int model, char chain, int residue, String aa, double x, double y, double z) {
		this.model = model;
		this.chain = chain;
		this.residue = residue;
		this.aa = aa;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getModel() {
		return model;
	}

	public char getChain() {
		return chain;
	}

	public int getResidue() {
		return residue;
	}

	public String getAA() {
		return aa;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
