/*
 * Scores a cross-link candidate against one MS/MS spectrum by building theoretical fragment ions
 * and matching them to the measured peaks within the MS2 tolerance. A constructor fixes the peak
 * list: raw, deisotoped or deconvoluted. setIonType must run before calculateIons, compare,
 * getIons, preScore, getPepScore or scoreSitesPairwise, because ion generation reads the ionType
 * field. getAllLinkPositions lists candidate link sites and calculateIons turns one site into a
 * sorted ion list. compareSpecToIonList matches that list against the peak list, shifted by a
 * decoy offset. getCoreResultStavroX and getCoreResultMeroX compare the real match with shifted
 * decoy matches, and scoreSitesPairwise turns pairwise site comparisons into percentage chances.
 */
package Central;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

import Sorter.SortIons;
import Sorter.SortSeries;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Core - The Core class lays the foundation for the database search. It provides a mass tolerant
 * comparison of candidates with spectra. Calculates CoreResult.
 */

public class Core {

	private final Candidate candidate;
	private final Spectrum spectrum;
	/**
	 * Each character is one ion type letter that calculateIons and scoreSite iterate over; it
	 * stays null until a setIonType overload is called.
	 */
	private String ionType;
	/**
	 * Peak list chosen once in the constructor; every matching method scans this array, except
	 * preScore, which uses the spectrum's prescore peaks.
	 */
	private final SpectrumEntry[] peakList;
	/**
	 * Sum of non-noise peak intensities; the first two constructors fill it only when StavroX
	 * scoring is on, and getCoreResultStavroX divides by it.
	 */
	private double peakSum = 0;

	/* Creates a Core object with Candidate, Spectrum and settings */
	public Core(Candidate candidate, Spectrum spectrum) {
		// Uses the deisotoped peaks when the global deisotope setting is on, otherwise the raw
		// spectrum.
		this.candidate = candidate;
		this.spectrum = spectrum;

		if (Settings.getDeisotope())
			this.peakList = spectrum.getDeisotoped();
		else
			this.peakList = spectrum.getSpectrum();

		/*
		 * If StavroX type is search the sum of the complete measured spectrum is
		 * needed for calculation
		 */
		if (Settings.useStavroXScoring()) {
			// Noise peaks are left out so the StavroX intensity ratio compares matched intensity
			// with real signal only.
			peakSum = 0;
			for (int i = 0; i < peakList.length; i++) {
				SpectrumEntry entry = peakList[i];
				if (!entry.isNoise()) {
					double intensity = peakList[i].getIntensity();
					peakSum = peakSum + intensity;
				}
			}
		}
	}

	/*
	 * Creates a Core object from Candidate and Spectrum with specified spectrum
	 * type
	 */
	public Core(Candidate candidate, Spectrum spectrum, int spectrumType) {
		// Picks the peak list from spectrumType: 0 raw, 1 deisotoped, 2 deconvoluted; any other
		// value falls back to raw.
		this.candidate = candidate;
		this.spectrum = spectrum;

		switch (spectrumType) {
		case 0:
			this.peakList = spectrum.getSpectrum();
			break;
		case 1:
			this.peakList = spectrum.getDeisotoped();
			break;
		case 2:
			this.peakList = spectrum.getDeconvoluted();
			break;
		default:
			this.peakList = spectrum.getSpectrum();
		}

		/*
		 * If StavroX type is search the sum of the complete measured spectrum is
		 * needed for calculation
		 */
		if (Settings.useStavroXScoring()) {
			// Same non-noise intensity sum as the first constructor, taken over whichever list the
			// switch selected.
			peakSum = 0;
			for (int i = 0; i < peakList.length; i++) {
				SpectrumEntry entry = peakList[i];
				if (!entry.isNoise()) {
					double intensity = peakList[i].getIntensity();
					peakSum = peakSum + intensity;
				}
			}
		}
	}

	/* Core for single peptides (PepScore) */
	public Core(Peptide pep, Spectrum spec) {
		// Wraps a single peptide as a DEADEND candidate so the cross-link ion machinery can score
		// it; peakSum stays 0 here.
		CrossLinker xl = Settings.getCrosslinker();
		// The second part is a bare Molecule carrying the mass left over once the linker and
		// peptide masses are taken from the spectrum mass.
		this.candidate = new Candidate(pep, xl, Candidate.DEADEND,
		                               new Molecule(spec.getRealMass() - xl.getRealMass() - pep.getRealMass()));
		this.spectrum = spec;

		if (Settings.getDeisotope())
			this.peakList = spectrum.getDeisotoped();
		else
			this.peakList = spectrum.getSpectrum();
	}

	/* possible positions for cross-linker */
	public ArrayList<LinkPositions> getAllLinkPositions() {
		// Enumerates link sites for the candidate according to its cross-link type; a type matched
		// by no case returns an empty list.
		ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
		Peptide peptide1 = candidate.getPeptide(true);
		Peptide peptide2 = candidate.getPeptide(false);
		String pep1 = peptide1.getSequence();
		String pep2 = peptide2.getSequence();
		CrossLinker linker = candidate.getLinker();

		String xspec1 = linker.getSpecificity1();
		String xspec2 = linker.getSpecificity2();

		// Positions are 0-based indices into the sequence, stored as residue letter plus index,
		// e.g. "K3".
		switch (candidate.getCrossLinkType()) {

			/* possible positions for mono-linked peptide */
			case Candidate.DEADEND:
				// A residue matching both linker specificities is added twice, once per
				// orientation flag; the loop below keeps only the first.
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					if (xspec1.contains("" + pep1.charAt(linkpos1)) && !peptide1.isExcluded(linkpos1))
						linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1, "x" + 0, true));
					if (xspec2.contains("" + pep1.charAt(linkpos1)) && !peptide1.isExcluded(linkpos1))
						linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1, "x" + 0, false));
				}

				// eliminiere Duplikate
				for (int i = linkPositions.size() - 1; i >= 0; i--) {
					// Walks backwards so removing entry i leaves the indices of earlier, not yet
					// checked entries unchanged.
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++) {
						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos1())
							linkPositions.remove(i);
					}
				}

				break;

			/* possible positions for intralinks */
			case Candidate.INTRAPEPTIDE:
				// Every ordered pair of distinct, non-excluded residues is tried, so K2–K5 and
				// K5–K2 can both appear when both specificities allow.
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++) {
						if (xspec1.contains("" + pep1.charAt(linkpos1)) && xspec2.contains("" + pep1.charAt(linkpos2))) {
							if (linkpos1 != linkpos2 && !peptide1.isExcluded(linkpos1) && !peptide1.isExcluded(linkpos2))
								linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1,
								                                    "" + pep1.charAt(linkpos2) + linkpos2, true));
						}
					}
				}

				// eliminiere Duplikate
				for (int i = linkPositions.size() - 1; i >= 0; i--) {
					// Drops a later entry whose two positions mirror an earlier one, e.g. (5,2) is
					// removed when (2,5) is already listed.
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++) {
						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos2() && linkPosComp.getIntPos2() == linkPos.getIntPos1())
							linkPositions.remove(i);
					}
				}

				break;


			/* possible positions for interlinks */
			case Candidate.INTERPROTEIN:
			case Candidate.INTRAPROTEIN:
				// Unlike the intrapeptide case, pairs span both peptides, and no mirror check is
				// needed because the two positions index different sequences.
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++) {
						if (!peptide1.isExcluded(linkpos1) && !peptide2.isExcluded(linkpos2)) {
							// Orientation 1→2 is preferred; the swapped orientation is only added
							// when the direct one does not fit, so each pair appears at most once.
							if (xspec1.contains("" + pep1.charAt(linkpos1)) && xspec2.contains("" + pep2.charAt(linkpos2)))
								linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1,
								                                    "" + pep2.charAt(linkpos2) + linkpos2, true));
							else if (xspec2.contains("" + pep1.charAt(linkpos1)) && xspec1.contains("" + pep2.charAt(linkpos2)))
								linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1,
								                                    "" + pep2.charAt(linkpos2) + linkpos2, false));
						}
					}
				}
				break;
		}

		return linkPositions;
	}

	/* all possible ions for matching with spectrum */
	public ArrayList<Ion> getAllPossibleIons() {
		// Gathers ions over every link site, without internal or cross-linker fragments, and
		// returns them deduplicated and sorted.
		Map<Double, ArrayList<Ion>> allIons = new HashMap<Double, ArrayList<Ion>>();

		for (LinkPositions linkPos : getAllLinkPositions()) {
			ArrayList<Ion> ionList = calculateIons(linkPos, false, false);

			for (Ion ion : ionList) {
				if (!allIons.containsKey(ion.getRealMass()))
					allIons.put(ion.getRealMass(), new ArrayList<Ion>());

				allIons.get(ion.getRealMass()).add(ion);
			}
		}

		// The set merges ions that compare equal across different link sites; grouping by mass
		// beforehand does not change which ions survive.
		Set<Ion> ionList = new HashSet<Ion>();

		for (ArrayList<Ion> ions : allIons.values())
			ionList.addAll(ions);

		ArrayList<Ion> resultList = new ArrayList<Ion>(ionList);

		// A failure during sorting is swallowed and the list is returned in set order.
		try {
			Collections.sort(resultList, new SortIons());
		} catch (Exception e) {
		}

		return resultList;
	}


	/*
	 * Calculates the score of a single peptide: determines the link positions,
	 * calculates all possible ions and compares them with the spectrum
	 */
	public double getPepScore() {
		// Scores a lone peptide: summed relative intensity of matched ions times ten times the
		// number of covered cleavage sites, over the square root of the site count.
		try {

			double score = 0;
			ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
			Peptide peptide1 = candidate.getPeptide(true);
			String pep1 = peptide1.getSequence();
			CrossLinker linker = candidate.getLinker();

			String xspec1 = linker.getSpecificity1();
			String xspec2 = linker.getSpecificity2();

			int lossSetting = Settings.getLossSetting();
			int maxLosses = Settings.getMaxLosses();
			boolean includeSpecificLoss = Settings.getIncludeSpecific();

			// Link sites are built exactly as in the DEADEND case of getAllLinkPositions,
			// including the orientation duplicate removal below.
			for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
				if (xspec1.contains("" + pep1.charAt(linkpos1)) && !peptide1.isExcluded(linkpos1))
					linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1, "x" + 0, true));
				if (xspec2.contains("" + pep1.charAt(linkpos1)) && !peptide1.isExcluded(linkpos1))
					linkPositions.add(new LinkPositions(0, "" + pep1.charAt(linkpos1) + linkpos1, "x" + 0, false));
			}

			// eliminiere Duplikate
			for (int i = linkPositions.size() - 1; i >= 0; i--) {
				LinkPositions linkPosComp = linkPositions.get(i);
				for (int j = 0; j < i; j++) {
					LinkPositions linkPos = linkPositions.get(j);
					if (linkPosComp.getIntPos1() == linkPos.getIntPos1())
						linkPositions.remove(i);
				}
			}

			// generate a map to exclude duplicate ions (which would be generated by
			// different linking positions)
			Map<Double, Ion> allIons = new HashMap<Double, Ion>();
			// Keyed by real mass, so two ions of equal mass from different sites collapse to the
			// last one put.
			for (LinkPositions linkPos : linkPositions) {
				ArrayList<Ion> ionList = calculateIons(linkPos, false, false);
				for (Ion ion : ionList) {
					allIons.put(ion.getRealMass(), ion);
				}
			}

			// number of peptide ions before losses are added (required for losses
			// setting 3)
			ArrayList<Ion> ionList = new ArrayList<Ion>();
			ionList.addAll(allIons.values());
			int ionCount = ionList.size();
			// Setting 3 expands every base ion with its losses before matching; ionCount is fixed
			// beforehand so appended loss ions are not expanded again.
			if (lossSetting == 3) {
				// after this step ionList contains all fragments (including
				// losses)!
				for (int i = 0; i < ionCount; i++) {
					Ion cIon = ionList.get(i);
					if (includeSpecificLoss) {
						ionList.add(cIon.specificloss());
					}
					// Successive losses chain: with getMaxWaterLoss 3 and maxLosses 2 this adds
					// the ion minus one water and minus two waters.
					for (int j = 0; j < Math.min(cIon.getMaxWaterLoss(), maxLosses); j++) {
						cIon = cIon.waterloss();
						ionList.add(cIon);
					}
					// Restarts from the base ion so amine losses are not stacked on top of water
					// losses.
					cIon = ionList.get(i);
					for (int j = 0; j < Math.min(cIon.getMaxAmineLoss(), maxLosses); j++) {
						cIon = cIon.amineloss();
						ionList.add(cIon);
					}
				}
			}

			Collections.sort(ionList, new SortIons());
			ArrayList<IdentifiedIon> identified = compareSpecToIonListPepScore(ionList);

			// for losses setting 2 a second list is generated that focuses on the
			// matched ions
			if (lossSetting == 2) {
				// Setting 2 only builds loss variants of ions that already matched, then matches
				// those in a second pass.
				ArrayList<Ion> secondaryList = new ArrayList<Ion>();

				for (int i = 0; i < identified.size(); i++) {
					Ion cIon = identified.get(i).getIon();
					Ion modIon = cIon;
					// An intact precursor is not expanded; a precursor that already carries a loss
					// is.
					if (cIon.getType() == 'P' && cIon.getMassLoss() == 0)
						continue;

					if (includeSpecificLoss)
						secondaryList.add(modIon.specificloss());
					int maximum = Math.min(cIon.getMaxWaterLoss(), maxLosses);
					modIon = cIon;
					for (int j = 0; j < maximum; j++) {
						modIon = modIon.waterloss();
						secondaryList.add(modIon);
					}

					maximum = Math.min(cIon.getMaxAmineLoss(), maxLosses);
					modIon = cIon;
					for (int j = 0; j < maximum; j++) {
						modIon = modIon.amineloss();
						secondaryList.add(modIon);
					}

				}
				try {
					Collections.sort(secondaryList, new SortIons());
				} catch (Exception e) {
				}

				if (secondaryList.size() > 0)
					identified.addAll(compareSpecToIonListPepScore(secondaryList));
			}

			boolean[] coverage = new boolean[0];
			// One slot per cleavage site between residue 2 and the end; a peptide shorter than 2
			// throws NegativeArraySizeException, caught at the end.
			coverage = new boolean[pep1.length() - 2];

			for (IdentifiedIon ion : identified) {
				score = score + ion.getRelIntensity();
				// Ion positions are shifted down by 2 to index the coverage array; positions
				// outside it are ignored through the caught exception.
				int ionPos = ion.getIonPos() - 2;
				try {
					coverage[ionPos] = true;
				} catch (Exception e) {
				}
			}

			int c = 0;
			for (boolean covered : coverage)
				if (covered)
					c++;

			// E.g. peptide length 10 gives 8 slots; summed relative intensity 1.5 with 4 slots
			// covered gives 1.5 × 40 / √8 ≈ 21.2.
			return score * (10 * c) / Math.sqrt(pep1.length() - 2);

		} catch (NegativeArraySizeException e) {
			// Reached only when the coverage array size is negative, i.e. for sequences shorter
			// than 2 residues.
			return 20;
		}
	}

	/* Setting ionType */
	public void setIonType(String ionType) {
		// Must be called before any method that generates ions, since those read ionType directly.
		this.ionType = ionType;
	}

	/* Setting standard ionType */
	public void setIonType() {
		// Takes the ion type letters from the global settings.
		this.ionType = Settings.getIonType();
	}

	/* Get Candidate */
	public Candidate getCandidate() {
		return candidate;
	}

	/* Get Spectrum */
	public Spectrum getSpectrum() {
		return spectrum;
	}

	/*
	 * Compares fragment ions to the spectrum and gives CoreResult
	 */
	public CoreResult compare(LinkPositions linkPos, boolean includeInternalFragments) {
		// Internal fragments are optional, but cross-linker fragment and precursor ions are always
		// generated for scoring.
		ArrayList<Ion> ionList = calculateIons(linkPos, includeInternalFragments, true);
		CoreResult cres = null;

		/* calculate with StavroX equation (AutoClave) */
		if (Settings.useStavroXScoring())
			cres = (getCoreResultStavroX(ionList));

		/* calculate with MeroX equation */
		else
			cres = (getCoreResultMeroX(ionList, linkPos));

		// The candidate's prescore is carried into the result so both scores travel together.
		cres.setPreScore(candidate.getPreScore());
		return cres;
	}

	/* Calculation of all possible ion */
	public ArrayList<Ion> calculateIons(LinkPositions linkPos, boolean includeInternalFragments,
	                                    boolean includeXlFragments) {
		// oneIsOne decides which linker side's fragments attach to which peptide.
		boolean oneIsOne = linkPos.getOneIsOne();
		Ion ion;
		CrossLinker xl = candidate.getLinker();
		boolean isLight = xl.isLight();

		ArrayList<CrossLinkFragment> mod1;
		ArrayList<CrossLinkFragment> mod2;

		/* assign cross-linker fragments to the peptides according to the link orientation */
		if (oneIsOne) {
			// mod1 lists fragments that can stay on peptide 1 and mod2 those on peptide 2; the
			// swap follows the orientation of linkPos.
			mod1 = xl.getModSite1(isLight);
			mod2 = xl.getModSite2(isLight);
		} else {
			mod1 = xl.getModSite2(isLight);
			mod2 = xl.getModSite1(isLight);
		}

		Peptide pep1 = candidate.getPeptide(true);
		Peptide pep2 = candidate.getPeptide(false);
		int pepLength1 = pep1.getSequence().length();
		int pepLength2 = pep2.getSequence().length();
		Molecules.Ion pepIon;

		// Fragment ions are generated for every charge from 1 up to the precursor charge.
		int charge = spectrum.getCharge();
		ArrayList<Ion> ionList = new ArrayList<Ion>();
		ionList.clear();

		/* Adds reporter ions */
		for (Molecule mol : xl.getReporterArrayList()) {
			// Reporter ions are added once, at charge 1 and position 0, before the charge loop.
			Molecules.Ion ion2 = new Molecules.Ion(mol.getName(), 'R', 0, mol.getMass(), true);
			ionList.add(new Ion(ion2, 1, 0L, 0));
		}

		// With PTMs present the loop runs twice, with b == 1 asking getIon for the modified
		// variant.
		int includePTMs = 0;
		if (candidate.containsPTM())
			includePTMs += 1;

		// Loop order is PTM variant, then charge, then ion type, then cleavage position.
		for (int b = 0; b <= includePTMs; b++) {
			for (int k = 1; k <= charge; k++) {

				// Calculation of N- and C-terminal ions
				for (int i = 0; i < ionType.length(); i++) {

					char type = ionType.charAt(i);

					// 1st peptide
					for (int j = 1; j < pepLength1 - 2; j++) {
						// Positions run from 1 to length − 3, so a 10-residue peptide gives j =
						// 1..7; type 'a' ions are further limited to j ≤ 4.
						if (type == 'a' && j > 4)
							continue;

						// fragment without cross-linker fragment
						ion = candidate.getIon(type, j, true, linkPos, k, null, b == 1);
						// getIon returns null for combinations it does not produce, and those are
						// skipped.
						if (ion != null) {
							ionList.add(ion);
						}

						// fragments carrying a cross-linker fragment
						for (int l = 0; l < mod1.size(); l++) {
							ion = candidate.getIon(type, j, true, linkPos, k, mod1.get(l), b == 1);
							if (ion != null) {
								// Without internal fragments, only ions reporting isBranched are
								// kept among those carrying a linker fragment.
								if (includeInternalFragments)
									ionList.add(ion);
								else if (ion.isBranched())
									ionList.add(ion);
							}
						}
					}

					// 2nd peptide
					for (int j = 1; j < pepLength2 - 2; j++) {
						if (type == 'a' && j > 4)
							continue;

						// fragment without cross-linker fragment
						ion = candidate.getIon(type, j, false, linkPos, k, null, b == 1);
						if (ion != null)
							ionList.add(ion);

						// fragments carrying a cross-linker fragment
						for (int l = 0; l < mod2.size(); l++) {
							ion = candidate.getIon(type, j, false, linkPos, k, mod2.get(l), b == 1);
							if (ion != null) {
								if (includeInternalFragments)
									ionList.add(ion);
								else if (ion.isBranched())
									ionList.add(ion);
							}
						}

					}
				}
				// Precursor-derived and cross-linker fragment ions are only built when requested,
				// as compare and getIons do.
				if (includeXlFragments) {
					/* Adds cleaved ions and XL fragment ions if set */
					// add cleaved precursor ions
					if (k < charge) {
						// This local ionType comes from the settings and shadows the field, so the
						// check ignores any type set through setIonType(String).
						String ionType = Settings.getIonType();
						if (ionType.contains("c") && ionType.contains("z")) {
							// For charge 3, k = 1 gives the candidate mass plus one H mass at
							// charge 2, and k = 2 plus two H masses at charge 1.
							pepIon = new Molecules.Ion("precursor", 'P', 0,
							                      candidate.getMass() + k * new Molecule("H").getMass(), candidate.isLight());
							ion = new Ion(pepIon, charge - k, 0L, 0);
							int maxWaterLoss = pep1.getMaxWaterloss() + pep2.getMaxWaterloss();
							int maxAmineLoss = pep1.getMaxAmineloss() + pep2.getMaxAmineloss();
							ion.setMaxWaterLoss(maxWaterLoss);
							ion.setMaxAmineLoss(maxAmineLoss);

							ionList.add(ion);
							ionList.add(ion.amineloss());
							ionList.add(ion.waterloss());
							if (Settings.getIncludeSpecPrec())
								ionList.add(ion.specPrecloss());
						}
					}

					// add precursor (with precursor losses)
					pepIon = new Molecules.Ion("precursor", 'P', 0, candidate.getMass(), candidate.isLight());
					// The precursor at charge k is added with one amine loss, one water loss and,
					// if enabled, the specific precursor loss; loss limits sum both peptides.
					ion = new Ion(pepIon, k, 0L, 0);
					int maxWaterLoss = pep1.getMaxWaterloss() + pep2.getMaxWaterloss();
					int maxAmineLoss = pep1.getMaxAmineloss() + pep2.getMaxAmineloss();
					ion.setMaxWaterLoss(maxWaterLoss);
					ion.setMaxAmineLoss(maxAmineLoss);
					ionList.add(ion);
					ionList.add(ion.amineloss());
					ionList.add(ion.waterloss());
					if (Settings.getIncludeSpecPrec())
						ionList.add(ion.specPrecloss());

					// InterLinks, LoopLinks
					if (!(candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE)) {
						// Each linker fragment kept on peptide 1 yields an 'F' ion of peptide 1
						// mass plus fragment mass, tagged with peptide index 1.
						for (int l = 0; l < mod1.size(); l++) {
							CrossLinkFragment mod = mod1.get(l);
							pepIon = new Molecules.Ion(mod.getName(), 'F', 0,
							                      candidate.getPeptide(true).getMass() + mod.getMass(), candidate.isLight());
							ion = new Ion(pepIon, k, 0L, 1, candidate.getPep1Letter(), mod);
							maxWaterLoss = pep1.getMaxWaterloss();
							maxAmineLoss = pep1.getMaxAmineloss();
							ion.setMaxWaterLoss(maxWaterLoss);
							ion.setMaxAmineLoss(maxAmineLoss);
							ionList.add(ion);
						}

						// Peptide 2 fragments are only added for inter- and intraprotein links;
						// dead ends skip them.
						if (candidate.getCrossLinkType() == Candidate.INTERPROTEIN
								|| candidate.getCrossLinkType() == Candidate.INTRAPROTEIN) {
							for (int l = 0; l < mod2.size(); l++) {
								CrossLinkFragment mod = mod2.get(l);
								pepIon = new Molecules.Ion(mod.getName(), 'F', 0,
								                      candidate.getPeptide(false).getMass() + mod.getMass(), candidate.isLight());
								ion = new Ion(pepIon, k, 0L, 2, candidate.getPep2Letter(), mod);
								maxWaterLoss = pep2.getMaxWaterloss();
								maxAmineLoss = pep2.getMaxAmineloss();
								ion.setMaxWaterLoss(maxWaterLoss);
								ion.setMaxAmineLoss(maxAmineLoss);
								ionList.add(ion);
							}
						}
					} else

						// IntraLinks
						if (xl.getCNL() != 0) {
							// Intrapeptide links get one 'F' ion of the whole candidate minus the
							// linker's constant neutral loss, only when that loss is nonzero.
							CrossLinkFragment mod = new CrossLinkFragment("CNL", xl.getConstantNeutralLoss(), true);
							pepIon = new Molecules.Ion(mod.getName(), 'F', 0,
							                      candidate.getMass() - mod.getMass(), candidate.isLight());
							ion = new Ion(pepIon, k, 0L, 1, candidate.getPep1Letter(), mod);
							maxWaterLoss = pep1.getMaxWaterloss();
							maxAmineLoss = pep1.getMaxAmineloss();
							ion.setMaxWaterLoss(maxWaterLoss);
							ion.setMaxAmineLoss(maxAmineLoss);
							ionList.add(ion);
						}
				}
			}
		}

		// Sortiere IonList und entferne zu hohe und zu niedrige Werte anhand
		// Experimentseinstellungen
		double minMass = 0;
		// These defaults only apply when the peak list is empty and the lookups below throw.
		double maxMass = 5000;
		try {
			// The window runs from 1 below the first peak up to 1 above the smaller of the last
			// peak and the candidate mass, assuming the peak list rises in mass.
			minMass = peakList[0].getMass() - 1;
			maxMass = Math.min(peakList[peakList.length - 1].getMass(), candidate.getRealMass()) + 1;
		} catch (Exception e) {
		}

		// Iterates backwards so removals keep the remaining indices valid; null entries from loss
		// helpers are also dropped here.
		for (int i = ionList.size() - 1; i >= 0; i--) {
			if (ionList.get(i) == null) {
				ionList.remove(i);
			} else {
				double m = ionList.get(i).getRealMass();
				if (m < minMass)
					ionList.remove(i);
				if (m > maxMass)
					ionList.remove(i);
			}
		}
		try {
			// Sorting is required because compareSpecToIonList walks the ion list in step with the
			// peak list.
			Collections.sort(ionList, new SortIons());
		} catch (Exception e) {
		}

		return ionList;
	}


	// Compares spectrum with the calculated fragment ions
	/* ArrayList of all identified ions */
	private ArrayList<IdentifiedIon> compareSpecToIonList(ArrayList<Ion> ionList, double mod) {

		// Matches each non-noise peak, shifted by mod, against the ion list within the MS2
		// tolerance and returns one entry per matched ion.
		ArrayList<IdentifiedIon> identifiedTemp = new ArrayList<IdentifiedIon>();
		double precMS2 = Settings.getPrecisionMS2();
		double ms2Recalibration = Settings.getMs2Recalibration();
		boolean ms2Unit = Settings.getMS2Unit();
		int startIon = 0;

		// start iteration over peaklist
		for (int i = 0; i < peakList.length; i++) {
			// The break and moving start index below only find every match when both peakList and
			// ionList rise in mass.
			SpectrumEntry thisEntry = peakList[i];

			double intensity = thisEntry.getIntensity();
			double relIntensity = thisEntry.getRelIntensity();

			// check if peak is noise
			if (thisEntry.isNoise())
				continue;

			double meas;
			// mod is the decoy offset; 0 compares the real spectrum.
			meas = thisEntry.getMass() + mod;
			for (int j = startIon; j < ionList.size(); j++) {

				Ion ion = ionList.get(j);

				// both charge states are compatible
				if (thisEntry.getCharge() == 0 || thisEntry.getCharge() == ion.getCharge()) {

					// A peak of charge 0 matches ions of any charge; otherwise charges must be
					// equal.
					double calc = ion.getRealMass();

					// Precursor ions move with the shift, so decoy offsets leave precursor matches
					// unchanged.
					if (ion.getType() == 'P')
						calc += mod;

					double dev = meas - calc;

					// calculation of deviation rel or abs
					if (ms2Unit != false) {
						// Relative mode in ppm: measured 1000.010 against 1000.000 gives 10 ppm,
						// minus a recalibration of 2 gives 8, which matches at tolerance 10.
						dev = (dev / meas) * 1000000 - ms2Recalibration;
					}

					// A match does not stop the scan, so one peak can match several ions within
					// tolerance.
					if (Math.abs(dev) < precMS2) {
						identifiedTemp.add(new IdentifiedIon(ion, meas, intensity, relIntensity));
					} else {
						// A peak above this ion also lies above it for every later peak, so
						// scanning can resume here; a peak below ends the search for this peak.
						if (dev > 0) {
							startIon = j;
							continue;
						} else
							break;
					}
				}
			}
		}

		// eliminating duplicate results by charge, type or intensity
		for (int i = 0; i < identifiedTemp.size(); i++) {
			// Pairs with the same ion are both set to the more intense match, so every slot for
			// that ion holds one shared object.
			for (int j = i; j < identifiedTemp.size(); j++) {
				IdentifiedIon ionI = identifiedTemp.get(i);
				IdentifiedIon ionJ = identifiedTemp.get(j);
				if (ionI.getIon().equals(ionJ.getIon())) {
					if (ionI.getIntensity() > ionJ.getIntensity()) {
						identifiedTemp.set(j, ionI);
					} else {
						identifiedTemp.set(i, ionJ);
					}
				}
			}
		}

		// identified without duplicates
		LinkedHashSet<IdentifiedIon> uniqueList = new LinkedHashSet<IdentifiedIon>(identifiedTemp);
		// Because duplicates now share one object, the ordered set keeps the first occurrence of
		// each and drops the rest.
		ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>(uniqueList);

		return identified;
	}

	private ArrayList<IdentifiedIon> compareSpecToIonListPepScore(ArrayList<Ion> ionList) {

		// Same two-pointer match as compareSpecToIonList but without a decoy shift and with a
		// different charge rule.
		ArrayList<IdentifiedIon> identifiedTemp = new ArrayList<IdentifiedIon>();
		double precMS2 = Settings.getPrecisionMS2();
		double ms2Recalibration = Settings.getMs2Recalibration();
		boolean ms2Unit = Settings.getMS2Unit();
		boolean deisotoped = spectrum.isDeisotoped();
		int startIon = 0;

		// start iteration over peaklist
		for (int i = 0; i < peakList.length; i++) {
			SpectrumEntry thisEntry = peakList[i];

			double intensity = thisEntry.getIntensity();
			double relIntensity = thisEntry.getRelIntensity();

			// check if peak is noise
			if (thisEntry.isNoise())
				continue;

			double meas;
			meas = thisEntry.getMass();
			for (int j = startIon; j < ionList.size(); j++) {

				Ion ion = ionList.get(j);

				// both charge states are compatible
				if (thisEntry.getCharge() == ion.getCharge() || !deisotoped) {

					// Charges are ignored for spectra that are not deisotoped; for deisotoped
					// spectra peak and ion charge must be equal.
					double calc = ion.getRealMass();
					double dev = meas - calc;

					// calculation of deviation rel or abs
					if (ms2Unit != false) {
						dev = (dev / meas) * 1000000 - ms2Recalibration;
					}

					if (Math.abs(dev) < precMS2) {
						identifiedTemp.add(new IdentifiedIon(ion, meas, intensity, relIntensity));
					} else {
						if (dev > 0) {
							startIon = j;
							continue;
						} else
							break;
					}

				}
			}
		}

		// eliminating duplicate results by charge, type or intensity
		for (int i = 0; i < identifiedTemp.size(); i++) {
			for (int j = i; j < identifiedTemp.size(); j++) {
				IdentifiedIon ionI = identifiedTemp.get(i);
				IdentifiedIon ionJ = identifiedTemp.get(j);
				if (ionI.getIon().equals(ionJ.getIon())) {
					if (ionI.getIntensity() > ionJ.getIntensity()) {
						identifiedTemp.set(j, ionI);
					} else {
						identifiedTemp.set(i, ionJ);
					}
				}
			}
		}

		// identified without duplicates
		LinkedHashSet<IdentifiedIon> uniqueList = new LinkedHashSet<IdentifiedIon>(identifiedTemp);
		ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>(uniqueList);
		return identified;
	}

	private double preScore(ArrayList<Ion> ionList) {
		// Quick filter: share of relative intensity in the prescore peaks explained by ionList, or
		// 0 when too few fragments match.
		SpectrumEntry[] preScoreSpec = spectrum.getPreScoreSpec();

		// This local sum shadows the field and adds relative, not absolute, intensities.
		double peakSum = 0;

		// Settings for matching ions with losses
		int lossSetting = Settings.getLossSetting();
		int maxLosses = Settings.getMaxLosses();
		boolean includeSpecificLoss = Settings.getIncludeSpecific();

		// Settings for tolerant spectrum comparison
		double precMS2 = Settings.getPrecisionMS2();
		double ms2Recalibration = Settings.getMs2Recalibration();

		ArrayList<IdentifiedIon> identifiedTemp = new ArrayList<IdentifiedIon>();
		ArrayList<SpectrumEntry> primaryUnidentified = new ArrayList<SpectrumEntry>();
		boolean ms2Unit = Settings.getMS2Unit();
		boolean found = false;
		int startIon = 0;

		for (int i = 0; i < preScoreSpec.length; i++) {
			SpectrumEntry thisEntry = preScoreSpec[i];

			if (thisEntry.isNoise())
				continue;

			found = false;
			double meas = thisEntry.getMass();
			double relIntensity = thisEntry.getRelIntensity();
			double intensity = thisEntry.getIntensity();

			// Every non-noise peak counts toward the total, matched or not.
			peakSum = peakSum + relIntensity;

			for (int j = startIon; j < ionList.size(); j++) {

				Ion ion = ionList.get(j);

				if (thisEntry.getCharge() == 0 || thisEntry.getCharge() == ion.getCharge()) {

					double calc = ion.getRealMass();
					double dev = meas - calc;

					// calculation of deviation rel or abs
					if (ms2Unit != false)
						dev = (dev / meas) * 1000000 - ms2Recalibration;

					if (Math.abs(dev) < precMS2) {
						found = true;
						// A matched precursor is recorded with zero relative intensity, but its
						// peak still counts as found and so never adds to the missed sum.
						if (ion.getType() == 'P')
							relIntensity = 0.0;
						identifiedTemp.add(new IdentifiedIon(ion, meas, intensity, relIntensity));
					} else {
						if (dev > 0) {
							startIon = j;
							continue;
						} else
							break;
					}
				}
			}

			// Unmatched peaks are kept for the secondary loss search or for the missed sum.
			if (!found)
				primaryUnidentified.add(thisEntry);
		}

		// Check if a minimal amount of fragments is matched on each peptide
		Set<String> pep1Fragments = new HashSet<String>();
		Set<String> pep2Fragments = new HashSet<String>();

		int minFragmentCount = Settings.getMinFragmentCount();
		// Stays true unless enough distinct fragmentation sites match on peptide 1 and, for inter-
		// and intraprotein links, on peptide 2.
		boolean abort = true;
		boolean deadEndOrIntrapeptide = candidate.getCrossLinkType() == Candidate.DEADEND
				|| candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE;
		for (IdentifiedIon ion : identifiedTemp) {
			int pep = ion.getPeptide();

			// Only ions with a count above 1 take part; sites are collected as strings so repeated
			// sites count once.
			if (ion.getIon().getCount() > 1) {
				if (pep == 1)
					pep1Fragments.add(ion.toUniqueFragmentationSiteString());
				if (pep == 2)
					pep2Fragments.add(ion.toUniqueFragmentationSiteString());

				// Dead ends and intrapeptide links need the threshold on peptide 1 only.
				if (pep1Fragments.size() >= minFragmentCount
						&& (pep2Fragments.size() >= minFragmentCount || deadEndOrIntrapeptide)) {
					abort = false;
					break;
				}
			}
		}

        /*
         * If there are not enough fragments on each peptide to proceed this
		 * candidate will be skipped
		 */
		if (abort)
			return 0;

		// for losses setting 2 a second list is generated that focuses on the
		// matched ions
		double missedSum = 0;
		// Loss variants are built only from matched ions and used only to rescue peaks the first
		// pass missed.
		if (lossSetting == 2) {
			ArrayList<Ion> secondaryList = new ArrayList<Ion>();

			for (int i = 0; i < identifiedTemp.size(); i++) {
				Ion cIon = identifiedTemp.get(i).getIon();
				Ion modIon = cIon;
				if (cIon.getType() == 'P' && cIon.getMassLoss() == 0)
					continue;

				if (includeSpecificLoss)
					secondaryList.add(modIon.specificloss());
				int maximum = Math.min(cIon.getMaxWaterLoss(), maxLosses);
				modIon = cIon;
				for (int j = 0; j < maximum; j++) {
					modIon = modIon.waterloss();
					secondaryList.add(modIon);
				}

				maximum = Math.min(cIon.getMaxAmineLoss(), maxLosses);
				modIon = cIon;
				for (int j = 0; j < maximum; j++) {
					modIon = modIon.amineloss();
					secondaryList.add(modIon);
				}
			}
			try {
				Collections.sort(secondaryList, new SortIons());
			} catch (Exception e) {
			}

			// getting all unidentified primary ions
			startIon = 0;
			// startIon is reset above because this pass walks a different ion list.
			for (int i = 0; i < primaryUnidentified.size(); i++) {
				SpectrumEntry thisEntry = primaryUnidentified.get(i);
				if (thisEntry.isNoise())
					continue;

				found = false;
				double meas = thisEntry.getMass();
				double relIntensity = thisEntry.getRelIntensity();

				if (secondaryList.size() > 0) {
					for (int j = startIon; j < secondaryList.size(); j++) {

						Ion ion = secondaryList.get(j);

						if (thisEntry.getCharge() == 0 || thisEntry.getCharge() == ion.getCharge()) {

							double calc = ion.getRealMass();
							double dev = meas - calc;

							// calculation of deviation rel or abs
							if (ms2Unit != false)
								dev = (dev / meas) * 1000000 - ms2Recalibration;

							if (Math.abs(dev) < precMS2) {
								found = true;
							} else {
								if (dev > 0) {
									startIon = j;
									continue;
								} else
									break;
							}

						}
					}
				}

				// Peaks found by no loss variant add their relative intensity to the missed sum.
				if (!found)
					missedSum = missedSum + relIntensity;
			}

		} else
		// for other losses settings unidentified primary ions are sufficient
		{

			// getting all unidentified primary ions
			for (SpectrumEntry entry : primaryUnidentified) {
				// Without setting 2 every peak missed in the first pass counts as missed.
				missedSum = missedSum + entry.getRelIntensity();
			}
		}

		// E.g. total relative intensity 10 with 3 missed gives 1 − 3/10 = 0.7.
		return 1.0 - (missedSum / peakSum);
	}

	/* preScore with ionList calculation */
	public double preScore() {
		// Builds the ion list from every link site, without linker fragments, before prescoring.
		return preScore(getAllPossibleIons());
	}

	/* CoreResult calculation for StavroX */
	public CoreResult getCoreResultStavroX(ArrayList<Ion> ionList) {
		// Scores with four subscores, each compared against the same match on shifted decoy
		// spectra.
		ArrayList<Aminoacid> aaSpecificLoss = Settings.getSpecificLossAminoacids();
		// Row 0 is the real match and rows 1..2·depth the decoys, so 11 rows allow depths up to 5.
		double[][] scores = new double[11][4];
		double[] subScores = new double[4];
		CoreResult result = new CoreResult();
		double mod;

		/* get spectrum parameter for getting linear Fit */

		int specSize = spectrum.getDataCount();
		// Smooths the peak count: 0 peaks gives 200, 100 peaks gives 231 and 1000 peaks gives
		// 1548.
		specSize = (int) (specSize - 200 + Math.sqrt(Math.pow((400 - specSize), 2) + 200 * specSize));
		int scorecount = 0;

		Peptide pep1 = candidate.getPeptide(true);
		Peptide pep2 = candidate.getPeptide(false);
		int pepLength1 = pep1.getSequence().length();
		int pepLength2 = pep2.getSequence().length();

		ArrayList<Series> seriesList = new ArrayList<Series>();
		int lossSetting = Settings.getLossSetting();
		int maxLosses = Settings.getMaxLosses();
		boolean includeSpecificLoss = Settings.getIncludeSpecific();

		// calculate losses

		// after this step ionList contains all fragments (including losses)!
		seriesList.clear();
		// ionList is extended in place, so the caller's list gains the loss ions too.
		int ionCount = ionList.size();
		Ion cIon;
		if (lossSetting == 3) {
			for (int i = 0; i < ionCount; i++) {
				cIon = ionList.get(i);
				if (includeSpecificLoss) {
					ionList.add(cIon.specificloss());
				}
				for (int j = 0; j < Math.min(cIon.getMaxWaterLoss(), maxLosses); j++) {
					cIon = cIon.waterloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (int j = 0; j < Math.min(cIon.getMaxAmineLoss(), maxLosses); j++) {
					cIon = cIon.amineloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (Aminoacid aa : aaSpecificLoss) {
					Ion ion = cIon.aaSpecificLoss(aa);
					if (ion != null)
						ionList.add(ion);
				}
			}
		}
		// sort list
		try {
			// Only a NullPointerException from sorting is swallowed here.
			Collections.sort(ionList, new SortIons());
		} catch (NullPointerException e) {
		}
        
		/*
		 * matching candidate with spectrum with decoys at + and - 1.9 Th to
		 * get peptide specific score
		 */

		double score = 0;

		// Depth d yields offsets 0, +1.9, −1.9, … ±1.9·d; depth 2 gives five comparisons.
		int depth = Settings.getScoreDepth();

		// The first round runs once for the real spectrum; each later round runs twice, once per
		// sign.
		for (int decoySpectra = 0; decoySpectra <= depth; decoySpectra++) {
			int max;
			if (decoySpectra == 0)
				max = 1;
			else
				max = 2;
			for (int specDecoy = 0; specDecoy < max; specDecoy++) {

				double specDec = 0;
				if (specDecoy == 0)
					specDec = decoySpectra * 1.9;
				else
					specDec = -decoySpectra * 1.9;

				// Each offset is matched against the same expanded ion list.
				ArrayList<IdentifiedIon> identified = compareSpecToIonList(ionList, specDec);

				seriesList.clear();
				for (int i = 0; i < identified.size(); i++) {
					IdentifiedIon ion = identified.get(i);
					seriesList.add(new Series(ion.getIon().toSortString(), ion.getIon().getCount(), 0.0));
				}
				try {
					Collections.sort(seriesList, new SortSeries());
				} catch (Exception e) {
				}

				// identify series factors
				double seriesFactorA = 0;
				double seriesFactorB = 0;

				// A series is a run of matched ions with the same sort string and counts rising by
				// 1; each run of at least 2 adds its length squared.
				if (seriesList.size() > 0) {
					int minLength = 2;
					int peptide;

					int length = 1;
					Series temp;
					Series last = seriesList.get(0);
					for (int i = 1; i < seriesList.size(); i++) {

						// The peptide of a run is read from the sort string's first character;
						// other prefixes count toward neither factor.
						if (last.getIon().startsWith("1"))
							peptide = 1;
						else if (last.getIon().startsWith("2"))
							peptide = 2;
						else
							peptide = 0;

						temp = seriesList.get(i);
						// Counts 2, 3, 4 on the same peptide 1 series form a run of 3 that adds 9
						// to seriesFactorA.
						if (temp.getIon().equals(last.getIon())) {
							if (temp.getCount() - last.getCount() == 1)
								length++;
							else {
								if (length >= minLength) {
									if (peptide == 1) {
										seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
									} else if (peptide == 2) {
										seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
									}
								}
								length = 1;
							}
						} else {
							if (length >= minLength) {
								if (peptide == 1) {
									seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
								} else if (peptide == 2) {
									seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
								}
							}
							length = 1;
						}
						last = temp;
						// The last run is only flushed here, since no later element can close it.
						if (i == seriesList.size() - 1) {
							if (length >= minLength) {
								if (peptide == 1) {
									seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
								} else if (peptide == 2) {
									seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
								}
							}
						}
					}
				}

				// for losses setting 2 a second list is generated that focuses
				// on the matched ions
				if (lossSetting == 2) {
					// getting possible losses
					ArrayList<Ion> secondaryList = new ArrayList<Ion>();

					for (int i = 0; i < identified.size(); i++) {
						cIon = identified.get(i).getIon();
						if (cIon.getType() == 'P' && cIon.getMassLoss() == 0)
							continue;

						if (includeSpecificLoss) {
							secondaryList.add(cIon.specificloss());
						}
						Ion modIon;
						int maximum = Math.min(cIon.getMaxWaterLoss(), maxLosses);
						modIon = cIon;
						for (int j = 0; j < maximum; j++) {
							modIon = modIon.waterloss();
							secondaryList.add(modIon);
						}

						maximum = Math.min(cIon.getMaxAmineLoss(), maxLosses);
						modIon = cIon;
						for (int j = 0; j < maximum; j++) {
							modIon = modIon.amineloss();
							secondaryList.add(modIon);
						}
					}

					// calculating the number of losses for the matched ions

					try {
						Collections.sort(secondaryList, new SortIons());
					} catch (Exception e) {
					}
					if (secondaryList.size() > 0) {
						ArrayList<IdentifiedIon> secondary = compareSpecToIonList(secondaryList, specDec);
						identified.addAll(secondary);
					}
				}

				// Only the real comparison's matches, including secondary loss matches, are stored
				// on the result.
				if (decoySpectra == 0)
					result.setIdentified(identified);

				// get intensity factor
				double hitSum = 0;

				for (int i = 0; i < identified.size(); i++) {
					IdentifiedIon identifiedIon = identified.get(i);
					// Each match adds its ion probability × intensity × (1 − relative deviation)
					// to the hit sum.
					mod = identifiedIon.getIon().getIon().getProbabilty();

					double intensity = identifiedIon.getIntensity();
					double relDeviation = (1 - identifiedIon.getRelDeviation());
					hitSum = hitSum + (mod * intensity * relDeviation);

				}

				// calculate ratio
				double intensityRatio = hitSum / peakSum;

				// Hits include secondary loss matches when setting 2 is active.
				int hits = identified.size();

				// calculate StavroX score
				scores[scorecount][0] = (double) hits / (double) specSize;
				// E.g. lengths 10 and 8 with factors 9 and 4 give 1/(1.11 + 2) ≈ 0.32; a factor of
				// 0 makes its term infinite and the subscore 0.
				scores[scorecount][1] = 1 / (pepLength1 / seriesFactorA + pepLength2 / seriesFactorB);
				scores[scorecount][2] = intensityRatio;
				// Hit count over the size of the expanded ion list.
				scores[scorecount][3] = (double) hits / ionList.size();
				scorecount++;
			}
		}

		double mid;
		double dev;
		// compare best score with the decoy scores
		for (int sub = 0; sub < subScores.length; sub++) {
			// Mean and sample standard deviation of the decoy rows; their sum is the threshold
			// each real subscore is measured against.
			mid = 0;
			for (int i = 1; i < depth * 2 + 1; i++)
				mid = mid + scores[i][sub];

			mid = mid / (double) (depth * 2);

			dev = 0;
			for (int i = 1; i < depth * 2 + 1; i++)
				dev = dev + Math.pow((mid - scores[i][sub]), 2.0);

			dev = dev / (double) (depth * 2 - 1);
			dev = Math.sqrt(dev);

			subScores[sub] = mid + dev;
		}

		/* generate scores and calculate with fit values */
		double[] subScoreValues = new double[4];

		// Each value is the real subscore minus that threshold; the fits map it onto a factor that
		// falls as the value rises.
		subScoreValues[0] = scores[0][0] - subScores[0];
		// sigmoidalFit gives 0.5 at x = 0.0215; a NaN power, for instance from a negative x with
		// this non-integer exponent, yields 1.
		subScores[0] = sigmoidalFit(4.57682, 0.0215, subScoreValues[0]) + 0.0001;

		subScoreValues[1] = scores[0][1] - subScores[1];
		// At x = 0 this double exponential gives 0.5156 + 0.4844 + 0.0001 = 1.0001.
		subScores[1] = doubleExpFit(0.5156, 38.2024, 0.4844, 5.8295, subScoreValues[1]);

		subScoreValues[2] = scores[0][2] - subScores[2];
		subScores[2] = sigmoidalFit(3.8456, 0.2373, subScoreValues[2]) + 0.0001;

		subScoreValues[3] = scores[0][3] - subScores[3];
		subScores[3] = doubleExpFit(0.4962, 16.3062, 0.5038, 16.2934, subScoreValues[3]);

		/* calculate final score */
		score = -15 * Math.log10(subScores[0] * subScores[1] * subScores[2] * subScores[3]);

		// if match of spectrum is bad and score is negative, score is set to 0
		if (score < 0)
			score = 0;

		// The score was computed as −15·log10 of the product of the four fitted subscores and
		// clipped at 0; a product of 0.0001 gives 60.
		result.setXLinkScore(score);
		result.setSubScores(subScores);
		result.setSubScoreValues(subScoreValues);

		return result;

	}

	/* CoreResult calculation for MeroX */
	public CoreResult getCoreResultMeroX(ArrayList<Ion> ionList, LinkPositions linkPos) {
		// Scores like StavroX but replaces the intensity subscore with a cross-linker fragment
		// factor and weights the result by both peptides' own scores.
		ArrayList<Aminoacid> aaSpecificLoss = Settings.getSpecificLossAminoacids();
		double[][] scores = new double[11][4];
		double[] subScores = new double[4];
		CoreResult result = new CoreResult();

		int specSize = spectrum.getDataCount();
		specSize = (int) (specSize - 200 + Math.sqrt(Math.pow((400 - specSize), 2) + 200 * specSize));

		boolean oneIsOne = linkPos.getOneIsOne();
		Ion ion;
		CrossLinker xl = candidate.getLinker();
		boolean isLight = xl.isLight();

		int depth = Settings.getScoreDepth();

		ArrayList<CrossLinkFragment> mod1;
		ArrayList<CrossLinkFragment> mod2;
		
        // Fragment sides follow the link orientation exactly as in calculateIons.
        if (oneIsOne) {
			mod1 = xl.getModSite1(isLight);
			mod2 = xl.getModSite2(isLight);
		} else {
			mod1 = xl.getModSite2(isLight);
			mod2 = xl.getModSite1(isLight);
		}

		int scorecount = 0;

		Peptide pep1 = candidate.getPeptide(true);
		Peptide pep2 = candidate.getPeptide(false);
		int pepLength1 = pep1.getSequence().length();
		int pepLength2 = pep2.getSequence().length();
		Molecules.Ion pepIon;

		int charge = spectrum.getCharge();
		ArrayList<Ion> xlFragmentList = new ArrayList<Ion>();

		int lossSetting = Settings.getLossSetting();
		int maxLosses = Settings.getMaxLosses();
		boolean includeSpecificLoss = Settings.getIncludeSpecific();

		// calculate losses
		xlFragmentList.clear();
		// Only essential fragments count; their numbers fix the block size in xlFragmentList and
		// foundXlFragments.
		int mod1Size = 0;
		int mod2Size = 0;
		for (CrossLinkFragment mod : mod1)
			if (mod.isEssential())
				mod1Size++;
		for (CrossLinkFragment mod : mod2)
			if (mod.isEssential())
				mod2Size++;

		// For each charge the list holds a block of peptide 1 essential fragments followed by
		// peptide 2 essential fragments, so its length is (mod1Size + mod2Size) × charge.
		for (int k = 1; k <= charge; k++) {
			int maxWaterLoss = pep1.getMaxWaterloss() + pep2.getMaxWaterloss();
			int maxAmineLoss = pep1.getMaxAmineloss() + pep2.getMaxAmineloss();

			for (int l = 0; l < mod1.size(); l++) {
				CrossLinkFragment mod = mod1.get(l);
				pepIon = new Molecules.Ion(mod.getName(), 'F', 0, candidate.getPeptide(true).getMass() + mod.getMass(),
						candidate.isLight());
				ion = new Ion(pepIon, k, 0L, 1, candidate.getPep1Letter(), mod);
				maxWaterLoss = pep1.getMaxWaterloss();
				maxAmineLoss = pep1.getMaxAmineloss();
				ion.setMaxWaterLoss(maxWaterLoss);
				ion.setMaxAmineLoss(maxAmineLoss);
				if (mod.isEssential())
					xlFragmentList.add(ion);
			}
			for (int l = 0; l < mod2.size(); l++) {
				CrossLinkFragment mod = mod2.get(l);
				pepIon = new Molecules.Ion(mod.getName(), 'F', 0, candidate.getPeptide(false).getMass() + mod.getMass(),
						candidate.isLight());
				ion = new Ion(pepIon, k, 0L, 2, candidate.getPep2Letter(), mod);
				maxWaterLoss = pep2.getMaxWaterloss();
				maxAmineLoss = pep2.getMaxAmineloss();
				ion.setMaxWaterLoss(maxWaterLoss);
				ion.setMaxAmineLoss(maxAmineLoss);
				if (mod.isEssential())
					xlFragmentList.add(ion);
			}
		}

		Ion cIon;
		int ionCount = ionList.size();
		// As in the StavroX path, the caller's list is expanded in place, here also with
		// amino-acid specific losses.
		if (lossSetting == 3) {
			for (int i = 0; i < ionCount; i++) {
				cIon = ionList.get(i);
				if (includeSpecificLoss)
					ionList.add(cIon.specificloss());

				for (int j = 0; j < Math.min(cIon.getMaxWaterLoss(), maxLosses); j++) {
					cIon = cIon.waterloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (int j = 0; j < Math.min(cIon.getMaxAmineLoss(), maxLosses); j++) {
					cIon = cIon.amineloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (Aminoacid aa : aaSpecificLoss) {
					Ion ion2 = cIon.aaSpecificLoss(aa);
					if (ion2 != null)
						ionList.add(ion2);
				}
			}
		}

		// sort list
		try {
			Collections.sort(ionList, new SortIons());
		} catch (Exception e) {
		}

		for (int decoySpectra = 0; decoySpectra <= depth; decoySpectra++) {
			int max;
			if (decoySpectra == 0)
				max = 1;
			else
				max = 2;
			for (int specDecoy = 0; specDecoy < max; specDecoy++) {

				double specDec = 0;
				if (specDecoy == 0)
					specDec = decoySpectra * 1.9;
				else
					specDec = -decoySpectra * 1.9;

				// Matching uses the same decoy offsets as the StavroX path.
				ArrayList<IdentifiedIon> identified = compareSpecToIonList(ionList, specDec);

				// get xl factor
				double[] foundXlFragments = new double[(mod1Size + mod2Size) * charge];

				for (int i = 0; i < foundXlFragments.length; i++) {
					foundXlFragments[i] = 0;
				}
				/* Checks if there are XL fragments between matched ions */
				for (int i = 0; i < identified.size(); i++) {
					IdentifiedIon ion2 = identified.get(i);
					if (ion2.getIon().getType() != 'F')
						continue;
					// foundXlFragments index j lines up with xlFragmentList index j, holding the
					// matched relative intensity or 0.
					for (int j = 0; j < xlFragmentList.size(); j++) {
						if (xlFragmentList.get(j).equals(ion2.getIon())) {
							foundXlFragments[j] = ion2.getRelIntensity();
						}
					}
				}

				double xlFactor = 0;
				double add;

				// Per charge block it adds the product over peptide 1 fragments, the product over
				// peptide 2 fragments and twice the product over all; intensities 0.4 and 0.5 give
				// 0.4 + 0.5 + 0.4 = 1.3.
				for (int i = 0; i < xlFragmentList.size(); i = i + mod1Size + mod2Size) {
					add = foundXlFragments[i];
					for (int j = 1; j < mod1Size; j++)
						add = add * foundXlFragments[i + j];
					xlFactor = xlFactor + (add);

					add = foundXlFragments[i + mod1Size];
					for (int j = mod1Size + 1; j < mod1Size + mod2Size; j++)
						add = add * foundXlFragments[i + j];
					xlFactor = xlFactor + (add);

					add = foundXlFragments[i];
					for (int j = 1; j < mod1Size + mod2Size; j++)
						add = add * foundXlFragments[i + j];
					xlFactor = xlFactor + (2 * add);

				}

				// for losses setting 2 a second list is generated that focuses
				// on the matched ions
				if (lossSetting == 2) {
					// getting possible losses
					ArrayList<Ion> secondaryList = new ArrayList<Ion>();

					// Unlike the StavroX path, setting 2 here also adds amino-acid specific losses
					// of matched ions.
					for (int i = 0; i < identified.size(); i++) {
						cIon = identified.get(i).getIon();
						if (cIon.getType() == 'P' && cIon.getMassLoss() == 0)
							continue;

						if (includeSpecificLoss)
							secondaryList.add(cIon.specificloss());

						int maximum = Math.min(cIon.getMaxWaterLoss(), maxLosses);
						Ion modIon = cIon;
						for (int j = 0; j < maximum; j++) {
							modIon = modIon.waterloss();
							secondaryList.add(modIon);
						}

						maximum = Math.min(cIon.getMaxAmineLoss(), maxLosses);
						modIon = cIon;
						for (int j = 0; j < maximum; j++) {
							modIon = modIon.amineloss();
							secondaryList.add(modIon);
						}

						// amino acid specific losses
						for (Aminoacid aa : aaSpecificLoss) {
							Ion aaIon = cIon.aaSpecificLoss(aa);
							if (aaIon != null)
								secondaryList.add(aaIon);
						}

					}

					/* calculating the number of losses for the matched ions */
					try {
						Collections.sort(secondaryList, new SortIons());
					} catch (Exception e) {
					}
					if (secondaryList.size() > 0) {
						ArrayList<IdentifiedIon> secondary = compareSpecToIonList(secondaryList, specDec);
						for (int i = 0; i < secondary.size(); i++) {
							identified.add(secondary.get(i));
						}

					}
				}

				// Only the real comparison is stored as the result's identified ions.
				if (decoySpectra == 0)
					result.setIdentified(identified);

				// get series factor
				ArrayList<Series> seriesList = new ArrayList<Series>();
				seriesList.clear();
				for (int i = 0; i < identified.size(); i++) {
					IdentifiedIon ion2 = identified.get(i);
					seriesList.add(new Series(ion2.getIon().toSortString(), ion2.getIon().getCount(), 0.0));
				}
				try {
					Collections.sort(seriesList, new SortSeries());
				} catch (Exception e) {
				}
				double seriesFactorA = 0;
				double seriesFactorB = 0;

				if (seriesList.size() > 0) {
					int minLength = 2;
					int peptide;

					int length = 1;
					Series temp;
					Series last = seriesList.get(0);
					for (int i = 1; i < seriesList.size(); i++) {
						if (last.getIon().startsWith("1"))
							peptide = 1;
						else if (last.getIon().startsWith("2"))
							peptide = 2;
						else
							peptide = 0;

						temp = seriesList.get(i);
						if (temp.getIon().equals(last.getIon())) {
							if (temp.getCount() - last.getCount() == 1)
								length++;
							else {
								if (length >= minLength) {
									if (peptide == 1) {
										seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
									} else if (peptide == 2) {
										seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
									}
								}
								length = 1;
							}
						} else {
							if (length >= minLength) {
								if (peptide == 1) {
									seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
								} else if (peptide == 2) {
									seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
								}
							}
							length = 1;
						}
						last = temp;
						if (i == seriesList.size() - 1) {
							if (length >= minLength) {
								if (peptide == 1) {
									seriesFactorA = seriesFactorA + Math.pow(length, 2.0);
								} else if (peptide == 2) {
									seriesFactorB = seriesFactorB + Math.pow(length, 2.0);
								}
							}
						}
					}
				}
				// Outside interprotein links both factors become half of peptide 1's factor; e.g.
				// A = 18 gives A = B = 9.
				if (candidate.getCrossLinkType() != Candidate.INTERPROTEIN) {
					seriesFactorA = seriesFactorA / 2;
					seriesFactorB = seriesFactorA;
				}

				// Counted after secondary matches are appended.
				int hits = identified.size();
				// calculate MeroX score
				scores[scorecount][0] = (double) hits / (double) specSize;
				scores[scorecount][1] = 1 / (pepLength1 / seriesFactorA + pepLength2 / seriesFactorB);
				// The cross-linker fragment factor takes the place of the StavroX intensity ratio.
				scores[scorecount][2] = xlFactor;
				scores[scorecount][3] = (double) hits / ionList.size();
				scorecount++;
			}
		}

		double mid, dev;
		// compare first score with the decoy scores
		for (int sub = 0; sub < subScores.length; sub++) {
			// Same decoy mean plus standard deviation threshold as in the StavroX path.
			mid = 0;
			for (int i = 1; i < depth * 2 + 1; i++)
				mid = mid + scores[i][sub];

			mid = mid / (double) (depth * 2);

			dev = 0;
			for (int i = 1; i < depth * 2 + 1; i++)
				dev = dev + Math.pow((mid - scores[i][sub]), 2.0);

			dev = dev / (double) (depth * 2 - 1);
			dev = Math.sqrt(dev);

			subScores[sub] = mid + dev;
		}

		/* generate scores and calculate with fit values */
		double[] subScoreValues = new double[4];

		// e^(−31.7818·x) is 1 at x = 0 and shrinks as the real subscore beats the decoys by more.
		subScoreValues[0] = scores[0][0] - subScores[0];
		subScores[0] = Math.exp(-31.7818 * subScoreValues[0]) + 0.0001;

		subScoreValues[1] = scores[0][1] - subScores[1];
		// Half value at x = 0.29.
		subScores[1] = sigmoidalFit(6.667, 0.29, subScoreValues[1]) + 0.0001;

		subScoreValues[2] = scores[0][2] - subScores[2];
		// The floor of 0.05 keeps a missing linker fragment factor from dominating the product.
		subScores[2] = sigmoidalFit(8.4893, 0.8319, subScoreValues[2]) + 0.05;

		subScoreValues[3] = scores[0][3] - subScores[3];
		subScores[3] = Math.exp(-35.0078 * subScoreValues[3]) + 0.0001;

		// E.g. a product of 0.001 gives 45.
		double simpleScore = -15 * Math.log10(subScores[0] * subScores[1] * subScores[2] * subScores[3]);

		/* calculate final Score */
		double score = 2 * simpleScore * (1 - 0.5 * sigmoidalFit(2, 15, pep1.getPepScore()))
				* (1 - 0.5 * sigmoidalFit(2, 15, pep2.getPepScore()));

		// The final score is already computed, so the clipping here only affects the stored simple
		// score.
		if (simpleScore < 0)
			simpleScore = 0;

		// Each peptide factor is 1 − 0.5·sigmoid(pepScore / 15): 0.5 at pepScore 0, 0.75 at 15 and
		// near 1 for high values, so the score ranges from 0.5 to 2 times the simple score.
		result.setXLinkScore(score);
		result.setSimpleScore(simpleScore);
		result.setSubScores(subScores);
		result.setSubScoreValues(subScoreValues);

		return result;

	}

	/* Fit values for score calculation */
	private static double doubleExpFit(double a, double b, double c, double d, double x) {
		// Returns 1 instead of NaN or infinity so the logarithm of the product stays finite.
		double result = a * Math.exp(-b * x) + c * Math.exp(-d * x) + 0.0001;
		if (Double.isNaN(result) || Double.isInfinite(result))
			return 1;
		else
			return result;
	}

	/* Fit values for score calculation */
	private static double sigmoidalFit(double b, double x0, double x) {
		// Equals 0.5 at x = x0 and falls toward 0 as x grows; NaN or infinite results become 1.
		double result = 1 / (1 + Math.pow(x / x0, b));
		if (Double.isNaN(result) || Double.isInfinite(result))
			return 1;
		else
			return result;
	}

	/* Scoring of possible linkSites in dependence of all others */
	public ArrayList<LinkPositions> scoreSitesPairwise(ArrayList<LinkPositions> linkPosArrayList) {

		// Builds a pairwise ratio matrix from scoreSite, normalizes its columns and uses row means
		// as each site's percentage chance.
		int combinations = linkPosArrayList.size();
		// Added to both chances so a 0% result never yields a zero or infinite ratio.
		double add = 100.0 / 9.0;
		double[][] scoreMatrix;
		if (combinations > 1) {
			scoreMatrix = new double[combinations][combinations];
			for (int i = 0; i < combinations; i++) {
				for (int j = i; j < combinations; j++) {
					if (i == j)
						scoreMatrix[i][j] = 1;
					else {
						LinkPositions[] tempList = scoreSite(linkPosArrayList.get(i), linkPosArrayList.get(j));
						// scoreSite writes chances onto the LinkPositions objects; they are
						// overwritten again at the end.
						double score = (tempList[0].getChance() + add) / (tempList[1].getChance() + add);
						scoreMatrix[i][j] = score;
						scoreMatrix[j][i] = 1 / score;
					}
				}
			}
			// Each column is scaled to sum to 1.
			for (int j = 0; j < combinations; j++) {
				double sum = 0;
				for (int i = 0; i < combinations; i++)
					sum = sum + scoreMatrix[i][j];

				for (int i = 0; i < combinations; i++)
					scoreMatrix[i][j] = scoreMatrix[i][j] / sum;

			}

			double weight;

			// E.g. chances 80 and 20 give a ratio of 91.11 / 31.11 ≈ 2.93; both normalized columns
			// become 0.745 and 0.255, so the chances end as 74 and 25.
			for (int i = 0; i < combinations; i++) {
				weight = 0;
				for (int j = 0; j < combinations; j++)
					weight = weight + scoreMatrix[i][j];

				weight = weight / (double) combinations;
				linkPosArrayList.get(i).setChance((int) (100 * weight));

			}
		} else
			linkPosArrayList.get(0).setChance(100);

		return linkPosArrayList;
	}

	/*
	 * scores two linkpositions against each other in a pairwise manner
	 */
	private LinkPositions[] scoreSite(LinkPositions pos1, LinkPositions pos2) {
		// Compares two placements by scoring only fragments in the window where their site
		// positions differ, separately for each peptide.
		LinkPositions[] linkPosArray = new LinkPositions[2];
		linkPosArray[0] = pos1;
		linkPosArray[1] = pos2;

		int pepLength1 = candidate.getPeptide(true).getLength();
		int pepLength2 = candidate.getPeptide(false).getLength();

		CrossLinker xl = candidate.getLinker();
		boolean isLight = xl.isLight();

		/* get minimum and maximum x-link site each */
		int min1 = 1000;
		// Sentinels: any position is below 1000 and above −1, so the first pass sets all four
		// bounds.
		int max1 = -1;
		int min2 = 1000;
		int max2 = -1;

		int position1;
		int position2;

		for (LinkPositions linkPos : linkPosArray) {
			position1 = linkPos.getIntPos1();
			position2 = linkPos.getIntPos2();

			// The window spans the lowest to highest site of both placements on each peptide.
			min1 = Math.min(min1, position1);
			max1 = Math.max(max1, position1);
			min2 = Math.min(min2, position2);
			max2 = Math.max(max2, position2);
		}

		/* calculates the candidate score for these LinkPositions pairwise */

		if (min1 < 1)
			min1 = 1;
		// Bounds are clamped to 1 and length − 1, the range of valid cleavage positions.
		if (min2 < 1)
			min2 = 1;
		if (max1 >= pepLength1)
			max1 = pepLength1 - 1;
		if (max2 >= pepLength2)
			max2 = pepLength2 - 1;

		double scoreSum1 = 0;
		double scoreSum2 = 0;
		int scorePos = 0;

		double[] scores1 = new double[2];
		double[] scores2 = new double[2];

		ArrayList<Ion> ionList;
		ArrayList<IdentifiedIon> identified;
		ArrayList<CrossLinkFragment> mod1;
		ArrayList<CrossLinkFragment> mod2;
		boolean nTerm;
		boolean cTerm;
		boolean oneIsOne;
		double score;

		// As in calculateIons, the PTM variant loop runs twice when the candidate has PTMs.
		int includePTMs = 0;
		if (candidate.containsPTM())
			includePTMs += 1;

		Ion ion;
		int charge = spectrum.getCharge();
		for (LinkPositions linkPos : linkPosArray) {

			ionList = new ArrayList<Ion>();
			oneIsOne = linkPos.getOneIsOne();

			/* assign cross-linker fragments to the peptides according to the link orientation */
			if (oneIsOne) {
				mod1 = xl.getModSite1(isLight);
				mod2 = xl.getModSite2(isLight);
			} else {
				mod1 = xl.getModSite2(isLight);
				mod2 = xl.getModSite1(isLight);
			}

			for (int b = 0; b <= includePTMs; b++) {
				ionList.clear();

				// The N- or C-terminal flag of each ion type decides how window position j maps to
				// a fragment length.
				for (int i = 0; i < ionType.length(); i++) {
					char type = ionType.charAt(i);
					nTerm = IonType.getIonType(type).isNTerminal();
					cTerm = IonType.getIonType(type).isCTerminal();

					for (int k = 1; k <= charge; k++) {
						// Cleavages from min1 up to max1 − 1 are the ones whose ions contain one
						// site but not the other.
						for (int j = min1; j < max1; j++) {
							if (nTerm) {
								ion = candidate.getIon(type, j, true, linkPos, k, null, b == 1);

								if (ion != null) {
									if (ion.isBranched()) {
										ionList.add(ion);
									}
								}
								for (int l = 0; l < mod1.size(); l++) {

									CrossLinkFragment mod = mod1.get(l);
									long modMass = mod.getMass();

									// Fragments with mass 0, Ion.WATER or Ion.AMMONIA are not used
									// as modifications here.
									if (modMass == 0 || modMass == Ion.WATER || modMass == Ion.AMMONIA)
										continue;

									// uses the XL fragment as modification
									ion = candidate.getIon(type, j, true, linkPos, k, mod, b == 1);
									if (ion != null) {
										if (ion.isBranched())
											ionList.add(ion);
									}
								}
							} else if (cTerm) {
								// C-terminal ions use pepLength1 − j so they cover the same
								// cleavage as the N-terminal ion at j.
								ion = candidate.getIon(type, pepLength1 - j, true, linkPos, k, null, b == 1);

								if (ion != null) {
									if (ion.isBranched()) {
										ionList.add(ion);
									}
								}
								for (int l = 0; l < mod1.size(); l++) {

									CrossLinkFragment mod = mod1.get(l);
									long modMass = mod.getMass();

									if (modMass == 0 || modMass == Ion.WATER || modMass == Ion.AMMONIA)
										continue;

									ion = candidate.getIon(type, pepLength1 - j, true, linkPos, k, mod, b == 1);
									if (ion != null) {
										if (ion.isBranched())
											ionList.add(ion);
									}
								}
							}
						}
					}
				}

				try {
					Collections.sort(ionList, new SortIons());
				} catch (Exception e) {
				}

				identified = compareSpecToIonList(ionList, 0);

				// The 0.001 floor keeps the score positive so the ratios and powers below stay
				// defined.
				score = 0.001;
				for (IdentifiedIon ion2 : identified) {
					score = score + ion2.getIntensity() * ion2.getIon().getProbability();
				}
				scores1[scorePos] = score;
				scoreSum1 += score;

				ionList.clear();

				for (int i = 0; i < ionType.length(); i++) {
					char type = ionType.charAt(i);
					nTerm = IonType.getIonType(type).isNTerminal();
					cTerm = IonType.getIonType(type).isCTerminal();

					for (int k = 1; k <= charge; k++) {
						for (int j = min2; j < max2; j++) {
							if (nTerm) {
								ion = candidate.getIon(type, j, false, linkPos, k, null, b == 1);

								if (ion != null) {
									if (ion.isBranched()) {
										ionList.add(ion);
									}
								}
								for (int l = 0; l < mod2.size(); l++) {

									CrossLinkFragment mod = mod2.get(l);
									long modMass = mod.getMass();

									if (modMass == 0 || modMass == Ion.WATER || modMass == Ion.AMMONIA)
										continue;

									// uses the XL fragment as modification
									ion = candidate.getIon(type, j, false, linkPos, k, mod, b == 1);
									if (ion != null) {
										if (ion.isBranched())
											ionList.add(ion);
									}
								}
							} else if (cTerm) {
								ion = candidate.getIon(type, pepLength2 - j, false, linkPos, k, null, b == 1);

								if (ion != null) {
									if (ion.isBranched()) {
										ionList.add(ion);
									}
								}
								for (int l = 0; l < mod2.size(); l++) {

									CrossLinkFragment mod = mod2.get(l);
									long modMass = mod.getMass();

									if (modMass == 0 || modMass == Ion.WATER || modMass == Ion.AMMONIA)
										continue;

									ion = candidate.getIon(type, pepLength2 - j, false, linkPos, k, mod, b == 1);
									if (ion != null) {
										if (ion.isBranched())
											ionList.add(ion);
									}
								}
							}
						}
					}
				}
			}
			try {
				Collections.sort(ionList, new SortIons());
			} catch (Exception e) {
			}

			// Peptide 2 uses the same scoring: intensity times ion probability over window
			// matches.
			identified = compareSpecToIonList(ionList, 0);

			score = 0.001;
			for (IdentifiedIon ion2 : identified) {
				score = score + ion2.getIntensity() * ion2.getIon().getProbability();
			}
			scores2[scorePos++] = score;
			scoreSum2 += score;

		}
		double[] scores = new double[2];

		double scoreSum = 0;

		for (int i = 0; i < 2; i++) {
			// Scores are raised to the fourth power before normalizing; scores1 2 and 1 with equal
			// scores2 give chances 94 and 6.
			score = (Math.pow(scores1[i], 4) / scoreSum1) * (Math.pow(scores2[i], 4) / scoreSum2);
			scores[i] = score;
			scoreSum = scoreSum + score;
		}

		scorePos = 0;
		for (LinkPositions linkPos : linkPosArray)
			linkPos.setChance((int) Math.round(100 * scores[scorePos++] / scoreSum));

		return linkPosArray;
	}

	/* Returns ion matches as ArrayList<IdentifiedIon> for a LinkPosition */
	public ArrayList<IdentifiedIon> getIons(LinkPositions linkPos) {
		// Returns the full match list for one site: internal and linker fragments, losses
		// according to the setting, no decoy shift.
		ArrayList<Aminoacid> aaSpecificLoss = Settings.getSpecificLossAminoacids();
		ArrayList<Ion> ionList = calculateIons(linkPos, true, true);
		int ionCount = ionList.size();
		int lossSetting = Settings.getLossSetting();
		int maxLosses = Settings.getMaxLosses();
		boolean includeSpecificLoss = Settings.getIncludeSpecific();

		// calculate losses
		Ion cIon;
		if (lossSetting == 3) {
			for (int i = 0; i < ionCount; i++) {
				cIon = ionList.get(i);
				if (includeSpecificLoss)
					ionList.add(cIon.specificloss());

				for (int j = 0; j < Math.min(cIon.getMaxWaterLoss(), maxLosses); j++) {
					cIon = cIon.waterloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (int j = 0; j < Math.min(cIon.getMaxAmineLoss(), maxLosses); j++) {
					cIon = cIon.amineloss();
					ionList.add(cIon);
				}
				cIon = ionList.get(i);
				for (Aminoacid aa : aaSpecificLoss) {
					Ion ion = cIon.aaSpecificLoss(aa);
					if (ion != null)
						ionList.add(ion);
				}
			}
		}
		try {
			Collections.sort(ionList, new SortIons());
		} catch (Exception e) {
		}

		// Matching runs on the real spectrum only, with offset 0.
		ArrayList<IdentifiedIon> identified = compareSpecToIonList(ionList, 0);

		// for losses setting 2 a second list is generated that focuses on the
		// matched ions
		if (lossSetting == 2) {
			// getting possible losses
			ArrayList<Ion> secondaryList = new ArrayList<Ion>();

			for (int i = 0; i < identified.size(); i++) {
				cIon = identified.get(i).getIon();
				Ion modIon = cIon;
				if (cIon.getType() == 'P' && cIon.getMassLoss() == 0)
					continue;

				if (includeSpecificLoss)
					secondaryList.add(modIon.specificloss());

				int maximum = Math.min(cIon.getMaxWaterLoss(), maxLosses);
				modIon = cIon;
				for (int j = 0; j < maximum; j++) {
					modIon = modIon.waterloss();
					secondaryList.add(modIon);
				}
				maximum = Math.min(cIon.getMaxAmineLoss(), maxLosses);
				modIon = cIon;
				for (int j = 0; j < maximum; j++) {
					modIon = modIon.amineloss();
					secondaryList.add(modIon);
				}
				for (Aminoacid aa : aaSpecificLoss) {
					Ion aaIon = cIon.aaSpecificLoss(aa);
					if (aaIon != null)
						secondaryList.add(aaIon);
				}
			}
			try {
				Collections.sort(secondaryList, new SortIons());
			} catch (Exception e) {
			}
			if (secondaryList.size() > 0) {
				ArrayList<IdentifiedIon> secondary = compareSpecToIonList(secondaryList, 0);
				for (int i = 0; i < secondary.size(); i++) {
					identified.add(secondary.get(i));
				}
				return identified;
			} else
				return identified;
		} else
			return identified;

	}


	/*
	 * Help methods for handling double values
	 */


	/* double to string with x decimal places */
	public static String doubleToString(double a, int digits) {
		// The decimal separator is forced to '.', whatever the default locale.
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');

		// Pattern "0.0" plus digits − 1 optional places: digits 3 gives "0.0##", so 3.14159 prints
		// as "3.142" and 1.5 as "1.5"; digits 0 or 1 always print one decimal.
		StringBuilder sb = new StringBuilder("0.0");

		for (int i = 0; i < digits - 1; i++)
			sb.append("#");

		DecimalFormat decimalFormat = new DecimalFormat(sb.toString(), decimalFormatSymbols);
		return decimalFormat.format(a);
	}

	/* double rounded to x decimal places */
	public static double doubleCutDigits(double a, int digits) {
		// Digits 0 to 8 pick the power of ten; any other value falls back to 100, i.e. two places.
		int pow = 100;

		switch (digits) {
			case 0:
				pow = 1;
				break;
			case 1:
				pow = 10;
				break;
			case 2:
				pow = 100;
				break;
			case 3:
				pow = 1000;
				break;
			case 4:
				pow = 10000;
				break;
			case 5:
				pow = 100000;
				break;
			case 6:
				pow = 1000000;
				break;
			case 7:
				pow = 10000000;
				break;
			case 8:
				pow = 100000000;
				break;
		}

		// E.g. 3.14159 with 3 digits rounds 3141.59 to 3142 and returns 3.142.
		return (((double) Math.round(a * pow)) / pow);
	}

	/*
	 * Help methods for handling dates
	 */

	/* String with date */
	public static String getDate() {
		// Uses the default locale's date and time pattern with " - " appended.
		SimpleDateFormat sdfDate = new SimpleDateFormat();
		Date now = Calendar.getInstance().getTime();
		return sdfDate.format(now) + " - ";
	}

	/* String with date for filename */
	public static String getFileDateTimeString() {
		// Two-digit year, month and day, a hyphen, then hour.minute, followed by an underscore.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HH.mm");
		Date now = Calendar.getInstance().getTime();
		return sdf.format(now) + "_";
	}

	/* String with date for filename */
	public static String getFileDateString() {
		// Two-digit year, month and day followed by an underscore.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		Date now = Calendar.getInstance().getTime();
		return sdf.format(now) + "_";
	}

	/* Returns last element in ArrayList */
	public static Object lastElement(ArrayList<?> array) {
		// An empty list makes this get(-1), which throws IndexOutOfBoundsException.
		return array.get(array.size() - 1);
	}
}
