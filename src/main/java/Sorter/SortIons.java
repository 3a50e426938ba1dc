/*
 * Orders ions by ascending long mass, compared as boxed Long values.
 */
package Sorter;

import Central.Ion;

import java.util.Comparator;

public class SortIons implements Comparator<Ion> {

	@Override
	public int compare(Ion o1, Ion o2) {
		Long first = o1.getMass();
		Long second = o2.getMass();
		return first.compareTo(second);
	}

}
