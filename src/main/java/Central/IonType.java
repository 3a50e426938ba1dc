/*
 * Lists the fragment ion types, each with its terminus, elemental composition, one-letter code,
 * display label and plot colour, and derives a mass from the composition. w and v can be redefined
 * from CSV text, and refreshIons recomputes every mass from its stored composition. Static fields
 * hold the shared colour scheme that getColor reads, and they are written to and read from the
 * settings file as one semicolon-separated string.
 */
package Central;

import Main.Settings;

import Molecules.Molecule;

import java.awt.Color;

public enum IonType {
	
	a((byte) 1, "-CHO", 'a', "a", Color.red),
	b((byte) 1, "-H", 'b', "b", Color.red),
	c((byte) 1, "NH2", 'c', "c", Color.red),
	x((byte) 0, "CO-H", 'x', "x", Color.blue),
	y((byte) 0, "H", 'y', "y", Color.blue),
	z((byte) 0, "-NH2", 'z', "z", Color.blue),
	w((byte) 0, "-NH", 'w', "z'", Color.blue),
	v((byte) 0, "-N", 'v', "z''", Color.blue),
	P((byte) 2, "", 'P', "P", Color.green),
	n((byte) 2, "", 'n', "none", Color.black);
	
	private byte endType;
	private long specificMass;
	private String composition;
	private char ionChar;
	private String ionString;
	private Color ionColor;
	
	/**
	 * endType holds one of these three codes; isNTerminal and isCTerminal compare against them.
	 */
	public static final byte NTERM = 1;
	public static final byte CTERM = 0;
	public static final byte NONE = 2;
	
	private static boolean colorByType = true;
	private static Color alphaColor = Color.blue;
	private static Color betaColor = Color.red;
	private static Color fragmentColor = Color.orange;
	private static Color diverse = Color.MAGENTA;
	
	/**
	 * A character that matches no type comes back as a one-character string of itself.
	 */
	public static String getIonString(char ionChar) {
		for (IonType t : IonType.values()) {
			if (ionChar == t.getIonChar()) {
				return t.getIonString();
			}
		}
		return "" + ionChar;
	}
	
	/**
	 * Unknown characters map to n, so callers never get null.
	 */
	public static IonType getIonType(char ionChar) {
		for (IonType t : IonType.values()) {
			if (ionChar == t.getIonChar()) {
				return t;
			}
		}
		return n;
	}
	
	/**
	 * The CSV takes the form label;composition;terminus. A terminus containing "N" is checked
	 * first and wins over "C", and anything else means no terminus. Only i of 6 (w) or 7 (v)
	 * changes a type, and fewer than three fields throws an index exception.
	 */
	public static void changeIonType(String csv, int i) {
		String[] dataArray = csv.split(";");
		byte term = IonType.NONE;
		if (dataArray[2].contains("N")) {
			term = IonType.NTERM;
		} else if (dataArray[2].contains("C")) {
			term = IonType.CTERM;
		}
		if (i == 6) {
			w.setIonString(dataArray[0]);
			w.setComposition(dataArray[1]);
			w.setNTerminal(term);
		}if (i == 7) {
			v.setIonString(dataArray[0]);
			v.setComposition(dataArray[1]);
			v.setNTerminal(term);
		}
	}

	IonType(byte endType, String composition, char ionChar, String ionString, Color ionColor) {
		this.endType = endType;
		// The mass is calculated in the constructor, so a later change to composition must go
		// through setComposition to keep the two in step.
		this.specificMass = new Molecule(composition).getMass();
		this.ionChar = ionChar;
		this.ionString = ionString;
		this.composition = composition;
		this.ionColor = ionColor;
	}
	
	/**
	 * Re-parsing each stored composition makes every specificMass reflect how Molecule calculates
	 * masses at the time of the call.
	 */
	public static void refreshIons() {
		for (IonType type : IonType.values()) {
			type.setComposition(type.composition);
		}
	}

	public boolean isNTerminal() {
		if (endType == NTERM) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCTerminal() {
		if (endType == CTERM) {
			return true;
		} else {
			return false;
		}
	}

	public long getSpecificMass() {
		return specificMass;
	}

	public char getIonChar() {
		return ionChar;
	}

	public String getIonString() {
		return ionString;
	}

	public String getComposition() {
		return composition;
	}
	
	public Color getIonColor() {
		return ionColor;
	}

	public void setNTerminal(byte endType) {
		this.endType = endType;
	}
	
	public void setComposition(String composition) {
		this.specificMass = new Molecule(composition).getMass();
		this.composition = composition;
	}

	public void setIonString(String ionString) {
		this.ionString = ionString;
	}
	
	public void setIonColor(Color ionColor) {
		this.ionColor = ionColor;
	}
	
	/**
	 * The checks run in priority order: 'F' uses the fragment colour, and 'P' or 'R' use P's
	 * colour. When colouring by type, '0' uses magenta and other codes use their type's colour.
	 * Otherwise peptide 1 gets the alpha colour, peptide 2 the beta colour and anything else
	 * black.
	 */
	public static Color getColor(PrintIon ion) {
		if (ion.getType() == 'F') {
			return fragmentColor;
		} else if (ion.getType() == 'P' || ion.getType() == 'R') {
			return IonType.P.ionColor;
		} else if (colorByType) {
			char ionType = ion.getType();
			if (ionType == '0') {
				return diverse;
			}
			return getIonType(ionType).getIonColor();
		} else {
			if (ion.getPeptide() == 1) {
				return alphaColor;
			} else if (ion.getPeptide() == 2) {
				return betaColor;
			} else {
				return Color.black;
			}
		}
	}
	
	public static void saveColorScheme() {
		Settings.updateIni("COLORSCHEME",IonType.colorSchemeToString());
	}
	
	/**
	 * The output is byType;alpha;beta;fragment, followed by one code,rgb pair per type in
	 * declaration order, for example "a,-65536" for pure red with full alpha.
	 */
	public static String colorSchemeToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(colorByType ? "1" : "0");
		sb.append(";" + alphaColor.getRGB());
		sb.append(";" + betaColor.getRGB());
		sb.append(";" + fragmentColor.getRGB());
		for (IonType saveType : IonType.values()) {
			sb.append(";" + saveType.getIonChar() + "," + Integer.toString(saveType.getIonColor().getRGB()));
		}
		return sb.toString();
	}
	
	public static void loadColorScheme() {
		String colorScheme = Settings.getProperty("COLORSCHEME");
		String[] dataArray = colorScheme.split(";");
		// Four fields or fewer leaves the current scheme unchanged. A parse error stops at the
		// failing entry, keeps the values already assigned and is otherwise ignored.
		if (dataArray.length > 4) {
			try {
				colorByType = dataArray[0].equals("1");
				alphaColor = new Color(Integer.parseInt(dataArray[1]));
				betaColor = new Color(Integer.parseInt(dataArray[2]));
				fragmentColor = new Color(Integer.parseInt(dataArray[3]));
				for (int i=4;i<dataArray.length;i++) {
					String color = dataArray[i];
					// substring(2) skips the type code and its comma. An unknown code resolves to
					// n and recolours that type.
					Color c = new Color(Integer.parseInt(color.substring(2)));
					IonType.getIonType(color.charAt(0)).setIonColor(c);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	public static void setColorByType(boolean colorByType) {
		IonType.colorByType = colorByType;
	}
	
	public static void setAlphaColor(Color color) {
		IonType.alphaColor = color;
	}
	
	public static void setBetaColor(Color color) {
		IonType.betaColor = color;
	}
	
	public static void setFragmentColor(Color color) {
		IonType.fragmentColor = color;
	}
	
	public static boolean getColorByType() {
		return IonType.colorByType;
	}
	
	public static Color getAlphaColor() {
		return IonType.alphaColor;
	}
	
	public static Color getBetaColor() {
		return IonType.betaColor;
	}
	
	public static Color getFragmentColor() {
		return IonType.fragmentColor;
	}

}
