/*
 * Models one cross-link identification hypothesis: two peptides joined by a linker, one peptide
 * carrying a dead-end linker molecule, or one peptide linked to itself. The constructors copy the
 * peptides, work out the link category and store the combined precursor mass as a fixed-point long
 * scaled by 1e8. isValidCandidate filters hypotheses against the specificities and the mass window
 * from Settings. getIon builds fragment ions that carry the linked mass only once the link site is
 * in the fragment; saveTransitions drives it through Core and prints the resulting ion list.
 */
package Central;

import Main.Database;
import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Candidate {

	private Peptide pep1, pep2;
	private CrossLinker xl;
	/**
	 * Fixed-point mass: getRealMass divides it by 100000000, so a value of 150000000000 reads as
	 * 1500.0.
	 */
	private long mass;
	/**
	 * Greater of the two peptide decoy flags, so any decoy peptide marks the whole candidate.
	 */
	private int decoy;

	private String pep1Letter = "ɑ", pep2Letter = "β";
	/**
	 * One of the DEADEND…INTRAPROTEIN codes below; it picks the branch in nearly every method
	 * here.
	 */
	private int crossLinkType;

	private Molecule deadEndMolecule = null;

	private boolean isIsotopicallyCoded = false;

	private boolean isLight = true, isIntraProtein = false;

	/**
	 * Stays -1 until setPreScore is called.
	 */
	private double preScore = -1;

	public static final int DEADEND = 0, INTRAPEPTIDE = 1, INTERPROTEIN = 2, MOD_PEPTIDE = 3, INTRAPROTEIN = 4;
	public static final boolean PEP1 = true, PEP2 = false;

	/**
	 * For the second slot, dead-end and intrapeptide candidates return a fixed label, because
	 * their pep2 is only a placeholder peptide.
	 */
	public String getProtein(boolean ofPeptide) {

		if (ofPeptide) {

			return pep1.getGeneNames();

		} else {
			switch (crossLinkType) {

			case Candidate.DEADEND:

				return "dead-end";

			case Candidate.INTRAPEPTIDE:

				return "intrapeptidal";

			default:

				return pep2.getGeneNames();
			}
		}

	}

	public boolean isIntraProtein() {
		return isIntraProtein;
	}

	/**
	 * The dead-end branch returns the element code of the attached molecule, so equals compares
	 * dead-ends by that code.
	 */
	public String getPeptideSequence(boolean ofPeptide) {

		if (ofPeptide) {
			return pep1.getFullSequence();
		} else {

			switch (crossLinkType) {

			case Candidate.DEADEND:

				return deadEndMolecule.getElementCode();

			case Candidate.INTRAPEPTIDE:

				return "-";

			default:

				return pep2.getFullSequence();
			}

		}

	}

	/**
	 * The specificities come from this candidate's linker, but the local xl declared below shadows
	 * the field, so the inter/intra-protein mass check uses the linker from Settings and its light
	 * flag.
	 */
	public boolean isValidCandidate() {

		String spec1 = xl.getSpecificity1(), spec2 = xl.getSpecificity2();
		String peptide1 = pep1.getSequence();
		CrossLinker xl = Settings.getCrosslinker();
		boolean isLight = xl.isLight();

		switch (crossLinkType) {

		case Candidate.DEADEND:

			if (getRealMass() > Settings.getMinMass() && getRealMass() < Settings.getMaxMass())
				for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {

					// A dead-end needs only one non-excluded residue that matches either
					// specificity.
					if ((spec1.contains(peptide1.charAt(linkpos1) + "") || spec2.contains(peptide1.charAt(linkpos1) + ""))
							&& !pep1.isExcluded(linkpos1)) {
						return true;
					}
				}

			break;

		case Candidate.INTRAPEPTIDE:

			if (getRealMass() > Settings.getMinMass() && getRealMass() < Settings.getMaxMass())
				for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < peptide1.length(); linkpos2++) {

						// The two sites must be distinct positions, so a peptide with a single
						// reactive residue is rejected.
						if (spec1.contains(peptide1.charAt(linkpos1) + "")
								&& spec2.contains(peptide1.charAt(linkpos2) + "") && (linkpos1 != linkpos2)
								&& !pep1.isExcluded(linkpos1) && !pep1.isExcluded(linkpos2)) {
							return true;
						}
					}
				}

			break;

		case Candidate.INTERPROTEIN:
		case Candidate.INTRAPROTEIN:

			int dec1 = pep1.getDecoy(), dec2 = pep2.getDecoy();
			String peptide2 = pep2.getSequence();

			// Peptides must share a decoy flag, unless mixed target-decoy pairs are enabled and at
			// least one side is a target (flag 0).
			if (dec1 == dec2 || (Settings.getMixedTargetDecoy() && (dec1 == 0 || dec2 == 0)))
				for (int linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {

					for (int linkpos2 = 0; linkpos2 < peptide2.length(); linkpos2++) {

						if (pep1.isExcluded(linkpos1) || pep2.isExcluded(linkpos2))
							continue;

						if (spec1.contains(peptide1.charAt(linkpos1) + "") && spec2.contains(peptide2.charAt(linkpos2) + "")
								|| spec2.contains(peptide1.charAt(linkpos1) + "")
										&& spec1.contains(peptide2.charAt(linkpos2) + "")) {

							// The mass does not depend on the link positions, so the first
							// reactive pair decides the result on its own.
							double mass = pep1.getRealMass() + pep2.getRealMass() + xl.getRealMass(isLight);

							if (mass < Settings.getMaxMass() && mass > Settings.getMinMass()) {
								return true;
							}

						}

					}
				}

			break;

		}

		return false;

	}

	public Molecule getAsMolecule() {

		ArrayList<Molecule> components = new ArrayList<Molecule>();

		components.add(pep1.getAsMolecule());

		// Intrapeptide candidates add no second component, because their pep2 is only a
		// placeholder.
		if (crossLinkType == Candidate.DEADEND)
			components.add(getDeadEndMolecule());
		else if (crossLinkType != Candidate.INTRAPEPTIDE)
			components.add(pep2.getAsMolecule());

		components.add(xl);

		return Molecule.combineMolecules(components);

	}

	/**
	 * True when both peptides map to the same protein ID and one starts right after the other
	 * ends, e.g. ends at 10 and starts at 11. A null anywhere on the lookup path is swallowed and
	 * gives false.
	 */
	public static boolean isConsecutivePeptides(Peptide pep1, Peptide pep2) {

		try {

			Database.DBPeptide p1 = pep1.getDbEntry(), p2 = pep2.getDbEntry();

			for (PeptidePosition pepPos1 : p1.getPosition()) {

				int id1 = pepPos1.getProteinID();

				for (PeptidePosition pepPos2 : p2.getPosition()) {

					int id2 = pepPos2.getProteinID();

					if (id1 == id2)

						if (pepPos1.getStart() - pepPos2.getEnd() == 1 || pepPos2.getStart() - pepPos1.getEnd() == 1)
							return true;
				}

			}

		} catch (NullPointerException e) {

		}

		return false;

	}

	public Candidate(Peptide pep1, Peptide pep2, CrossLinker xl) {

		this.pep1 = new Peptide(pep1);
		this.pep2 = new Peptide(pep2);
		this.xl = xl;
		this.setIsotopicallyCoded(pep1.isIsotopicallyCoded() || pep2.isIsotopicallyCoded() || xl.isIsotopicallyCoded());

		long pep1Mass = this.pep1.getMass(), pep2Mass = this.pep2.getMass();

		// Each peptide mass presumably carries a proton, so one is taken off so the sum keeps only
		// one.
		mass = pep1Mass + pep2Mass + xl.getMass(xl.isLight()) - Settings.Proton();

		decoy = Math.max(pep1.getDecoy(), pep2.getDecoy());

		// Swaps so the heavier peptide is always pep1 (alpha). The copies are taken from the
		// arguments, because this.pep1 and this.pep2 are already set.
		if (pep1Mass < pep2Mass) {

			this.pep2 = new Peptide(pep1);
			this.pep1 = new Peptide(pep2);
		}

		// Strips the decoy prefix and splits on '/', '(' and ')', so a name shared across peptides
		// counts even if one is a decoy.
		String[] pep1Names = this.pep1.getGeneNames().replaceAll("^" + Database.DECOY_IDENTIFIER, "").split("[/\\(\\)]");
		String[] pep2Names = this.pep2.getGeneNames().replaceAll("^" + Database.DECOY_IDENTIFIER, "").split("[/\\(\\)]");

		for (String name1 : pep1Names) {
			// Empty fragments from the split are skipped, so two blank pieces never count as a
			// shared protein.
			if (name1.length() > 0)
				for (String name2 : pep2Names) {
					if (name1.equals(name2)) {

						isIntraProtein = true;
					}
				}
		}

		if (isIntraProtein()) {
			crossLinkType = Candidate.INTRAPROTEIN;

		} else {
			crossLinkType = Candidate.INTERPROTEIN;
		}

	}

	/**
	 * Only the integer part of the real mass is used. Since equals needs equal masses, equal
	 * candidates always hash the same.
	 */
	public int hashCode() {

		return (int) this.getRealMass();

	}

	public boolean equals(Object o) {

		// The cast is unchecked, so a non-Candidate argument throws ClassCastException instead of
		// returning false.
		Candidate cand = (Candidate) o;

		boolean result = false;

		if (cand.getMass() == this.getMass()) {

			String pepA1 = this.getPeptideSequence(PEP1);
			String pepA2 = this.getPeptideSequence(PEP2);

			String pepB1 = cand.getPeptideSequence(PEP1);
			String pepB2 = cand.getPeptideSequence(PEP2);

			// Peptide order is ignored, so A-B equals B-A at the same mass.
			if ((pepA1.equals(pepB1) && pepA2.equals(pepB2)) || (pepA1.equals(pepB2) && pepA2.equals(pepB1))) {

				result = true;

			}

		}

		return result;

	}

	/**
	 * Used for dead-end and intrapeptide candidates. pep2 becomes a placeholder peptide with a
	 * fixed score of 20, and unlike the two-peptide constructor no proton is subtracted.
	 */
	public Candidate(Peptide pep1, CrossLinker xl, int crossLinkType, Molecule deadEndMolecule) {

		this.pep1 = new Peptide(pep1);
		this.xl = xl;

		long pep1Mass = pep1.getMass();

		this.setIsotopicallyCoded(pep1.isIsotopicallyCoded() || xl.isIsotopicallyCoded());

		if (crossLinkType == Candidate.DEADEND) {

			this.deadEndMolecule = deadEndMolecule;
			pep2 = new Peptide("0");

			mass = pep1Mass + xl.getMass(xl.isLight()) + deadEndMolecule.getMass();

		} else {

			pep2 = new Peptide("1");

			mass = pep1Mass + xl.getMass(xl.isLight());

		}

		pep2.setPepScore(20);

		decoy = pep1.getDecoy();
		pep1Letter = "ɑ";
		pep2Letter = " ";

		this.crossLinkType = crossLinkType;

		isIntraProtein = true;

	}

	/**
	 * pep2 is always set by both constructors, so the null check only matters if a subclass or
	 * reflection clears it.
	 */
	public void refresh() {

		pep1.reCalculateIons();

		if (pep2 != null) {
			pep2.reCalculateIons();

		}
	}

	public String toString() {

		switch (crossLinkType) {

		case Candidate.DEADEND:
			return String.format("%s	%s	%s dead-end", this.getRealMass(), xl.getName(xl.isLight()),
					pep1.getFullSequence());

		case Candidate.INTRAPEPTIDE:

			return String.format("%s	%s	%s intrapeptidal", this.getRealMass(), xl.getName(xl.isLight()),
					pep1.getFullSequence());

		case Candidate.INTERPROTEIN:
		case Candidate.INTRAPROTEIN:
			return String.format("%s	%s	%s with %s", this.getRealMass(), xl.getName(xl.isLight()),
					pep1.getFullSequence(), pep2.getFullSequence());

		}

		return " ";
	}

	/**
	 * Semicolon-separated row: neutral mass (real mass minus one proton), real mass, alpha
	 * sequence and position, then the second peptide or a label. The dead-end branch puts the
	 * placeholder's protein in the fifth column.
	 */
	public String toListEntry() {

		switch (crossLinkType) {

		case Candidate.DEADEND:
			return String.format("%s;%s;%s;%s;%s;%s", this.getRealMass() - Settings.ProtonRealMass(),
					this.getRealMass(), pep1.getFullSequence(), pep1.getPosition(), pep2.getProtein(), "");

		case Candidate.INTRAPEPTIDE:

			return String.format("%s;%s;%s;%s;%s;%s", this.getRealMass() - Settings.ProtonRealMass(), this.getRealMass(),
					pep1.getFullSequence(), pep1.getPosition(), "intrapeptidal", "");

		case Candidate.INTERPROTEIN:
		case Candidate.INTRAPROTEIN:
			return String.format("%s;%s;%s;%s;%s;%s", this.getRealMass() - Settings.ProtonRealMass(), this.getRealMass(),
					pep1.getFullSequence(), pep1.getPosition(), pep2.getFullSequence(), pep2.getPosition());

		}

		return " ";
	}

	public String toFileName() {

		switch (crossLinkType) {

		case Candidate.DEADEND:
			return String.format("%s-%s", pep1.getSequence(), "[h]");

		case Candidate.INTRAPEPTIDE:

			return String.format("%s-%s", pep1.getSequence(), "[i]");

		case Candidate.INTERPROTEIN:
		case Candidate.INTRAPROTEIN:
			return String.format("%s-%s", pep1.getSequence(), pep2.getSequence());

		}

		return " ";
	}

	/**
	 * Returns one fragment ion, or null if the fragment cannot exist under the link geometry. A
	 * non-null mod only applies to fragments that hold the link site, and the unmodified form gets
	 * the full attached mass.
	 */
	public Ion getIon(char type, int x, boolean ofPeptide, LinkPositions linkPos, int charge, CrossLinkFragment mod,
			boolean includePTM) {

		Peptide thisPeptide;
		Peptide otherPeptide;
		int linkPosition;

		switch (crossLinkType) {

		case Candidate.DEADEND:
			linkPosition = ofPeptide ? linkPos.getIntPos1() : linkPos.getIntPos2();

			thisPeptide = getPeptide(ofPeptide);

			long additionalMass = 0;

			int peplength = thisPeptide.getSequence().length();

			Ion ion = new Ion();

			IonType ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {

				// N-terminal fragment x holds the link site once x reaches linkPosition; before
				// that it is a plain peptide ion.
				if (x < linkPosition)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else {
					additionalMass = deadEndMolecule.getMass() + getLinker().getMass();

					mod = null;

				}
			}

			else if (ionType.isCTerminal()) {

				// C-terminal example: length 10, x = 3 gives 10 - 3 - 1 = 6. A link at 5 leaves
				// the ion plain; a link at 6 adds the dead-end and linker mass.
				if (peplength - x - 1 > linkPosition)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else {
					additionalMass = deadEndMolecule.getMass() + getLinker().getMass();

					mod = null;

				}

			}

			if (charge < 1)
				charge = 1;

			Molecules.Ion pepIon = thisPeptide.getIon(type, x);

			if (pepIon == null)
				return null;

			int pep;
			String pepLetter;

			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;

			}

			if (includePTM) {
				long ptmMass = getPeptide(ofPeptide).getPTMMass();

				// A PTM mass of exactly 1 makes the method return no ion instead of adding it.
				if (ptmMass == 1) {
					return null;
				} else
					additionalMass += ptmMass;

			}

			ion = new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

			return ion;

		case Candidate.INTRAPEPTIDE:

			int linkPos1, linkPos2;

			// Sites are sorted so linkPos1 is always the lower index, whatever order LinkPositions
			// holds them in.
			linkPos1 = Math.min(linkPos.getIntPos1(), linkPos.getIntPos2());
			linkPos2 = Math.max(linkPos.getIntPos1(), linkPos.getIntPos2());

			thisPeptide = getPeptide(ofPeptide);

			additionalMass = 0;

			peplength = thisPeptide.getSequence().length();

			ion = new Ion();

			ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {

				// With sites 2 and 5 and no mod: x = 0 and 1 are plain, x = 2 to 4 give null (only
				// one end of the loop is inside), and x of 5 or more carries the linker mass.
				if (x < linkPos1)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else if (x > linkPos2 - 1) {

					additionalMass = getLinker().getMass();

					mod = null;

				} else
					return null;
			}

			else if (ionType.isCTerminal()) {

				// Mirror rule for C-terminal ions. With length 10 and sites 2 and 5: x below 4 is
				// plain, x from 4 to 6 gives null, and x above 6 gets the linker mass.
				if (x < peplength - linkPos2 - 1)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else if (x > peplength - linkPos1 - 2) {

					additionalMass = getLinker().getMass();

					mod = null;

				} else
					return null;
			}

			if (charge < 1)
				charge = 1;

			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;

			}

			pepIon = thisPeptide.getIon(type, x);

			if (pepIon == null)
				return null;

			if (includePTM) {
				long ptmMass = getPeptide(ofPeptide).getPTMMass();

				if (ptmMass == 1) {
					return null;
				} else
					additionalMass += ptmMass;

			}

			ion = new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

			return ion;

		case Candidate.INTERPROTEIN:
		case Candidate.INTRAPROTEIN:

			linkPosition = ofPeptide ? linkPos.getIntPos1() : linkPos.getIntPos2();

			thisPeptide = getPeptide(ofPeptide);
			otherPeptide = getPeptide(!ofPeptide);

			additionalMass = 0;

			peplength = thisPeptide.getSequence().length();

			CrossLinker xl = this.getLinker();
			long xlMass = xl.getMass(xl.isLight());

			ion = new Ion();

			ionType = IonType.getIonType(type);

			if (ionType.isNTerminal()) {

				if (x < linkPosition)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else {
					// A fragment holding the site carries the whole partner peptide plus linker,
					// less one proton, matching the precursor formula.
					additionalMass = otherPeptide.getMass() + xlMass - Settings.Proton();

					mod = null;

				}
			}

			else if (ionType.isCTerminal()) {

				if (peplength - x - 1 > linkPosition)
					if (mod != null)
						return null;
					else
						mod = null;
				else if (mod != null)
					additionalMass = mod.getMass();
				else {
					additionalMass = otherPeptide.getMass() + xlMass - Settings.Proton();

					mod = null;

				}

			}

			if (charge < 1)
				charge = 1;

			if (ofPeptide) {
				pep = 1;
				pepLetter = pep1Letter;
			} else {
				pep = 2;
				pepLetter = pep2Letter;

			}

			pepIon = thisPeptide.getIon(type, x);

			if (pepIon == null)
				return null;

			if (includePTM) {
				long ptmMass = getPeptide(ofPeptide).getPTMMass();

				if (ptmMass == 1) {
					return null;
				} else
					additionalMass += ptmMass;

			}

			ion = new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);

			return ion;

		}

		return null;

	}

	/**
	 * The mass uses the same formula as the constructor that matches the cross-link type.
	 */
	public void setCrossLinker(CrossLinker xl) {
		this.xl = xl;

		long pep1Mass = pep1.getMass(), pep2Mass = pep2.getMass();

		if (crossLinkType == Candidate.INTERPROTEIN || crossLinkType == Candidate.INTRAPROTEIN)
			mass = pep1Mass + pep2Mass + xl.getMass(xl.isLight()) - Settings.Proton();
		else if (crossLinkType == Candidate.DEADEND)
			mass = pep1Mass + xl.getMass(xl.isLight()) + deadEndMolecule.getMass();
		else
			mass = pep1Mass + xl.getMass(xl.isLight());

	}

	public int getCrossLinkType() {
		return crossLinkType;
	}

	public String getPep1Letter() {
		return pep1Letter;
	}

	public String getPep2Letter() {
		return pep2Letter;
	}

	public int getDecoy() {
		return decoy;
	}

	public long getMass() {

		return mass;

	}

	public CrossLinker getLinker() {

		return xl;

	}

	public double getRealMass() {

		double real = (double) this.mass / 100000000;
		return real;
	}

	/**
	 * m/z for charge z: one proton is assumed already present, so z - 1 more are added before
	 * dividing. For z = 1 this equals getRealMass().
	 */
	public double getRealMass(int z) {

		return (((double) (mass + (z - 1) * Settings.Proton()) / 100000000)
				/ (double) z);
	}

	public Peptide getPeptide(boolean ofPeptide) {

		Peptide temp;

		if (ofPeptide) {
			temp = pep1;
		} else {

			temp = pep2;

		}

		return temp;
	}

	public Molecule getDeadEndMolecule() {

		return deadEndMolecule;
	}

	boolean containsPTM() {

		// An underscore in either full sequence is taken to mark a modified residue.
		if (!pep1.getFullSequence().contains("_") && !pep2.getFullSequence().contains("_"))
			return false;
		else
			return true;
	}

	public boolean isIsotopicallyCoded() {
		return isIsotopicallyCoded;
	}

	private void setIsotopicallyCoded(boolean isIsotopicallyCoded) {
		this.isIsotopicallyCoded = isIsotopicallyCoded;
	}

	public boolean isLight() {
		return isLight;
	}

	public void setLight(boolean isLight) {
		this.isLight = isLight;
	}

	public double getPreScore() {
		return preScore;
	}

	public void setPreScore(double preScore) {
		this.preScore = preScore;
	}

	public void saveTransitions(int z, LinkPositions linkPos, PrintStream out) {

		// Setting the global minimum mass to 100 changes Settings for every later caller, not just
		// this export.
		Spectrum spec = new Spectrum();
		Settings.setMinMass(100);

		// Writes a header with charge, m/z, description and link positions, and echoes a shorter
		// form to stdout.
		out.println(
				z + "+ " + getRealMass(z) + " " + this.toString() + " " + linkPos.getLinkPos1() + "-" + linkPos.getLinkPos2());

		System.out.println(z + "+ " + getRealMass(z) + " " + this.toString());

		spec.setCharge(z);
		Core core = new Core(this, spec);

		// The ion types must be set on the Core before calculateIons is called.
		core.setIonType();

		ArrayList<Ion> ions = core.calculateIons(linkPos, true, true);

		// A set, so ions with the same label and mass are printed once.
		Set<String> ionStrings = new HashSet<String>();

		for (Ion ion : ions)

			if (ion.getRealMass() > 50 && ion.getRealMass() < 1500) {

				String mod = "";
				if (ion.getMod() != null)
					mod = ion.getMod().getName() + "";

				String loss = ion.getLoss();

				ionStrings.add(String.format("%s,%s",
						ion.getTypeString() + ion.getPeptideLetter() + mod + loss + "(" + ion.getCharge() + "+)",
						ion.getRealMass()));

			}

		ArrayList<String> outStrings = new ArrayList<String>(ionStrings);

		// The sort is lexicographic on the label string, not by mass.
		Collections.sort(outStrings);

		for (String outString : outStrings) {

			// Removes literal "null" text left by absent mod or loss parts, and all whitespace.
			out.println(outString.replaceAll("null", "").replaceAll("\\s", ""));

		}

	}

}
