/*
 * Compares the second argument against the first, so print ions sort by descending relative
 * intensity.
 */
package Sorter;

import Central.PrintIon;

import java.util.Comparator;

public class SortPrintIons implements Comparator<PrintIon> {

	@Override
	public int compare(PrintIon o1, PrintIon o2) {
		Double first = o1.getRelIntensity();
		Double second = o2.getRelIntensity();
		return second.compareTo(first);
	}

}
