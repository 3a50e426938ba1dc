/*
 * Shows a tabbed settings dialog over the global static Settings, with one panel per group: amino
 * acids, protease, modifications, crosslinker, MS, FDR and GUI. The constructor loads the given
 * file into Settings before it builds the panels. On OK, saveSettings copies every panel's values
 * back into Settings and writes them to the path stored through setStandardSettings. Quick Set up,
 * Load default settings and Load dispose this dialog and open a new one on another file, rather
 * than refreshing the panels in place.
 */
package GUI;

import Central.IonType;

import FileHandler.SettingsHandler;

import Main.Database;
import Main.JMeroX;
import Main.Settings;

import Molecules.Aminoacid;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

class SettingsFrame extends JDialog{
	/**
	 * Static and shared by all instances; OK always saves here, not to the file the dialog was
	 * opened with.
	 */
	private static String standardSettings;

	static void setStandardSettings(String standardSettings){
		SettingsFrame.standardSettings = standardSettings;
	}

	private static final long serialVersionUID = -3098199046429878039L;
	private AminoAcidPanel aminoAcidPanel;
	private ProteasePanel proteasePanel;
	private ModPanel modPanel;
	private XLPanel xlPanel;
	private MSPanel msPanel;
	private GUIPanel guiPanel;
	private FDRPanel fdrPanel;
	/**
	 * 0 until a button ends the dialog, 1 after OK, 2 after Cancel; the other buttons leave it
	 * unchanged.
	 */
	private int status = 0;
	/**
	 * Captured at construction so Cancel can restore the colour scheme that was active when the
	 * dialog opened.
	 */
	private String lastColorScheme = IonType.colorSchemeToString();

	public int getStatus() {
		return status;
	}

	/**
	 * Reads each panel group in turn into the static Settings fields and calls Settings.save only
	 * at the end, so the file holds all the assignments made here.
	 */
	private void saveSettings(String settingsFile){

		// Amino acids

		Settings.aaMap = new HashMap<Integer, Aminoacid>();
		// A fresh map replaces the old one, so amino acids dropped in the panel do not survive
		// from earlier settings.
		ArrayList<Aminoacid> aas = aminoAcidPanel.getAminoAcids();
		for (Aminoacid aa : aas){
			// Keyed by the code cast to int; if two entries share a code, the later one in the
			// list overwrites the earlier.
			Settings.aaMap.put((int) aa.getCode(), aa);
		}

		// Protease panel

		Settings.setMinPepLength(proteasePanel.getMinPepLength());
		Settings.setMaxPepLength(proteasePanel.getMaxPepLength());
		Settings.setUnspecificDigest(proteasePanel.getUnspecificDigest());
		Settings.setSemiUnspecificDigest(proteasePanel.getSemiUnspecificDigest());
		Settings.setUniquePeptidesOnly(proteasePanel.getOnlyUseUniquePeptides());
		Settings.setLeucineEqualsIsoleucine(proteasePanel.getLeucineEqualsIsoLeucine());
		Settings.sites = proteasePanel.getProteaseSite();
		Settings.setMaxMissedCleavage(proteasePanel.getMaxMissedCleavage());

		// Modifications

		Settings.modArrayList = modPanel.getVariableModification();
		Settings.statArrayList = modPanel.getStaticModification();
		Settings.ptmArrayList = modPanel.getPTMs();

		// Crosslinker stuff

		Settings.xlMap = new HashMap<>();
		// Copied into a new map rather than assigned, so Settings does not hold the panel's own
		// map object.
		Settings.xlMap.putAll(xlPanel.getCrossLinkerMap());

		Settings.setCrosslinker(xlPanel.getCrossLinker());
		Settings.setIncludeSpecPrec(xlPanel.getIncludeSpecific());
		Settings.setIntraPeptidal(xlPanel.getIntrapeptidal());
		Settings.setDeadEnd(xlPanel.getDeadend());
		Settings.setExcludeConsecutivePeptides(xlPanel.getConsecutivePeptides());

		// MS stuff

		Settings.setIncludeSpecific(msPanel.getIncludeSpecific());

		Settings.setLossSetting(msPanel.getLossSetting());
		Settings.setSpecificLoss(msPanel.getSpecificLoss());
		Settings.setMaxLoss(msPanel.getMaxLosses());

		Settings.setDeisotope(msPanel.getDeisotope());
		Settings.setAnalysisMode(msPanel.getAnalysisMode());
		Settings.setMaxFalse(msPanel.getMaxFalse());

		// The minimum peptide score goes to the threshold for the selected mode only; in any other
		// mode neither threshold is changed.
		if (msPanel.getAnalysisMode() == JMeroX.QUADRATIC_MODE){
			Settings.setMinimumPepScoreQuadratic(msPanel.getMinPepScore());
		}
		else if (msPanel.getAnalysisMode() == JMeroX.PROTEOME_MODE){
			Settings.setMinimumPepScore(msPanel.getMinPepScore());
		}

		Settings.setIonType(msPanel.getIonType());
		Settings.setProton(msPanel.getNegativeMode());

		Settings.setMaxMass(msPanel.getUpper());
		Settings.setMinMass(msPanel.getLow());

		Settings.setPrecisionMS(msPanel.getPrecisionMS1());
		Settings.setPrecisionMS2(msPanel.getPrecisionMS2());
		Settings.setMs1Recalibration(msPanel.getMS1Recalibration());
		Settings.setMs2Recalibration(msPanel.getMS2Recalibration());

		Settings.setMS2Unit(msPanel.getMS2Unit());

		Settings.setSnRatio(msPanel.getSnRatio());
		Settings.setSaveSpectraToTemp(msPanel.getSaveSpectraToTemp());
		Settings.setCorrectPrecursorMasses(msPanel.getCorrectPrecursorMasses());
		Settings.setIsotopicDev(msPanel.getNValue());

		Settings.setMinCharge(msPanel.getMinCharge());
		Settings.setIgnoreChargeState(msPanel.getIgnoreCharges());
		Settings.setChargesToTest(msPanel.getChargesToTest());

		Settings.setMinFragmentCount(msPanel.getMinFragmentCount());

		// FDR panel

		Settings.setScoreDepth(fdrPanel.getScoreSetting());
		Settings.setScoreCutOff(fdrPanel.getScoreCutOff());
		Settings.setPreScore(fdrPanel.getPreScore());
		Settings.setPreScoreLimit(fdrPanel.getPreScoreLimit());
		Settings.setFdrCutOff(fdrPanel.getFdrCutOff());
		Settings.setIncludeCrap(fdrPanel.getIncludeCrap());
		Settings.setApplyFdr(fdrPanel.getApplyFdr());
		Settings.setDecoyType(fdrPanel.getDecoyType());
		Settings.setIncludeInternalFragments(fdrPanel.getIncludeInternalFragments());
		Settings.setOnlySaveBestResults(fdrPanel.getShowBestResults());
		Settings.setSaveDecoys(fdrPanel.getSaveDecoys());
		Settings.setDecoyLevel(fdrPanel.getDecoyLevel());
		// The decoy identifier is written to a static Database field, not to Settings.
		Database.DECOY_IDENTIFIER = fdrPanel.getDecoyIdentifier();

		// GUI

		Settings.setDigitsDeviation(guiPanel.getDigitsDeviation());
		Settings.setDigitsMS(guiPanel.getDigitsMS());
		Settings.setDigitsMSMS(guiPanel.getDigitsMSMS());
		Settings.setCheckForUpdateOnStartup(guiPanel.getCheckForUpdatesOnStartup());
		Settings.setRememberAllPaths(guiPanel.getRememberAllPaths());
		Settings.setSiteProtein(guiPanel.getSiteProtein());
		Settings.setPreferredProteinNameType(guiPanel.getPreferredProteinName());


		Settings.save(settingsFile);
	}


	/**
	 * Loads settingsFile into Settings, builds the panels and wires the buttons; the panels are
	 * created after the load.
	 */
	SettingsFrame(String settingsFile) {
		this.setTitle("Settings");

		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Usable screen size minus insets; e.g. on a 1366x768 screen with a 40-pixel bottom inset,
		// the dialog becomes min(1100,1366)=1100 by min(950,728)=728.
		int screenWidth = ((int) screenSize.getWidth() - screenInsets.left) - screenInsets.right;
		int screenHeight = ((int) screenSize.getHeight() - screenInsets.top) - screenInsets.bottom;
		Dimension size = new Dimension();
		size.width = Math.min(1100, screenWidth);
		size.height = Math.min(950, screenHeight);
		this.setSize(size);

		// This runs before any panel is constructed, so the panels are built after Settings holds
		// this file's values.
		Settings.load(settingsFile);

		aminoAcidPanel = new AminoAcidPanel();
		proteasePanel = new ProteasePanel();
		modPanel = new ModPanel();
		msPanel = new MSPanel();
		// The crosslinker panel gets a reference to the MS panel, so the two tabs are linked.
		xlPanel = new XLPanel(msPanel);
		fdrPanel = new FDRPanel();
		guiPanel = new GUIPanel();

		ButtonPanel buttons = new ButtonPanel();

		JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabPane.addTab(aminoAcidPanel.getTitle(),
				null, aminoAcidPanel);

		tabPane.addTab(proteasePanel.getTitle(),
				null, proteasePanel);

		tabPane.addTab(modPanel.getTitle(),
				null, modPanel);

		tabPane.addTab(xlPanel.getTitle(),
				null, xlPanel);

		tabPane.addTab(msPanel.getTitle(),
				null, msPanel);

		tabPane.addTab(fdrPanel.getTitle(), null, fdrPanel);
		tabPane.addTab(guiPanel.getTitle(),
				null, guiPanel);

		JPanel c = new JPanel();
		c.setLayout(new BorderLayout());

		c.add(tabPane, BorderLayout.CENTER);
		c.add(buttons, BorderLayout.SOUTH);

		// Reuses the size object; the content is fixed at 900x900, and the scroll pane below
		// scrolls it when the window is smaller.
		size.width = 900;
		size.height = 900;
		c.setMinimumSize(size);
		c.setSize(size);
		c.setMaximumSize(size);
		c.setPreferredSize(size);

		// Scroll pane in order to fit everything on the screen
		this.add(new JScrollPane(c));

		buttons.addButtonListener(new ButtonPanel.ButtonListener() {

			@Override
			public void buttonEventOccurred(ButtonPanel.ButtonEvent event) {

				// Buttons are told apart by their label string; each check is a separate if, so
				// only the matching label's branch runs.
				if (event.getSource().equals("OK")) {
					SettingsFrame.this.saveSettings(standardSettings);
					status = 1;
					close();
				}

				if (event.getSource().equals("Cancel")) {
					status = 2;
					// reset old colorscheme if it was changed
					Settings.updateIni("COLORSCHEME", SettingsFrame.this.lastColorScheme);
					IonType.loadColorScheme();
					close();
				}

				if (event.getSource().equals("Quick Set up")){
					QuickSetupWizard wizard = new QuickSetupWizard(null, true);

					wizard.setIconImage(MainMeroXWindow.SoftwareIcon);
					wizard.setVisible(true);

					int response = wizard.getResponse();

					// With response 1 this dialog closes and a new one opens on "properties.mxf";
					// any other response leaves this dialog open and unchanged.
					if (response == 1){
						close();

						SettingsFrame frame = new SettingsFrame("properties.mxf");
						frame.setVisible(true);

					}
				}

				if (event.getSource().equals("Load default settings")){
					// Defaults are loaded into Settings and saved to standardSettings.mxf, and the
					// new dialog then loads that file, so its panels show the defaults.
					close();
					SettingsHandler.loadStandardSettings();
					Settings.save("standardSettings.mxf");
					SettingsFrame frame = new SettingsFrame("standardSettings.mxf");
					frame.setVisible(true);

				}

				// Load file chooser
				if (event.getSource().equals("Load")){

					// Create a file chooser
					final UniversalFilter allFilter = new UniversalFilter("Settings-files, Result-files", "mxf", "ssf", "zhrm", "zhrs");
					final UniversalFilter settingsFilter = new UniversalFilter("Settings-files", "mxf", "ssf");
					final UniversalFilter resultFilter = new UniversalFilter("Result-files", "zhrm", "zhrs");


					// Opens the chooser in the last settings directory and falls back to DIR when
					// SETTDIR is an empty string.
					String directory = Settings.getProperty("SETTDIR");
					if (directory.equals("")){
						directory = Settings.getProperty("DIR");
					}
					final JFileChooser fc = new JFileChooser(directory);

					fc.addChoosableFileFilter(allFilter);
					fc.addChoosableFileFilter(settingsFilter);
					fc.addChoosableFileFilter(resultFilter);
					// The combined filter is preselected; result files can be picked too, and
					// their path goes to Settings.load in the new dialog.
					fc.setFileFilter(allFilter);

					int returnVal = fc.showOpenDialog(SettingsFrame.this);

					if (returnVal == JFileChooser.APPROVE_OPTION) {

						String settingsFile = fc.getSelectedFile()
								.getAbsolutePath();

						if (settingsFile != null){
							close();
							// Stores the chosen file's parent folder as SETTDIR for the next
							// chooser.
							Settings.updateIni("SETTDIR", new File(settingsFile).getParent());
							SettingsFrame frame = new SettingsFrame(settingsFile);
							frame.setVisible(true);
						}
					}
				}

				// Save file chooser
				if (event.getSource().equals("Save")){
					// Create a file chooser
					final UniversalFilter settingsFilter = new UniversalFilter("Settings-file", "mxf");

					String directory = Settings.getProperty("SETTDIR");
					if (directory.equals("")){
						directory = Settings.getProperty("DIR");
					}
					final JFileChooser fc = new JFileChooser(directory);
					fc.setFileFilter(settingsFilter);

					int returnVal = fc.showSaveDialog (SettingsFrame.this);

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String settingsFile = fc.getSelectedFile()
								.getAbsolutePath();

						// Use default extension if not provided by user
						if (!settingsFile.substring(settingsFile.length()-4, settingsFile.length()).toLowerCase().equals(".mxf")){
							settingsFile += ".mxf";
						}

						if ( settingsFile != null){
							Settings.updateIni("SETTDIR", new File(settingsFile).getParent());
							// Save writes to the chosen file but keeps the dialog open and leaves
							// status unchanged.
							SettingsFrame.this.saveSettings(settingsFile);
						}
					}
				}
			}
		});
	}

	/**
	 * Only disposes the window; the callers set status first where it applies.
	 */
	private void close(){
		this.dispose();
	}
}
