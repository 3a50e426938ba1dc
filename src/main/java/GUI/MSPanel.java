/*
 * Builds the Swing form for mass-comparison settings and hands the entered values back through
 * getters. The constructor loads every widget from Settings, wires listeners that keep dependent
 * widgets in step, and lays everything out in a GridBagLayout with ion-type, analysis-mode and
 * neutral-loss sub-panels. Getters read the widgets on demand and fall back to fixed defaults when
 * text cannot be parsed. setCrossLinker, called after construction, narrows the selectable
 * analysis modes and records the cross-linker's abilities in two flags that the MS2-unit listener
 * reuses whenever it re-enables mode buttons.
 */
package GUI;

import Central.IonType;

import Main.JMeroX;
import Main.Settings;

import Molecules.CrossLinker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/** Class to get GUI for the mass comparison settings
 * 
 */
class MSPanel extends JPanel {


	private static final long serialVersionUID = 8403558453151508222L;
	
	
	/**
	 * Free-text inputs. The getters parse them only when called, so invalid text is noticed only
	 * then and is replaced by that getter's default.
	 */
	private JTextField fieldMs1=new JTextField(10), fieldMs2=new JTextField(10), fieldMs1Recalibration=new JTextField(10), fieldMs2Recalibration=new JTextField(10);
	private JTextField fieldLow=new JTextField(10), fieldUpper=new JTextField(10), fieldSnRatio=new JTextField(10), fieldMinFragments=new JTextField(10);
	private JCheckBox aBox=new JCheckBox("a"), bBox=new JCheckBox("b"),cBox=new JCheckBox("c"), xBox=new JCheckBox("x"), yBox=new JCheckBox("y"), zBox=new JCheckBox("z");
	private JCheckBox wBox=new JCheckBox(IonType.w.getIonString()), vBox=new JCheckBox(IonType.v.getIonString());
	private JCheckBox negativeMode=new JCheckBox(""), saveSpecToTempBox=new JCheckBox("(mzML and mzXML are always saved to temp)"), correctPrecursorMassBox=new JCheckBox("Max. number of isotope shifts:");
	private JCheckBox ignoreChargesBox=new JCheckBox("(not recommended)");
	private JTextField chargesToTestField=new JTextField(10), fieldNValue=new JTextField(2);
	/**
	 * Index 0 means Da and index 1 means ppm. getMS2Unit, the constructor and the combo listener
	 * all rely on this order.
	 */
	private String[] entries={"Da","ppm"};
	private JComboBox<String> comboBox=new JComboBox<>(entries);
	/**
	 * Holds charges 1 to 8, so an item's index is its charge minus one. The constructor relies on
	 * this to select the stored minimum charge.
	 */
	private Integer[] charges={1,2,3,4,5,6,7,8};
	private JComboBox<Integer> chargeBox =new JComboBox<>(charges);
	private JCheckBox deisotopeBox=new JCheckBox();
	/**
	 * Groups the four mode buttons. Each button's action command is its mode number as text, which
	 * getAnalysisMode parses back.
	 */
	private ButtonGroup analysisModeGroup = new ButtonGroup();
	/**
	 * Both start as true, so the MS2-unit listener allows all modes until setCrossLinker records
	 * the real abilities of the chosen cross-linker.
	 */
	private boolean xlAllowsRISE=true, xlAllowsPW=true;

	private JRadioButton quadraticModeRadio = new JRadioButton("<html>(1-10 fasta entries<br>StavroX - mode)");
	private JRadioButton riseModeRadio=new JRadioButton("(<500 fasta entries)");
	private JRadioButton riseUpModeRadio=new JRadioButton("<html>&lt;500 fasta entries<br>(should be preferred over RISE-mode)");
	private JRadioButton proteomeModeRadio=new JRadioButton("(>500 fasta entries)");
	
	/**
	 * fieldMaxFalse and fieldMinPepScore share the mode panel and are shown alternately, depending
	 * on the selected mode.
	 */
	private JTextField fieldLoss = new JTextField(10), fieldSpecific = new JTextField(10), fieldMaxFalse = new JTextField(10), fieldMinPepScore = new JTextField(10);
	private JCheckBox specificLoss = new JCheckBox("specific Loss");

	//group for radio-buttons regarding neutral losses
	private ButtonGroup group = new ButtonGroup();
	

	/**
	 * Returns the proton mass, negative if negative mode is selected
	 * @return
	 */
	public double getNegativeMode(){
		// The sign of the returned proton mass encodes the polarity. With the box checked the
		// caller gets -1.00727638 instead of +1.00727638.
		if(negativeMode.isSelected()) return -1.00727638;
		else return 1.00727638;
	}
	
	/** Sets the enabled status of the different buttons for modus RISE in case the used cross linker does not support rise */
	public void setCrossLinker(CrossLinker xl){
		// The desired mode is taken from Settings, not from the buttons, while the fallback below
		// inspects whichever button is selected at that point.
		int currentMode=Settings.getAnalysisMode();
		boolean RISE = xl.allowRISEMode();
		boolean PW = xl.allowProteomeWideMode();
		xlAllowsRISE=RISE;
		xlAllowsPW=PW;
		riseModeRadio.setEnabled(RISE);
		// RISEUP needs both abilities, so it is enabled only when RISE and proteome-wide are both
		// allowed.
		riseUpModeRadio.setEnabled(RISE && PW);
		proteomeModeRadio.setEnabled(PW);
		//RISE not supported?
		boolean notSupported=false;
		// Reselects the stored mode when the cross-linker allows it. Otherwise no button is
		// changed here, and notSupported triggers the fallback below.
		switch (currentMode) {
		case JMeroX.RISE_MODE:
			if(RISE) 
				riseModeRadio.setSelected(true);
			else {
				notSupported=true;
			}
			break;
		case JMeroX.PROTEOME_MODE:
			if(PW) proteomeModeRadio.setSelected(true);
			else{
				notSupported=true;
			}
			break;
		case JMeroX.RISEUP_MODE:
			if(RISE && PW) riseUpModeRadio.setSelected(true);
			else{
				notSupported=true;
			}
			break;
		// Any other stored mode, including quadratic, selects the quadratic button. notSupported
		// stays false, so the upgrade step below is skipped and quadratic is kept.
		default:
			quadraticModeRadio.setSelected(true);
			break;
		}
		//switch off non-available modes and activate possible modes instead
		if(notSupported){
			// The checks run in sequence, and each one sees the selection left by the previous
			// one. Example: RISEUP is selected and RISE is allowed but PW is not, so the RISEUP
			// check selects RISE; the proteome and quadratic checks then find nothing to change.
			if(riseModeRadio.isSelected() && !RISE){
				if(PW) proteomeModeRadio.setSelected(true);
				else quadraticModeRadio.setSelected(true);
			}
			if(riseUpModeRadio.isSelected()){
				if(!RISE && PW) proteomeModeRadio.setSelected(true);
				else if(RISE && !PW) riseModeRadio.setSelected(true);
				else quadraticModeRadio.setSelected(true);
			}
			if(proteomeModeRadio.isSelected() && !PW){
				if(RISE) riseModeRadio.setSelected(true);
				else quadraticModeRadio.setSelected(true);
			}
			// Reached when the current selection is quadratic, either from the start or from an
			// earlier fallback. It promotes to the strongest allowed mode in the order RISEUP,
			// RISE, proteome-wide, and keeps quadratic when neither ability exists.
			if(quadraticModeRadio.isSelected()){
				if(RISE && PW) riseUpModeRadio.setSelected(true);
				else if(RISE) riseModeRadio.setSelected(true);
				else if(PW) proteomeModeRadio.setSelected(true);
				else quadraticModeRadio.setSelected(true);
			}
		}
	}
	/**
	 * Returns true for ppm (index 1) and false for Da (index 0).
	 */
	public boolean getMS2Unit(){
		if(comboBox.getSelectedIndex()==0) return false; else return true;
	}
	
	/**
	 * Both conditions are needed because the box can stay checked while disabled. It is enabled
	 * only when the MS2 unit is ppm.
	 */
	public boolean getDeisotope(){
		if(deisotopeBox.isSelected() && deisotopeBox.isEnabled()) return true; else return false;
	}
	
	/**
	 * Parses the selected button's action command: 0 quadratic, 1 RISE, 2 proteome-wide or 3
	 * RISEUP. If no button is selected or parsing fails, the result is 1.
	 */
	public int getAnalysisMode(){
		try{
			return Integer.valueOf(analysisModeGroup.getSelection().getActionCommand());
		}catch (Exception e) {
			return 1;
		}
		
	}
	
	/**
	 * Empty or non-integer text leaves the default of 4 in place. Negative numbers pass through
	 * unchanged.
	 */
	public int getMinFragmentCount(){
		int minFragmentCount =4;
		try{
			minFragmentCount= Integer.parseInt(fieldMinFragments.getText());
		}catch (Exception e) {
			//number could not be read, use default one
		}
		return minFragmentCount;
	}
	
	/** Getter Method for the maximum number of false in rise analysis */
	public int getMaxFalse(){
		// Falls back to 1 for empty or non-integer text. The minimum peptide score below follows
		// the same pattern with a default of 10.
		int maxFalse = 1;
		try{
			maxFalse= Integer.parseInt(fieldMaxFalse.getText());
		}catch (Exception e) {
			//number could not be read, use default one
		}
		return maxFalse;
	}
	
	/** Getter Method for minimum pepscore of proteome mode */
	public int getMinPepScore(){
		int minPepScore = 10;
		try{
			minPepScore= Integer.parseInt(fieldMinPepScore.getText());
		}catch (Exception e) {
			//number could not be read, use default one
		}
		return minPepScore;
	}
	
	/** Returns value for precision of MS1, returns 3 if value is not a number */
	public double getPrecisionMS1(){
		// Only NumberFormatException is caught. Text such as "5" or "5.0" parses, while "5 ppm" or
		// an empty field yields the default 3. The double getters that follow use the same
		// pattern, each with its own default.
		try{
			return Double.parseDouble(fieldMs1.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 3;
	}
	
	/** Returns value for MS1-recalibration, returns 0 if value is not a number */
	public double getMS1Recalibration(){
		try{
			return Double.parseDouble(fieldMs1Recalibration.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 0;
	}
	
	/** Returns value for MS2-precision, returns 15 if value is not a number */
	public double getPrecisionMS2(){
		try{
			return Double.parseDouble(fieldMs2.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 15;
	}
	
	/** Returns value for MS2-recalibration, returns 0 if value is not a number */
	public double getMS2Recalibration(){
		try{
			return Double.parseDouble(fieldMs2Recalibration.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 0;
	}
	
	/** Returns value of lower bound, returns 200 if value is not a number */
	public double getLow(){
		try{
			return Double.parseDouble(fieldLow.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 200;
	}
	
	/** Returns value of upper bound, returns 5000 if value is not a number */
	public double getUpper(){
		try{
			return Double.parseDouble(fieldUpper.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 5000;
	}
	
	/** Returns value for signal-to-noise ratio, returns 2 if value is not a number */
	public double getSnRatio(){
		try{
			return Double.parseDouble(fieldSnRatio.getText());
		}catch(NumberFormatException e){
			//just take some default value
		}
		return 2;
	}
	
	/**
	 * Builds a code string from the checked boxes in the fixed order a b c x y z w v. For example,
	 * b and y checked gives "by", and no box checked gives an empty string. The constructor
	 * restores the boxes by testing each letter.
	 */
	public String getIonType(){
		StringBuilder ionType=new StringBuilder();
		
		if(aBox.isSelected()) ionType.append('a');
		if(bBox.isSelected()) ionType.append('b');
		if(cBox.isSelected()) ionType.append('c');
		if(xBox.isSelected()) ionType.append('x');
		if(yBox.isSelected()) ionType.append('y');
		if(zBox.isSelected()) ionType.append('z');
		if(wBox.isSelected()) ionType.append('w');
		if(vBox.isSelected()) ionType.append('v');

		return ionType.toString();
	}
	
	/**
	 * Gets the setting for losses
	 *
	 * @return
	 */
	public int getLossSetting() {
		//receives the actionCommand of whatever is currently selected
		switch (group.getSelection().getActionCommand()) {
		// Maps the selected loss button's command to 1 (none), 2 (identified only) or 3 (all), the
		// same numbering the constructor uses to restore the selection. An unknown command falls
		// through to 2.
		case "no":
			return 1;
		case "identified":
			return 2;
		case "all":
			return 3;
		}
		return 2;
	}
	
	/**
	 * On unparsable text the field itself is rewritten to "0", so the form shows the value that is
	 * actually returned.
	 */
	public int getMaxLosses() {
		try {
			return Integer.parseInt(fieldLoss.getText());
		} catch (NumberFormatException e) {
			//number could not be read, reset to 0
			fieldLoss.setText("0");
		}
		return 0;
	}
	
	public String getSpecificLoss(){
		return fieldSpecific.getText();
	}
	
	public boolean getIncludeSpecific(){
		return specificLoss.isSelected();
	}
	
	public boolean getSaveSpectraToTemp(){
		return saveSpecToTempBox.isSelected();
	}
	
	public boolean getCorrectPrecursorMasses(){
		return correctPrecursorMassBox.isSelected();
	}
	
	/**
	 * Number of isotope shifts allowed for precursor correction. Any parse failure yields 4, and
	 * the value is returned whether or not the field is enabled.
	 */
	public int getNValue(){
		try{
			return Integer.valueOf(fieldNValue.getText());
		}catch (Exception e) {
			return 4;
		}
	}
	
	/**
	 * Unboxes the selected item, so the result is one of 1 to 8.
	 */
	public int getMinCharge(){
		return (Integer) chargeBox.getSelectedItem();
	}
	
	public boolean getIgnoreCharges(){
		return ignoreChargesBox.isSelected();
	}
	/**
	 * Commas are turned into semicolons, so both separate charges: "2,3;4" gives {2, 3, 4}. Any
	 * token that is not an integer makes the whole result fall back to {3, 4, 5}. That includes a
	 * space beside a number, an empty field, or an empty token between two adjacent separators.
	 */
	public  int[] getChargesToTest(){
		String[] dataArray =chargesToTestField.getText().replaceAll(",", ";").split(";");
		int[] chargesToTest=new int[dataArray.length];
		try{
			for (int i = 0; i < dataArray.length; i++) {
				chargesToTest[i]=Integer.valueOf(dataArray[i]);
			}
		}catch (Exception e) {
			//parsing of charges to test failed, use 3,4,5 as defaults
			int[] chargesToTestDefault={3,4,5};
			return chargesToTestDefault;
		}
		return chargesToTest;
	}
	
	
	/**
	 * The four mode buttons join one group before any is selected, so selecting one later
	 * deselects the others.
	 */
	public MSPanel(){
		analysisModeGroup.add(proteomeModeRadio);
		analysisModeGroup.add(riseModeRadio);
		analysisModeGroup.add(riseUpModeRadio);
		analysisModeGroup.add(quadraticModeRadio);
		
		/* RISE-analysis settings */
		//labels for rise mode
		final JLabel labelRISEMode =new JLabel("Max.  missing ions:");
		final JLabel labelProteomeMode =new JLabel("Minimum Peptide score:");
		final JLabel precisionLabel=new JLabel();
		// The commands "0" to "3" are the numbers getAnalysisMode returns.
		proteomeModeRadio.setActionCommand(String.valueOf(2));
		quadraticModeRadio.setActionCommand(String.valueOf(0));
		riseModeRadio.setActionCommand(String.valueOf(1));
		riseUpModeRadio.setActionCommand(String.valueOf(3));
		
		// An unknown stored mode leaves no button selected here. The later switch repeats this
		// selection and also sets the visibility of the mode-specific fields.
		switch (Settings.getAnalysisMode()) {
		case JMeroX.QUADRATIC_MODE:
			quadraticModeRadio.setSelected(true);
			break;
		case JMeroX.RISE_MODE:
			riseModeRadio.setSelected(true);
			break;
		case JMeroX.PROTEOME_MODE:
			proteomeModeRadio.setSelected(true);
			break;
		case JMeroX.RISEUP_MODE:
			riseUpModeRadio.setSelected(true);
			break;
		default:
			break;
		}
		
		fieldMs1.setToolTipText("Mass accuracy of precursor identification in MS1 in ppm");
		fieldMs2.setToolTipText("Mass accuracy of fragment ion identification in MS2-spectra");
		fieldMs1Recalibration.setToolTipText("Expected mean error of acquired masses in MS1 ");
		fieldMs2Recalibration.setToolTipText("Expected mean error of acquired masses in MS2 ");
		fieldMs2.setToolTipText("Mass accuracy of fragment ion identification in MS2-spectra");
		fieldMinFragments.setToolTipText("Minimum number of fragment ions per peptide to be considered as part of a cross-link");
		comboBox.setToolTipText("Select Unit for MS2-precision");
		chargeBox.setToolTipText("Select minimum charge state of precursor ions");
		fieldLow.setToolTipText("Minimum cross-link mass");
		fieldUpper.setToolTipText("Maximum cross-link mass");
		fieldSnRatio.setToolTipText("Signal to noise ratio for MS2 identification");
		fieldMaxFalse.setToolTipText("Maximum numbers of ions that the RISE pattern can lack (default 1)");
		fieldMinPepScore.setToolTipText("<html>Minimum peptide Score for proteome-wide mode. <br> Higher scores (e.g. 40) will increase speed but reduce sensitivity.<br> Low Scores will (5) will reduce speed and increase sensitivity.");
		String tooltip="select ion types that occur during fragmentation";
		aBox.setToolTipText(tooltip); bBox.setToolTipText(tooltip); cBox.setToolTipText(tooltip);
		xBox.setToolTipText(tooltip); yBox.setToolTipText(tooltip); zBox.setToolTipText(tooltip);
		wBox.setToolTipText(tooltip); vBox.setToolTipText(tooltip);
		negativeMode.setToolTipText("MS-Data was aquired in negative charge mode.");
		deisotopeBox.setToolTipText("Deisotope fragment ion spectra prior to analysis. Only recommended for high resolution MS2-data!");
		fieldLoss.setToolTipText("maximum number of neutral losses per cross link");
		fieldSpecific.setToolTipText("Composition of a specific neutral loss");
		fieldNValue.setToolTipText("number of isotopic shifts allowed for precursor correction");
		specificLoss.setToolTipText("Include a specific neutral loss in fragment ion identification, apart from water and ammonia");
		quadraticModeRadio.setToolTipText("standard search mode analysisng a quadratic search space");
		riseModeRadio.setToolTipText("<html>Reporter Ion Scan Event Mode: MeroX identifies specific cross linker reporter ions to increase <br>specificity and speed of analysis. Only available if deisotoping is active.");
		riseUpModeRadio.setToolTipText("<html>Reporter Ion Scan Event Mode UPGRADE: Combination of proteome-wide and RISE-mode");
		proteomeModeRadio.setToolTipText("proteome-wide mode using peptide prefilter");
		saveSpecToTempBox.setToolTipText("<HTML>Spectra will be stored in temporary files instead of RAM <br>(reduces RAM usage, increases time) <br> only available for MGF- and PKL-files");
		correctPrecursorMassBox.setToolTipText("<HTML>Wrongly-asssigned precursor masses are corrected either by MS1 information (mzML, mzXML) <br>or by checking shifted precursor masses (MGF, Pkl)");
		ignoreChargesBox.setToolTipText("Ignore charges determined by file converter and test a variety of possible charge states (not recommended!)");
		chargesToTestField.setToolTipText("Select charge states to be checked instead of the determined charge states");

		
		/**preproc tab**/
		saveSpecToTempBox.setSelected(Settings.getSaveSpectraToTemp());
		correctPrecursorMassBox.setSelected(Settings.getCorrectPrecursorMasses());
		// The isotope-shift field is editable only while precursor correction is on, and the
		// listener below keeps it in step with the checkbox.
		fieldNValue.setEnabled(Settings.getCorrectPrecursorMasses());
		final JLabel chargeLabel=new JLabel("Minimum charge (MS1):");

		ignoreChargesBox.setSelected(Settings.isIgnoreChargeState());
		if(Settings.isIgnoreChargeState()) chargeLabel.setText("Possible charge states:");
		// chargesToTestField and chargeBox share one grid cell, and the ignore-charges box decides
		// which one is visible. The label text switches with them.
		chargesToTestField.setVisible(Settings.isIgnoreChargeState());
		chargeBox.setVisible(!Settings.isIgnoreChargeState());
		ignoreChargesBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				chargesToTestField.setVisible(ignoreChargesBox.isSelected());
				chargeBox.setVisible(!ignoreChargesBox.isSelected());
				chargeLabel.setText(ignoreChargesBox.isSelected()?"Possible charge states:":"Minimum charge (MS1):");
			}
		});
		
		//get ready to use charges-setting
		int[] chargesToTest = Settings.getChargesToTest();
		// Expects at least one stored charge. For example, {3, 4, 5} is shown as "3;4;5", which
		// getChargesToTest parses back.
		StringBuilder sb=new StringBuilder(""+chargesToTest[0]);
		for(int i=1; i<chargesToTest.length; i++) sb.append(";"+chargesToTest[i]);
		chargesToTestField.setText(sb.toString());
		fieldMinFragments.setText(String.valueOf(Settings.getMinFragmentCount()));
		
		
		correctPrecursorMassBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				fieldNValue.setEnabled(correctPrecursorMassBox.isSelected());
			}
		});
		// The stored isotopic deviation fills the shift field that getNValue reads back.
		fieldNValue.setText(String.valueOf(Settings.getIsotopicDev()));
		fieldNValue.setHorizontalAlignment(JTextField.CENTER);
		// A negative stored proton mass means negative mode, matching the sign convention of
		// getNegativeMode.
		negativeMode.setSelected(Settings.ProtonRealMass()<0);
		if(!Settings.getMS2Unit()) comboBox.setSelectedIndex(0); else comboBox.setSelectedIndex(1);
		// A stored charge of 2 selects index 1, which holds item 2. A charge outside 1 to 8 gives
		// an invalid index; the resulting exception is caught and index 3, charge 4, is used
		// instead.
		try{
			chargeBox.setSelectedIndex(Settings.getMinCharge()-1);
		}catch (Exception e) {
			chargeBox.setSelectedIndex(3);
		}
		// precisionLabel mirrors the MS2 unit, so the MS2 recalibration row shows the same unit as
		// the MS2 precision.
		precisionLabel.setText(comboBox.getSelectedItem().toString());
		// Switching the MS2 unit re-evaluates everything that depends on ppm data. Deisotoping and
		// the RISE, RISEUP and proteome-wide buttons are enabled only for ppm, and the mode
		// buttons also respect the flags stored by setCrossLinker.
		comboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The warning dialog appears every time Da is chosen.
				if(comboBox.getSelectedIndex()==0) MessageWindow.showMessageDialog("We do not recommend using Iontrap data or any other low resolution data to identify cross-links!", "Recommendation!", JOptionPane.WARNING_MESSAGE);
				// Choosing Da always unchecks deisotoping. Choosing ppm restores the stored
				// Settings value, not the user's last choice.
				deisotopeBox.setSelected(comboBox.getSelectedIndex()==1 && Settings.getDeisotope());	
				deisotopeBox.setEnabled(comboBox.getSelectedIndex()==1);
				precisionLabel.setText(comboBox.getSelectedItem().toString());
				riseModeRadio.setEnabled(comboBox.getSelectedIndex()==1 && xlAllowsRISE);
				riseUpModeRadio.setEnabled(comboBox.getSelectedIndex()==1 && xlAllowsRISE && xlAllowsPW);
				proteomeModeRadio.setEnabled(comboBox.getSelectedIndex()==1 && xlAllowsPW);
				// Only the enabled state of the max-missing-ions field is updated here, and it
				// follows whether the RISE button is selected.
				fieldMaxFalse.setEnabled(riseModeRadio.isSelected());
				
			}
		});
		
		
		
		
		//get ready to use standard values
		fieldMs1.setText(String.valueOf(Settings.getPrecisionMS()));
		fieldMs2.setText(String.valueOf(Settings.getPrecisionMS2()));
		fieldMs1Recalibration.setText(String.valueOf(Settings.getMs1Recalibration()));
		fieldMs2Recalibration.setText(String.valueOf(Settings.getMs2Recalibration()));
		fieldLow.setText(String.valueOf(Settings.getMinMass()));
		fieldUpper.setText(String.valueOf(Settings.getMaxMass()));
		fieldSnRatio.setText(String.valueOf(Settings.getSnRatio()));
		fieldMaxFalse.setText(String.valueOf(Settings.getMaxFalse()));
		// Proteome-wide and quadratic mode keep separate stored minimum peptide scores, so the
		// field is filled from the one that matches the stored mode.
		if(Settings.getAnalysisMode()==JMeroX.QUADRATIC_MODE) fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScoreQuadratic()));
		else fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScore()));
		
			
		// Each box is checked exactly when its letter appears anywhere in the stored string, the
		// inverse of getIonType.
		String ionType=Settings.getIonType();
		if (ionType.contains("a")) aBox.setSelected(true); else aBox.setSelected(false);
		if (ionType.contains("b")) bBox.setSelected(true); else bBox.setSelected(false);
		if (ionType.contains("c")) cBox.setSelected(true); else cBox.setSelected(false);
		if (ionType.contains("x")) xBox.setSelected(true); else xBox.setSelected(false);
		if (ionType.contains("y")) yBox.setSelected(true); else yBox.setSelected(false);
		if (ionType.contains("z")) zBox.setSelected(true); else zBox.setSelected(false);
		if (ionType.contains("w")) wBox.setSelected(true); else wBox.setSelected(false);
		if (ionType.contains("v")) vBox.setSelected(true); else vBox.setSelected(false);
		
		fieldLoss.setText(Settings.getMaxLosses()+"");
		fieldSpecific.setText(Settings.getSpecificLoss());
		// Deisotoping and the RISE and RISEUP buttons start enabled only when the stored MS2 unit
		// is ppm. The proteome-wide button is not gated here.
		deisotopeBox.setEnabled(Settings.getMS2Unit());
		deisotopeBox.setSelected(Settings.getDeisotope());
		//enable RISE options only if MS2 precision is given in ppm
		riseModeRadio.setEnabled(Settings.getMS2Unit());
		riseUpModeRadio.setEnabled(Settings.getMS2Unit());

		// Shows the max-missing-ions pair for RISE and RISEUP, and the minimum-peptide-score pair
		// for quadratic and proteome-wide. The score text comes from the matching Settings value.
		switch (Settings.getAnalysisMode()) {
		case JMeroX.QUADRATIC_MODE:
			quadraticModeRadio.setSelected(true);
			fieldMaxFalse.setVisible(false);
			labelRISEMode.setVisible(false);
			fieldMinPepScore.setVisible(true);
			fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScoreQuadratic()));
			labelProteomeMode.setVisible(true);
			this.repaint();
			break;
		case JMeroX.RISE_MODE:
			riseModeRadio.setSelected(true);
			fieldMaxFalse.setVisible(true);
			labelRISEMode.setVisible(true);
			fieldMinPepScore.setVisible(false);
			labelProteomeMode.setVisible(false);
			this.repaint();
			break;
		case JMeroX.PROTEOME_MODE:
			proteomeModeRadio.setSelected(true);
			fieldMaxFalse.setVisible(false);
			labelRISEMode.setVisible(false);
			fieldMinPepScore.setVisible(true);
			fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScore()));
			labelProteomeMode.setVisible(true);
			this.repaint();
			break;
		case JMeroX.RISEUP_MODE:
			riseUpModeRadio.setSelected(true);
			fieldMaxFalse.setVisible(true);
			labelRISEMode.setVisible(true);
			fieldMinPepScore.setVisible(false);
			labelProteomeMode.setVisible(false);
			this.repaint();
			break;
		default:
			break;
		}
		
		// All four mode buttons share this listener, and it runs on each click to swap which field
		// pair is visible. Switching between quadratic and proteome-wide rewrites the score field
		// from Settings, so a value typed beforehand is replaced.
		ActionListener riseListener=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(!riseModeRadio.isSelected() && !riseUpModeRadio.isSelected()){
					//proteome-wide and StavroX-mode use different minimum peptide scores
					if(proteomeModeRadio.isSelected()) {
						fieldMaxFalse.setVisible(false);
						labelRISEMode.setVisible(false);
						fieldMinPepScore.setVisible(true);
						fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScore()));
						labelProteomeMode.setVisible(true);
						MSPanel.this.repaint();
					}
					else{
						fieldMaxFalse.setVisible(false);
						labelRISEMode.setVisible(false);
						fieldMinPepScore.setVisible(true);
						fieldMinPepScore.setText(String.valueOf(Settings.getMinimumPepScoreQuadratic()));
						labelProteomeMode.setVisible(true);
						MSPanel.this.repaint();
					}
				}
				else{
					labelRISEMode.setVisible(true);
					fieldMaxFalse.setVisible(true);
					labelProteomeMode.setVisible(false);
					fieldMinPepScore.setVisible(false);
					MSPanel.this.repaint();
				}

			}
		};
		quadraticModeRadio.addActionListener(riseListener);
		riseModeRadio.addActionListener(riseListener);
		riseUpModeRadio.addActionListener(riseListener);
		proteomeModeRadio.addActionListener(riseListener);
		
		//defining radio buttons for neutral losses
		final JRadioButton noLoss = new JRadioButton("no neutral loss");
		final JRadioButton identifiedLoss = new JRadioButton("neutral loss of identified fragments");
		final JRadioButton allLoss = new JRadioButton("neutral loss of all fragments");
		noLoss.setToolTipText("No neutral losses of ions will be considered in MS2 spectra");
		identifiedLoss.setToolTipText("Only neutral losses of already identified ions will be considered in MS2 spectra");
		allLoss.setToolTipText("Neutral losses of all theoretical ions will be considered in MS2 spectra");
		specificLoss.setSelected(Settings.getIncludeSpecific());
		fieldSpecific.setEditable(Settings.getIncludeSpecific());
		//enable text field for specific loss if checkbox is selected
		specificLoss.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				fieldSpecific.setEditable(specificLoss.isSelected());
			}
		});
		//setting the actionCommands of the radiobuttons
		noLoss.setActionCommand("no");
		identifiedLoss.setActionCommand("identified");
		allLoss.setActionCommand("all");
		
		//adding the radioButtons to the button group
		group.add(noLoss); group.add(identifiedLoss); group.add(allLoss);
		//setting the active selection according to Settings
		group.clearSelection();
		// Values 1 to 3 select a button. Any other stored value leaves the group empty after the
		// clearSelection above.
		int lossSetting = Settings.getLossSetting();
		
		switch (lossSetting) {
		case 1:
			noLoss.setSelected(true);
			break;
		case 2:
			identifiedLoss.setSelected(true);
			break;
		case 3:
			allLoss.setSelected(true);
			break;
		default:
			break;
		}
		
		/*............................Layout*/
		setLayout(new GridBagLayout());
		// One constraints object is reused for every add call. Each block below resets the fields
		// it needs and inherits everything else from the previous block.
		GridBagConstraints gc=new GridBagConstraints();

		//subpanel for ion-type checkboxes
		JPanel boxPanel=new JPanel();
		boxPanel.setLayout(new GridBagLayout());
		
		//ion types
		gc.weightx=1;
		gc.weighty=1;
		// The ion-type boxes form two rows in their own sub-panel: a b c w on top and x y z v
		// below.
		gc.gridx=0; gc.gridy=0;
		boxPanel.add(aBox, gc);
		gc.gridx++;
		boxPanel.add(bBox, gc);
		gc.gridx++;
		boxPanel.add(cBox, gc);
		gc.gridx++;
		boxPanel.add(wBox, gc);
		gc.gridx=0; gc.gridy=1;
		boxPanel.add(xBox, gc);
		gc.gridx++;
		boxPanel.add(yBox, gc);
		gc.gridx++;
		boxPanel.add(zBox, gc);
		gc.gridx++;
		boxPanel.add(vBox, gc);

		//first row for header of left sub-panel
		gc.insets=new Insets(10,10,10,10);
		// Main grid layout: labels sit in column 0, inputs in column 1 (some spanning columns 1 to
		// 3), unit widgets in column 3, and the mode and loss panels in column 5. Row 0 holds only
		// glue.
		gc.weightx=1; gc.weighty=0;
		gc.gridx=0; gc.gridy=0; gc.gridwidth=3;
		add(Box.createGlue(), gc);
		
		//text labels
		gc.gridwidth=1;
		gc.anchor=GridBagConstraints.LINE_END;
		gc.insets=new Insets(10,10,10,10);
		gc.weightx=3;
		gc.weighty=0;
		gc.gridx=0; gc.gridy=1;
		add(new JLabel("Precursor precision (MS1):"), gc);
		gc.gridy++;
		add(new JLabel("Mass recalibration (MS1):"), gc);
		gc.gridy++;
		add(new JLabel("Fragment ion precision (MS2):"), gc);
		gc.gridy++;
		add(new JLabel("Mass recalibration (MS2):"), gc);
		gc.gridy++;
		add(new JLabel("Lower mass limit:"),gc);
		gc.gridy++;
		add(new JLabel("Upper mass limit:"),gc);
		gc.gridy++;
		add(new JLabel("S/N ratio:"),gc);
		gc.gridy++;
		add(new JLabel("Ion types:"),gc);
		gc.gridy++;
		add(new JLabel("Minimum nr. of fragments/peptide:"),gc);
		gc.gridy++;
		add(new JLabel("Ignore detected charge states:"),gc);
		gc.gridy++;
		add(chargeLabel,gc);
		gc.gridy++;
		add(new JLabel("Deisotoping:"),gc);
		gc.gridy++;
		add(new JLabel("Negative Mode:"),gc);
		gc.gridy++;
		add(new JLabel("Correct precursor masses:"),gc);
		gc.gridy++;
		add(new JLabel("Save spectra to temp-folder:"),gc);
		
		//text fields
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.weightx=1; gc.weighty=0;
		gc.gridx=1; gc.gridy=1;
		add(fieldMs1, gc);
		gc.gridy++;
		add(fieldMs1Recalibration, gc);
		gc.gridy++;
		add(fieldMs2, gc);
		gc.gridy++;
		add(fieldMs2Recalibration, gc);
		gc.gridy++;
		add(fieldLow, gc);
		gc.gridy++;
		add(fieldUpper, gc);
		gc.gridy++;
		add(fieldSnRatio, gc);
		gc.gridy++;
		gc.gridwidth=3;
		// The ion-type sub-panel spans three columns. gridwidth is reset right after, so later
		// inputs take one column.
		add(boxPanel, gc);	
		gc.gridwidth=1;
		gc.gridy++;
		add(fieldMinFragments, gc);
		gc.gridy++;
		add(ignoreChargesBox, gc);
		gc.gridy++;
		gc.fill=GridBagConstraints.NONE;
		gc.anchor=GridBagConstraints.LINE_START;
		// Both charge widgets are added to the same cell in row 11. The visibility toggling keeps
		// only one of them on screen.
		add(chargesToTestField,gc);
		add(chargeBox,gc);
		gc.fill=GridBagConstraints.HORIZONTAL;
		gc.anchor=GridBagConstraints.LINE_END;
		gc.gridy++;
		add(deisotopeBox,gc);
		gc.gridy++;
		add(negativeMode,gc);
		gc.gridy++;
		add(correctPrecursorMassBox,gc);
		gc.gridy++;
		gc.gridwidth=3;
		add(saveSpecToTempBox,gc);
		gc.gridwidth=1;
		
		
		//text labes for units
		gc.fill=GridBagConstraints.NONE;
		gc.anchor=GridBagConstraints.LINE_START;
		gc.weightx=.5; gc.weighty=0;
		// Unit column layout: rows 1 and 2 are fixed to ppm, row 3 is the MS2 unit selector and
		// row 4 its mirrored label. Rows 5 and 6 show Da for the mass limits, and row 14 puts the
		// isotope-shift field beside the precursor-correction box.
		gc.gridx=3; gc.gridy=1;
		add(new JLabel("ppm"), gc);
		gc.gridy=2;
		add(new JLabel("ppm"), gc);
		gc.gridy=3;
		add(comboBox, gc);
		gc.gridy=4;
		add(precisionLabel, gc);
		gc.gridy=5;
		add(new JLabel("Da"), gc);
		gc.gridy=6;
		add(new JLabel("Da"), gc);
		gc.gridy=14;
		add(fieldNValue, gc);
		
		

		
		//right side panel for rise-mode
		JPanel modePanel = new JPanel();
		//set layout for right panel
		modePanel.setLayout(new GridBagLayout());
		//default values for constantly used gridbagconstraints
		gc.anchor=GridBagConstraints.LINE_START; gc.fill = GridBagConstraints.NONE; gc.gridheight=1;
		// The mode sub-panel reuses gc with the insets set earlier. Its title spans two columns,
		// mode labels sit in column 0 and radio buttons in column 1.
		gc.weightx=1; gc.gridx=0; gc.gridy=0; gc.gridwidth=2;
		modePanel.add(new JLabel("Select analysis mode:"), gc);
		//text labes 
		gc.gridwidth=1;
		gc.gridy++;
		modePanel.add(new JLabel("Quadratic Mode:"),gc);
		gc.gridy++;
		modePanel.add(new JLabel("RISE Mode:"),gc);
		gc.gridy++;
		modePanel.add(new JLabel("RISEUP Mode:"),gc);
		gc.gridy++;
		modePanel.add(new JLabel("Proteome-wide Mode:     "), gc);
		gc.gridy++;
		// The two option labels occupy rows 5 and 6, with their fields beside them. The listeners
		// hide one pair, so only the option for the current mode shows.
		modePanel.add(labelRISEMode,gc);
		gc.gridy++;
		modePanel.add(labelProteomeMode,gc);
		gc.gridx++; gc.gridy=1; 
		modePanel.add(quadraticModeRadio,gc);
		gc.gridy++;
		modePanel.add(riseModeRadio,gc);
		gc.gridy++;
		modePanel.add(riseUpModeRadio,gc);
		gc.gridy++;
		modePanel.add(proteomeModeRadio,gc);
		gc.gridwidth=1;
		//text field for maximum missing ions
		gc.gridy++;
		modePanel.add(fieldMaxFalse, gc);
		gc.gridy++;
		modePanel.add(fieldMinPepScore,gc);
		//dummy box for orientation
		gc.gridy++; gc.gridx=0; gc.fill=GridBagConstraints.BOTH;
		modePanel.add(Box.createGlue());		

		//now go for the neutral loss part
		JPanel lossPanel = new JPanel();
		//set layout for loss panel
		lossPanel.setLayout(new GridBagLayout());
		//default values for constantly used gridbagconstraints
		gc.anchor=GridBagConstraints.LINE_START; gc.fill = GridBagConstraints.NONE; gc.gridheight=1;
		gc.weightx=1; gc.gridx=0; gc.gridy=0; gc.gridwidth=2;
		lossPanel.add(new JLabel("Neutral losses of fragment ions:"), gc);
		gc.gridy++;
		lossPanel.add(noLoss,gc);
		gc.gridy++;
		lossPanel.add(identifiedLoss,gc);
		gc.gridy++;
		lossPanel.add(allLoss,gc);
		gc.gridwidth=1;
		gc.gridy++;
		lossPanel.add(new JLabel("Max. Losses"),gc);
		gc.gridy++;
		lossPanel.add(specificLoss,gc);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx=2;
		gc.gridx++;
		// Steps back one row so the max-losses field lands beside its label. The specific-loss
		// text field then goes beside its checkbox.
		gc.gridy--;
		lossPanel.add(fieldLoss,gc);
		gc.gridy++;
		lossPanel.add(fieldSpecific,gc);
		//now we are again on top layer
		gc.fill = GridBagConstraints.NONE;
		// The mode panel covers rows 0 to 7 and the loss panel rows 8 to 13 of column 5, alongside
		// the label and input columns.
		gc.gridx=5; gc.gridy=0; gc.fill=GridBagConstraints.BOTH; gc.gridheight = 8;
		
		modePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		add(modePanel,gc);
		gc.gridheight = 6;
		gc.gridy=8;
		lossPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		add(lossPanel, gc);
		//last row is just for orientation
		gc.weightx=10; gc.weighty=1; gc.fill=GridBagConstraints.VERTICAL;
		// Glue added at row 13 across columns 0 to 2, with weighty 1, takes up surplus vertical
		// space.
		gc.gridx=0; gc.gridy=13; gc.gridwidth=3;
		add(Box.createGlue(),gc);
		
		
		
		gc.insets=null;
		gc.fill=GridBagConstraints.NONE;
	}
	
	public String getTitle() {
		return "Mass Comparison";
	}
}
