/*
 * Estimates false discovery rates for one cross-link type from the score lists of target-target,
 * target-decoy and decoy-decoy hits. The constructor stores the lists and calls initialize.
 * initialize sorts the lists, bins them into 20-slot histograms and builds fdrCurve, a map from
 * decoy score to q-value. Callers then read the histograms, look up a q-value for a score with
 * getQValue, or find a score threshold for an FDR with getScore.
 */
package Central;

import GUI.MessageWindow;

import Main.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class Decoy {
	
	public static int TARGET = 0; // 0 = Target
	public static int MIXED = 1;  // 1 = Mixed
	public static int DECOY = 2;  // 2 = Decoy

	private int increment;
	private int[] tt = new int[20];
	private int[] td = new int[20];
	private int[] dd = new int[20];
	private ArrayList<Double> ttArrayList = new ArrayList<>();
	private ArrayList<Double> tdArrayList = new ArrayList<>();
	private ArrayList<Double> ddArrayList = new ArrayList<>();
	
	TreeMap<Double, Double> fdrCurve = new TreeMap<>();
	
	private boolean quadratic;
	private boolean previousVersion = false; // Verwendung einer älteren Decoy-Routine (Falls true)
	private int xlType;
	/**
	 * Weight on the decoy-decoy count in the mixed formula; at -1 the q-value becomes (TD + DD) /
	 * TT.
	 */
	private double k = -1;
	
	/**
	 * Keeps the caller's lists themselves, so initialize sorts them in place and may add a 0.0 to
	 * an empty one.
	 */
	public Decoy(ArrayList<Double> allTT, ArrayList<Double> allTD, ArrayList<Double> allDD, int xlType) {
		quadratic = xlType == Candidate.INTRAPROTEIN || xlType == Candidate.INTERPROTEIN;
		this.xlType = xlType;
		this.ttArrayList = allTT;
		this.tdArrayList = allTD;
		this.ddArrayList = allDD;
		initialize();
	}
	
	/**
	 * Constructor for an older FDR-estimation that uses no TD-hits.
	 */
	public Decoy(ArrayList<Double> allTT, ArrayList<Double> allDD, int xlType) {
		quadratic = xlType == Candidate.INTRAPROTEIN || xlType == Candidate.INTERPROTEIN;
		this.xlType = xlType;
		setPreviousVersion(true);
		this.ttArrayList = allTT;
		this.tdArrayList = new ArrayList<>();
		this.ddArrayList = allDD;
		initialize();
	}
	
	private void initialize() {
		
		// A lone 0.0 keeps lastElement and the binning loops working on empty input.
		if (ttArrayList.size() == 0)
			ttArrayList.add(0.0);
		if (tdArrayList.size() == 0)
			tdArrayList.add(0.0);
		if (ddArrayList.size() == 0)
			ddArrayList.add(0.0);
		
		try {
			Collections.sort(ttArrayList);
			Collections.sort(tdArrayList);
			Collections.sort(ddArrayList);

			clearDecoy();
			
			// Bin width is chosen so the top score lands below index 19. For example, a maximum of
			// 95 gives (int)(95 / 19) + 1 = 6, and 95 / 6 falls in bin 15.
			increment = (int) (getMax((double) (Core.lastElement(ttArrayList)), 
					(double) (Core.lastElement(tdArrayList)), 
					(double) (Core.lastElement(ddArrayList))) / 19) + 1;
		
			for (int i = 0; i < ttArrayList.size(); i++) {
				// Negative scores are clamped into the first bin.
				int decoyClass = (int) (ttArrayList.get(i) / increment);
				if (decoyClass < 0)
					decoyClass = 0;
				tt[decoyClass]++;
			}
			for (int i = 0; i < tdArrayList.size(); i++) {
				int decoyClass = (int) (tdArrayList.get(i) / increment);
				if (decoyClass < 0)
					decoyClass = 0;
				td[decoyClass]++;
			}
			for (int i = 0; i < ddArrayList.size(); i++) {
				int decoyClass = (int) (ddArrayList.get(i) / increment);
				if (decoyClass < 0)
					decoyClass = 0;
				dd[decoyClass]++;
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error with Decoy-evaluation ", e);
		}
		
		// The FDR pass works on copies because it empties them as it goes.
		ArrayList<Double> allTD = new ArrayList<>(this.tdArrayList);
		ArrayList<Double> allDD = new ArrayList<>(this.ddArrayList);
		ArrayList<Double> allTT = new ArrayList<>(this.ttArrayList);
		ArrayList<Double> allDecoys = new ArrayList<>();		
		allDecoys.addAll(allTD);
		allDecoys.addAll(allDD);
		
		Collections.sort(allDecoys);
		Collections.sort(allTT);
		Collections.sort(allTD);
		Collections.sort(allDD);

		// Descending order puts the lowest scores at the list ends, so the removals below happen
		// from the tail.
		Collections.reverse(allDecoys);
		Collections.reverse(allTT);
		Collections.reverse(allTD);
		Collections.reverse(allDD);
		
		double lastScore = -1;
		double lastQValue = 2;
		// Walks the decoy scores from lowest to highest; repeated scores are skipped by the
		// lastScore check.
		for (int i = allDecoys.size() - 1; i >= 0 ; i--) {
			double score = allDecoys.remove(i);
			
			if (score > lastScore) {
				lastScore = score;
				// After these three loops each list holds only the hits scoring above the current
				// decoy score.
				while (allTT.size() > 0 && allTT.get(allTT.size() - 1) <= score)
					allTT.remove(allTT.size() - 1);
				while (allTD.size() > 0 && allTD.get(allTD.size() - 1) <= score)
					allTD.remove(allTD.size() - 1);
				while (allDD.size() > 0 && allDD.get(allDD.size() - 1) <= score)
					allDD.remove(allDD.size() - 1);
				
				double qValue;
				if (Settings.getMixedTargetDecoy() && quadratic) {
					if (isPreviousVersion()) 
						qValue = Math.abs((double) allDD.size() / (3 * allTT.size()));	
					else
						qValue = (allTD.size() - k * allDD.size()) / allTT.size();
				} else {
					// Default estimate. For example, 8 TT, 1 TD and 1 DD above the score give 2.0
					// * 2 / 10 = 0.4; when every list is empty the result is NaN.
					qValue = 2.0 * (allTD.size() + allDD.size()) / (allTT.size() + (allTD.size() + allDD.size()));
				}
				
				// A point is kept only if it lowers the q-value, so q falls as score rises.
				// Infinite or NaN values from a zero count never pass this test.
				if (qValue < lastQValue) {
					fdrCurve.put(score, qValue);
					lastQValue = qValue;
				}
			}
		}
	}

	public TreeMap<Double, Double> getFDRCurve() {
		return fdrCurve;
	}
	
	/**
	 * Walks the curve scores from highest down and returns the first whose q-value exceeds FDR, or
	 * 0 when none does.
	 */
	public double getScore(double FDR) {
		Iterator<Double> it = fdrCurve.descendingKeySet().iterator();
		while (it.hasNext()) {
			double score = it.next();
			if (fdrCurve.get(score) > FDR)
				return score;
		}
			
		return 0;
	}
	
	private double getMax(double... values) {
		double max = Integer.MIN_VALUE;
		for (double value : values)
			max = Math.max(value, max);

		return max;
	}
	
	/**
	 * Uses the q-value at the smallest curve score at or above score. A score above every key, or
	 * an empty curve, makes the lookup throw, and 0 is returned.
	 */
	public double getQValue(double score) {
		double qValue = 0;
		try {
			qValue = fdrCurve.get(fdrCurve.ceilingKey(score));
		} catch (NullPointerException en) {}
		return qValue;
	}
	
	public int getIncrement() {
		return increment;
	}
	
	public int[] getPositives() {
		return tt;
	}
	
	public int[] getHalfNegatives() {
		return td;
	}
	
	public int[] getNegatives() {
		return dd;
	}
	
	/**
	 * Per-bin sum of the decoy-decoy and target-decoy counts.
	 */
	public int[] getAllNegatives() {
		int[] all = new int[dd.length];
		for (int i = 0; i < dd.length; i++)
			all[i] = dd[i] + td[i];
		return all;
	}
	
	private void clearDecoy() {
		for (int i = 0; i < (20 - 1); i++) {
			tt[i] = 0;
			td[i] = 0;
			dd[i] = 0;
		}
	}

	public ArrayList<Double> getTTArrayList() {
		return ttArrayList;
	}

	public ArrayList<Double> getTDArrayList() {
		return tdArrayList;
	}

	public ArrayList<Double> getDDArrayList() {
		return ddArrayList;
	}

	public int getXlType() {
		return xlType;
	}

	public void setXlType(int xlType) {
		this.xlType = xlType;
	}

	public boolean isPreviousVersion() {
		return previousVersion;
	}

	public void setPreviousVersion(boolean previousVersion) {
		this.previousVersion = previousVersion;
	}
	
}
