/*
 * Stores a scored candidate pair of cross-link positions as two strings, along with a flag, a
 * chance value and two peptide scores. toString writes score, both positions, the flag as 1 or 0
 * and the chance, separated by "~". The string constructor reads that format back and can swap the
 * two positions. The peptide scores are not part of the text form.
 */
package Central;

import GUI.MessageWindow;

public class LinkPositions {
	
	private double score;
	private String linkPos1;
	private String linkPos2;
	private boolean oneIsOne;
	private int chance = 0;
	private int pepScore1 = 0;
	private int pepScore2 = 0;
	
	public LinkPositions(double score,String linkPos1,String linkPos2,boolean oneIsOne) {
		this.score = score;
		this.linkPos1 = linkPos1;
		this.linkPos2 = linkPos2;
		this.oneIsOne = oneIsOne;
		this.chance = 0;
	}

	public boolean getOneIsOne() {
		return this.oneIsOne;
	}
	
	public void setScore(double score) {
		this.score = score;
	}
	
	public double getScore() {
		return this.score;
	}
	
	public int getIntScore() {
		return (int) score;
	}
	
	public int getChance() {
		return this.chance;
	}
	
	public void setChance(int chance) {
		this.chance = chance;
	}
	
	public int getPepScore1() {
		return this.pepScore1;
	}
	
	public void setPepScore1(int pepScore) {
		this.pepScore1 = pepScore;
	}

	public int getPepScore2() {
		return this.pepScore2;
	}
	
	public void setPepScore2(int pepScore) {
		this.pepScore2 = pepScore;
	}

	/**
	 * Drops the first character and parses the rest, so "K12" gives 12; text with no digits after
	 * it throws NumberFormatException.
	 */
	public int getIntPos1() {
		return Integer.parseInt(linkPos1.substring(1,linkPos1.length()));
	}

	public int getIntPos2() {
		return Integer.parseInt(linkPos2.substring(1,linkPos2.length()));
	}
	
	public String getLinkPos1() {
		return linkPos1;
	}
	
	public String getLinkPos2() {
		return linkPos2;
	}
	
	@Override
	public String toString() {
		return String.format("%s~%s~%s~%s~%s", this.score,this.linkPos1,this.linkPos2,this.oneIsOne ? "1" : "0",this.chance);
	}
	
	public LinkPositions(String fromString,boolean invert) {
		try {
			String[] data = fromString.split("~");
			this.score = Double.parseDouble(data[0]);
			// invert swaps the two positions, which lets a saved pair be read from the other
			// peptide's point of view.
			if (invert) {
				this.linkPos1 = data[2];
				this.linkPos2 = data[1];
			} else {
				this.linkPos1 = data[1];
				this.linkPos2 = data[2];
			}
			try {
				this.oneIsOne = data[3].equals("1");
			} catch (Exception e) {
				this.oneIsOne = true;
			}
			try {
				this.chance = Integer.parseInt(data[4]);
			} catch (Exception e) {
				
			}
		} catch (Exception e) {
			// Any other failure, such as a bad score, shows an error dialog and leaves the fields
			// unset.
			MessageWindow.showErrorDialog("Error while loading Link Positions",e);
		}
	}
	

}
