/*
 * Holds the few values MinimalSpectrumPair needs to pair spectra: a decimal precursor mass, a
 * charge, a retention window from minRetention to maxRetention and the path of a temporary file
 * that holds the full spectrum. Its constructor is package-private, so only code in the Central
 * package creates instances.
 */
package Central;

import java.nio.file.Path;

public class MinimalSpectrum {
	
	private int minRetention;
	private int maxRetention;
	private double realMass;
	private int charge;
	private Path tempFile;
	
	MinimalSpectrum(double mass, int charge, int minRetention,int maxRetention, Path tempFile) {
		this.setCharge(charge);
		this.setRealMass(mass);
		this.setMinRetention(minRetention);
		this.setMaxRetention(maxRetention);
		this.setTempFile(tempFile);
	}

	public int getMinRetention() {
		return minRetention;
	}

	public void setMinRetention(int minRetention) {
		this.minRetention = minRetention;
	}

	public int getMaxRetention() {
		return maxRetention;
	}

	public void setMaxRetention(int maxRetention) {
		this.maxRetention = maxRetention;
	}

	public double getRealMass() {
		return realMass;
	}

	public void setRealMass(double mass) {
		this.realMass = mass;
	}

	public int getCharge() {
		return charge;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	public Path getTempFile() {
		return tempFile;
	}

	public void setTempFile(Path tempFile) {
		this.tempFile = tempFile;
	}

}
