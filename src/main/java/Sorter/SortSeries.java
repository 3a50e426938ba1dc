/*
 * Orders series by their ion value as a String, then by ascending count when the ion values are
 * equal.
 */
package Sorter;

import Central.Series;

import java.util.Comparator;

public class SortSeries implements Comparator<Series> {

	@Override
	public int compare(Series o1, Series o2) {
		String first = new String(o1.getIon());
		String second = new String(o2.getIon());
		
		if(first.compareTo(second)!=0){
			return first.compareTo(second);
		}else{
			Integer count1 = o1.getCount();
			Integer count2 = o2.getCount();
			return count1.compareTo(count2);
		}

	}

}
