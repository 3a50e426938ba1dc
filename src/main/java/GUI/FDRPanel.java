/*
 * Provides the score and false-discovery-rate settings tab: text fields, a score-depth slider,
 * checkboxes and two radio-button groups, all seeded from Settings in the constructor. The getters
 * read the widget state back and convert it into the values Settings uses, turning percentages
 * into fractions, radio selections into integer codes and the exclusion checkbox into an include
 * flag. Unparseable text never throws; each numeric getter returns a fixed fallback instead. The
 * constructor lays everything out in a GridBagLayout with labels in column 0 and the controls to
 * their right.
 */
package GUI;

import Central.Core;

import Main.Database;
import Main.Settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FDRPanel extends JPanel {

	private static final long serialVersionUID = 3719009069576369378L;
	private JTextField fieldFDRCutOff = new JTextField(5);
	private JTextField fieldScoreCutOff = new JTextField(5);
	private JTextField fieldPreScoreLimit = new JTextField(5);
	private JSlider scoreSlider = new JSlider();
	private JLabel scoreSettings = new JLabel();
	private JCheckBox saveBestResultBox = new JCheckBox("(only save best-scoring result for each spectrum)");
	private JCheckBox saveDecoyBox = new JCheckBox("(Decoys might not be included if the next checkbox is checked!)");
	private JCheckBox cRapBox = new JCheckBox("<html>(only use in combination with RISE mode! <br>Otherwise calculation time will increase drastically!)");
	private JCheckBox includeInternalFragmentsBox = new JCheckBox("<html>(Recommended to be active for CDI and other zero-length cross-<br>links releasing free peptide during fragmentation)");
	private ButtonGroup decoyGroup = new ButtonGroup();
	private JRadioButton shuffleBtn = new JRadioButton("shuffle sequences");
	private JRadioButton invertBtn = new JRadioButton("invert sequences");
	private JRadioButton shuffleAndKeepBtn = new JRadioButton("shuffle sequences but keep protease sites (recommended)");
	
	private ButtonGroup decoyLevelGroup = new ButtonGroup();
	private JRadioButton fastaDecoyBtn = new JRadioButton("Decoys are provided in the fasta file");
	private JRadioButton peptideDecoyBtn = new JRadioButton("Decoys based on peptide sequence shuffling/reversing (recommended)");
	private JRadioButton proteinDecoyBtn = new JRadioButton("Decoys based on protein sequence shuffling/reversing");
	
	/**
	 * Header prefix that marks decoy entries in the fasta file; it is filled from
	 * Database.DECOY_IDENTIFIER and its text is read back unchanged.
	 */
	private JTextField decoyIdentifier = new JTextField (10);
	
	

	public String getDecoyIdentifier() {
		return decoyIdentifier.getText();
	}
	/**
	 * Codes are 0 for decoys supplied in the fasta file, 1 for protein-level and 2 for
	 * peptide-level decoys; 2 is also returned when neither of the first two buttons is selected.
	 */
	public int getDecoyLevel() {
		if(fastaDecoyBtn.isSelected()) return 0;
		if(proteinDecoyBtn.isSelected()) return 1;
		return 2;
	}

	/**
	 * Codes are 2 for invert, 1 for shuffle and 0 for shuffling that keeps protease sites; 0 is
	 * also the result when no button in the group is selected.
	 */
	public int getDecoyType() {
		if(invertBtn.isSelected()) return 2;
		if(shuffleBtn.isSelected()) return 1;
		return 0;
	}

	/**
	 * FDR filtering is off when the field is empty, unparseable or 0%, and also at 100%, because
	 * getFdrCutOff then returns exactly 1.
	 */
	public boolean getApplyFdr() {
		if (getFdrCutOff()==0 || getFdrCutOff()==1) return false;
		else return true;
	}

	/**
	 * The checkbox is worded as an exclusion, so a checked box means internal fragments are not
	 * included; the constructor applies the same inversion when loading.
	 */
	public boolean getIncludeInternalFragments() {
		return !includeInternalFragmentsBox.isSelected();
	}


	public boolean getIncludeCrap() {
		return cRapBox.isSelected();
	}

	/**
	 * The field holds a percentage: "5" gives 0.05. Unparseable text yields 0, which also turns
	 * FDR filtering off.
	 */
	public double getFdrCutOff() {
		try {
			return Double.parseDouble(fieldFDRCutOff.getText())/100;	
		}
		catch (NumberFormatException e) { return 0;}

	}

	/**
	 * Prescoring is on only for a positive limit; an unparseable field still turns it on, because
	 * the fallback limit is 0.1.
	 */
	public boolean getPreScore() {
		if (getPreScoreLimit()>0) return true;
		return false;
	}
	
	public int getScoreSetting() {
		return scoreSlider.getValue();
	}
	/**
	 * The labels follow the slider range of 0 to 4 set in the constructor; value 4 reaches the
	 * default label.
	 */
	public String getScoreString() {
		switch (scoreSlider.getValue()) {
		case 0: return "no scoring";
		case 1: return "simple, very fast scoring";
		case 2: return "standard scoring";
		case 3: return "slow, more acurate scoring";
		default: return "slow, precise scoring";
		}
	}
	
	/**
	 * Unlike the other two fields, this value is not divided by 100; unparseable text gives 0.
	 */
	public double getScoreCutOff() {
		try {
			return Double.parseDouble(fieldScoreCutOff.getText());
		}
		catch (NumberFormatException e) { return 0;}
	}

	/**
	 * Converts the percentage field to a fraction, so "10" gives 0.1; unparseable text falls back
	 * to 0.1, the 10% of total ion current named in the tooltip.
	 */
	public double getPreScoreLimit() {
		try {
			return Double.parseDouble(fieldPreScoreLimit.getText())/100;
		}
		catch (NumberFormatException e) {return 0.1; }
	}

	public boolean getShowBestResults() {
		return saveBestResultBox.isSelected();
	}

	public boolean getSaveDecoys() {
		return saveDecoyBox.isSelected();
	}

	public FDRPanel() {

		saveDecoyBox.setToolTipText("<html>Save decoy hits (marked as decoy by \""+Database.DECOY_IDENTIFIER+"\") to the result file and list them in the candidate table.</html>");
		saveBestResultBox.setToolTipText(	"<html>For each spectrum only the candidate with the highest score will be save " +
				"dto the result file. <br>Otherwise all candidates above the score cutoff will be saved and shown in the result view.");
		fieldFDRCutOff.setToolTipText("<html>Candidates with a score corresponding to a false discovery rate<br>above the given value will be removed from the result file.");
		fieldScoreCutOff.setToolTipText("<html>Candidates have to have at least this score<br>to be stored in the result file.");
		scoreSlider.setToolTipText("Define score settings");
		fieldPreScoreLimit.setToolTipText("<html>Specify minimum fraction of signal intensity identified,<br>compared to total ion current (standard 10% TIC)");
		cRapBox.setToolTipText("<html>Include a database of probably<br>contaminating proteins (cRAP database) in the digest.");
		decoyIdentifier.setToolTipText("<html>prefix of fasta headers to define decoy entries in the fasta file.<br> e.g.>"+Database.DECOY_IDENTIFIER+"sp|P02769|ALBU_BOVIN Serum albumin OS=Bos taurus OX=9913 GN=ALB PE=1 SV=4");
		shuffleBtn.setToolTipText("Shuffle sequence database randomly for target-decoy analysis");
		shuffleAndKeepBtn.setToolTipText("Shuffle sequences but keep protease sites for target-decoy analysis");
		invertBtn.setToolTipText("Invert sequence database for target-decoy analysis");
		includeInternalFragmentsBox.setToolTipText("<html>Exclude fragment ions occuring from fragmentation<br>at the cross-link site and within the peptide backbone");

		
		decoyGroup.add(invertBtn);
		decoyGroup.add(shuffleBtn);
		decoyGroup.add(shuffleAndKeepBtn);

		// Must match the codes in getDecoyType; any other stored value leaves the group
		// unselected, which getDecoyType then reads as 0.
		switch (Settings.getDecoyType()) {
		case 0: shuffleAndKeepBtn.setSelected(true); break;
		case 1: shuffleBtn.setSelected(true); break;
		case 2: invertBtn.setSelected(true);
		}
		
		
		
		fastaDecoyBtn.setToolTipText("Fasta file contains decoy sequences labelled with the decoy identifier (set below)");
		peptideDecoyBtn.setToolTipText("Decoy sequences are calculated from identified target peptides by reversing or shuffling (as per settings above)");
		proteinDecoyBtn.setToolTipText("Decoy sequences are generated before in-silico digest from the fasta protein sequences.");

		decoyLevelGroup.add(fastaDecoyBtn);
		decoyLevelGroup.add(peptideDecoyBtn);
		decoyLevelGroup.add(proteinDecoyBtn);
		
		// Matches getDecoyLevel: every stored value other than 0 or 1 selects peptide-level
		// decoys.
		switch (Settings.getDecoyLevel()) {
		case 0: fastaDecoyBtn.setSelected(true); break;
		case 1: proteinDecoyBtn.setSelected(true); break;
		default: peptideDecoyBtn.setSelected(true);
		}
		decoyIdentifier.setText(Database.DECOY_IDENTIFIER);
		

		scoreSlider.setMinimum(0);
		scoreSlider.setMaximum(4);
		scoreSlider.setValue(Settings.getScoreDepth());
		scoreSlider.setMinorTickSpacing(1);
		scoreSlider.setPaintTicks(true);
		scoreSlider.setSnapToTicks(true);
		scoreSlider.setPaintLabels(true);
		// Updates the description label each time the slider moves; the call after this sets the
		// first text, because setting the value happened before the listener was added.
		scoreSlider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				scoreSettings.setText(getScoreString());
			}
		});
		scoreSettings.setText(getScoreString());
		
		// Stored fractions are shown as percentages, so 0.1 appears as 10.0 with one decimal; the
		// FDR field uses String.valueOf and is not rounded.
		fieldPreScoreLimit.setText(Core.doubleToString(100*Settings.getPreScoreLimit(),1));
		fieldScoreCutOff.setText(String.valueOf(Settings.getScoreCutOff()));
		fieldFDRCutOff.setText(String.valueOf(Settings.getFdrCutOff()*100));
		cRapBox.setSelected(Settings.getIncludeCrap());
		// Inverted to match the exclusion wording of the checkbox, as in
		// getIncludeInternalFragments.
		includeInternalFragmentsBox.setSelected(!Settings.getIncludeInternalFragments());
		saveDecoyBox.setSelected(Settings.getSaveDecoys());
		saveBestResultBox.setSelected(Settings.getOnlySaveBestResults());

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(25,10,10,10);
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.LINE_END;
		add(new JLabel("Apply Prescore (%intensity)"),gc);
		gc.insets = new Insets(5,10,10,10);
		gc.gridy++;
		add(new JLabel("FDR cut off (%)"),gc);
		gc.gridy++;
		add(new JLabel("Score cut off"),gc);
		gc.gridy++;
		add(new JLabel("Score Settings"),gc);
		gc.gridy++;
		add(new JLabel("Save Decoys to result file"),gc);
		gc.gridy++;
		add(new JLabel("Save only best scoring results"),gc);
		gc.gridy++;
		add(new JLabel("Exclude internal linear ions"),gc);
		gc.gridy++;
		add(new JLabel("Include cRAP database"),gc);
		gc.gridy++;
		add(new JLabel("Decoy database generation:"),gc);
		// Skips three rows because each radio group takes three rows; the labels land on rows 8
		// and 11 next to the first button of each group, and the identifier label on row 14.
		gc.gridy+=3;
		add(new JLabel("Decoy database level:"),gc);
		gc.gridy+=3;
		add(new JLabel("Fasta Decoy identifier:"),gc);


		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx = 1;
		gc.weightx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(25,10,10,10);
		add(fieldPreScoreLimit, gc);
		gc.insets = new Insets(5,10,10,10);
		gc.gridy++;
		add(fieldFDRCutOff, gc);
		gc.gridwidth = 1;
		gc.gridy++;
		add(fieldScoreCutOff, gc);
		// Placed at row 14, below the six radio buttons on rows 8 to 13, to line up with its
		// label.
		gc.gridy=14;
		add(decoyIdentifier, gc);
		gc.gridy=3;
		scoreSlider.setPreferredSize(new Dimension(100,30));
		add(scoreSlider, gc);
		gc.gridx=2;
		gc.anchor = GridBagConstraints.LINE_START;
		add(scoreSettings, gc);
		gc.gridx=1;
		gc.gridy++;
		gc.gridx = 2;
		add(new JLabel(""), gc);

		// From here on, gridwidth 2 lets the checkboxes and radio buttons span columns 1 and 2,
		// filling rows 4 to 13 in order.
		gc.gridx = 1;
		gc.anchor = GridBagConstraints.CENTER;
		gc.gridwidth = 2;
		add(saveDecoyBox, gc);
		gc.gridy++;
		add(saveBestResultBox, gc);
		gc.gridy++;
		add(includeInternalFragmentsBox, gc);
		
		gc.gridy++;
		add(cRapBox, gc);
		gc.gridy++;		
		add(invertBtn,gc);
		gc.gridy++;		
		add(shuffleBtn,gc);
		gc.gridy++;		
		add(shuffleAndKeepBtn,gc);
		gc.gridy++;		
		add(fastaDecoyBtn,gc);
		gc.gridy++;		
		add(proteinDecoyBtn,gc);
		gc.gridy++;		
		add(peptideDecoyBtn,gc);
		
		
		
		// The glue goes in column 3, row 15, and its weights of 10 are larger than any other
		// cell's, so it takes most of the spare space and keeps the form toward the top left.
		gc.gridwidth=1;
		gc.gridy++;		
		gc.gridy++;	
		gc.gridx=3;
		gc.weightx = 10;
		gc.weighty = 10;
		gc.fill = GridBagConstraints.BOTH;
		add(Box.createGlue(),gc);
	}

	public String getTitle() {
		return "Score & FDR";
	}
}
