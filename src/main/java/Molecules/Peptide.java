package Molecules;

import Central.IonType;
import Central.PeptidePosition;

import Main.Database;
import Main.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class Peptide {

	/**
	 * Class describing a peptide and all its properties.
	 *
	 */

	private long mass; // in pD
	private long heavyMass = 0; // in pD
	private boolean isLight;
	private boolean isIsotopicallyCoded;
	private final String fullSequence; // Sequence including modification suffix
	private final String croppedSequence; // Sequence without modification suffix
	private Map<String, Ion> ions = new HashMap<>();
	private boolean ionsCalculated;
	private double pepScore = -1;
	private Database.DBPeptide dbEntry;

	/** Short version, not precalculating ions (Only for Modifications) **/
	public Peptide(String sequence) {
		this.fullSequence = sequence;
		// Text after the first "_" is the modification formula. The cropped sequence is the part
		// before it, which may include terminal markers such as "[" and "]".
		this.croppedSequence = fullSequence.split("_")[0];
		this.ionsCalculated = false;
		this.mass = calculateMass();
		this.dbEntry = null;
	}

	/** Copy constructor **/
	public Peptide(Peptide pep) {
		// heavyMass, isLight and isIsotopicallyCoded are not carried over, so the copy reports
		// only the light mass. The ion map entries are shared with the source.
		this.mass = pep.getMass();
		this.fullSequence = pep.getFullSequence();
		this.croppedSequence = pep.getSequence();
		this.ions.putAll(pep.ions);
		this.ionsCalculated = pep.ionsCalculated;
		this.pepScore = pep.getPepScore();
		this.dbEntry = pep.dbEntry;
	}

	/** Full version for database peptides **/
	public Peptide(String sequence, Database.DBPeptide dbEntry) {
		this.fullSequence = sequence;
		this.croppedSequence = fullSequence.split("_")[0];
		this.mass = calculateMass();
		this.ionsCalculated = false;
		this.dbEntry = dbEntry;
	}

	/**
	 * Returns null if any character, including a terminal marker, has no entry in Settings.aaMap.
	 */
	public Molecule getAsMolecule() {
		// Return combined molecule of amino acids and modification
		String composition = this.getSequence().split("_")[0];
		ArrayList<Molecule> aaList = new ArrayList<>();
		char aa = ' ';
		if (composition.length() != 0) {
			for (int i = 0; i < composition.length(); i++) {

				aa = composition.charAt(i);
				Aminoacid aminoacid = Settings.aaMap.getOrDefault((int) aa, null);
				if (aminoacid == null) {
					return null;
				}
				aaList.add(aminoacid);
			}
		}
		// A missing modification throws ArrayIndexOutOfBoundsException, which the empty catch
		// turns into "no modification".
		try {
			String modification = fullSequence.split("_")[1];
			if (modification != null) {
				aaList.add(new Molecule(modification));
			}
		} catch (Exception e) {
		}
		return Molecule.combineMolecules(aaList);
	}

	public void checkExclusion() {
		// As exclusion depends on the database, the protease definition may not yet be
		// set at database readout
		try {
			// Bit 2 marks a forbidden N-terminal site and bit 1 a forbidden C-terminal site, so a
			// value of 3 means both.
			byte exclude = 0;
			for (ProteaseSite site : Settings.sites) {
				if (site.getForbidden()) {
					if (site.getCutAt() == 0) {
						if (croppedSequence.startsWith("[" + site.getSite()))
							exclude += 2;
					} else {
						if (croppedSequence.endsWith(site.getSite() + "]"))
							exclude += 1;
					}
				}
			}
			// When dbEntry is null, the NullPointerException is swallowed and nothing is recorded.
			dbEntry.setExcluded(exclude);
		} catch (Exception e) {
		}
	}

	public Database.DBPeptide getDbEntry() {
		return dbEntry;
	}

	public boolean isUnique() {
		return dbEntry.isUnique();
	}

	public double getPepScore() {
		return this.pepScore;
	}

	public void setPepScore(double pepScore) {
		this.pepScore = pepScore;
	}

	public void setDecoy(int decoy) {
		try {
			dbEntry.setDecoy(decoy);
		} catch (Exception e) {
		}
	}

	/** Set the exclusion code **/
	public void setExcluded(byte excluded) {
		try {
			dbEntry.setExcluded(excluded);
		} catch (Exception e) {

		}
	}

	/** Retrieve the exclusion code **/
	public byte getExcluded() {
		try {
			return dbEntry.getExcluded();
		} catch (Exception e) {
			return (byte) 0;
		}
	}

	/** True if Peptide should be excluded (e.g. Arg as C-term for trypsin) **/
	public boolean isExcluded(int site) {
		try {
			return dbEntry.isExcluded(site, this.getSequence());
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isUniprot() {
		return (this.getProtein().matches("(>(sp|tr)\\|([A-Z0-9]+)\\|([A-Z0-9_]+))(.+)"));
	}

	public boolean isCrosslinkable() {
		return dbEntry.isCrosslinkable(this.getSequence());
	}

	/** The length of the peptide sequence **/
	public int getLength() {
		// The 2 subtracted here are the terminal bracket characters counted in croppedSequence.
		return this.getSequence().length() - 2;
	}

	/** Maximal possible water loss of the amino acid sequence **/
	public int getMaxWaterloss() {

		int num = 0;
		// The loop runs over the cropped length but indexes fullSequence, which begins with the
		// same characters. Each D/E/S/T/Y and each C-terminal marker allows one water loss.
		for (int i = 0; i < this.getSequence().length(); i++) {

			switch (fullSequence.charAt(i)) {
			case 'D': {
				num++;
				break;
			}
			case 'E': {
				num++;
				break;
			}
			case 'S': {
				num++;
				break;
			}
			case 'T': {
				num++;
				break;
			}
			case 'Y': {
				num++;
				break;
			}
			case ']': {
				num++;
				break;
			}
			case '}': {
				num++;
				break;
			}
			}
		}
		return num;
	}

	/** Maximal possible amine loss of the amino acid sequence **/
	public int getMaxAmineloss() {

		int num = 0;
		// Each K/R and each N-terminal marker allows one amine loss.
		for (int i = 0; i < this.getSequence().length(); i++) {

			switch (fullSequence.charAt(i)) {
			case 'K': {
				num++;
				break;
			}
			case 'R': {
				num++;
				break;
			}
			case '[': {
				num++;
				break;
			}
			case '{': {
				num++;
				break;
			}
			}
		}

		return num;
	}

	public int getFrom() {
		try {
			return this.dbEntry.getPosition().get(0).getStart();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getTo() {
		try {
			return this.dbEntry.getPosition().get(0).getEnd();
		} catch (Exception e) {
			return 0;
		}
	}

	public String getProtein() {
		try {
			return dbEntry.getProteins();
		} catch (Exception e) {
			return "";
		}
	}

	public String getGeneNames() {
		try {
			return dbEntry.getGeneNames();
		} catch (Exception e) {
			return "";
		}
	}

	public int getDecoy() {
		try {
			return dbEntry.getDecoy();
		} catch (Exception e) {
			return 0;
		}
	}

	public long getMass() {
		return this.mass;
	}

	public long getMass(boolean isLight) {
		if (isLight || !this.isIsotopicallyCoded)
			return mass;
		else
			return heavyMass;
	}

	public long getPTMMass() {
		try {
			return new Molecule(this.fullSequence.split("_")[1]).getMass();
		} catch (Exception e) {
			// Returns 1 when there is no modification. This matches the unknown-element code of
			// Molecule.calculateMass rather than 0.
			return (long) 1;
		}
	}

	public String getPosition() {
		try {
			return this.dbEntry.getPositionString();
		} catch (Exception e) {
			return "";
		}
	}

	public String getSequence() {
		return this.croppedSequence;
	}

	public String getFullSequence() {
		return this.fullSequence;
	}

	@Override
	public String toString() {
		return String.format("%s;%s;%s;%s;%s", this.getRealMass(), this.getProtein(), this.getFrom(), this.getTo(),
				fullSequence);
	}

	public static String toListHeader() {
		return "monoisotopic mass;M+H+;Protein;from;to;sequence";
	}

	public void reCalculateIons() {
		this.ionsCalculated = false;
		this.calculateIons();
	}

	/**
	 * Heavy ions are written under the same keys as light ones, so when the peptide is coded, the
	 * heavy pass replaces the light entries.
	 */
	public void calculateIons() {
		calculateIons(Molecule.LIGHT);
		if (isIsotopicallyCoded)
			calculateIons(Molecule.HEAVY);
	}

	private void calculateIons(boolean isLight) {
		/** Fills the hashmap with all possible ions of the peptide **/
		if (!ionsCalculated) {
			if (croppedSequence.length() > 2) {
				String ionType = Settings.getIonType();
				for (int i = 0; i < ionType.length(); i++) {
					// j runs from 1 to length-3, which leaves out the fragments that would contain
					// only terminal markers or the whole peptide.
					for (int j = 1; j < croppedSequence.length() - 2; j++) {
						char type = ionType.charAt(i);
						Ion ion = calcIon(type, j, isLight);
						ions.put(type + String.valueOf(j), ion);
					}
				}
			}
			this.ionsCalculated = true;
		}
	}

	public Ion getIon(char type, int x) {
		/**
		 * Returns the ion of the peptide and starts the construction of all ions if the
		 * hashmap is empty, else returns the specific ion associated with x and whether
		 * it is a b or y ion **/

		if (!ionsCalculated) {
			calculateIons();
		}
		// Keys are the type letter plus the index, for example "b3". A missing index returns null.
		Ion ion = ions.get(type + String.valueOf(x));

		return ion;
	}

	private Ion calcIon(char type, int x, boolean isLight) {

		/** Calculates specific b and y ion **/

		Peptide temp = new Peptide("");
		IonType ionType = IonType.getIonType(type);
		String seq = "";
		int peplength = this.croppedSequence.length();
		long mass = 0;
		Ion ion = new Ion();

		if (ionType.isNTerminal()) { // a, b, c ions
			// b ions: m/z of amino acids summed until charge splits ion, charge++, x++;
			seq = this.croppedSequence.substring(0, x + 1);
			temp = new Peptide(seq);
		} else if (ionType.isCTerminal()) { // x, y, z ions
			seq = this.croppedSequence.substring(peplength - x - 1, peplength);
			temp = new Peptide(seq);
		}

		// The fragment mass already includes one proton from calculateMass, and the ion-type
		// specific mass is added to that.
		mass = temp.getMass() + ionType.getSpecificMass();
		ion = new Ion(this.croppedSequence, type, x, mass, isLight);
		ion.setMaxWaterLoss(temp.getMaxWaterloss());
		ion.setMaxAmineLoss(temp.getMaxAmineloss());

		return ion;
	}

	@Override
	public int hashCode() {
		// A constant hash is consistent with equals on fullSequence, but it puts every peptide in
		// the same hash bucket.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Casts without a type check, so passing a non-Peptide throws ClassCastException.
		if (fullSequence.equals(((Peptide) obj).fullSequence))
			return true;
		else
			return false;

	}

	private Long calculateMass() {

		// The light pass sets isIsotopicallyCoded when it finds a coded residue, so it must run
		// before the heavy check.
		long mass = calculateMass(Molecule.LIGHT); // light version in pD (1/100.000.000 D)
		if (isIsotopicallyCoded)
			heavyMass = calculateMass(Molecule.HEAVY); // heavy version in pD (1/100.000.000 D)
		return mass;
	}

	private Long calculateMass(boolean isLight) {

		long mass = 0;
		/** Split composition into Sequence **/
		String composition = this.getSequence().split("_")[0];
		char aa = ' ';
		if (composition.length() != 0) {
			for (int i = 0; i < composition.length(); i++) {

				aa = composition.charAt(i);
				Aminoacid aminoacid = Settings.aaMap.getOrDefault((int) aa, null);
				if (aminoacid == null) {
					// Any unknown residue character makes the whole mass -1, and the proton and
					// modification are not added.
					return (long) -1;
				}
				if (aminoacid.isIsotopicallyCoded())
					isIsotopicallyCoded = true;
				mass += aminoacid.getMass(isLight);

			}
		}
		// The stored mass is the singly protonated mass, matching the M+H+ column in toListHeader.
		mass += Settings.Proton();
		try {
			String modification = fullSequence.split("_")[1];
			long modMass = new Molecule(modification).getMass();
			if (modification != null) {
				mass += modMass;
			}
		} catch (Exception e) {

		}

		return mass; // in pD
	}

	public double getRealMass() {
		double real = (double) this.mass / 100000000d;
		return real;
	}

	public double getRealMass(boolean isLight) {
		if (isLight || !this.isIsotopicallyCoded) {
			double real = (double) this.mass / 100000000d;
			return real;
		} else {
			double real = (double) this.heavyMass / 100000000d;
			return real;
		}
	}

	public boolean isLight() {
		return isLight;
	}

	public void setLight(boolean isLight) {
		this.isLight = isLight;
	}

	/** Specifies whether this is an isotopically labeled combination **/
	public boolean isIsotopicallyCoded() {
		return isIsotopicallyCoded;
	}

	public Peptide getDecoyPeptide(int numericDecoy) {

		// Terminal markers are stripped before shuffling and put back around the result as
		// "[...]".
		String croppedSequence = this.croppedSequence.replaceAll("[\\{\\}\\[\\]]", "");

		// Get Levenshtein distance
		LevenshteinDistance dist = new LevenshteinDistance();
		String seqA = croppedSequence.replaceAll("I", "L");
		String sequence;
		switch (Settings.getDecoyType()) {

		case 0: // shuffle but keep terminal site
			sequence = shuffleAndKeepTerminalSite(croppedSequence, numericDecoy);
			// Retries with seeds shift+1 to shift+9 until the edit distance exceeds 3. If no seed
			// reaches that, the last shuffle is kept.
			for (int i = 1; i < 10; i++) {
				String seqB = sequence.replaceAll("I", "L");
				if (dist.apply(seqA, seqB) > 3)
					break;
				sequence = shuffleAndKeepTerminalSite(croppedSequence, numericDecoy + i);
			}
			break;
		case 1: // shuffle sequence
			sequence = shuffleSequence(croppedSequence, numericDecoy);
			for (int i = 1; i < 10; i++) {
				String seqB = sequence.replaceAll("I", "L");
				if (dist.apply(seqA, seqB) > 3)
					break;
				sequence = shuffleSequence(croppedSequence, numericDecoy + i);
			}
			break;
		case 2: // invert sequence
			sequence = invertSequence(croppedSequence);
			break;
		default:// shuffle but keep sites
			sequence = shuffleAndKeepSites(croppedSequence, numericDecoy);
			for (int i = 1; i < 10; i++) {
				String seqB = sequence.replaceAll("I", "L");
				if (dist.apply(seqA, seqB) > 3)
					break;
				sequence = shuffleAndKeepSites(croppedSequence, numericDecoy + i);
			}
		}

		sequence = "[" + sequence + "]";

		String[] dataArray = fullSequence.split("_");
		if (dataArray.length > 1)
			sequence += "_" + dataArray[1];
		// The decoy is built with no dbEntry, so this setDecoy call has no effect; the value is
		// stored on the entry assigned below.
		Peptide pep = new Peptide(sequence);
		pep.setDecoy(numericDecoy);
		try {
			pep.dbEntry = this.getDbEntry().getDecoyDBPeptide(this.fullSequence, numericDecoy);
			pep.dbEntry.setDecoy(numericDecoy);
		} catch (NullPointerException e) {
		}
		return pep;
	}

	public static String invertSequence(String sequence) {

		StringBuilder temp = new StringBuilder("");
		for (int i = 1; i <= sequence.length(); i++) {
			temp.append(sequence.charAt(sequence.length() - i));
		}
		return temp.toString();
	}

	public static String shuffleSequence(String sequence, int shift) {

		// Create random number with seed determined by peptide
		Random rand = new Random(stringToSeed(sequence, shift));
		ArrayList<Character> shuffleBasis = new ArrayList<Character>();
		char[] charArray = sequence.toCharArray();
		for (char c : charArray) {
			shuffleBasis.add(c);
		}
		StringBuilder seq = new StringBuilder();
		for (int i = sequence.length(); i > 0; i--) {
			int number = rand.nextInt(i);
			seq.append(shuffleBasis.get(number));
			shuffleBasis.remove(number);
		}

		return seq.toString();
	}

	/**
	 * Residues listed in the user site strings stay at their original indices, and all other
	 * residues are shuffled around them.
	 */
	public static String shuffleAndKeepSites(String sequence, int shift) {

		// Create random number with seed determined by peptide
		Random rand = new Random(stringToSeed(sequence, shift));
		ArrayList<Character> shuffleBasis = new ArrayList<Character>();
		char[] charArray = sequence.toCharArray();

		// Create Placeholder with Protease sites (independent from multiple sites)
		String sites = "";
		for (ProteaseSite site : Settings.sites) {
			sites += site.getUserSite();
		}
		for (char c : charArray) {
			if (!sites.contains(c + ""))
				shuffleBasis.add(c);
		}

		StringBuilder seq = new StringBuilder();

		// Chose one character from shuffle String as single peptide site
		for (int i = shuffleBasis.size() - 1; i >= 0; i--) {
			int number = 0;
			if (i > 0) {
				number = rand.nextInt(i);
			}
			seq.append(shuffleBasis.get(number));
			shuffleBasis.remove(number);
		}

		// Reinsert protease site residues at their original positions
		for (int i = 0; i < charArray.length; i++) {
			char c = charArray[i];
			if (sites.contains(c + "")) {
				try {
					// Inserting in ascending index order restores each site residue to its
					// original position, because every earlier position has already been filled.
					seq.insert(i, c);
				} catch (Exception e) {
					seq.append(c); // some terminal sequences in the database are broken
				}
			}
		}

		return seq.toString();
	}

	/**
	 * Fixes the residues at a terminus that matches a site remnant. The parts of a user site are
	 * split at "?", the first part checked against the C-terminal end and the second against the
	 * N-terminal start.
	 */
	public static String shuffleAndKeepTerminalSite(String sequence, int shift) {

		// Create random number with seed determined by peptide
		Random rand = new Random(stringToSeed(sequence, shift));
		ArrayList<Character> shuffleBasis = new ArrayList<>();
		char[] charArray = sequence.toCharArray();

		boolean fix[] = new boolean[sequence.length()];
		for (ProteaseSite site : Settings.sites) {
			String[] remnants = site.getUserSite().split("\\?");
			if (remnants[0].length() > 0 && sequence.endsWith(remnants[0])) {
				// The number of fixed positions is the length of the remnant.
				for (int i = 0; i < remnants[0].length(); i++)
					fix[sequence.length() - i - 1] = true;
			}
			try {
				if (remnants[1].length() > 0 && sequence.startsWith(remnants[1])) {
					for (int i = 0; i < remnants[1].length(); i++)
						fix[i] = true;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// some terminal sequences in the database are broken
			}
		}

		for (int i = 0; i < charArray.length; i++) {
			if (!fix[i])
				shuffleBasis.add(charArray[i]);
		}

		StringBuilder seq = new StringBuilder();

		// Chose one character from shuffle String as single peptide site
		for (int i = 0; i < charArray.length; i++) {
			if (fix[i]) {
				seq.append(charArray[i]);
			} else {
				int number = rand.nextInt(shuffleBasis.size());
				seq.append(shuffleBasis.get(number));
				shuffleBasis.remove(number);
			}
		}

		return seq.toString();
	}

	/**
	 * Adds the bytes together in big-endian 8-byte blocks, zero-padding the last one, so the same
	 * sequence and shift always give the same decoy. Overflow wraps silently.
	 */
	private static long stringToSeed(String input, int shift) {
		byte[] b = input.getBytes();
		byte[] longByte = new byte[8];
		long result = 0;
		for (int i = 0; i < b.length; i += 8) {
			// take the next block of 8 bytes, padded with zeros
			for (int n = 0; n < 8; n++) {
				try {
					longByte[n] = b[i + n];
				} catch (Exception e) {
					// Reading past the end of the byte array throws, and the catch fills the
					// missing bytes with zero.
					longByte[n] = 0;
				}
			}

			// transform the series of bytes into a long integer
			long res = 0L;
			for (int j = 0; j < 8; j++) {
				res <<= 8;
				res |= ((int) longByte[j] & 0xff);
			}
			result += res;
		}
		// add custom value to enable different seeds for peptide of same sequence
		return result + shift;
	}

}
