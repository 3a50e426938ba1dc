/*
 * Holds the program's search, scoring and display settings as static state shared by every caller,
 * and converts that state to and from a line-based settings format. getSettingsLines renders
 * scalar KEY=value lines plus sections closed by END (elements, ion types, amino acids,
 * cross-linkers, protease sites, modifications), and save writes those lines to a file.
 * loadSettingsFromReader parses the same format back, clearing the collections first and falling
 * back to SettingsHandler's standard settings if parsing throws. A small MeroX.ini in the working
 * directory keeps preferences such as the update check and site flag through getProperty and
 * updateIni, and check builds an HTML summary of the active configuration.
 */
package Main;

import Central.Core;
import Central.IonType;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;
import FileHandler.StavroXResultHandler;

import GUI.MessageWindow;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.PostTranslationalModification;
import Molecules.ProteaseSite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Every member is static, so there is one configuration per program; loading overwrites it in
 * place, and each setter changes what all other readers see at once.
 */
public class Settings {
    /**
     * Set only by settingsLoaded(), which loadSettingsFromReader calls as its last step; nothing
     * in this class sets it back to false.
     */
    private static boolean settingsLoaded = false;
    /**
     * Defaults until a settings file is read; loading only overwrites scalars whose keys appear in
     * the file, so a missing key keeps the value already held here.
     */
    private static double minMass = 200, maxMass = 5000;
    private static double ms1Recalibration = 0, ms2Recalibration = 0;
    /**
     * precisionMS is always in ppm, while precisionMS2 is in ppm or Da depending on fragmentUnit,
     * as MS2UNIT states when written.
     */
    private static double precisionMS = 3, precisionMS2 = 10, snRatio = 2, maxRange = 0.1;
    private static int minCharge = 2;
    private static boolean ignoreChargeState = false;
    /**
     * Must stay non-empty: getSettingsLines reads index 0 without a length check when building the
     * TESTCHARGES line.
     */
    private static int[] chargesToTest = new int[]{3,4,5};
    /**
     * setNumericDecoy maps 0 to 1, so through that setter this never becomes 0.
     */
    private static int numericDecoy = 1;
    // DecoyType
    public final static int FASTADECOY = 0, PROTEINDECOY = 1, PEPTIDEDECOY = 2, SHUFFLE_AND_KEEP_SITES = 3;
    // Decoy Scramble Type
    public final static int SHUFFLE = 1, REVERSE = 2;
    // Scramble Decoy Option
    public final static int SHUFFLE_AND_KEEP_TERMINAL_SITE = 0;

    /**
     * Anonymous HashMap subclass whose instance initializer seeds the proton mass; loading clears
     * the map and refills it from the ELEMENTS section, and readers fall back to the same proton
     * value through getOrDefault if no entry is present.
     */
    public static HashMap<String, Double> elements = new HashMap<>() {
        // HashMap is Serializable, so the anonymous subclass declares its own fixed serial
        // version.
        private static final long serialVersionUID = 1L;

        {
            put("Proton", 1.00727638);
        }
    };

    /**
     * Derived from the proton mass by setProton: a negative proton value gives '-', anything else
     * '+'.
     */
    private static char sign = '+';

    /**
     * Kept as the raw text of the IONTYPE= value and written back unchanged.
     */
    private static String ionType = "by";

    private static int minPepLength = 5, maxPepLength = 15, maxMissedCleavage = 4;

    /**
     * unspecificDigest and semiUnspecificDigest are forced back to false at the start of every
     * load, so a file that omits them turns them off instead of keeping the previous value.
     */
    private static boolean unspecificDigest = false, semiUnspecificDigest = false, uniquePeptidesOnly = false, leucineEqualsIsoleucine = false;

    private static int digitsMSMS = 1, digitsMS = 3, digitsDeviation = 2;

    /**
     * isotopicDev and isotopicDist are written and read as N_VALUE and D_VALUE, the shift count
     * and step used for precursor mass correction.
     */
    private static int scoreDepth = 2, isotopicDev = 0;
    private static Double isotopicDist = 1.0033548;

    private static int minimumPepScore = 10;
    private static int minimumPepScoreQuadratic = 0;

    private static boolean rememberAllPaths = true;
    private static boolean checkForUpdateOnStartup = true;

    /**
     * Not part of the settings file; its setter stores it in MeroX.ini under PREFERRED_NAME_TYPE
     * instead.
     */
    private static int preferredProteinNameType = 2;

    /**
     * siteProtein is taken from the SITE entry of MeroX.ini at the end of each load; overwrite
     * only has a getter in this class.
     */
    private static boolean siteProtein = false, overwrite = false;

    private static boolean preScore = true;

    private static double scoreCutOff = 10;
    private static int minFragmentCount = 0;

    private static double fdrCutOff = 0.05;

    private static boolean applyFdr = true;

    private static boolean onlySaveBestResults = true;

    private static boolean saveDecoys = false;

    private static boolean excludeConsecutivePeptides = false;

    private static boolean includeCoreResults = true;

    private static double preScoreLimit = 0.1;

    private static boolean performDecoy = true;

    private static boolean deisotope = false;

    /**
     * Read through getRiseMode by comparing with JMeroX.RISE_MODE; the ANALYSISMODE line text
     * lists 0 to 3 as the modes.
     */
    private static int analysisMode = 2;

    /**
     * Written and read as MAXMISSINGFRAGMENTS.
     */
    private static int maxFalse = 0;

    private static boolean mixedTargetDecoy = true;

    private static int decoyType = 0;

    private static int decoyLevel = 2;
    private static boolean ignoreFastaDecoyIdentifier = false;
    private static boolean includeCrap = true;

    private static boolean includeInternalFragments = true;

    private static boolean correctPrecursorMasses = true;

    /**
     * Not read from the file; loadSettingsFromReader copies it from the selected cross-linker
     * after parsing, through the private setter.
     */
    private static boolean useStavroXScoring = false;

    private static boolean showGui = true;

    private static boolean runInBackground = false;

    private static boolean saveSpectraToTemp = false;

    /**
     * Updated only together with specificLoss, either by setSpecificLoss or the empty-value branch
     * of the SPECIFICLOSS parser.
     */
    private static long specificMass;

    /**
     * lossSetting follows the LOSSSETTING text (1 no losses, 2 losses of identified signals, 3
     * losses of all fragments); maxLosses caps losses per fragment ion.
     */
    private static int lossSetting = 2, maxLosses = 1;

    private static boolean includeSpecific = false;

    private static String specificLoss = "";
    private static boolean includeSpecPrec = false;

    private static boolean fragmentUnit = true;

    /**
     * The selected linker; getSettingsLines, check and the end of loading dereference it, so it
     * must be set before those run.
     */
    private static CrossLinker crossLinker;

    private static boolean searchIntraPeptidal = true, searchDeadEnd = true;

    /**
     * Kept in file order; getSettingsLines writes them back in the same order.
     */
    public static ArrayList<ProteaseSite> sites = new ArrayList<>();

    /**
     * Keyed by one-letter code and filled only with amino acids that carry a specific loss, so its
     * size can be smaller than aaMap.
     */
    private static HashMap<Character, Aminoacid> aaSpecificLoss = new HashMap<>();

    /**
     * Keyed by the int value of the one-letter code (for example 'K' becomes 75), which is how
     * checkSequence looks up each character.
     */
    public static HashMap<Integer, Aminoacid> aaMap = new HashMap<>();

    public static ArrayList<PostTranslationalModification> ptmArrayList = new ArrayList<>();

    public static ArrayList<Modification> modArrayList = new ArrayList<>();

    public static ArrayList<Modification> statArrayList = new ArrayList<>();

    /**
     * Keyed by linker name; getSettingsLines writes one CROSSLINKER block per entry and loading
     * resolves USEDCROSSLINKER against it.
     */
    public static Map<String, CrossLinker> xlMap = new HashMap<>();

    /**
     * Builds the full settings file text: each scalar as KEY=value followed by a tab-aligned //
     * comment that the loader strips, and each list as a header line, indented entries and END. It
     * has side effects beyond the returned list: it adds the selected cross-linker to xlMap if
     * missing, rewrites three MeroX.ini entries and saves the ion color scheme.
     */
    public static ArrayList<String> getSettingsLines() {
        ArrayList<String> settingsLines = new ArrayList<>();
        Iterator<Map.Entry<String, Double>> it;
        Map.Entry<String, Double> pair;
        // The trailing // text is kept only for readers of the file; loadSettingsFromReader cuts
        // every line at the first "//" before parsing.
        settingsLines.add("ELEMENTS \t\t\t\t\t//List of all elements with exact masses, maximum two letters allowed first one must be upper case, second one must be lower case");
        // Entries come out in HashMap iteration order; the loader does not depend on order, since
        // each line is name;mass, e.g. "Proton;1.00727638".
        it = elements.entrySet().iterator();
        while (it.hasNext()) {
            pair = it.next();
            settingsLines.add("  " + pair.getKey() + ";" + pair.getValue());
        }
        // Each section must end with END, because the loader only clears its section flags on a
        // line starting with END.
        settingsLines.add("END");
        settingsLines.add("MINMASS=" + minMass + "\t\t\t\t//minimum mass for peptides / cross-links");
        settingsLines.add("MAXMASS=" + maxMass + "\t\t\t\t//maximum mass for peptides / cross-links");
        settingsLines.add("PRECISIONMS=" + precisionMS + "\t\t\t\t//precision of MS1 matching in ppm");
        settingsLines.add("PRECISIONMS2=" + precisionMS2 + "\t\t\t//precision of MS2 matching in ppm or Da (see MS2UNIT)");
        settingsLines.add("MSRECALIBRATION=" + ms1Recalibration + "\t\t\t//recalibrate the masses of MS1 signals by x ppm");
        settingsLines.add("MS2RECALIBRATION=" + ms2Recalibration + "\t\t//recalibrate the masses of MS2 signals by x ppm/Da (see MS2UNIT)");
        // Writes "ppm" or "Da"; the parser maps exactly "ppm" to true and every other value to Da.
        settingsLines.add("MS2UNIT=" + getMS2UnitString() + "\t\t\t\t\t//Unit of MS2 comparison");
        settingsLines.add("SNRATIO=" + snRatio + "\t\t\t\t\t//signal-to-noise ratio");
        settingsLines.add("MAXRANGE=" + maxRange + "\t\t\t\t//");
        settingsLines.add("MINCHARGE=" + minCharge + "\t\t\t\t\t//minimum charge of precursor ions to be considered");
        // Booleans are written as 1 or 0; the loader compares the parsed integer with 1, so any
        // other number reads back as false.
        settingsLines.add("IGNORECHARGESTATE=" + (ignoreChargeState ? "1" : "0") + "\t\t\t//Ignore charge state determined by conversion software (not recommended!)");
        // Joins the charges with ';', e.g. {3,4,5} gives "3;4;5", which the TESTCHARGES parser
        // splits on the same separator.
        StringBuilder sb = new StringBuilder(String.valueOf(chargesToTest[0]));
        for (int i=1; i<chargesToTest.length; i++) sb.append(";"+String.valueOf(chargesToTest[i]));
        settingsLines.add("TESTCHARGES=" + sb.toString() + "\t\t\t//Charges to test, if actualcharge state is ignored (separated by ;)");

        // Reads the proton from the elements map with the same default ProtonRealMass uses;
        // loading PROTONMASS goes through setProton, which also updates the sign.
        settingsLines.add("PROTONMASS=" + elements.getOrDefault("Proton", 1.00727638) + "\t\t//mass of protons");
        settingsLines.add("IONTYPE=" + ionType + "\t\t\t\t\t//iontypes to be considered");
        settingsLines.add("DIGITSMSMS=" + digitsMSMS + "\t\t\t\t//number of digits presented in GUI for MS2 signals");
        settingsLines.add("DIGITSMS=" + digitsMS + "\t\t\t\t\t//number of digits presented in GUI for MS1 signals");
        settingsLines.add("DIGITSDEVIATION=" + digitsDeviation + "\t\t\t//number of digits presented in GUI for mass deviation");
        settingsLines.add("MINPEPLENGTH=" + minPepLength + "\t\t\t\t//minimum length of peptide sequences to consider");
        settingsLines.add("MAXPEPLENGTH=" + maxPepLength + "\t\t\t\t//maximum length of peptides to consider");
        settingsLines.add("MAXMISSEDCLEAVAGES=" + maxMissedCleavage + "\t\t//maximum number of misscleavages in total (for all proteases sites combined.)");
        settingsLines.add("UNSPECIFICDIGEST=" + (unspecificDigest ? "1" : "0") + "\t\t\t//unspecific digest (0-Off, 1-On)");
        settingsLines.add(
                "SEMIUNSPECIFICDIGEST=" + (semiUnspecificDigest ? "1" : "0") + "\t\t//semiunspecific digest (0-Off, 1-On) only one side of the peptides needs to arise from one of the defined preotease sites");
        settingsLines.add("UNIQUEPEPTIDESONLY=" + (uniquePeptidesOnly ? "1" : "0") + "\t\t//only peptides that are unique within the provided database will be considered");
        settingsLines.add("L_EQUALS_I=" + (leucineEqualsIsoleucine ? "1" : "0") +
                          " \t\t\t\t//When determining unique peptides, Leucine is not differentiated from Isoleucine (0-Off, 1=On)");
        settingsLines.add(
                "LOSSSETTING=" + lossSetting + "\t\t\t\t//Consider losses of MS2 signals: 1 - No losses considered, 2 - neutral losses only of identified signals, 3 - neutral losses of all possible fragments");
        settingsLines.add("MAXLOSSES=" + maxLosses + "\t\t\t\t\t//maximum number of neutral losses per fragment ion");
        settingsLines.add("INCLUDESPECIFIC=" + (includeSpecific ? "1" : "0") + "\t\t\t//include a specified loss for all fragment  ions (see SPECIFICLOSS)");
        settingsLines.add("SPECIFICLOSS=" + specificLoss + "\t\t\t//elemental composition of the specific loss (see INCLUDESPECIFICLOSS)");
        settingsLines.add("INCLUDESPECIFICPREC=" + (includeSpecPrec ? "1" : "0") + "\t\t//Include specific precursor loss defined for the cross-linker (e.g. N2)");
        settingsLines.add("SCOREDEPTH=" + scoreDepth + "\t\t\t\t//Depth of scoring e.g. number of mass-shifted spectra to compare to 0 - no scoring 1-4 increasing depth");
        settingsLines.add("SCORECUTOFF=" + scoreCutOff + "\t\t\t//minimum score required to save candidate to result file");
        settingsLines.add("FDRCUTOFF=" + fdrCutOff + "\t\t\t\t//maximum false discovery rate for cross-link identification");
        settingsLines.add("APPLYFDR=" + (applyFdr ? "1" : "0") + "\t\t\t\t\t//calculate FDR and use as filter (0-Off, 1-On) recommended to be always on");
        settingsLines.add(
                "ONLYSHOWBESTRESULTS=" + (onlySaveBestResults ? "1" : "0") + "\t\t//Only save the best scoring candidate to the result file (0-Off, 1-On) if off, the candidates will be ranked for each spectrum by the score.");
        settingsLines.add("SAVEDECOYS=" + (saveDecoys ? "1" : "0") + "\t\t\t\t//Save decoy hits in the reuslt file and show them in the canduadate table");
        settingsLines.add("CONSECUTIVEPEPTIDES=" + (excludeConsecutivePeptides ? "1" : "0") + "\t\t//exclude consecutive sequences for type 2 cross-links (0-include, 1-exclude)");
        settingsLines.add("PRESCORE=" + (preScore ? "1" : "0") + "\t\t\t\t\t//perform a prescoring to sort out bad matching spectra more quickly (0-Off, 1-On)");
        settingsLines.add("PRESCRLIMIT=" + preScoreLimit + "\t\t\t\t//minimum coverage of total intensity of signals (excluding precursor region)");
        settingsLines.add("MINPEPSCORE=" + minimumPepScore + "\t\t\t\t//mimimum score for individual peptides (only applies to RISEUP and proteome-wide mode)");
        settingsLines.add("MINPEPSCOREQUADRATIC=" + minimumPepScoreQuadratic + "\t\t//mimimum score for individual peptides (used in quadratic mode)");
        settingsLines.add("MINFRAGMENTSPERPEPTIDE=" + minFragmentCount + "\t// minimum number of fragments per peptide in a cross-link");
        settingsLines.add("DEISOTOPE=" + (deisotope ? "1" : "0") +
                          "\t\t\t\t\t//perform deisotoping on MS2 spectra (0-Off, 1-On) recommended to be on. Turn off, if spectra are already deisotoped (charge information on signals will be lost then)");
        settingsLines.add("ANALYSISMODE=" + analysisMode + "\t\t\t\t//0-Quadratic search space 1-RISE-Mode 2-ProteomeMode 3-RISEUP-Mode");
        settingsLines.add("MAXMISSINGFRAGMENTS=" + maxFalse + "\t\t//Number of missing cross-linker fragments from a complete pattern to still be recognized by RISE- and RISEUP-mode");
        settingsLines.add("INCLUDEINTERNALFRAGMENTS=" + (includeInternalFragments ? "1" : "0") +
                          "\t//include fragments in scoring matching linear ions from cross-linker fragmentation (Mass-modification = 0Da)");
        settingsLines.add("MIXEDTARGETDECOY=" + (mixedTargetDecoy ? "1" : "0") +
                          "\t\t\t//Include mixed decoys, where only of the two peptides is from the decoy database. (0-Off, 1-On) Recommended to be always on.");
        settingsLines.add("DECOYTYPE=" + decoyType +
                          "\t\t\t\t\t//Type of decoy database generation: (0-shuffle protein sequences but Keep protease sites, 1-shuffle protein sequences, 2-reverse protein sequences)");
        settingsLines.add("DECOYLEVEL=" + decoyLevel +
                          "\t\t\t\t//Expert option! recommend to use 2! Basis of decoy database generation: (0-Only Fasta-entries labelled with decoy, 1-protein-level, 2-peptide-level)");
        // Database.DECOY_IDENTIFIER is shared static state; the loader assigns the DECOYIDENTIFIER
        // value straight back to it.
        settingsLines.add("DECOYIDENTIFIER=" + Database.DECOY_IDENTIFIER +
                          "\t\t//Prefix to fasta header defining decoy entries in the fasta file e.g.: >" + Database.DECOY_IDENTIFIER + "sp|P02769|ALBU_BOVIN Serum albumin OS=Bos taurus OX=9913 GN=ALB PE=1 SV=4");
        settingsLines.add("PERFORMDECOY=" + (performDecoy ? "1" : "0") + "\t\t\t\t//Run decoy analysis in parallel (0-Off, 1-On) Recommended to be always on.");
        settingsLines.add(
                "INCLUDECRAP=" + (includeCrap ? "1" : "0") + "\t\t\t\t//Include a database of common contaminating proteins (cRAP) (0-Off, 1-On) Not recommended in Quadratic search-mode (StavroX-mode)");
        settingsLines.add("INTRAPEPTIDAL=" + (searchIntraPeptidal ? "1" : "0") + "\t\t\t\t//Search for intrapeptidal (type 1) cross-links (0-Off, 1-On)");
        settingsLines.add("DEADEND=" + (searchDeadEnd ? "1" : "0") + "\t\t\t\t\t//Search for dead-end (type 0) cross-links (0-Off, 1-On)");
        settingsLines.add("CORRECTPRECURSORMASSES=" + (correctPrecursorMasses ? "1" : "0") +
                          "\t//Correct wrongly assigned precursor masses (errors during format conversion) (0-Off, 1-On). For mzML and mzXML MS1 data is used to correct. For other file types, different precursor masses are checked with up to <N-VALUE> isotope shifts");
        settingsLines.add("N_VALUE=" + isotopicDev + "\t\t\t\t\t//maximum number of isotopshifts for precursor mass correction");
        settingsLines.add("D_VALUE=" + isotopicDist + "\t\t\t//mass difference of 13C and 12C used for precursor mass correction");
        settingsLines.add("SAVESPECTRATOTEMP=" + (saveSpectraToTemp ? "1" : "0") +
                          "\t\t\t//spectra are saved to a temporary folder. (0-Off, 1-On) mzML and mzXML are always saved to temporary folder. For other file types this might reduce RAM-load, but takes more time.");
        // Writes the w and v ion types as ion string, composition and a terminal letter ('N', 'C'
        // or empty); the loader hands each such line to IonType.changeIonType.
        settingsLines.add("IONTYPES\t\t\t\t\t//2 additional ion types can be defined here.");
        IonType t = IonType.w;
        String term = "";
        if (t.isNTerminal()) {
            term = "N";
        } else if (t.isCTerminal()) {
            term = "C";
        }
        settingsLines.add("  " + t.getIonString() + ";" + t.getComposition() + ";" + term);
        t = IonType.v;
        settingsLines.add("  " + t.getIonString() + ";" + t.getComposition() + ";" + term);
        settingsLines.add("END");
        // Each amino acid is written as name;code;composition, plus ;loss when it has a specific
        // loss, matching the four fields the AMINOACIDS parser reads.
        settingsLines.add("AMINOACIDS\t\t\t\t\t//definition of all amino acids with name;single-letter code;composition. Peptide and Protein termini are also defined");
        Iterator<Map.Entry<Integer, Aminoacid>> aaIterator;
        Map.Entry<Integer, Aminoacid> aaPair;
        Aminoacid aa;
        aaIterator = aaMap.entrySet().iterator();
        Molecule specificLoss;
        String loss;
        while (aaIterator.hasNext()) {
            aaPair = aaIterator.next();
            aa = aaMap.get(aaPair.getKey());
            specificLoss = aa.getSpecificLoss();
            loss = "";
            // The loss field is appended only when present, so the loader's fourth field is
            // optional.
            if (specificLoss != null) {
                loss = ";" + specificLoss.getElementCode();
            }
            settingsLines.add("  " + aa.getName() + ";" + aa.getCode() + ";" + aa.getElementCode() + loss);

        }
        settingsLines.add("END");

        // getName() dereferences crossLinker, so a cross-linker must have been set before this
        // method runs.
        settingsLines.add("USEDCROSSLINKER=" + crossLinker.getName() + "\t\t\t\t//Cross-linker that is selected from the following list.");
        // Adds the selected linker to xlMap when absent, so the USEDCROSSLINKER name written above
        // always has a matching CROSSLINKER block for the loader to resolve.
        if (xlMap.get(crossLinker.getName()) == null) {
            xlMap.put(crossLinker.getName(), crossLinker);
        }
        // Each block carries the light composition (getElementCode(true)) as COMPOSITION and the
        // heavy one (getElementCode(false)) as COMPHEAVY, and likewise getModSite1/2 with true or
        // false for the MODSITE and MODSITEHEAVY lists.
        for (CrossLinker xl : xlMap.values()) {
            settingsLines.add("");
            settingsLines.add("CROSSLINKER=" + xl.getName(true));
            settingsLines.add("  COMPOSITION=" + xl.getElementCode(true));
            settingsLines.add("  COMPHEAVY=" + xl.getElementCode(false));
            settingsLines.add("  SITE1=" + xl.getSpecificity1());
            settingsLines.add("  SITE2=" + xl.getSpecificity2());
            settingsLines.add("  MAXIMUMDISTANCE=" + xl.getMaximumDistance());
            // Optional keys are written only when set, so absent keys leave the loader's running
            // values for retention difference, precursor loss, CNL and dead-end molecule as they
            // are.
            if (xl.getRetentionDiff() > 0) settingsLines.add("  RETENTIONDIFF=" + xl.getRetentionDiff());
            if (xl.getSpecPrecLoss().length() > 0) settingsLines.add("  SPECPRECLOSS=" + xl.getSpecPrecLoss());
            if (xl.getCNL() != 0) settingsLines.add("  CNL=" + xl.getConstantNeutralLoss());
            if (xl.getDeadEndCSVString().length() > 0) settingsLines.add("  DEADENDMOLECULE=" + xl.getDeadEndCSVString());
            ArrayList<CrossLinkFragment> xlModArrayList;
            ArrayList<Molecule> xlReporterIons;
            CrossLinkFragment mod;
            Molecule reporter;
            // Reporter ions go before the MODSITE lists; the loader's flag checks accept the order
            // REPORTERIONS, MODSITE1, MODSITE2, MODSITEHEAVY1, MODSITEHEAVY2, since each of those
            // headers clears the previous list's flag before that list's data check runs.
            xlReporterIons = xl.getReporterArrayList();
            if (xlReporterIons.size() > 0) {
                settingsLines.add("  REPORTERIONS");
                for (Molecule xlReporterIon : xlReporterIons) {
                    reporter = xlReporterIon;
                    settingsLines.add("    " + reporter.getName() + ";" + reporter.getElementCode());
                }
            }
            // Each CrossLinkFragment is written through toString and read back by splitting on ';'
            // into up to three fields.
            if (xl.getModSite1(true).size() > 0) {
                settingsLines.add("  MODSITE1");
                xlModArrayList = xl.getModSite1(true);
                for (int i = 0; i < xlModArrayList.size(); i++) {
                    mod = xlModArrayList.get(i);
                    settingsLines.add("    " + mod.toString());
                }
            }
            if (xl.getModSite2(true).size() > 0) {
                settingsLines.add("  MODSITE2");
                xlModArrayList = xl.getModSite2(true);
                for (int i = 0; i < xlModArrayList.size(); i++) {
                    mod = xlModArrayList.get(i);
                    settingsLines.add("    " + mod.toString());
                }
            }
            if (xl.getModSite1(false).size() > 0) {
                xlModArrayList = xl.getModSite1(false);
                settingsLines.add("  MODSITEHEAVY1");
                for (int i = 0; i < xlModArrayList.size(); i++) {
                    mod = xlModArrayList.get(i);
                    settingsLines.add("    " + mod.toString());
                }
            }
            if (xl.getModSite2(false).size() > 0) {
                xlModArrayList = xl.getModSite2(false);
                settingsLines.add("  MODSITEHEAVY2");
                for (int i = 0; i < xlModArrayList.size(); i++) {
                    mod = xlModArrayList.get(i);
                    settingsLines.add("    " + mod.toString());
                }
            }
            settingsLines.add("END");
        }
        // Each site is written as site;missed;blocked;forbidden with forbidden as 1 or 0; the
        // loader treats the last two fields as optional.
        settingsLines.add("PROTEASE\t\t\t\t\t\t//List of protease sites");
        ProteaseSite s;
        for (int i = 0; i < sites.size(); i++) {
            s = sites.get(i);
            settingsLines.add("  " + s.getUserSite() + ";" + s.getMissed() + ";" + s.getBlocked() + ";" + (s.getForbidden() ? "1" : "0"));
        }
        settingsLines.add("END");
        settingsLines.add("POSTRANSLATIONALMODIFICATION\t//List of possible posttranslational modifications (peptide level, no localization attempted)");
        PostTranslationalModification ptm;
        for (int i = 0; i < ptmArrayList.size(); i++) {
            ptm = ptmArrayList.get(i);
            // A PTM line starts with the modification's composition, followed by one ';'-separated
            // entry per residue it applies to.
            StringBuilder sb1 = new StringBuilder(ptm.getMod().getElementCode());
            for (Character aa1 : ptm.getAas()) {
                sb1.append(";").append(aa1);
            }
            settingsLines.add("  " + sb1.toString());
        }
        settingsLines.add("END");
        settingsLines.add("VARMODIFICATION\t\t\t\t\t//List of variable modifications (residue-level, different localizations tested)");
        Modification vm;
        for (int i = 0; i < modArrayList.size(); i++) {
            vm = modArrayList.get(i);
            // Variable modifications carry from;to;max, while static ones below carry only
            // from;to, and the loader defaults a missing max to 0.
            settingsLines.add("  " + vm.getFrom() + ";" + vm.getTo() + ";" + vm.getMaxMod());
        }
        settingsLines.add("END");
        settingsLines.add("STATMODIFICATION\t\t\t\t//List of static modifications (all residues will be modified)");
        Modification sm;
        for (int i = 0; i < statArrayList.size(); i++) {
            sm = statArrayList.get(i);
            settingsLines.add("  " + sm.getFrom() + ";" + sm.getTo());
        }
        settingsLines.add("END");
        // These preferences live in MeroX.ini rather than the settings file, so every call here
        // rewrites that file.
        updateIni("UPDATE", getCheckForUpdateOnStartup() ? "TRUE" : "FALSE");
        updateIni("SITE", getSiteProtein() ? "TRUE" : "FALSE");
        updateIni("REM_ALL_PATHS", getRememberAllPaths() ? "TRUE" : "FALSE");
        IonType.saveColorScheme();
        return settingsLines;
    }

    /**
     * Renders the settings through getSettingsLines before opening the file, so its MeroX.ini and
     * color-scheme side effects happen even if writing fails.
     */
    public static void save(String file) {
        File f = new File(file);
        ArrayList<String> settingsLines = getSettingsLines();
        try {
            // FileWriter truncates an existing file, so a save replaces the old contents entirely.
            if (!f.exists()) {
                f.createNewFile();
            }
            PrintWriter pw = null;
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
            for (String line : settingsLines) {
                pw.println(line);
            }
            // Closing the PrintWriter flushes and closes the BufferedWriter and FileWriter beneath
            // it; PrintWriter does not throw on write errors, so only failures to open the file
            // reach the catch below.
            if (pw != null) {
                pw.close();
            }
        } catch (IOException e1) {
            // Failures are reported to the user and not rethrown, so callers cannot tell whether
            // the save succeeded.
            MessageWindow.showMessageDialog("Error saving file: " + file + "\nCheck Rights", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Parses the format written by getSettingsLines one line at a time, using boolean flags to
     * track which section is open. Keys are matched case-insensitively against an upper-cased copy
     * of the line while values are taken from the original text. Any exception that escapes the
     * inner catches aborts parsing, shows a message, restores standard settings and saves them to
     * properties.mxf; in both outcomes the reader is closed and the derived state is refreshed at
     * the end.
     */
    public static void loadSettingsFromReader(BufferedReader settingsfile) {
        String line = null;
        try {
            // The first line is read and stripped here and every following one at the bottom of
            // the loop, so the loop body always sees a line without its // comment and surrounding
            // whitespace.
            line = settingsfile.readLine();
            try {
                // Cuts everything from the first "//", e.g. "MINMASS=200.0\t\t\t\t//minimum mass"
                // becomes "MINMASS=200.0"; at end of input line is null, split throws and the
                // empty catch keeps line null so the loop does not start.
                line = line.split("//")[0];
                line = line.replaceAll("(^\\s+)|(\\s+$)", "");
            } catch (Exception e2) {}
            String[] dataArray;
            String upperCase;
            // Section flags for the block currently being read; this local elements hides the
            // static map of the same name, which is why the map is reached below as
            // Settings.elements.
            boolean aminoacids = false, crosslinker = false, elements = false, protease = false, varModification = false, statModification = false, reporterIons = false, ionTypes = false, ptms = false;
            // Index handed to IonType.changeIonType for the first IONTYPES line and incremented
            // per line, so successive ion type lines get consecutive indices from 6.
            int ionType = 6;
            double temp;
            // The USEDCROSSLINKER name is only remembered here and resolved after the loop, so it
            // may appear before the CROSSLINKER blocks it names.
            String usedXl = "";
            String xlName = "", xlComposition = "", heavyComposition = "";
            String xlSpec1 = "", xlSpec2 = "";
            int retentionDiff = 0;
            String cnl = "", deadEndMolecules = "";
            String specificPrecursorLoss = "";
            // Running values for the cross-linker block being read; default 30.0 applies when no
            // MAXIMUMDISTANCE line is seen.
            double maxDistance = 30.0d;
            ArrayList<Molecule> reporterArrayList = new ArrayList<>();
            ArrayList<CrossLinkFragment> xlMod1 = new ArrayList<>(), xlMod2 = new ArrayList<>(), xlModHeavy1 = new ArrayList<>(),
                    xlModHeavy2 = new ArrayList<>();
            boolean modSite1 = false, modSite2 = false, modSiteHeavy1 = false, modSiteHeavy2 = false;
            // Only these two scalars are reset before parsing; other scalars keep their current
            // values unless the file sets them.
            setUnspecificDigest(false);
            setSemiUnspecificDigest(false);
            // All collections are emptied first so the file replaces the lists rather than adding
            // to them; an entry repeated in the file is therefore stored twice.
            Settings.elements.clear();
            aaMap.clear();
            aaSpecificLoss.clear();
            sites.clear();
            modArrayList.clear();
            statArrayList.clear();
            ptmArrayList.clear();
            xlMap.clear();
            // Each iteration tests scalar keys, then END, then section data, then section headers;
            // because headers are tested last, a header line is never parsed as data of its own
            // section, and because END comes before data, the END line is never parsed as data
            // either.
            while (line != null) {
                upperCase = line.toUpperCase();
                // A value missing after '=' makes dataArray[1] throw
                // ArrayIndexOutOfBoundsException, which these NumberFormatException catches do not
                // take, so it reaches the outer handler and standard settings.
                if (upperCase.startsWith("MAXMASS=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setMaxMass(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("MINMASS=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setMinMass(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("PRECISIONMS=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setPrecisionMS(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("PRECISIONMS2=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setPrecisionMS2(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("MSRECALIBRATION=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setMs1Recalibration(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("MS2RECALIBRATION=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setMs2Recalibration(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("MS2UNIT=")) {
                    dataArray = line.split("=");
                    try {
                        // Case-sensitive: only the exact value "ppm" selects ppm, so "Da", "PPM"
                        // or any other text selects Da.
                        if (dataArray[1].equals("ppm")) {
                            setMS2Unit(true);
                        } else {
                            setMS2Unit(false);
                        }
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("SNRATIO=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setSnRatio(temp);
                    } catch (NumberFormatException ex) {}
                }
                if (upperCase.startsWith("MAXRANGE=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setMaxRange(temp);
                    } catch (NumberFormatException ex) {}
                }
                // These catches take any exception, so a missing or malformed value here leaves
                // the previous value instead of aborting the load.
                if (upperCase.startsWith("MINCHARGE=")) {
                    dataArray = line.split("=");
                    try {
                        setMinCharge(Integer.parseInt(dataArray[1]));
                    } catch (Exception e1) {}
                }
                if (upperCase.startsWith("IGNORECHARGESTATE=")) {
                    dataArray = line.split("=");
                    try {
                        setIgnoreChargeState(Integer.valueOf(dataArray[1]) == 1);
                    } catch (Exception e1) {}
                }
                // The split happens outside the try, so a TESTCHARGES line without a value escapes
                // to the outer handler.
                if (upperCase.startsWith("TESTCHARGES=")) {
                    dataArray = line.split("=")[1].split(";");
                    // Filled into a fresh array and set only after all entries parse, so "3;4;x"
                    // keeps the previous charges completely rather than storing a partial list.
                    int[] chargesToTest = new int[dataArray.length];
                    try {
                        for (int i=0; i<dataArray.length; i++) chargesToTest[i] = Integer.valueOf(dataArray[i]);
                        setChargesToTest(chargesToTest);
                    } catch (Exception e1) {}
                }
                // Goes through setProton rather than addElement so the polarity sign follows the
                // new proton value.
                if (upperCase.startsWith("PROTONMASS=")) {
                    dataArray = line.split("=");
                    try {
                        temp = Double.parseDouble(dataArray[1]);
                        setProton(temp);
                    } catch (NumberFormatException ex) {}
                }
                // Stored as raw text without checking which ion letters it contains.
                if (upperCase.startsWith("IONTYPE=")) {
                    dataArray = line.split("=");
                    setIonType(dataArray[1]);
                }
                if (upperCase.startsWith("DIGITSMSMS=")) {
                    dataArray = line.split("=");
                    try {
                        int digit = Integer.parseInt(dataArray[1]);
                        setDigitsMSMS(digit);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("DIGITSMS=")) {
                    dataArray = line.split("=");
                    try {
                        int digit = Integer.parseInt(dataArray[1]);
                        setDigitsMS(digit);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("DIGITSDEVIATION=")) {
                    dataArray = line.split("=");
                    try {
                        int digit = Integer.parseInt(dataArray[1]);
                        setDigitsDeviation(digit);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MINPEPLENGTH=")) {
                    dataArray = line.split("=");
                    try {
                        int min = Integer.parseInt(dataArray[1]);
                        setMinPepLength(min);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MAXPEPLENGTH=")) {
                    dataArray = line.split("=");
                    try {
                        int max = Integer.parseInt(dataArray[1]);
                        setMaxPepLength(max);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MAXMISSEDCLEAVAGES=")) {
                    dataArray = line.split("=");
                    try {
                        int missedCleavages = Integer.parseInt(dataArray[1]);
                        setMaxMissedCleavage(missedCleavages);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("UNSPECIFICDIGEST=")) {
                    dataArray = line.split("=");
                    try {
                        int unspecificDigest = Integer.parseInt(dataArray[1]);
                        setUnspecificDigest(unspecificDigest == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("SEMIUNSPECIFICDIGEST=")) {
                    dataArray = line.split("=");
                    try {
                        int semiUnspecificDigest = Integer.parseInt(dataArray[1]);
                        setSemiUnspecificDigest(semiUnspecificDigest == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("UNIQUEPEPTIDESONLY=")) {
                    dataArray = line.split("=");
                    try {
                        int uniquePeptidesOnly = Integer.parseInt(dataArray[1]);
                        setUniquePeptidesOnly(uniquePeptidesOnly == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("L_EQUALS_I=")) {
                    dataArray = line.split("=");
                    try {
                        int leucineEqualsIsoleucine = Integer.parseInt(dataArray[1]);
                        setLeucineEqualsIsoleucine(leucineEqualsIsoleucine == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("LOSSSETTING=")) {
                    dataArray = line.split("=");
                    try {
                        int lossSetting = Integer.parseInt(dataArray[1]);
                        setLossSetting(lossSetting);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MAXLOSSES=")) {
                    dataArray = line.split("=");
                    try {
                        int maxLosses = Integer.parseInt(dataArray[1]);
                        setMaxLoss(maxLosses);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("INCLUDESPECIFIC=")) {
                    dataArray = line.split("=");
                    try {
                        int includeSpecific = Integer.parseInt(dataArray[1]);
                        setIncludeSpecific(includeSpecific == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("SCOREDEPTH=")) {
                    dataArray = line.split("=");
                    try {
                        int scoreDepth = Integer.parseInt(dataArray[1]);
                        setScoreDepth(scoreDepth);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("SCORECUTOFF=")) {
                    dataArray = line.split("=");
                    try {
                        double scoreCutOff = Double.parseDouble(dataArray[1]);
                        setScoreCutOff(scoreCutOff);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("FDRCUTOFF=")) {
                    dataArray = line.split("=");
                    try {
                        double fdrCutOff = Double.parseDouble(dataArray[1]);
                        setFdrCutOff(fdrCutOff);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("PRESCRLIMIT=")) {
                    dataArray = line.split("=");
                    try {
                        double preScoreLimit = Double.parseDouble(dataArray[1]);
                        setPreScoreLimit(preScoreLimit);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MINPEPSCORE=")) {
                    dataArray = line.split("=");
                    try {
                        int minimumPepScore = Integer.parseInt(dataArray[1]);
                        setMinimumPepScore(minimumPepScore);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MINPEPSCOREQUADRATIC=")) {
                    dataArray = line.split("=");
                    try {
                        int minimumPepScoreQuadratic = Integer.parseInt(dataArray[1]);
                        setMinimumPepScoreQuadratic(minimumPepScoreQuadratic);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MINFRAGMENTSPERPEPTIDE=")) {
                    dataArray = line.split("=");
                    try {
                        int minFragCount = Integer.parseInt(dataArray[1]);
                        setMinFragmentCount(minFragCount);
                    } catch (NumberFormatException nfe) {
                    }
                }
                // "SPECIFICLOSS=" with nothing after it splits into one element, so the index
                // error branch clears the loss and its mass to empty and 0.
                if (upperCase.startsWith("SPECIFICLOSS=")) {
                    dataArray = line.split("=");
                    try {
                        // setSpecificLoss also computes specificMass from the composition through
                        // Molecule.
                        setSpecificLoss(dataArray[1]);
                    } catch (NumberFormatException nfe) {
                    } catch (ArrayIndexOutOfBoundsException e1) {
                        Settings.specificLoss = "";
                        specificMass = 0;
                    }
                }
                if (upperCase.startsWith("INCLUDESPECIFICPREC=")) {
                    dataArray = line.split("=");
                    try {
                        int includeSpecific = Integer.parseInt(dataArray[1]);
                        setIncludeSpecPrec(includeSpecific == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("APPLYFDR=")) {
                    dataArray = line.split("=");
                    try {
                        int applyFdr = Integer.parseInt(dataArray[1]);
                        setApplyFdr(applyFdr == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("ONLYSHOWBESTRESULTS=")) {
                    dataArray = line.split("=");
                    try {
                        int onlyShowBestResults = Integer.parseInt(dataArray[1]);
                        setOnlySaveBestResults(onlyShowBestResults == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("SAVEDECOYS=")) {
                    dataArray = line.split("=");
                    try {
                        int saveDecoys = Integer.parseInt(dataArray[1]);
                        setSaveDecoys(saveDecoys == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("PRESCORE=")) {
                    dataArray = line.split("=");
                    try {
                        int preScore = Integer.parseInt(dataArray[1]);
                        setPreScore(preScore == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("DEISOTOPE=")) {
                    dataArray = line.split("=");
                    try {
                        int deisotope = Integer.parseInt(dataArray[1]);
                        setDeisotope(deisotope == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                // RISEMODE=1 switches analysisMode to RISE mode, while RISEMODE=0 leaves
                // analysisMode unchanged; a later ANALYSISMODE line still overrides it.
                if (upperCase.startsWith("RISEMODE=")) {
                    dataArray = line.split("=");
                    try {
                        int riseMode = Integer.parseInt(dataArray[1]);
                        setRiseMode(riseMode == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("ANALYSISMODE=")) {
                    dataArray = line.split("=");
                    try {
                        int analysisMode = Integer.parseInt(dataArray[1]);
                        setAnalysisMode(analysisMode);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MAXMISSINGFRAGMENTS=")) {
                    dataArray = line.split("=");
                    try {
                        int maxFalse = Integer.parseInt(dataArray[1]);
                        setMaxFalse(maxFalse);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("D_VALUE=")) {
                    dataArray = line.split("=");
                    try {
                        double dValue = Double.parseDouble(dataArray[1]);
                        setIsotopicDist(dValue);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("N_VALUE=")) {
                    dataArray = line.split("=");
                    try {
                        int nValue = Integer.parseInt(dataArray[1]);
                        setIsotopicDev(nValue);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("CORRECTPRECURSORMASSES=")) {
                    dataArray = line.split("=");
                    try {
                        int correctPrecursorMasses = Integer.parseInt(dataArray[1]);
                        setCorrectPrecursorMasses(correctPrecursorMasses == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("SAVESPECTRATOTEMP=")) {
                    dataArray = line.split("=");
                    try {
                        int flag = Integer.parseInt(dataArray[1]);
                        setSaveSpectraToTemp(flag==1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("INCLUDEINTERNALFRAGMENTS=")) {
                    dataArray = line.split("=");
                    try {
                        int includeInternalFragments = Integer.parseInt(dataArray[1]);
                        setIncludeInternalFragments(includeInternalFragments == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                // ONEWRONGDECOY and MIXEDTARGETDECOY set the same flag, so whichever appears later
                // in the file wins.
                if (upperCase.startsWith("ONEWRONGDECOY=")) {
                    dataArray = line.split("=");
                    try {
                        int oneWrongDecoy = Integer.parseInt(dataArray[1]);
                        setMixedTargetDecoy(oneWrongDecoy == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("MIXEDTARGETDECOY=")) {
                    dataArray = line.split("=");
                    try {
                        int mixedTargetDecoy = Integer.parseInt(dataArray[1]);
                        setMixedTargetDecoy(mixedTargetDecoy == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("INCLUDECRAP=")) {
                    dataArray = line.split("=");
                    try {
                        int includeCrap = Integer.parseInt(dataArray[1]);
                        setIncludeCrap(includeCrap == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("CONSECUTIVEPEPTIDES=")) {
                    dataArray = line.split("=");
                    try {
                        int excludeConsecutivePeptides = Integer.parseInt(dataArray[1]);
                        setExcludeConsecutivePeptides(excludeConsecutivePeptides == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("PERFORMDECOY=")) {
                    dataArray = line.split("=");
                    try {
                        int performDecoy = Integer.parseInt(dataArray[1]);
                        setPerformDecoy(performDecoy == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("DECOYTYPE=")) {
                    dataArray = line.split("=");
                    try {
                        int decoyType = Integer.parseInt(dataArray[1]);
                        setDecoyType(decoyType);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("DECOYLEVEL=")) {
                    dataArray = line.split("=");
                    try {
                        int decoyLevel = Integer.parseInt(dataArray[1]);
                        setDecoyLevel(decoyLevel);
                    } catch (NumberFormatException nfe) {
                    }
                }
                // Assigns the shared decoy prefix directly; since the // cut happens first, any
                // "//" inside the value would be lost.
                if (upperCase.startsWith("DECOYIDENTIFIER=")) {
                    Database.DECOY_IDENTIFIER = line.split("=")[1];
                }
                if (upperCase.startsWith("DEADEND=")) {
                    dataArray = line.split("=");
                    try {
                        int deadEnd = Integer.parseInt(dataArray[1]);
                        setDeadEnd(deadEnd == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                if (upperCase.startsWith("INTRAPEPTIDAL=")) {
                    dataArray = line.split("=");
                    try {
                        int intraPeptidal = Integer.parseInt(dataArray[1]);
                        setIntraPeptidal(intraPeptidal == 1);
                    } catch (NumberFormatException nfe) {
                    }
                }
                // Only records the name; the matching CrossLinker is chosen after the whole file
                // has been read.
                if (upperCase.startsWith("USEDCROSSLINKER=")) {
                    dataArray = line.split("=");
                    try {
                        usedXl = dataArray[1];
                    } catch (NumberFormatException nfe) {
                    }
                }
                // CNL, DEADENDMOLECULE and SPECPRECLOSS are matched outside the cross-linker
                // check, so they are taken wherever they appear and stick to the next linker built
                // at END.
                if (upperCase.startsWith("CNL=")) {
                    dataArray = line.split("=");
                    String constantNeutralLoss = "";
                    try {
                        constantNeutralLoss = dataArray[1];
                    } catch (ArrayIndexOutOfBoundsException e1) {}
                    cnl = constantNeutralLoss;
                }
                if (upperCase.startsWith("DEADENDMOLECULE=")) {
                    try {
                        deadEndMolecules = line.split("=")[1];
                    } catch (ArrayIndexOutOfBoundsException e1) {}
                }

                // An empty value falls into the catch and clears the pending precursor loss.
                if (upperCase.startsWith("SPECPRECLOSS=")) {
                    dataArray = line.split("=");
                    try {
                        specificPrecursorLoss = dataArray[1];
                    } catch (ArrayIndexOutOfBoundsException e1) {
                        specificPrecursorLoss = "";
                    }
                }

                // Closes whatever section is open; for a cross-linker block it first builds the
                // CrossLinker from the running values, stores it in xlMap and makes it the current
                // linker, so without a valid USEDCROSSLINKER the last block in the file stays
                // selected.
                if (upperCase.startsWith("END")) {
                    if (crosslinker) {
                        // The fragment lists passed here were created fresh at the CROSSLINKER
                        // header, so each linker receives its own list objects and the next block
                        // starts from new ones.
                        CrossLinker xl = new CrossLinker(xlName, xlComposition, xlSpec1, xlSpec2, maxDistance, xlMod1, xlMod2);
                        // The heavy variant is set only when COMPHEAVY had a value; an empty heavy
                        // composition leaves the linker without heavy data.
                        if (!heavyComposition.equals("")) {
                            xl.setHeavyLinker(heavyComposition, retentionDiff, xlModHeavy1, xlModHeavy2);
                        }
                        xl.setCNL(cnl);
                        xl.setSpecPrecLoss(specificPrecursorLoss);
                        xl.setReporterArrayList(reporterArrayList);
                        xl.setDeadEndMolecule(deadEndMolecules);
                        // These three are reset so their values do not carry into the next linker
                        // block; name, compositions, sites, retention difference and maximum
                        // distance are replaced only when the next block supplies them.
                        cnl = "";
                        deadEndMolecules = "";
                        specificPrecursorLoss = "";
                        crossLinker = xl;
                        xlMap.put(xlName, xl);
                    }
                    // Clearing every flag means the lines after END are read only as scalar keys
                    // until the next section header.
                    aminoacids = false;
                    crosslinker = false;
                    modSite1 = false;
                    modSite2 = false;
                    modSiteHeavy1 = false;
                    modSiteHeavy2 = false;
                    elements = false;
                    protease = false;
                    ionTypes = false;
                    varModification = false;
                    statModification = false;
                    reporterIons = false;
                    ptms = false;
                }
                // Section entries have no error handling of their own: a malformed element,
                // protease, modification or PTM line throws to the outer handler and standard
                // settings are restored.
                if (elements) {
                    dataArray = line.split(";");
                    temp = Double.parseDouble(dataArray[1]);
                    addElement(dataArray[0], temp);
                }
                // Each line in the IONTYPES section is passed whole, in ion;composition;terminal
                // form, to IonType with the next index.
                if (ionTypes) {
                    IonType.changeIonType(line, ionType++);
                }
                // Expects name;code;composition with an optional fourth field for the specific
                // loss, e.g. a line with four fields yields an Aminoacid whose loss is a Molecule
                // built from the fourth.
                if (aminoacids) {
                    dataArray = line.split(";");
                    Molecule specificLoss = null;
                    try {
                        // A missing fourth field throws an index error that the empty catch turns
                        // into no specific loss.
                        specificLoss = new Molecule(dataArray[3]);
                    } catch (Exception e) {

                    }
                    // Only the first character of the code field is used, and it becomes the aaMap
                    // key, so a later line with the same code replaces the earlier amino acid.
                    char code = dataArray[1].charAt(0);
                    Aminoacid aa = new Aminoacid(dataArray[0], code, dataArray[2], specificLoss);
                    addCode(aa);
                    if (specificLoss != null) {
                        aaSpecificLoss.put(code, aa);
                    }
                }
                // Inside a cross-linker block the data checks for each fragment list run before
                // its own header check and in reverse of the order the lists are written, so a
                // header switches the flags off before the previous list would read it as data.
                if (crosslinker) {
                    // NAME= overrides the name taken from the CROSSLINKER= header line.
                    if (upperCase.startsWith("NAME=")) {
                        dataArray = line.split("=");
                        xlName = dataArray[1];
                    }
                    if (upperCase.startsWith("COMPOSITION=")) {
                        dataArray = line.split("=");
                        try {
                            xlComposition = dataArray[1];
                        } catch (ArrayIndexOutOfBoundsException nfe) {
                            xlComposition = "";
                        }
                    }
                    if (upperCase.startsWith("COMPHEAVY=")) {
                        dataArray = line.split("=");
                        try {
                            heavyComposition = dataArray[1];
                        } catch (ArrayIndexOutOfBoundsException nfe) {
                            heavyComposition = "";
                        }
                    }
                    if (upperCase.startsWith("SITE1=")) {
                        dataArray = line.split("=");
                        xlSpec1 = dataArray[1];
                    }
                    if (upperCase.startsWith("SITE2=")) {
                        dataArray = line.split("=");
                        xlSpec2 = dataArray[1];
                    }
                    if (upperCase.startsWith("RETENTIONDIFF=")) {
                        dataArray = line.split("=");
                        try {
                            retentionDiff = Integer.parseInt(dataArray[1]);
                        } catch (Exception nfe) {
                        }
                    }
                    if (upperCase.startsWith("MAXIMUMDISTANCE=")) {
                        dataArray = line.split("=");
                        try {
                            maxDistance = Double.parseDouble(dataArray[1]);
                        } catch (Exception nfe) {
                        }
                    }
                    // Fragment lines are split on ';': three fields use the third compared with
                    // "1" as the boolean argument, two fields pass true, and anything else keeps
                    // only the first field with an empty composition and false, e.g. "A;C2H2O;0"
                    // passes false.
                    if (modSiteHeavy2) {
                        dataArray = line.split(";");
                        if (dataArray.length == 3) {
                            xlModHeavy2.add(new CrossLinkFragment(dataArray[0], dataArray[1], dataArray[2].equals("1")));
                        } else if (dataArray.length == 2) {
                            xlModHeavy2.add(new CrossLinkFragment(dataArray[0], dataArray[1], true));
                        } else {
                            xlModHeavy2.add(new CrossLinkFragment(dataArray[0], "", false));
                        }
                    }
                    // Entering one list switches every other list flag off, including reporter
                    // ions, so subsequent lines go only to this list.
                    if (upperCase.startsWith("MODSITEHEAVY2")) {
                        modSite1 = false;
                        modSite2 = false;
                        modSiteHeavy1 = false;
                        modSiteHeavy2 = true;
                        reporterIons = false;
                    }
                    if (modSiteHeavy1) {
                        dataArray = line.split(";");
                        if (dataArray.length == 3) {
                            xlModHeavy1.add(new CrossLinkFragment(dataArray[0], dataArray[1], dataArray[2].equals("1")));
                        } else if (dataArray.length == 2) {
                            xlModHeavy1.add(new CrossLinkFragment(dataArray[0], dataArray[1], true));
                        } else {
                            xlModHeavy1.add(new CrossLinkFragment(dataArray[0], "", false));
                        }
                    }
                    if (upperCase.startsWith("MODSITEHEAVY1")) {
                        modSite1 = false;
                        modSite2 = false;
                        modSiteHeavy1 = true;
                        modSiteHeavy2 = false;
                        reporterIons = false;
                    }
                    if (modSite2) {
                        dataArray = line.split(";");
                        if (dataArray.length == 3) {
                            xlMod2.add(new CrossLinkFragment(dataArray[0], dataArray[1], dataArray[2].equals("1")));
                        } else if (dataArray.length == 2) {
                            xlMod2.add(new CrossLinkFragment(dataArray[0], dataArray[1], true));
                        } else {
                            xlMod2.add(new CrossLinkFragment(dataArray[0], "", false));
                        }
                    }
                    if (upperCase.startsWith("MODSITE2")) {
                        modSite1 = false;
                        modSite2 = true;
                        modSiteHeavy1 = false;
                        modSiteHeavy2 = false;
                        reporterIons = false;
                    }
                    if (modSite1) {
                        dataArray = line.split(";");
                        if (dataArray.length == 3) {
                            xlMod1.add(new CrossLinkFragment(dataArray[0], dataArray[1], dataArray[2].equals("1")));
                        } else if (dataArray.length == 2) {
                            xlMod1.add(new CrossLinkFragment(dataArray[0], dataArray[1], true));
                        } else {
                            xlMod1.add(new CrossLinkFragment(dataArray[0], "", false));
                        }
                    }
                    if (upperCase.startsWith("MODSITE1")) {
                        modSite1 = true;
                        modSite2 = false;
                        modSiteHeavy1 = false;
                        modSiteHeavy2 = false;
                        reporterIons = false;
                    }
                    // Reporter ion lines are name;composition; a line that fails to split into two
                    // fields or to build a Molecule is skipped silently.
                    if (reporterIons) {
                        try {
                            dataArray = line.split(";");
                            reporterArrayList.add(new Molecule(dataArray[0], dataArray[1]));
                        } catch (Exception e) {

                        }
                    }
                    // Inside a block the reporter list was already replaced at the CROSSLINKER
                    // header, so it is not recreated here.
                    if (upperCase.startsWith("REPORTERIONS")) {
                        modSite1 = false;
                        modSite2 = false;
                        modSiteHeavy1 = false;
                        modSiteHeavy2 = false;
                        reporterIons = true;
                    }
                } else {
                    // Reporter ions outside a cross-linker block collect into the same running
                    // list; they are used after the loop only when USEDCROSSLINKER matches no
                    // parsed linker.
                    if (reporterIons) {
                        try {
                            dataArray = line.split(";");
                            reporterArrayList.add(new Molecule(dataArray[0], dataArray[1]));
                        } catch (Exception e) {

                        }
                    }
                    // A REPORTERIONS header outside a block discards any earlier free-standing
                    // reporter list and starts a new one.
                    if (upperCase.startsWith("REPORTERIONS")) {
                        reporterIons = true;
                        reporterArrayList = new ArrayList<>();
                    }
                }
                // The missed-cleavage field must be an integer; a non-numeric value throws to the
                // outer handler.
                if (protease) {
                    dataArray = line.split(";");
                    int missedCleavage = Integer.parseInt(dataArray[1]);
                    String block;
                    boolean forbidden = false;
                    if (dataArray.length > 2) {
                        block = dataArray[2];
                    } else {
                        // A single space marks "not blocked", which check() recognises and omits
                        // from its summary.
                        block = " ";
                    }
                    if (dataArray.length > 3) {
                        forbidden = dataArray[3].equals("1");
                    }
                    // addSite appends without calling siteExists, so duplicate sites in the file
                    // are kept as separate entries.
                    addSite(new ProteaseSite(dataArray[0], missedCleavage, block, forbidden));
                }
                // from and to are single characters taken from the first two fields; the optional
                // third field is the maximum count, defaulting to 0.
                if (varModification) {
                    dataArray = line.split(";");
                    int maxMod;
                    if (dataArray.length > 2) {
                        maxMod = Integer.parseInt(dataArray[2]);
                    } else {
                        maxMod = 0;
                    }
                    addVarModification(new Modification(dataArray[0].charAt(0), dataArray[1].charAt(0), maxMod));
                }
                // Static modifications always carry a maximum of 0 since the file does not store
                // one.
                if (statModification) {
                    dataArray = line.split(";");
                    addStatModification(new Modification(dataArray[0].charAt(0), dataArray[1].charAt(0), 0));
                }
                // Every field after the composition contributes its first character as a residue,
                // e.g. "HPO3;S;T;Y" gives residues S, T and Y.
                if (ptms) {
                    dataArray = line.split(";");
                    ArrayList<Character> aas = new ArrayList<>();
                    for (int i = 1; i < dataArray.length; i++) {
                        aas.add(dataArray[i].charAt(0));
                    }
                    addPTM(new PostTranslationalModification(aas, new Molecule(dataArray[0])));
                }
                // Headers are tested after all data checks, so the header line itself is not read
                // as the first entry of its section.
                if (upperCase.startsWith("ELEMENTS")) {
                    elements = true;
                }
                if (upperCase.startsWith("IONTYPES")) {
                    ionTypes = true;
                }
                if (upperCase.startsWith("AMINOACIDS")) {
                    aminoacids = true;
                }
                // Starting a block resets the reporter and fragment lists and takes the name after
                // '='; a header without a value keeps the previous name.
                if (upperCase.startsWith("CROSSLINKER")) {
                    crosslinker = true;
                    reporterArrayList = new ArrayList<>();
                    xlMod1 = new ArrayList<>();
                    xlMod2 = new ArrayList<>();
                    xlModHeavy1 = new ArrayList<>();
                    xlModHeavy2 = new ArrayList<>();
                    try {
                        dataArray = line.split("=");
                        xlName = dataArray[1];
                    } catch (Exception e) {

                    }
                }
                if (upperCase.startsWith("PROTEASE")) {
                    protease = true;
                }
                if (upperCase.startsWith("VARMODIFICATION")) {
                    varModification = true;
                }
                if (upperCase.startsWith("STATMODIFICATION")) {
                    statModification = true;
                }
                if (upperCase.startsWith("POSTRANSLATIONALMODIFICATION")) {
                    ptms = true;
                }
                // The next line gets the same comment cut and trim; at end of input the null line
                // makes split throw, the catch leaves line null and the loop stops.
                line = settingsfile.readLine();
                try {
                    line = line.split("//")[0];
                    line = line.replaceAll("(^\\s+)|(\\s+$)", "");
                } catch (Exception e2) {}
            }
            // Selects the USEDCROSSLINKER entry if it was parsed; otherwise the current linker
            // (the last block built, or the one held before loading) receives the free-standing
            // reporter list, and a null linker is silently ignored by the catch.
            try {
                CrossLinker xl = xlMap.get(usedXl);
                if (xl != null) {
                    crossLinker = xl;
                } else {
                    crossLinker.setReporterArrayList(reporterArrayList);
                }
            } catch (Exception e) {

            }
        } catch (Exception exc) {
            // Reached for any unhandled parse error, including a null reader; the settings are
            // reset to the standard ones and written to properties.mxf in the working directory.
            System.out.println(Core.getDate() + "Error");
            MessageWindow.showMessageDialog(
                    "Settings File not available or not readable\n current line: " + line + "\nGenerating standard settings file", "Settingsfile not readable or available", JOptionPane.INFORMATION_MESSAGE);
            String file = "properties.mxf";
            SettingsHandler.loadStandardSettings();
            save(file);
        }
        // Runs after both success and fallback; a close failure is reported but does not stop the
        // steps below.
        try {
            settingsfile.close();
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Settings File could not be closed", e);
        }
        // Ion definitions are refreshed after the whole file, since ion types, elements and amino
        // acids may all have changed.
        IonType.refreshIons();
        // getCrosslinker dereferences the current linker, so a load that ends with no cross-linker
        // set fails here.
        setUseStavroXScoring(getCrosslinker().useStavroXScoring());
        // getProperty returns "" for a missing entry, so SITE defaults to false while UPDATE
        // defaults to true because only an explicit FALSE turns the update check off.
        setSiteProtein(getProperty("SITE").equals("TRUE"));
        setCheckForUpdateOnStartup(!getProperty("UPDATE").equals("FALSE"));
        // Marks settings as loaded even when the fallback standard settings were used.
        settingsLoaded();
    }

    /**
     * Returns the value of the last line in MeroX.ini that starts with the key, or "" if the file
     * is missing, unreadable or has no such line. Path keys (containing "DIR") fall back to the
     * working directory when empty.
     */
    public static String getProperty(String property) {
        String value = "";
        // With rememberAllPaths off, any key containing "DIR" (for example X_DIR) maps to the
        // single shared "DIR" entry, matching what updateIni writes in that case.
        if (!rememberAllPaths && property.contains("DIR")) property = "DIR";
        try {
            // Opened relative to the working directory, which is the same file updateIni reaches
            // through getHomeDir.
            BufferedReader iniFile = new BufferedReader(new FileReader(new File("MeroX.ini")));
            String[] dataArray;
            for (String line = iniFile.readLine(); line != null; line = iniFile.readLine()) {
                // A prefix match without breaking out of the loop, so if several lines start with
                // the key, the last one's value is returned.
                if (line.startsWith(property)) {
                    dataArray = line.split("=");
                    value = dataArray[1];
                }
            }
            iniFile.close();
        } catch (Exception ex) {}
        // An empty path value means "not remembered"; the working directory is returned instead so
        // callers always get a usable directory.
        if (property.contains("DIR") && value.equals("")) return getHomeDir();
        return value;
    }

    /**
     * Rewrites MeroX.ini with the key set to value, creating the file if needed. Every existing
     * line that contains the key anywhere is replaced by key=value, and the pair is appended if
     * none did; all other lines are kept in order. IO errors are swallowed, so a failed write
     * leaves the file unchanged without any message.
     */
    public static void updateIni(String property, String value) {
        if (!rememberAllPaths && property.contains("DIR")) property = "DIR";
        String s = getHomeDir() + "MeroX.ini";
        List<String> lines = new LinkedList<>();
        File f = new File(s);
        boolean foundProperty = false;
        try {
            if (f.exists()) {
                BufferedReader iniFile = new BufferedReader(new FileReader(new File(s)));
                for (String line = iniFile.readLine(); line != null; line = iniFile.readLine()) {
                    // Substring match: a line containing the key inside a longer key is also
                    // replaced, so keys must not be substrings of one another.
                    if (line.contains(property)) {
                        lines.add(property + "=" + value);
                        foundProperty = true;
                    } else {
                        lines.add(line);
                    }
                }
                iniFile.close();
            } else {
                f.createNewFile();
            }
            if (!foundProperty) {
                lines.add(property + "=" + value);
            }
            // The whole file is rewritten from the collected lines, so the update is not an
            // in-place edit.
            PrintWriter pw = null;
            FileWriter fw = new FileWriter(s);
            BufferedWriter bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
            for (String printLine : lines) {
                pw.println(printLine);
            }
            if (pw != null) {
                pw.close();
            }
        } catch (IOException e1) {}
    }

    /**
     * The absolute working directory with a trailing separator, so callers can append a file name
     * directly.
     */
    public static String getHomeDir() {
        return Paths.get("").toAbsolutePath().toString() + File.separator;
    }

    /**
     * Returns the characters of sequence that have no entry in aaMap, in order and with repeats,
     * e.g. "PEPXIDEX" with X unknown gives "XX"; returns null when every character is known or the
     * sequence is empty. Each known character's amino acid is marked used, which getUsedAminoAcids
     * later reports.
     */
    public static String checkSequence(String sequence) {
        StringBuilder check = new StringBuilder();
        if (sequence.length() > 0) {
            char aa;
            for (int i = 0; i < sequence.length(); i++) {
                aa = sequence.charAt(i);
                // The char is widened to its int code because aaMap is keyed by that value.
                if (aaMap.getOrDefault((int)aa, null) == null) check.append(aa);
                else aaMap.get((int)aa).setUsed(true);
            }
        }
        if (check.length() > 0) return check.toString();
        return null;
    }

    /**
     * Clears the used mark on every amino acid so a new round of checkSequence calls starts from
     * scratch.
     */
    static void setAllAminoAcidsUnused() {
        for (int aa : aaMap.keySet()) {
            aaMap.get(aa).setUsed(false);
        }
    }

    /**
     * Collects amino acids marked used by checkSequence, skipping the four bracket and brace
     * codes; order follows aaMap's key iteration.
     */
    static ArrayList<Aminoacid> getUsedAminoAcids() {
        ArrayList<Aminoacid> aas = new ArrayList<>();
        Aminoacid aminoacid;
        for (int aa : aaMap.keySet()) {
            aminoacid = aaMap.get(aa);
            switch(aminoacid.getCode()) {
                case '[':
                case ']':
                case '{':
                case '}':
                    break;
                default:
                    if(aminoacid.isUsed())aas.add(aminoacid);
            }
        }
        return aas;
    }

    /**
     * Builds an HTML summary of the current settings from several sections: protease sites,
     * variable and static modifications, the cross-linker with its fragment masses, and scalar
     * settings. Reading the cross-linker three times through getCrosslinker creates a new copy for
     * each call.
     */
    public static String check() {
        ProteaseSite site;
        StringBuilder builder;
        Modification mod;
        builder = new StringBuilder("<HTML>Protease sites:<br>");

        // An unspecific digest shows only the maximum length and skips the site list, while a
        // semi-unspecific digest shows the length and then the sites.
        if (getUnspecifcDigest()) {
            builder.append("unspecific digest: <br> Maximum peptide length:&nbsp;");
            builder.append(getMaxPepLength() + "<br>");
        } else {
            if (getSemiUnspecifcDigest()) {
                builder.append("semi-unspecific digest: <br> Maximum peptide length:&nbsp;");
                builder.append(getMaxPepLength() + "<br>");
                builder.append("Sites:");
            }
            if (sites.size() != 0) {
                for (int i = 0; i < sites.size(); i++) {
                    String blocked;
                    site = sites.get(i);
                    // A blocked value of a single space is the loader's "not blocked" marker and
                    // produces no "Blocked by" text.
                    if (site.getBlocked().equals(" ")) {
                        blocked = "";
                    } else {
                        blocked = "&nbsp;Blocked by:&nbsp;" + site.getBlocked();
                    }
                    builder.append(
                            "&nbsp;&nbsp;" + site.getUserSite() + "&nbsp;Miscleavage:&nbsp;" + site.getMissed() + blocked + "<br>");
                }
            } else {
                builder.append("NONE<br>");
            }
        }

        builder.append("&nbsp;Minimum peptide length:&nbsp;");
        builder.append(getMinPepLength() + "<br>");

        String proteaseSites = builder.toString();

        builder = new StringBuilder("Variable Modifications:<br>");
        if (modArrayList.size() != 0) {
            for (int i = 0; i < modArrayList.size(); i++) {
                mod = modArrayList.get(i);
                builder.append(
                        "&nbsp;&nbsp;&nbsp;From:&nbsp;" + mod.getFrom() + "&nbsp;to:&nbsp;" + mod.getTo() + "&nbsp;Maximum:&nbsp;"
                                + mod.getMaxMod() + "<br>");
            }
        } else {
            builder.append("NONE<br>");
        }

        String varMod = builder.toString();

        builder = new StringBuilder("Static Modifications:<br>");
        if (statArrayList.size() != 0) {
            for (int i = 0; i < statArrayList.size(); i++) {
                mod = statArrayList.get(i);
                builder.append(
                        "&nbsp;&nbsp;&nbsp;From: " + mod.getFrom() + "&nbsp;to:&nbsp;" + mod.getTo() + "<br>");
            }
        } else {
            builder.append("NONE<br>");
        }

        String statMod = builder.toString();

        String losses = "";


        StringBuilder fragments = new StringBuilder("<table><tr><td>Xl-Fragments site 1:</td></tr>");
        for (CrossLinkFragment frag: getCrosslinker().getModSite1(true)) {
            fragments.append("<tr>").append("<td>").append(frag.getName()).append("</td><td>").append(Core.doubleToString(frag.getRealMass(), 3)).append("</td></tr>");
        }
        fragments.append("<tr><td>Xl-Fragments site 2:</td></tr>");
        for (CrossLinkFragment frag: getCrosslinker().getModSite2(true)) {
            fragments.append("<tr>").append("<td>").append(frag.getName()).append("</td><td>").append(Core.doubleToString(frag.getRealMass(), 3)).append("</td></tr>");
        }
        fragments.append("</table>");
        String htmlString = fragments.toString();
        // Empty when both dead-end and intrapeptidal searches are off; the joining "and" appears
        // only when both are on.
        String intraDead = (getDeadEnd() ? "Dead-end cross-links " : "") + (getDeadEnd() && getIntraPeptidal() ? "and ": "") + (getIntraPeptidal() ? "intrapeptidal cross-links " : "") + (getDeadEnd() && getIntraPeptidal() ? "are considered in the analysis<br>" : "");

        String decoyType = "";

        // A decoyType outside 0 to 3 matches no case and leaves the label empty.
        switch (getDecoyType()) {
            case SHUFFLE_AND_KEEP_TERMINAL_SITE: decoyType = "Shuffle and keep peptide terminal proteolysis site";break;
            case Settings.SHUFFLE: decoyType = "Shuffle sequences"; break;
            case Settings.REVERSE: decoyType = "Invert sequences"; break;
            case Settings.SHUFFLE_AND_KEEP_SITES: decoyType = "Shuffle but keep proteolysis sites"; break;
        }

        // Negative mode is reported from the sign of the proton mass, and the FDR cut-off is shown
        // as a percentage, e.g. 0.05 becomes 5 with one decimal place.
        return proteaseSites + "<br>" + varMod + "<br>" + statMod + "<br>" + "CrossLinker:<br>" + getCrosslinker().toSettingsString() + "<br>" + htmlString +
                intraDead + "Precursor Mass Deviation: " + getPrecisionMS() + " ppm<br>" + "Fragment Mass Deviation: " + getPrecisionMS2()

                + " " + getMS2UnitString()
                + "<br><br>" + "Lower Mass Limit: " + getMinMass() + " Da<br>"
                        + "Upper Mass Limit: " + getMaxMass() + " Da<br><br>"
                                + "S/N Ratio: " + getSnRatio() + "<br>" + "Deisotoping: " + (getDeisotope() ? "On" : "Off") + "<br>" + "Prescoring: "
                                + (getPreScore() ? "On" : "Off") + "<br>" + "RISE-Mode: " + (getRiseMode() ? "On" : "Off") + "<br>" + "Negative-Mode: "
                                + (ProtonRealMass() < 0 ? "On" : "Off") + "<br>" + "Prescore: " + (getPreScore() ? "On" : "Off") + "<br>"
                                + "FDR-cut off: " + (getApplyFdr() ? "On" + " (" + Core.doubleToString(getFdrCutOff() * 100, 1) + ")" : "Off") + "<br>"
                                + "Use cRAP-Database: " + (getIncludeCrap() ? "On" : "Off") + "<br>" + "Use Mixed Target-Decoy DB: "
                                + (getMixedTargetDecoy() ? "On" : "Off") + "<br>" + "Decoy-Generation: "
                                + decoyType + "<br>" + losses;
    }

    public static boolean useStavroXScoring() {
        return useStavroXScoring;
    }

    private static void setUseStavroXScoring(boolean useStavroXScoring) {
        Settings.useStavroXScoring = useStavroXScoring;
    }

    /**
     * Returns a new list of the amino acids that carry a specific loss, so callers may reorder or
     * change the list without touching the map.
     */
    public static ArrayList<Aminoacid> getSpecificLossAminoacids() {
        ArrayList<Aminoacid> arrayList = new ArrayList<>(aaSpecificLoss.values());
        return arrayList;
    }

    public static boolean getOnlySaveBestResults() {
        return onlySaveBestResults;
    }

    public static void setOnlySaveBestResults(boolean onlyShowBestResults) {
        Settings.onlySaveBestResults = onlyShowBestResults;
    }

    public static double getMs1Recalibration() {
        return ms1Recalibration;
    }

    public static void setMs1Recalibration(double massRecalibration) {
        Settings.ms1Recalibration = massRecalibration;
    }

    public static double getMs2Recalibration() {
        return ms2Recalibration;
    }

    public static void setMs2Recalibration(double massRecalibration) {
        Settings.ms2Recalibration = massRecalibration;
    }

    public static int getMinimumPepScore() {
        return minimumPepScore;
    }

    public static void setMinimumPepScore(int minimumPepScore) {
        Settings.minimumPepScore = minimumPepScore;
    }

    public static boolean getShowGui() {
        return showGui;
    }

    public static void setShowGui(boolean showGui) {
        Settings.showGui = showGui;
    }

    public static int getMinCharge() {
        return minCharge;
    }

    public static void setMinCharge(int minCharge) {
        Settings.minCharge = minCharge;
    }

    public static boolean getIncludeInternalFragments() {
        return includeInternalFragments;
    }

    public static void setIncludeInternalFragments(boolean includeInternalFragments) {
        Settings.includeInternalFragments = includeInternalFragments;
    }

    public static boolean areSettingsLoaded() {
        return settingsLoaded;
    }

    /**
     * Called at the end of loadSettingsFromReader; areSettingsLoaded then reports true for the
     * rest of the run.
     */
    public static void settingsLoaded() {
        Settings.settingsLoaded = true;
    }

    public static int getMaxFalse() {
        return maxFalse;
    }

    public static void setMaxFalse(int maxFalse) {
        Settings.maxFalse = maxFalse;
    }

    public static boolean getExcludeConsecutivePeptides() {
        return excludeConsecutivePeptides;
    }

    public static void setExcludeConsecutivePeptides(boolean excludeConsecutivePeptides) {
        Settings.excludeConsecutivePeptides = excludeConsecutivePeptides;
    }

    static boolean getApplyFdr() {
        return applyFdr;
    }

    public static void setApplyFdr(boolean applyFdr) {
        Settings.applyFdr = applyFdr;
    }

    public static boolean getRememberAllPaths() {
        return rememberAllPaths;
    }

    public static void setRememberAllPaths(boolean value) {
        rememberAllPaths = value;
    }

    public static boolean getIncludeCrap() {
        return includeCrap;
    }

    public static void setIncludeCrap(boolean includeCrap) {
        Settings.includeCrap = includeCrap;
    }

    public static double getFdrCutOff() {
        return fdrCutOff;
    }

    public static void setFdrCutOff(double fdrCutOff) {
        Settings.fdrCutOff = fdrCutOff;
    }

    public static int getDecoyType() {
        return decoyType;
    }

    public static void setDecoyType(int decoyType) {
        Settings.decoyType = decoyType;
    }

    public static char getSign() {
        return sign;
    }

    public static void setDeadEnd(boolean searchDeadEnd) {
        Settings.searchDeadEnd = searchDeadEnd;
    }

    public static boolean getDeadEnd() {
        return searchDeadEnd;
    }

    public static void setIntraPeptidal(boolean searchIntraPeptidal) {
        Settings.searchIntraPeptidal = searchIntraPeptidal;
    }

    public static boolean getIntraPeptidal() {
        return searchIntraPeptidal;
    }

    public static void setDeisotope(boolean deisotope) {
        Settings.deisotope = deisotope;
    }

    public static boolean getDeisotope() {
        return deisotope;
    }

    public static void setMixedTargetDecoy(boolean mixedTargetDecoy) {
        Settings.mixedTargetDecoy = mixedTargetDecoy;
    }

    public static boolean getMixedTargetDecoy() {
        return mixedTargetDecoy;
    }

    /**
     * Only switches to RISE mode; passing false leaves analysisMode unchanged instead of selecting
     * another mode.
     */
    public static void setRiseMode(boolean riseMode) {
        if (riseMode)
            analysisMode = JMeroX.RISE_MODE;
    }

    /**
     * True only when analysisMode equals JMeroX.RISE_MODE, so other modes all report false.
     */
    static boolean getRiseMode() {
        if (analysisMode == JMeroX.RISE_MODE)
            return true;
        return false;
    }

    public static void setAnalysisMode(int analysisMode) {
        Settings.analysisMode = analysisMode;
    }

    public static int getAnalysisMode() {
        return analysisMode;
    }

    public static void setSiteProtein(boolean siteProtein) {
        Settings.siteProtein = siteProtein;
    }

    public static boolean getSiteProtein() {
        return siteProtein;
    }

    public static void setScoreCutOff(double scoreCutOff) {
        Settings.scoreCutOff = scoreCutOff;
    }

    public static double getScoreCutOff() {
        return scoreCutOff;
    }

    public static void setPreScoreLimit(double scoreLimit) {
        Settings.preScoreLimit = scoreLimit;
    }

    public static double getPreScoreLimit() {
        return preScoreLimit;
    }

    static boolean getOverwrite() {
        return overwrite;
    }

    private static boolean getPreScore() {
        return preScore;
    }

    public static void setPreScore(boolean preScore) {
        Settings.preScore = preScore;
    }

    public static boolean getPerformDecoy() {
        return performDecoy;
    }

    public static void setPerformDecoy(boolean performDecoy) {
        Settings.performDecoy = performDecoy;
    }

    public static int getIsotopicDev() {
        return isotopicDev;
    }

    public static double getIsotopicDist() {
        return isotopicDist;
    }

    public static void setIsotopicDev(int nValue) {
        isotopicDev = nValue;
    }

    public static void setIsotopicDist(double dValue) {
        isotopicDist = dValue;
    }

    public static boolean getRunInBackground() {
        return runInBackground;
    }

    public static void setRunInBackground(boolean runInBackground) {
        Settings.runInBackground = runInBackground;
    }

    public static boolean getSaveSpectraToTemp() {
        return saveSpectraToTemp;
    }

    public static void setSaveSpectraToTemp(boolean loadSpectraToTemp) {
        Settings.saveSpectraToTemp = loadSpectraToTemp;
    }

    public static boolean getCheckForUpdateOnStartup() {
        return checkForUpdateOnStartup;
    }

    public static void setCheckForUpdateOnStartup(boolean value) {
        checkForUpdateOnStartup = value;
    }

    public static int getScoreDepth() {
        return scoreDepth;
    }

    public static void setScoreDepth(int depth) {
        scoreDepth = depth;
    }

    public static boolean getMS2Unit() {
        return fragmentUnit;
    }

    /**
     * The returned string is what MS2UNIT stores, and the loader maps exactly "ppm" back to true.
     */
    public static String getMS2UnitString() {
        if (fragmentUnit) {
            return "ppm";
        }
        return "Da";
    }

    public static void setMS2Unit(boolean unit) {
        fragmentUnit = unit;
    }

    public static void setMinPepLength(int pepLength) {
        minPepLength = pepLength;
    }

    public static int getMinPepLength() {
        return minPepLength;
    }

    public static void setMaxPepLength(int pepLength) {
        maxPepLength = pepLength;
    }

    public static int getMaxPepLength() {
        return maxPepLength;
    }

    public static void setUnspecificDigest(boolean unspecificDigest) {
        Settings.unspecificDigest = unspecificDigest;
    }

    public static boolean getUnspecifcDigest() {
        return unspecificDigest;
    }

    public static void setSemiUnspecificDigest(boolean semiUnspecificDigest) {
        Settings.semiUnspecificDigest = semiUnspecificDigest;
    }

    public static boolean getSemiUnspecifcDigest() {
        return semiUnspecificDigest;
    }

    public static long getSpecificMass() {
        return specificMass;
    }

    /**
     * Treats specificMass as scaled by 1e8, the scale Proton() and getElementMass use, and rounds
     * to whole units, e.g. 1801056500 becomes 18.
     */
    public static int getSpecificMassInt() {
        return (int) Math.round(specificMass / 100000000d);
    }

    /**
     * Computes the mass at once from the composition, so specificLoss and specificMass always
     * change together.
     */
    public static void setSpecificLoss(String specificLoss) {
        Settings.specificLoss = specificLoss;
        specificMass = new Molecule(specificLoss).getMass();
    }

    public static boolean getIncludeSpecific() {
        return includeSpecific;
    }

    public static void setIncludeSpecific(boolean includeSpecific) {
        Settings.includeSpecific = includeSpecific;
    }

    public static boolean getIncludeSpecPrec() {
        return includeSpecPrec;
    }

    public static void setIncludeSpecPrec(boolean includeSpecPrec) {
        Settings.includeSpecPrec = includeSpecPrec;
    }

    public static boolean getCorrectPrecursorMasses() {
        return correctPrecursorMasses;
    }

    public static void setCorrectPrecursorMasses(boolean correctPrecursorMasses) {
        Settings.correctPrecursorMasses = correctPrecursorMasses;
    }

    public static String getSpecificLoss() {
        return specificLoss;
    }

    public static void setMaxLoss(int maxLosses) {
        Settings.maxLosses = maxLosses;
    }

    public static int getMaxLosses() {
        return maxLosses;
    }

    public static void setLossSetting(int lossSetting) {
        Settings.lossSetting = lossSetting;
    }

    public static int getLossSetting() {
        return lossSetting;
    }

    public static void setIonType(String ionType) {
        Settings.ionType = ionType;
    }

    public static String getIonType() {
        return ionType;
    }

    public static void setDigitsMSMS(int digit) {
        digitsMSMS = digit;
    }

    public static void setDigitsMS(int digit) {
        digitsMS = digit;
    }

    public static void setDigitsDeviation(int digit) {
        digitsDeviation = digit;
    }

    public static int getDigitsMSMS() {
        return digitsMSMS;
    }

    public static int getDigitsMS() {
        return digitsMS;
    }

    public static int getDigitsDeviation() {
        return digitsDeviation;
    }

    /**
     * Fixed-point proton mass scaled by 1e8 and truncated, e.g. 1.00727638 becomes 100727638.
     */
    public static long Proton() {
        return (long) (ProtonRealMass() * 100000000d);
    }

    /**
     * Falls back to the seeded proton value if the elements map has no Proton entry, such as after
     * loading a file whose ELEMENTS section omits it.
     */
    public static double ProtonRealMass() {
        return elements.getOrDefault("Proton", 1.00727638);
    }

    public static double getPrecisionMS() {
        return precisionMS;
    }

    /**
     * Returns a new CrossLinker built from the stored one, so callers get a distinct object
     * instead of the shared field; it requires a linker to be set.
     */
    public static CrossLinker getCrosslinker() {
        return new CrossLinker(crossLinker);
    }

    /**
     * Also registers the linker in xlMap by name, replacing any linker of the same name, so the
     * next getSettingsLines writes it.
     */
    public static void setCrosslinker(CrossLinker crossLinker) {
        Settings.crossLinker = crossLinker;
        xlMap.put(crossLinker.getName(), crossLinker);
    }

    public static double getSnRatio() {
        return snRatio;
    }

    public static double getMaxRange() {
        return maxRange;
    }

    /**
     * Returns the element mass scaled by 1e8; an unknown element yields -100000000 from the -1
     * default, so callers must check for a negative result.
     */
    public static Long getElementMass(String element) {
        return (long) (100000000d * elements.getOrDefault(element, -1d));
    }

    public static double getPrecisionMS2() {
        return precisionMS2;
    }

    public static double getMaxMass() {
        return maxMass;
    }

    public static double getMinMass() {
        return minMass;
    }

    /**
     * The proton value doubles as the polarity switch: a negative mass sets sign to '-' and makes
     * check() report negative mode.
     */
    public static void setProton(double proton) {
        elements.put("Proton", proton);
        if (proton < 0) {
            sign = '-';
        } else {
            sign = '+';
        }
    }

    public static void setPrecisionMS(double prec) {
        precisionMS = prec;
    }

    public static void setPrecisionMS2(double precisionMS2) {
        Settings.precisionMS2 = precisionMS2;
    }

    public static void setSnRatio(double snRatio) {
        Settings.snRatio = snRatio;
    }

    public static void setMaxRange(double maxRange) {
        Settings.maxRange = maxRange;
    }

    public static void setMaxMass(double maxMass) {
        Settings.maxMass = maxMass;
    }

    public static void setMinMass(double minMass) {
        Settings.minMass = minMass;
    }

    public static void addElement(String element, double mass) {
        elements.put(element, mass);
    }

    /**
     * Keyed by the char's int value, so adding a code that already exists replaces the earlier
     * amino acid.
     */
    public static void addCode(Aminoacid aa) {
        aaMap.put((int) aa.getCode(), aa);
    }

    public static void addSite(ProteaseSite site) {
        sites.add(site);
    }

    public static void addVarModification(Modification mod) {
        modArrayList.add(mod);
    }

    public static void addStatModification(Modification mod) {
        statArrayList.add(mod);
    }

    private static void addPTM(PostTranslationalModification mod) {
        ptmArrayList.add(mod);
    }

    /**
     * Picks a loader by extension without regard to case: zhrm and zhrs result files use their own
     * handlers and return, while mxf, ssf and every other extension fall through to
     * SettingsHandler.loadSettings.
     */
    public static void load(String file) {
        switch (FileHandler.getExtension(file).toLowerCase()) { // Ensures that each case works regardless of capital
        case "zhrm":
            ResultHandler.loadSettings(file);
            return;
        case "zhrs":
            StavroXResultHandler.loadSettings(file);
            return;
        case "mxf":
        case "ssf":
        } // If not result file try settings file
        SettingsHandler.loadSettings(file);
    }

    /**
     * Compares only the user-entered site text, so two sites with the same text but different
     * missed-cleavage or blocking values count as the same.
     */
    public static boolean siteExists(ProteaseSite site) {
        int i;
        for (i = 0; i < sites.size(); i++) {
            if (site.getUserSite().equals(sites.get(i).getUserSite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A variable modification counts as existing when both from and to match, regardless of its
     * maximum count.
     */
    public static boolean varModExists(Modification mod) {
        int i;
        for (i = 0; i < modArrayList.size(); i++) {
            if (mod.getFrom() == modArrayList.get(i).getFrom() && mod.getTo() == modArrayList.get(i).getTo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on from alone, so a second static modification of the same residue is treated as a
     * duplicate even if its target differs.
     */
    public static boolean statModExists(Modification mod) {
        int i;
        for (i = 0; i < statArrayList.size(); i++) {
            if (mod.getFrom() == statArrayList.get(i).getFrom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on PostTranslationalModification.equals to decide what counts as the same PTM.
     */
    public static boolean ptmExists(PostTranslationalModification mod) {
        for (int i = 0; i < ptmArrayList.size(); i++) {
            if (ptmArrayList.get(i).equals(mod)) {
                return true;
            }
        }
        return false;
    }

    static boolean getIncludeCoreResults() {
        return includeCoreResults;
    }

    public static int getNumericDecoy() {
        return numericDecoy;
    }

    /**
     * A shift of 0 is replaced by 1, so the stored value is never 0 through this setter.
     */
    public static void setNumericDecoy(int scrambleShift) {
        if (scrambleShift != 0) {
            numericDecoy = scrambleShift;
        } else {
            numericDecoy = 1;
        }
    }

    public static int getMinFragmentCount() {
        return minFragmentCount;
    }

    public static void setMinFragmentCount(int minFragmentCount) {
        Settings.minFragmentCount = minFragmentCount;
    }

    public static boolean useUniquePeptidesOnly() {
        return uniquePeptidesOnly;
    }

    public static void setUniquePeptidesOnly(boolean uniquePeptidesOnly) {
        Settings.uniquePeptidesOnly = uniquePeptidesOnly;
    }

    public static boolean isLeucineEqualsIsoleucine() {
        return leucineEqualsIsoleucine;
    }

    public static void setLeucineEqualsIsoleucine(boolean leucineEqualsIsoleucine) {
        Settings.leucineEqualsIsoleucine = leucineEqualsIsoleucine;
    }

    public static int[] getChargesToTest() {
        return chargesToTest;
    }

    public static void setChargesToTest(int[] chargesToTest) {
        Settings.chargesToTest = chargesToTest;
    }

    public static boolean isIgnoreChargeState() {
        return ignoreChargeState;
    }

    public static void setIgnoreChargeState(boolean ignoreChargeState) {
        Settings.ignoreChargeState = ignoreChargeState;
    }

    public static int getPreferredProteinNameType() {
        return preferredProteinNameType;
    }

    /**
     * Unlike most setters, this one persists at once by rewriting MeroX.ini.
     */
    public static void setPreferredProteinNameType(int preferredProteinNameType) {
        Settings.preferredProteinNameType = preferredProteinNameType;
        updateIni("PREFERRED_NAME_TYPE", String.valueOf(preferredProteinNameType));
    }

    public static int getDecoyLevel() {
        return decoyLevel;
    }

    public static void setDecoyLevel(int decoyLevel) {
        Settings.decoyLevel = decoyLevel;
    }

    public static int getMinimumPepScoreQuadratic() {
        return minimumPepScoreQuadratic;
    }

    public static void setMinimumPepScoreQuadratic(int minimumPepScoreQuadratic) {
        Settings.minimumPepScoreQuadratic = minimumPepScoreQuadratic;
    }

    public static boolean getSaveDecoys() {
        return saveDecoys;
    }

    public static void setSaveDecoys(boolean saveDecoys) {
        Settings.saveDecoys = saveDecoys;
    }

    public static int getMaxMissedCleavage() {
        return maxMissedCleavage;
    }

    public static void setMaxMissedCleavage(int maxMissedCleavage) {
        Settings.maxMissedCleavage = maxMissedCleavage;
    }

    public static boolean isIgnoreFastaDecoyIdentifier() {
        return ignoreFastaDecoyIdentifier;
    }

    public static void setIgnoreFastaDecoyIdentifier(boolean ignoreFastaDecoyIdentifier) {
        Settings.ignoreFastaDecoyIdentifier = ignoreFastaDecoyIdentifier;
    }
}
