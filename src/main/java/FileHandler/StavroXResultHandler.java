/*
 * Reads a zipped result archive back into memory. Result.csv rows become Result objects whose
 * proteins and peptides are registered in the supplied Database, and separate entries give
 * per-spectrum peak lists, stored settings, protein lengths and decoy score lists. Each public
 * method opens the zip by path and reads its own entry. parseResult takes the cross-linker from
 * Settings, so settings loaded beforehand shape how rows are built. Failures are mostly shown
 * through MessageWindow dialogs or ignored, and whatever was read up to that point is returned.
 */
package FileHandler;

import Central.Candidate;
import Central.Decoy;
import Central.IonType;
import Central.LinkPositions;
import Central.PeptidePosition;
import Central.Result;
import Central.Spectrum;

import GUI.MessageWindow;

import Main.Database;
import Main.Settings;

import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

import Sorter.SortResultsScan;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StavroXResultHandler {
    
    /**
     * Reads each line of Result.csv as one row and sorts the rows by scan. It then either keeps
     * one row per scan, when the only-best setting is on, or numbers the rows within each scan. A
     * parse error on any line stops reading and shows a dialog, but the rows read before it are
     * kept and processed.
     */
    public static ArrayList<Result> loadResult(String zipFile, Database db, boolean gui) {
        ArrayList<Result> resultArrayList = new ArrayList<Result>();
        try {
            ZipFile zf = new ZipFile(zipFile);
            InputStream in = zf.getInputStream(new ZipEntry("Result.csv"));
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
        
            String line = br.readLine();
            while (line != null) {
                Result res = parseResult(line, db);
                res.prepareForGui();
                resultArrayList.add(res);
                line = br.readLine();
            }
        
            br.close();
            is.close();
            in.close();
            zf.close();
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Error loading result", e);
        }
        
        // Rows of the same scan must sit next to each other, because both the de-duplication and
        // the ranking passes below compare only neighbouring rows.
        Collections.sort(resultArrayList, new SortResultsScan());
                
        int rank, i;
        
        // On an empty list, get(size-1) or get(0) throws, which lands in the catch at the end and
        // shows the empty-file hint.
        try {
            if (Settings.getOnlySaveBestResults()) {
                Result thisResult;
                Result lastResult = resultArrayList.get(resultArrayList.size()-1);
                // Walking backwards, a row is removed when its scan equals the scan of the row
                // before it, so each run keeps its first row. For scans A,A,B: at i=1, B differs
                // from A; at i=0, index 1 matches and is removed, leaving A,B. Removing i+1 leaves
                // the unvisited indexes below it unchanged.
                for (i=resultArrayList.size()-2; i >=0; i--) {
                    String lastSpectrum = lastResult.getSpectrum().getScan();
                    thisResult = resultArrayList.get(i);
                    if (thisResult.getSpectrum().getScan().equals(lastSpectrum)) {
                        resultArrayList.remove(i+1);
                    }
                    lastResult = thisResult;
                }

                if (Settings.getExcludeConsecutivePeptides()) {
                    // Removal runs from the end so that deleting a row does not shift the rows
                    // still to be checked.
                    for (i=resultArrayList.size()-1; i >= 0; i--) {
                        Candidate candidate = resultArrayList.get(i).getCandidate();
                        if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) {
                            resultArrayList.remove(i);
                        }
                    }
                    return resultArrayList;   
                } else {
                    return resultArrayList;
                }
            } else {
                if (Settings.getExcludeConsecutivePeptides()) {
                    for (i=resultArrayList.size()-1; i >= 0; i--) {
                        Candidate candidate = resultArrayList.get(i).getCandidate();
                        if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))) {
                            resultArrayList.remove(i);
                        }
                    }
                }
                // Ranks count upward inside each run of equal scans. For scans A,A,A,B, the three
                // A rows get 1,2,3 and rank resets at B. A scan with only one row never has
                // setRank called and keeps the rank it was read with.
                Result lastResult = resultArrayList.get(0);
                Result thisResult;
                rank = 1;
                String lastSpectrum = lastResult.getSpectrum().getScan();

                for (i=1; i < resultArrayList.size(); i++) {
                    thisResult = resultArrayList.get(i);

                    if (thisResult.getSpectrum().getScan().equals(lastSpectrum)) {
                        // Post-increment gives the earlier row the current rank, then the later
                        // row receives the next one.
                        lastResult.setRank(rank++);
                        resultArrayList.set(i-1, lastResult);
                        thisResult.setRank(rank);
                        resultArrayList.set(i, thisResult);
                    } else {
                        rank = 1;
                    }

                    lastResult = thisResult;
                    lastSpectrum = lastResult.getSpectrum().getScan();
                }

                // Rows read with rank -1 are dropped when the exclusion setting is on.
                if (Settings.getExcludeConsecutivePeptides()) {
                    // This filter runs after ranking, so the rows left in a scan keep their
                    // numbers without being renumbered.
                    for (i=resultArrayList.size()-1; i >= 0; i--) {
                        if (resultArrayList.get(i).getRank() == -1) {
                            resultArrayList.remove(i);
                        }
                    }
                    return resultArrayList;   
                } else {
                    return resultArrayList;
                }
            }
        } catch (Exception e) {
            // Any exception from the filtering or ranking reaches this dialog, not only an empty
            // list. The list is returned as it stood when the exception occurred.
            if (gui) {
                MessageWindow.showErrorDialog("The result file seems to be empty. Check the Score threshold, it might be too high. Set it to -1 and test again.", e);
            }
        }
        
        return resultArrayList;
    }
    
    /**
     * Reads spectra/<uuid>.txt. Four header lines give the scan, retention time, precursor mass
     * and charge. All remaining lines are joined without separators into one base64 string holding
     * the peaks.
     */
    public static Spectrum getSpectrum(UUID uuid, String zipFile, boolean gui) {
        Spectrum spec = new Spectrum();
        
        spec.setUUID(uuid.toString());
        
        try {
            ZipFile zf = new ZipFile(zipFile);
            InputStream in = zf.getInputStream(new ZipEntry("spectra/" + uuid.toString() + ".txt"));
            InputStreamReader is = new InputStreamReader(in);

            StringBuilder sb=new StringBuilder();
            BufferedReader br = new BufferedReader(is);
        
            String scan = br.readLine();
            String rt = br.readLine();
            String massString = br.readLine();
            String chargeString = br.readLine();

            String read = br.readLine();

            while (read != null) {
                sb.append(read);
                read = br.readLine();
            }
        
            spec.setScan(scan);
            spec.setRetention(rt);
            spec.setMass(Double.parseDouble(massString));
            spec.setCharge(Integer.parseInt(chargeString));
        
            br.close();
            is.close();
            in.close();

            byte[] array = Spectrum.base64Decode(sb.toString());

            // Each 16-byte record is one peak: 8 bytes for mass, then 8 for intensity, read as
            // big-endian doubles by ByteBuffer. A 32-byte array gives two peaks. If the length is
            // not a multiple of 16, the last partial record throws, and the peaks added before it
            // remain.
            for (int i = 0; i < array.length; i = i + 16) {
                byte[] byteArray = new byte[8];
                for (int k = 0; k < 8; k++) {
                    byteArray[k] = array[i + k];
                }
                double mass = ByteBuffer.wrap(byteArray).getDouble();

                for (int k = 0; k < 8; k++) {
                    byteArray[k] = array[i + k + 8];
                }
                double intensity = ByteBuffer.wrap(byteArray).getDouble();
            
                spec.addEntry(mass, intensity);
            }
            
            zf.close();
        } catch (Exception e) {
            if (gui) {
                MessageWindow.showErrorDialog("Error loading spectrum from result file", e);
            }
        }

        // Runs even after a failure, so a missing entry still yields a spectrum that carries only
        // its UUID.
        spec.finalize(true);
        return spec;
    }
    
    /**
     * Passes properties.ssf to StavroXSettingsHandler, then updates the ion types and two flags
     * from the loaded properties.
     */
    public static void loadSettings(String zipFile) {
        try {
            ZipFile zf = new ZipFile(zipFile);
            InputStream in = zf.getInputStream(new ZipEntry("properties.ssf"));
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
        
            StavroXSettingsHandler.loadSettingsFromReader(br);

            br.close();
            is.close();
            in.close();
            zf.close();
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Error loading settings from result file", e);
        }
        
        // These steps run even when reading failed, using whatever properties Settings already
        // holds. SITE is on only for exactly "TRUE", while UPDATE is on unless it is exactly
        // "FALSE".
        IonType.refreshIons();
        Settings.setSiteProtein(Settings.getProperty("SITE").equals("TRUE"));
        Settings.setCheckForUpdateOnStartup(!Settings.getProperty("UPDATE").equals("FALSE"));
    }
    
    private static Result parseResult(String line, Database db) {
        /*
         * 0 score
         * 1 mass
         * 2 charge
         * 6 sequence1
         * 7 protein1
         * 8 position1
         * 9 linkposition1
         * 10 sequence2
         * 11 protein2
         * 12 position2
         * 13 linkposition2
         * 14 scan
         * 15 prescoredIsSelected
         * 16 prescore
         * 18 retention time
         * 19 miscellaneous
         * 20 Link position 1
         * 21 Link position 2
         * 22 Link Positions
         * 23 UUID
         * 24 crosslinker parameters
         * 25 Q-Value
         * 26 link combination (distance)
         */
        
        Peptide pep1, pep2;
        
        // Splits on semicolons that are not preceded by a backslash, so an escaped "\;" stays
        // inside its field with the backslash kept. For example, "a\;b;c" gives "a\;b" and "c".
        String[] dataArray = line.split("(?<!\\\\);");
        
        String sequence = dataArray[6];
        String protein = dataArray[7];
        // An unknown protein name returns -1 and is added, so repeated names across rows reuse a
        // single database entry.
        int proteinID = db.getProteinID(protein);
        if (proteinID == -1) {
            proteinID = db.addProtein(protein);
        }
        PeptidePosition pos = new PeptidePosition(proteinID, Integer.parseInt(dataArray[8]), Integer.parseInt(dataArray[9]));
        db.addPeptide(sequence, 0, (byte) 0, pos);
        // The peptide is registered with its position first, so getDBPeptide can return the
        // database entry for this sequence.
        pep1 = new Peptide(sequence, db.getDBPeptide(sequence));
        
        sequence = dataArray[10];
        protein = dataArray[11];
        proteinID = db.getProteinID(protein);
        if (proteinID == -1) {
            proteinID = db.addProtein(protein);
        }
        
        Candidate cand;
        int type;
        // The second sequence column picks the row kind. "1" gives type 1 with a placeholder
        // peptide, and "0" gives type 0 with a placeholder peptide. Any other value gives type 2,
        // whose peptide is registered with positions from columns 12 and 13.
        switch (sequence) {
            case "1":
                type = 1;
                pos = new PeptidePosition(proteinID, 0, 0);
                pep2 = new Peptide("1");
                break;
            case "0":
                type = 0;
                pep2 = new Peptide("0");
                break;
            default:
                type = 2;
                pos = new PeptidePosition(proteinID, Integer.parseInt(dataArray[12]), Integer.parseInt(dataArray[13]));
                db.addPeptide(sequence, 0, (byte) 0, pos);
                pep2 = new Peptide(sequence, db.getDBPeptide(sequence));
                break;
        }
        
        CrossLinker xl = Settings.getCrosslinker();
        ArrayList<Molecule> deadEndMolecules = xl.getDeadEndMolecule();
        // Type 0 builds a dead-end candidate. It starts with the first dead-end molecule and
        // switches to one whose element code equals pep2.getProtein(); the loop does not break, so
        // the last match wins. An empty dead-end list throws here, and the exception reaches
        // loadResult's catch. Type 1 is built without a molecule.
        switch (type) {
            case 0:
                Molecule deadEnd = deadEndMolecules.get(0);
                for (int i = 0; i < deadEndMolecules.size(); i++) {
                    if (pep2.getProtein().equals(deadEndMolecules.get(i).getElementCode())) {
                        deadEnd = deadEndMolecules.get(i);
                    }
                }
                cand = new Candidate(pep1, xl, Candidate.DEADEND, deadEnd);
                break;
            case 1:
                cand = new Candidate(pep1, xl, Candidate.INTRAPEPTIDE, null);
                break;
            default:
                cand = new Candidate(pep1, pep2, xl);
                break;
        }
        
        // The spectrum is only a stub of row values without peaks. Its peak list can be loaded
        // later by UUID through getSpectrum.
        Spectrum newspec = new Spectrum();
        newspec.setCharge(Integer.parseInt(dataArray[2]));
        newspec.setMass(Double.parseDouble(dataArray[1]));
        newspec.setScan(dataArray[14]);
        newspec.setRetention(dataArray[18]);
        newspec.setUUID(dataArray[23]);
        newspec.finalize(false);
            
        Result newresult = new Result(cand, newspec, Integer.parseInt(dataArray[16]));
        // Boolean.valueOf is true only for "true", ignoring case, and false for any other text.
        boolean bool = Boolean.valueOf(dataArray[15]);
        newresult.setSelected(bool);
        double score = Double.parseDouble(dataArray[0]);
        newresult.setFinalScore(score);
        newresult.setMisc(dataArray[19]);
        newresult.setUUID(dataArray[23]);
        
        // Columns 24 and 25 are optional. A shorter row throws ArrayIndexOutOfBoundsException
        // here, and the cross-linker and q-value are left unset.
        try {
            newresult.getCandidate().setCrossLinker(parseCrossLinker(dataArray[24]));
            newresult.setQValue(Double.parseDouble(dataArray[25]));
        } catch (ArrayIndexOutOfBoundsException e) {}
        
        // Any failure while parsing column 26 leaves the distance unset.
        try {
            newresult.setDistance((new PDBHandler()).new LinkCombination(dataArray[26]));
        } catch (Exception e) {}
        
        //parse Link Positions
        ArrayList<LinkPositions> linkPos = new ArrayList<LinkPositions>();
        
        // Column 22 holds link-position entries separated by '#'. Each entry is parsed with invert
        // false, so its stored order is kept.
        String linkData[] = dataArray[22].split("#");
        boolean invert = false;
        for (int i = 0; i < linkData.length; i++) {
            linkPos.add(parseLinkPositions(linkData[i], invert));
        }
        
        newresult.setLinkPositions(linkPos);
        
        // Because max stays at -101, each entry scoring at least -101 replaces bestLinkPos, so
        // without a stored match the last such entry is kept. If no entry qualifies, the best link
        // position is null.
        int max = -101;
        LinkPositions bestLinkPos = null;
        for (int i = 0; i < linkPos.size(); i++) {
            if (linkPos.get(i).getScore() >= max) {
                bestLinkPos = linkPos.get(i);
            }
            
            String l1 = linkPos.get(i).getLinkPos1();
            String l2 = linkPos.get(i).getLinkPos2();
            
            //if stored LinkPosition 1 and 2 match these link positions, take them as the best ones
            if ((dataArray[20].equals(l1) && dataArray[21].equals(l2)) || (dataArray[20].equals(l2) && dataArray[21].equals(l1))) {
                bestLinkPos = linkPos.get(i);
                break;
            }
        }
              
        newresult.setBestLinkPos(bestLinkPos);
        
        return newresult;
    }
    
    /**
     * Splits an entry on '~' into score, first and second link position, and chance. For
     * "12.5~a~b~4" this gives score 12.5, positions a and b, and chance 4. With invert on, the two
     * positions are swapped. Fewer than three fields throws before the try block, so the caller
     * sees the error. A missing or unparsable score or chance leaves the value set by the
     * constructor.
     */
    private static LinkPositions parseLinkPositions(String fromString, boolean invert) {
        String[] data = fromString.split("~");
        String linkPos1, linkPos2;
        
        if (invert) {
            linkPos1 = data[2];
            linkPos2 = data[1];
        } else {
            linkPos1 = data[1];
            linkPos2 = data[2];
        }

        boolean oneIsOne = true;
        
        LinkPositions linkPos = new LinkPositions(0, linkPos1, linkPos2, oneIsOne);
        
        try {
            linkPos.setScore(Double.parseDouble(data[0]));
            linkPos.setChance(Integer.parseInt(data[3]));
        } catch (Exception e) {}
        
        return linkPos;
    }
    
    /**
     * Fields are '#'-separated and taken from the Settings cross-linker. When field 4 is "1", the
     * heavy linker is set from field 1 with the retention difference from field 7, and light from
     * field 5. Errors in that block are ignored. Fewer than five fields throws, which
     * parseResult's catch absorbs.
     */
    private static CrossLinker parseCrossLinker(String entry) {
        String dataArray[] = entry.split("#");
        CrossLinker xl = Settings.getCrosslinker();
        
        if (dataArray[4].equals("1")) { //if it is a heavy crosslinker
            try {
                String heavy = dataArray[1];
                int retentionDiff = Integer.parseInt(dataArray[7]);
                xl.setHeavyLinker(heavy, retentionDiff, new ArrayList<>(), new ArrayList<>());
                xl.setLight(dataArray[5].equals("1"));
            } catch (Exception e) {}
        }
        return xl;
    }
   
    /**
     * Returns each line of proteinLength.csv unparsed. The result is null when the zip or entry
     * cannot be opened, because the list is created only afterwards. A later read error returns
     * the lines read so far.
     */
    public static ArrayList<String> getProteinLengths(String zipFile) {
        ArrayList<String> proteinLengths = null;
        try {
            ZipFile zf = new ZipFile(zipFile);
            InputStream in = zf.getInputStream(new ZipEntry("proteinLength.csv"));
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
        
            proteinLengths = new ArrayList<String>();
            
            String line = br.readLine();
            while (line != null) {
                proteinLengths.add(line);
                line = br.readLine();
            }
            
            zf.close();
        } catch (Exception e) {}
        
        return proteinLengths;
    }

    /**
     * Type 0 reads columns 2 and 3 of each decoyBase.csv row, type 1 reads columns 4 and 5, and
     * any other type reads columns 0 and 1. Each cell is parsed on its own and skipped if missing
     * or unparsable, so the two lists can differ in length.
     */
    public static Decoy loadDecoy(String zipFile, int type, boolean gui) {
        ArrayList<Double> data = new ArrayList<Double>();
        ArrayList<Double> decoy = new ArrayList<Double>();
        
        int arrayPos = 0;
        
        switch (type) {
            case 0:
                arrayPos = 2;
                break;
            case 1:
                arrayPos = 4;
                break;
        }
        
        try {
            ZipFile zf = new ZipFile(zipFile);
            InputStream in = zf.getInputStream(new ZipEntry("decoyBase.csv"));
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
        
            String line = br.readLine();
            while (line != null) {
                String[] dataArray = line.split(";");
                try {
                    data.add(Double.parseDouble(dataArray[arrayPos]));
                } catch (Exception e) {};
                try {
                    decoy.add(Double.parseDouble(dataArray[arrayPos + 1]));
                } catch (Exception e) {};
                line = br.readLine();
            }
        
            br.close();
            is.close();
            in.close();
            zf.close();
        } catch (Exception e) {
            if (gui) {
                MessageWindow.showErrorDialog("Error loading decoy analysis", e);
            }
        }
        return new Decoy(data, new ArrayList<Double>(), decoy, 4);
    }
    
    /**
     * Loads all results into a fresh Database with dialogs enabled, then loads each distinct
     * spectrum UUID once. The set means a spectrum shared by several results is read only once.
     * Spectra come out in HashSet iteration order rather than result order.
     */
    public static ArrayList<Spectrum> extractSpectra(String resultFile) {
        Database db = new Database();
        
        ArrayList<Result> resultArray = loadResult(resultFile, db, true);
        
        ArrayList<Spectrum> spectra = new ArrayList<Spectrum>();
        
        Set<UUID> uuids = new HashSet<UUID>();
        
        for (Result res : resultArray) {
            uuids.add(res.getSpecID());
        }
        
        for (UUID id : uuids) {
            spectra.add(getSpectrum(id, resultFile, true));
        }
        
        System.out.println(uuids.size() + " Spectra extracted");
        
        return spectra;
    }
}
