/*
 * Collects standalone static routines that are invoked one at a time; main runs only
 * prepareTransitions. The routines load MeroX result or settings files through ResultHandler and
 * SettingsHandler, build Candidate, Core and Spectrum objects, and write CSV or text output. That
 * output covers Prosit peptide lists, spectrum correlations, light and heavy precursor rows,
 * fragment ion lists, identified-ion exports, spectrum logs, and interaction scores taken from
 * local tables or the STRING and UniProt web services. The routines share no fields, but many
 * replace System.out or System.err with file streams or change global Settings, and those changes
 * outlast the call.
 */
package Main;

import Central.BinnedSpectrum;
import Central.Candidate;
import Central.Core;
import Central.IdentifiedIon;
import Central.Interaction;
import Central.Ion;
import Central.LinkPositions;
import Central.Mapping;
import Central.PredictedSpectrum;
import Central.ProteinCrossLinkSite;
import Central.Result;
import Central.Spectrum;
import Central.StringPair;

import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.PredictedSpectraHandler;
import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;

import GUI.MainMeroXWindow;
import GUI.MessageWindow;

import Molecules.CrossLinker;
import Molecules.Peptide;
import Molecules.Protein;

import Sorter.SortIdentifiedIons;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.graphstream.graph.Graph;
import org.graphstream.graph.implementations.SingleGraph;
import org.graphstream.stream.file.FileSink;
import org.graphstream.stream.file.FileSinkSVG2;
import org.graphstream.ui.layout.springbox.implementations.SpringBox;

/**
 * Every member other than the empty constructor is static, so nothing here depends on an instance.
 */
public class Debug {

	public Debug() {

	}


	/**
	 * The command-line arguments are ignored. To run another routine, it has to be called here
	 * instead of prepareTransitions, and that includes the routines that expect an args array.
	 */
	public static void main(String[] args) {
		prepareTransitions();
	}

	/**
	 * Reads results from combined_ID.zhrm in the working directory and writes one CSV line per
	 * distinct sequence and charge, in the modified_sequence, collision_energy, precursor_charge
	 * layout of the header. Lines are written for both linked peptides and their decoys. Charges
	 * are lowered by chargeReduction and clamped, the collision energy is fixed, and the output
	 * file name records both values.
	 */
	public static void generatePrositPeptideList() {
		String file = "combined_ID.zhrm";
		Database db = new Database();
		ResultHandler.loadSettings(file);
		ArrayList<Result> results = ResultHandler.loadResult(file, db, false);

		int chargeReduction = 2;
		int collisionEnergy = 30;
		Set<String> output = new HashSet<>();

		for (Result result : results) {
			// The charge is the spectrum charge minus 2, clamped to 1..4. A 3+ spectrum gives 1, a
			// 5+ gives 3, and an 8+ gives 6, which is clamped to 4.
			int charge = result.getSpectrum().getCharge() - chargeReduction;
			if (charge < 1)
				charge = 1;
			if (charge > 4)
				charge = 4;
			// Slots 0 and 1 hold the peptides returned for true and false, and slots 2 and 3 hold
			// the index-0 decoy of each, so each result adds up to four lines.
			Peptide[] peps = new Peptide[4];
			peps[0] = result.getCandidate().getPeptide(true);
			peps[1] = result.getCandidate().getPeptide(false);
			peps[2] = peps[0].getDecoyPeptide(0);
			peps[3] = peps[1].getDecoyPeptide(0);

			for (int i = 0; i < 4; i++) {
				String pep = peps[i].getSequence();
				// Rewrites the sequence into the written notation: each B becomes C, each
				// lowercase m becomes M(ox), and square and curly brackets are dropped, so [AmBK]
				// becomes AM(ox)CK.
				pep = pep.replaceAll("B", "C");
				pep = pep.replaceAll("m", "M(ox)");
				pep = pep.replaceAll("[\\[\\]\\{\\}]", "");
				// The HashSet drops lines repeated across results, such as one peptide seen in
				// several spectra at the same clamped charge. The file order follows the set's
				// iteration order, not the order of the results.
				output.add(pep + "," + collisionEnergy + "," + charge);
			}
		}

		try {
			// The outer PrintStream adds autoflush and UTF-8 around an inner stream opened on
			// PeptideList_30_-2.csv with the current values. A file that cannot be opened, or an
			// unknown encoding, is printed as a stack trace and nothing is written.
			PrintStream out = new PrintStream(
					new PrintStream("PeptideList_" + collisionEnergy + "_-" + chargeReduction + ".csv"), true, "UTF-8");
			out.println("modified_sequence,collision_energy,precursor_charge");
			for (String peptide : output)
				out.println(peptide);
			out.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each result, correlates the binned, deisotoped measured spectrum with predicted spectra
	 * read from a Spectronaut-format file. It compares against both linked peptides, their index-0
	 * decoys, and ten randomly drawn predictions. A complete row has the 14 values named in the
	 * header, with -1 where a target or decoy correlation was not computed. Each entry of files
	 * names one input pair; 30_-2 reads 30_-2.spectronaut and writes correlation_30_-2.csv.
	 */
	public static void prositCorrelation() {
		String file = "combined_ID.zhrm";
		Database db = new Database();
		ResultHandler.loadSettings(file);
		ArrayList<Result> results = ResultHandler.loadResult(file, db, false);

		String[] files = new String[]{"30_-2"};
		for (String fileName : files) {
			try {
				PrintStream out = new PrintStream(new PrintStream("correlation_" + fileName + ".csv"), true, "UTF-8");
				out.println(
						"peptide alpha,peptide beta,D1,D2,random peptide,R1,R2,R3,R4,R5,R6,R7,R8,R9");
				Map<String, PredictedSpectrum> specMap = PredictedSpectraHandler
						.loadSpectronautFile(fileName + ".spectronaut");
				// The bin width is 500 × MS2 precision × 2 / 1,000,000, so a precision of 10 gives
				// 0.01.
				double binSize = 500 * Settings.getPrecisionMS2() * 2 / 1000000;
				// Copied into a list so that the random draws below can pick predicted spectra by
				// index.
				List<PredictedSpectrum> valuesList = new ArrayList<PredictedSpectrum>(specMap.values());
				int count = 0;
				for (Result res : results) {
					// When getSpectrum returns null, the result writes no row at all, so the file
					// can have fewer rows than results.size().
					Spectrum spec = ResultHandler.getSpectrum(res.getSpecID(), file, false);
					if (spec != null) {
						double min = spec.getMinMass();
						double max = spec.getMaxMass();
						Peptide pepA = res.getCandidate().getPeptide(true);
						Peptide pepB = res.getCandidate().getPeptide(false);
						// Both peptides are binned at the link positions from getBestLinkPos,
						// together with their length and the rest mass computed below.
						int linkPosA = res.getBestLinkPos().getIntPos1();
						int linkPosB = res.getBestLinkPos().getIntPos2();
						// The rest mass is the whole candidate's mass minus this peptide's mass;
						// for example, a 3000 candidate with a 1200 first peptide gives 1800 for
						// A.
						double restMassA = res.getCandidate().getRealMass() - pepA.getRealMass();
						double restMassB = res.getCandidate().getRealMass() - pepB.getRealMass();
						// The stripped sequence is the key looked up in specMap for this peptide's
						// prediction.
						String seqA = pepA.getSequence().replaceAll("[\\[\\]\\{\\}]", "");
						String seqB = pepB.getSequence().replaceAll("[\\[\\]\\{\\}]", "");
						// The measured and predicted spectra get the same min..max range and bin
						// width, because PearsonsCorrelation needs arrays of equal length.
						BinnedSpectrum corr = new BinnedSpectrum(spec.getDeisotoped(), min, max, binSize, 1, true);
						// -1 marks a correlation that was not computed, and it is written as-is.
						double corrA = -1;
						double corrB = -1;

						try {
							BinnedSpectrum pepASpec = new BinnedSpectrum(specMap.get(seqA), linkPosA, restMassA,
									pepA.getLength(), min, max, binSize, 1, true);
							BinnedSpectrum pepBSpec = new BinnedSpectrum(specMap.get(seqB), linkPosB, restMassB,
									pepB.getLength(), min, max, binSize, 1, true);
							if (pepASpec != null) {
								corrA = new PearsonsCorrelation().correlation(corr.getBinSpec(), pepASpec.getBinSpec());
								System.out.println("\t" + "Peptide A correlation: " + corrA);
							}
							if (pepBSpec != null) {
								corrB = new PearsonsCorrelation().correlation(corr.getBinSpec(), pepBSpec.getBinSpec());
								System.out.println("\t" + "Peptide B correlation: " + corrB);
							}
						} catch (Exception e) {
							// Both binned predictions are built before either correlation. If
							// building either one fails, both values stay -1; if only B's
							// correlation fails, A's value is kept.
							System.out.println("Error on: " + seqA + "-" + seqB);
						}
						out.print(corrA + "," + corrB);
						// Reset so that a failed decoy calculation writes -1 instead of repeating
						// the target's correlation.
						corrA = -1;
						corrB = -1;
						// decoys
						Peptide decPepA = pepA.getDecoyPeptide(0);
						Peptide decPepB = pepB.getDecoyPeptide(0);
						try {
							String decSeqA = decPepA.getSequence().replaceAll("[\\[\\]\\{\\}]", "");
							String decSeqB = decPepB.getSequence().replaceAll("[\\[\\]\\{\\}]", "");
							// Decoys reuse the target's link positions, rest masses and lengths;
							// only the looked-up prediction changes.
							BinnedSpectrum pepASpec = new BinnedSpectrum(specMap.get(decSeqA), linkPosA, restMassA,
									pepA.getLength(), min, max, binSize, 1, true);
							BinnedSpectrum pepBSpec = new BinnedSpectrum(specMap.get(decSeqB), linkPosB, restMassB,
									pepB.getLength(), min, max, binSize, 1, true);
							if (pepASpec != null) {
								corrA = new PearsonsCorrelation().correlation(corr.getBinSpec(), pepASpec.getBinSpec());
								System.out.println("\t" + "Decoy A correlation: " + corrA);
							}
							if (pepBSpec != null) {
								corrB = new PearsonsCorrelation().correlation(corr.getBinSpec(), pepBSpec.getBinSpec());
								System.out.println("\t" + "Decoy B correlation: " + corrB);
							}
						} catch (Exception e) {
							System.out.println("Error on: " + seqA + "-" + seqB);
						}
						out.print("," + corrA + "," + corrB);

						// Draws ten predicted spectra at random, with replacement, and writes one
						// correlation for each, binned with link position, rest mass and length 0.
						// An exception ends the draws early, which leaves a shorter row and skips
						// the progress message. An empty prediction map makes nextInt throw before
						// any random value is written.
						int sampleIndex = 0;
						try {
							while (sampleIndex < 10) {
								int randomIndex = new Random().nextInt(valuesList.size());
								PredictedSpectrum randomValue = valuesList.get(randomIndex);
								BinnedSpectrum randomSpec = new BinnedSpectrum(randomValue, 0, 0, 0, min, max, binSize,
										1, true);
								double corrX = new PearsonsCorrelation().correlation(corr.getBinSpec(),
										randomSpec.getBinSpec());
								out.print("," + corrX);
								sampleIndex++;
							}
							// count advances only after all ten random values are written, so the
							// progress number can lag behind the processed results.
							System.out.println("Spec " + (count++) + " of " + results.size());
						} catch (Exception e) {
						}
						// Every retrieved spectrum ends its row here, whatever happened above.
						out.println();
					}
				}
				out.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes light and heavy precursor rows for a fixed list of peptide–nucleotide candidates,
	 * using the settings in RNA.mxf, to a CSV whose name is Core.getFileDateString() followed by
	 * AllTransitions.csv. Each savePrecursor call takes a candidate, a charge of 2, 3 or 4, and a
	 * label. The masses come from the candidate alone, so calls with the same candidate and charge
	 * write the same numbers under different labels.
	 */
	public static void prepareTransitions() {

		// Settings are loaded first so that the crosslinker read below comes from RNA.mxf.
		SettingsHandler.loadSettings("RNA.mxf");

		try {
			PrintStream out = new PrintStream(
					new PrintStream(Core.getFileDateString() + "AllTransitions.csv"),
					true, "UTF-8");
			CrossLinker xl = Settings.getCrosslinker();
			// Both reactive sides accept every letter in the list, that is, uppercase residues
			// plus lowercase u, g, c and a, so a site on either chain can carry the link.
			xl.setSpecificity1("ABCDEFGHIKLMNPQRSTVWYugca");
			xl.setSpecificity2("ABCDEFGHIKLMNPQRSTVWYugca");

			Candidate candidate;
			// Second sequences use lowercase letters, sometimes followed by a suffix such as _H2O,
			// _-H2 or _H2O-H2 after the closing bracket. savePrecursor later swaps the p right
			// after the opening bracket for q to build the heavy row.
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGUU-Phos+Water");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 4, out, "GFGFVTFENSADADR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~GU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgp]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~G");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpup]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GU");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpup]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpup]"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFRDPDLR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFRFRDPDLR~CGU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~U-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpg]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CG-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpg]"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~CG-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFRFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgp]"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~G");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~AU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GU-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~U-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[papu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~AU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpg]_-H2"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~CG-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GUU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFR]"), new Peptide("[pcpgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFRFR~CGU-Phos+Water");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GU-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~AU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpg]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CG-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU-Phos+Water");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpup]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~U-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpg]"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~CG-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU-Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~G-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[papu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~AU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CGU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~G-Phos+Water");
			candidate = new Candidate(new Peptide("[ILDVEIIFNER]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "ILDVEIIFNER~GU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GUU-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpupu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GUU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~GU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~CGU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpu]"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~AGU-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~CGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~AU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupu]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GUU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpupu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GUU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~G-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpg]_-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~CG-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pa]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~A-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_H2O"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~GU-Phos+Water");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFR]"), new Peptide("[pcpgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFRFR~CGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GU-Water");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpgpu]"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~CGU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~U-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~U-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~G-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~GU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgp]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~G");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~AU");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AU");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pcpg]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~CG-Phos");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~GU-Water");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpu]"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~AGU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpu]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~AGU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papcp]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AC");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~U-Phos-H2");
			candidate = new Candidate(new Peptide("[GSKGFGFVTFENSADADR]"), new Peptide("[papu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GSKGFGFVTFENSADADR~AU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~GU-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]_-H2"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~G-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFR]"), new Peptide("[pcpgpu]_H2O"), xl);
			savePrecursor(candidate, 4, out, "LHVSNIPFRFR~CGU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]_H2O"), xl);
			savePrecursor(candidate, 4, out, "GFGFVTFENSADADR~AGUU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pcpg]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~CG-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papcpgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~ACGU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pcpg]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~CG-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~GU-Water");
			candidate = new Candidate(new Peptide("[DPDLRQMFGQFGK]"), new Peptide("[pc]"), xl);
			savePrecursor(candidate, 2, out, "DPDLRQMFGQFGK~C-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~AGU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papu]_-H2"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~AU-Phos-H2");
			candidate = new Candidate(new Peptide("[GSKGFGFVTFENSADADR]"), new Peptide("[pgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GSKGFGFVTFENSADADR~GU-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~AGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 2, out, "LHVSNIPFR~CGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papup]"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~AU");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pcpg]"), xl);
			savePrecursor(candidate, 4, out, "LHVSNIPFR~CG-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~GU-Phos");

			candidate = new Candidate(new Peptide("[ILDVEIIFNERGSK]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "ILDVEIIFNERGSK~GU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADRAR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADRAR~GU-Phos");
			candidate = new Candidate(new Peptide("[GSKGFGFVTFENSADADR]"), new Peptide("[pgpu]"), xl);
			savePrecursor(candidate, 3, out, "GSKGFGFVTFENSADADR~GU-Phos");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papu]"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AU-Water");
			candidate = new Candidate(new Peptide("[DPDLRQXFGQFGK]"), new Peptide("[pgpup]"), xl);
			savePrecursor(candidate, 2, out, "DPDLRQXFGQFGK~GU");
			candidate = new Candidate(new Peptide("[EKLHGTVVEGR]"), new Peptide("[papcpgp]"), xl);
			savePrecursor(candidate, 2, out, "EKLHGTVVEGR~ACG");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupup]"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GUU");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 4, out, "RLHVSNIPFR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[GSKGFGFVTFENSADADR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 3, out, "GSKGFGFVTFENSADADR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[papgpupu]"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~AGUU-Phos");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pcpg]_-H2"), xl);
			savePrecursor(candidate, 3, out, "RLHVSNIPFR~CG-Phos-H2");
			candidate = new Candidate(new Peptide("[RLHVSNIPFR]"), new Peptide("[pc]_-H2"), xl);
			savePrecursor(candidate, 2, out, "RLHVSNIPFR~C-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFRFRDPDLR]"), new Peptide("[pcpgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFRFRDPDLR~CGU-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpu]_-H2"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADR~AGU-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[papgpupu]_-H2"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~AGUU-Phos-H2");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADRAR]"), new Peptide("[pgpu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "GFGFVTFENSADADRAR~GU-Phos+Water");
			candidate = new Candidate(new Peptide("[LHGTVVEGR]"), new Peptide("[papcpu]_H2O"), xl);
			savePrecursor(candidate, 2, out, "LHGTVVEGR~ACU-Phos+Water");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupu]_H2O"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GUU-Phos+Water");
			candidate = new Candidate(new Peptide("[GFGFVTFENSADADR]"), new Peptide("[pg]_H2O-H2"), xl);
			savePrecursor(candidate, 2, out, "GFGFVTFENSADADR~G-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHGTVVEGRK]"), new Peptide("[papgpu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "LHGTVVEGRK~AGU-Phos+Water-H2");
			candidate = new Candidate(new Peptide("[LHVSNIPFR]"), new Peptide("[pgpupu]_H2O-H2"), xl);
			savePrecursor(candidate, 3, out, "LHVSNIPFR~GUU-Phos+Water-H2");

			// Only the two exceptions thrown when opening the stream are caught; runtime
			// exceptions raised while building candidates propagate to the caller.
			out.close();
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one CSV row per fragment ion of the candidate at precursor charge z, keeping only
	 * ions with a mass strictly between 200 and 1600. The ion label joins the type string, the
	 * peptide letter and a running index of written rows, so the indices stay consecutive after
	 * filtering. The last column is the name up to its first hyphen; for example,
	 * LHVSNIPFR~CGU-Phos-H2 gives LHVSNIPFR~CGU.
	 */
	public static void saveTransitions(Candidate candidate, int z, PrintStream out, String ext, String name) {
		ArrayList<Ion> ions;
		Spectrum spec = new Spectrum();
		// Lowers the global minimum mass to 100, and Settings keeps this value for later
		// calculations after the method returns.
		Settings.setMinMass(100);
		// The console line shows the charge, the mass at charge z, the candidate, and the
		// candidate's mass minus one proton mass.
		System.out.println(z + "+ " + candidate.getRealMass(z) + " " + candidate.toString() + " "
				+ (candidate.getRealMass() - Settings.ProtonRealMass()));
		// A new Spectrum with only its charge set is passed to Core, so the ion list depends only
		// on the candidate and z.
		spec.setCharge(z);
		Core core = new Core(candidate, spec);
		// setIonType is called before any ion request, as in every other Core use in this class.
		core.setIonType();
		ions = core.getAllPossibleIons();
		int count = 0;
		for (Ion ion : ions) {
			if (ion.getRealMass() > 200 && ion.getRealMass() < 1600) {
				// Each lowercase h in the element code is written as an apostrophe.
				out.println(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s", name, ext,
						candidate.getAsMolecule().getElementCode().replaceAll("h", "'"), candidate.getRealMass(z), z,
						ion.getTypeString() + ion.getPeptideLetter() + "_" + (count++), ion.getRealMass(),
						ion.getCharge(), name.split("-")[0]));
			}
		}
	}

	/**
	 * Writes two rows per candidate and charge. The light row uses the candidate as given; the
	 * heavy row uses a copy whose second sequence has each [p replaced by [q, so [papgpupu]
	 * becomes [qapgpupu]. Both rows hold the label, light or heavy, the element code with h turned
	 * into an apostrophe, the mass at charge z, z, and the label up to its first hyphen. A label
	 * without a hyphen, such as GFGFVTFENSADADR~G, is repeated whole.
	 */
	public static void savePrecursor(Candidate candidate, int z, PrintStream out, String name) {
		System.out.println(z + "+ " + candidate.getRealMass(z) + " " + candidate.toString() + " "
				+ (candidate.getRealMass() - Settings.ProtonRealMass()));
		out.println(String.format("%s,%s,%s,%s,%s,%s", name, "light",
				candidate.getAsMolecule().getElementCode().replaceAll("h", "'"), candidate.getRealMass(z), z,
				name.split("-")[0]));
		String seq = candidate.getPeptide(false).getSequence();
		seq = seq.replaceAll("\\[p", "[q");
		// Only the second sequence differs between the two candidates; the first peptide and the
		// linker are reused.
		candidate = new Candidate(candidate.getPeptide(true), new Peptide(seq), candidate.getLinker());
		out.println(String.format("%s,%s,%s,%s,%s,%s", name, "heavy",
				candidate.getAsMolecule().getElementCode().replaceAll("h", "'"), candidate.getRealMass(z), z,
				name.split("-")[0]));
	}

	public static void BioIDLookUp() {

	}

	/**
	 * Lays out a three-node triangle graph with the SpringBox force layout and writes it as SVG to
	 * a fixed path; an IOException while writing is ignored.
	 */
	public static void saveSVG() {

		String path = "C:/users/jdoe/downloads/test.svg";

		Graph graph = new SingleGraph("GraphStream");
		SpringBox sb = new SpringBox();
		graph.addSink(sb);

		graph.addNode("A");
		graph.addNode("B");
		graph.addNode("C");
		graph.addEdge("AB", "A", "B");
		graph.addEdge("BC", "B", "C");
		graph.addEdge("CA", "C", "A");

		// Registering the graph as an attribute sink lets the layout write node coordinates back
		// into the graph, and the SVG sink reads those coordinates as positions.
		sb.addAttributeSink(graph);
		// shake scatters the nodes before the first step; compute then repeats until the layout
		// reports a stabilization of 1.0.
		sb.shake();
		sb.compute();
		while (sb.getStabilization() < 1.0) {
			sb.compute();
		}

		FileSink out = new FileSinkSVG2();

		try {
			out.writeAll(graph, path);
		} catch (IOException e) {
		}

	}

	/**
	 * Reads every spectrum from the given mass files through MassDataHandler and logs one
	 * tab-separated row per spectrum to <uuid>_log.txt, also echoing it to the console. It counts
	 * how often each digit appears in a (-n) marker of the scan strings and writes the non-zero
	 * counts to <uuid>_dist.txt. A fresh temp folder is handed to MassDataHandler and deleted
	 * afterwards.
	 */
	public static void checkMonoisotopicPeaks(String[] args) {
		File[] massFiles = new File[args.length];
		int fileIndex = 0;
		for (String arg : args) {
			massFiles[fileIndex++] = new File(arg);
		}

		PrintStream stdOut = System.out;
		// stdOut is captured before System.out is redirected below. From here on, System.err still
		// reaches the console, so each row printed to both streams lands in the log file and on
		// screen.
		System.setErr(stdOut);

		// args must hold at least one path. The temp folder goes under a temp directory beside the
		// first file and is named from the date-time string, the file name and a random UUID, so
		// each run gets its own folder.
		String dir = FileHandler.getFileNoExtension(massFiles[0].getAbsolutePath());
		Path tempFolder = Paths.get(new File(dir).getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator
				+ Core.getFileDateTimeString() + (new File(dir).getName()) + "_" + UUID.randomUUID());
		if (Files.notExists(tempFolder)) {
			try {
				Files.createDirectories(tempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		MassDataHandler msHandler = new MassDataHandler(null, -1, tempFolder, massFiles);
		// The first spectrum is read before stdout is redirected, so anything printed while
		// opening the files still goes to the console.
		Spectrum spec = msHandler.getNextSpectrum();
		String id = UUID.randomUUID().toString();
		try {
			System.setOut(new PrintStream(new FileOutputStream(id + "_log.txt")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// Bucket i counts spectra whose scan string carries the marker (-i); bucket 0 also takes
		// scans that have no marker.
		int shifts[] = new int[9];

		System.out.println("Scan\tfile\tm/z\tM+H+\tz\tRT(s)\tintensityMS1\tcorrected by");
		while (spec != null) {
			// The scan string is split at spaces. Its last token, with ~ turned into tabs, fills
			// the Scan and file columns; a first token, when there is more than one, fills the
			// corrected by column. For example, (-1) 1234~run.raw gives 1234, run.raw and (-1).
			String[] scan = spec.getScan().split(" ");
			StringBuilder sb = new StringBuilder();
			sb.append(scan[scan.length - 1].replaceAll("~", "\t"));
			sb.append("\t" + spec.getMass());
			sb.append("\t" + spec.getRealMass());
			sb.append("\t" + spec.getCharge());
			sb.append("\t" + spec.getRetention());
			sb.append("\t" + spec.getIntensityMS1());
			if (scan.length > 1) {
				sb.append("\t" + scan[0]);
			}
			System.out.println(sb.toString());
			System.err.println(sb.toString());

			int shift = 0;
			try {
				// When the scan contains (-d) with a single digit, the regex reduces the whole
				// string to that digit, so (-2) 55~run.raw gives 2. Otherwise replaceAll returns
				// the text unchanged, parseInt throws, and shift stays 0.
				shift = Integer.parseInt(spec.getScan().replaceAll("^.*\\(-(\\d)\\).*$", "$1"));
			} catch (Exception c) {
			}
			shifts[shift]++;

			spec = msHandler.getNextSpectrum();
		}

		try {
			// Output is switched to the distribution file before the temp folder is removed. The
			// counts are then printed as the shift, a tab and the count.
			System.setOut(new PrintStream(new FileOutputStream(id + "_dist.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MainMeroXWindow.delete(tempFolder);

		for (int i = 0; i < shifts.length; i++) {
			if (shifts[i] > 0)
				System.out.println(i + "\t" + shifts[i]);
		}
	}

	/**
	 * Prints the theoretical fragment ions of two peptides joined by a linker of the given mass,
	 * at the given precursor charge and link positions. The arguments are pep1 pep2 xlmass charge
	 * xlPos1 xlPos2. Missing brackets are added, so PEPTIDE and [PEPTIDE both become [PEPTIDE].
	 * The output has one tab-separated line per ion with type, charge, mass and peptide number.
	 */
	public static void printFragments(String[] args) {
		if (args[0].equals("-help")) {
			System.out.println("order of arguments");
			System.out.println("pep1 pep2 xlmass charge xlPos1 xlPos2");
		}
		// Standard settings are loaded before the peptides and the linker are created from the
		// arguments.
		SettingsHandler.loadStandardSettings();
		String pep1 = args[0];
		if (!pep1.startsWith("["))
			pep1 = "[" + pep1;
		if (!pep1.endsWith("]"))
			pep1 = pep1 + "]";
		String pep2 = args[1];
		if (!pep2.startsWith("["))
			pep2 = "[" + pep2;
		if (!pep2.endsWith("]"))
			pep2 = pep2 + "]";
		double xlMass = Double.parseDouble(args[2]);
		// The linker is created with the name Molecule and only the supplied mass.
		CrossLinker xl = new CrossLinker("Molecule", xlMass);

		Candidate candidate = new Candidate(new Peptide(pep1), new Peptide(pep2), xl);
		int charge = Integer.parseInt(args[3]);

		int pos1 = Integer.parseInt(args[4]);
		int pos2 = Integer.parseInt(args[5]);
		// Positions are written as X followed by the number, so 3 and 5 become X3 and X5; the 100
		// and true are passed as they stand.
		LinkPositions linkPos = new LinkPositions(100, "X" + pos1, "X" + pos2, true);
		Spectrum spec = new Spectrum();
		spec.setCharge(charge);
		Core core = new Core(candidate, spec);
		core.setIonType();
		ArrayList<Ion> ionList = core.calculateIons(linkPos, false, false);

		System.out.println("Type\tz\tm/z\tpepNr.");
		for (Ion ion : ionList) {
			System.out.println(ion.getTypeString() + "\t" + "+" + ion.getCharge() + "\t" + ion.getRealMass() + "\t"
					+ ion.getPepNr());
		}
	}

	/**
	 * Exports the identified fragment ions of a MeroX result file into a folder named like the
	 * result file without its extension, with one semicolon-separated file per result and
	 * link-site pair. By default only selected results and their best site pair are written; -all,
	 * -best and -sites change this as the help text describes. Flags are matched
	 * case-insensitively, any other argument is taken as the result file, and the last such
	 * argument wins.
	 */
	public static void exportIdentifiedToCSV(String[] args) {
		if (args.length == 0) {
			System.out.println("please provide a filename of a MeroX-result file");
			System.out.println("optional arguments:");
			System.out.println(
					"-all : all cross-links will be listed. By default only the selected (selectable in the GUI) will be saved");
			System.out.println(
					"-best : only the best matching candidate for each spectrum will be saved. By default all possible peptide combinations will be saved.");
			System.out.println(
					"-sites : all combinations of cross-linked sites will be saved. By default only the most likely combination of cross-linked sites will be saved.");
			return;
		}

		File resultFile = null;
		boolean all = false;
		boolean best = false;
		boolean sites = false;

		for (String arg : args) {
			if (arg.startsWith("-")) {
				if (arg.toLowerCase().equals("-all"))
					all = true;
				if (arg.toLowerCase().equals("-best"))
					best = true;
				if (arg.toLowerCase().equals("-sites"))
					sites = true;
			} else {
				resultFile = new File(arg);
			}
		}

		// A result file argument is required besides the flags; if only flags are given,
		// resultFile stays null.
		Database db = new Database();
		String dir = FileHandler.getFileNoExtension(resultFile.getPath());
		(new File(dir)).mkdir();
		ResultHandler.loadSettings(resultFile.getAbsolutePath());
		ArrayList<Result> resultArrayList = ResultHandler.loadResult(resultFile.getAbsolutePath(), db, true);

		for (Result result : resultArrayList) {
			// A result is skipped when it is not selected and -all is absent, or when -best is given
			// and its rank is above 1.
			if ((!result.getSelected() && !all) || (best && result.getRank() > 1))
				continue;
			Spectrum spec = ResultHandler.getSpectrum(result.getSpecID(), resultFile.getAbsolutePath(), true);
			Core core = new Core(result.getCandidate(), spec, 1);
			core.setIonType();

			ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
			// With -sites, every stored link-position pair is exported; otherwise only
			// getBestLinkPos is, so one result can produce several files.
			if (sites) {
				linkPositions.addAll(result.getLinkPosition());
			} else {
				linkPositions.add(result.getBestLinkPos());
			}

			for (LinkPositions linkPos : linkPositions) {
				ArrayList<IdentifiedIon> identified = core.getIons(linkPos);
				// Ions are sorted with SortIdentifiedIons before writing, so each file's row order
				// follows that comparator.
				Collections.sort(identified, new SortIdentifiedIons());
				// The file name joins the scan, result.toFileName() and both link positions
				// separated by a hyphen, so different site pairs of one result get separate files.
				File file = new File(dir + File.separator + result.getSpectrum().getScan() + "_" + result.toFileName()
						+ "_" + linkPos.getLinkPos1() + "-" + linkPos.getLinkPos2() + ".csv");
				try {
					// createNewFile only affects a missing file; FileWriter then opens the file
					// truncated, so an existing export is overwritten.
					if (!file.exists()) {
						file.createNewFile();
					}
					PrintWriter pw = null;
					Writer fw = new FileWriter(file);
					Writer bw = new BufferedWriter(fw);
					pw = new PrintWriter(bw);
					for (IdentifiedIon ion : identified) {
						Ion i = ion.getIon();
						// modString starts as a lone semicolon so that an ion without a
						// modification still ends with two empty fields, keeping every row at ten
						// fields.
						String modString = ";";
						String pepLetter = "";
						try {
							// The peptide letter picks the column value: the escaped character
							// compared here gives alpha and any other letter gives beta. An
							// exception, such as one from a null letter, leaves the field empty.
							pepLetter = i.getPeptideLetter().equals("\u0251") ? "alpha" : "beta";
						} catch (Exception e) {
						}
						try {
							// When getMod() returns null, the call throws NullPointerException,
							// which is caught so that the default modString stays.
							modString = i.getMod().toString() + ";" + i.getMod().getRealMass();
						} catch (java.lang.NullPointerException n) {

						}
						pw.println(ion.getIntensity() + ";" + ion.getRelIntensity() + ";" + ion.getMeasured() + ";"
								+ i.getRealMass() + ";" + ion.getDeviation() + ";" + i.getType() + i.getCount() + ";"
								+ i.getCharge() + ";" + pepLetter + ";" + modString);
					}
					if (pw != null)
						pw.close();
				} catch (IOException i) {
					// A write failure is reported in a message dialog, and the loop continues with
					// the next site pair.
					MessageWindow.showMessageDialog("Error saving file: " + file + "\nCheck Rights", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Redirects stdout to String-dbSummary.txt and prints the third semicolon-separated field of
	 * each input line, tab-joined, starting a new output line once the buffer passes 60
	 * characters. With 10-character fields, each field plus its tab adds 11, so the sixth field
	 * reaches 66 and triggers a line. Any error, such as a line with fewer than three fields,
	 * stops reading and prints a stack trace.
	 */
	public static void summarizeStringDB(String file) {
		try {
			System.setOut(new PrintStream(new FileOutputStream("String-dbSummary.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = br.readLine();

			StringBuilder sb = new StringBuilder();
			while (line != null) {
				String[] dataArray = line.split(";");

				sb.append(dataArray[2] + "\t");
				if (sb.length() > 60) {
					System.out.println(sb.toString());
					sb = new StringBuilder();
				}
				line = br.readLine();
			}
			sb.toString();

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scores cross-linked protein pairs from local tables. The accession file maps identifiers to
	 * names, and the map file supplies name pairs with scores. Each line of the cross-link file is
	 * echoed to FBgnsInteractionMap.txt together with the highest score between any protein on its
	 * first side and any on its second, or -1 when none is found. A progress line for each parsed
	 * interaction goes to stderr.
	 */
	public static void retrieveInteractionScore(String mapFile, String accesionFile, String xlFile) {
		try {
			System.setOut(new PrintStream(new FileOutputStream("FBgnsInteractionMap.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, String> geneNames = new HashMap<>();
		// The first and second tab-separated columns give the key and the name; an exception while
		// reading ends this table silently, keeping whatever was loaded.
		try {
			BufferedReader br = new BufferedReader(new FileReader(accesionFile));
			String line = br.readLine();

			while (line != null) {
				String[] dataArray = line.split("\\t");
				geneNames.put(dataArray[0], dataArray[1]);
				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
		}

		Map<String, Set<Interaction>> interactionDB = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFile));
			String line = br.readLine();
			line = br.readLine(); // remove header
			int i = 0;
			while (line != null) {
				String[] dataArray = line.split(" ");
				// The first two space-separated columns lose their 7227. prefix before lookup. An
				// unknown identifier yields a null name, and interactions with it are stored under
				// the null key.
				String p1 = geneNames.get(dataArray[0].replaceAll("7227\\.", ""));
				String p2 = geneNames.get(dataArray[1].replaceAll("7227\\.", ""));
				// The 16th column is an integer score divided by 1000, so 905 becomes 0.905.
				int score = Integer.parseInt(dataArray[15]);
				System.err.println((i++) + " " + p1 + ";" + p2 + ";" + ((double) score)/ 1000.0);

				// Each interaction is added to the sets of both partners, so it can be found from
				// either side.
				Interaction interaction = new Interaction(p1, p2, ((double) score) / 1000.0);
				Set<Interaction> pSet = interactionDB.get(p1);
				if (pSet == null) {
					pSet = new HashSet<>();
				}
				pSet.add(interaction);
				interactionDB.put(p1, pSet);
				pSet = interactionDB.get(p2);
				if (pSet == null) {
					pSet = new HashSet<>();
				}
				pSet.add(interaction);
				interactionDB.put(p2, pSet);

				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(xlFile));
			String line = br.readLine();

			while (line != null) {
				try {
					String[] dataArray = line.split(";");
					// The first field lists the proteins of one side and the second field those of
					// the other side, both comma-separated; any further fields are only echoed
					// back.
					String[] p1 = dataArray[0].split(",");
					String[] p2 = dataArray[1].split(",");

					double max = -1; // no interaction at all
					Set<Interaction> interactingProteins = new HashSet<>();
					for (String protein2 : p2) {
						try {
							// A protein without interactions makes get return null, and addAll
							// then throws; the catch treats this as having no partners.
							interactingProteins.addAll(interactionDB.get(protein2));
						} catch (Exception e) {

						} // no interaction found

					}

					// Only interactions of second-side proteins are gathered, so a match needs a
					// first-side protein as either partner. The result is the maximum score; for
					// example, matches of 0.4 and 0.9 give 0.9.
					for (String protein1 : p1) {
						for (Interaction interaction : interactingProteins) {
							if (protein1.equals(interaction.getP1()) || protein1.equals(interaction.getP2()))
								max = Math.max(max, interaction.getScore());
						}
					}

					// Lines that fail anywhere above are left out of the output without notice.
					System.out.println(line + ";" + Core.doubleCutDigits(max, 3));
				} catch (Exception e) {

				}
				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same three steps as the STRING variant above, but for a tab-separated BioGRID
	 * table. Names come from the 4th and 5th columns without prefix stripping, and every
	 * interaction scores 1. The result for each cross-link line is the sum of matching scores
	 * starting from 0, not a maximum. Output goes to FBgnsInteractionMapBioGrid.txt.
	 */
	public static void retrieveInteractionBioGrid(String mapFile, String accesionFile, String xlFile) {
		try {
			System.setOut(new PrintStream(new FileOutputStream("FBgnsInteractionMapBioGrid.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, String> geneNames = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(accesionFile));
			String line = br.readLine();

			while (line != null) {
				String[] dataArray = line.split("\\t");
				geneNames.put(dataArray[0], dataArray[1]);
				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
		}

		Map<String, Set<Interaction>> interactionDB = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFile));
			String line = br.readLine();
			line = br.readLine(); // remove header
			int i = 0;
			while (line != null) {
				String[] dataArray = line.split("\t");
				String p1 = geneNames.get(dataArray[3]);
				String p2 = geneNames.get(dataArray[4]);
				int score = 1;
				System.err.println((i++) + " " + p1 + ";" + p2 + ";" + score);

				Interaction interaction = new Interaction(p1, p2, (double) score);
				Set<Interaction> pSet = interactionDB.get(p1);
				if (pSet == null) {
					pSet = new HashSet<>();
				}
				pSet.add(interaction);
				interactionDB.put(p1, pSet);
				pSet = interactionDB.get(p2);
				if (pSet == null) {
					pSet = new HashSet<>();
				}
				pSet.add(interaction);
				interactionDB.put(p2, pSet);

				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(xlFile));
			String line = br.readLine();

			while (line != null) {
				try {
					String[] dataArray = line.split(";");
					String[] p1 = dataArray[0].split(",");
					String[] p2 = dataArray[1].split(",");

					double max = 0; // no interaction at all
					Set<Interaction> interactingProteins = new HashSet<>();
					for (String protein2 : p2) {
						try {
							interactingProteins.addAll(interactionDB.get(protein2));
						} catch (Exception e) {
						} // no interaction found
					}

					for (String protein1 : p1) {
						for (Interaction interaction : interactingProteins) {
							// Each matching interaction adds 1 for each first-side protein it
							// involves, so two matches give 2 and no match leaves 0.
							if (protein1.equals(interaction.getP1()) || protein1.equals(interaction.getP2()))
								max = max + interaction.getScore();
						}
					}

					System.out.println(line + ";" + Core.doubleCutDigits(max, 3));
				} catch (Exception e) {

				}
				line = br.readLine();
			}

			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves each line of a fixed interaction file against the STRING web API. For every
	 * identifier on the first side it downloads the interaction partners, then maps each
	 * second-side identifier to its STRING id and keeps the partner entry with the highest score.
	 * The line and the best Interaction are printed to mappedInteractions.txt and echoed to stderr
	 * with a running index. Each identifier costs one HTTP request for each line, with nothing
	 * reused across lines.
	 */
	public static void retrieveInteractionScore() {
		String file = "C:\\Users\\jdoe\\OneDrive\\Dokumente\\Eigene Publikationen\\MeroX2.0\\Stringdb\\interactions_mapped_to_FBgn.txt";
		try {
			System.setOut(new PrintStream(new FileOutputStream("mappedInteractions.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			int i = 0;
			while (line != null) {
				String[] dataArray = line.split(";");

				String[] proteinArray1 = dataArray[0].split(",");
				String[] proteinArray2 = dataArray[1].split(",");

				System.out.print(line + ";");
				System.err.print((i++) + " ");
				// Starts with score -1 and the two raw sides, and is printed unchanged when no
				// second-side identifier matches a partner.
				Interaction bestInteraction = new Interaction(dataArray[0], dataArray[1], -1);

				// Partner scores are collected separately for each input line.
				Map<String, Interaction> interactionScores = new HashMap<>();

				for (String id : proteinArray1) {
					try {
						URL url = new URL(
								"https://string-db.org/api/tsv/interaction_partners?identifiers=" + id);
						URLConnection con = url.openConnection();
						InputStream is = con.getInputStream();
						BufferedReader brURL = new BufferedReader(new InputStreamReader(is));

						// The first line read is the TSV header, which is discarded before the
						// loop reads the data rows.
						String lineURL = brURL.readLine();
						while ((lineURL = brURL.readLine()) != null) {
							String[] dataArrayURL = lineURL.split("\\t");
							double score = 0;
							try {
								score = Double.parseDouble(dataArrayURL[5]);
							} catch (Exception e) {
							}
							// Keyed by the 2nd column without its "7227." prefix. When several query
							// proteins share a partner, the later one overwrites the earlier.
							interactionScores.put(dataArrayURL[1].replaceAll("7227\\.", ""),
									new Interaction(dataArrayURL[2], dataArrayURL[3], score));
						}
						brURL.close();
					} catch (Exception e) {
						System.err.print(
								"Error downloading interaction partners for " + id + " from String-db.org ");
					}
				}
				
				for(String id : proteinArray2) {
					String id2 = "";
					try {
						URL url = new URL(
								"https://string-db.org/api/tsv/get_string_ids?identifiers=" + id);
						URLConnection con = url.openConnection();
						InputStream is = con.getInputStream();
						BufferedReader brURL = new BufferedReader(new InputStreamReader(is));

						String lineURL = brURL.readLine();

						// Only the first data row after the header is used: its second column,
						// without the 7227. prefix, becomes the key looked up in
						// interactionScores.
						lineURL = brURL.readLine();
						String[] dataArrayURL = lineURL.split("\\t");
						id2 = dataArrayURL[1].replaceAll("7227\\.", "");

					} catch (Exception e) {
						System.err.print("Error downloading identifier mapping for " + id + " from String-db.org ");
					}
					Interaction interaction = interactionScores.get(id2);
					
					if(interaction != null) {
						// Only a strictly higher score replaces the best, so among equal scores
						// the first second-side identifier checked is kept.
						if(bestInteraction.getScore() < interaction.getScore())
							bestInteraction = interaction;
					}
				}
				System.out.println(bestInteraction);
				System.err.println(bestInteraction);
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a space-separated interaction table, skipping its header, into a map from each
	 * identifier to a set of interactions. Every row is stored twice, once in each partner order,
	 * so each set lists its own key as the first partner. The 7227. prefix is removed from both
	 * identifiers, and the third column is parsed as an integer score. Only I/O exceptions are
	 * caught, so a non-integer score or a short line propagates to the caller.
	 */
	public static void loadStringDB(String file) {
		try {
			System.setOut(new PrintStream(new FileOutputStream("log.txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Map<String, Set<Interaction>> interactions = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line = br.readLine();
			line = br.readLine(); // remove header
			while (line != null) {
				String[] dataArray = line.split(" ");

				String p1 = dataArray[0].replaceAll("7227\\.", "");
				String p2 = dataArray[1].replaceAll("7227\\.", "");
				int score = Integer.parseInt(dataArray[2]);

				if (interactions.containsKey(p1)) {
					interactions.get(p1).add(new Interaction(p1, p2, score));
				} else {
					Set<Interaction> interactors = new HashSet<>();
					interactors.add(new Interaction(p1, p2, score));
					interactions.put(p1, interactors);
				}

				if (interactions.containsKey(p2)) {
					interactions.get(p2).add(new Interaction(p2, p1, score));
				} else {
					Set<Interaction> interactors = new HashSet<>();
					interactors.add(new Interaction(p2, p1, score));
					interactions.put(p2, interactors);
				}

				line = br.readLine();
			}

			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each result of every inter-protein unique site, gathers the FBgn sets behind both
	 * peptides' UniProt accessions and counts how often each pair of FBgn lists occurs. The
	 * lookups go through getFBgns and are cached in mapping, so each accession is fetched once per
	 * call. Pairs and counts are written as first;second;count to an interactions_mapped_to_FBgn
	 * file named with Core.getFileDateString().
	 */
	public static void extractGenenameCombinations(String file) {
		try {
			System.setOut(new PrintStream(
					new FileOutputStream("interactions_mapped_to_FBgn_" + Core.getFileDateString() + ".txt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, Set<String>> mapping = new HashMap<>();

		Database db = new Database();
		ResultHandler.loadSettings(file);
		ArrayList<Result> results = ResultHandler.loadResult(file, db, false);

		ArrayList<ProteinCrossLinkSite> uniqueList = ProteinCrossLinkSite.getUniqueSites(results);

		Map<StringPair, Integer> uniquePPIs = new HashMap<>();
		int i = 0;
		for (ProteinCrossLinkSite xl : uniqueList) {
			if (!xl.isIntraProtein()) {
				for (Result result : xl.getResults()) {

					ArrayList<Protein> p1 = result.getCandidate().getPeptide(true).getDbEntry().getProteinArray();
					ArrayList<Protein> p2 = result.getCandidate().getPeptide(false).getDbEntry().getProteinArray();
					Set<String> ids1 = new HashSet<String>();
					Set<String> ids2 = new HashSet<String>();

					StringBuilder sb = new StringBuilder();

					for (Protein p : p1) {
						String id = p.getUniprotID();
						if (id != null)
							ids1.add(id);
					}
					for (Protein p : p2) {
						String id = p.getUniprotID();
						if (id != null)
							ids2.add(id);
					}

					Set<String> gns = null;
					// Read fbgn's
					Set<String> gns1 = new HashSet<String>();
					for (String id : ids1) {
						gns = mapping.get(id);
						if (gns == null) {
							// getFBgns returns a set even when the download fails, so failed
							// accessions are cached too and not retried.
							gns = getFBgns(id);
							mapping.put(id, gns);
						}
						gns1.addAll(gns);
					}

					Set<String> gns2 = new HashSet<String>();
					for (String id : ids2) {
						gns = mapping.get(id);
						if (gns == null) {
							gns = getFBgns(id);
							mapping.put(id, gns);
						}
						gns2.addAll(gns);
					}

					// FlyBase
					for (String gn : gns1) {
						if (gn != null)
							sb.append(gn + ",");
					}
					sb.append(";");

					for (String gn : gns2) {
						if (gn != null)
							sb.append(gn + ",");
					}

					// Joins both sides as comma lists around a semicolon and trims the separators,
					// so sides {a} and {b, c} give a,;b,c, which becomes a;b,c with b and c in set
					// order. An empty side leaves one part empty or missing, and the length check
					// below drops such rows.
					String output = sb.toString().replaceAll(",;", ";").replaceAll(",$", "");
					System.err.println((i++) + " " + output);
					String[] pairArray = output.split(";");
					if (pairArray.length == 2 && pairArray[0].length() > 0 && pairArray[1].length() > 0) {
						StringPair pair = new StringPair(output.split(";")[0], output.split(";")[1]);
						// Each result adds 1 to its pair's count, so a site backed by three
						// results counts three times.
						if (uniquePPIs.containsKey(pair)) {
							uniquePPIs.put(pair, uniquePPIs.get(pair) + 1);
						} else {
							uniquePPIs.put(pair, 1);
						}
					}
				}
			}
		}

		for (StringPair p : uniquePPIs.keySet()) {
			System.out.println(p.getS1() + ";" + p.getS2() + ";" + uniquePPIs.get(p));
		}
	}

	/**
	 * For each inter-protein unique site, looks up STRING scores between the UniProt accessions of
	 * the first and second peptide of each of its results. It prints the highest score found, or
	 * -1, together with the site to stderr. Partners are downloaded for each first-peptide
	 * accession of each result. Each second-peptide accession is mapped to its STRING id so its
	 * score can be found among those partners.
	 */
	public static void mapToStringDB(String resultFile) {

		Database db = new Database();
		ResultHandler.loadSettings(resultFile);
		ArrayList<Result> results = ResultHandler.loadResult(resultFile, db, false);

		ArrayList<ProteinCrossLinkSite> uniqueList = ProteinCrossLinkSite.getUniqueSites(results);
		for (ProteinCrossLinkSite xl : uniqueList) {
			if (!xl.isIntraProtein()) {
				double max = -1; // No match
				for (Result result : xl.getResults()) {
					ArrayList<Protein> p1 = result.getCandidate().getPeptide(true).getDbEntry().getProteinArray();
					ArrayList<Protein> p2 = result.getCandidate().getPeptide(false).getDbEntry().getProteinArray();
					Set<String> ids1 = new HashSet<String>();
					Set<String> ids2 = new HashSet<String>();

					for (Protein p : p1) {
						String id = p.getUniprotID();
						if (id != null)
							ids1.add(id);
					}
					for (Protein p : p2) {
						String id = p.getUniprotID();
						if (id != null)
							ids2.add(id);
					}

					Map<String, Double> interactions = new HashMap<>();

					for (String uniprotID : ids1) {
						try {
							URL url = new URL(
									"https://string-db.org/api/tsv/interaction_partners?identifiers=" + uniprotID);
							URLConnection con = url.openConnection();
							InputStream is = con.getInputStream();
							BufferedReader br = new BufferedReader(new InputStreamReader(is));

							String line = br.readLine(); // skip header
							while ((line = br.readLine()) != null) {
								String[] dataArray = line.split("\\t");
								double score = 0;
								try {
									score = Double.parseDouble(dataArray[5]);
								} catch (Exception e) {
								}
								// Partners are keyed by the 2nd column without its "7227." prefix,
								// with the score from the 6th column or 0 when it cannot be parsed.
								interactions.put(dataArray[1].replaceAll("7227\\.", ""), score);
							}
						} catch (Exception e) {
							System.err.println("Error downloading " + uniprotID + ".txt from String-db.org");
						}
					}

					Double score = null;
					for (String uniprotID : ids2) {
						String id = "";
						try {
							URL url = new URL(
									"https://string-db.org/api/tsv/get_string_ids?identifiers=" + uniprotID);
							URLConnection con = url.openConnection();
							InputStream is = con.getInputStream();
							BufferedReader br = new BufferedReader(new InputStreamReader(is));

							String line = br.readLine();
							line = br.readLine();
							String[] dataArray = line.split("\\t");
							id = dataArray[1].replaceAll("7227\\.", "");
						} catch (Exception e) {
							System.err.println("Error downloading " + uniprotID + ".txt from String-db.org");
						}
						// Only an id present among the downloaded partners can raise max. max is
						// not reset between the results of one site, so the printed value is the
						// best over all of them.
						score = interactions.get(id);
						if (score != null)
							max = Math.max(max, score);
					}

				}
				System.err.println(max + " - " + xl.toString());
			}
		}
	}

	/**
	 * Downloads the UniProt text entry of the accession and returns the FBpp identifiers from its
	 * consecutive DR EnsemblMetazoa lines, stopping at the first other line after that block. A
	 * download error is reported on both stdout and stderr, and the list gathered so far, possibly
	 * empty, is returned.
	 */
	public static ArrayList<String> getFBpps(String uniprotID) {
		ArrayList<String> fbpps = new ArrayList<String>();

		try {
			URL url = new URL("https://www.uniprot.org/uniprot/" + uniprotID + ".txt");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			boolean fbppReached = false;
			while ((line = br.readLine()) != null) {

				if (line.startsWith("DR   EnsemblMetazoa;")) {
					fbppReached = true;
					try {
						// The greedy .+ makes the regex take the last FBpp number that is followed
						// by a semicolon, so a line ending FBtr01; FBpp02; FBgn03. yields FBpp02.
						// A line without that pattern is added unchanged, because replaceAll
						// returns its input when nothing matches.
						String fbpp = line.replaceAll("DR   EnsemblMetazoa;.+FBpp([0-9]+);.+", "FBpp$1");
						fbpps.add(fbpp);

					} catch (Exception e) {
					}
				} else {
					if (fbppReached)
						break;
				}
			}
		} catch (Exception e) {
			System.out.println("Error downloading " + uniprotID + ".txt from Uniprot");
			System.err.println("Error downloading " + uniprotID + ".txt from Uniprot");
		}

		return fbpps;
	}

	/**
	 * Uses the same download and block scan as getFBpps but collects FBgn numbers into a set, so
	 * an accession that names one gene on several lines yields that gene once.
	 */
	public static Set<String> getFBgns(String uniprotID) {
		Set<String> fbgns = new HashSet<String>();

		try {
			URL url = new URL("https://www.uniprot.org/uniprot/" + uniprotID + ".txt");
			URLConnection con = url.openConnection();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			boolean fbgnReached = false;
			while ((line = br.readLine()) != null) {

				if (line.startsWith("DR   EnsemblMetazoa;")) {
					fbgnReached = true;
					try {
						// Here the number only needs at least one character after it, so a line
						// ending FBpp02; FBgn03. gives FBgn03.
						String fbgn = line.replaceAll("DR   EnsemblMetazoa;.+FBgn([0-9]+).+", "FBgn$1");
						fbgns.add(fbgn);
					} catch (Exception e) {
					}
				} else {
					if (fbgnReached)
						break;
				}
			}
		} catch (Exception e) {
			System.out.println("Error downloading " + uniprotID + ".txt from Uniprot");
			System.err.println("Error downloading " + uniprotID + ".txt from Uniprot");
		}

		return fbgns;
	}

	/**
	 * Reads a fixed tab-separated identifier table, with a numeric id, a value and a value type
	 * per row, into one Mapping per id. Each Mapping is then printed to
	 * Biogrid_accession_mapping.txt in HashMap order.
	 */
	public static void getBioGridMapping() {
		try {
			System.setOut(new PrintStream(new FileOutputStream("Biogrid_accession_mapping.txt")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		String mapFile = "C:\\Users\\jdoe\\OneDrive\\EclipseWorkspace\\MeroX2.0\\BioGrid_identifiersDrosophila.txt";

		Map<Integer, Mapping> bioGridMap = new HashMap<>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFile));
			String line = br.readLine();
			// skip header
			line = br.readLine();

			while (line != null) {
				String[] dataArray = line.split("\t");
				try {
					// A non-numeric id, such as that of a second header line, throws
					// NumberFormatException, and the row is skipped.
					int bioGrid = Integer.parseInt(dataArray[0]);
					if (!bioGridMap.containsKey(bioGrid))
						bioGridMap.put(bioGrid, new Mapping(bioGrid));
					Mapping m = bioGridMap.get(bioGrid);
					// FLYBASE rows set the fbgn, with the last such row winning. SYNONYM and
					// SYSTEMATIC NAME fill the name only while it is empty, and OFFICIAL SYMBOL
					// always overwrites it. So rows SYNONYM x, OFFICIAL SYMBOL y, SYNONYM z leave
					// y. The type is compared in upper case, and other types are ignored.
					switch (dataArray[2].toUpperCase()) {
					case "FLYBASE":
						bioGridMap.get(bioGrid).setFbgn(dataArray[1]);
						break;
					case "SYNONYM":
					case "SYSTEMATIC NAME":
						if (m.getName() == null)
							bioGridMap.get(bioGrid).setName(dataArray[1]);
						break;
					case "OFFICIAL SYMBOL":
						bioGridMap.get(bioGrid).setName(dataArray[1]);
						break;
					}
				} catch (NumberFormatException e) {
				} finally {
					// The finally advances the reader even for a skipped row, so that row is not
					// read again in an endless loop. An exception other than NumberFormatException
					// still reads the next line here and then ends loading through the outer
					// catch.
					line = br.readLine();
				}
			}

			br.close();
		} catch (Exception e) {
		}

		for (Integer id : bioGridMap.keySet()) {
			System.out.println(bioGridMap.get(id));
		}
	}
}
