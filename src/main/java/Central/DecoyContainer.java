/*
 * Collects scored hits per cross-link type during a search and turns them into a Decoy analysis.
 * addData, addMixedDecoy and addDecoy each append to one of three maps keyed by cross-link type,
 * creating a synchronized list on first use. getDecoyAnalysis merges the three lists for one type
 * and routes each score into a TT, TD or DD list by its hit's decoy type. It then passes those
 * lists to the Decoy constructor.
 */
package Central;

import GUI.MessageWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DecoyContainer {

	private class SpectrumHit {
		private double score;
		private UUID spectrum;
		private boolean mixed;
		private int decoy = 0;

		
		private SpectrumHit(double score, UUID spectrum, int decoy, boolean mixed) {
			this.score = score;
			this.spectrum = spectrum;
			this.decoy = decoy;
			this.mixed = mixed;
		}
		
		public double getScore() {
			return score;
		}
		
		public UUID getSpectrum() {
			return spectrum;
		}
		
		public String toString() {
			return spectrum + "\t" + score;
		}

		/**
		 * A decoy value of 0 means TT whatever the mixed flag; otherwise the mixed flag picks TD
		 * over DD.
		 */
		public String getDecoyType() {
			if (decoy == 0) {
				return "TT";
			} else if (mixed) {
				return "TD";
			} else {
				return "DD";
			}
		}

	}
	
	/**
	 * Orders hits by spectrum UUID. A null UUID makes compareTo throw; the error is shown and the
	 * pair is ranked -1.
	 */
	private class SortSpectrumHit implements Comparator<SpectrumHit> {

		@Override
		public int compare(SpectrumHit o1, SpectrumHit o2) {
			try {
				UUID spectrum1 = o1.getSpectrum();
				UUID spectrum2 = o2.getSpectrum();
				return spectrum1.compareTo(spectrum2);
			} catch (Exception e) {
				MessageWindow.showErrorDialog("Error while sorting decoy information", e);
				return -1;
			}
		}
		
	}
	
	/**
	 * Hits from addData, keyed by cross-link type.
	 */
	private Map<Integer, List<SpectrumHit>> tt = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Hits from addMixedDecoy, keyed by cross-link type.
	 */
	private Map<Integer, List<SpectrumHit>> td = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Hits from addDecoy, keyed by cross-link type.
	 */
	private Map<Integer, List<SpectrumHit>> dd = Collections.synchronizedMap(new HashMap<>());

    public Decoy getDecoyAnalysis(int xlType, int decoyValue) {
		List<SpectrumHit> hits = new ArrayList<>();
		try {
			// A type with no list gives null, and addAll(null) throws; the empty catch then skips
			// that category.
			hits.addAll(tt.get(xlType));
		} catch (NullPointerException en) {}
		try {
			hits.addAll(td.get(xlType));
		} catch (NullPointerException en) {}
		try {
			hits.addAll(dd.get(xlType));
		} catch (NullPointerException en) {}
		
		ArrayList<Double> ttArrayList = new ArrayList<>();
		ArrayList<Double> tdArrayList = new ArrayList<>();
		ArrayList<Double> ddArrayList = new ArrayList<>();
		
		if (hits.size() > 0) {
			// The sort leaves the result unchanged, since Decoy sorts each score list again
			// itself.
			Collections.sort(hits, new SortSpectrumHit());
			for (SpectrumHit hit : hits) {
				// Routing goes by getDecoyType, not by which map a hit came from, so a hit added
				// with decoy 0 counts as TT.
				switch (hit.getDecoyType()) {
					case "TT":
						ttArrayList.add(hit.getScore());
						break;
					case "TD":
						tdArrayList.add(hit.getScore());
						break;
					case "DD":
						ddArrayList.add(hit.getScore());
						break;
				}
			}	
		}
		
		// With no hits all three lists stay empty, and Decoy fills each with a single 0.0.
		return new Decoy(ttArrayList, tdArrayList, ddArrayList, xlType);
	}
	
    public void addData(double value, UUID spectrum, int crossLinkType) {
    	// Target hits always carry decoy 0, so they route to TT.
    	SpectrumHit hit = new SpectrumHit(value, spectrum, 0, false);
    	if (hit != null) {
    		if (tt.get(crossLinkType) != null)
    			tt.get(crossLinkType).add(hit);
    		else {
    			List<SpectrumHit> tempList = Collections.synchronizedList(new ArrayList<>());
    			tempList.add(hit);
    			tt.put(crossLinkType, tempList);
    		}
    	}
    }
    
	public void addMixedDecoy(double value, UUID spectrum, int crossLinkType, int decoy) {
    	SpectrumHit hit = new SpectrumHit(value, spectrum, decoy, true);
    	if (hit != null) {
    		if (td.get(crossLinkType) != null)
    			td.get(crossLinkType).add(hit);
    		else {
    			List<SpectrumHit> tempList = Collections.synchronizedList(new ArrayList<>());
    			tempList.add(hit);
    			td.put(crossLinkType, tempList);
    		}
    	}
	}

	public void addDecoy(double value, UUID spectrum, int crossLinkType, int decoy) {
    	SpectrumHit hit = new SpectrumHit(value, spectrum, decoy, false);
    	if (hit != null) {
    		if (dd.get(crossLinkType) != null)
    			dd.get(crossLinkType).add(hit);
    		else {
    			List<SpectrumHit> tempList = Collections.synchronizedList(new ArrayList<>());
    			tempList.add(hit);
    			dd.put(crossLinkType, tempList);
    		}
    	}
	}

 }
