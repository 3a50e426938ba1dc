/*
 * Orders identified ions by ascending relative intensity, so sorting puts the weakest first.
 */
package Sorter;

import Central.IdentifiedIon;

import java.util.Comparator;

public class SortIdentifiedIons implements Comparator<IdentifiedIon> {

	@Override
	public int compare(IdentifiedIon o1, IdentifiedIon o2) {
		Double first = o1.getRelIntensity();
		Double second = o2.getRelIntensity();
		return first.compareTo(second);
	}

}
