/*
 * Orders results by scan string lexicographically, so "10" sorts before "9". Within one scan, the
 * higher final score comes first.
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResultsScan implements Comparator<Result> {

	@Override
	public int compare(Result o1, Result o2) {
		String first = o1.getSpectrum().getScan();
		String second = o2.getSpectrum().getScan();
		if(first.equals(second)){
			Double score1 = o1.getFinalScore();
			Double score2 = o2.getFinalScore();
			return score2.compareTo(score1);
		}else{
			return first.compareTo(second);
		}

	}

}
