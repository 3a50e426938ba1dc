/*
 * Links a BioGRID number to an FBgn identifier and a name; equality and hashing use the BioGRID
 * number alone, so entries differing only in the other two fields count as duplicates.
 */
package Central;

public class Mapping {

	private String fbgn;
	private int bioGrid;
	private String name;
	
	public Mapping(int bioGrid) {
		this.setBioGrid(bioGrid);
	}
	
	@Override
	public int hashCode() {
		return bioGrid;
	}
	
	@Override
	public boolean equals(Object o) {
		// The argument must be a Mapping; any other type throws ClassCastException instead of
		// returning false.
		if (bioGrid == ((Mapping) o).getBioGrid()) {
			return true;
		} else {
			return false;
		}
	}

	public String getFbgn() {
		return fbgn;
	}

	public void setFbgn(String fbgn) {
		// Rewrites an upper-case "FBGN" prefix as "FBgn"; a null argument throws.
		this.fbgn = fbgn.replaceAll("FBGN", "FBgn");
	}

	public int getBioGrid() {
		return bioGrid;
	}

	public void setBioGrid(int bioGrid) {
		this.bioGrid = bioGrid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return bioGrid + "\t" + fbgn + "\t" + name;
	}
	
}
