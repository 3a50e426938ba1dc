package FileHandler;

import Central.PredictedSpectrum;

import GUI.MessageWindow;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to load predicted spectra libraries
 * 
 *
 */
public class PredictedSpectraHandler {

	/**
	 * Loads a predicted spectra library from Spectronaut
	 * 
	 * @param file
	 *            Path and name of the file to load
	 * @return Map of peptide sequences to their predicted spectra
	 */
	public static Map<String, PredictedSpectrum> loadSpectronautFile(String file) {
		BufferedReader settingsfile = null;
		Map<String, PredictedSpectrum> outPut = new HashMap<String, PredictedSpectrum>();
		try {
			settingsfile = new BufferedReader(new FileReader(file));
			String line;
			line = settingsfile.readLine();
			String lastPeptide = "";
			PredictedSpectrum spec = new PredictedSpectrum();
			// The first line is read and discarded as a header.
			line = settingsfile.readLine();
			while (line != null) {
				String data[] = line.split(",");
				// Cysteine is written as B and oxidised methionine as m, so keys use the same
				// residue letters as the search sequences.
				String sequence = data[3].replaceAll("C", "B").replaceAll("M\\(ox\\)", "m");
				if (data[3].contains("ox")) {
					long time = System.nanoTime();
				}
				// Ions are grouped by consecutive rows, so one peptide spread over separate blocks
				// keeps only the last block in the map.
				if (!lastPeptide.equals(sequence)) {
					if (!lastPeptide.equals("")) {
						outPut.put(lastPeptide, spec);
						System.out.println(lastPeptide + " entries:" + spec.getSize());
						spec = new PredictedSpectrum();
					}
					lastPeptide = sequence;
				}
				spec.addIon(line);

				line = settingsfile.readLine();

			}
			// The last peptide's ions are stored here because no later sequence change triggers
			// it.
			if (!lastPeptide.equals("")) {
				outPut.put(lastPeptide, spec);
			}
			settingsfile.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error in Spectronaut file", e);
		}
		return outPut;

	}
}
