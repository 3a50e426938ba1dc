/*
 * Holds the scores computed for one cross-link match and writes them out as separated text.
 * getHeader gives the column names. getPrintText builds a matching row from a Result by pulling in
 * the spectrum, the candidate and both peptides, then splicing in toString for the score columns.
 * The score fields are filled through the setters before printing, and toString reads
 * subScoreValues, so that array has to be set first.
 */
package Central;

import Molecules.Peptide;

import java.util.ArrayList;

public class CoreResult {

	private double preScore;
	private double xLinkScore;
	private double simpleScore;
	/**
	 * Kept apart from subScoreValues; only subScoreValues is written out by toString.
	 */
	private double subScores[];
	private double subScoreValues[];

	private ArrayList<IdentifiedIon> identified;
	
	/**
	 * One separator shared by the header, toString and getPrintText, so all three produce the same
	 * column boundaries.
	 */
	private static String sep = ";";

	public static String getSeparator() {
		return sep;
	}
	
	public double getXLinkScore() {
		return xLinkScore;
	}
	
	public double[] getSubScores() {
		return subScores;
	}
	
	public ArrayList<IdentifiedIon> getIdentified() {
		return identified;
	}
	
	public void setXLinkScore(double xLinkScore) {
		this.xLinkScore = xLinkScore;
	}
	
	public void setSubScores(double[] subScores) {
		this.subScores = subScores;
	}
	
	public void setIdentified(ArrayList<IdentifiedIon> identified) {
		this.identified = identified;
	}

	public double[] getSubScoreValues() {
		return subScoreValues;
	}

	public void setSubScoreValues(double[] subScoreValues) {
		this.subScoreValues = subScoreValues;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
	
		// Column order is xLinkScore, preScore, each sub-score value, then simpleScore. The header
		// has four sub-score columns between preScore and correctedScore, so an array of another
		// length shifts every later column.
		sb.append(xLinkScore + sep + preScore);
		for (double d : subScoreValues)
			sb.append(sep + d);
		
		sb.append(sep + simpleScore);
		return sb.toString();
	}
	
	
	public static String getHeader() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Scan");
		sb.append(sep + "cross-LinkType");
		sb.append(sep + "total mass");
		sb.append(sep + "deviation");
		sb.append(sep + "pep1Decoy");
		sb.append(sep + "pep1Length");
		sb.append(sep + "pep1Mass");
		sb.append(sep + "pep1Score");
		sb.append(sep + "pep2Decoy");
		sb.append(sep + "pep2Length");
		sb.append(sep + "pep2Mass");
		sb.append(sep + "pep2Score");
		sb.append(sep + "score");
		sb.append(sep + "preScore");
		sb.append(sep + "subScore1");
		sb.append(sep + "subScore2");
		sb.append(sep + "subScore3");
		sb.append(sep + "subScore4");
		sb.append(sep + "correctedScore"); 
		sb.append(sep + "Spec-UUID"); 
		sb.append(sep + "result-UUID"); 
		sb.append(sep + "MS1intensity"); 
		sb.append(sep + "classifier"); 

		return sb.toString();
	}
	
	public String getPrintText(Result result) {
		StringBuilder sb = new StringBuilder();
		Spectrum spectrum = result.getSpectrum();
		Candidate candidate = result.getCandidate();
		Peptide pep1 = candidate.getPeptide(true);
		Peptide pep2 = candidate.getPeptide(false);
		// Any non-zero decoy value counts as decoy here.
		boolean d1 = pep1.getDecoy() != 0;
		boolean d2 = pep2.getDecoy() != 0;
		
		String classifier = "";
		if (d1 == d2) {
			if (d1)
				classifier = "DD";
			else 
				classifier = "TT";
		} else {
			if (d1)
				classifier = "DT"; // Decoy-target damit erster Buchstabe Decoy
			else
				classifier = "TD";
		}
		
		// Mass error in ppm relative to the measured mass, e.g. spectrum 2000.0 and candidate
		// 1999.99 give 0.01 / 2000.0 * 1e6 = 5.0.
		double deviation = (spectrum.getRealMass() - candidate.getRealMass()) / spectrum.getRealMass() * 1000000;

		// Only the appends are guarded. A missing sub-score array or peptide field turns the row
		// into the text null, while failures in the lines above still propagate to the caller.
		try {
		
		// Commas in the scan label become underscores before it opens the row.
		sb.append(spectrum.getScan().replace(',', '_'));
		sb.append(sep + candidate.getCrossLinkType());
		sb.append(sep + candidate.getRealMass());
		sb.append(sep + deviation);
		sb.append(sep + pep1.getDecoy());
		sb.append(sep + pep1.getLength());
		sb.append(sep + pep1.getRealMass());
		sb.append(sep + pep1.getPepScore());
		sb.append(sep + pep2.getDecoy());
		sb.append(sep + pep2.getLength());
		sb.append(sep + pep2.getRealMass());
		sb.append(sep + pep2.getPepScore());
		sb.append(sep + toString());
		sb.append(sep + spectrum.getUUID());
		sb.append(sep + result.getResultId());
		sb.append(sep + result.getSpectrum().getIntensityMS1());
		sb.append(sep + classifier);
		
		return sb.toString();

		} catch (Exception e) {
			return "null";
		}
	}

	public double getPreScore() {
		return preScore;
	}

	public void setPreScore(double preScore) {
		this.preScore = preScore;
	}

	public double getSimpleScore() {
		return simpleScore;
	}

	public void setSimpleScore(double simpleScore) {
		this.simpleScore = simpleScore;
	}
	
}
