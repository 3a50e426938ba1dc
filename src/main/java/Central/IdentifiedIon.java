/*
 * Records a theoretical fragment ion matched to a measured peak, together with its intensity, mass
 * error and position within its peptide.
 */
package Central;

import Main.Settings;

public class IdentifiedIon {

	private Ion ion;
	private double measured;
	private double intensity;
	private double relIntensity;
	private double deviation;
	private int ionPos;
	private int peptide;
	
	
	IdentifiedIon(Ion ion, double measured, double intensity, double relIntensity) {
		this.ion = ion;
		this.measured = measured;
		this.intensity = intensity;
		this.relIntensity = relIntensity; 
		// With the unit flag off the error is absolute, with it on it is in ppm: measured 500.001
		// against 500.0 gives 0.001 or 2.0.
		if (!Settings.getMS2Unit()) 
			this.deviation = measured - ion.getRealMass();
		else
			this.deviation = (measured - ion.getRealMass()) / ion.getRealMass() * 1E6;
		
		this.peptide = ion.getPepNr();
		
		IonType type = ion.getIon().getIonType();
		// In a 10-residue peptide, count 2 gives position 3 for an N-terminal ion and 7 for a
		// C-terminal one. Ion types of neither kind get -1.
		if (type.isNTerminal())
			this.ionPos = ion.getCount() + 1;
		else if (type.isCTerminal())
			this.ionPos = ion.getSequence().length() - ion.getCount() - 1;
		else 
			this.ionPos = -1;
	}

	public double getRelIntensity() {
		return relIntensity;
	}

	public int getPeptide() {
		return peptide;
	}
	
	public int getIonPos() {
		return ionPos;
	}

	public double getMeasured() {
		return measured;
	}

	public double getIntensity() {
		return intensity;
	}

	public double getDeviation() {
		return deviation;
	}

	public double getRelDeviation() {
		// Gives the error as a fraction of the MS2 tolerance, e.g. 2 ppm with a precision of 10
		// gives 0.2.
		return Math.abs(deviation / Settings.getPrecisionMS2());
	}
	
	public Ion getIon() {
		return ion;
	}
	
	
	/**
	 * Matches on charge, type, peptide, count, loss and modification; measured mass and intensity
	 * are ignored.
	 */
	public boolean compare(IdentifiedIon ion) {
		Ion thisIon = this.getIon();
		Ion nextIon = ion.getIon();
		if (thisIon.getCharge() == nextIon.getCharge() &&
		thisIon.getType() == nextIon.getType() &&
		thisIon.getPepNr() == nextIon.getPepNr() &&
		thisIon.getCount() == nextIon.getCount() &&
		thisIon.getLoss().equals(nextIon.getLoss()) &&
		thisIon.getMod() == nextIon.getMod()) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		return String.format("%s %s;%s;%s;%s", this.ion.toSortString(), this.ion.getLoss(), this.ion.getRealMass(), this.measured, this.intensity);
	}
	
	/**
	 * Joins the peptide number, ion type and count with no separator between them.
	 */
	String toUniqueFragmentationSiteString() {
		return String.format("%s%s%s", this.peptide, this.ion.getType(), this.ion.getCount());
	}
	
}
