/*
 * Holds one mass spectrum: a precursor m/z, a charge, a retention and a list of peaks. It derives
 * cleaned views of those peaks: finalize computes the scaled precursor value, relative intensities
 * and noise flags, then may build a deisotoped list and from it a singly charged deconvoluted
 * list. Spectra pass between steps through temp files: saveSpectrumToTemp writes a header plus one
 * base64 peak line, and getSpectrumFromTemp reads it back and calls finalize again. The cross-link
 * searches read getDeisotoped, so they see the raw peaks unless deisotoping removed more than ten
 * peaks. Static helpers merge light and heavy spectra into doublet-flagged peaks and write MGF
 * blocks for precursors that have an isotope-shifted partner in their MS1 spectrum.
 */
package Central;

import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.SettingsHandler;

import GUI.MainMeroXWindow;
import GUI.MessageWindow;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;

import Sorter.SortMassPairs;
import Sorter.SortSpectrumEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

/**
 * Three peak lists coexist: spectrum holds the raw peaks, while deisotoped and deconvoluted are
 * filled only by finalize, when deisotoping is switched on or the spectrum is MS1.
 */
public class Spectrum {

	/**
	 * Precursor m/z as given; precursor below is derived from it and from charge.
	 */
	private double mass;
	private int charge;
	private String scan;
	/**
	 * Precursor mass as a long scaled by 10^8: m/z times charge, minus charge-1 times
	 * Settings.Proton(). getRealMass divides the 10^8 back out. Recomputed by setMass, finalize
	 * and correctPrecursorMass.
	 */
	private long precursor;
	/**
	 * Count of peaks above max times Settings.getMaxRange(). calcHighIntens keeps it at least 1;
	 * deisotope overwrites it with the count over the deisotoped list.
	 */
	private int highIntensity;
	/**
	 * Largest raw intensity, set by calcHighIntens and used as the divisor for relative
	 * intensities.
	 */
	private double max;
	
	private double injectionTime;
	/**
	 * Summed intensity of the precursor's isotope peaks in MS1, filled by correctPrecursorMass and
	 * carried through the temp file.
	 */
	private double intensityMS1;
	/**
	 * Peak count; finalize sets it to the raw list size and calcNoise then overwrites it.
	 */
	private int data;
	/**
	 * Retention text, either a single number or "min-max"; setRetention parses it into the three
	 * int fields.
	 */
	private String retention = " ";
	private int minRetention;
	private int meanRetention;
	private int maxRetention = 0;
	/**
	 * True only when deisotope removed more than ten peaks; while it is false the getters fall
	 * back to the raw peaks.
	 */
	private boolean isDeisotoped = false;
	
	private ArrayList<SpectrumEntry> spectrum = new ArrayList<SpectrumEntry>();
	private ArrayList<SpectrumEntry> deisotoped = new ArrayList<SpectrumEntry>();
	private ArrayList<SpectrumEntry> deconvoluted = new ArrayList<SpectrumEntry>();
	/**
	 * Random per instance; saveSpectrumToTemp puts it in the file name so that getSpectrumFromTemp
	 * can restore it.
	 */
	private UUID uuid;
	/**
	 * File this spectrum was last written to by saveSpectrumToTemp; copies made with a zero shift
	 * share it.
	 */
	private Path tempFile;
	private Path lastMS1File;
	
	/**
	 * 2 by default. getSpectrumFromTempReader sets 1 when the stored mass is 0, and level 1 forces
	 * deisotoping in finalize.
	 */
	private int msLevel = 2;
	static final int DEISOTOPED = 1;
	static final int DECONVOLUTED = 2;
	
	public int getMsLevel() {
		return msLevel;
	}

	public void setMsLevel(int msLevel) {
		this.msLevel = msLevel;
	}

	public void setTempFile(Path tempFile) {
		this.tempFile = tempFile;
	}
	
	public Path getTempFile() {
		return tempFile;
	}

	public int getMinRetention() {
		return minRetention;
	}

	public int getMeanRetention() {
		return meanRetention;
	}
	
	public int getMaxRetention() {
		return maxRetention;
	}

	public Spectrum() {
		uuid = UUID.randomUUID();
	}
	
	/**
	 * Builds a copy of spec whose precursor m/z is moved down by nValue isotope steps of
	 * Settings.getIsotopicDist()/z. For example, nValue 1 and z 2 lower it by half a step and
	 * prefix the scan with "(-1) ".
	 */
	public Spectrum(Spectrum spec, int z, int nValue, Path tempFolder) {
		uuid = UUID.randomUUID();
		
		// Charge is set first because setMass computes precursor from the current charge.
		this.setCharge(z);
		this.setMass(spec.getMass() - nValue * Settings.getIsotopicDist() / z);
		
		this.setRetention(spec.getRetention());
		this.setScan((nValue > 0 ? "(-" + nValue + ") " : "") + spec.getScan());
		for (SpectrumEntry entry : spec.getSpectrum()) {
			addEntry(entry.getMass(), entry.getIntensity());
		}
		// finalize runs before msLevel is copied, so its MS1 branch sees the default level 2 and
		// deisotoping here depends only on the settings.
		finalize(true);
		this.injectionTime = spec.getInjectionTime();
		this.intensityMS1 = spec.intensityMS1;
		this.msLevel = spec.getMsLevel();
		this.lastMS1File = spec.getLastMS1File();
		// With nValue 0 the source's temp file is shared. Otherwise saveSpectrumToTemp writes this
		// copy to a new file.
		if (nValue == 0) this.tempFile = spec.getTempFile(); 
		else this.tempFile = saveSpectrumToTemp(this, tempFolder, "nShifted");
	}

	public UUID getUUID() {
		return uuid;
	}
	
	/**
	 * UUID.fromString throws IllegalArgumentException when id is not in UUID form.
	 */
	public void setUUID(String id) {
		uuid = UUID.fromString(id);
	}
	
	/**
	 * Reads the first peak; an empty list throws, and the configured minimum mass is returned
	 * instead.
	 */
	public double getMinMass() {
		try {
			return spectrum.get(0).getMass();
		} catch (Exception e) {
			return Settings.getMinMass();
		}
	}

	public double getMaxMass() {
		try {
			return spectrum.get(spectrum.size() - 1).getMass();
		} catch (Exception e) {
			return Settings.getMaxMass();
		}
	}

	/**
	 * Returns a new array on each call, but it holds the same entry objects as the list, so
	 * changes made to them (setIntensity, setAsNoise) reach this spectrum.
	 */
	public SpectrumEntry[] getSpectrum() {
		SpectrumEntry[] temp = new SpectrumEntry[spectrum.size()];
		
		for (int i = 0; i < spectrum.size(); i++){
			temp[i] = spectrum.get(i);
		}
		return temp;
	}

	/**
	 * Falls back to the raw peaks when isDeisotoped is false: deisotope never ran, or it removed
	 * ten peaks or fewer.
	 */
	public SpectrumEntry[] getDeisotoped() {
		if (!isDeisotoped) return getSpectrum();
		SpectrumEntry[] temp = new SpectrumEntry[deisotoped.size()];
		
		for (int i = 0; i < deisotoped.size(); i++){
			temp[i] = deisotoped.get(i);
		}
		return temp;
	}
	
	/**
	 * Also gated on isDeisotoped, so deconvoluted peaks are returned only when deisotoping removed
	 * more than ten peaks.
	 */
	public SpectrumEntry[] getDeconvoluted() {
		if (!isDeisotoped) return getSpectrum();

		SpectrumEntry[] temp = new SpectrumEntry[deconvoluted.size()];
		
		for (int i = 0; i < deconvoluted.size(); i++){
			temp[i] = deconvoluted.get(i);
		}
		return temp;
	}
	
	public String getRetention() {
		return retention;
	}
	
	/**
	 * Sets only the mean and the text; min and max keep their earlier values.
	 */
	public void setRetentionTime(int scanTime) {
		meanRetention = scanTime;
		retention = String.valueOf(scanTime);
	}

	public int getRetentionTime() {
		return meanRetention;
	}

	/**
	 * For "120-180", min is 120, max 180 and mean 150. For "95", reading index 1 throws, so min,
	 * max and mean all become 95. An empty string leaves every field unchanged, and a non-numeric
	 * first part keeps the old min.
	 */
	public void setRetention(String retention) {
		if (retention.length() > 0) {
			this.retention = retention;
			String[] dataArray = retention.split("-");
			
			try {
				minRetention = Integer.parseInt(dataArray[0]);
			} catch (NumberFormatException e) {
			}
			
			try {
				maxRetention = Integer.parseInt(dataArray[1]);
				meanRetention = (maxRetention + minRetention) / 2;
			} catch (Exception e) {
				maxRetention = minRetention;
				meanRetention = minRetention;
			}
		}
	}

	public double getInjectionTime() {
		return injectionTime;
	}
	
	public void setInjectionTime(double injectionTime) {
		this.injectionTime = injectionTime;
	}
	
	/**
	 * Uses the charge held now, so call setCharge first. With charge 0 the product is 0 and only
	 * +Settings.Proton() remains.
	 */
	public void setMass(double mass) {
		this.mass = mass;
		precursor = (long) (mass * charge * Math.pow(10, 8))
				- (charge - 1)
				* Settings.Proton();
	}

	public int getDataCount() {
		return data;
	}

	public double getMass() {
		return mass;
	}

	/**
	 * Undoes the 10^8 scaling of precursor; toString shows this value as M+H+.
	 */
	public double getRealMass() {
		double real = precursor;
		real /= Math.pow(10, 8);
		return real;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	public int getCharge() {
		return charge;
	}

	public void setScan(String scan) {
		this.scan = scan;
	}

	public String getScan() {
		return scan;
	}

	public long getPrecursorMass() {
		return precursor;
	}

	public double getMax() {
		return max;
	}

	public int getHighIntensity() {
		return highIntensity;
	}

	/**
	 * Finalize spectrum reading process
	 * @param fullProcessing if false, don't calculate additional properties of the spectrum (only set up mass/charge/datacount).
	 */
	public void finalize(boolean fullProcessing) {
		// Takes a boolean, so it overloads rather than overrides Object.finalize() and runs only
		// when called. Charge 0 gives precursor 0 here, unlike setMass.
		if (charge > 0) {
			precursor = (long) (mass * charge * Math.pow(10, 8))
					- (charge - 1)
					* Settings.Proton();
		} else {
			precursor = 0;
		}
		// Raw count first; calcNoise replaces it when full processing runs.
		data = spectrum.size();
		if (fullProcessing) {
			calcHighIntens();
			calcNoise();
			// && binds tighter than ||: deisotope when the MS2 unit and deisotope settings are
			// both on, and always for MS1.
			if (Settings.getMS2Unit() && Settings.getDeisotope() || msLevel == 1) {
				deisotope();
				deconvolute();
			}
		}
	}

	/**
	 * Peaks with zero or negative intensity are dropped; peaks read back from temp files go
	 * through here as well.
	 */
	public void addEntry(double mass, double intensity) {
		if (intensity > 0)
			spectrum.add(new SpectrumEntry(mass, intensity));
	}

	/**
	 * Same intensity filter, plus the cross-link doublet flag set by mergeHeavyLight.
	 */
	private void addEntry(double mass, double intensity, boolean xlSignal) {
		if (intensity > 0) {
			SpectrumEntry entry = new SpectrumEntry(mass, intensity);
			entry.setXlSignal(xlSignal);
			spectrum.add(entry);
		}
	}

	/**
	 * Example: max 1000 and maxRange 0.1 count the peaks above 100. At least 1 is reported. Each
	 * relative intensity is intensity divided by max, so the top peak gets 1.0.
	 */
	private void calcHighIntens() {
		max = 0;
		for (int i = 0; i < spectrum.size(); i++)
			max = Math.max(spectrum.get(i).getIntensity(), max);

		double maxRange = Settings.getMaxRange();
		highIntensity = 0;
		for (int i = 0; i < spectrum.size(); i++) {
			double intensity = spectrum.get(i).getIntensity();
			if (intensity > max * maxRange)
				highIntensity++;
		}
		if (highIntensity == 0) {
			highIntensity = 1;
		}
		for (int i = 0; i < spectrum.size(); i++) {
			spectrum.get(i).setRelIntensity(spectrum.get(i).getIntensity() / max);
		}
	}

	/**
	 * After sorting with SortSpectrumEntry, splits the peaks into 3 to 10 sections of about 50
	 * peaks; for example, 400 peaks give 8 sections of size 400/8+1 = 51. In each section the mean
	 * intensity is the first noise estimate. It is then recomputed as the mean of the peaks at or
	 * below noise times Settings.getSnRatio() until it stops falling, and those peaks are flagged
	 * as noise. Needs more than two peaks.
	 */
	private void calcNoise() {
		if (spectrum.size() > 2) {
			int sectionMinSize = 50;
			int sections = spectrum.size() / sectionMinSize;
			if (sections < 3)
				sections = 3;
			if (sections > 10)
				sections = 10;
			double tempNoise = 0, noise;
			int peakCount;

			// Reorders the raw list in place, so indexes taken before finalize may no longer point
			// to the same peaks.
			Collections.sort(spectrum, new SortSpectrumEntry());
			int sectionSize = spectrum.size() / sections + 1;

			int start = 0, stop = 0, i, j = 0;
			for (int n = 1; n <= sections; n++) {
				tempNoise = 0;
				peakCount = 0;
				// Section n ends at index n*sectionSize. stop trails the last index read by one,
				// and the next section starts at stop.
				for (i = start; i < spectrum.size() && i <= n * sectionSize; i++) {
					peakCount++;
					tempNoise = tempNoise + spectrum.get(i).getIntensity();
					stop = i - 1;
				}
				tempNoise = tempNoise / peakCount;
				// iterate the noise level until it no longer decreases
				do {
					noise = tempNoise;
					tempNoise = 0;
					j = 0;
					for (i = start; i < stop; i++) {
						if ((spectrum.get(i).getIntensity()) <= noise * Settings.getSnRatio()) {
							tempNoise = tempNoise + spectrum.get(i).getIntensity();
							j++;
						}
					}
					tempNoise = tempNoise / j;
				} while (tempNoise < noise);
				// j is the count under the threshold in this section's last pass, so after the
				// loop data reflects only the final section.
				data = spectrum.size() - j;
				for (i = start; i < stop; i++) {
					SpectrumEntry entry = spectrum.get(i);
					if ((entry.getIntensity()) <= tempNoise * Settings.getSnRatio()) {
						entry.setAsNoise();
						spectrum.set(i, entry);
					}
				}
				start = stop;
			}
		}
	}

	/**
	 * Copies the non-noise peaks that lie further than 4 from the precursor m/z. They come from
	 * the deisotoped list when it has entries, whether or not isDeisotoped is set, and otherwise
	 * from the raw list. Relative intensities are taken against the largest kept peak, and copies
	 * under 0.1 are flagged as noise; for example, 150 against a maximum of 2000 gives 0.075. The
	 * source entries are not modified.
	 */
	public SpectrumEntry[] getPreScoreSpec() {
		double minRelIntensity = 0.1;
		ArrayList<SpectrumEntry> preScoreSpec = new ArrayList<SpectrumEntry>();
		double max = 0;
		
		// depending on whether the spectrum was deisotoped, take either deisotoped or full spectrum 
		if (deisotoped.size() == 0) {
			for (SpectrumEntry e : spectrum) {
				if (!e.isNoise()) {
					double deviation = Math.abs(e.getMass() - getMass());
					if (deviation > 4) {
						max = Math.max(max, e.getIntensity());
						preScoreSpec.add(e);
					}
				}
			}
		} else {
			for (SpectrumEntry e : deisotoped) {
				if (!e.isNoise()) {
					double deviation = Math.abs(e.getMass() - getMass());
					if (deviation > 4) {
						max = Math.max(max, e.getIntensity());
						preScoreSpec.add(e);
					}
				}
			}
		}
		// create output array with updated relative intensities 
		SpectrumEntry[] result = new SpectrumEntry[preScoreSpec.size()];
		for (int i = 0; i < preScoreSpec.size(); i++) {
			SpectrumEntry entry = preScoreSpec.get(i);
			SpectrumEntry newEntry = new SpectrumEntry(entry.getMass(), entry.getIntensity(), entry.isNoise());
			newEntry.setRelIntensity(entry.getIntensity() / max);
			if (newEntry.getRelIntensity() < minRelIntensity) newEntry.setAsNoise();
			result[i] = newEntry;
		}
		return result;
	}

	/**
	 * Works on copies of the raw peaks. For each peak with intensity, the first isotope is looked
	 * for from the highest charge down (the precursor charge, or 6 when unknown). It must sit at
	 * mono + 1.0033548/z within Settings.getPrecisionMS2() ppm and have under 2.5 times the mono
	 * intensity. Later isotopes use that charge and may be at most 1.2 times the previous one.
	 * Absorbed peaks drop to 0, and their intensities are added to the mono peak.
	 */
	private void deisotope() {
		int i, j, z, removedIsotopes = 0;
		double ionMass, dev, mass, intensity;
		double neutron = 1.0033548, // Mass difference between two isotopes
				maxRange, max;
		double[] isotopes = new double[10];

		for (SpectrumEntry entry : spectrum) {
			SpectrumEntry newEntry = new SpectrumEntry(entry.getMass(), entry.getIntensity(), entry.isNoise());
			deisotoped.add(newEntry);
		}

		int maxCharge = charge;
		if (maxCharge == 0) maxCharge = 6;
		
		// Tolerance in ppm; each deviation below is (expected - observed)/monoMass * 10^6.
		dev = Settings.getPrecisionMS2();

		for (i = 0; i < deisotoped.size() - 1; i++) {
			SpectrumEntry mono = deisotoped.get(i);
			double monoMass = mono.getMass();
			if (mono.getIntensity() > 0) {
				// The scan starts at the next entry; the mono + 5 stop test below relies on
				// entries following in rising mass.
				j = i + 1;
				isotopes[0] = mono.getIntensity();
				isotopes[1] = 0;
				isotopes[2] = 0;
				isotopes[3] = 0;
				isotopes[4] = 0;
				isotopes[5] = 0;
				int iso = 1;
				while (true) {
					SpectrumEntry entry = deisotoped.get(j++);
					mass = entry.getMass();
					if (entry.getIntensity() > 0) {
						if (iso == 1) {
							for (z = maxCharge; z > 0; z--) {
								// Example: mono 500.0 at z 2 expects 500.5016774, so a peak at
								// 500.502 is off by about -0.65 ppm.
								ionMass = monoMass + iso * neutron / z;
								double deviation = (ionMass - mass) / monoMass * 1000000;
								if (Math.abs(deviation) < dev) {
									intensity = entry.getIntensity();
									if (intensity / isotopes[0] < 2.5) {
										// iso is post-incremented, so the next peak is tested as
										// the second isotope at the charge found here.
										isotopes[iso++] = entry.getIntensity();
										deisotoped.get(j - 1).setIntensity(0);
										deisotoped.get(i).setCharge(z);
										mono.setCharge(z);
										break;
									}

								}
							}
						} else {
							double deviation = (monoMass + iso * neutron / mono.getCharge() - mass) / monoMass * 1000000;
							if (Math.abs(deviation) < dev) {
								intensity = entry.getIntensity();
								if (intensity <= isotopes[iso - 1] * 1.2) {
									isotopes[iso++] = intensity;
									deisotoped.get(j - 1).setIntensity(0);
								}
							}
						}
					}
					// Stops at the list end, past mono + 5, or after three isotopes (iso 4). The
					// mono peak then gets the summed intensity of the filled slots.
					if ((j >= deisotoped.size()) || !(entry.getMass() < (mono.getMass() + 5)) || iso >= 4) {
						deisotoped.get(i).setIntensity(isotopes[0] + isotopes[1] + isotopes[2] + isotopes[3]
								+ isotopes[4] + isotopes[5]);
						break;
					}
				}
			}
		}

		// Walks backwards so that removals do not shift indexes still to be checked.
		for (i = deisotoped.size() - 1; i >= 0; i--) {
			if (deisotoped.get(i).getIntensity() == 0) {
				deisotoped.remove(i);
				removedIsotopes++;
			}
		}

		max = 0;
		for (i = 0; i < deisotoped.size(); i++) {
			max = Math.max(deisotoped.get(i).getIntensity(), max);
		}

		maxRange = Settings.getMaxRange();
		highIntensity = 0;
		// Recounted on the deisotoped list, without the minimum of 1 that calcHighIntens applies.
		for (i = 0; i < deisotoped.size(); i++) {
			intensity = deisotoped.get(i).getIntensity();
			if (intensity > max * maxRange)
				highIntensity++;
		}

		for (i = 0; i < deisotoped.size(); i++) {
			deisotoped.get(i).setRelIntensity(deisotoped.get(i).getIntensity() / max);
		}
		// More than ten removed peaks count as deisotoped; otherwise the getters return the raw
		// peaks.
		if (removedIsotopes > 10) isDeisotoped = true;
		else isDeisotoped = false;
	}

	public boolean isDeisotoped() {
		return isDeisotoped;	
	}
	
	/**
	 * Converts each charged deisotoped peak to its singly charged mass m*z - (z-1)*proton; for
	 * example, m/z 500.5 at z 2 gives 1001 minus one proton mass. Uncharged peaks are added as the
	 * same objects, so intensity changes made here also show in deisotoped. Peaks within half of
	 * Settings.getPrecisionMS2() ppm are then merged into the more intense one, zeros are removed
	 * and the list is sorted.
	 */
	private void deconvolute() {
		double mass;
		if (deisotoped.size() == 0) deisotope();
		for (SpectrumEntry entry : deisotoped) {
			int z = entry.getCharge();
			if (z == 0) {
				deconvoluted.add(entry);
			} else {
				mass = entry.getMass() * z - (z - 1) * Settings.ProtonRealMass();
				SpectrumEntry newEntry = new SpectrumEntry(mass, entry.getIntensity(), entry.isNoise());
				newEntry.setCharge(1);
				deconvoluted.add(newEntry);
			}
		}
		
		double dev = Settings.getPrecisionMS2() / 2;
		
		// For each entry from the end, the first earlier entry found within tolerance, walking
		// back, is merged with it. The summed intensity goes to the larger of the two and the
		// other becomes 0, so each i makes at most one merge.
		for (int i = deconvoluted.size() - 1; i > 0; i--) {
			double m2 = deconvoluted.get(i).getMass();
			int j = i - 1;
			while (j >= 0) {
				double m1 = deconvoluted.get(j).getMass();
				double newDev = Math.abs((m2 - m1) / m2 * 1000000);
				if (newDev < dev) {
					double intensity1 = deconvoluted.get(i).getIntensity();
					double intensity2 = deconvoluted.get(j).getIntensity();
					if (intensity1 > intensity2) {
						deconvoluted.get(i).setIntensity(intensity1 + intensity2);
						deconvoluted.get(j).setIntensity(0);
					} else {
						deconvoluted.get(j).setIntensity(intensity1 + intensity2);
						deconvoluted.get(i).setIntensity(0);
					}
					break;
				}
				j--;
			}
		}
		double max = 0;
		for (int i = deconvoluted.size() - 1; i > 0; i--) {
			double intensity = deconvoluted.get(i).getIntensity();
			if (intensity == 0) deconvoluted.remove(i);
			else max = Math.max(intensity, max);
		}

		for (int i = 0; i < deconvoluted.size(); i++) {
			deconvoluted.get(i).setRelIntensity(deconvoluted.get(i).getIntensity() / max);
		}
		Collections.sort(deconvoluted, new SortSpectrumEntry());
	}

    /**
     * Produces M+H+:<real mass cut to 5 digits>(<charge><sign>) Scan:<scan>.
     */
    public String toString() {

		return String
				.format("M+H+:%s("
						+ charge + Settings.getSign() + ") Scan:" + "%s",
						Core.doubleCutDigits(getRealMass(), 5),
						scan);
	}
	
		
	/**
	 * Auto adjust precursor mass to match +X isotopes
	 * @param fullScan the MS1 scan containing the precursor
	 */
	public void correctPrecursorMass(Spectrum fullScan) {
		// Finds, in the MS1 scan, lower isotope peaks that are strong enough and shifts the
		// precursor m/z down to the lowest accepted one. It also sums the precursor's isotope
		// intensities into intensityMS1.
		int i = 0, j, z = charge;
		int correction = 0;
		double isotopicDist, intensity, m, mass, s;
		int maxShift = Settings.getIsotopicDev();

		// Nothing happens for charge 0.
		if (z > 0) {
			SpectrumEntry[] spec = fullScan.getSpectrum();
			mass = this.mass;
			double prec = mass;
			// stays at maxShift if every shifted isotope peak is accepted
			int correct = Math.max(maxShift, 0);
			// One isotope step in m/z: the isotope spacing divided by the charge.
			isotopicDist = Settings.getIsotopicDist() / z;
			double precision = Settings.getPrecisionMS();
			double precIntensity = 0;
			boolean found;
			int start = 0;

			// get highest peak within specified ppm +- precursor m/z
			for (j = spec.length - 1; j >= 0; j--) {
				SpectrumEntry entry = spec[j];
				double m1 = entry.getMass();
				// Scans from the top down and stops at the first peak below the window, so start
				// ends at the lowest index inside the window and the downward search begins there.
				if (Math.abs((m1 - prec) / m1 * 1000000) < precision) {
					precIntensity = Math.max(precIntensity, entry.getIntensity());
					start = j;
				} else if (m1 < prec) break;
			}
			
			// pick next smaller isotopic peak as precursor mass if it has more than 15% of the current intensity. Repeat at most maxShift times.
			for (i = 1; i <= maxShift; i++) {
				found = false;
				intensity = 0;
				// Target lies one step below the current precursor; prec moves to the most intense
				// matching peak in each round.
				s = prec - isotopicDist;
				for (j = start; j >= 0; j--) {
					SpectrumEntry entry = spec[j];
					m = entry.getMass();
					if (Math.abs((m - s) / m * 1000000) < precision) {
						intensity = Math.max(intensity, entry.getIntensity());
						if (intensity == entry.getIntensity()) {
							prec = m;
						}
						start = j;
						found = true;
					} else if (m < s) {
						break;
					}
				}
				// No peak one step lower: keep only the shifts accepted so far.
				if (!found) {
					correct = i - 1;
					break;
				}
				double rel = intensity / precIntensity;
				// Example: previous peak 1000 and lower peak 200 give 0.2, so the shift is
				// accepted and 200 becomes the reference. A lower peak of 100 gives 0.1 and stops
				// with i-1 shifts.
				if (rel > 0.15) {
					precIntensity = intensity;
					intensity = 0;
				} else {
					correct = i - 1;
					if (correct == 0) correct = 0;
					break;
				}
			}
			correction = correct;
			double mz = this.mass;
			// For example, two accepted shifts at z 2 lower the m/z by two steps of
			// Settings.getIsotopicDist()/2.
			mz -= correct * isotopicDist;
			
			// sum the intensities of the precursor isotope peaks
			intensityMS1 = 0;
			for (int k = start; k < spec.length; k++) {
				SpectrumEntry entry = spec[k];
				mass = entry.getMass();
				double delta = mass - mz;
				// Nearest isotope index of this peak relative to the corrected m/z; peaks at
				// indexes 0 to 5 count when they are within precision ppm.
				int isoWeight = (int) Math.round(delta / isotopicDist);
				if (isoWeight > 5) break; // upper limit
				if (isoWeight < 0) continue;
				
				double deviation = (delta - isoWeight * isotopicDist) / mz * 1000000;
				if (Math.abs(deviation) < precision) {
					intensityMS1 += entry.getIntensity();
				}
			}
			
			// Only a nonzero correction changes state: the scan gets a "(-n) " prefix, and mass
			// and precursor are set to the shifted value.
			if (correction == 0) {
				System.out.println("Precursor mass correct " + getScan() + " m/z = " + this.mass + " (+" + z + ") MS1intensity = " + intensityMS1);
			} else {
				System.out.println("False precursor mass   " + getScan() + ". Mass wrong by " + correction
						+ " isotopes. Wrong m/z = " + this.mass + " (+" + z + ") MS1intensity = " + intensityMS1);
				this.scan =  "(-" + correction + ") " + this.scan;
				this.mass = mz;
				this.precursor = (long) (this.mass * z * Math.pow(10, 8)) - (z - 1) * Settings.Proton();
			}
		}
	}

	/**
	 * Converts charged non-noise peaks (deisotoped when available) to singly charged masses. For
	 * each site it looks for the whole ladder of essential cross-linker fragment masses. With site
	 * fragments a < b < c, a mass M counts when M + (b - a) and M + (c - a) are also present
	 * within Settings.getPrecisionMS2() ppm, and M - a is then kept as a candidate. The set drops
	 * exactly equal candidates, and the returned list has no defined order.
	 */
	public ArrayList<Double> findMatchingPeptides(boolean isLight) {
		Set<Double> candidates = new HashSet<Double>();
        double m, z, addMass;
		double proton = Settings.ProtonRealMass();
		double precision = Settings.getPrecisionMS2();
		ArrayList<Double> masses = new ArrayList<Double>();
		for (SpectrumEntry entry : getDeisotoped()) {
			if (!entry.isNoise() && entry.getCharge() != 0) {
				m = entry.getMass();
				z = entry.getCharge();
				addMass = z * m - (z - 1) * proton;
				masses.add(addMass);
			}
		}
		Collections.sort(masses);
		if (masses.size() > 0) {
			CrossLinker xl = Settings.getCrosslinker();
			ArrayList<CrossLinkFragment> modSite1, modSite2;

			modSite1 = xl.getEssentialModSite1(isLight);
			modSite2 = xl.getEssentialModSite2(isLight);

			ArrayList<Double> massDist1 = new ArrayList<Double>();
			ArrayList<Double> massDist2 = new ArrayList<Double>();
			for (CrossLinkFragment mod : modSite1) {
				massDist1.add(mod.getRealMass());
			}
			for (CrossLinkFragment mod : modSite2) {
				massDist2.add(mod.getRealMass());
			}
			Collections.sort(massDist1);
			Collections.sort(massDist2);
			// Deltas are taken from the lightest fragment, so each ladder starts at the peak being
			// tested.
			double m0 = massDist1.get(0);
			double[] massDelta1 = new double[massDist1.size()-1];
			for (int i = 1; i < massDist1.size(); i++) {
				massDelta1[i-1] = massDist1.get(i)- m0;
			}
			
			m0 = massDist2.get(0);
			double[] massDelta2 = new double[massDist2.size()-1];
			for (int i = 1; i < massDist2.size(); i++) {
				massDelta2[i-1] = massDist2.get(i)- m0;
			}
			
			int i;
			// masses is sorted and the deltas ascend, so containsMasses can search forward from i.
			for (i = 0; i < masses.size(); i++) {
				ArrayList<Double> modMasses;
				double mass = masses.get(i);
				modMasses = new ArrayList<Double>();
				for (double m1 : massDelta1) {
					modMasses.add(mass + m1);
				}
				if (containsMasses(masses, modMasses, i, precision)) candidates.add(mass - massDist1.get(0));
				
				modMasses = new ArrayList<Double>();
				for (double m1 : massDelta2) {
					modMasses.add(mass + m1);
				}				
				if (containsMasses(masses, modMasses, i, precision)) candidates.add(mass - massDist2.get(0));
			}
			
		}
		ArrayList<Double> list = new ArrayList<Double>(candidates);
		return list;
	}
	
	/**
	 * Needs both lists ascending. The search for each peak resumes at the index of the previous
	 * match, and returns false as soon as a spectrum mass passes the target without a ppm match.
	 * The parameter i is a local copy, so the caller's index is unchanged.
	 */
	private boolean containsMasses(ArrayList<Double> spectrum, ArrayList<Double> peaks, int i, double precision) {
		for (Double p : peaks) {
			boolean found = false;
			for (int k = i; k < spectrum.size(); k++) {
				double m = spectrum.get(k);
				if (Math.abs((m - p) / m * 1000000) < precision) {
					i = k;
					found = true;
					break;
				} else if (m > p) return false;
			}
			if (!found) return false;
		}
		return true;
	}
	

	/**
	 * Generates candidate peptide mass pairs for the precursor and keeps those whose cross-linker
	 * fragment masses are found in the spectrum. Each non-noise peak is read at its own charge, or
	 * at every charge up to the precursor charge when uncharged. It is kept only if its singly
	 * charged mass is below the precursor mass. Returns null when no pair passes
	 * isTrigger(maxFalse), and otherwise the passing pairs after duplicate trimming.
	 */
	public ArrayList<MassPair> findRiseTrigger(int maxFalse, boolean isLight) {
		ArrayList<MassPair> candidates = new ArrayList<MassPair>();
        int i, j, k, ionCharge, maxCharge = getCharge();
        double m, z, addMass;
		double proton = Settings.ProtonRealMass();
		double precision = Settings.getPrecisionMS2();
		double precursorMass = getRealMass();
		
		ArrayList<Double> masses = new ArrayList<Double>();
		for (SpectrumEntry entry : getDeisotoped()) {
			if (!entry.isNoise()) {
				ionCharge = entry.getCharge();
				m = entry.getMass();
				for (k = 1; k <= maxCharge; k++) {
					if (ionCharge == k || ionCharge == 0) {
						z = k;
						addMass = m * z - (z - 1) * proton;
						if (addMass < precursorMass) masses.add(addMass);
					}
				}
			}
		}
		Collections.sort(masses);
		double mA, mB;
		int start = 0;
		int entries = masses.size();
		
		if (masses.size() > 0) {
			double minMass = masses.get(0);
			CrossLinker xl = Settings.getCrosslinker();
			ArrayList<CrossLinkFragment> modSite1, modSite2;

			modSite1 = xl.getEssentialModSite1(isLight);
			modSite2 = xl.getEssentialModSite2(isLight);
			
			double maxDelta = 0;
			for (CrossLinkFragment mod : modSite1) {
				maxDelta = Math.max(maxDelta, mod.getRealMass());
			}
			for (CrossLinkFragment mod : modSite2) {
				maxDelta = Math.max(maxDelta, mod.getRealMass());
			}
			
			// Intrapeptidal CNL
			double intrapeptidal = precursorMass - Settings.getCrosslinker().getCNL();
			
			ArrayList<MassPair> allPairs = new ArrayList<MassPair>();
			for (Double d : masses) {
				double mass = d;
				for (CrossLinkFragment mod : modSite1) {
					mA = mass - mod.getRealMass();
					// mB is the rest of the precursor mass once mA and the intact cross-linker of
					// the chosen label are taken off.
					mB = getRealMass() - mA - xl.getRealMass(isLight) + proton;
									// Remove double count of proton
					if (mA > minMass && mB > minMass 	// Exclude peaks smaller than peptide mass range
							&& mA < getRealMass() && mB < getRealMass()) {
						MassPair pair = new MassPair(mA, mB);
						pair.setFragments(modSite1, modSite2);
						allPairs.add(pair);
					}
				}
				// A peak at the precursor minus the cross-linker CNL is taken as an intrapeptidal
				// link. It becomes a pair (0, that mass) with every fragment marked found, so
				// isTrigger accepts it for any maxFalse of 0 or more when both sites have
				// fragments.
				if (Math.abs((mass - intrapeptidal) / mass * 1000000) < precision) {
					MassPair pair = new MassPair(0, intrapeptidal);
					pair.setFragments(modSite1, modSite2);
					for (i = 0; i < modSite1.size(); i++) {
						pair.foundA(i);
					}
					for (i = 0; i < modSite2.size(); i++) {
						pair.foundB(i);
					}
					allPairs.add(pair);
				}
			}
			// Dead-end pairs are added without any peak check. Only the A flags are set (A is the
			// smaller mass after the constructor's ordering), so the B fragments still have to be
			// matched below.
			if (Settings.getDeadEnd()) {
				ArrayList<Molecule> deadEndMolecules = Settings.getCrosslinker().getDeadEndMolecule();
				for (Molecule deadEnd : deadEndMolecules) {
					mA = deadEnd.getRealMass() + proton;
					mB = precursorMass - deadEnd.getRealMass() - xl.getRealMass(isLight);
					MassPair pair = new MassPair(mA, mB);
					pair.setFragments(modSite1, modSite2);
					for (i = 0; i < modSite1.size(); i++) {
						pair.foundA(i);
					}
					allPairs.add(pair);
				}
			}
			Collections.sort(allPairs, new SortMassPairs());
			
			// start carries over between pairs, so each search resumes where the previous one
			// stopped, and indexA becomes the last mass below mA. A pair whose mA is below the
			// first mass, or above all masses, keeps index 0.
			for (int p = 0; p < allPairs.size(); p++) {
				mA = allPairs.get(p).getMassA();
				for (i = start; i < entries; i++) {
					if (mA < masses.get(i)) {
						if (i > 0) {
							start = i - 1;
							allPairs.get(p).setIndexA(i - 1);
						}
						break;
					}
				}
			}
			
			// Same search from the top: indexB becomes the highest mass below mB. It stays 0 when
			// no mass is below mB or when the match is the last entry.
			start = entries - 1;			
			for (int p = 0; p < allPairs.size(); p++) {
				mB = allPairs.get(p).getMassB();
				for (i = start; i >= 0; i--) {
					if (mB > masses.get(i)) {
						if (i < entries - 1) {
							start = i + 1;
							allPairs.get(p).setIndexB(i);
						}
						break;
					}
				}
			}
			
			// Each side's fragments are looked for from that side's index upward, stopping once a
			// mass passes the side's mass plus the largest fragment plus 1.
			for (MassPair pair : allPairs) {
				double[] fragments = pair.getFragmentsA();
				
				int index = pair.getIndexA();
				double m1 = pair.getMassA();
				for (i = index; i < entries; i++) {
					m = masses.get(i);
					for (int f = 0; f < fragments.length; f++) {
						if (Math.abs((m - fragments[f]) / m * 1000000) < precision) {
							pair.foundA(f);
						}
					}
					if (m > m1 + maxDelta + 1) break;
				}

				fragments = pair.getFragmentsB();
				index = pair.getIndexB();
				m1 = pair.getMassB();
				for (i = index; i < masses.size(); i++) {
					m = masses.get(i);
					for (int f = 0; f < fragments.length; f++) {
						if (Math.abs((m - fragments[f]) / m * 1000000) < precision) {
							pair.foundB(f);
						}
					}
					if (m > m1 + maxDelta + 1) break;
				}
				
				if (pair.isTrigger(maxFalse)) candidates.add(pair);
			}
		}
		// Returns null, not an empty list, when there is no trigger.
		if (candidates.size() == 0) return null;

		// remove duplicates of same precursor
		
		double mass = ((MassPair) Core.lastElement(candidates)).getMassA();
		int matchingMasses = 0;
		for (i = candidates.size() - 2; i >= 0; i--) {
			if (mass - candidates.get(i).getMassA() == 0) {
				candidates.remove(i+1);
			} else if (Math.abs((mass - candidates.get(i).getMassA()) / mass * 1000000) < precision) matchingMasses++;
			else {
				if (matchingMasses > 1) {
					for (j = i + matchingMasses; j > i + 1; j--) {
						candidates.remove(j);
					}
				}
				matchingMasses = 0;
				mass = candidates.get(i).getMassA();
			}
		}
	
		return candidates;
	}

	/**
	 * Big-endian IEEE 754 bits of the double, the byte order that ByteBuffer reads by default.
	 */
	private static byte[] doubleToBytes(double i) {
		byte[] output = new byte[8];
		long lng = Double.doubleToLongBits(i);
		for (int b = 0; b < 8; b++) output[b] = (byte) ((lng >> ((7 - b) * 8)) & 0xFF);
		return output;
	}
	
	/**
	 * Reads only the first 8 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public static double bytesToDouble(byte[] bytes) {
        byte[] byteArray = new byte[8];
        for (int i = 0; i < 8; i++) {
        	byteArray[i] = bytes[i];
        }
        return ByteBuffer.wrap(byteArray).getDouble();
    }
	
	/**
	 * Each double is encoded on its own, 8 bytes to 12 characters ending in one '=' pad, and the
	 * two strings are joined.
	 */
	public static String base64Encode(double mass, double intensity) {
	    return DatatypeConverter.printBase64Binary(doubleToBytes(mass)) +
	    		DatatypeConverter.printBase64Binary(doubleToBytes(intensity));
	}	
	/**
	 * getSpectrumFromTempReader reads the decoded bytes as 16-byte blocks, each a mass followed by
	 * an intensity.
	 */
	public static byte[] base64Decode(String msData) {
	    return DatatypeConverter.parseBase64Binary(msData);
	}	
	
	/**
	 * Candidate pair of masses, stored with mA never above mB, with found flags for each fragment
	 * on each side. indexA and indexB mark where the fragment search in findRiseTrigger starts.
	 */
	public class MassPair {

		private double mA, mB;
		private boolean[] foundA, foundB;
		private double[] fragmentsA;
		private double[] fragmentsB;
		private int indexA, indexB;
		
		private MassPair(double mA, double mB) {
			if (mA < mB) {
				this.mA = mA;
				this.mB = mB;
			} else {
				this.mA = mB;
				this.mB = mA;
			}
		}

		/**
		 * Side A expects mA plus each site-1 fragment mass, and side B expects mB plus each site-2
		 * fragment mass. Each call allocates new arrays, so all found flags start false.
		 */
		private void setFragments(ArrayList<CrossLinkFragment> modSite1,
				ArrayList<CrossLinkFragment> modSite2) {
			foundA = new boolean[modSite1.size()];
			foundB = new boolean[modSite2.size()];
			fragmentsA = new double[modSite1.size()];
			fragmentsB = new double[modSite2.size()];
			for (int i = 0; i < modSite1.size(); i++) {
				fragmentsA[i] = this.mA + modSite1.get(i).getRealMass();
			}
			for (int i = 0; i < modSite2.size(); i++) {
				fragmentsB[i] = this.mB + modSite2.get(i).getRealMass();
			}
		}

		public void setIndexA(int index) {
			this.indexA = index;
		}
		public int getIndexA() {
			return indexA;
		}
		public void setIndexB(int index) {
			this.indexB = index;
		}
		public int getIndexB() {
			return indexB;
		}
		public double[] getFragmentsA() {
			return fragmentsA;
		}
		public double[] getFragmentsB() {
			return fragmentsB;
		}
		
		private void foundA(int mod) {
			this.foundA[mod] = true;
		}
		
		private void foundB(int mod) {
			this.foundB[mod] = true;
		}
		
		private int notFoundA() {
			int notFound = 0;
			for (boolean found : foundA) {
				if (!found) notFound++;
			}
			return notFound;
		}

		private int notFoundB() {
			int notFound= 0;
			for (boolean found : foundB) {
				if (!found) notFound++;
			}
			return notFound;
		}
		
		/**
		 * Example with 3 fragments per side and maxFalse 2: one missing on each side passes, and 2
		 * missing on A with 0 on B passes. All 3 missing on A fails even with maxFalse 3, since
		 * each side needs at least one hit.
		 */
		private boolean isTrigger(int maxFalse) {

			if (notFoundA() + notFoundB() <= maxFalse 		// max n not found fragments are allowed
					&& notFoundA() < foundA.length 			// max n-1 not found fragments are allowed
					&& notFoundB() < foundB.length) {

				return true;
			} else return false;
		}
		
		public double getMassA() {
			return mA;
		}
		public double getMassB() {
			return mB;
		}
		
		/**
		 * Takes a MassPair parameter, so it overloads rather than overrides Object.equals;
		 * collections still use identity. Matches either orientation within
		 * Settings.getPrecisionMS2() ppm.
		 */
		public boolean equals(MassPair pair) {
			double precision = Settings.getPrecisionMS2() / 1000000;
			
			if ((Math.abs((mA - pair.mA) / mA) < precision &&
						Math.abs((mB - pair.mB) / mB) < precision)
					|| (Math.abs((mB - pair.mA) / mB) < precision &&
						Math.abs((mA - pair.mB) / mA) < precision)) {
			    return true;
			}
			
			return false;
		}
		
		public String toString() {
			return mA + " " + mB + "A " + notFoundA()+ " B " + notFoundB();
		}
	}

	/**
	 * Adds .mgf when the extension differs and writes getMgfLines. An IOException is reported in a
	 * dialog, not thrown. f is built from the name before the extension is added.
	 */
	public void save(String file) {
		File f = new File(file);
		try {
			String extension = FileHandler.getExtension(file);
			if (!extension.equalsIgnoreCase("mgf"))
				file += ".mgf";
			File folder = new File(FileHandler.getFileNoExtension(file));
			if (!folder.exists())
				folder.createNewFile();
			if (!f.exists()) {
				f.createNewFile();
			}
			PrintWriter pw = null;
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			
			ArrayList<String> mgfLines = getMgfLines();
			
			for (String line : mgfLines){
				pw.println(line);
			}
			if (pw != null)
				pw.close();
		} catch (IOException e) {
			MessageWindow.showMessageDialog("Error saving file: " + file + "\nCheck Rights", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Header lines hold the scan, retention, m/z, charge, MS1 file path and MS1 intensity; a
	 * single line of base64 peaks follows. The spectrum's temp file is set to the result.
	 */
	public static Path saveSpectrumToTemp(Spectrum spec, Path tempFolder, String prefix) {
		Path tmpFile = null;
		try {
			// The name has the form prefix_uuid_<random>.spec, and getSpectrumFromTemp reads the
			// UUID back as the second-to-last underscore part.
			tmpFile = Files.createTempFile(tempFolder, prefix + "_" + spec.getUUID() + "_", ".spec");
			BufferedWriter bw = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8, StandardOpenOption.WRITE);
			SpectrumEntry[] entries = spec.getSpectrum();
			
			bw.append(spec.getScan());
			bw.append("\n");
			bw.append(spec.getRetention());
			bw.append("\n");
			bw.append(String.valueOf(spec.getMass()));
			bw.append("\n");
			bw.append(String.valueOf(spec.getCharge()));
			bw.append("\n");
			// A missing MS1 path is written as a single space, which the reader turns into an
			// empty path.
			try {
				bw.append(spec.getLastMS1File().toAbsolutePath().toString());
			} catch (NullPointerException e) {
				bw.append(" ");
			}
			bw.append("\n");
			bw.append(String.valueOf(spec.getIntensityMS1()));
			bw.append("\n");
			for (int i = 0; i < entries.length; i++) {
				double mass = entries[i].getMass();
				double intensity = entries[i].getIntensity();
				// All peaks go on one final line, with no trailing newline.
				bw.append(Spectrum.base64Encode(mass, intensity));
			}
			bw.close();
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Could not save temporary files to " + tempFolder.toAbsolutePath(), e);
		}
		// Runs even after a failure, when tmpFile may still be null.
		spec.setTempFile(tmpFile);
		return tmpFile;
	}
	
	/**
	 * Restores the UUID from the file name, then the header and peaks. A failure is shown in a
	 * dialog, and the spectrum is still finalized with whatever was read into it.
	 */
	public static Spectrum getSpectrumFromTemp(Path tempFile) {
		Spectrum spec = new Spectrum();
		String fileName = tempFile.getFileName().toString();
		String[] dataArray =  fileName.split("_");
		spec.setUUID(dataArray[dataArray.length - 2]);
		try {
			BufferedReader br =  Files.newBufferedReader(tempFile);
			spec = getSpectrumFromTempReader(spec, br);
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading spectrum from result file", e);
		}
		spec.finalize(true);
		spec.setTempFile(tempFile);
		return spec;
	}

	/**
	 * Line layout: 0 scan, 1 retention, 2 mass, 3 charge, 4 MS1 path, 5 MS1 intensity, and the
	 * last line holds the peaks. The path needs more than five lines and the intensity more than
	 * six, so shorter files skip them; the last line is always read as peak data.
	 */
	public static Spectrum getSpectrumFromTempReader(Spectrum spec, BufferedReader br) throws IOException {
		String line;
		ArrayList<String> lines = new ArrayList<String>();

		line = br.readLine();
		while (line != null) {
			lines.add(line);
			line = br.readLine();
		}
		br.close();
		spec.setScan(lines.get(0));
		spec.setRetention(lines.get(1));
		// setMass runs before setCharge, so precursor here uses the earlier charge; finalize
		// recomputes it.
		spec.setMass(Double.parseDouble(lines.get(2)));
		if (spec.getMass() == 0) {
			spec.setMsLevel(1);
		}
		spec.setCharge(Integer.parseInt(lines.get(3)));
		String lastMS1File = "";
		if (lines.size() > 5) {
			String temp = lines.get(4);
			if (temp != null && temp.length() > 1) {
				lastMS1File = temp;
			}
			spec.setLastMS1File(Paths.get(lastMS1File));
		}
		if (lines.size() > 6) {
			try {
				double intensityMS1 = Double.parseDouble(lines.get(5));
				spec.setIntensityMS1(intensityMS1);
			} catch (NumberFormatException e) {
				// do nothing
			}
		}
		
		byte[] array = base64Decode(lines.get(lines.size() - 1));
		// Each 16-byte block is a big-endian mass followed by its intensity; addEntry drops zero
		// intensities.
		for (int i = 0; i < array.length; i = i + 16) {
            byte[] byteArray = new byte[8];

            for (int k = 0; k < 8; k++) {
            	byteArray[k] = array[i + k];
            }
            
            double mass = ByteBuffer.wrap(byteArray).getDouble();
	        for (int k = 0; k < 8; k++) {
	        	byteArray[k] = array[i + k + 8];
	        }
	        double intensity = ByteBuffer.wrap(byteArray).getDouble();
        	spec.addEntry(mass, intensity);
		}
		
		return spec;
	}

	/**
	 * Commas in the scan become underscores only in the SCANS line; TITLE keeps the raw text.
	 * PEPMASS is the m/z as stored, not getRealMass.
	 */
	public ArrayList<String> getMgfLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("BEGIN IONS");
		result.add("SCANS=" + getScan().replaceAll(",", "_"));
		result.add("CHARGE=" + getCharge());
		result.add("PEPMASS=" + getMass());
		result.add("RTINSECONDS=" + getRetention());
		result.add("TITLE=" + getScan());
		
		for (SpectrumEntry entry : getSpectrum()) {
			result.add(entry.getMass() + " " + entry.getIntensity());
		}
		result.add("END IONS");
		return result;
	}
	
	public Path getLastMS1File() {
		return lastMS1File;
	}

	public void setLastMS1File(Path lastMS1File) {
		this.lastMS1File = lastMS1File;
	}

	/**
	 * Bundles the real mass, charge, retention bounds and temp file path.
	 */
	public MinimalSpectrum getMinimalSpectrum() {
		return new MinimalSpectrum(getRealMass(), getCharge(), getMinRetention(), getMaxRetention(), getTempFile());
	}
	
	
	/**
	 * Loads both spectra from their temp files and pairs their deisotoped peaks of equal charge. A
	 * heavy peak at the same m/z gives a plain summed entry, and one at the label offset gives a
	 * summed entry flagged as a cross-link signal. The merged spectrum takes its header from the
	 * light one and is finalized and saved to a temp file.
	 */
	public static Spectrum mergeHeavyLight(Path pathLight, Path pathHeavy) {
		
		Spectrum merged = new Spectrum();
		Spectrum lightSpec = Spectrum.getSpectrumFromTemp(pathLight);
		Spectrum heavySpec = Spectrum.getSpectrumFromTemp(pathHeavy);
		
		SpectrumEntry[] lightData = lightSpec.getDeisotoped();
		SpectrumEntry[] heavyData = heavySpec.getDeisotoped();
		
		merged.setCharge(lightSpec.getCharge());
		merged.setLastMS1File(lightSpec.getLastMS1File());
		merged.setMass(lightSpec.getMass());
		merged.setMsLevel(lightSpec.getMsLevel());
		merged.setRetention(lightSpec.getRetention());
		merged.setRetentionTime(lightSpec.getRetentionTime());
		
		double isotopicDiff = Settings.getCrosslinker().getIsotopicDifference();
		double precMS2 = Settings.getPrecisionMS2();
		
		for (int l = 0; l < lightData.length; l++) {
			SpectrumEntry lightEntry = lightData[l];
			int lightCharge = lightEntry.getCharge();
			int startH = 0;
			double lightIntensity = lightEntry.getIntensity();
			double lightMass = lightEntry.getMass();
			// Absolute tolerance in m/z derived from the ppm setting; for example, 10 ppm at 500
			// gives 0.005.
			double maxDev = precMS2 * lightMass / 1000000;
			// Label offset on the m/z scale; for example, a difference D at charge 2 puts the
			// heavy partner at light + D/2.
			double massDiff = isotopicDiff / lightCharge;
			// Each matching heavy peak adds its own entry, so one light peak can yield several
			// merged entries, and unmatched light peaks are not kept.
			for (int h = startH; h < heavyData.length; h++) {
				SpectrumEntry heavyEntry = heavyData[h];
				int heavyCharge = heavyEntry.getCharge();
				if (lightCharge == heavyCharge) {
					double heavyMass = heavyEntry.getMass();
					double heavyIntensity = heavyEntry.getIntensity();
					if (Math.abs(heavyMass - lightMass) <= maxDev) {		// single signal, CL + non-linked
						merged.addEntry(lightMass, lightIntensity + heavyIntensity, false);
					} else if (Math.abs(heavyMass - lightMass - massDiff) <= maxDev) {		// doublet signal, CL
						merged.addEntry(lightMass, lightIntensity + heavyIntensity, true);
					} else if (heavyMass > lightMass + isotopicDiff) {	// Check beyond max delta mass
						break;
					} else startH = h;
				}
			}
		}
		merged.finalize(true);
		// Saved with the prefix "merged" in the folder of the light spectrum's temp file.
		merged.setTempFile(Spectrum.saveSpectrumToTemp(merged, lightSpec.getTempFile().getParent(), "merged"));
		return merged;
	}

	public static void extractDoublets(File[] msFiles, double isotopicShift, double ppmPrecision) {
		// Replaces the current settings with the standard ones before reading.
		SettingsHandler.loadStandardSettings();
		String tempFolderPath = msFiles[0].getParent() + File.separator + "temp" + File.separator;
		Path tempFolder = Paths.get(tempFolderPath +
				Core.getFileDateTimeString() + "_" + UUID.randomUUID());
		ArrayList<String> results = new ArrayList<>();
		if (Files.notExists(tempFolder)) {
			try {
				Files.createDirectories(tempFolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (File file : msFiles) {
			System.out.println(file.getAbsolutePath());
			MassDataHandler msHandler = new MassDataHandler(null, 0, tempFolder, file);
			System.out.println(tempFolder.toString());
			File f = new File(file.getAbsolutePath() + ".mgf");
			try {
				if (!f.exists())
					f.createNewFile();
				PrintWriter pw = null;
				FileWriter fw = new FileWriter(f.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				int shiftCount = 0;
				int specMax = msHandler.getSpecCount();
				while (msHandler.isReady()) {
					Spectrum spec = msHandler.getNextSpectrum();
					if (spec != null) {
						try {
							Spectrum MS1 = Spectrum.getSpectrumFromTemp(spec.getLastMS1File());
							SpectrumEntry[] spectrumData = MS1.getDeisotoped();
							double deviationLow;
							double deviationHigh;
							double deviationPrecursor;
							double intensity = -1, prop, intensityLow = -1, lowMass = 0;
							for (int idx_i = 0; idx_i < spectrumData.length; idx_i++) {
								SpectrumEntry entry_i = spectrumData[idx_i];
								// MS1 peaks are read in rising mass, and the scan stops past the
								// precursor plus the shift plus 1.
								if (entry_i.getMass() - spec.getMass() > isotopicShift + 1) {
									 break;
								}
								else if (spec.getCharge() == entry_i.getCharge()) {
									// Light partner: an MS1 peak one shift/z below the precursor,
									// within ppmPrecision; its intensity is kept for the ratio
									// test.
									deviationLow = (spec.getMass() - (entry_i.getMass() + isotopicShift/entry_i.getCharge())) / spec.getMass() * 1000000;
									if(Math.abs(deviationLow) < ppmPrecision) {
										intensityLow = entry_i.getIntensity();
										lowMass = entry_i.getMass();
									}
									deviationPrecursor = (spec.getMass() - entry_i.getMass()) / spec.getMass() * 1000000;
									if (Math.abs(deviationPrecursor) < ppmPrecision) {
										intensity = entry_i.getIntensity();
										// intensityLow stays -1 until a light partner is seen,
										// which makes the ratio negative so it fails. A ratio
										// between 0.2 and 5, for example 800 over 1000, writes the
										// spectrum's MGF block.
										prop = intensity / intensityLow;
										if (prop > 0.2 && prop < 5) {
											System.out.println(spec.getCharge() + "+\t" + lowMass + "\t" + spec.getMass() + "\t" + spec.toString());
											for (String s : spec.getMgfLines()){
												pw.println(s);
											}
											pw.println();
											shiftCount++;
											break;
										}
									}
									// Heavy partner one shift/z above. intensity is still -1
									// unless the precursor peak was seen earlier in this scan, and
									// then the ratio fails.
									deviationHigh = (spec.getMass() - (entry_i.getMass() - isotopicShift/entry_i.getCharge())) / spec.getMass() * 1000000;
									if (Math.abs(deviationHigh) < ppmPrecision) {
										prop = intensity / entry_i.getIntensity();
										if (prop > 0.2 && prop < 5) {
											System.out.println(spec.getCharge() + "+\t" + spec.getMass() + "\t" + entry_i.getMass()  + "\t" + spec.toString());
											for (String s : spec.getMgfLines()){
												pw.println(s);
											}
											pw.println();
											shiftCount++;
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							System.out.println("error! "+ e);
						}
					}
				}
				// The percentage uses specMax from before reading; with zero spectra, 100.0*0/0
				// gives NaN.
				results.add("Identified " + shiftCount + "precursors in " + specMax + "(" + 100.0 * shiftCount / specMax + "%) " + file.getName());
				if (pw != null)
					pw.close();
			} catch (IOException e) {
				MessageWindow.showMessageDialog("Error saving file: " + f.toString()  + "\nCheck Rights", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		
		try {
			// Deletes the whole temp directory under the first file's folder, not just this run's
			// subfolder.
			MainMeroXWindow.deleteRecursively(new File(tempFolderPath), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		for (String s : results) {
			System.out.println(s);
		}
	}

	public double getIntensityMS1() {
		return intensityMS1;
	}

	public void setIntensityMS1(double intensityMS1) {
		this.intensityMS1 = intensityMS1;
	}

}
