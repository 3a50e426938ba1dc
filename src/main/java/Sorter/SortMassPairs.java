/*
 * Orders mass pairs by the smaller of their two masses, so (5,2) sorts before (3,4) because 2 < 3.
 */
package Sorter;

import Central.Spectrum.MassPair;

import java.util.Comparator;

public class SortMassPairs implements Comparator<MassPair> {

	@Override
	public int compare(MassPair o1, MassPair o2) {
		Double first = Math.min(o1.getMassA(),o1.getMassB());
		Double second = Math.min(o2.getMassA(),o2.getMassB());
		return first.compareTo(second);
	}

}
