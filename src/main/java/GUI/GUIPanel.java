/*
 * Builds the display-options tab. Its fields and boxes start from the current Settings and are
 * read back only through the getters, so Settings is never written here. The colour controls are
 * the only ones that act outside the panel, through their listeners. The layout is a two-column
 * GridBag form, labels on the left and controls on the right in matching rows, with glue pushing
 * it to the upper left.
 */
package GUI;

import Central.IonType;

import Main.Settings;

import Molecules.Protein;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings tab for display options. The ion colours are changed in IonType at once; Settings.save
 * stores them, and SettingsFrame's Cancel restores the scheme it started with.
 */
class GUIPanel extends JPanel {

	private static final long serialVersionUID = -2961434527063381472L;

	/**
	 * Holds the digit count exactly as typed; the text is parsed only when a getter is called.
	 */
	private JTextField digitsDeviationField = new JTextField(5);
	private JTextField digitsMSField = new JTextField(5);
	private JTextField digitsMSMSField = new JTextField(5);
	private JCheckBox updateBox = new JCheckBox("check for updates on start-up");
	private JCheckBox rememberPathsBox = new JCheckBox("remember the folder of each file type separately");
	private JCheckBox siteProteinBox = new JCheckBox("number cross-link sites by their position in the protein");
	// Ordered as Protein.UNIQUEIDENTIFIER to Protein.FASTAHEADER, so the index is the setting.
	private JComboBox<String> proteinNameBox = new JComboBox<>(new String[] {"Unique identifier", "Entry name", "Gene name", "Protein name", "Fasta header"});
	/**
	 * Toggling this box calls IonType.setColorByType at once. It also enables the alpha and beta
	 * buttons only while the box is cleared.
	 */
	private JCheckBox colorByTypeBox = new JCheckBox("colour fragment ions by ion type (otherwise by peptide)");
	private JButton alphaBtn = new JButton("alpha peptide");
	private JButton betaBtn = new JButton("beta peptide");
	/**
	 * Unlike the alpha and beta buttons, the fragment colour button stays enabled in both
	 * colouring modes.
	 */
	private JButton fragmentBtn = new JButton("cross-linker fragments");

	/**
	 * Text that is not an integer keeps the current setting.
	 */
	public int getDigitsDeviation()				{ try {return Integer.parseInt(digitsDeviationField.getText().trim()); }catch(Exception e) {return Settings.getDigitsDeviation(); } }
	/**
	 * Uses the same fallback as above: "3" gives 3, while "", "3.5" or "three" give the current
	 * Settings value. "-1" parses and is returned as -1.
	 */
	public int getDigitsMS()					{ try {return Integer.parseInt(digitsMSField.getText().trim()); }catch(Exception e) {return Settings.getDigitsMS(); } }
	public int getDigitsMSMS()					{ try {return Integer.parseInt(digitsMSMSField.getText().trim()); }catch(Exception e) {return Settings.getDigitsMSMS(); } }
	public boolean getCheckForUpdatesOnStartup()	{ return updateBox.isSelected(); }
	public boolean getRememberAllPaths()		{ return rememberPathsBox.isSelected(); }
	public boolean getSiteProtein()				{ return siteProteinBox.isSelected(); }
	/**
	 * Returns the index of the chosen item, 0 to 4, in the order of the box's five entries.
	 */
	public int getPreferredProteinName()		{ return proteinNameBox.getSelectedIndex(); }

	public String getTitle() { return "GUI"; }

	public GUIPanel() {
		// Each control starts from the value in force when the panel is constructed; later changes
		// to Settings are not picked up.
		digitsDeviationField.setText(String.valueOf(Settings.getDigitsDeviation()));
		digitsMSField.setText(String.valueOf(Settings.getDigitsMS()));
		digitsMSMSField.setText(String.valueOf(Settings.getDigitsMSMS()));
		updateBox.setSelected(Settings.getCheckForUpdateOnStartup());
		rememberPathsBox.setSelected(Settings.getRememberAllPaths());
		siteProteinBox.setSelected(Settings.getSiteProtein());
		// JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or
		// beyond the last item, so the stored type must lie between -1 and 4.
		proteinNameBox.setSelectedIndex(Settings.getPreferredProteinNameType());
		colorByTypeBox.setSelected(IonType.getColorByType());
		// Each button's background is its current colour, and it is later the chooser's starting
		// colour.
		alphaBtn.setBackground(IonType.getAlphaColor());
		betaBtn.setBackground(IonType.getBetaColor());
		fragmentBtn.setBackground(IonType.getFragmentColor());
		// The peptide colours are only used while ions are not coloured by type.
		alphaBtn.setEnabled(!IonType.getColorByType());
		betaBtn.setEnabled(!IonType.getColorByType());

		digitsDeviationField.setToolTipText("Number of digits shown for mass deviations (ppm)");
		digitsMSField.setToolTipText("Number of digits shown for precursor masses");
		digitsMSMSField.setToolTipText("Number of digits shown for fragment ion masses");
		rememberPathsBox.setToolTipText("Otherwise all file dialogs open in the last used folder");
		proteinNameBox.setToolTipText("Part of the fasta header shown as the protein name");

		colorByTypeBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				IonType.setColorByType(colorByTypeBox.isSelected());
				alphaBtn.setEnabled(!colorByTypeBox.isSelected());
				betaBtn.setEnabled(!colorByTypeBox.isSelected());
			}
		});

		// One listener serves all three colour buttons and tells them apart by the event source.
		ActionListener colorListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JButton button = (JButton) event.getSource();
				// The chooser opens on the button's present background, so it starts from the last
				// colour picked.
				Color color = JColorChooser.showDialog(GUIPanel.this, "Colour of " + button.getText(), button.getBackground());
				// null when the chooser was cancelled.
				if (color == null)
					return;
				// The button and IonType are both updated, which keeps the button's background
				// equal to the colour in use.
				button.setBackground(color);
				// Any button other than the alpha or beta button is the fragment button, since
				// only these three buttons get this listener.
				if (button == alphaBtn)
					IonType.setAlphaColor(color);
				else if (button == betaBtn)
					IonType.setBetaColor(color);
				else
					IonType.setFragmentColor(color);
			}
		};
		alphaBtn.addActionListener(colorListener);
		betaBtn.addActionListener(colorListener);
		fragmentBtn.addActionListener(colorListener);

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		// Labels right-aligned in column 0, inputs left-aligned in column 1.
		gc.gridx = 0;
		// Column 0 holds the eleven labels, one per row from 0 to 10, right-aligned. Its weightx
		// of 1 gives it a share of any extra width.
		gc.gridy = 0;
		gc.weightx = 1;
		// Only row 0 has a 25-pixel top inset; every later row uses 5, in this column and in
		// column 1.
		gc.insets = new Insets(25, 10, 10, 10);
		gc.anchor = GridBagConstraints.LINE_END;
		add(new JLabel("Digits of mass deviations"), gc);
		gc.insets = new Insets(5, 10, 10, 10);
		gc.gridy++;
		add(new JLabel("Digits of MS masses"), gc);
		gc.gridy++;
		add(new JLabel("Digits of MS/MS masses"), gc);
		gc.gridy++;
		add(new JLabel("Protein name"), gc);
		gc.gridy++;
		add(new JLabel("Updates"), gc);
		gc.gridy++;
		add(new JLabel("Paths"), gc);
		gc.gridy++;
		add(new JLabel("Sites"), gc);
		gc.gridy++;
		add(new JLabel("Ion colours"), gc);
		gc.gridy++;
		add(new JLabel("Alpha peptide ions"), gc);
		gc.gridy++;
		add(new JLabel("Beta peptide ions"), gc);
		gc.gridy++;
		add(new JLabel("Cross-linker fragments"), gc);

		gc.gridx = 1;
		// The controls restart at row 0 so each one lines up with its label. Adding a setting
		// means adding to both sequences at the same position.
		gc.gridy = 0;
		// A weightx of 0 keeps column 1 from taking extra width, and horizontal fill stretches
		// each control to the width of the widest one in the column.
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.LINE_START;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(25, 10, 10, 10);
		add(digitsDeviationField, gc);
		gc.insets = new Insets(5, 10, 10, 10);
		gc.gridy++;
		add(digitsMSField, gc);
		gc.gridy++;
		add(digitsMSMSField, gc);
		gc.gridy++;
		add(proteinNameBox, gc);
		gc.gridy++;
		add(updateBox, gc);
		gc.gridy++;
		add(rememberPathsBox, gc);
		gc.gridy++;
		add(siteProteinBox, gc);
		gc.gridy++;
		add(colorByTypeBox, gc);
		gc.gridy++;
		add(alphaBtn, gc);
		gc.gridy++;
		add(betaBtn, gc);
		gc.gridy++;
		add(fragmentBtn, gc);

		// Glue below and to the right keeps the form in the upper left.
		gc.gridy++;
		// The glue sits at row 11, column 2, below and beside the form. With weight 10 against
		// column 0's weight of 1, it takes most of the extra space.
		gc.gridx = 2;
		gc.weightx = 10;
		gc.weighty = 10;
		gc.fill = GridBagConstraints.BOTH;
		add(Box.createGlue(), gc);
	}
}
