/*
 * Carries what DetailFramePanel needs to draw one peak: its m/z, its intensity relative to the
 * highest peak, a type character for the colour, box text whose lines are separated by '\n', the
 * peptide index, a loss string and a noise flag. There is no setter; each value is fixed at
 * construction.
 */
package Central;

/**
 * One peak of a spectrum prepared for drawing, with the label of the ion assigned to it
 *
 */
public class PrintIon {

	private double mass;
	private double relIntensity;
	private char type;
	private String boxText;
	private int peptide;
	private String lossString;
	private boolean noise;

	public PrintIon(double mass, double relIntensity, double unused, char type, String boxText, int ionPos, int peptide,
			String lossString, String modName, boolean noise) {
		this.mass = mass;
		this.relIntensity = relIntensity;
		this.type = type;
		this.boxText = boxText;
		this.peptide = peptide;
		this.lossString = lossString;
		this.noise = noise;
	}

	public double getMass() {
		return mass;
	}

	public double getRelIntensity() {
		return relIntensity;
	}

	public char getType() {
		return type;
	}

	public String getBoxText() {
		return boxText;
	}

	public int getPeptide() {
		return peptide;
	}

	public String getLossString() {
		return lossString;
	}

	public boolean isNoise() {
		return noise;
	}
}
