/*
 * Downloads a UniProt flat-text entry for one accession and parses it, entirely in the
 * constructor, into names, gene names, accessions, comments, keywords, GO terms, PDB IDs and the
 * sequence, which the getters then expose. Parsing is one pass that holds one line of lookahead:
 * each line is dispatched on its two-character code, and the next line decides when multi-line GN,
 * CC and FT blocks end. A line that fails to parse is logged and skipped; a failed download leaves
 * every field null or empty. Feature blocks are printed to standard output, and the parser never
 * calls addFeature.
 */
package GUI;

import Central.GOTerm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ProteinInfo {	
	private String id;
	private ArrayList<String> accessions = new ArrayList<String>();
	private String recordNameFull;
	private String recordNameShort;
	private String recordNameEC;
	private String altNameFull;
	private String altNameShort;
	private String altNameEC;
	private String geneName;
	private String orfName;
	private String synonyms;
	private String orderedLocusNames;	
	private Map<String, String> comments = new HashMap<String, String>();
	private ArrayList<GOTerm> goTerms = new ArrayList<GOTerm>();
	private ArrayList<String> pdbFiles = new ArrayList<String>();
	private ArrayList<String> keywords = new ArrayList<String>();
	private ArrayList<Feature> featureList = new ArrayList<Feature>();
	private String sequence;

	public ProteinInfo(String uniprotID) {
		try {
			// The address is formed by appending the accession and ".txt".
			URL url = new URL("https://www.uniprot.org/uniprot/" + uniprotID + ".txt");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			// each line is handled with the following line as lookahead
			String nextLine;
			String line;
			boolean sequence = false;
			boolean recName = false;
			boolean altName = false;
			String commentType = null;
			String commentDescription = null;
			String feature = "";
			String seq = "";
			String gn = "";
			
			line = br.readLine();
			// Each iteration parses `line` and uses `nextLine` only as lookahead, so the last line
			// of the stream is never parsed itself.
			while ((nextLine = br.readLine()) != null) {
				
				// Column layout is assumed: code in columns 0 to 1, content from column 5. A line
				// shorter than five characters throws before the inner try and ends the whole
				// parse in the outer catch.
				String lineType = line.substring(0, 2);
				String content = line.substring(5);
				String[] dataArray = null;
				try {
					switch (lineType) {
					case "ID":
						setId(content.substring(0, 11));
						break;
					case "DE":
						// The RecName/AltName flag carries over to the following DE lines, so a
						// continuation "Short=" line is stored under the last header.
						// substring(14) drops "DE   RecName: " on header lines; "Full=Example;"
						// splits into type "Full" and value "Example;" with the semicolon kept.
						if (content.contains("RecName")) {
							recName = true;
							altName = false;
						} else if (content.contains("AltName")) {
							recName = false;
							altName = true;
						}
						String[] DE_name = line.substring(14).split("=");					
						if (recName) setRecordName(DE_name[0], DE_name[1]);
						if (altName) setAltName(DE_name[0], DE_name[1]);
						break;
					case "GN":
						// GN lines accumulate until the next line is not GN, then split on ";" and
						// "="; a piece without "=" throws and is logged.
						gn += content;
						if (!nextLine.startsWith("GN")) {
							dataArray = gn.split(";");
							for (String s : dataArray) {
								if (s==null || s.length()<=0) continue;
								String[] GN_Name = s.split("=");
								setGeneName(GN_Name[0], GN_Name[1]);
							}
						}
						break;
					case "AC":
						// Pieces after the first keep their leading space, and empty pieces are
						// skipped.
						dataArray = content.split(";");
						for (String id : dataArray) {
							if (id != null && id.length() > 0) {
								addAccession(id);
							}
						}
						break;
					case "CC":
						// A topic starts with "-!- TYPE: text"; its continuation lines are
						// appended, and it is stored once the next line starts a new topic or
						// leaves CC. substring(4) strips the extra indentation of continuation
						// lines, and lines beginning with "---" are not appended.
						if (commentType != null && (nextLine.contains("-!-") || !nextLine.startsWith("CC"))) {
							
							if (!content.startsWith("---")) commentDescription += " " + content.substring(4); 
							addComment(commentType, commentDescription);
							commentType = null;
							commentDescription = null;
						} else {
							if (content.startsWith("-!-")) {				
								// "-!- FUNCTION: Binds x." gives type "FUNCTION" and description
								// "Binds x.".
								commentType = content.split(":")[0].substring(4);
								commentDescription = content.split(commentType + ": ")[1];
								// A topic of one line is complete at once.
								if (nextLine.contains("-!-") || !nextLine.startsWith("CC")) {
									addComment(commentType, commentDescription);
									commentType = null;
								}
							} else if (nextLine.startsWith("CC       ")) {
								commentDescription += " " + content.substring(4);
							}
						}
						
						break;
					case "KW":
						dataArray = content.split(";");
						for (String s : dataArray) {
							if (s != null && s.length() > 0) {
								addKeyWord(s);
							}
						}
						break;
					case "DR":
						// A GO line is handed whole to GOTerm; for PDB the second "; " field is
						// kept, so "DR   PDB; 1ABC; X-ray" yields "1ABC".
						if (line.startsWith("DR   GO;")) {
							addGoTerm(new GOTerm(line));
						}
						if (line.startsWith("DR   PDB;")) {
							addPdbFile(line.split("; ")[1]);
						}
						break;
					case "SQ":
						// After the SQ header, lines with a blank code are sequence lines; their
						// spaces are removed and setSequence receives the running total each time.
						sequence = true;
						break;
					case "  ":
						if (sequence) {
							seq += content.replaceAll(" ", "");
							setSequence(seq);
						}
						break;
					case "FT":
						// A feature ends when the next line starts a new key at column 5 or leaves
						// FT; it is then printed and reset.
						if (feature != null && (nextLine.charAt(5)!=' ' || !nextLine.startsWith("FT"))) {
							System.out.println(feature);
							feature=null;
						}
						if (content.charAt(0) != ' ') {
							feature = content;
						} else {
							feature += " " + content;	
						}
					}
				} catch (Exception e) {
					// Logged to both streams, after which parsing goes on with the next line.
					System.out.println("Could not interprete line: " + line + " - " + e);
					System.err.println("Could not interprete line: " + line + " - " + e);
				}
				// The lookahead becomes the current line.
				line = nextLine;
			}
		} catch (Exception e) {
			System.out.println("Error downloading " + uniprotID + ".txt from Uniprot - " + e);
			System.err.println("Error downloading " + uniprotID + ".txt from Uniprot - " + e);
		}
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	private void setGeneName(String type, String name) {
		// Spaces are removed so pieces like " Synonyms" after a semicolon still match; unknown
		// types are ignored.
		switch(type.replaceAll(" ", "")) {
			case "Name":geneName = name;
			break;
			case "Synonyms": synonyms = name;
			break;
			case "OrderedLocusNames": orderedLocusNames = name;
			break;
			case "ORFNames": orfName = name;
		}
	}
	
	private void setRecordName(String type, String name) {
		// Unlike gene names, the type is not trimmed; unmatched types are ignored.
		switch(type) {
			case "Full":recordNameFull = name;
			break;
			case "Short":recordNameShort = name;
			break;
			case "EC": recordNameEC = name;
		} 
	}
	
	private void setAltName(String type, String name) {
		switch(type) {
			case "Full":altNameFull = name;
			break;
			case "Short":altNameShort = name;
			break;
			case "EC": altNameEC = name;
		} 
	}
	
	public String getRecordNameFull() {
		return recordNameFull;
	}

	public String getRecordNameShort() {
		return recordNameShort;
	}

	public String getRecordNameEC() {
		return recordNameEC;
	}

	public String getAltNameFull() {
		return altNameFull;
	}

	public String getAltNameShort() {
		return altNameShort;
	}

	public String getAltNameEC() {
		return altNameEC;
	}

	public String getGeneName() {
		return geneName;
	}
	
	public String getOrfName() {
		return orfName;
	}
	
	public String getSynonyms() {
		return synonyms;
	}
	
	public void setSynonyms(String synonyms) {
		this.synonyms = synonyms;
	}
	
	public String getOrderedLocusNames() {
		return orderedLocusNames;
	}
	
	public void setOrderedLocusNames(String orderedLocusNames) {
		this.orderedLocusNames = orderedLocusNames;
	}
	
	/**
	 * @return the sequence
	 */
	public String getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	
	public ArrayList<String> getAccession() {
		return accessions;
	}
	
	private void addAccession(String id) {
		accessions.add(id);
	}

	public Map<String, String> getComments() {
		// The live map is returned, so caller changes affect this object.
		return  comments;
	}
	
	private void addComment(String type, String description) {
		// A repeated comment type replaces the earlier description.
		comments.put(type, description);
	}
	
	public ArrayList<GOTerm> getGoTerms() {
		return goTerms;
	}
	
	private void addGoTerm(GOTerm go) {
		goTerms.add(go);
	}

	public ArrayList<String> getKeywords() {
		return keywords;
	}

	private void addKeyWord(String keyWord) {
		keywords.add(keyWord);
	}

	public ArrayList<Feature> getFeatureList() {
		return featureList;
	}

	public void addFeature(String type, int start, int stop, String description) {
		featureList.add(new Feature(type, start, stop, description));
	}	

	public ArrayList<String> getPdbFiles() {
		return pdbFiles;
	}

	private void addPdbFile(String pdbFile) {
		pdbFiles.add(pdbFile);
	}

}
