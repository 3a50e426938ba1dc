/*
 * Builds a map from ions to predicted intensities, one comma-separated line at a time, and returns
 * the live map. Ions that are equal under Ion.equals share one entry, so a later line overwrites
 * an earlier intensity.
 */
package Central;

import Main.Settings;

import java.util.HashMap;
import java.util.Map;

public class PredictedSpectrum {

	private Map<Ion, Double> ionList = new HashMap<Ion,Double>();
	
	public void addIon(String line) {
		String dataArray[] = line.split(",");
		double intensity = Double.parseDouble(dataArray[0]);
		// Column 0 is the intensity, column 1 the m/z, column 3 the sequence, and columns 8, 9 and
		// 10 the count, type and charge.
		long mass = (long) (1e8*Double.parseDouble(dataArray[1]));
		int x = Integer.parseInt(dataArray[8]);
		char type = dataArray[9].charAt(0);
		int charge = Integer.parseInt(dataArray[10]);
		// Reverses Ion.getMass: with no offset, a charge-2 ion at m/z value m is stored as 2m
		// minus one proton, and getMass turns it back into m.
		long singlyChargeMass = mass*charge-(charge-1)*Settings.Proton();
		// The sequence is rewritten in the program's own letter codes: every C becomes B, and
		// M(ox) becomes m.
		String sequence = dataArray[3].replaceAll("C", "B").replaceAll("M\\(ox\\)", "m");
		Ion ion = new Ion(new Molecules.Ion(sequence, type, x, singlyChargeMass, true),charge,0,1);
		ionList.put(ion, intensity);
	}
	
	public Map<Ion, Double> getSpectrum() {
		return ionList;
	}
	
	public int getSize() {
		return ionList.size();
	}
	
}
