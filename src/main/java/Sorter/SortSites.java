/*
 * Orders protein sites by ascending cleavage position; Protein.digest relies on this before
 * merging duplicate positions.
 */
package Sorter;

import Molecules.ProteinSite;

import java.util.Comparator;

public class SortSites implements Comparator<ProteinSite> {

	@Override
	public int compare(ProteinSite o1, ProteinSite o2) {
		Integer first = o1.getCleavageSite();
		Integer second = o2.getCleavageSite();
		return first.compareTo(second);
	}

}
