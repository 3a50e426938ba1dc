package FileHandler;

import Central.Spectrum;

import GUI.MessageWindow;

import Main.Settings;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * A class to open and parse PKL files
 * 
 *
 */
class PklHandler {

	private static BufferedReader pklfile;

	private static int specCount;

	private static Spectrum tempSpectrum;

	/**
	 * Opens a File as BufferedReader and initializes the spectrum counter
	 * @param file path and name of the file to open
	 */
	public static void openPKL(String file) {
		try {
			pklfile = new BufferedReader(new FileReader(file));
			specCount = 0;
			tempSpectrum = null;
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error opening PKL file", e);
		}

	}

	/**
	 * Reads the next spectrum from the BufferedReader
	 * @return Spectrum object that has just been read and processed
	 */
	public static Spectrum getNextSpectrum() {

		try {
			String line = pklfile.readLine();
			String dataArray[];
			while (line != null) {
				if (line.length() > 0) {
					 dataArray = line.split(" ");
					if (dataArray.length == 3) {
						// A three-field line is a precursor header; it closes the spectrum being
						// filled and starts the next one, so each call returns the spectrum that
						// came before the header it reads.
						if (tempSpectrum != null) //Not the first spectrum to be processed
						{
							tempSpectrum.finalize(false);
							Spectrum spectrum = tempSpectrum;
							tempSpectrum = new Spectrum();
							double precursor;
							int charge;
							try {
								precursor = Double.parseDouble(dataArray[0]);
								charge = Integer.parseInt(dataArray[2]);
							} catch (NumberFormatException e) {
								precursor = 0;
								charge = 0;
							}
							tempSpectrum.setMass(precursor);
							// The ignore-charge setting turns a zero charge into 1 for every
							// spectrum except the first, whose header is handled in the branch
							// below without this step.
							if (Settings.isIgnoreChargeState() && charge == 0) {
								charge = 1;
							}
							tempSpectrum.setCharge(charge);
							tempSpectrum.setScan(String.valueOf(specCount++));
							return spectrum;
						} else //first spectrum to be processed...
						{
							tempSpectrum = new Spectrum();
							double precursor;
							int charge;
							try {
								precursor = Double.parseDouble(dataArray[0]);
								charge = Integer.parseInt(dataArray[2]);
							} catch (NumberFormatException e) {
								precursor = 0;
								charge = 0;
							}
							tempSpectrum.setMass(precursor);
							tempSpectrum.setCharge(charge);
							tempSpectrum.setScan(String.valueOf(specCount++));
						}

					} else if (dataArray.length == 2) {
						double mass = 0;
						double intensity = 0;
						try {
							mass = Double.parseDouble(dataArray[0]);
							intensity = Double.parseDouble(dataArray[1]);
						} catch (NumberFormatException e) {
						}
						// Peak lines that fail to parse keep mass 0 and are dropped.
						if (mass > 0) {
							tempSpectrum.addEntry(mass, intensity);
						}

					}

				}
				line = pklfile.readLine(); //Go to next line
			}
			// At end of file the last spectrum is returned; later calls return the same object
			// again, because tempSpectrum is not cleared.
			if (tempSpectrum != null) {
				tempSpectrum.finalize(false);
				return tempSpectrum;
			}

		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error in PKL file", e);
		}

		return tempSpectrum;

	}

	/**
	 * Checks whether the input reader is ready to be read
	 * @return true if the input reader is ready, false if not
	 */
	public static boolean isReady() {
		boolean ready = false;
		try {
			ready = pklfile.ready();
		}  catch(Exception e) {
			MessageWindow.showErrorDialog("PKL file is not ready", e);
			ready = false;
		}
		return ready;
	}
	
	/**
	 * Closes the inputReader
	 */
	public static void closePKL() {
		try {
			pklfile.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("PKL file could not be closed", e);
		}
	}
}
