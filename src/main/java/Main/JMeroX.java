/*
 * Runs a cross-link search over mass-spectrometry data. It digests a FASTA file (or loads a .zdb
 * database) into a sorted peptide database, then reads spectra one at a time. For each spectrum it
 * submits one candidate-generation task per charge and isotope shift to a shared thread pool; the
 * kind of task depends on the analysis mode. Each of those tasks builds peptide pairs or
 * single-peptide candidates, records peptide scores in the shared DecoyContainer and submits
 * DataAnalysis tasks. A DataAnalysis task scores the link positions of one candidate and appends
 * lines to two temporary files. Once the pool drains, performAnalysisThreads reads both files
 * back, derives delta scores, final scores, decoy cutoffs, q-values and ranks, and writes
 * everything through ResultHandler. A constructor must prepare the temp folder and writers before
 * initiateAnalysis runs the pipeline, and terminateAnalysis stops it by setting a flag that the
 * spectrum loop checks.
 */
package Main;

import Central.Candidate;
import Central.Core;
import Central.CoreResult;
import Central.Decoy;
import Central.DecoyContainer;
import Central.InclusionEntry;
import Central.LinkPositions;
import Central.PeptidePosition;
import Central.Result;
import Central.Spectrum;

import FileHandler.FastaHandler;
import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.ResultHandler;

import GUI.JobQueue;
import GUI.MainMeroXWindow;
import GUI.MessageWindow;
import GUI.StartFrame;
import GUI.UniversalFilter;

import Molecules.Aminoacid;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.ProteaseSite;
import Molecules.Protein;
import Molecules.ProteinSite;

import Sorter.SortResultsScan;
import Sorter.SortSites;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Holds the state of one search run: the peptide database, temp files, writers, counters and the
 * executor are all per instance. The inner task classes read and update these fields from worker
 * threads.
 */
public class JMeroX {

	/**
	 * Scores one candidate against one spectrum. It lists every allowed link position, scores each
	 * one, keeps the best, and writes a result line and a core-result line. In inclusion-list runs
	 * it writes only the candidate mass.
	 */
	private class DataAnalysis implements Callable<Double> {

		private final Candidate candidate;
		private final Spectrum spectrum;
		/**
		 * Starts at -100 so that the first position with chance 0 and any ordinary score replaces
		 * it. It holds the best score afterwards and is compared with the score cutoff.
		 */
		private double maxscore = -100;
		private final long start;
		/**
		 * Callers pass 0 for decoy candidates and the running candidateCount for targets, so it
		 * numbers target results in submission order.
		 */
		private int identifier;
		private final SwingWorker<Void, Void> task;
		private final int mode;
		private final int type;

		private DataAnalysis(Candidate candidate, Spectrum spec, SwingWorker<Void, Void> task, long start, int mode, int type, int identifier) {
			super();
			this.candidate = candidate;
			this.spectrum = spec;
			this.task = task;
			this.start = start;
			this.identifier = identifier;
			this.mode = mode;
			this.type = type;
		}

		@Override
		public Double call() {
			// Inclusion-list runs skip all scoring and only emit the candidate's real mass for the
			// list built at the end of performAnalysisThreads.
			if (type != TYPE_INCLUSION_LIST) {
				// A negative pre-score means none has been computed. Search tasks usually set it
				// before submission, so this path mostly runs for decoy candidates created without
				// a pre-score.
				if (candidate.getPreScore() < 0) {
					Core core = new Core(candidate, spectrum);
					core.setIonType();
					double preScore = core.preScore();
					candidate.setPreScore(preScore);
				}
				ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
				Peptide peptide1 = candidate.getPeptide(true);
				Peptide peptide2 = candidate.getPeptide(false);
				String pep1 = peptide1.getSequence();
				String pep2 = peptide2.getSequence();
				CrossLinker linker = candidate.getLinker();
				String xspec1 = linker.getSpecificity1();
				String xspec2 = linker.getSpecificity2();
				// Peptide objects can be shared by several candidates, so a score computed by
				// another task is reused; only a negative value triggers a fresh peptide-level
				// scoring.
				if (candidate.getPeptide(true).getPepScore() < 0) {
					Core pepCore = new Core(candidate.getPeptide(true), spectrum);
					pepCore.setIonType();
					candidate.getPeptide(true).setPepScore(pepCore.getPepScore());
				}
				if (candidate.getPeptide(false).getPepScore() < 0) {
					Core pepCore = new Core(candidate.getPeptide(false), spectrum);
					pepCore.setIonType();
					candidate.getPeptide(false).setPepScore(pepCore.getPepScore());
				}
				Core core = new Core(candidate, spectrum);
				core.setIonType();
				// Each LinkPositions entry names a site as the residue letter followed by its
				// index in the sequence string, for example "K3". The last argument records which
				// crosslinker specificity goes with the first peptide.
				switch (candidate.getCrossLinkType()) {
				// For dead-ends, every non-excluded residue matching either specificity becomes a
				// single-site entry with "x0" as its partner. A residue matching both
				// specificities is added twice, and the loop below drops the repeat.
				case Candidate.DEADEND:
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						if (xspec1.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1)) {
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
						if (xspec2.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1)) {
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
					}
					// Walks backwards so that removing index i leaves the earlier indices
					// untouched. An entry is dropped when an earlier entry has the same first
					// position, so the first occurrence is kept.
					for (int i = linkPositions.size() - 1; i >= 0; i--) {
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++) {
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos1()) {
								linkPositions.remove(i);
							}
						}
					}
					break;
				// For one peptide, this lists every ordered pair of distinct positions in which
				// the first matches specificity 1 and the second matches specificity 2. With two
				// lysines at 2 and 5 and K in both specificities, both "K2/K5" and "K5/K2" appear.
				case Candidate.INTRAPEPTIDE:
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++) {
							if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep1.charAt(linkpos2) + "") && linkpos1 != linkpos2 && !peptide1.isExcluded(linkpos1)
									&& !peptide1.isExcluded(linkpos2)) {
								linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, pep1.charAt(linkpos2) + "" + linkpos2, true));
							}
						}
					}
					// Removes the later entry of each mirrored pair, so "K5/K2" goes and "K2/K5"
					// stays.
					for (int i = linkPositions.size() - 1; i >= 0; i--) {
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++) {
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos2() && linkPosComp.getIntPos2() == linkPos.getIntPos1()) {
								linkPositions.remove(i);
							}
						}
					}
					break;
				// Inter- and intraprotein candidates share the enumeration across two peptides.
				// The flag is true when peptide 1 fits specificity 1 and peptide 2 fits
				// specificity 2, and false for the swapped fit. Because of the else-if, a pair
				// that fits both ways is stored once, as true.
				case Candidate.INTERPROTEIN:
				case Candidate.INTRAPROTEIN:
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++) {
							if (!peptide1.isExcluded(linkpos1) && !peptide2.isExcluded(linkpos2)) {
								if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep2.charAt(linkpos2) + "")) {
									linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, true));
								} else if (xspec2.contains(pep1.charAt(linkpos1) + "") && xspec1.contains(pep2.charAt(linkpos2) + "")) {
									linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, false));
								}
							}
						}
					}
				}
				LinkPositions bestLinkPos = null;
				try {
					core.scoreSitesPairwise(linkPositions);
				} catch (Exception ex) {

				}
				// The entry at index 0 stays the best position unless the loop below replaces it.
				try {
					bestLinkPos = linkPositions.get(0);
				} catch (ArrayIndexOutOfBoundsException e) {

				}
				// Chance takes precedence over score: a higher chance replaces the best outright,
				// and an equal chance replaces it only with a higher score. Example: (chance 0,
				// score 5), (chance 2, score 1), (chance 2, score 3) ends on the third entry with
				// maxscore 3.
				int bestChance = 0;
				CoreResult bestCoreResult = null;
				for (int i = 0; i < linkPositions.size(); i++) {
					LinkPositions linkPos = linkPositions.get(i);
					double score = 1;
					CoreResult cRes = null;
					// With a score depth of 0 no detailed comparison runs. Every position then
					// scores 1 and cRes stays null, so no core-result row is written for this
					// candidate.
					if (Settings.getScoreDepth() > 0) {
						cRes = core.compare(linkPos, Settings.getIncludeInternalFragments());
						// A missing core result makes the score -1 instead of aborting the
						// candidate.
						try {
							score = cRes.getXLinkScore();
						} catch (NullPointerException e) {
							score = -1;
						}
					}
					if (linkPos.getChance() == bestChance) {
						if (score > maxscore) {
							maxscore = score;
							bestLinkPos = linkPos;
							bestChance = linkPos.getChance();
							bestCoreResult = cRes;
						}
					} else if (linkPos.getChance() > bestChance) {
						maxscore = score;
						bestLinkPos = linkPos;
						bestChance = linkPos.getChance();
						bestCoreResult = cRes;
					}
					linkPos.setScore(score);
					linkPositions.set(i, linkPos);
					// Progress and elapsed time are pushed after each position; command-line mode
					// has no progress object and gets no updates.
					long now = System.currentTimeMillis();
					long elapsed = now - start;
					if (mode == MODE_BATCH) {
						((JobQueue.Task) task).setText("", elapsed);
						((JobQueue.Task) task).setThreadProgress();
					} else if (mode == MODE_STANDARD) {
						((StartFrame.ProgressBar.Task) task).setText("", elapsed);
						((StartFrame.ProgressBar.Task) task).setThreadProgress();
					}
				}
				// The Result carries every scored position plus the chosen best one, so the output
				// can list alternatives.
				Result res = new Result(candidate, spectrum, linkPositions, identifier, bestLinkPos);
				// A result line is written only when the best score reaches the configured cutoff.
				// Decoy candidates pass only when saving decoys is enabled.
				if (maxscore >= Settings.getScoreCutOff()) {
					if (Settings.getSaveDecoys() || candidate.getDecoy() == 0) {
						resultPw.println(res.toEntry());
					}
				}
				// The core row is written for every candidate with a core result regardless of the
				// cutoff, because delta scores and decoy statistics are built from these rows.
				// PrintWriter.println locks internally, so lines from parallel workers do not
				// interleave.
				if (bestCoreResult != null) {
					// The core-result file is read back after the pool has drained to compute
					// delta scores and feed the decoy statistics.
					coreResultPw.println(bestCoreResult.getPrintText(res));
				}
			} else {
				// One bare mass per line. The inclusion-list branch of performAnalysisThreads
				// parses each line with Double.parseDouble.
				resultPw.println(candidate.getRealMass() + "");
			}
			// The value carries no information; callers only keep the Future.
			return 0.;
		}

	}

	/**
	 * Open search: each peptide that is 300 to 2000 lighter than the precursor becomes a dead-end
	 * candidate, and the mass gap becomes the dead-end molecule.
	 */
	private class OpenSearch implements Callable<Double> {

		private final Spectrum spec;
		private final SwingWorker<Void, Void> task;
		private final int type;
		private final long start;
		private final UUID id;

		/**
		 * Registering the id in runningTasks lets performAnalysisThreads wait for candidate
		 * generation. The id is removed only when call reaches its end, and the wait loop gives up
		 * after 60 s in any case.
		 */
		private OpenSearch(Spectrum spec, SwingWorker<Void, Void> task, long start, int type) {
			super();
			this.spec = spec;
			this.task = task;
			this.start = start;
			this.type = type;
			this.id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception {
			int numericDecoy = Settings.getNumericDecoy();
			double minPepScore = Settings.getMinimumPepScoreQuadratic();
			// Example: for a precursor of 2500 the database window is 500 to 2200, which leaves
			// modification masses of 300 to 2000.
			double minModMass = 300;
			double maxModMass = 2000;
			int candidates = 0;
			double precursorMass = spec.getRealMass();
			ArrayList<Peptide> peps = db.getPeptidesByMass(precursorMass - maxModMass, precursorMass - minModMass);
			// Each peptide and its decoy are scored against the spectrum, and both scores go into
			// the container as type 3, the peptide-level statistics.
			for (Peptide pep : peps) {
				Core core = new Core(pep, spec);
				core.setIonType();
				pep.setPepScore(core.getPepScore());
				Peptide decoyPep = pep.getDecoyPeptide(numericDecoy);
				core = new Core(decoyPep, spec);
				core.setIonType();
				decoyPep.setPepScore(core.getPepScore());
				decoyContainer.addData(pep.getPepScore(), spec.getUUID(), 3);
				decoyContainer.addDecoy(decoyPep.getPepScore(), spec.getUUID(), 3, numericDecoy);
			}
			// Sorting by descending peptide score lets the submission loop stop at the first
			// peptide that is not above the minimum.
			Collections.sort(peps, new Comparator<Peptide>() {
				@Override
				public int compare(Peptide arg0, Peptide arg1) {
					Double pepScore1 = arg0.getPepScore();
					Double pepScore2 = arg1.getPepScore();
					return Double.compare(pepScore2, pepScore1);
				}
			});
			// Only a spectrum that produced candidates, in a standard run, is registered for
			// export. The null check keeps the first path stored for that spectrum.
			if (peps.size() > 0) {
				UUID id = spec.getUUID();
				if (type == TYPE_STANDARD && exportSpectra.get(id) == null) {
					if (Settings.getSaveSpectraToTemp()) {
						exportSpectra.put(spec.getUUID(), spec.getTempFile());
					} else {
						exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "RISEUP"));
					}
				}
			}
			// Stops at the first peptide not above the minimum score, which the sort makes valid,
			// or after 1000 target candidates.
			for (Peptide pep : peps) {
				if (pep.getPepScore() > minPepScore) {
					double deltaMass = precursorMass - pep.getRealMass();
					// A single placeholder position "X0" carries the peptide score as its initial
					// value.
					LinkPositions defaultLinkPos = new LinkPositions(pep.getPepScore(), "X" + 0, "X" + 0, true);
					ArrayList<LinkPositions> linkPosArray = new ArrayList<LinkPositions>();
					linkPosArray.add(defaultLinkPos);
					System.out.println(pep.getSequence() + " " + pep.getPepScore());
					// The specificities list every residue letter plus the brace characters, so
					// every non-excluded position qualifies as a dead-end site in DataAnalysis.
					CrossLinker xl = new CrossLinker("OpenXL", 0);
					xl.setSpecificity1("ABCDEFGHIKLMNPQRSTVWY{}");
					xl.setSpecificity2("ABCDEFGHIKLMNPQRSTVWY{}");
					// The mass gap between precursor and peptide becomes the dead-end molecule, so
					// the candidate's total mass matches the precursor.
					Candidate tempCandidate = new Candidate(pep, xl, Candidate.DEADEND, new Molecule(deltaMass));
					// Decoy candidates get identifier 0 and the standard type and do not count
					// toward the 1000 limit. Targets take the next candidateCount as their
					// identifier.
					if (tempCandidate.getDecoy() != 0) {
						decoyCount++;
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, TYPE_STANDARD, 0);
						Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
					} else {
						candidateCount++;
						candidates++;
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, candidateCount);
						Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						if (mode == MODE_STANDARD) {
							((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
						}
					}
					if (candidates >= 1000) {
						break;
					}
				} else {
					break;
				}
			}
			runningTasks.remove(id);
			return 0.;
		}

	}

	/**
	 * Proteome-wide search. Peptide masses inferred from the spectrum pick database peptides
	 * within the MS2 tolerance; each of these then looks up partners whose mass completes the
	 * precursor. Dead-end and intrapeptide candidates are added when they are enabled.
	 */
	private class ProteomeWideAnalysis implements Callable<Double> {

		private final Spectrum spec;
		private final CrossLinker xl;
		private final CrossLinker heavyXl;
		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;
		private final UUID id;

		private ProteomeWideAnalysis(Spectrum spec, CrossLinker xl, CrossLinker heavyXl, SwingWorker<Void, Void> task, long start, int type) {
			super();
			this.spec = spec;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;
			this.id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception {
			ArrayList<Molecule> deadEndMolecules = xl.getDeadEndMolecule();
			double preScoreCutOff = Settings.getPreScoreLimit();
			int numericDecoy = Settings.getNumericDecoy();
			// An isotopically coded linker gets a second pass with the heavy variant. Otherwise
			// heavyXl is null, but it is only chosen when isLight is false.
			int iterations = (xl.isIsotopicallyCoded()) ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				int candidates = 0;
				boolean isLight = (it == 0);
				double xlMass = xl.getRealMass(isLight);
				double precursorMass = spec.getRealMass();
				// Converts the MS2 tolerance from ppm to mass units. Example: precursor 3000 at 10
				// ppm gives 0.03.
				double devMs2 = precursorMass * (ms2Precision / 1E6);
				// The whole search runs only with the MS2 unit setting on and with essential
				// modification sites on both linker ends; otherwise this pass submits nothing.
				if (Settings.getMS2Unit() && xl.getEssentialModSite1(isLight).size() > 0 && xl.getEssentialModSite2(isLight).size() > 0) {
					LinkedHashSet<Candidate> spectrumCandidates = new LinkedHashSet<Candidate>();
					ArrayList<Double> pepMasses = spec.findMatchingPeptides(isLight);
					HashSet<Peptide> possiblePeptides = new HashSet<Peptide>();
					// Intrapeptide candidates are single peptides whose mass equals the precursor
					// minus the linker, within devMs2.
					if (Settings.getIntraPeptidal()) {
						double min = precursorMass - xlMass - devMs2;
						double max = precursorMass - xlMass + devMs2;
						ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
						for (Peptide pep : peps) {
							Core core = new Core(pep, spec);
							core.setIonType();
							double score = core.getPepScore();
							pep.setPepScore(score);
							if (score >= minPepScore) {
								Candidate tempCandidate = new Candidate(pep, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
								if (tempCandidate.isValidCandidate()) {
									spectrumCandidates.add(tempCandidate);
								}
							}
						}
					}
					// Each inferred peptide mass opens a window of plus or minus devMs2 around it,
					// shifted by ms2Recalibration.
					for (double pepMass : pepMasses) {
						{
							double min = pepMass - devMs2 + ms2Recalibration;
							double max = pepMass + devMs2 + ms2Recalibration;
							ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
							for (Peptide pep : peps) {
								Core core = new Core(pep, spec);
								core.setIonType();
								double score = core.getPepScore();
								pep.setPepScore(score);
								if (score >= minPepScore) {
									// Fragment ions are computed once here for peptides that pass
									// the score limit and may become peptide A.
									possiblePeptides.add(pep);
									pep.calculateIons();
								}
							}
						}
					}
					if (possiblePeptides.size() > 0) {
						for (Peptide pepA : possiblePeptides) {
							// The expected partner mass is precursor minus linker minus peptide A,
							// plus one proton. Example: 3000 − 150 − 1200 + 1.007 = 1651.007.
							double mB = precursorMass - xlMass - pepA.getRealMass() + Settings.ProtonRealMass();
							{
								double min = mB - devMs2 + ms2Recalibration;
								double max = mB + devMs2 + ms2Recalibration;
								// A dead-end molecule whose mass falls in the same window, less
								// one proton, takes the partner's place and gives a dead-end
								// candidate for peptide A.
								if (Settings.getDeadEnd()) {
									double deadEndMin = min - Settings.ProtonRealMass();
									double deadEndMax = max - Settings.ProtonRealMass();
									for (Molecule deadEndMolecule : deadEndMolecules) {
										if (deadEndMolecule.getRealMass() >= deadEndMin && deadEndMolecule.getRealMass() <= deadEndMax) {
											Candidate tempCandidate = new Candidate(pepA, (isLight) ? xl : heavyXl, Candidate.DEADEND, deadEndMolecule);
											if (tempCandidate.isValidCandidate()) {
												spectrumCandidates.add(tempCandidate);
											}
										}
									}
								}
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pepB : peps) {
									Core core = new Core(pepB, spec);
									core.setIonType();
									double score = core.getPepScore();
									pepB.setPepScore(score);
									if (score >= minPepScore) {
										// Final MS1 check: the relative mass error, corrected by
										// msRecalibration, must stay below the precursor
										// precision. Example: a 0.03 error on 3000 is 10 ppm,
										// which passes only if usedPrecision is above 10 with no
										// recalibration.
										if (Math.abs((precursorMass - (pepA.getRealMass() + pepB.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
											Candidate tempCandidate = new Candidate(pepA, pepB, (isLight) ? xl : heavyXl);
											if (tempCandidate.isValidCandidate()) {
												spectrumCandidates.add(tempCandidate);
											}
										}
									}
								}
							}
						}
					}
					// Only candidates whose pre-score reaches the limit go on to scoring; this
					// step also feeds the peptide-level decoy statistics.
					ArrayList<Candidate> allCandidates = new ArrayList<Candidate>();
					for (Candidate tempCandidate : spectrumCandidates) {
						Core core = new Core(tempCandidate, spec);
						core.setIonType();
						double preScore = core.preScore();
						tempCandidate.setPreScore(preScore);
						if (preScore >= preScoreCutOff) {
							allCandidates.add(tempCandidate);
							// With peptide-level decoys, decoys are derived here from each passing
							// target. Dead-end and intrapeptide targets get one decoy candidate
							// each, and two-peptide targets get three: decoy/target, target/decoy
							// and decoy/decoy. DataAnalysis computes their pre-scores when those
							// are negative.
							if (Settings.getDecoyLevel() == Settings.PEPTIDEDECOY) {
								Peptide p1 = tempCandidate.getPeptide(true);
								Peptide decoyP1 = p1.getDecoyPeptide(numericDecoy);
								core = new Core(decoyP1, spec);
								core.setIonType();
								decoyP1.setPepScore(core.getPepScore());
								decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								decoyContainer.addDecoy(decoyP1.getPepScore(), spec.getUUID(), 3, decoyP1.getDecoy());
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {

								case Candidate.DEADEND:
									Candidate deadEndCandidate = new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.DEADEND, tempCandidate.getDeadEndMolecule());
									allCandidates.add(deadEndCandidate);
									break;
								case Candidate.INTRAPEPTIDE:
									Candidate intraCandidate = new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
									allCandidates.add(intraCandidate);
									break;
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									Peptide p2 = tempCandidate.getPeptide(false);
									Peptide decoyP2 = p2.getDecoyPeptide(numericDecoy);
									core = new Core(decoyP2, spec);
									core.setIonType();
									decoyP2.setPepScore(core.getPepScore());
									decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									decoyContainer.addDecoy(decoyP2.getPepScore(), spec.getUUID(), 3, decoyP2.getDecoy());
									allCandidates.add(new Candidate(decoyP1, p2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(p1, decoyP2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(decoyP1, decoyP2, (isLight) ? xl : heavyXl));
									break;
								}
							} else {
								Peptide p1 = tempCandidate.getPeptide(true);
								if (p1.getDecoy() == 0) {
									decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								} else {
									decoyContainer.addDecoy(p1.getPepScore(), spec.getUUID(), 3, p1.getDecoy());
								}
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									Peptide p2 = tempCandidate.getPeptide(false);
									if (p2.getDecoy() == 0) {
										decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									} else {
										decoyContainer.addDecoy(p2.getPepScore(), spec.getUUID(), 3, p2.getDecoy());
									}
									break;
								}
							}

						}
					}
					// Sorts by the weaker peptide score descending, then by the stronger one.
					// Example: scores (10, 4) and (6, 5) have minimums 4 and 5, so the second
					// candidate comes first.
					Collections.sort(allCandidates, new Comparator<Candidate>() {
						@Override
						public int compare(Candidate o1, Candidate o2) {
							double pA1 = o1.getPeptide(true).getPepScore();
							double pB1 = o1.getPeptide(false).getPepScore();
							double pA2 = o2.getPeptide(true).getPepScore();
							double pB2 = o2.getPeptide(false).getPepScore();
							Double min1 = Math.min(pA1, pB1);
							Double min2 = Math.min(pA2, pB2);
							if (!min1.equals(min2)) {
								return min2.compareTo(min1);
							} else {
								Double max1 = Math.max(pA1, pB1);
								Double max2 = Math.max(pA2, pB2);
								return max2.compareTo(max1);
							}
						}
					});
					if (allCandidates.size() > 0) {
						UUID id = spec.getUUID();
						if (type == TYPE_STANDARD && exportSpectra.get(id) == null) {
							if (Settings.getSaveSpectraToTemp()) {
								exportSpectra.put(spec.getUUID(), spec.getTempFile());
							} else {
								exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "PW"));
							}
						}
					}
					// Because of the sort, the 1000-target limit keeps the candidates whose weaker
					// peptide scores best.
					for (Candidate tempCandidate : allCandidates) {
						if (tempCandidate.getDecoy() != 0) {
							decoyCount++;
							Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, TYPE_STANDARD, 0);
							Future<Double> submit = executor.submit(worker);
							executionList.add(submit);
						} else {
							candidateCount++;
							candidates++;
							Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, candidateCount);
							Future<Double> submit = executor.submit(worker);
							executionList.add(submit);
							if (mode == MODE_STANDARD) {
								((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
							}
						}
						if (candidates >= 1000) {
							break;
						}
					}
				}
			}
			runningTasks.remove(id);
			return 0.;
		}

	}

	/**
	 * Exhaustive search over the sorted peptide mass index. Every peptide i is tested as a
	 * dead-end and as an intrapeptide link, and paired with every j at or above i whose mass
	 * completes the precursor.
	 */
	private class QuadraticModeAnalysis implements Callable<Double> {

		private final Spectrum spec;
		private final CrossLinker xl;
		private final CrossLinker heavyXl;
		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;
		private final UUID id;

		private QuadraticModeAnalysis(Spectrum spec, CrossLinker xl, CrossLinker heavyXl, SwingWorker<Void, Void> task, long start, int type) {
			super();
			this.spec = spec;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;
			this.id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception {
			int numericDecoy = Settings.getNumericDecoy();
			double preScoreCutOff = Settings.getPreScoreLimit();
			double precursorMass = spec.getRealMass();
			// MS1 tolerance in mass units; it sets the early-exit margin of the partner scan.
			double dev = precursorMass * (usedPrecision / 1E6);
			double minMass = db.getMinMass();
			double maxMass = db.getMaxMass();
			int peptideCount = db.getPeptideCount();
			ArrayList<Molecule> deadEndMolecules = xl.getDeadEndMolecule();
			// The candidate set is created outside the pass loop, so on the heavy pass it still
			// contains the light pass's candidates.
			LinkedHashSet<Candidate> spectrumCandidates = new LinkedHashSet<Candidate>();
			int iterations = (xl.isIsotopicallyCoded()) ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				double xlMass = xl.getRealMass(isLight);
				// jP2 is the upper index for the partner scan. After peptide i finds its heaviest
				// matching partner, the next i starts from that index, because a heavier peptide i
				// needs a lighter partner.
				int jP2 = peptideCount - 1;
				for (int i = 0; i < peptideCount; i++) {
					double pepIMass = peptideMasses.get(i);
					if (Settings.getDeadEnd()) {
						for (Molecule deadEndMolecule : deadEndMolecules) {
							// The proton added here is subtracted again in the check, so the test
							// compares the precursor with peptide + molecule + linker.
							double deadEndMass = deadEndMolecule.getRealMass() + Settings.ProtonRealMass();
							if (Math.abs((precursorMass - (pepIMass + deadEndMass + xlMass - Settings.ProtonRealMass())) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
								Peptide pepI = db.getPeptide(i);
								Candidate tempCandidate = new Candidate(pepI, (isLight) ? xl : heavyXl, Candidate.DEADEND, deadEndMolecule);
								if (tempCandidate.isValidCandidate()) {
									spectrumCandidates.add(tempCandidate);
								}
							}
						}
					}
					if (Settings.getIntraPeptidal()) {
						// The intrapeptide check compares the precursor with peptide + linker,
						// with no proton term.
						if (Math.abs((precursorMass - (pepIMass + xlMass)) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
							Peptide pepI = db.getPeptide(i);
							Candidate tempCandidate = new Candidate(pepI, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
							if (tempCandidate.isValidCandidate()) {
								spectrumCandidates.add(tempCandidate);
							}
						}
					}
					// The required partner mass; the scan runs only when this mass lies inside the
					// database's mass range.
					double searchMass = precursorMass - (pepIMass + xlMass - Settings.ProtonRealMass());
					boolean foundJP2 = false;
					if (searchMass < maxMass && searchMass > minMass) {
						// j never goes below i, so each unordered pair is tested once, including a
						// peptide paired with itself. Scanning downward assumes masses ascend with
						// index.
						for (int j = jP2; j >= i; j--) {
							double pepJMass = peptideMasses.get(j);
							if (Math.abs((searchMass - pepJMass) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
								if (!foundJP2) {
									foundJP2 = true;
									jP2 = j;
								}
								Peptide pepI = db.getPeptide(i);
								Peptide pepJ = db.getPeptide(j);
								Candidate tempCandidate = new Candidate(pepI, pepJ, (isLight) ? xl : heavyXl);
								if (tempCandidate.isValidCandidate()) {
									spectrumCandidates.add(tempCandidate);
								}
							}
							// Stops once the partner is lighter than searchMass by more than 1.1
							// tolerances. Example: searchMass 1500 with dev 0.03 stops below
							// 1499.967.
							if (pepJMass < (searchMass - 1.1 * dev)) {
								break;
							}
						}
					}
				}
				ArrayList<Candidate> allCandidates = new ArrayList<Candidate>();
				// Both peptides must reach this limit; dead-end candidates are judged on peptide 1
				// alone.
				int pepScoreCutOff = Settings.getMinimumPepScoreQuadratic();
				for (Candidate tempCandidate : spectrumCandidates) {
					Core core = new Core(tempCandidate, spec);
					core.setIonType();
					double preScore = core.preScore();
					tempCandidate.setPreScore(preScore);
					if (preScore >= preScoreCutOff) {
						Peptide p1 = tempCandidate.getPeptide(true);
						core = new Core(p1, spec);
						core.setIonType();
						p1.setPepScore(core.getPepScore());
						Peptide p2 = tempCandidate.getPeptide(false);
						core = new Core(p2, spec);
						core.setIonType();
						p2.setPepScore(core.getPepScore());
						if (p1.getPepScore() >= pepScoreCutOff && (p2.getPepScore() >= pepScoreCutOff || tempCandidate.getCrossLinkType() == Candidate.DEADEND)) {
							allCandidates.add(tempCandidate);
							if (Settings.getDecoyLevel() == Settings.PEPTIDEDECOY) {
								Peptide decoyP1 = p1.getDecoyPeptide(numericDecoy);
								core = new Core(decoyP1, spec);
								core.setIonType();
								decoyP1.setPepScore(core.getPepScore());
								decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								decoyContainer.addDecoy(decoyP1.getPepScore(), spec.getUUID(), 3, decoyP1.getDecoy());
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {

								case Candidate.DEADEND:
									allCandidates.add(new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.DEADEND, tempCandidate.getDeadEndMolecule()));
									break;
								case Candidate.INTRAPEPTIDE:
									allCandidates.add(new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null));
									break;
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									Peptide decoyP2 = p2.getDecoyPeptide(numericDecoy);
									core = new Core(decoyP2, spec);
									core.setIonType();
									decoyP2.setPepScore(core.getPepScore());
									decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									decoyContainer.addDecoy(decoyP2.getPepScore(), spec.getUUID(), 3, decoyP2.getDecoy());
									allCandidates.add(new Candidate(decoyP1, p2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(p1, decoyP2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(decoyP1, decoyP2, (isLight) ? xl : heavyXl));
									break;
								}
							} else {
								p1 = tempCandidate.getPeptide(true);
								if (p1.getDecoy() == 0) {
									decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								} else {
									decoyContainer.addDecoy(p1.getPepScore(), spec.getUUID(), 3, p1.getDecoy());
								}
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									p2 = tempCandidate.getPeptide(false);
									if (p2.getDecoy() == 0) {
										decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									} else {
										decoyContainer.addDecoy(p2.getPepScore(), spec.getUUID(), 3, p2.getDecoy());
									}
									break;
								}
							}
						}
					}
				}
				if (allCandidates.size() > 0) {
					UUID id = spec.getUUID();
					if (type == TYPE_STANDARD && exportSpectra.get(id) == null) {
						if (Settings.getSaveSpectraToTemp()) {
							exportSpectra.put(spec.getUUID(), spec.getTempFile());
						} else {
							exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "quadratic"));
						}
					}
				}
				// Unlike the other modes, this loop has no limit on targets per pass.
				for (Candidate tempCandidate : allCandidates) {
					if (tempCandidate.getDecoy() != 0) {
						decoyCount++;
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, TYPE_STANDARD, 0);
						Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
					} else {
						candidateCount++;
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, candidateCount);
						Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						if (mode == MODE_STANDARD) {
							((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
						}
					}
				}
			}
			runningTasks.remove(id);
			return 0.;
		}

	}

	/**
	 * RISEUP combines two routes. Candidates from RISE trigger pairs are kept only if both
	 * peptides score at least 2; a proteome-wide style search with the same limit of 2 runs
	 * alongside, and the two sets are merged before pre-scoring.
	 */
	private class RISEUPAnalysis implements Callable<Double> {

		private final Spectrum spec;
		private final CrossLinker xl;
		private final CrossLinker heavyXl;
		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;
		private final UUID id;

		private RISEUPAnalysis(Spectrum spec, CrossLinker xl, CrossLinker heavyXl, SwingWorker<Void, Void> task, long start, int type) {
			super();
			this.spec = spec;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;
			this.id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception {
			int numericDecoy = Settings.getNumericDecoy();
			int iterations = (xl.isIsotopicallyCoded()) ? 1 : 0;
			double preScoreCutOff = Settings.getPreScoreLimit();
			for (int it = 0; it <= iterations; it++) {
				int candidates = 0;
				boolean isLight = (it == 0);
				LinkedHashSet<Candidate> RISECandidates = new LinkedHashSet<Candidate>();
				if (Settings.getMS2Unit() && xl.getEssentialModSite1(isLight).size() > 0 && xl.getEssentialModSite2(isLight).size() > 0) {
					int maxFalse = Settings.getMaxFalse();
					ArrayList<Molecule> deadEndMolecules = xl.getDeadEndMolecule();
					double xlMass = xl.getRealMass(isLight);
					double precursorMass = spec.getRealMass();
					double dev = precursorMass * (usedPrecision / 1E6);
					double devMs2 = precursorMass * (ms2Precision / 1E6);
					// A null result means the spectrum shows no trigger pair, so only the
					// proteome-wide route runs. spectraWithPair counts spectra that had pairs.
					ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(maxFalse, isLight);
					if (pairs != null) {
						HashSet<Peptide> possiblePeptideA = new HashSet<Peptide>();
						HashSet<Peptide> possiblePeptideB = new HashSet<Peptide>();
						spectraWithPair++;
						for (Spectrum.MassPair pair : pairs) {
							double pepMassA = pair.getMassA();
							double pepMassB = pair.getMassB();
							if (Settings.getDeadEnd()) {
								for (Molecule deadEndMolecule : deadEndMolecules) {
									double deadEndMass = deadEndMolecule.getRealMass();
									// This is an exact equality, so a dead-end search runs only
									// when mass A equals the molecule plus one proton exactly.
									if (pepMassA == deadEndMass + Settings.ProtonRealMass()) {
										double min = precursorMass - xlMass - deadEndMass - dev;
										double max = precursorMass - xlMass - deadEndMass + dev;
										ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
										for (Peptide pep : peps) {
											Candidate tempCandidate = new Candidate(pep, (isLight) ? xl : heavyXl, Candidate.DEADEND, deadEndMolecule);
											if (tempCandidate.isValidCandidate()) {
												RISECandidates.add(tempCandidate);
											}
										}
									}
								}
							}
							if (Settings.getIntraPeptidal()) {
								// An exact zero for mass A selects the intrapeptide search.
								if (pepMassA == 0) {
									double min = precursorMass - xlMass - dev;
									double max = precursorMass - xlMass + dev;
									ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
									for (Peptide pep : peps) {
										Candidate tempCandidate = new Candidate(pep, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
										if (tempCandidate.isValidCandidate()) {
											RISECandidates.add(tempCandidate);
										}
									}
								}
							}
							{
								// Masses A and B each open an MS2 tolerance window. Every peptide
								// found there is kept unscored as a possible peptide A or B.
								double min = pepMassA - devMs2 + ms2Recalibration;
								double max = pepMassA + devMs2 + ms2Recalibration;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pep : peps) {
									possiblePeptideA.add(pep);
									pep.calculateIons();
								}
							}
							{
								double min = pepMassB - devMs2 + ms2Recalibration;
								double max = pepMassB + devMs2 + ms2Recalibration;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pep : peps) {
									possiblePeptideB.add(pep);
									pep.calculateIons();
								}
							}
						}
						// Every A/B combination is tested against the precursor with the MS1
						// check.
						for (Peptide pep1 : possiblePeptideA) {
							for (Peptide pep2 : possiblePeptideB) {
								if (Math.abs((precursorMass - (pep1.getRealMass() + pep2.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
									Candidate tempCandidate = new Candidate(pep1, pep2, (isLight) ? xl : heavyXl);
									if (tempCandidate.isValidCandidate()) {
										RISECandidates.add(tempCandidate);
									}
								}
							}
						}
					}
				}
				// Scores both peptides of each RISE candidate and removes the candidate as soon as
				// one scores below 2. A failing score computation leaves the default of 20, so
				// such a peptide passes.
				Iterator<Candidate> iter = RISECandidates.iterator();
				while (iter.hasNext()) {
					Candidate cand = iter.next();
					boolean isNoProspect = false;
					for (int b = 0; b <= 1; b++) {
						Peptide pep = cand.getPeptide(b == 1);
						Core core = new Core(pep, spec);
						core.setIonType();
						double score = 20;
						try {
							score = core.getPepScore();
						} catch (Exception ex) {

						}
						pep.setPepScore(score);
						if (score < 2) {
							isNoProspect = true;
							break;
						}
					}
					if (isNoProspect) {
						iter.remove();
					}
				}
				// Second route: the same peptide-A/peptide-B search as proteome mode, with a fixed
				// score limit of 2 and without dead-end or intrapeptide steps.
				double xlMass = xl.getRealMass(isLight);
				double precursorMass = spec.getRealMass();
				double devMs2 = precursorMass * (ms2Precision / 1E6);
				if (Settings.getMS2Unit() && xl.getEssentialModSite1(isLight).size() > 0 && xl.getEssentialModSite2(isLight).size() > 0) {
					LinkedHashSet<Candidate> spectrumCandidates = new LinkedHashSet<Candidate>();
					ArrayList<Double> pepMasses = spec.findMatchingPeptides(isLight);
					HashSet<Peptide> possiblePeptides = new HashSet<Peptide>();
					for (double pepMass : pepMasses) {
						{
							double min = pepMass - devMs2 + ms2Recalibration;
							double max = pepMass + devMs2 + ms2Recalibration;
							ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
							for (Peptide pep : peps) {
								Core core = new Core(pep, spec);
								core.setIonType();
								double score = core.getPepScore();
								pep.setPepScore(score);
								if (score >= 2) {
									possiblePeptides.add(pep);
									pep.calculateIons();
								}
							}
						}
					}
					if (possiblePeptides.size() > 0) {
						for (Peptide pepA : possiblePeptides) {
							double mB = precursorMass - xlMass - pepA.getRealMass() + Settings.ProtonRealMass();
							{
								double min = mB - devMs2 + ms2Recalibration;
								double max = mB + devMs2 + ms2Recalibration;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pepB : peps) {
									Core core = new Core(pepB, spec);
									core.setIonType();
									double score = core.getPepScore();
									pepB.setPepScore(score);
									if (score >= 2) {
										if (Math.abs((precursorMass - (pepA.getRealMass() + pepB.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
											Candidate tempCandidate = new Candidate(pepA, pepB, (isLight) ? xl : heavyXl);
											if (tempCandidate.isValidCandidate()) {
												spectrumCandidates.add(tempCandidate);
											}
										}
									}
								}
							}
						}
					}
					// Adding the RISE candidates to the set drops any that the set already holds
					// as equal, so a pair found by both routes is processed once.
					spectrumCandidates.addAll(RISECandidates);
					ArrayList<Candidate> allCandidates = new ArrayList<Candidate>();
					for (Candidate tempCandidate : spectrumCandidates) {
						Core core = new Core(tempCandidate, spec);
						core.setIonType();
						double preScore = core.preScore();
						tempCandidate.setPreScore(preScore);
						if (preScore >= preScoreCutOff) {
							allCandidates.add(tempCandidate);
							if (Settings.getDecoyLevel() == Settings.PEPTIDEDECOY) {
								Peptide p1 = tempCandidate.getPeptide(true);
								Peptide decoyP1 = p1.getDecoyPeptide(numericDecoy);
								core = new Core(decoyP1, spec);
								core.setIonType();
								decoyP1.setPepScore(core.getPepScore());
								decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								decoyContainer.addDecoy(decoyP1.getPepScore(), spec.getUUID(), 3, decoyP1.getDecoy());
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {
								case Candidate.DEADEND:
									Candidate deadEndCandidate = new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.DEADEND, tempCandidate.getDeadEndMolecule());
									allCandidates.add(deadEndCandidate);
									break;
								case Candidate.INTRAPEPTIDE:
									Candidate intraCandidate = new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
									allCandidates.add(intraCandidate);
									break;
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									Peptide p2 = tempCandidate.getPeptide(false);
									Peptide decoyP2 = p2.getDecoyPeptide(numericDecoy);
									core = new Core(decoyP2, spec);
									core.setIonType();
									decoyP2.setPepScore(core.getPepScore());
									decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									decoyContainer.addDecoy(decoyP2.getPepScore(), spec.getUUID(), 3, decoyP2.getDecoy());
									allCandidates.add(new Candidate(decoyP1, p2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(p1, decoyP2, (isLight) ? xl : heavyXl));
									allCandidates.add(new Candidate(decoyP1, decoyP2, (isLight) ? xl : heavyXl));
									break;
								}
							} else {
								Peptide p1 = tempCandidate.getPeptide(true);
								if (p1.getDecoy() == 0) {
									decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
								} else {
									decoyContainer.addDecoy(p1.getPepScore(), spec.getUUID(), 3, p1.getDecoy());
								}
								int xlType = tempCandidate.getCrossLinkType();
								switch (xlType) {
								case Candidate.INTERPROTEIN:
								case Candidate.INTRAPROTEIN:
									Peptide p2 = tempCandidate.getPeptide(false);
									if (p2.getDecoy() == 0) {
										decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
									} else {
										decoyContainer.addDecoy(p2.getPepScore(), spec.getUUID(), 3, p2.getDecoy());
									}
									break;
								}
							}

						}
					}
					Collections.sort(allCandidates, new Comparator<Candidate>() {
						@Override
						public int compare(Candidate o1, Candidate o2) {
							double pA1 = o1.getPeptide(true).getPepScore();
							double pB1 = o1.getPeptide(false).getPepScore();
							double pA2 = o2.getPeptide(true).getPepScore();
							double pB2 = o2.getPeptide(false).getPepScore();
							Double min1 = Math.min(pA1, pB1);
							Double min2 = Math.min(pA2, pB2);
							if (!min1.equals(min2)) {
								return min2.compareTo(min1);
							} else {
								Double max1 = Math.max(pA1, pB1);
								Double max2 = Math.max(pA2, pB2);
								return max2.compareTo(max1);
							}
						}
					});
					if (allCandidates.size() > 0) {
						UUID id = spec.getUUID();
						if (type == TYPE_STANDARD && exportSpectra.get(id) == null) {
							if (Settings.getSaveSpectraToTemp()) {
								exportSpectra.put(spec.getUUID(), spec.getTempFile());
							} else {
								exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "RISEUP"));
							}
						}
					}
					for (Candidate tempCandidate : allCandidates) {
						if (tempCandidate.getDecoy() != 0) {
							decoyCount++;
							Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, TYPE_STANDARD, 0);
							Future<Double> submit = executor.submit(worker);
							executionList.add(submit);
						} else {
							candidateCount++;
							candidates++;
							Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, candidateCount);
							Future<Double> submit = executor.submit(worker);
							executionList.add(submit);
							if (mode == MODE_STANDARD) {
								((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
							}
						}
						if (candidates >= 1000) {
							break;
						}
					}
				}
			}
			runningTasks.remove(id);
			return 0.;
		}

	}

	/**
	 * RISE mode builds candidates only from the spectrum's trigger pairs, without a per-peptide
	 * score filter and without a limit on submitted targets.
	 */
	private class RiseModeAnalysis implements Callable<Double> {

		private final Spectrum spec;
		private final CrossLinker xl;
		private final CrossLinker heavyXl;
		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;
		private final UUID id;

		private RiseModeAnalysis(Spectrum spec, CrossLinker xl, CrossLinker heavyXl, SwingWorker<Void, Void> task, long start, int type) {
			super();
			this.spec = spec;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;
			this.id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception {
			int numericDecoy = Settings.getNumericDecoy();
			int iterations = (xl.isIsotopicallyCoded()) ? 1 : 0;
			double preScoreCutOff = Settings.getPreScoreLimit();
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				if (Settings.getMS2Unit() && xl.getEssentialModSite1(isLight).size() > 0 && xl.getEssentialModSite2(isLight).size() > 0) {
					int maxFalse = Settings.getMaxFalse();
					ArrayList<Molecule> deadEndMolecules = xl.getDeadEndMolecule();
					double xlMass = xl.getRealMass(isLight);
					double precursorMass = spec.getRealMass();
					double dev = precursorMass * (usedPrecision / 1E6);
					double devMs2 = precursorMass * (ms2Precision / 1E6);
					ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(maxFalse, isLight);
					// A spectrum without trigger pairs submits nothing in this pass.
					if (pairs != null) {
						LinkedHashSet<Candidate> spectrumCandidates = new LinkedHashSet<Candidate>();
						HashSet<Peptide> possiblePeptideA = new HashSet<Peptide>();
						HashSet<Peptide> possiblePeptideB = new HashSet<Peptide>();
						spectraWithPair++;
						for (Spectrum.MassPair pair : pairs) {
							double pepMassA = pair.getMassA();
							double pepMassB = pair.getMassB();
							if (Settings.getDeadEnd()) {
								for (Molecule deadEndMolecule : deadEndMolecules) {
									double deadEndMass = deadEndMolecule.getRealMass();
									if (pepMassA == deadEndMass + Settings.ProtonRealMass()) {
										double min = precursorMass - xlMass - deadEndMass - dev;
										double max = precursorMass - xlMass - deadEndMass + dev;
										ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
										for (Peptide pep : peps) {
											Candidate tempCandidate = new Candidate(pep, (isLight) ? xl : heavyXl, Candidate.DEADEND, deadEndMolecule);
											if (tempCandidate.isValidCandidate()) {
												spectrumCandidates.add(tempCandidate);
											}
										}
									}
								}
							}
							if (Settings.getIntraPeptidal()) {
								if (pepMassA == 0) {
									double min = precursorMass - xlMass - dev;
									double max = precursorMass - xlMass + dev;
									ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
									for (Peptide pep : peps) {
										Candidate tempCandidate = new Candidate(pep, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);
										if (tempCandidate.isValidCandidate()) {
											spectrumCandidates.add(tempCandidate);
										}
									}
								}
							}
							{
								double min = pepMassA - devMs2 + ms2Recalibration;
								double max = pepMassA + devMs2 + ms2Recalibration;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pep : peps) {
									possiblePeptideA.add(pep);
									pep.calculateIons();
								}
							}
							{
								double min = pepMassB - devMs2 + ms2Recalibration;
								double max = pepMassB + devMs2 + ms2Recalibration;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								for (Peptide pep : peps) {
									possiblePeptideB.add(pep);
									pep.calculateIons();
								}
							}
						}
						for (Peptide pep1 : possiblePeptideA) {
							for (Peptide pep2 : possiblePeptideB) {
								if (Math.abs((precursorMass - (pep1.getRealMass() + pep2.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass - msRecalibration) < (usedPrecision / 1E6)) {
									Candidate tempCandidate = new Candidate(pep1, pep2, (isLight) ? xl : heavyXl);
									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}
								}
							}
						}
						ArrayList<Candidate> allCandidates = new ArrayList<Candidate>();
						for (Candidate tempCandidate : spectrumCandidates) {
							Core core = new Core(tempCandidate, spec);
							core.setIonType();
							double preScore = core.preScore();
							tempCandidate.setPreScore(preScore);
							if (preScore >= preScoreCutOff) {
								allCandidates.add(tempCandidate);
								// Peptides were not scored during candidate building in this mode,
								// so both are scored here before decoys are derived and their
								// scores recorded.
								if (Settings.getDecoyLevel() == Settings.PEPTIDEDECOY) {
									Peptide p1 = tempCandidate.getPeptide(true);
									core = new Core(p1, spec);
									core.setIonType();
									p1.setPepScore(core.getPepScore());
									Peptide p2 = tempCandidate.getPeptide(false);
									core = new Core(p2, spec);
									core.setIonType();
									// If scoring the second peptide throws
									// NegativeArraySizeException, that peptide keeps its earlier
									// score.
									try {
										p2.setPepScore(core.getPepScore());
									} catch (NegativeArraySizeException ex) {

									}
									Peptide decoyP1 = p1.getDecoyPeptide(numericDecoy);
									core = new Core(decoyP1, spec);
									core.setIonType();
									decoyP1.setPepScore(core.getPepScore());
									decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
									decoyContainer.addDecoy(decoyP1.getPepScore(), spec.getUUID(), 3, decoyP1.getDecoy());
									int xlType = tempCandidate.getCrossLinkType();
									switch (xlType) {

									case Candidate.DEADEND:
										allCandidates.add(new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.DEADEND, tempCandidate.getDeadEndMolecule()));
										break;
									case Candidate.INTRAPEPTIDE:
										allCandidates.add(new Candidate(decoyP1, (isLight) ? xl : heavyXl, Candidate.INTRAPEPTIDE, null));
										break;
									case Candidate.INTERPROTEIN:
									case Candidate.INTRAPROTEIN:
										Peptide decoyP2 = p2.getDecoyPeptide(numericDecoy);
										core = new Core(decoyP2, spec);
										core.setIonType();
										decoyP2.setPepScore(core.getPepScore());
										decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
										decoyContainer.addDecoy(decoyP2.getPepScore(), spec.getUUID(), 3, decoyP2.getDecoy());
										allCandidates.add(new Candidate(decoyP1, p2, (isLight) ? xl : heavyXl));
										allCandidates.add(new Candidate(p1, decoyP2, (isLight) ? xl : heavyXl));
										allCandidates.add(new Candidate(decoyP1, decoyP2, (isLight) ? xl : heavyXl));
										break;
									}
								} else {
									Peptide p1 = tempCandidate.getPeptide(true);
									if (p1.getDecoy() == 0) {
										decoyContainer.addData(p1.getPepScore(), spec.getUUID(), 3);
									} else {
										decoyContainer.addDecoy(p1.getPepScore(), spec.getUUID(), 3, p1.getDecoy());
									}
									int xlType = tempCandidate.getCrossLinkType();
									switch (xlType) {
									case Candidate.INTERPROTEIN:
									case Candidate.INTRAPROTEIN:
										Peptide p2 = tempCandidate.getPeptide(false);
										if (p2.getDecoy() == 0) {
											decoyContainer.addData(p2.getPepScore(), spec.getUUID(), 3);
										} else {
											decoyContainer.addDecoy(p2.getPepScore(), spec.getUUID(), 3, p2.getDecoy());
										}
										break;
									}
								}

							}
						}
						if (allCandidates.size() > 0) {
							UUID id = spec.getUUID();
							if (type == TYPE_STANDARD && exportSpectra.get(id) == null) {
								if (Settings.getSaveSpectraToTemp()) {
									exportSpectra.put(spec.getUUID(), spec.getTempFile());
								} else {
									exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "RISE"));
								}
							}
						}
						for (Candidate tempCandidate : allCandidates) {
							if (tempCandidate.getDecoy() != 0) {
								decoyCount++;
								Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, TYPE_STANDARD, 0);
								Future<Double> submit = executor.submit(worker);
								executionList.add(submit);
							} else {
								candidateCount++;
								Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, candidateCount);
								Future<Double> submit = executor.submit(worker);
								executionList.add(submit);
								if (mode == MODE_STANDARD) {
									((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
								}
							}
						}
					}
				}
			}
			runningTasks.remove(id);
			return 0.;
		}

	}

	/**
	 * Result-file path without extension; the constructors and initiateResultFile replace the
	 * default.
	 */
	private String dir = "C:/";
	private Database db;
	/**
	 * Filled only in quadratic mode, after sorting, so index i matches db.getPeptide(i).
	 */
	private ArrayList<Double> peptideMasses;
	/**
	 * Log lines written into the result archive as the report.
	 */
	private ArrayList<String> report = new ArrayList<String>();
	private ArrayList<String> proteinLengths = new ArrayList<String>();
	/**
	 * Maps a spectrum UUID to its temp file. The final stage sets a value to null once the
	 * spectrum has been saved, so each spectrum is written once. It is synchronized because worker
	 * threads add entries.
	 */
	private Map<UUID, Path> exportSpectra = Collections.synchronizedMap(new HashMap<UUID, Path>());
	private Path tempFolder = null;
	private Path resultTemp = null;
	/**
	 * Receives one result line per accepted candidate from many worker threads; it is read back
	 * after the pool drains.
	 */
	private PrintWriter resultPw = null;
	private Path coreResultTemp = null;
	/**
	 * Receives the header and one core row per scored candidate; it is the input for delta scores
	 * and decoy statistics.
	 */
	private PrintWriter coreResultPw = null;
	private ExecutorService executor;
	/**
	 * Collects the Future of every submitted task.
	 */
	private List<Future<Double>> executionList;
	private String path = "C:/";
	/**
	 * Set by terminateAnalysis or by a cancelled result file. The spectrum loop and the final
	 * stage test it.
	 */
	private boolean isTerminated = false;
	/**
	 * Shared by all worker threads. clearDecoy replaces it at the start of each analysis.
	 */
	private DecoyContainer decoyContainer = new DecoyContainer();
	private final int mode;
	/**
	 * Modes select the progress object (JobQueue.Task for batch, StartFrame.ProgressBar.Task for
	 * standard); command-line mode reports to the console only.
	 */
	public static final int MODE_STANDARD = 0;
	public static final int MODE_BATCH = 1;
	public static final int MODE_COMMANDLINE = 2;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCLUSION_LIST = 1;
	/**
	 * Values of Settings.getAnalysisMode that pick the candidate-generation task per spectrum.
	 */
	public static final int QUADRATIC_MODE = 0;
	public static final int RISE_MODE = 1;
	public static final int PROTEOME_MODE = 2;
	public static final int RISEUP_MODE = 3;
	public static final int OPEN_MODE = 4;
	private final File[] massFiles;
	private final String fastaFile;
	private final String settingsFile;
	private String resultFile;
	private MassDataHandler msHandler;
	/**
	 * Peptide score limit used by the proteome-wide search.
	 */
	private int minPepScore;
	/**
	 * MS1 and MS2 precision in ppm. The recalibrations below are stored as fractions, ppm divided
	 * by 1E6.
	 */
	private double usedPrecision;
	private double ms2Precision;
	private double msRecalibration;
	private double ms2Recalibration;
	/**
	 * Target and decoy candidate counts and the number of spectra with trigger pairs, reported at
	 * the end.
	 */
	private int candidateCount;
	private int decoyCount;
	private int spectraWithPair;
	/**
	 * IDs of candidate-generation tasks that have not finished; the final stage polls it before
	 * draining the pool.
	 */
	private List<UUID> runningTasks = Collections.synchronizedList(new ArrayList<UUID>());
	/**
	 * Refreshes the lock file; it is cancelled when initiateAnalysis finishes.
	 */
	private Timer timer;

	/**
	 * constructor for analysis
	 * 
	 * @param mass
	 *            mass files to be analyzed
	 * @param fasta
	 *            the path to the FASTA database file
	 * @param xml
	 *            the settings file
	 * @param mode
	 *            can be MODE_STANDARD or MODE_BATCH
	 */
	public JMeroX(int mode, File[] mass, String fasta, String xml, boolean lists) {
		// A null mass array skips the result file, temp folder and writers. The static
		// digestProteins helper uses that to get a bare instance.
		super();
		this.mode = mode;
		this.massFiles = mass;
		this.fastaFile = fasta;
		this.settingsFile = xml;
		// external files
		if (mass != null) {
			// Passing lists as true skips the result file; the temp folder and the writers are
			// still made (the identified inclusion list needs them). A null mass skips them all.
				path = mass[0].getParent();
				// The result path defaults to the first mass file's path without extension.
				dir = FileHandler.getFileNoExtension(mass[0].getAbsolutePath());
				// A cancelled result-file dialog marks the run as terminated, so initiateAnalysis
				// aborts at once.
				if (!lists && initiateResultFile() == null) {
					this.isTerminated = true;
				}
				String temp;
				try {
					// Temp folders live in a "temp" directory beside the result location. Without
					// a parent directory the path falls back to a relative "temp".
					temp = new File(dir).getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator;
				} catch (NullPointerException n) {
					temp = "temp" + File.separator;
				}
				File tempDir = new File(temp);
				// Cleans up stale temp folders from other runs. A folder without a lock file waits
				// 10 s, one folder at a time. Because lastModified of a missing file is 0, such a
				// folder is deleted afterwards unless its lock appeared meanwhile.
				if (tempDir.exists() && tempDir.isDirectory()) {
					File[] subFolders = tempDir.listFiles();
					for (File f : subFolders) {
						if (f.isDirectory()) {
							File lockFile = new File(f.getAbsoluteFile() + File.separator + ".lock");
							if (!lockFile.exists()) {
								try {
									Thread.sleep(10 * (1000));
								} catch (InterruptedException e) {

								}
							}
							// A lock file untouched for more than 600 s marks its folder as
							// abandoned. Live runs touch their lock every 5 s.
							if (System.currentTimeMillis() - lockFile.lastModified() > 600 * (1000)) {
								// lock file unchanged for more than 10 min
								MainMeroXWindow.delete(f);
							}
						}
					}
				}
				// The folder name joins a date-time string, the result base name and a random
				// UUID, so concurrent runs never share a folder.
				tempFolder = Paths.get(temp + Core.getFileDateTimeString() + new File(dir).getName() + "_" + UUID.randomUUID());
				MainMeroXWindow.tempFolderList.add(tempFolder);
				try {
					if (java.nio.file.Files.notExists(tempFolder)) {
						java.nio.file.Files.createDirectories(tempFolder);
					}
					// The lock is created and refreshed before any temp files exist, so a cleanup
					// running in parallel skips this folder.
					startLockTimer();
					resultTemp = Files.createTempFile(tempFolder, "_", ".result");
					resultPw = new PrintWriter(Files.newBufferedWriter(resultTemp));
					coreResultTemp = Files.createTempFile(tempFolder, "_", ".coreResult");
					coreResultPw = new PrintWriter(Files.newBufferedWriter(coreResultTemp));
					// The header must be the first line; performAnalysisThreads reads it
					// separately and prefixes it with a deltaScore column.
					coreResultPw.println(CoreResult.getHeader());
				} catch (IOException e) {
					MessageWindow.showErrorDialog("Error creating temp files/folders ", e);
				}
		}
		this.executionList = Collections.synchronizedList(new ArrayList<Future<Double>>());
		this.candidateCount = 0;
		this.decoyCount = 0;
		this.spectraWithPair = 0;
	}

	/**
	 * constructor for command line
	 * 
	 * @param massFiles
	 *            mass files to be analyzed
	 * @param fasta
	 *            the path to the FASTA database file
	 * @param settingsFile
	 *            the settings file
	 */
	public JMeroX(int mode, File[] massFiles, String fasta, String settingsFile, String resultFile) {
		// The command-line constructor takes the result file directly and never asks through a
		// dialog.
		super();
		this.mode = mode;
		this.massFiles = massFiles;
		this.fastaFile = fasta;
		this.settingsFile = settingsFile;
		this.resultFile = resultFile;
		// external files
		this.path = new File(resultFile).getParent();
		dir = FileHandler.getFileNoExtension(new File(resultFile).getPath());
		String temp;
		try {
			temp = new File(dir).getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator;
		} catch (NullPointerException n) {
			temp = "temp" + File.separator;
		}
		File tempDir = new File(temp);
		if (tempDir.exists() && tempDir.isDirectory()) {
			File[] subFolders = tempDir.listFiles();
			for (File f : subFolders) {
				if (f.isDirectory()) {
					File lockFile = new File(f.getAbsoluteFile() + File.separator + ".lock");
					System.out.println(lockFile.lastModified());
					// Cleanup here uses a 60 s threshold and no wait. A folder without a lock file
					// has lastModified 0 and is deleted immediately.
					if (System.currentTimeMillis() - lockFile.lastModified() > 60 * (1000)) {
						// lock file unchanged for more than 1 min
						MainMeroXWindow.delete(f);
					}
				}
			}
		}
		tempFolder = Paths.get(temp + Core.getFileDateTimeString() + new File(dir).getName() + "_" + UUID.randomUUID());
		MainMeroXWindow.tempFolderList.add(tempFolder);
		try {
			if (java.nio.file.Files.notExists(tempFolder)) {
				java.nio.file.Files.createDirectories(tempFolder);
			}
			startLockTimer();
			resultTemp = Files.createTempFile(tempFolder, "_", ".result");
			resultPw = new PrintWriter(Files.newBufferedWriter(resultTemp));
			coreResultTemp = Files.createTempFile(tempFolder, "_", ".coreResult");
			coreResultPw = new PrintWriter(Files.newBufferedWriter(coreResultTemp));
			coreResultPw.println(CoreResult.getHeader());
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error creating temp-files/folders ", e);
		}
		this.executionList = Collections.synchronizedList(new ArrayList<Future<Double>>());
		this.candidateCount = 0;
		this.decoyCount = 0;
		this.spectraWithPair = 0;
	}

	/**
	 * prints the list of all candidates for the current setup and creates inclusion list
	 */
	public boolean printAllCandidates(SwingWorker<Void, Void> task, int type) {
		// Asks for a CSV target, builds the peptide database from the FASTA file and settings, and
		// writes every valid target pair. Type 0 writes unique masses with a charge range, and
		// type 1 writes full candidate entries. It returns false only when the dialog is
		// cancelled.
		UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
		JFileChooser fc = new JFileChooser(fastaFile);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
			// Forces a ".csv" ending by checking the last four characters of the chosen path.
			String fName = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length()).toLowerCase();
			if (!fName.equals(".csv")) {
				inclusionListFile += ".csv";
			}
			File f = new File(inclusionListFile);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					MessageWindow.showErrorDialog("Error while printing all candidates ", e);
				}
			}
			db = new Database();
			System.out.println(Core.getDate() + "generating inclusion List");
			Settings.load(settingsFile);
			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, mode, fastaFile, performDecoy);
			System.out.println(db.getPeptideCount() + " generated Peptides.");
			System.out.println(Core.getDate() + "modifications");
			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
			db.modifyPeptides();
			if (Settings.useUniquePeptidesOnly()) {
				System.out.println("removing non-unique peptides");
				db.removeRazorPeptides();
			}
			System.out.println(Core.getDate() + db.getPeptideCount() + " Peptides overall.");
			db.sortPeptides();
			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);
			ArrayList<InclusionEntry> entries = new ArrayList<InclusionEntry>();
			try {
				PrintWriter pw = null;
				Writer fw = new FileWriter(inclusionListFile);
				Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				int progress = 0;
				double size = 100.00 / db.getPeptideCount();
				CrossLinker lightXl = Settings.getCrosslinker();
				CrossLinker heavyXl = Settings.getCrosslinker();
				heavyXl.setLight(false);
				// The linker mass enters the pair sum reduced by two proton masses.
				double xlMassLight = lightXl.getRealMass(true) - 2 * Settings.ProtonRealMass();
				double xlMassHeavy = heavyXl.getRealMass(false) - 2 * Settings.ProtonRealMass();
				if (type == 0) {
					pw.println("M,z range");
				} else if (type == 1) {
					pw.println(Peptide.toListHeader());
				}
				int peptideCount = db.getPeptideCount();
				// j starts at i, so each unordered pair, including a peptide with itself, is
				// written once. Setting isTerminated stops the loop between peptides.
				for (int i = 0; i < peptideCount && !isTerminated; i++) {
					// size is the percentage per peptide. Example: 2000 peptides give 0.05, so
					// peptide 500 reports 25%.
					int prog = (int) (i * size);
					if (prog > progress) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
						progress = prog;
					}
					Peptide pep1 = db.getPeptide(i);
					double pepMass1 = pep1.getRealMass();
					for (int j = i; j < peptideCount; j++) {
						Peptide pep2 = db.getPeptide(j);
						Candidate candidate = new Candidate(pep1, pep2, lightXl);
						if (candidate.isValidCandidate() && candidate.getDecoy() == 0) {
							double mass = pepMass1 + pep2.getRealMass() + xlMassLight;
							if (type == 0) {
								// The charge range runs from 2 up to max(4, mass/1000 + 2),
								// truncated. Example: 3500.1234 gives 5.5, which truncates to 5;
								// 1800 gives 4.
								InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2, (int) (Math.max(4, (mass / 1000.) + 2)));
								boolean found = false;
								// Duplicates are found by a linear scan over the masses already
								// written, so the run time grows with the square of the number of
								// entries.
								for (int a = 0; a < entries.size(); a++) {
									if (entries.get(a).getMass() == entry.getMass()) {
										found = true;
										break;
									}
								}
								if (!found) {
									entries.add(entry);
									pw.println(Core.doubleCutDigits(mass, 4) + ", 2-" + (int) (Math.max(4, (mass / 1000.) + 2)));
								}
							}
							if (type == 1) {
								pw.println(candidate.toListEntry());
							}
						}
					}
					// Heavy-linker pairs are written only for an isotopically coded linker.
					if (Settings.getCrosslinker().isIsotopicallyCoded()) {
						for (int j = i; j < peptideCount; j++) {
							Peptide pep2 = db.getPeptide(j);
							Candidate candidate = new Candidate(pep1, pep2, heavyXl);
							if (candidate.isValidCandidate() && candidate.getDecoy() == 0) {
								double mass = pepMass1 + pep2.getRealMass() + xlMassHeavy;
								if (type == 0) {
									InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2, (int) (Math.max(4, (mass / 1000.) + 2)));
									boolean found = false;
									for (int a = 0; a < entries.size(); a++) {
										if (entries.get(a).getMass() == entry.getMass()) {
											found = true;
											break;
										}
									}
									if (!found) {
										entries.add(entry);
										pw.println(Core.doubleCutDigits(mass, 4) + ", 2-" + (int) (Math.max(4, (mass / 1000.) + 2)));
									}
								}
								if (type == 1) {
									pw.println(candidate.toListEntry());
								}
							}
						}
					}
				}
				if (pw != null) {
					pw.close();
				}
			} catch (IOException e) {
				MessageWindow.showMessageDialog("Error initiating inclusion list File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
			}
			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * prints the list of all peptides for the current setup
	 */
	public boolean printAllPeptides(SwingWorker<Void, Void> task, int type) {
		// Type 2 saves a .zdb protein database; every other type saves a CSV. The file name and
		// its extension are settled by the filter's extension check.
		UniversalFilter filter;
		if (type == 2) {
			filter = new UniversalFilter("Protein-database -files", "zdb");
		} else {
			filter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
		}
		JFileChooser fc = new JFileChooser(fastaFile);
		fc.setFileFilter(filter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String inclusionListFile = filter.testFileExtension(fc.getSelectedFile().getAbsolutePath());
			File f = new File(inclusionListFile);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					MessageWindow.showErrorDialog("Error saving all peptides ", e);
				}
			}
			db = new Database();
			System.out.println(Core.getDate() + "generating peptide List");
			Settings.load(settingsFile);
			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, mode, fastaFile, performDecoy);
			System.out.println(db.getPeptideCount() + " generated peptides.");
			System.out.println(Core.getDate() + "modifications");
			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
			db.modifyPeptides();
			System.out.println(Core.getDate() + db.getPeptideCount() + " peptides overall.");
			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);
			db.sortPeptides();
			db.printAllPeptides(inclusionListFile, type);
			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The lock file is touched every 5 s from time 0, which keeps this folder younger than the age
	 * limits used by the cleanup in the constructors. If the lock file already exists, no refresh
	 * task is scheduled.
	 */
	private void startLockTimer() {
		timer = new Timer("Timer");
		File lockFile = new File(tempFolder + File.separator + ".lock");
		if (!lockFile.exists()) {
			try {
				lockFile.createNewFile();
			} catch (IOException e1) {
			}
			// keeps the lock file fresh so other instances do not delete this temp folder
			TimerTask lockTempFolder = new TimerTask() {

				@Override
				public void run() {
					lockFile.setLastModified(System.currentTimeMillis());
				}
			};
			long delay = 0l;
			long period = 1000 * 5l;
			timer.scheduleAtFixedRate(lockTempFolder, delay, period);
		}
	}

	/**
	 * initiates the analysis
	 * 
	 * @param task
	 *            for GUI to be updated
	 * @param type
	 *            TYPE_STANDARD or TYPE_INCLUSION_LIST
	 */
	public boolean initiateAnalysis(SwingWorker<Void, Void> task, int type) {
		// Returns true when the run ends early (aborted before start, failure during analysis, or
		// performAnalysisThreads returning false); otherwise it returns false.
		if (isTerminated) {
			MessageWindow.showMessageDialog("Analysis aborted by User.", "Analysis aborted!", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		long start = System.currentTimeMillis();
		this.db = new Database();
		peptideMasses = new ArrayList<Double>();
		StringBuilder sb = new StringBuilder(massFiles[0].getName());
		for (int i = 1; i < massFiles.length; i++) {
			sb.append(", " + massFiles[i].getName());
		}
		System.out.println(Core.getDate() + "loading MS-File: " + sb.toString());
		System.out.println(Core.getDate() + "loading Fasta-File: " + fastaFile);
		System.out.println(Core.getDate() + "loading Properties-File: " + settingsFile);
		System.out.println(Core.getDate() + "saving to Result-File: " + resultFile);
		report.add("System information:");
		report.add("\t" + MainMeroXWindow.getSoftwareName() + "-Version: " + StartFrame.getVersion());
		report.add("\tOperating system: " + System.getProperty("os.name"));
		report.add("\tAvailable cores: " + +Runtime.getRuntime().availableProcessors());
		report.add("\tFree memory (bytes): " + Runtime.getRuntime().freeMemory());
		report.add("\tMaximum memory attempted to be used by JVM: " + Runtime.getRuntime().maxMemory());
		report.add("\tTotal memory available to JVM: " + Runtime.getRuntime().totalMemory());
		report.add(Core.getDate() + "loading MS-File: " + sb.toString());
		report.add(Core.getDate() + "loading Fasta-File: " + fastaFile);
		report.add(Core.getDate() + "loading Properties-File: " + settingsFile);
		report.add(Core.getDate() + "saving to Result-File: " + resultFile);
		clearDecoy();
		// A standard run needs a known result file; inclusion-list runs proceed without one.
		if (resultFile != null || type != TYPE_STANDARD) {
			if (type == TYPE_STANDARD) {
				// The result archive stream is opened before digestion, so the FASTA file and
				// protein lengths are written into it first.
				ResultHandler.startZipStream(resultFile);
				ResultHandler.saveFastaFile(fastaFile);
			}
			Settings.load(settingsFile);
			minPepScore = Settings.getMinimumPepScore();
			usedPrecision = Settings.getPrecisionMS();
			ms2Precision = Settings.getPrecisionMS2();
			// Recalibrations are given in ppm and stored as fractions. Example: 2 ppm becomes
			// 0.000002.
			msRecalibration = Settings.getMs1Recalibration() / 1E6;
			ms2Recalibration = Settings.getMs2Recalibration() / 1E6;
			System.out.println(Core.getDate() + "in-silico digestion ");
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("in-silico proteolysis", 0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
			}
			report.add(Core.getDate() + " started in-silico analysis");
			proteinLengths = new ArrayList<String>();
			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, mode, fastaFile, performDecoy);
			if (type == TYPE_STANDARD) {
				ResultHandler.saveProteinLengths(proteinLengths);
			}
			System.out.println(db.getPeptideCount() + " generated peptides in " + (System.currentTimeMillis() - start) + "ms.");
			report.add(Core.getDate() + " " + db.getPeptideCount() + " generated peptides in " + (System.currentTimeMillis() - start) + "ms.");
			// A .zdb database skips the modification step.
			if (!fastaFile.toUpperCase().matches(".+\\.ZDB")) {
				System.out.println(Core.getDate() + "modifications");
				if (mode == MODE_BATCH) {
					((JobQueue.Task) task).setText("modification of peptides", 0);
				} else if (mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
				}
				db.modifyPeptides();
				report.add(Core.getDate() + "modification of peptides. " + db.getPeptideCount() + " peptides overall");
				System.out.println(Core.getDate() + db.getPeptideCount() + " peptides overall.");
			}
			if (Settings.useUniquePeptidesOnly()) {
				System.out.println("removing non-unique peptides");
				db.removeRazorPeptides();
			}
			for (Aminoacid aa : Settings.getUsedAminoAcids()) {
				System.out.println(aa);
			}
			System.out.println(Core.getDate() + "sorting peptides");
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("sorting peptides", 0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("sorting peptides", 0);
			}
			// Sorting must come before the quadratic index is built and before any search task
			// starts, because the searches read peptides by index.
			db.sortPeptides();
			// Only quadratic mode reads peptideMasses; the other modes query the database by mass
			// range.
			if (Settings.getAnalysisMode() == QUADRATIC_MODE) {
				if (mode == MODE_BATCH) {
					((JobQueue.Task) task).setText("indexing peptides", 0);
				} else if (mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setText("indexing peptides", 0);
				}
				System.out.println(Core.getDate() + "indexing peptides");
				for (int i = 0; i < db.getPeptideCount(); i++) {
					peptideMasses.add(db.getPeptide(i).getRealMass());
				}
			}
			report.add(Core.getDate() + "peptides sorted.");
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("Starting analysis", 0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("Starting analysis", 0);
			}
			System.out.println(Core.getDate() + "____________________________________________");
			System.out.println(Core.getDate() + "********************************************");
			System.out.println(Core.getDate() + "*************  Start Analysis  *************");
			System.out.println(Core.getDate() + "********************************************");
			System.out.println(Core.getDate() + "____________________________________________");
			try {
				if (!performAnalysisThreads(massFiles, task, type, start)) {
					timer.cancel();
					MainMeroXWindow.delete(tempFolder);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				MessageWindow.showErrorDialog("Error during analysis (performAnalysisThread)\n " + e.getLocalizedMessage(), e);
				ResultHandler.closeZipStream();
				timer.cancel();
				MainMeroXWindow.delete(tempFolder);
				return true;
			}
		} else {
			report.add("Aborted: Result file location unknown");
			MessageWindow.showMessageDialog("Analysis aborted!", "Don\ufffdt know where to save the result!", JOptionPane.ERROR_MESSAGE);
		}
		System.out.println("Analysis finishing");
		timer.cancel();
		MainMeroXWindow.delete(tempFolder);
		return false;
	}

	/**
	 * Reads spectra and submits one task per charge and isotope shift, waits for the pool to
	 * drain, then runs the final stage. It returns true when a standard run finishes or an
	 * inclusion list is saved, and false when terminated or when the list dialog is cancelled.
	 */
	private boolean performAnalysisThreads(File[] mass, SwingWorker<Void, Void> task, int type, long start) {
		final int processors = Runtime.getRuntime().availableProcessors();
		if (Settings.getRunInBackground()) {
			// Background mode uses one worker and a queue of one; with CallerRunsPolicy, a full
			// queue makes the reading thread run the task itself, so reading slows to match the
			// work.
			executor = new ThreadPoolExecutor(1, 1, (long) 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true), new ThreadPoolExecutor.CallerRunsPolicy());
		} else {
			// One core is left to the reading thread. Example: 8 cores give 7 worker threads and a
			// fair queue of 24; a single core still gets 1 thread. A full queue makes the caller
			// run the task itself, as above.
			executor = new ThreadPoolExecutor(Math.max(1, processors - 1), Math.max(1, processors - 1), (long) 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(processors * 3, true),
					new ThreadPoolExecutor.CallerRunsPolicy());
		}
		long time = System.currentTimeMillis();
		System.out.println(Core.getDate() + "Open MS-Data file: ");
		int fileType = MassDataHandler.getFileType(mass[0].getName());
		int specMax = 0;
		// Spectra are extracted to temp files first when saving to temp is on, or for file types 4
		// and 2; otherwise the spectra are only counted for the progress total.
		if (Settings.getSaveSpectraToTemp() || fileType == 4 || fileType == 2) {
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("Retrieving All MS-spectra", 0);
				((JobQueue.Task) task).setProgressOverride(0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("Retrieving All MS-spectra", 0);
				((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
			}
			msHandler = new MassDataHandler(task, mode, tempFolder, mass);
			specMax = msHandler.getMinimalSpectra().size();
			System.out.println(Core.getDate() + "Done extracting all Spectra in " + ((System.currentTimeMillis() - time) / 1000) + " s");
		} else {
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("Counting All MS-spectra", 0);
				((JobQueue.Task) task).setProgressOverride(0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("Counting All MS-spectra", 0);
				((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
			}
			msHandler = new MassDataHandler(mass);
			specMax = MassDataHandler.countSpectra(mass) + 1;
		}
		if (mode == MODE_BATCH) {
			((JobQueue.Task) task).setProgressOverride(0);
			((JobQueue.Task) task).setSpecNumber(specMax);
		} else if (mode == MODE_STANDARD) {
			((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
			((StartFrame.ProgressBar.Task) task).setSpecNumber(specMax);
		}
		int analysisMode = Settings.getAnalysisMode();
		int specCount = 0;
		// The light and heavy linker objects are shared by every task submitted below.
		CrossLinker xl = Settings.getCrosslinker();
		CrossLinker heavyXl = null;
		if (xl.isIsotopicallyCoded()) {
			xl.setLight(true);
			heavyXl = new CrossLinker(xl);
			heavyXl.setLight(false);
		}
		int peptideCount = db.getPeptideCount();
		report.add(Core.getDate() + "determined " + peptideCount + " possible peptides");
		report.add(Core.getDate() + "Opened result file");
		int nValue = Settings.getIsotopicDev();
		// nValue sets how many isotopic shifts are tried. It is 0 (unshifted only) for file types
		// 4 and 2 or when precursor correction is off.
		if (msHandler.getFileType() == 4 || msHandler.getFileType() == 2 || !Settings.getCorrectPrecursorMasses()) {
			nValue = 0; // no isotopic shifts for these file types or when disabled in Settings
		}
		while (!isTerminated) {
			Spectrum spec = msHandler.getNextSpectrum();
			specCount++;
			if (spec == null) {
				break;
			}
			// Spectra with 25 or fewer data points are skipped. A spectrum is searched when its
			// mass lies within the configured range or its charge is unknown (0).
			if (spec.getDataCount() > 25) {
				System.out.println(Core.getDate() + (100 * specCount / specMax) + "% - Spec: " + spec.toString());
				if (((spec.getRealMass() < Settings.getMaxMass() && spec.getRealMass() > Settings.getMinMass()) || spec.getCharge() == 0)) {
					long elapsed = System.currentTimeMillis() - start;
					if (mode == MODE_BATCH) {
						((JobQueue.Task) task).setSpectraCount(specCount);
						((JobQueue.Task) task).setThreadProgress();
						((JobQueue.Task) task)
								.setText("" + specCount + " of " + specMax + " spectra compared to\n" + Long.toString(peptideCount) + " theoretical peptides in combination.\n" + candidateCount + " possible cross-links identified.", elapsed);
					} else if (mode == MODE_STANDARD) {
						((StartFrame.ProgressBar.Task) task).setSpectraCount(specCount);
						((StartFrame.ProgressBar.Task) task).setThreadProgress();
						((StartFrame.ProgressBar.Task) task)
								.setText("" + specCount + " of " + specMax + " spectra compared to\n" + Long.toString(peptideCount) + " theoretical peptides in combination.\n" + candidateCount + " possible cross-links identified.", elapsed);
					}
					int[] chargesToTest;
					// An unknown charge, or the setting to ignore charges, makes the task try the
					// whole configured charge list; otherwise only the spectrum's own charge is
					// tried.
					if (Settings.isIgnoreChargeState() || spec.getCharge() == 0) {
						chargesToTest = Settings.getChargesToTest();
					} else {
						chargesToTest = new int[] { spec.getCharge() };
					}
					// Each charge and shift builds a new Spectrum and one task. Example: charges
					// {2, 3} with nValue 1 give four tasks per spectrum.
					for (final int z : chargesToTest) {
						for (int n = 0; n <= nValue; n++) {
							switch (analysisMode) {
							case QUADRATIC_MODE:
								final Spectrum shiftedSpec = new Spectrum(spec, z, n, tempFolder);
								Callable<Double> worker = new QuadraticModeAnalysis(shiftedSpec, xl, heavyXl, task, start, type);
								Future<Double> submit = executor.submit(worker);
								executionList.add(submit);
								break;
							case RISE_MODE:
								Spectrum shiftedSpecRise = new Spectrum(spec, z, n, tempFolder);
								Callable<Double> worker2 = new RiseModeAnalysis(shiftedSpecRise, xl, heavyXl, task, start, type);
								Future<Double> submit2 = executor.submit(worker2);
								executionList.add(submit2);
								break;
							case PROTEOME_MODE:
								Spectrum shiftedSpecPMode = new Spectrum(spec, z, n, tempFolder);
								Callable<Double> worker3 = new ProteomeWideAnalysis(shiftedSpecPMode, xl, heavyXl, task, start, type);
								Future<Double> submit3 = executor.submit(worker3);
								executionList.add(submit3);
								break;
							case RISEUP_MODE:
								Spectrum shiftedSpecRiseUp = new Spectrum(spec, z, n, tempFolder);
								Callable<Double> worker4 = new RISEUPAnalysis(shiftedSpecRiseUp, xl, heavyXl, task, start, type);
								Future<Double> submit4 = executor.submit(worker4);
								executionList.add(submit4);
								break;
							case OPEN_MODE:
								Spectrum shiftedSpecOpen = new Spectrum(spec, z, n, tempFolder);
								Callable<Double> worker5 = new OpenSearch(shiftedSpecOpen, task, start, type);
								Future<Double> submit5 = executor.submit(worker5);
								executionList.add(submit5);
								break;
							}
						}
					}
				}
			}
		}
		// Waits up to 60 s for candidate-generation tasks to clear runningTasks, then up to
		// another 60 s for active and queued work to reach zero, before shutting the pool down.
		if (!isTerminated) {
			System.out.println("Finishing last Threads");
			long finishTime = System.currentTimeMillis();
			while (runningTasks.size() > 0) {
				System.out.println(runningTasks.size() + " tasks are still running!");
				try {
					Thread.sleep(1000l);
				} catch(Exception e) {
					
				}
				if (System.currentTimeMillis() - finishTime > 60000) {
					break;
				}
			}
			int running = ((ThreadPoolExecutor) executor).getActiveCount() + ((ThreadPoolExecutor) executor).getQueue().size();
			long timeout = System.currentTimeMillis();
			while (running > 0) {
				running = (((ThreadPoolExecutor) executor).getActiveCount() + ((ThreadPoolExecutor) executor).getQueue().size());
				if (System.currentTimeMillis() - timeout > 60000) {
					break;
				}
			}
		}
		// awaitTermination, up to 60 minutes, lets queued DataAnalysis tasks finish before the
		// writers are closed and read back.
		executor.shutdown();
		long terminationTime = System.currentTimeMillis();
		try {
			System.out.println(executor.awaitTermination(60, TimeUnit.MINUTES) ? "all tasks done" : "Timeout occurred");
		} catch (InterruptedException e1) {
			MessageWindow.showErrorDialog("Error while finishing last tasks ", e1);
		}
		System.out.println("Time required for termination: " + Core.doubleToString(System.currentTimeMillis() - terminationTime, 1) + "s");
		System.out.println(Core.getDate() + "____________________________________________");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "*************  Analysis Done  **************");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "____________________________________________");
		if (Settings.getRiseMode()) {
			System.out.println(Core.getDate() + spectraWithPair + " spectra with pair");
		}
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Core.getDate() + "Finished analysis in " + JMeroX.longToTime(elapsed));
		report.add(Core.getDate() + "Finished analysis in " + JMeroX.longToTime(elapsed));
		report.add(candidateCount + " candidates identified in " + specCount + " spectra.");
		report.add(decoyCount + " decoy-hits matched in " + specCount + " spectra.");
		if (Settings.getRiseMode()) {
			report.add("Spectra identified in RISE mode: " + spectraWithPair + "/" + specCount);
		}
		msHandler.closeFile();
		if (type == TYPE_STANDARD) {
			// A terminated standard run still writes an archive: decoy statistics from the data
			// gathered so far, every registered spectrum, the report, the settings and the raw
			// result file. It skips delta scores and the FDR.
			if (isTerminated) {
				try {
					resultPw.close();
					coreResultPw.close();
				} catch (Exception e1) {
					MessageWindow.showErrorDialog("Error closing result file streams ", e1);
				}
				Decoy decoyAnalysisIntra = decoyContainer.getDecoyAnalysis(4, Settings.getNumericDecoy());
				Decoy decoyAnalysisInter = decoyContainer.getDecoyAnalysis(2, Settings.getNumericDecoy());
				Decoy type0DecoyAnalysis = decoyContainer.getDecoyAnalysis(0, Settings.getNumericDecoy());
				Decoy type1DecoyAnalysis = decoyContainer.getDecoyAnalysis(1, Settings.getNumericDecoy());
				Decoy pepDecoyAnalysis = decoyContainer.getDecoyAnalysis(3, Settings.getNumericDecoy());
				for (UUID id : exportSpectra.keySet()) {
					ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
				}
				ResultHandler.saveReport(report);
				ResultHandler.saveDecoy(decoyAnalysisIntra, type0DecoyAnalysis, type1DecoyAnalysis, pepDecoyAnalysis, decoyAnalysisInter);
				ResultHandler.saveSettings();
				ResultHandler.saveResults(resultTemp);
				ResultHandler.closeZipStream();
				return false;
			}
			try {
				resultPw.close();
				coreResultPw.close();
			} catch (Exception e1) {
				MessageWindow.showErrorDialog("Error closing result file streams ", e1);
			}
			System.out.println("generating Decoy Containers");
			// Maps each result UUID to its score component from the core-result rows; results
			// without a row later use 1.
			Map<UUID, Double> finalScoreComponents = new HashMap<>();
			System.out.println("preparing CoreResult-file");
			ArrayList<String> coreResultList = new ArrayList<String>();
			final String sep = CoreResult.getSeparator();
			try {
				BufferedReader br = Files.newBufferedReader(coreResultTemp);
				// Every row receives a leading delta-score column, so the header gets a matching
				// one.
				String header = "deltaScore" + sep + br.readLine();
				String entry = br.readLine();
				while (entry != null) {
					coreResultList.add(entry);
					entry = br.readLine();
				}
				if (coreResultList.size() > 0) {
					// Groups rows by spectrum ID and orders each group by column 12 descending; a
					// score that cannot be parsed compares as equal.
					Collections.sort(coreResultList, new Comparator<String>() {
						public int compare(String arg0, String arg1) {
							String[] array1 = arg0.split(sep);
							String[] array2 = arg1.split(sep);
							String spec1 = array1[0];
							String spec2 = array2[0];
							if (spec1.equals(spec2)) {
								try {
									Double score1 = Double.valueOf(array1[12]);
									Double score2 = Double.valueOf(array2[12]);
									return score2.compareTo(score1);
								} catch (Exception e) {
									return 0;
								}

							} else {
								return spec1.compareTo(spec2);
							}
						}
					});
					// Every row in a spectrum group is measured against the group's top score: the
					// top row gets (top − second) / top, and each later row gets −(top − own) /
					// top. Example: 50, 40, 10 gives 0.2, −0.2, −0.8. A lone row gets 1, and 0/0
					// gives −1.
					int lastRow = 0;
					int count = 1;
					String result = coreResultList.get(lastRow);
					String[] dataArray = result.split(sep);
					String specID = dataArray[0];
					double score = Double.valueOf(dataArray[12]);
					for (int i = 1; i < coreResultList.size(); i++) {
						String nextResult = coreResultList.get(i);
						String[] nextDataArray = nextResult.split(sep);
						String nextSpecID = nextDataArray[0];
						double nextScore = Double.valueOf(nextDataArray[12]);
						double deltaScore = (score - nextScore) / score;
						if (Double.isNaN(deltaScore)) {
							deltaScore = -1;
						}
						if (nextSpecID.equals(specID)) {
							if (count == 1) {
								result = deltaScore + sep + result;
								coreResultList.set(lastRow, result);
								nextResult = (-deltaScore) + sep + nextResult;
								coreResultList.set(lastRow + count, nextResult);
								count++;
							} else {
								nextResult = (-deltaScore) + sep + nextResult;
								coreResultList.set(lastRow + count, nextResult);
								count++;
							}
						} else {
							if (count == 1) {
								deltaScore = 1;
								result = "1" + sep + result;
								coreResultList.set(lastRow, result);
							}
							// The last row of the list, if it starts its own group, gets 1 here,
							// because no later row follows to close the group.
							if (i == coreResultList.size() - 1) {
								deltaScore = 1;
								nextResult = "1" + sep + nextResult;
								coreResultList.set(lastRow + count, nextResult);
							}
							result = nextResult;
							specID = nextSpecID;
							score = nextScore;
							lastRow = i;
							count = 1;
						}
					}
					System.out.println("Saving CoreResult to Result file");
					ResultHandler.saveStringListAs(header, coreResultList, "coreResult.csv");
				}
				// The loop below needs column 0 to be a delta score, so a lone row is prefixed
				// with 1 here.
				if (coreResultList.size() == 1) {
					coreResultList.set(0, "1" + sep + coreResultList.get(0));
				}
				br.close();
			} catch (Exception e) {
				MessageWindow.showErrorDialog("Error saving coreResults to result file ", e);
			}
			for (String entry : coreResultList) {
				String[] dataArray = entry.split(sep);
				double deltaScore = Double.valueOf(dataArray[0]);
				double xLinkScore = Double.valueOf(dataArray[13]);
				double preScore = Double.valueOf(dataArray[14]);
				// A logistic curve in the delta score, rising from 0.1 toward 1, is multiplied by
				// preScore/(0.1 + preScore). Example: delta 1 with pre-score 0.9 gives about 0.99
				// × 0.9 = 0.891; delta 0 with the same pre-score gives about 0.25 × 0.9 = 0.225.
				// Column indices are shifted by one by the prefix.
				double finalScoreComponent = (0.1 + (0.90 / (1 + (Math.exp(-6.098 * deltaScore + 1.609))))) * (preScore / (0.1 + preScore));
				int decoy1 = Integer.valueOf(dataArray[5]);
				int decoy2 = Integer.valueOf(dataArray[9]);
				int crossLinkType = Integer.valueOf(dataArray[2]);
				UUID id = UUID.fromString(dataArray[20]);
				UUID resultId = UUID.fromString(dataArray[21]);
				// A row counts as a target when both decoy flags are 0, as a decoy when both share
				// the same nonzero value, and as mixed otherwise, filed under the larger flag.
				if (decoy1 == 0 && decoy2 == 0) {
					decoyContainer.addData(finalScoreComponent * xLinkScore, id, crossLinkType);
				} else if (decoy1 == 0 || decoy1 != decoy2) {
					decoyContainer.addMixedDecoy(finalScoreComponent * xLinkScore, id, crossLinkType, Math.max(decoy1, decoy2));
				} else {
					decoyContainer.addDecoy(finalScoreComponent * xLinkScore, id, crossLinkType, decoy1);
				}
				finalScoreComponents.put(resultId, finalScoreComponent);
			}
			double fdrCutOff = Settings.getFdrCutOff();
			Decoy type0DecoyAnalysis = decoyContainer.getDecoyAnalysis(0, Settings.getNumericDecoy());
			Decoy type1DecoyAnalysis = decoyContainer.getDecoyAnalysis(1, Settings.getNumericDecoy());
			Decoy pepDecoyAnalysis = decoyContainer.getDecoyAnalysis(3, Settings.getNumericDecoy());
			Decoy decoyAnalysisIntra = decoyContainer.getDecoyAnalysis(4, Settings.getNumericDecoy());
			Decoy decoyAnalysisInter = decoyContainer.getDecoyAnalysis(2, Settings.getNumericDecoy());
			boolean applyFdr = Settings.getApplyFdr();
			System.out.println("Determining Score Cutoffs");
			// Each cutoff is the larger of the fixed cutoff and the decoy-derived score at the
			// FDR, truncated to an integer. An FDR of 1 or more disables them by setting −1.
			int scoreCutOffInter = (int) Math.max(Settings.getScoreCutOff(), decoyAnalysisInter.getScore(fdrCutOff));
			int scoreCutOffIntra = (int) Math.max(Settings.getScoreCutOff(), decoyAnalysisIntra.getScore(fdrCutOff));
			int scoreType0CutOff = (int) Math.max(Settings.getScoreCutOff(), type0DecoyAnalysis.getScore(fdrCutOff));
			int scoreType1CutOff = (int) Math.max(Settings.getScoreCutOff(), type1DecoyAnalysis.getScore(fdrCutOff));
			if (fdrCutOff >= 1) {
				scoreCutOffInter = -1;
				scoreCutOffIntra = -1;
				scoreType0CutOff = -1;
				scoreType1CutOff = -1;
			}
			System.out.println("calculating local FDRs");
			// A fresh Database, separate from the field, is passed to parseResult for rebuilding
			// results.
			Database db = new Database();
			ArrayList<Result> saveList = new ArrayList<Result>();
			try {
				BufferedReader br = Files.newBufferedReader(resultTemp);
				String entry = br.readLine();
				while (entry != null) {
					Result result = Result.parseResult(entry, db);
					// Results without a core row keep a component of 1, so their final score rests
					// on the parsed result alone.
					double scoreComponent = finalScoreComponents.getOrDefault(result.getResultId(), 1.);
					result.caclulateFinalScores(scoreComponent);
					double finalScore = result.getFinalScore();
					double qValue = -1;
					switch (result.getCandidate().getCrossLinkType()) {
					case Candidate.DEADEND:
						qValue = type0DecoyAnalysis.getQValue(finalScore);
						result.setQValue(qValue);
						// With FDR filtering on, a result must score strictly above its type's
						// cutoff. Its spectrum is saved the first time and then marked null, so
						// later results for the same spectrum do not save it again.
						if (!applyFdr || finalScore > scoreType0CutOff) {
							saveList.add(result);
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) {
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);
						}
						break;
					case Candidate.INTRAPEPTIDE:
						qValue = type1DecoyAnalysis.getQValue(finalScore);
						result.setQValue(qValue);
						if (!applyFdr || finalScore > scoreType1CutOff) {
							saveList.add(result);
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) {
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);
						}
						break;
					case Candidate.INTERPROTEIN:
						qValue = decoyAnalysisInter.getQValue(finalScore);
						result.setQValue(qValue);
						if (!applyFdr || finalScore > scoreCutOffInter) {
							saveList.add(result);
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) {
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);
						}
						break;
					case Candidate.INTRAPROTEIN:
						qValue = decoyAnalysisIntra.getQValue(finalScore);
						result.setQValue(qValue);
						if (!applyFdr || finalScore > scoreCutOffIntra) {
							saveList.add(result);
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) {
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);
						}
						break;
					}
					entry = br.readLine();
				}
				br.close();
			} catch (Exception e1) {
				MessageWindow.showErrorDialog("Error while saving results to File", e1);
			}
			System.out.println("Ranking candidates");
			// After sorting by scan, results are either reduced to one per scan or ranked within
			// each scan. An empty list throws at the first get, and the catch leaves it unchanged.
			Collections.sort(saveList, new SortResultsScan());
			try {
				if (Settings.getOnlySaveBestResults()) {
					Result lastResult = saveList.get(saveList.size() - 1);
					// Walks backwards and removes the later of two neighbours with the same scan,
					// so the first result in sort order survives for each scan.
					for (int i = saveList.size() - 2; i >= 0; i--) {
						String lastSpectrum = lastResult.getSpectrum().getScan();
						Result thisResult = saveList.get(i);
						if (thisResult.getSpectrum().getScan().equals(lastSpectrum)) {
							saveList.remove(i + 1);
						}
						lastResult = thisResult;
					}
					if (Settings.getExcludeConsecutivePeptides()) {
						for (int i = saveList.size() - 1; i >= 0; i--) {
							Candidate candidate = saveList.get(i).getCandidate();
							if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) {
								saveList.remove(i);
							}
						}
					}
				} else {
					// Ranks count up from 1 within each run of equal scans, once consecutive-peptide
					// rows are removed.
					if (Settings.getExcludeConsecutivePeptides()) {
						for (int i = saveList.size() - 1; i >= 0; i--) {
							Candidate candidate = saveList.get(i).getCandidate();
							if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) {
								saveList.remove(i);
							}
						}
					}
					// Example: scans A, A, A, B get ranks 1, 2, 3 for the A rows. A scan with a
					// single row gets no setRank call.
					Result lastResult = saveList.get(0);
					int rank = 1;
					String lastSpectrum = lastResult.getSpectrum().getScan();
					for (int i = 1; i < saveList.size(); i++) {
						Result thisResult = saveList.get(i);
						if (thisResult.getSpectrum().getScan().equals(lastSpectrum)) {
							lastResult.setRank(rank++);
							saveList.set(i - 1, lastResult);
							thisResult.setRank(rank);
							saveList.set(i, thisResult);
						} else {
							rank = 1;
						}
						lastResult = thisResult;
						lastSpectrum = lastResult.getSpectrum().getScan();
					}
				}
			} catch (Exception e) {

			}
			ArrayList<String> saveStringList = new ArrayList<String>();
			for (Result res : saveList) {
				saveStringList.add(res.toEntry());
			}
			System.out.println("Saving Report to Result file");
			if (type == TYPE_STANDARD) {
				ResultHandler.saveReport(report);

			}
			// Clearing the report keeps lines from this run out of any later run on the same
			// instance.
			report.clear();
			System.out.println("Saving Settings to Result file");
			ResultHandler.saveSettings();
			System.out.println("Saving Cross-links to Result file");
			ResultHandler.saveResults(saveStringList);
			System.out.println("Saving Decoy information to Result file");
			ResultHandler.saveDecoy(decoyAnalysisIntra, type0DecoyAnalysis, type1DecoyAnalysis, pepDecoyAnalysis, decoyAnalysisInter);
			ResultHandler.closeZipStream();
			System.out.println("Result file saved completely");
			if (mode == MODE_COMMANDLINE) {
				System.out.println("closing and deleting temporary files");
			}
			return true;
		} else {
			// Inclusion-list branch: reads the bare masses written by DataAnalysis and writes each
			// distinct rounded mass once with its charge range.
			UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
			JFileChooser fc = new JFileChooser(fastaFile);
			fc.setFileFilter(csvFilter);
			int returnVal = fc.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
				String fName = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length()).toLowerCase();
				if (!fName.equals(".csv")) {
					inclusionListFile += ".csv";
				}
				File f = new File(inclusionListFile);
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e1) {
						MessageWindow.showErrorDialog("Error saving inclusion list file, while generating new file (" + f.getName() + ") ", e1);
					}
				}
				System.out.println("generating inclusion List");
				((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);
				ArrayList<InclusionEntry> entries = new ArrayList<InclusionEntry>();
				try {
					PrintWriter pw = null;
					Writer fw = new FileWriter(inclusionListFile);
					Writer bw = new BufferedWriter(fw);
					pw = new PrintWriter(bw);
					pw.println("M,z range");
					// The writer is closed before reading so that its buffered lines reach the
					// file.
					resultPw.close();
					BufferedReader br = Files.newBufferedReader(resultTemp);
					String line = br.readLine();
					while (line != null) {
						double entryMass = 0;
						try {
							// A line that does not parse leaves mass 0, which is still written
							// once as an entry.
							entryMass = Double.parseDouble(line);
						} catch (Exception e) {

						}
						InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(entryMass, 4), 2, (int) (Math.max(4, (entryMass / 1000.) + 2)));
						boolean found = false;
						for (int a = 0; a < entries.size(); a++) {
							if (entries.get(a).getMass() == entry.getMass()) {
								found = true;
								break;
							}
						}
						if (!found) {
							entries.add(entry);
							pw.println(Core.doubleCutDigits(entryMass, 4) + ", 2-" + (int) (Math.max(4, (entryMass / 1000.) + 2)));
						}
						line = br.readLine();
					}
					if (pw != null) {
						pw.close();
					}
				} catch (IOException e) {
					MessageWindow.showErrorDialog("Error initiating inclusion list file.", e);
				}
				if (!isTerminated) {
					((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);
					msHandler.closeFile();
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}

		}
	}

	/**
	 * @param duration
	 *            time in milliseconds
	 * @return the time in the form hh:mm:ss
	 */
	public static String longToTime(long duration) {
		// Splits milliseconds into zero-padded hours, minutes and seconds. Example: 3,725,000 ms
		// gives "01:02:05"; 100 hours or more print three hour digits.
		String time;
		String hString;
		String mString;
		String sString;
		int hh = (int) duration / (3600 * 1000);
		if (hh < 10) {
			hString = "0" + hh;
		} else {
			hString = "" + hh;
		}
		int mm = (int) ((duration - hh * 3600 * 1000) / (60 * 1000));
		if (mm < 10) {
			mString = "0" + mm;
		} else {
			mString = "" + mm;
		}
		int ss = (int) ((duration - hh * 3600 * 1000 - mm * 60 * 1000) / 1000);
		if (ss < 10) {
			sString = "0" + ss;
		} else {
			sString = "" + ss;
		}
		time = hString + ":" + mString + ":" + sString;
		return time;
	}

	private void clearDecoy() {
		// A new container per analysis keeps statistics from a previous run out of this one.
		decoyContainer = new DecoyContainer();
	}

	/**
	 * @return the path of the result file without its extension
	 */
	public String getDir() {
		return dir;
	}

	public Path getTempFolder() {
		return tempFolder;
	}

	/**
	 * @param dir
	 *            the path of the result file without its extension
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * calls the executors shutdown method, terminating the started threads
	 */
	public void terminateAnalysis() {
		// Shutdown blocks new submissions and the flag stops the spectrum loop. Under
		// CallerRunsPolicy, a task submitted after shutdown is discarded without an error.
		executor.shutdown();
		isTerminated = true;
	}

	public void clearDataBase() {
		db.clear();
	}

	/**
	 * Adds the bundled contaminant FASTA to the database with the same static modifications and
	 * digestion as the main file. It returns how many proteins it read, and that count seeds the
	 * progress counter.
	 */
	private int includeCrapDatabase(SwingWorker<Void, Void> task, int mode, boolean performDecoy, int protCount) {
		int proteinCount = 0;
		int prog = 0;
		boolean performProteinDecoy = (performDecoy && Settings.getDecoyLevel() == Settings.PROTEINDECOY);
		try {
			InputStream is = getClass().getResourceAsStream("/crap.fasta");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			FastaHandler.openFastaFromStream(br);
			while (FastaHandler.isReady()) {
				proteinCount++;
				Protein protein = FastaHandler.getNextProtein();
				int proteinID = db.addProtein(protein);
				protein.setProteinID(proteinID);
				proteinLengths.add(protein.toProteinLengthEntry());
				// Progress is capped at 100 because protCount is an estimate.
				int progress = 100 * proteinCount / protCount;
				if (progress > 100) {
					progress = 100;
				}
				if (progress > prog) {
					prog = progress;
					if (mode == MODE_BATCH) {
						((JobQueue.Task) task).setProgressOverride(prog);
						((JobQueue.Task) task).setText("digesting " + protein.getLongName() + "\n" + proteinCount + " proteins digested\n" + db.getPeptideCount() + " peptides generated", 0);
					} else if (mode == MODE_STANDARD) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
						((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getLongName() + "\n" + proteinCount + " proteins digested\n" + db.getPeptideCount() + " peptides generated", 0);
					}
				}
				for (int i = 0; i < Settings.statArrayList.size(); i++) {
					protein.modifyStatic(Settings.statArrayList.get(i));
				}
				Settings.checkSequence(protein.getSequence());
				if (Settings.getUnspecifcDigest()) {
					unspecificDigest(protein, 0);
				} else if (Settings.getSemiUnspecifcDigest()) {
					semiUnspecificDigest(protein, 0);
				} else {
					digest(protein, 0);
				}
				int numericDecoy = Settings.getNumericDecoy();
				if (performProteinDecoy) {
					// The first and last characters of the stored sequence are dropped before
					// scrambling. The decoy protein keeps the plain long name, unlike
					// digestProteins, which adds the decoy identifier.
					String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);
					// Decoy type 1 shuffles, type 2 reverses, and any other value shuffles while
					// keeping the cleavage sites.
					switch (Settings.getDecoyType()) {
					case 1:
						sequence = Peptide.shuffleSequence(sequence, numericDecoy);
						break;
					case 2:
						sequence = Peptide.invertSequence(sequence);
						break;
					default:
						sequence = Peptide.shuffleAndKeepSites(sequence, numericDecoy);
						break;
					}
					protein = new Protein(protein.getLongName(), sequence);
					proteinID = db.addProtein(protein);
					protein.setProteinID(proteinID);
					digest(protein, numericDecoy);
				}
			}
			return proteinCount;
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading cRAP database", e);
		}
		return proteinCount;
	}

	/**
	 * Builds a throwaway instance with no mass files, so no temp folder or writers are created,
	 * and digests with decoys on. With a null task, the decoy dialog in the first branch is
	 * skipped.
	 */
	public static Database digestProteins(String fastaFile) {
		JMeroX meroX = new JMeroX(MODE_STANDARD, null, fastaFile, null, true);
		meroX.db = new Database();
		meroX.digestProteins(null, MODE_STANDARD, fastaFile, true);
		return meroX.db;
	}

	/**
	 * Fills db from a .zdb file or a FASTA file and returns a protein count for progress.
	 */
	private int digestProteins(SwingWorker<Void, Void> task, int mode, String file, boolean performDecoy) {
		if (file.toUpperCase().matches(".+\\.ZDB")) {
			db = new Database(file);
			for (Object protein : db.getAllProteins()) {
				proteinLengths.add(((Protein) protein).toProteinLengthEntry());
			}
			return db.getProteinCount();
		}
		boolean fastaContainsDecoys = FastaHandler.checkFastaForDecoys(file);
		// When the FASTA file carries decoys that the decoy level does not expect, the GUI asks
		// whether to use them as decoys; batch runs use them without asking. A FASTA decoy level
		// without tagged entries offers to switch to level 2.
		if (Settings.getDecoyLevel() != Settings.FASTADECOY && fastaContainsDecoys) {
			if (task != null) {
				if (mode == MODE_STANDARD) {
					if (Settings.getShowGui()) {
						int result = JOptionPane.showConfirmDialog(null, "The selected fasta file contains decoys (tagged with " + Database.DECOY_IDENTIFIER + "). "
								+ "Should Decoy-peptides be calculated from these entries? If not, Decoy-entries will be considered targets.", "Decoys detected in Fasta database", JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION) {
							Settings.setDecoyLevel(0);
							Settings.setIgnoreFastaDecoyIdentifier(false);
						} else {
							Settings.setIgnoreFastaDecoyIdentifier(true);
						}
					}
				} else {
					Settings.setDecoyLevel(0);
					Settings.setIgnoreFastaDecoyIdentifier(false);
				}
			}
		} else {
			if (Settings.getDecoyLevel() == Settings.FASTADECOY && !fastaContainsDecoys) {
				int result = JOptionPane.showConfirmDialog(null, "The selected fasta file does not contain decoys (tagged with " + Database.DECOY_IDENTIFIER + "). "
						+ "Should Decoy-peptides be calculated from the target database internally? If not, no decoys will be generated!", "No Decoys included in Fasta database", JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION) {
					Settings.setDecoyLevel(2);
				}
			}
		}
		// The count starts at 1, or at the number of contaminant proteins, and the contaminant
		// total of 115 is added to the estimated protein count.
		int proteinCount = 1;
		int protCount = FastaHandler.countProteins(file);
		if (Settings.getIncludeCrap()) {
			int crapdb = 115;
			protCount += crapdb;
			proteinCount = includeCrapDatabase(task, mode, performDecoy, protCount);
		}
		boolean performProteinDecoy = (performDecoy && Settings.getDecoyLevel() == Settings.PROTEINDECOY);
		FastaHandler.openFasta(file);
		long start = System.currentTimeMillis();
		int prog = 0;
		while (FastaHandler.isReady()) {
			int progress = 100 * proteinCount / protCount;
			if (progress > 100) {
				progress = 100;
			}
			if (progress > prog) {
				prog = progress;
				if (task != null && mode == MODE_BATCH) {
					((JobQueue.Task) task).setProgressOverride(prog);
				} else if (task != null && mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
				}
			}
			Protein protein = FastaHandler.getNextProtein();
			int proteinID = db.addProtein(protein);
			protein.setProteinID(proteinID);
			proteinLengths.add(protein.toProteinLengthEntry());
			// proteinCount advances only inside the progress text, so with a null task the
			// returned count stays at its starting value.
			if (task != null) {
				if (mode == MODE_BATCH) {
					((JobQueue.Task) task).setText("digesting " + protein.getLongName() + "\n" + (proteinCount++) + " proteins digested\n" + db.getPeptideCount() + " peptides generated", 0);
				} else if (mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getLongName() + "\n" + (proteinCount++) + " proteins digested\n" + db.getPeptideCount() + " peptides generated",
							0);
				}
			}
			// Static modifications are applied to the protein before digestion, so every peptide
			// carries them.
			for (int i = 0; i < Settings.statArrayList.size(); i++) {
				protein.modifyStatic(Settings.statArrayList.get(i));
			}
			Settings.checkSequence(protein.getSequence());
			if (Settings.getUnspecifcDigest()) {
				unspecificDigest(protein, 0);
			} else if (Settings.getSemiUnspecifcDigest()) {
				semiUnspecificDigest(protein, 0);
			} else {
				digest(protein, 0);
			}
			// Protein-level decoys are digested with the numeric decoy tag and named with the
			// decoy identifier prefix.
			if (performProteinDecoy) {
				String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);
				final int numericDecoy = Settings.getNumericDecoy();
				switch (Settings.getDecoyType()) {
				case 1:
					sequence = Peptide.shuffleSequence(sequence, numericDecoy);
					break;
				case 2:
					sequence = Peptide.invertSequence(sequence);
					break;
				default:
					sequence = Peptide.shuffleAndKeepSites(sequence, numericDecoy);
					break;
				}
				protein = new Protein(Database.DECOY_IDENTIFIER + protein.getLongName(), sequence);
				proteinID = db.addProtein(protein);
				protein.setProteinID(proteinID);
				digest(protein, numericDecoy);
			}
		}
		if (task != null) {
			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("done with proteolysis, starting to sort", 0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("done with proteolysis, starting to sort", 0);
			}
		}
		System.out.println("Done with proteolysis " + db.getPeptideCount() + " peptides in " + (System.currentTimeMillis() - start) + " ms");
		FastaHandler.closeFasta();
		return proteinCount;
	}

	private void digest(Protein protein, final int decoy) {
		protein.digest(db, decoy);
	}

	/**
	 * Semi-specific digestion. It collects cleavage positions (both protein ends plus every
	 * protease-site match that is not blocked), merges duplicate positions, and emits peptides of
	 * each allowed length that end or start at each position.
	 */
	private void semiUnspecificDigest(Protein protein, final int decoy) {
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();
		int id = protein.getProteinID();
		ArrayList<ProteaseSite> sites = new ArrayList<ProteaseSite>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<ProteinSite>();
		// These two entries mark the protein ends and are not matched against the sequence; the
		// site loop below starts at index 2.
		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);
		String sequence = protein.getSequence();
		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));
		for (int i = 1; i < sequence.length() - 1; i++) {
			for (int j = 2; j < sites.size(); j++) {
				ProteaseSite site = sites.get(j);
				int ls = site.getSite().length();
				boolean blocked = false;
				int block = site.getCutAt();
				// A cut position of 0 checks the residue before the site for the blocking residue.
				if (block == 0) {
					block = -1;
				}
				if (i + block >= 0 && i + block + 1 < sequence.length()) {
					if (site.getBlocked().equals(sequence.substring(i + block, i + block + 1))) {
						blocked = true;
					}
				}
				// A match must leave the cut strictly inside the sequence: after index 1 and
				// before the last character.
				if (i + site.getCutAt() < sequence.length() - 1 && i + ls <= sequence.length() && i + site.getCutAt() > 1) {
					if (site.getSite().equals(sequence.substring(i, i + ls)) && !blocked) {
						proteinSite.add(new ProteinSite(site, i + site.getCutAt()));
					}
				}
			}
		}
		// After sorting, neighbours with the same position are merged, and the kept entry is
		// forbidden only if both were forbidden.
		Collections.sort(proteinSite, new SortSites());
		ProteinSite lastSite = (ProteinSite) Core.lastElement(proteinSite);
		for (int i = proteinSite.size() - 2; i >= 0; i--) {
			ProteinSite thisSite = proteinSite.get(i);
			if (lastSite.getCleavageSite() == thisSite.getCleavageSite()) {
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());
				proteinSite.remove(i + 1);
			}
			lastSite = proteinSite.get(i);
		}
		for (ProteinSite site : proteinSite) {
			int cleavageSite = site.getCleavageSite();
			// Lengths run from min up to max − 1. Example: min 5 and max 8 give lengths 5, 6 and 7
			// on each side.
			for (int a = min; a < max; a++) {
				String tempPep = null;
				boolean minus = true;
				boolean plus = true;
				if (minus) {
					try {
						// A piece that would run past either end throws and is skipped for that
						// length.
						tempPep = new String(sequence.substring(cleavageSite - a, cleavageSite));
						// '[' is added for lengths above 1 and '{' for length 1, unless the piece
						// already starts with a brace or bracket; ']' is appended unless it
						// already ends with one.
						if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
							if (a > 1) {
								tempPep = "[" + tempPep;
							} else {
								tempPep = "{" + tempPep;
							}
						}
						if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
							tempPep += "]";
						}
						PeptidePosition pos = new PeptidePosition(id, cleavageSite - a, cleavageSite);
						// A TOO_HEAVY answer stops that direction for longer pieces; the loop ends
						// once both directions have stopped.
						if (db.addPeptide(tempPep, decoy, (byte) 0, pos) == (Database.TOO_HEAVY)) {
							minus = false;
						}
					} catch (Exception e) {

					}
				}
				if (plus) {
					try {
						tempPep = new String(sequence.substring(cleavageSite, cleavageSite + a));
						if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
							if (a > 1) {
								tempPep = "[" + tempPep;
							} else {
								tempPep = "{" + tempPep;
							}
						}
						if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
							tempPep += "]";
						}
						PeptidePosition pos = new PeptidePosition(id, cleavageSite, cleavageSite + a);
						if (db.addPeptide(tempPep, decoy, (byte) 0, pos) == (Database.TOO_HEAVY)) {
							plus = false;
						}
					} catch (Exception e) {

					}
				}
				if (!minus && !plus) {
					break;
				}
			}
		}
	}

	/**
	 * Fully unspecific digestion: every substring starting at index 1 or later, with a length from
	 * min to max and ending before the last character. Example: a 12-character sequence with min 4
	 * and max 6 gives lengths 4, 5 and 6 from start 1.
	 */
	private void unspecificDigest(Protein protein, final int decoy) {
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();
		int id = protein.getProteinID();
		String sequence = protein.getSequence();
		for (int a = 1; a < sequence.length() - min; a++) {
			for (int b = a + min; b < sequence.length() && b <= a + max; b++) {
				String tempPep = new String(sequence.substring(a, b));
				if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
					// Pieces starting at index 1 get '{', later ones '['.
					if (a > 1) {
						tempPep = "[" + tempPep;
					} else {
						tempPep = "{" + tempPep;
					}
				}
				if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
					tempPep += "]";
				}
				PeptidePosition pos = new PeptidePosition(id, a, b - 1);
				// A TOO_HEAVY answer ends this start position, since the longer pieces that follow
				// are skipped.
				if (db.addPeptide(tempPep, decoy, (byte) 0, pos) == (Database.TOO_HEAVY)) {
					break;
				}
			}
		}
	}

	/**
	 * Sets the result path to the directory path plus ".zhrm" and returns it, or null when the
	 * user cancels. An existing file is overwritten without asking when the overwrite setting is
	 * on.
	 */
	private String initiateResultFile() {
		this.resultFile = getDir() + ".zhrm";
		boolean cancel = false;
		File f = new File(resultFile);
		File folder = f.getParentFile();
		if (!folder.exists()) {
			try {
				folder.createNewFile();
			} catch (Exception e) {
				MessageWindow.showErrorDialog("Error creating folder", e);
			}
		}
		if (!f.exists() || Settings.getOverwrite()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				if (!Settings.getOverwrite()) {
					MessageWindow.showErrorDialog("Error initiating result file", e);
				}
				cancel = true;
			}
		} else {
			// Choice 0 (yes) keeps the path and overwrites, 1 (no) opens a chooser for another
			// file, and 2 (cancel) aborts.
			int choice = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", "Result file (" + resultFile + ") already exists!", JOptionPane.YES_NO_CANCEL_OPTION);
			if (choice == 2) {
				cancel = true;
			}
			if (choice == 1) {
				UniversalFilter resultFilter = new UniversalFilter("Result-files", "zhrm");
				String resdir = Settings.getProperty("RESDIR");
				// An empty RESDIR setting falls back to the mass file's folder as the chooser's
				// start.
				if (resdir.equals("")) {
					resdir = path;
				}
				JFileChooser fc = new JFileChooser(resdir);
				fc.setFileFilter(resultFilter);
				int returnVal = fc.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					resultFile = fc.getSelectedFile().getAbsolutePath();
					String fName = FileHandler.getExtension(resultFile);
					if (!fName.equalsIgnoreCase("zhrm")) {
						resultFile += ".zhrm";
					}
					f = new File(resultFile);
				} else {
					cancel = true;
				}
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						MessageWindow.showMessageDialog("Error initiating Result File. " + e, "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				// dir is realigned with the chosen file, so later code and the temp folder use its
				// base name.
				resultFile = f.getPath();
				dir = FileHandler.getFileNoExtension(resultFile);
			}
		}
		if (cancel) {
			return null;
		}
		return resultFile;
	}

}
