/*
 * Groups search results into cross-link sites, each holding two proteins, their link positions and
 * the results behind them. Every result first becomes its own site. Its positions are the peptide
 * start plus every link position with the same chance as the best one. The pair is oriented so the
 * smaller best position comes first. getUniqueSites sorts these sites, merges neighbours whose
 * toString text is equal by pooling their results, and then sets each site's maximum score.
 */
package Central;

import FileHandler.PDBHandler;

import GUI.MessageWindow;

import Sorter.SortProteinCrossLinkSite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sites of cross-linking between two proteins, including highest score and list
 * of results for sorting and various functions.
 */

public class ProteinCrossLinkSite {

	private String protein1, protein2;
	private String site1, site2;
	private int p; // chance of the best link position
	private double maxScore = -1.0;
	private ArrayList<Result> results;
	private boolean isSelected = false;
	private boolean isIntraProtein = false;
	private Set<Integer> positions1 = new HashSet<Integer>();
	private Set<Integer> positions2 = new HashSet<Integer>();

	private ProteinCrossLinkSite(Result result) {
		// peptide start is shifted down by one when positive
		int pep1 = result.getCandidate().getPeptide(true).getFrom();
		// A start of zero or below is used unchanged, while a positive start drops by one; for
		// example, start 10 with offset 3 gives position 12.
		if (pep1 > 0)
			pep1--;
		int pos1 = pep1 + result.getBestLinkPos().getIntPos1();
		int pep2 = result.getCandidate().getPeptide(false).getFrom();
		if (pep2 > 0)
			pep2--;
		int pos2 = pep2 + result.getBestLinkPos().getIntPos2();
		p = result.getBestLinkPos().getChance();
		isIntraProtein = result.getCandidate().isIntraProtein();

		// which link positions are equivalent
		for (LinkPositions linkPos : result.getLinkPosition())
			if (linkPos.getChance() == p) {
				// Only positions tied with the best chance are kept, so ties give several
				// positions, such as 12 and 15, which become "12/15".
				positions1.add(pep1 + linkPos.getIntPos1());
				positions2.add(pep2 + linkPos.getIntPos2());
			}

		// get string of all positions
		List<Integer> list = asSortedList(positions1);
		// Positions are joined in ascending order with "/", so the text for equal sets always
		// matches.
		String position1 = list.get(0) + "";
		for (int i = 1; i < list.size(); i++)
			position1 += "/" + list.get(i);
		list = asSortedList(positions2);
		String position2 = list.get(0) + "";
		for (int i = 1; i < list.size(); i++)
			position2 += "/" + list.get(i);

		// Orienting by best position puts both peptide orders of the same link in one form; on
		// equal positions the first peptide stays first.
		if (pos1 <= pos2) {
			protein1 = result.getCandidate().getPeptide(true).getGeneNames();
			protein2 = result.getCandidate().getPeptide(false).getGeneNames();
			site1 = position1;
			site2 = position2;
		} else {
			protein1 = result.getCandidate().getPeptide(false).getGeneNames();
			protein2 = result.getCandidate().getPeptide(true).getGeneNames();
			site1 = position2;
			site2 = position1;
		}
		results = new ArrayList<Result>();
		results.add(result);
	}

	// for sorting for both equivalent positions. 
	private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		java.util.Collections.sort(list);
		return list;
	}

	/**
	 * Because this takes a ProteinCrossLinkSite, it overloads Object.equals rather than overriding
	 * it. It matches the pair in either orientation.
	 */
	public boolean equals(ProteinCrossLinkSite o) {
		if (protein1.equals(o.protein1) && site1.equals(o.site1) && protein2.equals(o.protein2) && site2.equals(o.site2)
				|| protein1.equals(o.protein2) && site1.equals(o.site2) && protein2.equals(o.protein1) && site2.equals(o.site1))
			return true;
		return false;
	}
	
	/**
	 * maxScore starts at -1.0 and this takes the maximum over the pooled results, so it is called
	 * only after merging.
	 */
	private void setMaxScore(){
		for (Result result : results)
			maxScore = Math.max(maxScore, result.getFinalScore());
	}

	public void setSelected(boolean select) {
		isSelected = select;
	}

	public int getChance() {
		return p;
	}

	public boolean getSelected() {
		return isSelected;
	}

	public double getMaxScore() {
		return maxScore;
	}

	public String getProtein1() {
		return protein1;
	}

	public String getProtein2() {
		return protein2;
	}

	public String getSite1() {
		return site1;
	}

	public String getSite2() {
		return site2;
	}
	
	/**
	 * Results without a distance are skipped; null comes back when none of the results has one.
	 */
	public PDBHandler.LinkCombination getShortestDistance(){
		PDBHandler.LinkCombination link = null;
		for (Result res : results){
			PDBHandler.LinkCombination thisLink = res.getDistance();
			if (thisLink != null)
				if (link==null || link.getDistance() > thisLink.getDistance())
					link = thisLink;
		}
		return link;
	}

	public ArrayList<Result> getResults() {
		return results;
	}

	private void addSite(ArrayList<Result> results) {
		this.results.addAll(results);
	}

	/**
	 * After merging, this counts how many results share this site.
	 */
	public int getFrequency() {
		return results.size();
	}

	public static ArrayList<ProteinCrossLinkSite> getUniqueSites(ArrayList<Result> resultArray) {
		ArrayList<ProteinCrossLinkSite> uniqueSites = new ArrayList<ProteinCrossLinkSite>();
		// An empty input returns an empty list, so lastElement is never called on an empty list.
		if (resultArray.size() > 0) {
			//get unique sites
			for (Result result : resultArray) {
				uniqueSites.add(new ProteinCrossLinkSite(result));
			}
			// sort 
			try {
				Collections.sort(uniqueSites, new SortProteinCrossLinkSite());
			} catch (Exception e) {
				// A sort failure is reported, and merging still goes ahead on whatever order the
				// list has.
				MessageWindow.showErrorDialog("Error when sorting Protein cross-linking sites", e);
			}
			// walk backwards, merging each duplicate into the preceding element of the group
			ProteinCrossLinkSite lastSite = (ProteinCrossLinkSite) Core.lastElement(uniqueSites);
			// Walking backwards means removing index i+1 never shifts an unvisited element. A run
			// A1,A2,A3 collapses into A1: A2 absorbs A3, then A1 absorbs A2's pooled results.
			for (int i = uniqueSites.size() - 2; i >= 0; i--) {
				ProteinCrossLinkSite thisSite = uniqueSites.get(i);
				if (thisSite.toString().equals(lastSite.toString())) {
					thisSite.addSite(lastSite.results);
					uniqueSites.set(i, thisSite);
					uniqueSites.remove(i + 1);
				}
				lastSite = thisSite;
			}
			for (ProteinCrossLinkSite site : uniqueSites)
				site.setMaxScore();
		}
		return uniqueSites;
	}

	@Override
	public String toString() {
		return String.format("%s(%s) %s(%s)", protein1, site1, protein2, site2);
	}

	public boolean isIntraProtein() {
		return isIntraProtein;
	}

	/**
	 * This overwrites the value the constructor took from the candidate.
	 */
	public void setIntraProtein(boolean isIntraPeptide) {
		this.isIntraProtein = isIntraPeptide;
	}

}
