package Sorter;

import Central.ProteinCrossLinkSite;

import java.util.Comparator;

/**
 * Ascending toString text, so sites with the same text become neighbours and can be merged.
 */
public class SortProteinCrossLinkSite implements Comparator<ProteinCrossLinkSite> {

	@Override
	public int compare(ProteinCrossLinkSite o1, ProteinCrossLinkSite o2) {
		// Plain String order, case-sensitive, with uppercase letters before lowercase.
		return o1.toString().compareTo(o2.toString());
	}

}
