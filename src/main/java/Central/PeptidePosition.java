/*
 * Records a peptide's location in a protein as a protein ID with start and end positions, and
 * converts it to and from a "protein;start;end" string such as "3;10;25". Equality needs all three
 * fields to match.
 */
package Central;

public class PeptidePosition {
	
	private int proteinID;
	private int start;
	private int end;
	
	public PeptidePosition(int proteinID, int start, int end) {
		this.setStart(start);
		this.setProteinID(proteinID);
		this.setEnd(end);
	}
	
	@Override
	public int hashCode() {
		// A constant hash keeps hashing consistent with equals, but it puts every position in one
		// bucket, so hashed lookups degrade to linear scans.
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		// The argument must be a PeptidePosition; any other type throws ClassCastException.
		PeptidePosition obj = (PeptidePosition) o;
		if (obj.proteinID == this.proteinID && obj.start == this.start && obj.end == this.end) {
			return true;
		} else {
			return false;
		}
	}
	
	public String toSave() {
		return String.format("%s;%s;%s", this.proteinID, this.start,this.end);
	}
	
	public PeptidePosition(String fromSave) {
		// Expects exactly the toSave layout; fewer than three fields, or fields that are not
		// numbers, throw.
		String[] dataArray = fromSave.split(";");
		this.proteinID = Integer.valueOf(dataArray[0]);
		this.start = Integer.valueOf(dataArray[1]);
		this.end = Integer.valueOf(dataArray[2]);
	}

	public int getProteinID() {
		return proteinID;
	}
	
	public void setProteinID(int proteinID) {
		this.proteinID = proteinID;
	}
	
	public int getStart() {
		return start;
	}
	
	public void setStart(int start) {
		this.start = start;
	}
	
	public int getEnd() {
		return end;
	}
	
	public void setEnd(int end) {
		this.end = end;
	}

}
