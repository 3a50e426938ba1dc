package Central;

import Main.Settings;

import Molecules.CrossLinker;

import Sorter.SortResults;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A pair of Results that fit the requirements to be treated as a pair
 * 
 *
 */
public class ResultPair {
	private Result lightResult;
	private Result heavyResult;
	private String misc;

	private ResultPair(Result lightResult, Result heavyResult) {
		this.lightResult = lightResult;
		this.heavyResult = heavyResult;
	}

	public Candidate getCandidate() {
		return lightResult.getCandidate();
	}

	public int getCharge() {
		return lightResult.getSpectrum().getCharge();
	}

	public String getMisc() {
		return misc;
	}
	public void setMisc(String misc) {
		this.misc = misc;
	}

	@Override
	public String toString() {
		Candidate cand = lightResult.getCandidate();
		return "Light: Score:" + lightResult.getFinalScore() + " M+H+" + lightResult.getCandidate().getRealMass() + " Heavy: Score:"
				+ heavyResult.getFinalScore() + " M+H+" + heavyResult.getCandidate().getRealMass() + " " + lightResult.getSpectrum().getCharge() + " "
				+ cand.getPeptide(true).getFullSequence() + " " + cand.getPeptide(false).getFullSequence();
	}

	public Result getLightResult() {
		return lightResult;
	}

	public Result getHeavyResult() {
		return heavyResult;
	}

	/**
	 * Finds all pairs of results whose candidates differ by the isotopic difference
	 * of the crosslinker and whose retention times are close enough.
	 * 
	 * @param results
	 * @return the found pairs
	 */
	public static ArrayList<ResultPair> findPairs(ArrayList<Result> results) {
		ArrayList<ResultPair> pairs = new ArrayList<ResultPair>();
		ArrayList<Result> resultArrayList = new ArrayList<Result>();
		// Sorting works on a copy so the caller's list keeps its order.
		resultArrayList.addAll(results);
		try {
			Collections.sort(resultArrayList, new SortResults());
		} catch (Exception e) {
		}
		CrossLinker xl = Settings.getCrosslinker();
		int xlDiff = (int) Math.round(xl.getIsotopicDifference());
		int maxRTDiff = Settings.getCrosslinker().getRetentionDiff();
		for (int i = 0; i < resultArrayList.size(); i++) {
			Result res1 = resultArrayList.get(i);
			for (int j = i + 1; j < resultArrayList.size(); j++) {
				Result res2 = resultArrayList.get(j);
				if (res1.compareResult(res2)) {
					Candidate cand1 = res1.getCandidate();
					Candidate cand2 = res2.getCandidate();
					// Both masses are rounded before comparison with the rounded isotopic
					// difference. For example, 1000.4 and 1012.3 give |round(-11.9)| = 12, which
					// matches a difference of 12.04 rounded to 12.
					if ((int) Math.abs(Math.round(cand1.getRealMass() - cand2.getRealMass())) == xlDiff) {
						// if candidates fit isotopic difference
						Spectrum spec1 = res1.getSpectrum();
						Spectrum spec2 = res2.getSpectrum();
						// Overlapping retention ranges give 0. Otherwise the smallest gap between any
						// bound of one retention range and any bound of the other is used. For 100–110
						// against 115–130 the gaps are 30, 5, 15 and 20, so 5 is used.
						int retentionDiff = (spec1.getMinRetention() <= spec2.getMaxRetention()
								&& spec2.getMinRetention() <= spec1.getMaxRetention()) ? 0
								: min(Math.abs(spec1.getMinRetention() - spec2.getMaxRetention()),
								Math.abs(spec2.getMinRetention() - spec1.getMaxRetention()),
								Math.abs(spec1.getMinRetention() - spec2.getMinRetention()),
								Math.abs(spec1.getMaxRetention() - spec2.getMaxRetention()));
						if (retentionDiff <= maxRTDiff) {
							ResultPair pair = new ResultPair(res1, res2);
							pairs.add(pair);
						}
					}
				} else {
					// This break is reached only when compareResult fails. The scan for res1 stops
					// once res2's spectrum mass exceeds res1's by more than 1.5 times the rounded
					// isotopic difference.
					if (res2.getSpectrum().getRealMass() - res1.getSpectrum().getRealMass() > 1.5 * xlDiff) {
						break;
					}
				}
			}
		}
		return pairs;
	}

	/**
	 * Needs at least one value, because values[0] is read before the loop.
	 */
	private static int min(int... values) {
		int result = values[0];
		for (int value : values) {
			result = Math.min(result, value);
		}
		return result;
	}
}
