/*
 * Orders spectrum entries by ascending mass, compared as boxed Double values.
 */
package Sorter;

import Central.SpectrumEntry;

import java.util.Comparator;

public class SortSpectrumEntry implements Comparator<SpectrumEntry> {
	@Override
	public int compare(SpectrumEntry o1, SpectrumEntry o2) {
		Double first = o1.getMass();
		Double second = o2.getMass();
		return first.compareTo(second);
	}
}
