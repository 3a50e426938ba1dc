/*
 * Keeps an in-memory peptide database made of two maps: proteins keyed by integer ID, and peptides
 * keyed by sequence. Each peptide carries a mass scaled to a long, a decoy level, terminal block
 * bits, a uniqueness flag and its protein positions. Peptides enter through addPeptide, which
 * filters by mass and cross-linkability and merges repeats into one entry. modifyPeptides then
 * adds variant sequences, and sortPeptides reorders the map by mass. The range lookup and the
 * min/max fallbacks read map order, so they rely on sortPeptides having run after the last
 * insertion. saveDB and the String constructor write and read the same two-entry zip.
 */
package Main;

import Central.Core;
import Central.InclusionEntry;
import Central.PeptidePosition;

import GUI.MessageWindow;

import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.PostTranslationalModification;
import Molecules.Protein;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Database {

	/**
	 * Status codes from addPeptide: NOT_ADDED means no usable cross-link site, ADDED_NEW means a
	 * first sighting, and ADDED means an existing entry gained a position.
	 */
	private static int NOT_ADDED = 0;
	public static int TOO_HEAVY = 1;
	private static int ADDED_NEW = 2;
	private static int ADDED = 3;
	public static int TOO_LIGHT = 4;

	/**
	 * -1 marks a bound that is not yet known, and the getters then read it from the map order. The
	 * file constructor fills both bounds from the loaded data.
	 */
	private double minMass = -1;
	private double maxMass = -1;

	private Map<Integer, Protein> proteins = new HashMap<Integer, Protein>();
	private Map<PeptideSequence, DBPeptide> peptides = new HashMap<PeptideSequence, DBPeptide>();

	private int proteinCount = 0;
	
	public static final int PEPTIDE_LIST = 0, INCLUSION_LIST = 1, PEPTIDE_TO_ZDB = 2;
	public static String DECOY_IDENTIFIER = "DEC_";

	public Database() {
		Settings.setAllAminoAcidsUnused();
	}

	void clear() {
		proteins.clear();
		peptides.clear();
		proteinCount = 0;
	}

	public ArrayList<Peptide> getAllPeptides() {

		ArrayList<Peptide> peptideList = new ArrayList<Peptide>();
		for (PeptideSequence pep : peptides.keySet())
			peptideList.add(new Peptide(pep.getSeq(), peptides.get(pep)));
		return peptideList;
	}

	/**
	 * The iterator's remove keeps the loop valid while entries flagged non-unique are dropped. The
	 * printed count covers only targets (decoy 0), although non-unique decoys are removed too.
	 */
	void removeRazorPeptides() {

		// remove peptides which are not unique from peptide map
		int removed = 0;
		Iterator<Entry<PeptideSequence, DBPeptide>> it = peptides.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<PeptideSequence, DBPeptide> entry = it.next();
			if (!entry.getValue().isUnique()) {
				it.remove();
				if (entry.getValue().getDecoy() == 0)
					removed++;
			}
		}
		System.out.println("non-unique-peptides removed: " + removed);
	}

	/**
	 * Writes Proteins.map as 'id;protein' lines and Peptides.map as 'sequence#fields' lines, which
	 * the String constructor parses back. Any old file is deleted first, and write errors become a
	 * dialog instead of reaching the caller.
	 */
	private void saveDB(String fileName) {
		try {
			new File(fileName).delete();

			FileOutputStream fos = new FileOutputStream(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry("Proteins.map"));
			for (Integer i : proteins.keySet()) {
				zos.write((i + ";" + proteins.get(i).toSave() + "\n").getBytes());
			}
			zos.putNextEntry(new ZipEntry("Peptides.map"));
			for (PeptideSequence s : peptides.keySet()) {
				zos.write((s + "#" + peptides.get(s).toSave() + "\n").getBytes());
			}
			zos.close();
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error writing Peptide DB", e);
		}
	}
	
	public ArrayList<String> getProteinMapFile(){
		ArrayList<String> proteinMap = new ArrayList<String>();
		for (Integer i : proteins.keySet()) {
			proteinMap.add(i + ";" + proteins.get(i).toSave());
		}
		return proteinMap;
	}
	public ArrayList<String> getPeptideMapFile(){
		ArrayList<String> peptideMap = new ArrayList<String>();
		for (PeptideSequence s : peptides.keySet()) {
			peptideMap.add(s + "#" + peptides.get(s).toSave());
		}
		return peptideMap;
	}
	
	
	/**
	 * The protein and peptide sections load in separate try blocks. A failure shows the line being
	 * read and keeps the rows read before it, and the other section still loads.
	 */
	Database(String fileName) {

		Settings.setAllAminoAcidsUnused();

		// The lower bound starts at 10000 and the upper at -1, and each loaded peptide's real mass
		// narrows them, so the bounds do not depend on map order.
		minMass = 10000;

		String line = null;
		try {
			ZipFile zf = new ZipFile(fileName);
			InputStream in = zf.getInputStream(new ZipEntry("Proteins.map"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			line = br.readLine();

			while (line != null) {
				// Field 0 is the ID and fields 1 and 2 go to the Protein constructor. Every static
				// modification in Settings is applied before Settings.checkSequence sees the
				// sequence.
				String[] dataArray = line.split(";");
				int id = Integer.valueOf(dataArray[0]);
				Protein prot = new Protein(dataArray[1], dataArray[2]);
				prot.setProteinID(id);
				proteins.put(id, prot);
				for (int i = 0; i < Settings.statArrayList.size(); i++)
					prot.modifyStatic(Settings.statArrayList.get(i));
				Settings.checkSequence(prot.getSequence());
				line = br.readLine();
			}
			br.close();
			is.close();
			in.close();
			zf.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading Proteins. Current line: " + line + " Error:", e);
		}
		try {
			ZipFile zf = new ZipFile(fileName);
			InputStream in = zf.getInputStream(new ZipEntry("Peptides.map"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			line = br.readLine();

			while (line != null) {
				String sequence = line.split("#")[0];
				DBPeptide pep = new DBPeptide(line);
				minMass = Math.min(minMass, pep.getRealMass());
				maxMass = Math.max(maxMass, pep.getRealMass());
				peptides.put(new PeptideSequence(sequence), pep);
				line = br.readLine();
			}
			br.close();
			is.close();
			in.close();
			zf.close();
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading Peptides. Current line: " + line + " Error:", e);
		}

		// Later addProtein IDs start at the loaded count, so they avoid the loaded keys only when
		// those keys all lie below it.
		proteinCount = proteins.size();

	}

	public int getProteinID(String protein) {
		for (Map.Entry<Integer, Protein> entry : proteins.entrySet())
			if (protein.equals(entry.getValue().getLongName()))
				return entry.getKey();

		return -1;
	}

	public Object[] getAllProteins() {
		return proteins.values().toArray();
	}

	/**
	 * When the bound is unset, the first peptide in map order is used, which is the lightest only
	 * after sortPeptides. On an empty map, get(0) throws IndexOutOfBoundsException.
	 */
	public double getMinMass() {
		if (minMass == -1) {
			ArrayList<DBPeptide> peps = new ArrayList<DBPeptide>(peptides.values());
			minMass = peps.get(0).getRealMass();
		}
		return minMass;
	}

	public double getMaxMass() {
		if (maxMass == -1) {
			ArrayList<DBPeptide> peps = new ArrayList<DBPeptide>(peptides.values());

			DBPeptide last = (DBPeptide) Core.lastElement(peps);

			maxMass = last.getRealMass();
		}
		return maxMass;
	}

	/*
	 * adds protein to database
	 */
	int addProtein(Protein protein) {

		// The post-increment returns the ID just assigned: the first call returns 0 and leaves
		// proteinCount at 1.
		protein.setProteinID(proteinCount);
		proteins.put(proteinCount, protein);
		return proteinCount++;
	}
	
	/**
	 * Unlike the overload above, the new placeholder protein gets no setProteinID call.
	 */
	public int addProtein(String name) {

		proteins.put(proteinCount, new Protein(name, "[]"));
		return proteinCount++;
	}

	/*
	 * adds peptide to database; checks mass limits and whether the peptide
	 * can be cross-linked before it is added
	 */
	public int addPeptide(String sequence, int decoy, byte exclude, PeptidePosition pos) {

		DBPeptide dbPep = new DBPeptide(sequence, decoy, exclude, pos);
		double mass = dbPep.getRealMass();
		
		// getRealMass divides the stored long by 1e8, so this matches a stored mass of -1.
		if (mass == -1e-8)
			return TOO_LIGHT;
		if (mass > Settings.getMaxMass())
			return TOO_HEAVY;

		if (dbPep.isCrosslinkable(sequence)) {


			// For a repeat, the new DBPeptide is discarded. Only its position and decoy level
			// merge into the stored entry, and a positive decoy also marks the entry non-unique
			// for removeRazorPeptides.
			if (peptides.containsKey(new PeptideSequence(sequence))) {
				if (decoy > 0) {
					peptides.get(new PeptideSequence(sequence)).setUnique(false);
				}
				peptides.get(new PeptideSequence(sequence)).addPosition(pos);
				// setDecoy keeps the larger level, so an entry once seen as a decoy stays a decoy.
				peptides.get(new PeptideSequence(sequence)).setDecoy(decoy);
				return ADDED;
			} else {
				peptides.put(new PeptideSequence(sequence), dbPep);
			}
			return ADDED_NEW;
		}
		return NOT_ADDED;
	}

	public DBPeptide getDBPeptide(String sequence) {
		return peptides.get(new PeptideSequence(sequence));
	}

	public int getPeptideCount() {
		return peptides.size();
	}

	public int getProteinCount() {
		return proteins.size();
	}

	/**
	 * pepID indexes the key set's iteration order, copied into a new list on every call. After
	 * sortPeptides this index is the mass rank.
	 */
	Peptide getPeptide(int pepID) {
		ArrayList<PeptideSequence> peps = new ArrayList<PeptideSequence>(peptides.keySet());
		String sequence = peps.get(pepID).getSeq();
		return new Peptide(sequence, peptides.get(new PeptideSequence(sequence)));

	}

	/**
	 * Sorts by the long mass and rebuilds the map as a LinkedHashMap in that order; equal masses
	 * keep their previous relative order because Collections.sort is stable. Entries added later,
	 * for example by modifyPeptides, go to the end and break the order.
	 */
	void sortPeptides() {

		List<Entry<PeptideSequence, DBPeptide>> list = new LinkedList<>(peptides.entrySet());

		// sort list based on comparator
		Collections.sort(list, new Comparator<Entry<PeptideSequence, DBPeptide>>() {

			@Override
			public int compare(Entry<PeptideSequence, DBPeptide> o1, Entry<PeptideSequence, DBPeptide> o2) {
				Long a = o1.getValue().getMass();
				Long b = o2.getValue().getMass();

				return a.compareTo(b);
			}
		});

		// put sorted list into map again
		peptides = new LinkedHashMap<PeptideSequence, DBPeptide>();

		for (Entry<PeptideSequence, DBPeptide> entry : list) {
			peptides.put(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Collects peptides whose mass lies in the inclusive range. The loop stops at the first
	 * heavier peptide, so it finds every match only when the map is sorted.
	 */
	ArrayList<Peptide> getPeptidesByMass(double startMass, double endMass) {
		ArrayList<Peptide> peptidesByMass = new ArrayList<Peptide>();

		Iterator<Entry<PeptideSequence, DBPeptide>> entries = peptides.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<PeptideSequence, DBPeptide> entry = entries.next();
			DBPeptide peptide = entry.getValue();
			double pepmass = peptide.getRealMass();
			if (pepmass >= startMass && pepmass <= endMass) {
				peptidesByMass.add(new Peptide(entry.getKey().getSeq(), peptide));
			} else if (pepmass > endMass)
				break;
		}

		return peptidesByMass;
	}

	/**
	 * Builds the row from the first stored position only: neutral mass (real mass minus a proton),
	 * real mass, the protein's toString, start, end and sequence.
	 */
	private String toList(String sequence) {
		DBPeptide pep = peptides.get(new PeptideSequence(sequence));
		PeptidePosition pos = pep.getPosition().get(0);

		return String.format("%s;%s;%s;%s;%s;%s", pep.getRealMass() - Settings.ProtonRealMass(), pep.getRealMass(),
				proteins.get(Integer.valueOf(pos.getProteinID())), pos.getStart(), pos.getEnd(), sequence);
	}

	/**
	 * Type 2 delegates to saveDB. Otherwise a header and one line per target peptide are written
	 * in map order, the finally block closes the writer even after a failed write, and an
	 * IOException becomes a message dialog.
	 */
	void printAllPeptides(String file, int type) {
		if(type ==2) {
			saveDB(file);
			return;
		}
		ArrayList<InclusionEntry> listEntries = new ArrayList<InclusionEntry>();
		try {
			PrintWriter pw = null;

			try {
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				if (type == INCLUSION_LIST)
					pw.println("M,z range");
				else if (type == PEPTIDE_LIST)
					pw.println(Peptide.toListHeader());

				Iterator<Entry<PeptideSequence, DBPeptide>> entries = peptides.entrySet().iterator();
				while (entries.hasNext()) {

					Entry<PeptideSequence, DBPeptide> entry = entries.next();

					DBPeptide pep1 = entry.getValue();

					if (pep1.getDecoy() != 0)
						continue;
					double mass = pep1.getRealMass();

					if (type == INCLUSION_LIST) {
						// The upper charge is max(4, mass/1000 + 2) truncated to an int. A mass of
						// 3500 gives 5.5, so the range is 2-5, while 1200 gives 3.2 and falls back
						// to 4.
						InclusionEntry listEntry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2,
								(int) Math.max(4, (mass / 1000) + 2));

						// A linear scan skips any mass already written with an equal rounded
						// value.
						boolean found = false;
						for (int idx = 0; idx < listEntries.size(); idx++) {
							if (listEntries.get(idx).getMass() == listEntry.getMass()) {
								found = true;
								break;
							}

						}
						if (!found) {
							listEntries.add(listEntry);
							pw.println(
									Core.doubleCutDigits(mass, 4) + ", 2-" + (int) Math.max(4, (mass / 1000) + 2));
						}

					}
					if (type == PEPTIDE_LIST) {
						String out = toList(entry.getKey().getSeq());
						pw.println(out);
					}

				}

			} finally {
				if (pw != null) {
					pw.close();
				}
			}

		}

		catch (IOException e) {
			MessageWindow.showMessageDialog("Error initiating inclusion list file. " + e, "Error", 0);
		}
	}

	/**
	 * Each variable modification runs first, then each PTM. A peptide with n 'from' residues
	 * yields one variant per non-empty subset of those sites. Variants go into a side map that is
	 * merged after the scan, so the map is never changed mid-iteration. Because peptides is
	 * updated after each modification, later modifications also act on earlier variants.
	 */
	void modifyPeptides() {

		for (int j = 0; j < Settings.modArrayList.size(); j++) {
			Modification mod = Settings.modArrayList.get(j);

			Map<PeptideSequence, DBPeptide> modifiedPeptides = new HashMap<PeptideSequence, DBPeptide>();

			char from = mod.getFrom();
			char to = mod.getTo();
			int max = mod.getMaxMod();
			String fromString = String.valueOf(from);
			String toString = String.valueOf(to);
			Iterator<Entry<PeptideSequence, DBPeptide>> entries = peptides.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<PeptideSequence, DBPeptide> entry = entries.next();
				String sequence = entry.getKey().getSeq();
				if (sequence.contains(fromString)) {
					DBPeptide peptide = entry.getValue();
					// sequence is subjected to modification
					// count the number of occurrences
					int count = 0;
					for (int k = 0; k < sequence.length(); k++) {
						if (sequence.charAt(k) == from) {
							count++;

						}
					}

					// A maxMod of 0 means no limit, so the limit is this peptide's own count.
					int limit = (max == 0) ? count : max;

					// The second pass records each site's index, reusing count as the fill
					// pointer.
					int[] site = new int[count];
					count = 0;
					for (int k = 0; k < sequence.length(); k++) {
						if (sequence.charAt(k) == from) {
							site[count++] = k;
						}
					}

					// Bit l of k selects site l, and k runs from 1 to 2^count - 1. For sites
					// [1,3]: k=1 replaces index 1, k=2 replaces index 3, and k=3 replaces both.
					if (count > 0) {
						// each bit combination of k selects a subset of sites to modify
						for (int k = 1; k < Math.pow((double) 2, (double) count); k++) {

							StringBuilder seq = new StringBuilder(sequence);
							int mods = 0;
							for (int l = 0; l < count; l++) {
								if ((k & (int) Math.pow(2, l)) > 0) {
									// Selected sites beyond the limit stay unchanged. With limit
									// 1, k=3 replaces only index 1 and repeats k=1's sequence,
									// which the map stores once.
									if (++mods > limit) {
										break;
									} else {
										seq.replace(site[l], site[l] + 1, toString);
									}

								}
							}
							// modify this peptide
							String modSeq = seq.toString();
							// The variant gets a mass computed from its own sequence but shares
							// the parent's position list object.
							DBPeptide pep = new DBPeptide(peptide, modSeq);
							modifiedPeptides.put(new PeptideSequence(modSeq), pep);
						}

					}
				}
			}
			peptides.putAll(modifiedPeptides);
			System.out.println("Added " + modifiedPeptides.size() + " modified Peptides (from " + fromString + " to "
					+ toString + ")");
		}
		
		for (int j = 0; j < Settings.ptmArrayList.size(); j++) {
			PostTranslationalModification ptm = Settings.ptmArrayList.get(j);
			ptmModify(ptm);
		}
		
	}
	

	/**
	 * Appends '_' plus the element code to each peptide that has any listed residue. Sequences
	 * already containing '_' are skipped, so this method never gives a peptide a second suffix.
	 */
	private void ptmModify(PostTranslationalModification ptm) {
		ArrayList<Character> aas = ptm.getAas();
		Molecule mod = ptm.getMod();
		Iterator<Entry<PeptideSequence, DBPeptide>> entries = peptides.entrySet().iterator();
		Map<PeptideSequence, DBPeptide> modifiedPeptides = new HashMap<PeptideSequence, DBPeptide>();
		while (entries.hasNext()) {
			Entry<PeptideSequence, DBPeptide> entry = entries.next();
			String sequence = entry.getKey().getSeq();
			if(sequence.contains("_"))
				continue;
			boolean found = false;
			for(char aa: aas) {
				if(sequence.contains(String.valueOf(aa))) {
					found = true;
					break;
				}
			}
			if(found) {
				DBPeptide peptide = entry.getValue();
				sequence += "_"+mod.getElementCode();
				DBPeptide pep = new DBPeptide(peptide, sequence);
				modifiedPeptides.put(new PeptideSequence(sequence), pep);
			}
		}
		System.out.println("Added " + modifiedPeptides.size() + " ptm to Peptides (" + ptm.toString()+ ")");
		peptides.putAll(modifiedPeptides);
		
	}

	/**
	 * A non-static inner class, so it resolves position protein IDs through the enclosing proteins
	 * map. mass is the real mass times 1e8, exclude holds the C_BLOCK and N_BLOCK bits, and decoy
	 * 0 means a target.
	 */
	public class DBPeptide {

		private long mass;
		private ArrayList<PeptidePosition> position;
		private int decoy = 0;
		private byte exclude;
		public static final byte C_BLOCK = 0x01;
		public static final byte N_BLOCK = 0x02;
		private boolean unique = true;

		private DBPeptide(String sequence, int decoy, byte exclude, PeptidePosition position) {

			mass = new Peptide(sequence).getMass();
			this.decoy = decoy;
			this.exclude = exclude;
			this.position = new ArrayList<PeptidePosition>();
			this.position.add(position);
		}

		private DBPeptide(DBPeptide peptide, String modifiedSequence) {
			mass = new Peptide(modifiedSequence).getMass();
			decoy = peptide.getDecoy();
			exclude = peptide.getExcluded();
			position = peptide.getPosition();
		}

		/**
		 * Returns null for level 0. Otherwise the null position passed to the constructor is
		 * replaced by a copy of this entry's positions.
		 */
		public DBPeptide getDecoyDBPeptide(String sequence, int numericDecoy) {
			if (numericDecoy == 0) {
				return null;
			}
			DBPeptide dbEntry = new DBPeptide(sequence, numericDecoy, getExcluded(), null);
			dbEntry.setPositions(getPosition());
			return dbEntry;
		}

		public boolean isUnique() {
			return unique;
		}

		public void setUnique(boolean unique) {
			this.unique = unique;
		}

		public byte getExcluded() {
			return exclude;
		}

		public void setExcluded(byte exclude) {
			this.exclude = exclude;
		}

		public void setDecoy(int decoy) {
			this.decoy = Math.max(this.decoy, decoy);
		}

		public long getMass() {
			return mass;
		}

		public ArrayList<PeptidePosition> getPosition() {
			return position;
		}

		public void setPositions(ArrayList<PeptidePosition> positions) {
			position = new ArrayList<PeptidePosition>();
			position.addAll(positions);
		}

		/**
		 * Once two or more positions exist, duplicates are removed through a HashSet, so the list
		 * order afterwards follows the set. In unique-only mode, uniqueness survives only while
		 * every other protein shares the new one's Uniprot ID before the first '-': 'ABC-2'
		 * matches 'ABC', but 'XYZ' does not.
		 */
		private void addPosition(PeptidePosition pos) {
			position.add(pos);
			// a peptide found in proteins with different base Uniprot IDs is no longer unique
			if (position.size() > 1) {
				if (unique && Settings.useUniquePeptidesOnly()) {
					for (PeptidePosition other : position) {
						int otherProteinId = other.getProteinID();
						int newProteinId = pos.getProteinID();
						String proteinID = proteins.get(newProteinId).getUniprotID().split("-")[0];
						if (otherProteinId != newProteinId) {
							String proteinID2 = proteins.get(otherProteinId).getUniprotID().split("-")[0];
							if (!proteinID.equals(proteinID2)) {
								unique = false;
							}
						}
					}
				}
				Set<PeptidePosition> uniqueSet = new HashSet<PeptidePosition>();
				uniqueSet.addAll(position);
				position.clear();
				position.addAll(uniqueSet);
			}
		}

		public int getDecoy() {
			return decoy;
		}

		public double getRealMass() {
			double real = (double) mass / 100000000;
			return real;
		}

		public String toString() {
			return String.valueOf(mass);
		}

		/**
		 * Fields are '#'-separated: mass, exclude, decoy, 1 or 0 for unique, then one field per
		 * position.
		 */
		private String toSave() {
			StringBuilder sb = new StringBuilder();
			sb.append(mass + "#");
			sb.append(exclude + "#");
			sb.append(decoy + "#");
			sb.append(unique ? "1" : "0");
			for (PeptidePosition pos : position)
				sb.append("#" + pos.toSave());
			return sb.toString();
		}

		/**
		 * Receives a whole Peptides.map line, so field 0 is the sequence and is ignored. Positions
		 * start at field 5.
		 */
		private DBPeptide(String fromSaved) {
			String[] dataArray = fromSaved.split("#");
			mass = Long.valueOf(dataArray[1]);
			exclude = Byte.valueOf(dataArray[2]);
			decoy = Integer.valueOf(dataArray[3]);
			position = new ArrayList<PeptidePosition>();
			unique = Integer.valueOf(dataArray[4])==1;
			for (int i = 5; i < dataArray.length; i++) {
				position.add(new PeptidePosition(dataArray[i]));
			}
		}

		// this checks whether the site is excluded (aside from influences by
		// enzyme exclusion)
		public boolean isExcluded(int site, String sequence) {

			// Only index 1 and index length-2 consult the block bits; in a 10-character sequence,
			// end is 8. Every other site returns false here.
			int end = sequence.length() - 2;

			if (site == 1) {
				if ((exclude & N_BLOCK) != 0)
					return true;
				else
					return false;

			}

			if (site == end) {
				// last aa, check xl_exclusion under this condition
				if ((exclude & C_BLOCK) != 0)
					return true;
				else
					return false;
			}
			return false;
		}

		// this checks whether the sequence has at least one cross-linkable
		// site that is not excluded
		public boolean isCrosslinkable(String sequence) {

			// Returns true for the first occurrence of any specificity residue at an interior
			// index, or at index 1 or length-2 without the matching block bit. For example, with
			// N_BLOCK set and the only such residue at index 1, the result is false.
			CrossLinker xl = Settings.getCrosslinker();
			String spec = xl.getSpecificity1() + xl.getSpecificity2();
			int end = sequence.length() - 2;

			for (char aa : spec.toCharArray()) {

				int pos = sequence.indexOf(aa);

				while (pos >= 0) {

					if (pos >= 0) {

						// first aa, check xl_exclusion under this condition
						if (pos == 1) {

							if ((exclude & N_BLOCK) == 0)
								return true;
						} else if (pos == end) {

							// last aa, check xl_exclusion under this condition
							if ((exclude & C_BLOCK) == 0)
								return true;
						} else
							return true;
					}

					pos = sequence.indexOf(aa, pos + 1);

				}

			}
			return false;
		}

		/**
		 * The first position gives the main gene. Later names that are non-empty, distinct and
		 * different from the main gene are sorted and joined by '/': main A with C and B gives
		 * 'A(B/C)'. The decoy prefix is added only when it is absent.
		 */
		public String getGeneNames() {
			Set<String> entries = new HashSet<String>();

			String mainProtein = Protein
					.getGeneName(proteins.get(Integer.valueOf(position.get(0).getProteinID())).getLongName());
			for (int i = 1; i < position.size(); i++) {
				PeptidePosition pos = position.get(i);
				String protein = proteins.get(Integer.valueOf(pos.getProteinID())).getLongName();
				String output = Protein.getGeneName(protein);
				if (output == null || output.length() <= 0 || output.equals(mainProtein))
					continue;
				entries.add(output);

			}
			StringBuilder proteinInfo = new StringBuilder();

			ArrayList<String> sortedList = new ArrayList<String>(entries);
			Collections.sort(sortedList);
			proteinInfo.append(mainProtein);
			if (sortedList.size() > 0) {
				proteinInfo.append("(");
				for (String next : sortedList)
					proteinInfo.append(next + "/");
				proteinInfo.deleteCharAt(proteinInfo.length() - 1);
				proteinInfo.append(")");
			}

			String result = proteinInfo.toString();
			if (decoy != 0 && !result.startsWith(DECOY_IDENTIFIER))
				result = DECOY_IDENTIFIER + result;

			return result;
		}
		

		public ArrayList<Protein> getProteinArray(){
			ArrayList<Protein> proteinlist = new ArrayList<Protein>();
			for(PeptidePosition pos:position)
				proteinlist.add(proteins.get(Integer.valueOf(pos.getProteinID())));
			return proteinlist;
		}

		/**
		 * Same layout with long names, but a later position naming the main protein again is still
		 * listed, and the decoy prefix is added without checking.
		 */
		public String getProteins() {
			Set<String> entries = new HashSet<String>();

			for (int i = 1; i < position.size(); i++) {
				PeptidePosition pos = position.get(i);
				String protein = proteins.get(Integer.valueOf(pos.getProteinID())).getLongName();
				entries.add(protein);
			}
			StringBuilder proteinInfo = new StringBuilder();
			ArrayList<String> sortedList = new ArrayList<String>(entries);
			Collections.sort(sortedList);
			proteinInfo.append(proteins.get(Integer.valueOf(position.get(0).getProteinID())).getLongName());
			if (sortedList.size() > 0) {
				proteinInfo.append("(");
				for (String next : sortedList)
					proteinInfo.append(next + "/");
				proteinInfo.deleteCharAt(proteinInfo.length() - 1);
				proteinInfo.append(")");
			}

			String decoy = "";

			if (this.decoy != 0)
				decoy = DECOY_IDENTIFIER;

			return decoy + proteinInfo.toString();

		}

		public String[] getProteinEntries() {
			ArrayList<String> proteinEntries = new ArrayList<String>();
			for (PeptidePosition pos : position)
				proteinEntries.add(proteins.get(Integer.valueOf(pos.getProteinID())).getLongName());

			return proteinEntries.toArray(new String[0]);

		}

		public String getPositionString() {
			ArrayList<PeptidePosition> pepPos = getPosition();
			PeptidePosition pos = pepPos.get(0);
			StringBuilder position = new StringBuilder(proteins.get(Integer.valueOf(pos.getProteinID())) + "@"
					+ pos.getStart() + "-" + pos.getEnd());

			for (int i = 1; i < pepPos.size(); i++) {
				pos = pepPos.get(i);
				position.append(" AND " + proteins.get(Integer.valueOf(pos.getProteinID())) + "@" + pos.getStart() + "-"
						+ pos.getEnd());

			}
			return position.toString();
		}
	}

	private class PeptideSequence {

		private String seq;

		public PeptideSequence(String seq) {
			this.setSeq(seq);
		}

		public String getSeq() {
			return seq;
		}

		public void setSeq(String seq) {
			this.seq = seq;
		}

		@Override
		public int hashCode() {
			return seq.replaceAll("I", "L").hashCode();
		}

		@Override
		public boolean equals(Object o) {
			String s1, s2;
			// The flag is read on each comparison, so changing it while entries exist changes
			// which keys count as the same peptide.
			if (Settings.isLeucineEqualsIsoleucine()) {
				s1 = ((PeptideSequence) o).getSeq().replaceAll("I", "L");
				s2 = seq.replaceAll("I", "L");
			} else {
				s1 = ((PeptideSequence) o).getSeq();
				s2 = seq;
			}
			return s1.equals(s2);
		}

		@Override
		public String toString() {
			return seq;
		}

	}

}
