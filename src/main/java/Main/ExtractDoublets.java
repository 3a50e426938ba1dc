/*
 * Treats every command-line argument as a spectrum file path and extracts doublets from all of
 * them in one call.
 */
package Main;

import Central.Spectrum;

import java.io.File;

public class ExtractDoublets {

	public static void main(String[] args) {
		
		File[] msFiles = new File[args.length];
		
		int i = 0;
		for(String s : args) {
			System.out.println(s);
			msFiles[i++] = new File(s);
		}
		
		// The shift and the ppm tolerance are fixed here, not taken from the arguments.
		double isotopicShift = 6.012732;
		double ppmPrecision = 5.0;
		
		Spectrum.extractDoublets(msFiles, isotopicShift, ppmPrecision);
	}

}
