/*
 * Models one charged fragment ion derived from a peptide by wrapping a Molecules.Ion and adding a
 * charge, an extra mass offset, a peptide number and letter, a cross-link fragment and per-ion
 * loss limits. Masses are longs scaled by 1e8, and getRealMass divides by that factor to give the
 * decimal value. The loss methods never change the receiver: each builds a new Ion from the
 * wrapped ion's matching loss method and carries the other fields over. equals, hashCode and
 * toSortString let ions be collected, deduplicated and ordered.
 */
package Central;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.Molecule;

public class Ion {
	
	private Molecules.Ion ion;
	private long additionalMass;
	private int charge;
	private int pepNr;
	private String peptideLetter;
	private int maxWaterLoss;
	private int maxAmineLoss;
	private CrossLinkFragment mod;
	
	/**
	 * Computed once, when the class loads, in the same scaled long units as getMass, so isBranched
	 * can compare offsets exactly.
	 */
	static final long WATER = new Molecule("H2O").getMass();
	static final long AMMONIA = new Molecule("NH3").getMass();
	
	public Ion() {
	}
	
	public CrossLinkFragment getMod() {
		return mod;
	}

	/**
	 * This constructor gives a placeholder CrossLinkFragment, so mod is never null here, and it
	 * takes both loss limits from Settings.getMaxLosses.
	 */
	Ion(Molecules.Ion ion,int charge,long mass, int pepNr) {
		this.ion = ion;
		this.charge = charge;
		this.additionalMass = mass;
		this.pepNr = pepNr;
		this.mod = new CrossLinkFragment(" ", "",false);
		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss = maxLosses;
		this.maxWaterLoss = maxLosses;
	}

	Ion(Molecules.Ion ion, int charge, long mass, int pepNr, String peptideLetter, CrossLinkFragment mod) {
		this.ion = ion;
		this.charge = charge;
		this.additionalMass = mass;
		this.pepNr = pepNr;
		this.peptideLetter = peptideLetter;
		this.mod = mod;
		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss = maxLosses;
		this.maxWaterLoss = maxLosses;
	}
	
	public void setPeptideLetter(String pepLetter) {
		this.peptideLetter = pepLetter;
	}
	
	public String getPeptideLetter() {
		return this.peptideLetter;
	}
	
	public int getPepNr() {
		return this.pepNr;
	}
	
	public Molecules.Ion getIon() {
		return this.ion;
	}
	
	public void setIon(Molecules.Ion ion) {
		this.ion = ion;
	}
	
	/**
	 * An offset of zero, minus one water or minus one ammonia counts as linear; any other offset,
	 * such as an attached second peptide, counts as branched.
	 */
	public boolean isBranched() {
		if (additionalMass == 0 || additionalMass == -WATER || additionalMass == -AMMONIA) {
			return false;
		} else {
			return true;
		}
	}
	
	public String getSequence() {
		return this.ion.getSequence();
	}
	public String getIonSequence() {
		return this.ion.getIonSequence();
	}
	
	public char getType() {
		return this.ion.getType();
	}
	
	/**
	 * With count 3 and type 'b' this gives "b3"; with count 0 it gives " b", a leading space and
	 * no number.
	 */
	public String getTypeString() {
		if (this.ion.getCount() != 0) {
			return IonType.getIonString(this.ion.getType()) + this.ion.getCount();
		} else {
			return " " + IonType.getIonString(this.ion.getType());
		}
	}
	
	public int getCount() {
		return this.ion.getCount();
	}
	
	/**
	 * Adds the offset and one proton per extra charge, then uses integer division by the charge;
	 * for charge 1 the proton term is zero and the result is ion mass plus offset.
	 */
	public long getMass() {
		return (this.ion.getMass()+additionalMass+(charge-1)*Settings.Proton())/charge;
	}
	
	public int getCharge() {
		return this.charge;
	}

	public String getLoss() {
		return this.ion.getLoss();
	}
	
	public int getMaxWaterLoss() {
		return this.maxWaterLoss;
	}
	
	public int getMaxAmineLoss() {
		return this.maxAmineLoss;
	}
	
	public void setMaxWaterLoss(int maxWaterLoss) {
		this.maxWaterLoss = maxWaterLoss;
	}
	
	public void setMaxAmineLoss(int maxAmineLoss) {
		this.maxAmineLoss = maxAmineLoss;
	}
	
	/**
	 * The copy keeps this ion's loss limits instead of the Settings defaults that the constructor
	 * sets.
	 */
	Ion specPrecloss() {
		Ion newIon = new Ion(this.getIon().specPrecloss(),this.getCharge(),this.additionalMass,this.getPepNr(),getPeptideLetter(),getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	Ion specificloss() {
		Ion newIon = new Ion(this.getIon().specificloss(), this.getCharge(), this.additionalMass, this.getPepNr(), getPeptideLetter(),getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	public Ion waterloss() {
		Ion newIon = new Ion(this.getIon().waterloss(), this.getCharge(), this.additionalMass, this.getPepNr(),getPeptideLetter(),getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	public Ion amineloss() {
		Ion newIon = new Ion(this.getIon().amineloss(), this.getCharge(), this.additionalMass, this.getPepNr(), getPeptideLetter(),getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	/**
	 * Returns null when the amino acid's code does not appear in the ion sequence, so callers must
	 * check for null. The new ion keeps the Settings loss limits, not this ion's.
	 */
	Ion aaSpecificLoss(Aminoacid aa) {
		if (this.getIonSequence().contains(String.valueOf(aa.getCode()))) {
			Ion newIon = new Ion(this.getIon().aaSpecificLoss(aa.getSpecificLoss()),this.getCharge(),this.additionalMass,this.getPepNr(),getPeptideLetter(),getMod());
			return newIon;
		} else {
			return null;
		}
	}
	
	public double getProbability() {
		return this.ion.getProbabilty();
	}
	
	@Override
	public int hashCode() {
		// Truncates the wrapped ion's real mass to an int, so ions of nearly equal mass share a
		// hash bucket.
		return (int) ion.getRealMass();
	}
	
	@Override
	public boolean equals(Object obj) {
		// A non-Ion argument fails the cast and a null argument fails on getIon; both exceptions
		// are caught and give false.
		try {
			Ion ion = (Ion) obj;
			// mod is compared by reference, so two equal but separate fragment objects make the
			// ions unequal.
			if (this.ion.equals(ion.getIon()) && charge == ion.charge && mod == ion.mod && getMass() == ion.getMass() && pepNr == ion.getPepNr()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public int getMassLoss() {
		return this.ion.getMassLoss();
	}
	
	public double getRealMass() {
		double real = getMass()/1e8;
		return real;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s%s%s+%s%s %s\t%s", this.ion.getSequence(),this.ion.getType(),this.ion.getCount(),this.peptideLetter,this.charge,this.ion.getLoss(),getRealMass(),this.mod);
	}
	
	public String toBoxString() {
		// This replaces a null peptideLetter with "" on the object itself, not only in the output.
		if (peptideLetter == null) {
			peptideLetter = "";
		}
		String lossString = "";
		int massLoss = this.ion.getMassLoss();
		if (massLoss != 0) {
			lossString = "(-" + massLoss + ")";
		}
		String name;
		try {
			name = mod.getName();
		} catch (NullPointerException e) {
			name = "";
		}
		int count = this.ion.getCount();
		// Ions with a count show the ion string with the count as a subscript and include the mod
		// name; those without show the raw sequence and leave the name out.
		if (count != 0) {
			return String.format("%s<sub>%s</sub>%s%s%s<sup>%s" + Settings.getSign() + "</sup>", this.ion.getIonString(),count,peptideLetter,name,lossString,this.charge);
		} else {
			return String.format("%s%s%s<sup>%s" + Settings.getSign() + "</sup>", this.ion.getSequence(),peptideLetter,lossString,this.charge);
		}
	}
	
	/**
	 * Concatenates the fields with no separators, for example peptide 1, type 'y', charge 2, loss
	 * 0 and an empty name give "1y20". The catch covers a null mod.
	 */
	String toSortString() {
		try {
			return String.format("%s%s%s%s%s", this.pepNr, this.ion.getType(),this.charge,this.ion.getMassLoss(),this.mod.getName());
		} catch (NullPointerException e) {
			return String.format("%s%s%s%s%s", this.pepNr, this.ion.getType(),this.charge,this.ion.getMassLoss(),"");
		}
	}

}
