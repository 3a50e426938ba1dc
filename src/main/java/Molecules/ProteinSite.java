/*
 * A cut position in a protein, tied to its ProteaseSite. It takes that site's forbidden flag as
 * its start value, and the flag can then change for this position alone.
 */
package Molecules;

/**
 * A position in a protein sequence where a protease site cuts
 *
 */
public class ProteinSite {

	private ProteaseSite proteaseSite;
	private int cleavageSite;
	private boolean forbidden;

	public ProteinSite(ProteaseSite site, int cleavageSite) {
		this.proteaseSite = site;
		this.cleavageSite = cleavageSite;
		// The flag is copied once, so a later setForbidden changes only this position and not the
		// shared ProteaseSite.
		this.forbidden = site.getForbidden();
	}

	public ProteaseSite getProteaseSite() {
		return proteaseSite;
	}

	public int getCleavageSite() {
		return cleavageSite;
	}

	public boolean getForbidden() {
		return forbidden;
	}

	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}
}
