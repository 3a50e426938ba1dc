package Molecules;

import Central.Core;

import Main.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Masses are held as long integers in pD (1/100,000,000 D), so 18.0106 D is stored as 1801060000.
 */
public class Molecule {

	/**
	 * Standard class for a molecule that implements methods to calculate
	 * chemical formula, determine mass and to combine two distinct molecules
	 */

	protected String name;
	protected String elementCode; // Element containing formula, or mass
	protected String heavyCode = null; // heavy label string
	protected long mass; // in pD, also used in search
	protected long heavyMass = 0; // in pD, also used in search
	protected int retentionDiff = 0;
	private boolean isLight = true;
	private boolean isIsotopicallyCoded = false;
	private Map<String, Integer> composition; // element, number

	static final boolean HEAVY = false;
	public static final boolean LIGHT = true;

	public Molecule() {
	}

	/** Create molecule from its mass **/
	public Molecule(double mass) {
		name = "unknown";
		elementCode = Core.doubleToString(mass, 3);
		// The cast truncates, so digits past the eighth decimal are dropped; a mass of 1.5 becomes
		// 150000000.
		this.mass = (long) (mass * 100000000L);
	}

	/** Create molecule from a chemical formula or of molar mass **/
	public Molecule(String elementCode) {
		setElementCode(elementCode);
		name = "Molecule";
	}

	/** Create molecule from name and chemical formula or of molar mass **/
	public Molecule(String name, String elementCode) {
		this.name = name;
		setElementCode(elementCode);
	}

	public Molecule(String name, double mass) {
		this.name = name;
		elementCode = Core.doubleToString(mass, 1);
		this.mass = (long) (mass * 100000000L);

	}

	public String getName() {
		return name;
	}

	/** Returns the elemental composition of a molecule **/
	public String getElementCode() {
		return elementCode;
	}

	/** Returns the mass of the molecule as a long value in pD **/
	public long getMass() {
		return mass;
	}

	/** Returns the mass of the molecule as a double in D **/
	public double getRealMass() {
		return mass / 100000000d;
	}

	/** Returns the m/z of the molecule for charge z **/
	public double getRealMass(int z) {
		// Adds one proton per extra charge before dividing by z; for z = 1 this equals
		// getRealMass().
		return (mass + (z - 1) * Settings.Proton()) / 100000000d / (double) z;
	}

	/** Returns the retention time difference **/
	public int getRetentionDiff() {
		return retentionDiff;
	}

	/** Sets the retention time difference, rounded to an integer **/
	public void setRetentionDiff(double diff) {
		retentionDiff = (int) Math.round(diff);
	}

	public String getName(boolean isLight) {
		if (isLight || !isIsotopicallyCoded)
			return name;
		else
			return name + "_heavy";
	}

	/** Returns the elemental composition of a molecule **/
	public String getElementCode(boolean isLight) {
		if (isLight)
			return elementCode;
		else
			return heavyCode;
	}

	/** Returns the mass of the molecule as a long value in pD **/
	public long getMass(boolean isLight) {
		if (isLight)
			return mass;
		else
			return heavyMass;
	}

	/** Returns the mass of the molecule as a double in D **/
	public double getRealMass(boolean isLight) {
		if (isLight)
			return mass / 100000000d;
		else
			return heavyMass / 100000000d;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setElementCode(String elementCode) {

		/**
		 * If the input is a number, set the mass of the molecule, if not determine the formula
		 **/
		elementCode = elementCode.replaceAll("\\s", "");

		// A value that parses as a double is taken as a plain mass, and composition stays null;
		// combineMolecules cannot then be used on this molecule.
		try {
			double m = Double.parseDouble(elementCode);
			mass = (long) (m * 100000000d);
			this.elementCode = Core.doubleToString(m, 8);
		} catch (NumberFormatException e) {
			this.elementCode = elementCode;
			mass = calculateMass();
		}
	}

	public void setHeavyCode(String heavyCode) {

		/**
		 * If the input is a number, set the mass of the molecule, if not determine the formula
		 **/

		try {
			double m = Double.parseDouble(heavyCode);
			heavyMass = (long) (m * 100000000d);
			this.heavyCode = Core.doubleToString(m, 8);
		} catch (NumberFormatException e) {
			this.heavyCode = heavyCode;
			// A formula is resolved through a temporary light Molecule, so the heavy string
			// follows the same parsing rules as the light one.
			heavyMass = new Molecule(heavyCode).getMass();
		}
		// Any heavy code, numeric or formula, marks the molecule as isotopically coded, so
		// getName(false) appends "_heavy".
		setIsotopicallyCoded(true);
	}

	@Override
	public String toString() {
		return String.format("Name: %s\t Composition: %s\t Mass: %s\t", getName(), getElementCode(), getMass());
	}

	/**
	 * Parses a formula such as "C2H5OH-H2O": element symbols are one capital letter with an
	 * optional lowercase letter, each followed by an optional count. Text after a single "-" is a
	 * loss, which is subtracted from the mass and counted negatively in composition.
	 */
	protected Long calculateMass() {

		int add = 1;
		long[] mass = new long[2];
		composition = new HashMap<String, Integer>();

		/** Split molecular formula at "-" to give mass to losses **/
		String composition = new String(getElementCode());
		String[] dataArray = composition.split("-");

		// Failure codes are returned as masses: 2 for more than one "-" and 1 for an unknown
		// element. Callers only see them as tiny masses.
		if (dataArray.length > 2)
			return (long) 2; // Too many negative elements
		else {
			for (int d = 0; d < dataArray.length; d++) {
				composition = dataArray[d];

				int i = 0;
				if (composition.length() > 0) {
					do {
						String element = "";
						char plusOne;
						add = 1;
						if (i + 1 < composition.length())
							plusOne = composition.charAt(i + 1);
						else
							plusOne = '-';
						// A single-letter element is taken when the next character is an uppercase
						// letter, a digit, or the end of the string.
						if (Character.isUpperCase(plusOne) || Character.isDigit(plusOne) || (i + 1) >= composition.length()) {
							element = String.valueOf(composition.charAt(i));
							i++;
						} else if (Character.isLowerCase(plusOne)) { // Second letter for element
							element = composition.substring(i, i + 2);
							i = i + 2;
							if (i < composition.length())
								plusOne = composition.charAt(i);
							else
								plusOne = '-';
						}
						if (Character.isDigit(plusOne)) {
							String count = String.valueOf(plusOne);
							// Collects a multi-digit count, so "C12" yields add = 12. The index
							// ends just past the last digit.
							while (true) {
								int x = 1;
								try {
									char plusX = composition.charAt(i + x);
									if (Character.isDigit(plusX)) {
										count = String.format("%s%s", count, plusX);
										x++;
										i++;
									} else {
										i++;
										break;
									}
								} catch (StringIndexOutOfBoundsException e) {
									i++;
									break;
								}
							}
							add = Integer.parseInt(count);
						}

						long elementMass = Settings.getElementMass(element);
						if (elementMass > 0) {
							// Count the elements in the molecule
							int count = this.composition.getOrDefault(element, 0);
							// Losses (d == 1) subtract from the element count, so "C2H6O-H2O"
							// leaves H at 4 and O at 0.
							this.composition.put(element, count + ((d == 1 ? -1 : 1) * add));

							mass[d] = mass[d] + (elementMass * add);
						} else {
							return (long) 1; // Unknown element
						}
					} while (i < composition.length());
				}
			}
		}
		return mass[0] - mass[1]; // long version in pD (1/100.000.000 D)
	}

	/**
	 * Sums element counts across all molecules and rebuilds a formula string. Elements whose total
	 * is zero or negative are dropped, so losses are absorbed rather than written as "-". The
	 * order of elements follows HashSet iteration.
	 */
	public static Molecule combineMolecules(ArrayList<Molecule> molecules) {

		String elementalComposition = "";
		ArrayList<String> keys = new ArrayList<String>();
		for (Molecule mol : molecules) {
			keys.addAll(mol.composition.keySet());
		}

		Set<String> keySet = new HashSet<String>(keys); // This set will have unique generics

		for (String key : keySet) {
			int count = 0;
			for (Molecule mol : molecules) {
				count += mol.composition.getOrDefault(key, 0);
			}
			// A count of 1 is written without a digit, matching the format the parser accepts.
			if (count > 1)
				elementalComposition = elementalComposition + key + String.valueOf(count);
			else if (count == 1)
				elementalComposition = elementalComposition + key;
		}
		return new Molecule(elementalComposition);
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

	/** Set to true if the molecule contains isotopical labels **/
	public void setIsotopicallyCoded(boolean isIsotopicallyCoded) {
		this.isIsotopicallyCoded = isIsotopicallyCoded;
	}

	/** Get the real mass difference between heavy and light molecule **/
	public double getIsotopicDifference() {
		return this.isIsotopicallyCoded() ? getRealMass(false) - getRealMass(true) : 0;
	}

}
