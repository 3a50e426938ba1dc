/*
 * Holds one scored match between a spectrum and a cross-link candidate, with its scores, link
 * sites, q-value and rounded display values, and turns it into or reads it back from a
 * semicolon-separated row. toEntry writes 33 fields in the order of the header line that save
 * prints, and parseResult reads the same column indices back. While parsing, it registers the
 * proteins and peptides in the given Database before it builds the Candidate, Spectrum and Result.
 * xLinkScore is the base score: caclulateFinalScores scales it into finalScore and rescales every
 * link position. setBestLinkPos must come after the spectrum and candidate are set, because it
 * refreshes the GUI values through prepareForGui.
 */
package Central;

import FileHandler.FileHandler;
import FileHandler.PDBHandler;

import GUI.MessageWindow;
import GUI.UniversalFilter;

import Main.Database;
import Main.Settings;

import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JFileChooser;

public class Result {
    private Candidate candidate;
    private Spectrum spectrum;
    private double xLinkScore;
    /**
     * Every scored linkage-site option for this match; toEntry joins them with '#', and
     * parseResult splits on that character.
     */
    private ArrayList<LinkPositions> linkPositions = new ArrayList<>();
    private boolean selected = false;
    private final int identifier;
    /**
     * Free text stored in column 19; parsing reads it back unchanged.
     */
    private String misc;
    /**
     * Site pair shown in the table and exported; prepareForGui builds pos1 and pos2 from it.
     */
    private LinkPositions bestLinkPos;
    /**
     * Set only through setUUID, from the spectrum UUID column when parsing; equals compares it.
     */
    private UUID specId;
    private UUID resultId;
    private int rank = 0;
    /**
     * -1 marks a q-value that has not been computed or could not be parsed; toEntry writes it as
     * is.
     */
    private double qValue = -1;
    private double pepScore1;
    private double pepScore2;
    private PDBHandler.LinkCombination distance;
    /**
     * The four rounded fields and pos1/pos2 hold cached display values that prepareForGui fills.
     */
    private double roundedSpecMZ;
    private double roundedSpecMass;
    private double roundedCandidateMass;
    private double roundedDeviation;
    private String pos1;
    private String pos2;
    /**
     * Stays -250 until caclulateFinalScores or setFinalScore runs.
     */
    private double finalScore = -250;
    private boolean highlighted = false;
    /**
     * Factor from xLinkScore to finalScore; 1 until set.
     */
    private double finalScoreComponent = 1;

    /**
     * Starts with a placeholder best site that has score 0 and empty texts, and xLinkScore stays
     * 0. Both constructors copy each peptide's current pepScore and draw a new random resultId.
     */
    public Result(Candidate candidate, Spectrum spectrum, int identifier) {
        this.candidate = candidate;
        this.spectrum = spectrum;
        this.linkPositions = new ArrayList<>();
        this.identifier = identifier;
        this.misc = "";
        bestLinkPos = new LinkPositions(0d, "","",true);
        pepScore1 = candidate.getPeptide(true).getPepScore();
        pepScore2 = candidate.getPeptide(false).getPepScore();
        setResultId(UUID.randomUUID());
    }

    /**
     * Takes xLinkScore from the best link position's score. The given list is stored as is, not
     * copied.
     */
    public Result(Candidate candidate, Spectrum spectrum, ArrayList<LinkPositions> linkPositions, int identifier, LinkPositions bestLinkPos) {
        this.candidate = candidate;
        this.spectrum = spectrum;
        this.xLinkScore = bestLinkPos.getScore();
        this.linkPositions = linkPositions;
        this.identifier = identifier;
        this.bestLinkPos = bestLinkPos;
        this.misc = "";
        pepScore1 = candidate.getPeptide(true).getPepScore();
        pepScore2 = candidate.getPeptide(false).getPepScore();
        setResultId(UUID.randomUUID());
    }

    /**
     * True when both charges are equal and both full sequences match, in either order. For
     * example, A-B at charge 3 matches B-A at charge 3 but not A-B at charge 4.
     */
    boolean compareResult(Result res) {
        String seqA1 = getCandidate().getPeptide(true).getFullSequence();
        String seqA2 = getCandidate().getPeptide(false).getFullSequence();
        String seqB1 = res.getCandidate().getPeptide(true).getFullSequence();
        String seqB2 = res.getCandidate().getPeptide(false).getFullSequence();
        boolean charge = this.getSpectrum().getCharge() == res.getSpectrum().getCharge();
        boolean peptideCombinationA = seqA1.equals(seqB1) && seqA2.equals(seqB2);
        boolean peptideCombinationB = seqA1.equals(seqB2) && seqA2.equals(seqB1);
        if (charge && (peptideCombinationA || peptideCombinationB)) {
            return true;
        }
        return false;

    }

    /**
     * finalScore is recomputed from xLinkScore on each call, while link-position scores are scaled
     * in place. A second call therefore multiplies them again: a factor of 0.5 applied twice turns
     * a site score of 40 into 10.
     */
    public void caclulateFinalScores(double finalScoreComponent) {
        finalScore = xLinkScore * finalScoreComponent;
        for (LinkPositions pos : linkPositions) {
            pos.setScore(pos.getScore() * finalScoreComponent);
        }
        setFinalScoreComponent(finalScoreComponent);
    }

    public void setFinalScoreComponent(double finalScoreComponent) {
        this.finalScoreComponent = finalScoreComponent;
    }

    public double getFinalScoreComponent() {
        return finalScoreComponent;
    }

    @Override
    public int hashCode() {
        return (int)(1000d*spectrum.getRealMass());
    }

    @Override
    public boolean equals(Object o) {
        Result res = (Result) o;
        if (candidate.equals(res.candidate) && specId.equals(res.specId)) return true;
        return false;
    }

    public void setPepScore1(double pepScore1) {
        this.pepScore1 = pepScore1;
    }

    public void setPepScore2(double pepScore2) {
        this.pepScore2 = pepScore2;
    }

    /**
     * Uses the stored fields, so values set through setPepScore1/2 count here.
     */
    public double getMinPepScore() {
        return Math.min(pepScore1, pepScore2);
    }
    public double getPepScore1() {
        return pepScore1;
    }

    public double getPepScore2() {
        return pepScore2;
    }

    /**
     * Reads the peptides' current scores, not pepScore1/pepScore2, so the setters do not affect
     * it.
     */
    public double getMeanPepScore() {
        return (candidate.getPeptide(false).getPepScore() + candidate.getPeptide(true).getPepScore()) / 2d;
    }
    public double getQValue() {
        return qValue;
    }

    public void setQValue(double fdr) {
        this.qValue = fdr;
    }

    public PDBHandler.LinkCombination getDistance() {
        return distance;
    }

    public void setDistance(PDBHandler.LinkCombination distance) {
        this.distance = distance;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public UUID getSpecID() {
        return specId;
    }

    /**
     * Parses text into a UUID; malformed text throws from UUID.fromString.
     */
    public void setUUID(String id) {
        this.specId = UUID.fromString(id);
    }

    public LinkPositions getBestLinkPos() {
        return bestLinkPos;
    }

    /**
     * Recomputes the display values, so the spectrum and candidate must already be set.
     */
    public void setBestLinkPos(LinkPositions bestLinkPos) {
        this.bestLinkPos = bestLinkPos;
        prepareForGui();
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public String toFileName() {
        return this.candidate.toFileName() + "_" + identifier + ".txt";
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Mass error in ppm relative to the spectrum mass. For example, a spectrum at 1000.000 and a
     * candidate at 999.999 give (0.001 / 1000) * 1e6 = 1 ppm.
     */
    public double getDeviation() {
        double dev;
        dev = (spectrum.getRealMass() - this.candidate.getRealMass()) / spectrum.getRealMass() * 1000000d;
        return dev;
    }

    public Candidate getCandidate() {
        return this.candidate;
    }

    public Spectrum getSpectrum() {
        return this.spectrum;
    }

    public void setSpectrum(Spectrum spec) {
        this.spectrum = spec;
    }

    public ArrayList<LinkPositions> getLinkPosition() {
        return linkPositions;
    }

    public void setLinkPositions(ArrayList<LinkPositions> linkPositions) {
        this.linkPositions = linkPositions;
    }

    public void setXLinkScore(double xLinkScore) {
        this.xLinkScore = xLinkScore;
    }

    public String toString() {
        return String.format("%s %s %s %s", rank, finalScore, spectrum.toString(), candidate.toString());
    }

    /**
     * Emits name1,name2,site1,site2,score,qValue as one comma-separated line.
     */
    public String toXvisEntry(boolean uniprotHeader) {
        // Protein names lose every '>' and are cut at the first space.
        String name1 = candidate.getPeptide(true).getProtein().replaceAll(">", "");
        name1 = name1.split(" ")[0];
        String name2 = candidate.getPeptide(false).getProtein().replaceAll(">", "");
        name2 = name2.split(" ")[0];
        // The protein position is the peptide start minus one (when positive) plus the site index.
        // For example, start 10 and getIntPos1 3 give 12.
        int pep = candidate.getPeptide(true).getFrom();
        if (pep > 0) pep--;
        double pos1 = pep + getBestLinkPos().getIntPos1();
        pep = candidate.getPeptide(false).getFrom();
        if (pep > 0) pep--;
        double pos2 = pep + getBestLinkPos().getIntPos2();
        double score = getFinalScore();
        double qValue = getQValue();
        // The score is truncated to an int, and the q-value is cut to three digits.
        return String.format("%s,%s,%s,%s,%s,%s", name1, name2, (int) pos1, (int) pos2, (int) score, Core.doubleCutDigits(qValue, 3));
    }


    public String toEntry() {
        Peptide pep1 = candidate.getPeptide(true);
        Peptide pep2 = candidate.getPeptide(false);
        String protein2;
        // Column 12 holds the dead-end molecule's element code, the word "intrapeptidal", or the
        // second protein, depending on the link type.
        switch (candidate.getCrossLinkType()) {
            case Candidate.DEADEND:
                protein2 = candidate.getDeadEndMolecule().getElementCode();
                break;
            case Candidate.INTRAPEPTIDE:
                protein2 = "intrapeptidal";
                break;
            default:
                protein2 = pep2.getProtein();
                break;
        }
        if (candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE) {
            // For intrapeptide links, peptide 2's columns come from a Peptide built from "1",
            // which parseResult reads as the intrapeptide marker.
            pep2 = new Peptide("1");
        }
        StringBuilder linkPos = new StringBuilder();
        if (linkPositions.size() > 0) {
            linkPos.append(linkPositions.get(0).toString());
            for (int i = 1; i < linkPositions.size(); i++) {
                linkPos.append("#" + linkPositions.get(i).toString());
            }
        }
        String dist = "";
        try {
		// If distance is null or its conversion throws, the distance column stays empty.
		dist = distance.toEntry(); 
        } catch (Exception e) {
        }
        // Argument order must match the header in save and the indices in parseResult. The score
        // is truncated to an int, column 18 is always 0, and the light flag is written as "1" or
        // "0".
        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s", (int) finalScore, spectrum.getMass(), spectrum.getCharge(),
                spectrum.getRealMass(), candidate.getRealMass(), getDeviation(), pep1.getFullSequence(), pep1.getProtein(), pep1.getFrom(), pep1.getTo(),
                pep2.getFullSequence(), protein2, pep2.getFrom(), pep2.getTo(), spectrum.getScan(), getSelected(), getIdentifier(),
                0, spectrum.getRetention(), misc, bestLinkPos.getLinkPos1(), bestLinkPos.getLinkPos2(), linkPos.toString(), spectrum.getUUID().toString(), qValue, dist, candidate.getLinker().isLight() ? "1" : "0", pepScore1, pepScore2, xLinkScore, resultId, spectrum.getIntensityMS1(), finalScoreComponent);
    }

    public static Result parseResult(String line, Database db) {
        // Splits on semicolons that are not preceded by a backslash, so escaped semicolons stay
        // inside a field.
        String[] dataArray = line.split("(?<!\\\\);");
        String seq = dataArray[6];
        // A protein field may look like "A(B/C)": text before the first parenthesis is the main
        // protein, and B and C are synonyms.
        String prot = dataArray[7].split("\\(")[0];
        Peptide pep;
        int dec = 0;
        // A decoy prefix marks the peptide as decoy (dec=1) and is stripped before the protein
        // lookup or insert.
        if (prot.startsWith(Database.DECOY_IDENTIFIER)) {
            dec = 1;
        }
        int proteinID = db.getProteinID(prot.replaceAll("^" + Database.DECOY_IDENTIFIER, ""));
        if (proteinID == -1) {
            proteinID = db.addProtein(prot.replaceAll("^" + Database.DECOY_IDENTIFIER, ""));
        }
        PeptidePosition pos = new PeptidePosition(proteinID, Integer.parseInt(dataArray[8]), Integer.parseInt(dataArray[9]));
        db.addPeptide(seq, dec, (byte) 0, pos);
        // Each synonym protein gets the same peptide with position 0..0.
        if (dataArray[7].matches(".*\\((.+)\\)")) {
            String[] synonyms = dataArray[7].replaceAll(".*\\((.+)\\)", "$1").split("/");
            for (String synonym : synonyms) {
                proteinID = db.getProteinID(synonym);
                if (proteinID == -1) {
                    proteinID = db.addProtein(synonym);
                }
                db.addPeptide(seq, dec, (byte) 0, new PeptidePosition(proteinID, 0, 0));
            }
        }
        pep = new Peptide(seq, db.getDBPeptide(seq));
        int type;
        Peptide pep2;
        seq = dataArray[10];
        prot = dataArray[11].split("\\(")[0];
        dec = 0;
        if (prot.startsWith(Database.DECOY_IDENTIFIER)) {
            dec = 1;
        }
        // This lookup or insert runs before the type switch, so it also happens for dead-end and
        // intrapeptide rows.
        proteinID = db.getProteinID(prot.replaceAll("^" + Database.DECOY_IDENTIFIER, ""));
        if (proteinID == -1) {
            proteinID = db.addProtein(prot.replaceAll("^" + Database.DECOY_IDENTIFIER, ""));
        }
        // Sequence "0" means a dead end, "1" means an intrapeptide link, and anything else is a
        // real second peptide.
        switch (seq) {
            case "0":
                type = 0;
                pep2 = new Peptide("0");
                break;
            case "1":
                type = 1;
                pos = new PeptidePosition(proteinID, 0, 0);
                pep2 = new Peptide("1");
                break;
            default:
                type = 2;
                pos = new PeptidePosition(proteinID, Integer.parseInt(dataArray[12]), Integer.parseInt(dataArray[13]));
                db.addPeptide(seq, dec, (byte) 0, pos);
                if (dataArray[11].matches(".*\\((.+)\\)")) {
                    String[] synonyms = dataArray[11].replaceAll(".*\\((.+)\\)", "$1").split("/");
                    for (String synonym : synonyms) {
                        proteinID = db.getProteinID(synonym);
                        if (proteinID == -1) {
                            proteinID = db.addProtein(synonym);
                        }
                        db.addPeptide(seq, dec, (byte) 0, new PeptidePosition(proteinID, 0, 0));
                    }
                }
                pep2 = new Peptide(seq, db.getDBPeptide(seq));
                break;
        }
        Candidate cand;
        // The crosslinker comes from Settings, so setting its light flag here changes that shared
        // object. A missing column 26 leaves the flag as it was.
        CrossLinker xl = Settings.getCrosslinker();
        try {
            xl.setLight(dataArray[26].equals("1"));
        } catch (Exception ignored) {
        }
        boolean invert = false;
        pep.checkExclusion();
        pep2.checkExclusion();
        switch (type) {
            case 0:
                // For dead ends, the protein column holds the dead-end molecule's code, and that
                // code builds the Molecule.
                Molecule deadEnd = new Molecule(prot);
                cand = new Candidate(pep, xl, Candidate.DEADEND, deadEnd);
                break;
            case 1:
                cand = new Candidate(pep, xl, Candidate.INTRAPEPTIDE, null);
                break;
            default:
                cand = new Candidate(pep, pep2, xl);
                // invert is set when the first peptide is lighter than the second, and it is
                // passed to every LinkPositions parse.
                if (pep.getRealMass() < pep2.getRealMass()) {
                    invert = true;
                }
                break;
        }
        Spectrum newspec = new Spectrum();
        newspec.setCharge(Integer.parseInt(dataArray[2]));
        newspec.setMass(Double.parseDouble(dataArray[1]));
        newspec.setScan(dataArray[14]);
        newspec.setRetention(dataArray[18]);
        newspec.setUUID(dataArray[23]);
        newspec.finalize(true);
        // Columns from 24 on are read one at a time, each in its own try block, so a row that ends
        // early still loads with defaults.
        try {
            newspec.setIntensityMS1(Double.parseDouble(dataArray[31]));
        } catch (Exception ignored) {

        }
        Result newresult = new Result(cand, newspec, Integer.parseInt(dataArray[16]));
        boolean bool = Boolean.valueOf(dataArray[15]);
        newresult.setSelected(bool);
        newresult.setFinalScore(Double.parseDouble(dataArray[0]));
        try {
            newresult.setQValue(Double.parseDouble(dataArray[24]));
        } catch (Exception ignored) {
        }
        try {
            newresult.setDistance(new PDBHandler().new LinkCombination(dataArray[25]));
        } catch (Exception ignored) {

        }
        try {
            newresult.setPepScore1(Double.parseDouble(dataArray[27]));
        } catch (Exception ignored) {

        }
        try {
            newresult.setPepScore2(Double.parseDouble(dataArray[28]));
        } catch (Exception ignored) {

        }
        try {
            double score = Double.parseDouble(dataArray[29]);
            newresult.setXLinkScore(score);
        } catch (Exception e) {
            // Without column 29, xLinkScore falls back to the parsed final score.
            newresult.setXLinkScore(newresult.getFinalScore());
        }
        try {
            newresult.setResultId(UUID.fromString(dataArray[30]));
        } catch (Exception ignored) {

        }
        try {
            newresult.setFinalScoreComponent(Double.parseDouble(dataArray[32]));
        } catch (Exception e) {
            // without this column the stored final and cross-link scores are swapped
            double finalScore = newresult.getXLinkScore();
            // For example, a row with 80 in column 0 and 100 in column 29 ends with finalScore
            // 100, xLinkScore 80 and a component of 1.25.
            double xLinkScore = newresult.getFinalScore();
            newresult.setFinalScore(finalScore);
            newresult.setXLinkScore(xLinkScore);
            newresult.setFinalScoreComponent(newresult.getFinalScore() / newresult.getXLinkScore());
        }


        newresult.setMisc(dataArray[19]);
        // The spectrum UUID from column 23 also becomes this result's specId, which equals
        // compares.
        newresult.setUUID(dataArray[23]);
        ArrayList<LinkPositions> linkPos = new ArrayList<>();
        String[] temp = dataArray[22].split("#");
        for (int i = 0; i < temp.length; i++) {
            linkPos.add(new LinkPositions(temp[i], invert));
        }
        newresult.setLinkPositions(linkPos);
        LinkPositions bestLinkPos = null;
        // max is never updated, so each site scoring at least -101 replaces the previous pick. A
        // site matching columns 20 and 21, in either order, wins and ends the loop. For example,
        // with scores 10 and 5 and no match, the second site is chosen.
        int max = -101;
        for (int i = 0; i < linkPos.size(); i++) {
            if (linkPos.get(i).getScore() >= max) {
                bestLinkPos = linkPos.get(i);
            }
            String l1 = linkPos.get(i).getLinkPos1();
            String l2 = linkPos.get(i).getLinkPos2();
            if ((dataArray[20].equals(l1) && (dataArray[21].equals(l2))) || (dataArray[20].equals(l2) && dataArray[21].equals(l1))) {
                bestLinkPos = linkPos.get(i);
                break;
            }
        }
        // This also runs prepareForGui on the chosen site.
        newresult.setBestLinkPos(bestLinkPos);
        return newresult;
    }

    public double getRoundedSpecMZ() {
        return roundedSpecMZ;
    }

    public double getRoundedSpecMass() {
        return roundedSpecMass;
    }

    public double getRoundedCandidateMass() {
        return roundedCandidateMass;
    }

    public double getRoundedDeviation() {
        return roundedDeviation;
    }

    public String getPos1() {
        return pos1;
    }

    public void setPos1(String pos1) {
        this.pos1 = pos1;
    }

    public String getPos2() {
        return pos2;
    }

    public void setPos2(String pos2) {
        this.pos2 = pos2;
    }

    /**
     * Fills the cached display fields: masses are cut to Settings.getDigitsMS() digits and the
     * deviation to two.
     */
    public void prepareForGui() {
        int msDigits = Settings.getDigitsMS();
        roundedSpecMZ = Core.doubleCutDigits(spectrum.getMass(), msDigits);
        roundedSpecMass = Core.doubleCutDigits(spectrum.getRealMass(), msDigits);
        roundedSpecMass = Core.doubleCutDigits(spectrum.getRealMass(), msDigits);
        roundedCandidateMass = Core.doubleCutDigits(candidate.getRealMass(), msDigits);
        roundedDeviation = Core.doubleCutDigits(getDeviation(), 2);
        LinkPositions linkPos = getBestLinkPos();
        try {
            // With protein-level sites, the text is the first character of the site text plus the
            // protein position. For example, start 10 and index 3 give that character followed by
            // 12.
            if (Settings.getSiteProtein()) {
                int pep = candidate.getPeptide(true).getFrom();
                if (pep > 0) {
                    pep--;
                }
                setPos1(linkPos.getLinkPos1().charAt(0) + String.valueOf(pep + linkPos.getIntPos1()));
            } else {
                setPos1(linkPos.getLinkPos1());
            }
        } catch (StringIndexOutOfBoundsException e) {
            setPos1(" ");
        }
        try {
            if (Settings.getSiteProtein()) {
                int pep = candidate.getPeptide(false).getFrom();
                // Both sites of an intrapeptide link lie on peptide 1, so its start is used for
                // the second position.
                if (candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE) {
                    pep = candidate.getPeptide(true).getFrom();
                }
                if (pep > 0) {
                    pep--;
                }
                setPos2(linkPos.getLinkPos2().charAt(0) + String.valueOf(pep + linkPos.getIntPos2()));
            } else {
                setPos2(linkPos.getLinkPos2());
            }
        } catch (StringIndexOutOfBoundsException e) {
            setPos2(" ");
        }

    }

    public static void save(ArrayList<Result> resultArrayList) {
        UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
        // Uses the XVISDIR setting as the start directory and falls back to DIR when it is empty.
        String directory = Settings.getProperty("XVISDIR");
        if (directory.equals("")) {
            directory = Settings.getProperty("DIR");
        }
        JFileChooser fc = new JFileChooser(directory);
        fc.setFileFilter(csvFilter);
        int returnVal = fc.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String file = fc.getSelectedFile().getAbsolutePath();
            File f = new File(file);
            try {
                String extension = FileHandler.getExtension(file);
                // Any other extension gets ".csv" appended instead of being replaced.
                if (!extension.equalsIgnoreCase("csv")) {
                    file = file + ".csv";
                }
                File folder = new File(FileHandler.getFileNoExtension(file));
                if (!folder.exists()) {
                    folder.createNewFile();
                }
                if (!f.exists()) {
                    f.createNewFile();
                }
                PrintWriter pw = null;
                FileWriter fw = new FileWriter(file);
                Writer bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);
                // Column names follow the order of the toEntry fields; keep the two in step.
                pw.println("Score;m/z;Charge;M+H+;Calculated Mass;Deviation in ppm;Peptide 1;Protein 1;From;To;Peptide2;Protein 2;From;To;Scan number;is Selected in Table;Candidate identifier;Folder Number;Retention time in sec;miscellaneous;best linkage position peptide 1;best linkage position peptide 2;All linkage positions;Spectrum UUID;local False discovery rate;shortest distance in pdb;Light/Heavy(1/2);pepScore1;pepScore2;xLinkScore;resultId;MS1intensity;finalScoreComponent");

                for (Result entry : resultArrayList) {
                    pw.println(entry.toEntry());
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e) {
                // Any IOException while writing ends in an error dialog; the rows written up to
                // that point are not removed.
                MessageWindow.showMessageDialog("Error saving file: " + file + "\nCheck Rights", "Error", 0);
            }
        }
    }

    public double getFinalScore() {
        return finalScore;
    }

    public double getXLinkScore() {
        return xLinkScore;
    }

    public void setFinalScore(double finalScore) {
        this.finalScore = finalScore;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public UUID getResultId() {
        return resultId;
    }

    public void setResultId(UUID resultId) {
        this.resultId = resultId;
    }

    /**
     * After caclulateFinalScores this equals the factor used: for example, 60 / 120 gives 0.5.
     */
    public double getSiteUnspecificScore() {
        return finalScore / xLinkScore;
    }
}
