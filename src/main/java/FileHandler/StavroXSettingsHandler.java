/*
 * Reads a line-based settings text, strips anything after "//" on each line, and writes values
 * into the static Settings. It matches key=value lines by substring in upper case. Section header
 * lines switch flags so that the following ";"-separated lines become elements, ion types, amino
 * acids, cross-linkers, protease sites, modifications or reporter ions, until a line containing
 * END. After the last line, the collected cross-linkers are registered and the one chosen by the
 * CROSSLINKER= index becomes active. Any exception that reaches the outer handler makes standard
 * settings load and get saved to properties.ssf. Ion refresh and the SITE and UPDATE properties
 * are applied in either case.
 */
package FileHandler;

import Central.IonType;

import GUI.MessageWindow;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.ProteaseSite;

import java.io.BufferedReader;
import java.util.ArrayList;

/**
 * Loads a settings file for StavroX.
 */
class StavroXSettingsHandler {

	/**
	 * Parse the given reader for setting values.
	 * Settings are read line by line with sections being separated by "END".
	 * Standard values can simply be stated as key=VALUE.
	 * @param settingsfile reader to parse
	 */
	public static void loadSettingsFromReader(BufferedReader settingsfile){
		String line = null;
		try {
			line = settingsfile.readLine();
			try{
				// Keeps only the text before the first "//". On an empty reader, line is null and
				// split throws, which is swallowed; the loop then never runs, and xls.get(usedXl)
				// later fails and triggers the fallback. A line of only "//" splits into an empty
				// array, so the raw line is kept.
				line = line.split("//")[0];
			}catch (Exception e){}
			boolean aminoacids = false;
			boolean crosslinker = false;
			boolean elements = false;
			boolean ionTypes = false;
			// Running index for the IONTYPES section: the first line there is passed to
			// IonType.changeIonType with 6, the next with 7, and so on.
			int ionType = 6;
			boolean protease = false;
			boolean varModification = false;
			boolean statModification = false;
			boolean reporterIons = false;
			String deadEndCSV = "";
			ArrayList<Molecule> reporterArrayList = new ArrayList<Molecule>();
			int usedXl = 0;
			ArrayList<CrossLinker> xls = new ArrayList<CrossLinker>();
			// Both digest flags are reset first, so a file that lacks UNSPECIFICDIGEST= or
			// SEMIUNSPECIFICDIGEST= leaves them false rather than keeping earlier values.
			Settings.setUnspecificDigest(false);
			Settings.setSemiUnspecificDigest(false);
			// Every key test runs on every line, including lines inside sections. Keys are found
			// with contains on the upper-cased line, while values are taken from the original
			// line, so their case is kept.
			while (line != null) {
				String upperCase = line.toUpperCase();

				if (upperCase.contains("MAXMASS=")) {
					// A key with nothing after "=" makes dataArray[1] throw an index error. Most
					// of these blocks catch only NumberFormatException, so that error reaches the
					// outer handler and standard settings are loaded.
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setMaxMass(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MINMASS=")) {
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setMinMass(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("PRECISIONMS=")) {
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setPrecisionMS(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("PRECISIONMS2=")) {
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setPrecisionMS2(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MS2UNIT=")) {
					String[] dataArray = line.split("=");
					try {
						// The comparison is case-sensitive: only the exact value "ppm" sets the
						// flag, and anything else, such as "PPM", clears it.
						if (dataArray[1].equals("ppm"))
							Settings.setMS2Unit(true);
						else
							Settings.setMS2Unit(false);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("SNRATIO=")){
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setSnRatio(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MAXRANGE=")) {
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setMaxRange(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				// This block catches any Exception, so a missing value here is ignored, unlike
				// most other keys.
				if (upperCase.contains("MINCHARGE=")) {
					String[] dataArray = line.split("=");
					try {
						Settings.setMinCharge(Integer.parseInt(dataArray[1]));
					} catch (Exception e) {
					}
				}
				if (upperCase.contains("PROTONMASS=")) {
					String[] dataArray = line.split("=");
					try {
						double temp = Double.parseDouble(dataArray[1]);
						Settings.setProton(temp);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("IONTYPE=")) {
					String[] dataArray = line.split("=");
					// The raw text after "=" is passed on with no try block, so a missing value
					// goes to the outer handler.
					Settings.setIonType(dataArray[1]);
				}
				if (upperCase.contains("DIGITSMSMS=")) {
					String[] dataArray = line.split("=");
					try {
						int digit = Integer.parseInt(dataArray[1]);
						Settings.setDigitsMSMS(digit);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DIGITSMS=")) {
					String[] dataArray = line.split("=");
					try {
						int digit = Integer.parseInt(dataArray[1]);
						Settings.setDigitsMS(digit);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DIGITSDEVIATION=")) {
					String[] dataArray = line.split("=");
					try {
						int digit = Integer.parseInt(dataArray[1]);
						Settings.setDigitsDeviation(digit);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("LOSSSETTING=")) {
					String[] dataArray = line.split("=");
					try {
						int lossSetting = Integer.parseInt(dataArray[1]);
						Settings.setLossSetting(lossSetting);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MAXLOSSES=")) {
					String[] dataArray = line.split("=");
					try {
						int maxLosses = Integer.parseInt(dataArray[1]);
						Settings.setMaxLoss(maxLosses);
					} catch (NumberFormatException nfe) {
					}
				}
				// Flag-style keys like this one are true only for the integer 1; any other integer
				// gives false, and non-numbers leave the setting unchanged.
				if (upperCase.contains("INCLUDESPECIFIC=")) {
					String[] dataArray = line.split("=");
					try {
						int includeSpecific = Integer.parseInt(dataArray[1]);
						Settings.setIncludeSpecific(includeSpecific==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("SCOREDEPTH=")) {
					String[] dataArray = line.split("=");
					try {
						int scoreDepth = Integer.parseInt(dataArray[1]);
						Settings.setScoreDepth(scoreDepth);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("PRESCRLIMIT=")) {
					String[] dataArray = line.split("=");
					try {
						double preScoreLimit = Double.parseDouble(dataArray[1]);
						Settings.setPreScoreLimit(preScoreLimit);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("SCORECUTOFF=")) {
					String[] dataArray = line.split("=");
					try {
						double scoreCutOff = Double.parseDouble(dataArray[1]);
						Settings.setScoreCutOff(scoreCutOff);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("FDRCUTOFF=")) {
					String[] dataArray = line.split("=");
					try {
						double fdrCutOff = Double.parseDouble(dataArray[1]);
						Settings.setFdrCutOff(fdrCutOff);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("SPECIFICLOSS=")) {
					String[] dataArray = line.split("=");
					try {
						Settings.setSpecificLoss(dataArray[1]);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("PRESCORE=")) {
					String[] dataArray = line.split("=");
					try {
						int includeSpecific = Integer.parseInt(dataArray[1]);
						Settings.setPreScore(includeSpecific==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("APPLYFDR=")) {
					String[] dataArray = line.split("=");
					try {
						int applyFdr = Integer.parseInt(dataArray[1]);
						Settings.setApplyFdr(applyFdr==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DEISOTOPE=")) {
					String[] dataArray = line.split("=");
					try {
						int deisotope = Integer.parseInt(dataArray[1]);
						Settings.setDeisotope(deisotope==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("N_VALUE=")) {
					String[] dataArray = line.split("=");
					try {
						int isotopicDev = Integer.parseInt(dataArray[1]);
						Settings.setIsotopicDev(isotopicDev);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("D_VALUE=")) {
					String[] dataArray = line.split("=");
					try {
						double isotopicDist = Double.parseDouble(dataArray[1]);
						Settings.setIsotopicDist(isotopicDist);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MINPEPLENGTH=")) {
					String[] dataArray = line.split("=");
					try {
						int min = Integer.parseInt(dataArray[1]);
						Settings.setMinPepLength(min);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("MAXPEPLENGTH=")) {
					String[] dataArray = line.split("=");
					try {
						int max = Integer.parseInt(dataArray[1]);
						// A stored value of 15 is replaced by 30; every other value is passed
						// through unchanged.
						if(max == 15)
							max = 30;
						Settings.setMaxPepLength(max);
					} catch (NumberFormatException nfe) {
					}
				}
				// startsWith is used here because "SEMIUNSPECIFICDIGEST=" contains
				// "UNSPECIFICDIGEST=". With contains, a semi line would also set the unspecific
				// flag.
				if (upperCase.startsWith("UNSPECIFICDIGEST=")) {
					String[] dataArray = line.split("=");
					try {
						int unspecificDigest = Integer.parseInt(dataArray[1]);
						Settings.setUnspecificDigest(unspecificDigest==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("SEMIUNSPECIFICDIGEST=")) {
					String[] dataArray = line.split("=");
					try {
						int semiUnspecificDigest = Integer.parseInt(dataArray[1]);
						Settings.setSemiUnspecificDigest(semiUnspecificDigest==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("CONSECUTIVEPEPTIDES=")) {
					String[] dataArray = line.split("=");
					try {
						int excludeConsecutivePeptides = Integer.parseInt(dataArray[1]);
						Settings.setExcludeConsecutivePeptides(excludeConsecutivePeptides==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("PERFORMDECOY=")) {
					String[] dataArray = line.split("=");
					try {
						int performDecoy = Integer.parseInt(dataArray[1]);
						Settings.setPerformDecoy(performDecoy==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("ONEWRONGDECOY=")) {
					String[] dataArray = line.split("=");
					try {
						int oneWrongDecoy = Integer.parseInt(dataArray[1]);
						Settings.setMixedTargetDecoy(oneWrongDecoy==1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DECOYTYPE=")) {
					String[] dataArray = line.split("=");
					try {
						int decoyType = Integer.parseInt(dataArray[1]);
						Settings.setDecoyType(decoyType);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DEADEND=")) {
					String[] dataArray = line.split("=");
					try {
						int deadEnd = Integer.parseInt(dataArray[1]);
						Settings.setDeadEnd(deadEnd == 1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("INTRAPEPTIDAL=")) {
					String[] dataArray = line.split("=");
					try {
						int intraPeptidal = Integer.parseInt(dataArray[1]);
						Settings.setIntraPeptidal(intraPeptidal == 1);
					} catch (NumberFormatException nfe) {
					}
				}
				if (upperCase.contains("DEADENDMOLECULE=")) {
					try {
						// The dead-end text is only held here and attached to the selected
						// cross-linker after the whole file has been read.
						deadEndCSV = line.split("=")[1];
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
				// The flags are cleared before the section blocks below run, so the END line
				// itself is never parsed as data. Any line containing END, e.g. "DEADEND=1", also
				// closes an open section.
				if (upperCase.contains("END")) {
					aminoacids = false;
					crosslinker = false;
					elements = false;
					ionTypes = false;
					protease = false;
					varModification = false;
					statModification = false;
					reporterIons = false;
				}

				// Element rows are "name;mass". An unparsable mass or a missing field is not
				// caught here and sends control to the fallback.
				if (elements) {
					String[] dataArray = line.split(";");
					double temp = Double.parseDouble(dataArray[1]);
					Settings.addElement(dataArray[0], temp);
				}
				
				if (ionTypes) {
					// The whole line is handed over unsplit, with the current index, and then the
					// index is advanced.
					IonType.changeIonType(line, ionType++);
				}

				// Amino acid rows are "name;letter;formula[;loss]". Only the first character of
				// the letter field is used, and a missing or unparsable fourth field leaves the
				// loss null.
				if (aminoacids) {
					String[] dataArray = line.split(";");
					Molecule specificLoss = null;
					try {
						specificLoss = new Molecule(dataArray[3]);
					} catch (Exception e) {
					}
					Settings.addCode(new Aminoacid(dataArray[0], dataArray[1].charAt(0), dataArray[2], specificLoss));
				}

				// Cross-linker rows have fields 0 to 3 required, then an optional heavy code,
				// retention difference and maximum distance. These default to "", 20 and 30 when
				// absent or unparsable. For example, "A;B;C;D" gives a linker with maxDist 30 and
				// no heavy form.
				if (crosslinker) {
					String[] dataArray = line.split(";");
					int retentionDiff = 20;
					try {
						retentionDiff = Integer.parseInt(dataArray[5]);
					} catch (Exception e) {
					}
					double maxDist = 30;
					try {
						maxDist = Double.parseDouble(dataArray[6]);
					} catch (Exception e) {
					}
					String heavyCode = "";
					try {
						heavyCode = dataArray[4];
					} catch (Exception e) {
					}
					CrossLinker xl = new CrossLinker(dataArray[0], dataArray[1], dataArray[2], dataArray[3], maxDist, new ArrayList<CrossLinkFragment>(), new ArrayList<CrossLinkFragment>());
					// A heavy form is set up only when a heavy code was given; an empty fifth
					// field counts as none.
					if (heavyCode.length() > 0) {
						xl.setHeavyLinker(heavyCode, retentionDiff, new ArrayList<>(), new ArrayList<>());
					}
					xls.add(xl);
				}
				// Protease rows are "site;missedCleavages[;block[;forbidden]]". The block defaults
				// to a single space, and forbidden is true only when the fourth field is exactly
				// "1".
				if (protease) {
					String[] dataArray = line.split(";");
					int missedCleavages = Integer.parseInt(dataArray[1]);
					String block;
					boolean forbidden = false;
					if(dataArray.length>2)
						block = dataArray[2];
					else
						block = " ";
					if(dataArray.length>3)
						forbidden = dataArray[3].equals("1");
					Settings.addSite(new ProteaseSite(dataArray[0], missedCleavages, block, forbidden));
				}

				if (varModification) {
					String[] dataArray = line.split(";");
					// A variable modification with only two fields gets a maximum of 0, the same
					// value static modifications always receive.
					int maxMod;
					if(dataArray.length>2)
						maxMod = Integer.parseInt(dataArray[2]);
					else
						maxMod = 0;
					Settings.addVarModification(new Modification(dataArray[0].charAt(0), dataArray[1].charAt(0), maxMod));
				}

				if (statModification) {
					String[] dataArray = line.split(";");
					Settings.addStatModification(new Modification(dataArray[0].charAt(0), dataArray[1].charAt(0), 0));
				}

				if (reporterIons) {
					String[] dataArray = line.split(";");
					reporterArrayList.add(new Molecule(dataArray[0], dataArray[1]));
				}

				// Headers are checked after the data blocks, so the header line itself is not
				// stored as data; the section starts on the next line. Clearing the target list
				// makes a section replace earlier entries rather than append.
				if (upperCase.contains("ELEMENTS")) {
					Settings.elements.clear();
					elements = true;
				}
				
				// Unlike the other sections, ion types are not cleared first; each line overwrites
				// the type at its index.
				if (upperCase.contains("IONTYPES")) {
					ionTypes = true;
				}
				
				if (upperCase.contains("AMINOACIDS")) {
					Settings.aaMap.clear();
					aminoacids = true;
				}

				// The number after "=" is a zero-based index into the linkers listed in this
				// section. CROSSLINKER=1 selects the second row. An unparsable number keeps index
				// 0.
				if (upperCase.contains("CROSSLINKER=")) {
					String[] dataArray = line.split("=");
					try {
						usedXl = Integer.parseInt(dataArray[1]);
					} catch (NumberFormatException nfe) {
					}
					crosslinker = true;
				}
				
				if (upperCase.contains("PROTEASE")) {
					Settings.sites.clear();
					protease = true;
				}

				if (upperCase.contains("VARMODIFICATION")) {
					Settings.modArrayList.clear();
					varModification = true;
				}

				if (upperCase.contains("STATMODIFICATION")) {
					Settings.statArrayList.clear();
					statModification = true;
				}

				if (upperCase.contains("REPORTERIONS")) {
					reporterArrayList.clear();
					reporterIons = true;
				}
				// At end of input, readLine returns null and the split throws, which is swallowed.
				// line stays null and the loop ends.
				line = settingsfile.readLine();
				try {
					line = line.split("//")[0];
				} catch (Exception e) {
				}
			}
			// The map is rebuilt from this file's linkers only, keyed by each linker's name.
			Settings.xlMap.clear();
			for (CrossLinker xl : xls) {
				Settings.xlMap.put(xl.getName(), xl);
			}
			// An index beyond the listed linkers throws here and leads to the fallback. The
			// dead-end molecule and reporter ions are attached only to the selected linker.
			CrossLinker selectedLinker = xls.get(usedXl);
			selectedLinker.setDeadEndMolecule(deadEndCSV);
			selectedLinker.setReporterArrayList(reporterArrayList);
			Settings.setCrosslinker(selectedLinker);
		} catch (Exception e) {
			// line still holds the last text read, so the dialog shows where parsing stopped. The
			// standard settings then replace whatever had been applied so far and are written to
			// properties.ssf.
			e.printStackTrace();
			MessageWindow.showMessageDialog(
					"Settings File not available" + "\n"
							+ "Generating standard settings file<br> Error in line: "
							+ line, "Settingsfile not readable or available", 1);
			String file = "properties.ssf";
			SettingsHandler.loadStandardSettings();
			Settings.save(file);
		}
		try {
			// The reader is closed after both success and fallback; a failure here is only
			// reported.
			settingsfile.close();
		} catch (Exception e2) {
			MessageWindow.showErrorDialog("Error closing settings file", e2);
		}
		// These final steps run whether parsing succeeded or not. SITE counts only when it is
		// exactly "TRUE", while update checks stay on unless UPDATE is exactly "FALSE".
		IonType.refreshIons();
		Settings.setSiteProtein(Settings.getProperty("SITE").equals("TRUE"));
		Settings.setCheckForUpdateOnStartup(!Settings.getProperty("UPDATE").equals("FALSE"));
		Settings.settingsLoaded();
	}
}
