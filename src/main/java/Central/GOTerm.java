/*
 * Parses Gene Ontology cross-reference lines from a UniProt text entry into terms holding an id,
 * aspect, description and evidence. getGOTerms downloads the entry for an accession and hands each
 * GO line to the constructor. Terms are hashed and compared by id only, so two terms with the same
 * id match in hash-based collections.
 */
package Central;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GOTerm {
	
	private int type = -1;
	private String id = "";	
	private String description = "";
	private String evidence = "";
	
	private final static int MOLECULAR_FUNCTION = 0;
	private final static int BIOLOGICAL_PROCESS = 1;
	private final static int CELLULAR_COMPONENT = 2;
	
	/**
	 * Expects a line such as DR   GO; GO:0000001; F:some function; IEA:Source. split on
	 * semicolons. Each field is read in its own try, so a missing or malformed part keeps its
	 * default.
	 */
	public GOTerm(String entry) {
		String[] dataArray = entry.split(";");
		
		try {setId(dataArray[1].replaceAll("\\s", ""));} catch (Exception e) {}  	  		// GO_ID    
		
		try {
			// The aspect letter sits after the leading space of the third field, e.g. ' F:some
			// function' gives F; any other letter leaves type at -1.
			char type = dataArray[2].charAt(1);
			switch (type) {  	// Molecular function, biological process or cellular component term
				case 'F': setType(MOLECULAR_FUNCTION);
					break;
				case 'P': setType(BIOLOGICAL_PROCESS);
					break;
				case 'C': setType(CELLULAR_COMPONENT);
					break;
				default:;		
			}
			
		} catch (Exception e) {}
		
		// Takes the text after the first colon of the third field, e.g. some function.
		try {setDescription(dataArray[2].split(":")[1]);   	// GO_Description 
		} catch (Exception e) {}
		
		// The fourth field is kept as is, leading space included.
		try {setEvidence(dataArray[3]); }catch (Exception e) {} // Evidence_Code
	}
	
	public static ArrayList<GOTerm> getGOTerms(String uniprotID) {
		ArrayList<GOTerm> goTerms = new ArrayList<>();
		
		try {
			URL url = new URL("https://www.uniprot.org/uniprot/" + uniprotID + ".txt");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
			String line;
			boolean goTermsReached = false;
			
			// GO lines form one block; the first non-GO line after that block ends the read.
			while ((line = br.readLine()) != null) {
				if (line.startsWith("DR   GO;")) {
					goTermsReached = true;
					goTerms.add(new GOTerm(line));
				} else {
					if (goTermsReached)
						break;
				}
			}
	
		} catch (Exception e) {
			System.out.println("Error downloading " + uniprotID + ".txt from Uniprot");
			System.err.println("Error downloading " + uniprotID + ".txt from Uniprot");
		}
		
		return goTerms;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTypeString() {
		switch (type) {
			case MOLECULAR_FUNCTION:
				return "Molecular function";
			case BIOLOGICAL_PROCESS:
				return "Biological process";
			case CELLULAR_COMPONENT:
				return "Cellular component";
		}
		return "";
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEvidence() {
		return evidence;
	}

	public void setEvidence(String evidence) {
		this.evidence = evidence;
	}

	public String toString() {
		return this.description;
	}
	
	public String toInfoString() {
		String type = "";
		switch (this.type) {
			case MOLECULAR_FUNCTION:
				type = "Molecular function";
				break;
			case BIOLOGICAL_PROCESS:
				type = "Biological process";
				break;
			case CELLULAR_COMPONENT:
				type = "Cellular component";
				break;
			default:;
		}
		
		return String.format("%s;%s;%s;%s", type, this.id, this.description, this.evidence);
	}
	
	/**
	 * Uses the numeric part after the three-character prefix, e.g. GO:0000001 gives 1. An id that
	 * does not parse hashes to 0, so equal ids always get equal hashes.
	 */
	public int hashCode() {
		try {
			return Integer.parseInt(this.id.substring(3));
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// A null or non-GOTerm argument throws inside the try and yields false.
		try {
			return this.id.equals(((GOTerm) o).getId());
		} catch (Exception e) {
			return false;
		}
	}

}
