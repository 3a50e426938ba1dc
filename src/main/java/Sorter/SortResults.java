/*
 * Orders results by the ascending real mass of their spectra.
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResults implements Comparator<Result> {

	@Override
	public int compare(Result o1, Result o2) {
		Double first = o1.getSpectrum().getRealMass();
		Double second = o2.getSpectrum().getRealMass();
		return first.compareTo(second);
	}

}
