/*
 * Loads alpha-carbon coordinates from a PDB structure and measures crosslink distances in it. The
 * structure comes either from a local file or from the RCSB download service. Both loaders pass
 * their reader to loadPDBFromReader, which keeps only CA atom lines tagged with their model and
 * then calls readPDB to build one residue-indexed sequence per chain and a model × chain × residue
 * coordinate grid. getDistance must run after a load: it finds each peptide of a result in those
 * sequences, pairs same-model alpha carbons and returns the closest pair as a LinkCombination.
 * LinkCombination can also be written to and rebuilt from a '~'-separated text entry.
 */
package FileHandler;

import Central.Candidate;
import Central.Core;
import Central.Kartesian;
import Central.LinkPositions;
import Central.Result;

import GUI.MessageWindow;

import Main.Settings;

import Molecules.Modification;
import Molecules.Protein;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PDBHandler {

	/**
	 * Orders combinations by ascending distance, so the first element after sorting is the
	 * shortest.
	 */
	private class SortLinkCombinations implements Comparator<LinkCombination> {
		@Override
		public int compare(LinkCombination o1, LinkCombination o2) {
			Double d1 = o1.getDistance();
			Double d2 = o2.getDistance();

			return d1.compareTo(d2);
		}
	}

	/**
	 * CA lines from ATOM records, each prefixed by its zero-based model index and ';', e.g.
	 * "0;ATOM ...".
	 */
	private ArrayList<String> atomInfo;

	private Protein[] proteinArray;

	/**
	 * Indexed as [model][chain][residue number]; slots for residues absent in a model stay null.
	 */
	private Kartesian[][][] cAlphaArray;

	private String name;

	/**
	 * While loading, this holds the highest chain index seen (A=0); readPDB pre-increments it into
	 * a chain count, so chains A and C give 3.
	 */
	private int chains = 0;

	/**
	 * One more than the last zero-based model index parsed; stays 1 for files without MODEL
	 * records.
	 */
	private int models = 1;

	/**
	 * Processes the input stream from PDB reader and extracts the information
	 * 
	 * @param pdbFile
	 *            BufferedReader for the PDB file
	 * @throws Exception
	 */
	private void loadPDBFromReader(BufferedReader pdbFile) throws Exception {
		atomInfo = new ArrayList<String>();
		char chain = 'A';
		int model = 0;
		String line = pdbFile.readLine();
		while (line != null) {
			if (line.startsWith("ATOM  ")) {
				String pos[] = line.split("\\s+");
				// Column 22 of an ATOM record holds the chain identifier; a blank one is treated
				// as chain A.
				char thisChain = line.charAt(21);
				if (thisChain == ' ') {
					thisChain = 'A';
				}
				if (chain != thisChain) {
					chains = Math.max(chains, PDBHandler.letterToNumber(thisChain));
					chain = thisChain;
				}
				// Only alpha carbons are kept; the third whitespace token of an ATOM line is the
				// atom name.
				if (pos[2].equals("CA")) {
					atomInfo.add(model + ";" + line);
				}
			}
			if (line.startsWith("MODEL")) {
				String modelNr = line.substring(12).trim();
				try {
					// Model numbers are stored zero-based, so MODEL 1 becomes 0; an unparsable
					// number leaves the previous model in force.
					model = Integer.parseInt(modelNr) - 1;
				} catch (Exception e) {
				}
			}
			line = pdbFile.readLine();
		}

		pdbFile.close();
		// The count is taken from the last MODEL record read, so it assumes models appear in
		// ascending order.
		models = model + 1;
		readPDB();
	}

	/**
	 * Opens and processes a local PDB file
	 * 
	 * @param file
	 *            Path to the PDB file to open
	 */
	public void loadPDB(String file) {
		BufferedReader pdbFile = null;
		try {
			File f = new File(file);
			name = FileHandler.getFileNoExtension(f.getName());
			pdbFile = new BufferedReader(new FileReader(file));
			loadPDBFromReader(pdbFile);
		} catch (Exception e) {
			// name is set before reading, so the message can name the file.
			MessageWindow.showErrorDialog("Error in PDB-File: " + name + " ", e);
		}
	}

	/**
	 * Downloads a PDB file and processes it
	 * 
	 * @param pdbCode
	 *            PDB code of the structure to download and process
	 */
	public void downloadPDB(String pdbCode) {
		BufferedReader pdbFile = null;
		try {
			URL url = new URL("https://files.rcsb.org/download/" + pdbCode + ".pdb");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			name = pdbCode;
			pdbFile = new BufferedReader(new InputStreamReader(is));
			loadPDBFromReader(pdbFile);
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error in PDB-File: ", e);
		}
	}

	/**
	 * Reads the raw atom informations from atomInfo list and processes it
	 */
	private void readPDB() {
		ArrayList<Kartesian> coordinates = new ArrayList<Kartesian>();
		int chainLengths[] = new int[++chains];
		for (String line : atomInfo) {
			int model = 0;
			try {
				model = Integer.parseInt(line.split(";")[0]);
			} catch (Exception e) {

			}
			line = line.split(";")[1];
			// Columns 23-26 hold the residue number, used directly as the array index: residue 5
			// lands at position 5, and positions with no CA stay '.'.
			int residue = Integer.parseInt(line.substring(22, 26).trim());

			// A blank chain gives a negative index here and is folded into chain 0, matching the
			// 'A' used while loading.
			int chainNumber = PDBHandler.letterToNumber(line.charAt(21));
			if (chainNumber < 0) {
				chainNumber = 0;
			}
			Kartesian coord = new Kartesian(model, line.charAt(21), residue, line.substring(17, 20),
					Double.parseDouble(line.substring(30, 38).trim()), Double.parseDouble(line.substring(38, 46).trim()),
					Double.parseDouble(line.substring(46, 54).trim()));

			// Each chain is sized to its highest residue number plus one, e.g. residues 1 to 120
			// give length 121 with index 0 unused.
			chainLengths[chainNumber] = Math.max(chainLengths[chainNumber], residue + 1);
			coordinates.add(coord);
		}
		char[][] proteinSequences = new char[chains][];
		cAlphaArray = new Kartesian[models][chains][];
		proteinArray = new Protein[chains];
		for (int m = 0; m < models; m++) {
			for (int c = 0; c < chains; c++) {
				int length = chainLengths[c];
				// Chains with no CA atoms keep null arrays; String.valueOf throws on such an
				// array, the catch below skips it, and that chain's Protein stays null.
				if (length > 0) {
					proteinSequences[c] = new char[length];
					for (int i = 0; i < length; i++) {
						proteinSequences[c][i] = '.';
					}
					cAlphaArray[m][c] = new Kartesian[length];
				}
			}
		}
		for (Kartesian coord : coordinates) {

			int chainNumber = PDBHandler.letterToNumber(coord.getChain());
			if (chainNumber < 0) {
				chainNumber = 0;
			}
			int residue = coord.getResidue();

			// Residues that fall outside the arrays, such as negative numbers, throw and are
			// dropped.
			try {
				proteinSequences[chainNumber][residue] = PDBHandler.threeLetterToOneLetter(coord.getAA());
				cAlphaArray[coord.getModel()][chainNumber][residue] = coord;
			} catch (Exception e) {
			}

		}
		for (int c = 0; c < chains; c++) {
			try {
				String sequence = String.valueOf(proteinSequences[c]);
				// The protein name ends in the chain letter, which getDistance reads back to find
				// the chain index.
				Protein protein = new Protein(name + "_" + ((char) ('A' + c)), sequence);
				proteinArray[c] = protein;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the name of the PDB structure
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the link combination with the minimal distance between the link
	 * positions of a candidate in this PDB structure, calculated by distance
	 * between alpha carbons
	 * 
	 * @param res
	 *            Result containing Candidate to check
	 * @return Link combination with the shortest alpha carbon distance, or null if
	 *         none was found
	 */
	public LinkCombination getDistance(Result res) {

		LinkCombination bestHit = null;

		Candidate cand = res.getCandidate();
		String p1 = cand.getPeptide(true).getSequence();
		String p2 = cand.getPeptide(false).getSequence();

		// Modified residue symbols are mapped back to their unmodified letters so the peptide can
		// match the plain PDB sequence.
		for (Modification mod : Settings.statArrayList) {
			p1 = p1.replaceAll(String.valueOf(mod.getTo()), String.valueOf(mod.getFrom()));
			p2 = p2.replaceAll(String.valueOf(mod.getTo()), String.valueOf(mod.getFrom()));
		}
		for (Modification mod : Settings.modArrayList) {
			p1 = p1.replaceAll(String.valueOf(mod.getTo()), String.valueOf(mod.getFrom()));
			p2 = p2.replaceAll(String.valueOf(mod.getTo()), String.valueOf(mod.getFrom()));

		}

		try {

			LinkPositions linkPos = res.getBestLinkPos();
			ArrayList<Kartesian> pos1 = new ArrayList<Kartesian>();
			int intPos1 = linkPos.getIntPos1();
			// A link position that lands on a '{' or '}' is moved one step inward onto an amino
			// acid.
			if (p1.charAt(intPos1) == '{') {
				intPos1++;
			}
			if (p1.charAt(intPos1) == '}') {
				intPos1--;
			}
			int intPos2 = linkPos.getIntPos2();
			if (p2.charAt(intPos2) == '{') {
				intPos2++;
			}
			if (p2.charAt(intPos2) == '}') {
				intPos2--;
			}
			// Dropping the first character shifts peptide indices down by one; the site counter
			// starting at -1 makes up for it. Example: a sequence split before a match gives a
			// first piece "GG", so site becomes 1, and the link at stripped index intPos1-1 maps
			// to 2+intPos1-1 = site+intPos1.
			p1 = p1.substring(1, p1.length() - 1);
			p2 = p2.substring(1, p2.length() - 1);

			for (Protein protein : proteinArray) {
				if (protein == null) {
					continue;
				}
				String seq = protein.getSequence();
				int chain = letterToNumber(protein.getShortName().charAt(protein.getShortName().length() - 1));

				// The lookahead split cuts before each occurrence, so every piece but the last
				// ends just before a match, and summing their lengths yields each match start. A
				// null slot or an out-of-range index throws and makes the whole method return
				// null.
				String[] sites = seq.split("(?=" + p1 + ")");
				int site = -1;
				for (int j = 0; j < sites.length - 1; j++) {
					site += sites[j].length();
					for (int m = 0; m < models; m++) {
						pos1.add(cAlphaArray[m][chain][site + intPos1]);
					}
				}
			}
			ArrayList<Kartesian> pos2 = new ArrayList<Kartesian>();
			for (Protein protein : proteinArray) {
				if (protein == null) {
					continue;
				}
				String seq = protein.getSequence();
				int chain = letterToNumber(protein.getShortName().charAt(protein.getShortName().length() - 1));
				String[] sites = seq.split("(?=" + p2 + ")");
				int site = -1;
				for (int j = 0; j < sites.length - 1; j++) {
					site += sites[j].length();
					for (int m = 0; m < models; m++) {
						pos2.add(cAlphaArray[m][chain][site + intPos2]);
					}
				}
			}
			ArrayList<LinkCombination> linkDistances = new ArrayList<LinkCombination>();
			for (Kartesian k1 : pos1) {
				for (Kartesian k2 : pos2) {
					// Only atoms from the same model are paired, so a distance never mixes two
					// conformations.
					if (k1.getModel() == k2.getModel()) {
						int model = k1.getModel();
						LinkCombination link = new LinkCombination(k1, k2, name, model);
						// Zero distances are set to 10000 in the constructor and are left out
						// here.
						if (link.getDistance() != 10000) {
							linkDistances.add(link);
						}
					}
				}
			}
			Collections.sort(linkDistances, new SortLinkCombinations());
			// An empty list throws here; like every exception in this block, it results in a null
			// return.
			bestHit = linkDistances.get(0);
		} catch (Exception efe) {

		}

		return bestHit;

	}

	/**
	 * 'A' maps to 0 and 'B' to 1; characters below 'A', such as a blank, give negative values.
	 */
	private static int letterToNumber(char x) {
		int intValue = (int) x - (int) ('A');
		return intValue;
	}

	/**
	 * Matching is case-insensitive; anything other than the twenty standard codes yields '.', the
	 * same mark as an empty residue slot.
	 */
	private static char threeLetterToOneLetter(String x) {

		switch (x.toUpperCase()) {
		case "ALA":
			return 'A';
		case "ARG":
			return 'R';
		case "ASN":
			return 'N';
		case "ASP":
			return 'D';
		case "CYS":
			return 'C';
		case "GLN":
			return 'Q';
		case "GLU":
			return 'E';
		case "GLY":
			return 'G';
		case "HIS":
			return 'H';
		case "ILE":
			return 'I';
		case "LEU":
			return 'L';
		case "LYS":
			return 'K';
		case "MET":
			return 'M';
		case "PHE":
			return 'F';
		case "PRO":
			return 'P';
		case "SER":
			return 'S';
		case "THR":
			return 'T';
		case "TRP":
			return 'W';
		case "TYR":
			return 'Y';
		case "VAL":
			return 'V';
		}
		return '.';
	}

	public class LinkCombination {
		private Kartesian p1;
		private Kartesian p2;

		private double distance;
		private String pdb;
		private int model;

		private LinkCombination(Kartesian p1, Kartesian p2, String pdb, int model) {
			this.p1 = p1;
			this.p2 = p2;
			this.pdb = pdb;
			// Euclidean distance: atoms at (0,0,0) and (3,4,0) give 5.
			this.distance = Math
					.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2) + Math.pow(p1.getZ() - p2.getZ(), 2));
			// A zero distance, e.g. an atom paired with itself, is replaced by the 10000 value
			// that getDistance filters out.
			if (this.distance == 0.0) {
				this.distance = 10000;
			}
			this.model = model;

		}

		public double getDistance() {
			return distance;
		}

		public String getPDB() {
			return pdb;
		}

		@Override
		public String toString() {
			String s = Core.doubleToString(distance, 2) + "\u212b - '" + pdb + "' Model " + model + " Chain " + p1.getChain() + " " + p1.getAA()
					+ p1.getResidue() + " - Chain " + p2.getChain() + " " + p2.getAA() + p2.getResidue();
			return s;

		}

		public String toTableEntry() {
			String s = Core.doubleToString(distance, 1) + " (" + pdb.toUpperCase() + ")";
			return s;
		}

		public String toEntry() {
			// Fields in order: distance, PDB name, six values for each atom, then the model; the
			// string constructor reads them back by these indices.
			String s = Core.doubleToString(distance, 2) + "~" + pdb + "~" + p1.getChain() + "~" + p1.getAA() + "~" + p1.getResidue() + "~"
					+ p1.getX() + "~" + p1.getY() + "~" + p1.getZ() + "~" 
					+ p2.getChain() + "~" + p2.getAA() + "~" + p2.getResidue() + "~" + p2.getX() + "~" + p2.getY() + "~" + p2.getZ() + "~" 
					+ model;
			return s;
		}

		/**
		 * Rebuilds a combination from toEntry output; the distance is taken from field 0 as
		 * written, not recomputed from the coordinates.
		 */
		public LinkCombination(String entry) {
			String x[] = entry.split("~");
			int m = 0;
			try {
				// A missing or unparsable model field falls back to model 0 for both atoms.
				m = Integer.parseInt(x[14]);
			} catch (Exception e) {

			}
			
			this.distance = Double.parseDouble(x[0]);
			this.pdb = x[1];
			// Each atom is written as chain, amino acid, residue number, x, y, z.
			this.p1 = new Kartesian(m, x[2].charAt(0), Integer.parseInt(x[4]), x[3], Double.parseDouble(x[5]), Double.parseDouble(x[6]), Double.parseDouble(x[7]));
			this.p2 = new Kartesian(m, x[8].charAt(0), Integer.parseInt(x[10]), x[9], Double.parseDouble(x[11]), Double.parseDouble(x[12]), Double.parseDouble(x[13]));
			
		}

	}
}
