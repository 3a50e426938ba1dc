/*
 * Orders identified ions by ascending measured value, compared as boxed Doubles.
 */
package Sorter;

import Central.IdentifiedIon;

import java.util.Comparator;

public class SortIdentifiedIonsByMass implements Comparator<IdentifiedIon> {

	@Override
	public int compare(IdentifiedIon o1, IdentifiedIon o2) {
		Double first = o1.getMeasured();
		Double second = o2.getMeasured();
		return first.compareTo(second);
	}

}
