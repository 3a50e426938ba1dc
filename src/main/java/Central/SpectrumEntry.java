/*
 * Holds one peak of a spectrum: its mass, absolute and relative intensity, an optional charge, and
 * flags marking it as noise or as a crosslinker signal, all set through plain setters after
 * construction.
 */
package Central;

import Main.Settings;

public class SpectrumEntry {

	private double mass;
	private double intensity;
	private double relIntensity;
	private boolean isNoise;

	private boolean xlSignal = false;

	/**
	 * Zero means no charge is assigned; getChargeString then renders nothing.
	 */
	private int charge = 0;


	public SpectrumEntry(double mass, double intensity) {
		this.mass = mass;
		this.intensity = intensity;
		isNoise = false;
	}

	SpectrumEntry(double mass, double intensity, boolean isNoise) {
		this.mass = mass;
		this.intensity = intensity;
		this.isNoise = isNoise;
	}

	public void setRelIntensity(double relIntensity) {
		this.relIntensity = relIntensity;
	}
	
	public void setIntensity(double intensity) {
		this.intensity = intensity;
	}

	public double getRelIntensity() {
		return relIntensity;
	}

	public double getMass() {
		return mass;
	}

	public double getIntensity() {
		return intensity;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	public int getCharge() {
		return charge;
	}

	public String getChargeString() {
		// Only positive charges get an HTML superscript, e.g. charge 2 gives <sup>2 followed by
		// Settings.getSign() and </sup>.
		if (this.charge > 0) {
			return "<sup>" + charge + Settings.getSign() + "</sup>";
		} else {
			return "";
		}
	}

	void setAsNoise() {
		isNoise = true;
	}

	public boolean isNoise() {
		return isNoise;
	}

	@Override
	public String toString() {
		return "mass: " + mass + " relIntensity: " + relIntensity;
	}

	public boolean isXlSignal() {
		return xlSignal;
	}
	

	public void setXlSignal(boolean xlSignal) {
		this.xlSignal = xlSignal;
	}
	
	
}
