/*
 * Decides whether two minimal spectra form an isotopic cross-linker pair and exposes their
 * temporary file paths. Only spec1's charge and mass enter the expected gap and the ppm error, and
 * the crosslinker, retention tolerance and MS precision come from Settings on each call.
 */
package Central;

import Main.Settings;

import Molecules.CrossLinker;

import java.nio.file.Path;

public class MinimalSpectrumPair {
	
	private MinimalSpectrum spec1;
	private MinimalSpectrum spec2;
	
	public MinimalSpectrumPair(MinimalSpectrum spec1, MinimalSpectrum spec2) {
		this.spec1 = spec1;
		this.spec2 = spec2;
	}

	public boolean isValidPair() {
		CrossLinker xl = Settings.getCrosslinker();
		// The linker's isotopic mass gap is divided by the charge, so it can be compared with the
		// gap between the two stored masses.
		double xlDiff = xl.getIsotopicDifference()/spec1.getCharge();
		int maxRTDiff = xl.getRetentionDiff();
		double precMS = Settings.getPrecisionMS();
		// For masses 500 and 502, charge 2 and an isotopic difference of 4, xlDiff is 2, the
		// deviation is 0 ppm and the retention check runs next.
		if (Math.abs((Math.abs(spec1.getRealMass()-spec2.getRealMass())-xlDiff)/spec1.getRealMass())*1e6 <= precMS) {
			// Overlapping retention windows give 0, otherwise the smallest distance between any
			// ends of the two windows is used.
			int retentionDiff = (spec1.getMinRetention() <= spec2.getMaxRetention() && spec2.getMinRetention() <= spec1.getMaxRetention()) ? 0
					: min(Math.abs(spec1.getMinRetention()-spec2.getMaxRetention()),Math.abs(spec2.getMinRetention()-spec1.getMaxRetention()),Math.abs(spec1.getMinRetention()-spec2.getMinRetention()),Math.abs(spec1.getMaxRetention()-spec2.getMaxRetention()));
			// For windows 10 to 20 and 25 to 30 the four distances are 20, 5, 15 and 10, so 5 is
			// compared with the allowed difference.
			if (retentionDiff <= maxRTDiff) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Needs at least one value, since it starts from values[0].
	 */
	private static int min(int... values) {
	    int result = values[0];
	    for (int value : values)
	    	result = Math.min(result, value);
	    return result;
	}

	public Path getSpec1() {
		return spec1.getTempFile();
	}

	public Path getSpec2() {
		return spec2.getTempFile();
	}

}
