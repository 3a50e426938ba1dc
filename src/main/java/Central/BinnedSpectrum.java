/*
 * Turns a list of mass peaks into an array of intensities in fixed-width mass bins running from
 * min to max. Each constructor gathers peaks from its own source and passes them to initialize,
 * which fills binSpec: a measured spectrum (its deisotoped peaks if present), a peak list, an
 * array, or a predicted spectrum whose linked ions are shifted. initialize scans peaks with a
 * moving start index, so it expects them in ascending mass order. The type argument selects how a
 * bin's values combine: 0 sums, 1 averages, 2 takes the median.
 */
package Central;

import Main.Settings;

import Sorter.SortSpectrumEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BinnedSpectrum {
	private double[] binSpec;
	public static final int SUM=0;
	public static final int MEAN=1;
	public static final int MEDIAN=2;
	private double min;
	private double max;
	private double binSize;
	
	public double[] getBinSpec() {
		return binSpec;
	}

	//constructor from a given spectrum
	public BinnedSpectrum(Spectrum spec, int type, boolean useRelativeIntensities)
	{
		// This is twice the MS2 precision taken as parts per million of mass 500, so a precision
		// of 10 gives 500*10*2/1000000 = 0.01.
		double binSize=500*Settings.getPrecisionMS2()*2/1000000; //Dalton
		double min= spec.getMinMass();
		double max= spec.getMaxMass();
		ArrayList<SpectrumEntry> data= new ArrayList<SpectrumEntry>();
		//add all peaks to the spectrum, the deisotoped ones if available
		
		if(spec.isDeisotoped())
		{
			for(SpectrumEntry entry: spec.getDeisotoped())
			{
				data.add(entry);
			}
		}
		else
		{
			for(SpectrumEntry entry: spec.getSpectrum())
			{
				data.add(entry);
			}
		}
		Collections.sort(data, new SortSpectrumEntry());
		initialize(data, min, max, binSize, type,useRelativeIntensities);
		
	}
	
	//constructor from a given list of peaks
	public BinnedSpectrum(ArrayList<SpectrumEntry> data, int type,boolean useRelativeIntensities)
	{
		Collections.sort(data, new SortSpectrumEntry());
		double binSize=500*Settings.getPrecisionMS2()*2/1000000; //Dalton
		// The range runs from the first peak to the last peak after sorting, so an empty list
		// throws here.
		double min= data.get(0).getMass();
		double max= data.get(data.size()-1).getMass();
		initialize(data, min, max, binSize, type,useRelativeIntensities);
	}
		
	
	//constructor from given spectrum
	public BinnedSpectrum(ArrayList<SpectrumEntry> data, double min, double max, double binSize, int type,boolean useRelativeIntensities)
	{
		initialize(data, min, max, binSize, type,useRelativeIntensities);
	}
	
	//constructor from given spectrum
	public BinnedSpectrum(SpectrumEntry[] deisotoped, double min, double max, double binSize, int type,boolean useRelativeIntensities)
	{
		ArrayList<SpectrumEntry> data= new ArrayList<SpectrumEntry>();
		for(SpectrumEntry entry: deisotoped)
		{
			data.add(entry);
		}
		initialize(data, min, max, binSize, type,useRelativeIntensities);
	}
	
	//constructor from given spectrum
	public BinnedSpectrum(PredictedSpectrum spec, int linkPos, 
			double restMass, int pepLength, 
			double min, double max, double binSize, int type,boolean useRelativeIntensities)
	{
		ArrayList<SpectrumEntry> data= new ArrayList<SpectrumEntry>();
		Map<Ion, Double> predicted= spec.getSpectrum();
		for(Ion ion: predicted.keySet())
		{
			double intensity=predicted.get(ion);
			double mass=ion.getRealMass();
			// && binds tighter than ||. With pepLength 10 and linkPos 3, b ions numbered 3 and up
			// and y ions numbered 8 and up get the rest mass. The rest mass is divided by charge
			// to match m/z.
			if(ion.getCount()>=linkPos && ion.getType()=='b' || ion.getCount()>(pepLength-linkPos) && ion.getType()=='y')
			{
				mass+=restMass/ion.getCharge();
			}
			SpectrumEntry entry= new SpectrumEntry(mass, predicted.get(ion));
			entry.setCharge(ion.getCharge());
			entry.setRelIntensity(intensity);
			data.add(entry);
		}
		Collections.sort(data, new SortSpectrumEntry());
		initialize(data, min, max, binSize, type,useRelativeIntensities);
		
	}
		
	public void initialize(ArrayList<SpectrumEntry> data, double min, double max, double binSize, int type, boolean useRelativeIntensities)
	{
		setBinSize(binSize);
		setMin(min);
		setMax(max);
		// One more bin than whole widths fit in the range, so min 100, max 100.05 and width 0.01
		// give 5+1 = 6 bins. The loop below stops when low reaches max or every bin is filled,
		// so it never fills past this.
		int bins= (int) ((max-min)/binSize)+1;
		binSpec= new double[bins];
		int bin=0;
		// start marks the latest peak seen below a bin's lower edge, so each following bin begins
		// its scan there rather than at the first peak.
		int start=0;
		for(double low=min; low< max && bin< bins; low+=binSize)
		{
			ArrayList<Double> binContent= new ArrayList<Double>();
		
			for(int i=start; i< data.size(); i++)
			{
				SpectrumEntry entry= data.get(i);
				double mass= entry.getMass();
				if(mass< low)
				{
					start=i;
				}
				else if(mass >= low+binSize)
				{
					// Peaks are in ascending order, so the first one at or past the upper edge
					// ends this bin.
					break;
				}
				else
				{
					if(useRelativeIntensities)
					{
						binContent.add(entry.getRelIntensity());
					}
					else
					{
						binContent.add(entry.getIntensity());
					}
				}
			}
			double value=0;
			// divisor stays 1 for type 0, so the division inside that loop leaves a plain sum.
			int divisor=1;
			switch(type)
			{				
				case 0:	for(double b: binContent){value+=b;
						value/=divisor;} break;
				// Taking the max with 1 makes an empty bin give 0 rather than 0/0.
				case 1: divisor= Math.max(1,binContent.size());
						for(double b: binContent){value+=b;}
						value/=divisor;
						break;
				case 2: value= median(binContent); break;
			}
			// A type other than 0, 1 or 2 leaves the bin at 0.
			binSpec[bin++]=value;
		}
	}
	
	static double median(ArrayList<Double> values) {
		// This sorts the caller's list in place. An even count averages the two middle values, so
		// [1,2,4,8] gives (4+2)/2 = 3. An empty list gives 0.
		Collections.sort(values);
		
		double median = 0;
		int size= values.size();
		
		if(size>0)
		{
			if (size %2 == 0)
			    median =  (values.get(size/2) + values.get(size/2-1))/2;
			else
				median = (double) values.get(size/2);
			}
			
		return median;
	}


	public double getMin() {
		return min;
	}


	public void setMin(double min) {
		this.min = min;
	}


	public double getMax() {
		return max;
	}


	public void setMax(double max) {
		this.max = max;
	}


	public double getBinSize() {
		return binSize;
	}


	public void setBinSize(double binSize) {
		this.binSize = binSize;
	}
	
	
	
	
}
