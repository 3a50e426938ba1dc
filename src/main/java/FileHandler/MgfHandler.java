/*
 * Parses Mascot generic format text one spectrum at a time from a single static reader: openMGF
 * must come first, then getNextSpectrum is called while isReady is true, and closeMGF ends the
 * file. Each call reads lines until END IONS, filling a Spectrum from header keys and peak lines.
 */
package FileHandler;

import Central.Spectrum;

import GUI.MessageWindow;

import Main.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/*
 * reads Mascot generic format files, needs start and end ions as separators for data clusters. 
 */
class MgfHandler {
	private static BufferedReader mgffile;
	/**
	 * Tilde plus the file name without extension, appended to scan numbers so scans from different
	 * files stay distinct.
	 */
	private static String fileName;

	/*
	 * opens the MGF file
	 */
	static void openMGF(String file) {
		try {
			mgffile = new BufferedReader(new FileReader(file));
			fileName ="~"+ FileHandler.getFileNoExtension(new File(file).getName());
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error opening MS file",e);
		}
	}

	/**
	 * Reads the next spectrum from the currently opened MGF file, advancing the internal file pointer.
	 * 
	 * @return the read spectrum
	 */
	static Spectrum getNextSpectrum() {
		Spectrum tempSpectrum = new Spectrum();
		tempSpectrum.setScan("N/A");
		String title = "N/A";
		try {
			String line = mgffile.readLine();
			while (line != null) {
				line = line.replace('\t', ' ');
				String upperCase = line.toUpperCase();
				// A new block discards anything collected before it.
				if (upperCase.contains("BEGIN IONS")) {
					tempSpectrum = new Spectrum();
					tempSpectrum.setScan("N/A");
				}
				if (upperCase.contains("PEPMASS")) {

					String massString;
					// Keys are cut at fixed offsets after 'KEY=', e.g. PEPMASS=512.3 1200 gives
					// 512.3; text that does not parse gives 0.
					if (line.contains(" ")) {
						massString = line.substring(8, line.indexOf(" "));
					} else {
						massString = line.substring(8, line.length());
					}
					double precursor;
					try {
						precursor = Double.parseDouble(massString);
					} catch (NumberFormatException e1) {
						precursor = 0;
					}
					tempSpectrum.setMass(precursor);
				}
				if (upperCase.contains("CHARGE")) {
					int charge;
					try {
						// Only one digit is read, e.g. CHARGE=2+ gives 2; a missing or non-digit
						// character gives 0.
						charge = Integer.parseInt(String.valueOf(line.charAt(7)));
					} catch (Exception e1) {
						charge = 0;
					}

					tempSpectrum.setCharge(charge);
				}
				if (upperCase.contains("RTINSECONDS")) {
					tempSpectrum.setRetention(line.substring(12, line.length()));
				}
				if (upperCase.contains("SCANS")) {
					tempSpectrum.setScan(line.substring(6, line.length())+fileName);
				}
				if (upperCase.contains("TITLE")) {
					title = line.substring(6, line.length());
				}

				if (upperCase.contains("END IONS")) {
					// Without a SCANS line the TITLE value serves as the scan label.
					if (tempSpectrum.getScan().equals("N/A")) {
						tempSpectrum.setScan(title);
						title = "N/A";
					}

					tempSpectrum.finalize(true);
					// When charge states are ignored, each spectrum is forced to charge 1 after
					// finalizing.
					if (Settings.isIgnoreChargeState()) {
						tempSpectrum.setCharge(1);
					}
					if (tempSpectrum.getCharge() == 0) {
						return tempSpectrum;
					}
					return tempSpectrum;
				}

				String[] dataArray = line.split(" ");
				double mass = 0;
				double intensity = 0;

				try {
					//single String line is formatted mass intensity e.g. "99.0 199.00"
					mass = Double.parseDouble(dataArray[0]);
					if (dataArray.length > 1) {
						intensity = Double.parseDouble(dataArray[1]);
					}
				} catch (NumberFormatException e) {
				}
				// Header and marker lines fail number parsing, leave mass at 0 and so add no peak.
				if (mass > 0) {
					tempSpectrum.addEntry(mass, intensity);
				}

				line = mgffile.readLine();
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error in MGF file",e);
		}
		// If input ends before END IONS, the partly filled spectrum is returned.
		return tempSpectrum;
	}

	/**
	 * returns false if the file isnt ready to read
	 */
	static boolean isReady() {
		boolean ready = false;
		try {
			ready = mgffile.ready();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("MGF file is not ready",e);
		}
		return ready;
	}

	/*
	 * closes the MGF file
	 */
	static void closeMGF() {
		try {
			mgffile.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("MGF file could not be closed",e);

		}
	}
}
