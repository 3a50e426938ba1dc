/*
 * Holds a protein's cleaned header name and its sequence wrapped in braces, derives short names
 * and identifiers from that header, and digests the sequence into peptides. digest collects
 * cleavage positions from the protease sites in Settings, sorts them and merges duplicates. It
 * then walks spans between positions within the length and missed-cleavage limits and hands each
 * span to the Database. The static helpers extract identifiers with regexes and fall back to the
 * input when nothing matches.
 */
package Molecules;

import Central.Core;
import Central.PeptidePosition;

import Main.Database;
import Main.Settings;

import Sorter.SortSites;

import java.util.ArrayList;
import java.util.Collections;

public class Protein {
	
	private int proteinID;
	private String name, sequence;
	/**
	 * Codes for getGeneName, matched against Settings.getPreferredProteinNameType() to choose
	 * which part of a header to extract.
	 */
	public static final int UNIQUEIDENTIFIER = 0, ENTRYNAME = 1, GENENAME = 2, PROTEINNAME = 3, FASTAHEADER = 4;
	
	public Protein(){
		
	}
	
	/**
	 * The mass comes from a Peptide built on the whole stored sequence, braces included, divided
	 * by 1000 and formatted to one decimal.
	 */
	public String getMW(){
		return Core.doubleToString(new Peptide(sequence).getRealMass()/1000, 1) + " kDa";
	}
	
	public Protein(String name, String sequence){
		setName(name);
		setSequence(sequence);
	}
	
	public int getProteinID() {
		return proteinID;
	}

	public void setProteinID(int proteinID) {
		this.proteinID = proteinID;
	}
	
	public void setName(String name) {
		// Semicolons become commas so the name cannot split the "name;sequence" line written by
		// toSave; '#' and '/' become '_', and parentheses become spaces.
		this.name = name.replaceAll(";", ",").replaceAll("[#/]", "_").replaceAll("[\\(\\)]", " ");
	}

	public void setSequence(String sequence) {
		// Removes every space, adds '{' and '}' where missing, and deletes only the first '.'. For
		// example, "AB C." becomes "{ABC}". An empty input throws at charAt(0).
		StringBuilder temp = new StringBuilder(sequence);
		while(temp.indexOf(" ")>-1){
			temp.delete(temp.indexOf(" "), temp.indexOf(" ")+1);
		}
		if(temp.charAt(0)!='{') temp.insert(0, "{");
		if(temp.charAt(temp.length()-1)!='}') temp.append("}");
		if(temp.indexOf(".")>-1) temp.delete(temp.indexOf("."), temp.indexOf(".")+1);
		this.sequence = temp.toString();
	}

	/**
	 * For UniProt headers this is the first space-separated token. Other names longer than 15
	 * characters are cut to their first 16 characters.
	 */
	public String getShortName(){
		String result = this.name;
		if(this.isUniprot()){
			result = this.name.split(" ")[0];
		}else if(this.name.length()>15){
			result = this.name.substring(0, 16);
		}
		return result;
	}
	
	public String getLongName(){
		return this.name;
	}
	
	public boolean isUniprot(){
		// Requires a leading ">sp|", an upper-case alphanumeric accession, a second '|', an entry
		// name, and at least one more character after it.
		return this.name.matches("(>sp\\|([A-Z0-9]+)\\|([A-Z0-9_]+))(.+)");
	}
	
	public String getSequence() {
		return sequence;
	}
	
	public String toString(){
		return String.format("%s with sequence %s", name, sequence);
	}
	
	public String toSave(){
		return String.format("%s;%s", name, sequence);
	}
	
	/**
	 * Replaces every occurrence of the from letter, including the brace characters if from equals
	 * one of them.
	 */
	public void modifyStatic(Modification mod){
		char from = mod.getFrom();
		char to = mod.getTo();
		StringBuilder temp = new StringBuilder(sequence);
		for(int i=0; i<temp.length(); i++){
			if(temp.charAt(i)==from) temp.replace(i, i+1, String.valueOf(to));
		}
		this.sequence = temp.toString();
	}
	
	/**
	 * replaceAll returns its input unchanged when the pattern does not match the whole string.
	 * That unchanged result is the signal that falls back to the entry-name pattern and then to
	 * the "|…,digits" pattern. For example, with GENENAME the header "db|Q1|E_1 Name OS=Sp GN=G1
	 * PE=1" yields "G1".
	 */
	public static String getGeneName(String protein){
		String output = protein;
		int preferredType = Settings.getPreferredProteinNameType();
		switch(preferredType){
		case Protein.UNIQUEIDENTIFIER: 
			output = protein.replaceAll(".+?\\|(.+?)\\|.+", "$1");
			break;
		case Protein.ENTRYNAME: 
			output = protein.replaceAll(".+\\|(.+?)\\s.+", "$1");
			break;
		case Protein.GENENAME: 
			output = protein.replaceAll(".+GN=(.+?)\\s.+", "$1");
			break;
		case Protein.PROTEINNAME: 
			output = protein.replaceAll(".+\\|.+? (.+?) OS=.+", "$1");
			break;
		// Returns early, so the whole header skips the fallback patterns.
		case Protein.FASTAHEADER: 
			return protein;
		}
		if(output.equals(protein)){
			output = protein.replaceAll(".+\\|(.+?)\\s.+", "$1");
			if(output.equals(protein)){
				output = protein.replaceAll(".+\\|(.+),\\d+$", "$1");
				if(output.equals(protein)){
					output = protein;
				}
			}
		}
		return output;
	}
	
	public String toProteinLengthEntry(){
		// Joins the first token of the short name, with its leading '>' removed and commas turned
		// into spaces, to the sequence length without its two braces. For example, ">sp|Q1|E_1
		// Name" with "{MKV}" gives "sp|Q1|E_1,3".
		String entry = getShortName().replaceFirst(">", "").replaceAll(",", " ").split(" ")[0] + "," + ((sequence.length()-2));
		return entry;
	}
	
	/**
	 * Dashes become pipes. A line of the form a|CODE|rest yields CODE, and a line made only of
	 * upper-case letters and digits is itself the code. For example, "sp|Q1|E_1,3" yields "Q1".
	 * With no match, or a code longer than 16 characters, the original input is returned with its
	 * dashes intact.
	 */
	public static String getUniprotID(String proteinLengthEntry){
		String code = null;
		String line = proteinLengthEntry.replaceAll("-", "\\|");
		if(line.matches("(.+)\\|([A-Z0-9]+)\\|(.+)")){
			code = line.split("\\|")[1];
		}else if(line.matches("([A-Z0-9]+)")){
			code = line;
		}
		if(code!=null && code.length()<=16){
			return code;
		}else{
			return proteinLengthEntry;
		}
	}
	
	public String getUniprotID(){
		return Protein.getUniprotID(toProteinLengthEntry());
	}
	
	public ArrayList<Peptide> digest(Database db, int decoy){
		int id = this.getProteinID();
		// The decoy level passed in rises by one for proteins whose name, without '>', starts with
		// the decoy identifier.
		if(this.name.replaceAll(">", "").startsWith(Database.DECOY_IDENTIFIER)) decoy++;
		ArrayList<ProteaseSite> sites = new ArrayList<ProteaseSite>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<ProteinSite>();
		// Two sentinel sites mark the protein start at 0 and the end at the full length, so end
		// spans keep their braces. The scan below starts j at 2 to skip them.
		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);
		String sequence = this.getSequence();
		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));
		// i runs from 1 to length-2, so the braces themselves are never matched as site text.
		for(int i=1; i<sequence.length()-1; i++){
			for(int j=2; j<sites.size(); j++){
				ProteaseSite site = sites.get(j);
				int siteLength = site.getSite().length();
				boolean blocked = false;
				// The residue that can block a cut is at i+cutAt, or at i-1 when cutAt is 0. For
				// example, site "K" with cutAt 1 and blocked "P" checks the character after K.
				int block = site.getCutAt()==0?-1:site.getCutAt();
				if(i+block>=0 && i+block+1<sequence.length() && site.getBlocked().equals(sequence.substring(i + block, i + block + 1))){
					blocked = true;
				}
				// A cut is kept only if it falls strictly inside the sequence (above 1, below
				// length-1), the site text fits and matches here, and it is not blocked.
				if(i+site.getCutAt()<sequence.length()-1 && i+siteLength<=sequence.length() && i+site.getCutAt()>1 && site.getSite().equals(sequence.substring(i, i+siteLength))){
					if(!blocked){
						proteinSite.add(new ProteinSite(site, i+site.getCutAt()));
					}
				}
			}
		}
		
		// Merging walks backwards, so removing entry i+1 never shifts an unvisited index. A merged
		// position stays forbidden only if both entries were forbidden.
		Collections.sort(proteinSite, new SortSites());
			
		ProteinSite lastSite = (ProteinSite) Core.lastElement(proteinSite);
		for(int i=proteinSite.size()-2; i>=0;i--){
			ProteinSite thisSite = proteinSite.get(i);
			if(lastSite.getCleavageSite()==thisSite.getCleavageSite()){
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());
				proteinSite.remove(i+1);
			}
			lastSite = proteinSite.get(i);
		}
		
		int minLength = Settings.getMinPepLength();
		int maxLength = Settings.getMaxPepLength();
		int maxMissedCleavage = Settings.getMaxMissedCleavage();
		
		for(int i=0; i<proteinSite.size(); i++){
			int missedCleavages = 0;
			for(int j=0; j<sites.size(); j++){
				// Missed-cleavage counts are stored on the ProteaseSite objects, including those
				// taken from Settings.sites, so they are reset for every start position.
				sites.get(j).clearSiteCount();
			}
			for(int j=i+1; j<proteinSite.size(); j++){
				ProteinSite siteA = proteinSite.get(i);
				ProteinSite siteB = proteinSite.get(j);
				String tempPep = sequence.substring(siteA.getCleavageSite(), siteB.getCleavageSite());
				
				// Positions are sorted ascending, so once a span is too long every later end is
				// longer too.
				if(tempPep.length()>maxLength){
					break;
				}else if(tempPep.length()>=minLength){
					// Only internal ends get '[' or ']'; the protein termini keep '{' and '}'.
					if(tempPep.charAt(0)!='{' && tempPep.charAt(0)!='['){
						tempPep = "[" + tempPep;
					}
					if(tempPep.charAt(tempPep.length()-1)!='}' && tempPep.charAt(tempPep.length()-1)!=']'){
						tempPep = tempPep + "]";
					}
					
					byte exclude = 0;
					// Bit value 2 marks a forbidden start site that cuts before (cutAt 0), and bit
					// value 1 marks a forbidden end site that cuts after.
					if(siteA.getForbidden() && siteA.getProteaseSite().getCutAt()==0) exclude+=2;		// Forbidden
					if(siteB.getForbidden() && siteB.getProteaseSite().getCutAt()>0) exclude+=1;		// Forbidden
					// The end position is inclusive, one less than the end cleavage site.
					PeptidePosition pos = new PeptidePosition(id, proteinSite.get(i).getCleavageSite(), proteinSite.get(j).getCleavageSite()-1);
					int added = db.addPeptide(tempPep, decoy, exclude, pos);
					if(added==Database.TOO_HEAVY){
						break;
					}else if(added==Database.TOO_LIGHT){
						System.out.println("Peptide sequence not recognized: " + tempPep);
					}
				}
				// Every end site passed counts as a missed cleavage for longer spans, even when
				// the span was below the minimum length. With a maximum of 1, the spans tried are
				// those with 0 and 1 internal sites; after the second, the count is 2 and the loop
				// breaks.
				proteinSite.get(j).getProteaseSite().addSiteCount();
				missedCleavages++;
				if(proteinSite.get(j).getProteaseSite().getSiteCount()>proteinSite.get(j).getProteaseSite().getMissed() || missedCleavages>maxMissedCleavage){
					break;
				}
			}
		}
		return db.getAllPeptides();
	} 
	
}
