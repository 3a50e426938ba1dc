/*
 * A dialog edits three values of the static Settings: the cross-linker, the space-separated
 * protease sites and the analysis mode. The constructor fills the fields from Settings.
 * refreshModes keeps the mode list limited to what the selected cross-linker allows, and it runs
 * again on every cross-linker change. Finish checks the sites, writes all three values back to
 * Settings, saves the properties file and sets the response to 1. Cancel or closing the window
 * leaves Settings untouched and the response at 0.
 */
package GUI;

import Main.Settings;

import Molecules.CrossLinker;
import Molecules.ProteaseSite;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The "Quick Set up" dialog: cross-linker, protease sites and analysis mode of the loaded settings.
 * Finish stores them in Settings and saves properties.mxf in the working folder; getResponse() is
 * then 1, otherwise 0 and nothing is saved.
 */
class QuickSetupWizard extends JDialog {

	private static final long serialVersionUID = 4476316632493934283L;

	// Index is the analysis mode number used by Settings and MSPanel.
	private static final String[] MODES = {"Quadratic mode (StavroX-mode, 1-10 fasta entries)", "RISE mode (<500 fasta entries)",
			"Proteome-wide mode (>500 fasta entries)", "RISEUP mode (<500 fasta entries, preferred over RISE)"};

	private JComboBox<String> xlBox = new JComboBox<>();
	private JTextField siteField = new JTextField(15);
	private JComboBox<String> modeBox = new JComboBox<>();
	/**
	 * Becomes 1 only after finish has saved; callers read it once the modal dialog returns.
	 */
	private int response = 0;

	public int getResponse() {
		return response;
	}

	public QuickSetupWizard(Frame owner, boolean modal) {
		super(owner, modal);
		setTitle("Quick Set up");

		// Cross-linker names come from the keys of Settings.xlMap and are shown sorted.
		// refreshModes and finish look the selection up in this map again.
		ArrayList<String> xlList = new ArrayList<String>(Settings.xlMap.keySet());
		Collections.sort(xlList);
		for (String name : xlList)
			xlBox.addItem(name);
		xlBox.setSelectedItem(Settings.getCrosslinker().getName());
		// The first call to refreshModes fills modeBox and keeps the saved mode if the current
		// cross-linker allows it, otherwise it falls back to quadratic.
		refreshModes(Settings.getAnalysisMode());

		StringBuilder sites = new StringBuilder();
		for (ProteaseSite site : Settings.sites)
			sites.append(site.getUserSite()).append(" ");
		// The sites are shown in their user form joined by single spaces, which is the form finish
		// splits again.
		siteField.setText(sites.toString().trim());

		xlBox.setToolTipText("Cross-linker used in the analysis (define new ones in the cross-linker tab)");
		siteField.setToolTipText("<html>Protease sites separated by spaces. Cleavage determined by '?'.<br>'K?' - C-terminal / '?K' - N-terminal");
		modeBox.setToolTipText("Analysis modes that the fragments of the cross-linker allow");

		// The listener is added after xlBox is filled, so it does not fire during construction.
		// The mode passed in is the one selected before the list is rebuilt, so a still allowed
		// mode survives the cross-linker change.
		xlBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				refreshModes(modeOf(modeBox.getSelectedItem()));
			}
		});

		JButton finishBtn = new JButton("Finish");
		JButton cancelBtn = new JButton("Cancel");
		finishBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				finish();
			}
		});
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});

		// The labels go in column 0, right-aligned, with Finish below them. The inputs go in
		// column 1, left-aligned and stretched horizontally, with Cancel below them and not
		// stretched.
		Container c = getContentPane();
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.LINE_END;
		gc.insets = new Insets(10, 10, 10, 10);
		gc.gridx = 0; gc.gridy = 0;
		c.add(new JLabel("Cross-linker"), gc);
		gc.gridy = 1;
		c.add(new JLabel("Protease sites"), gc);
		gc.gridy = 2;
		c.add(new JLabel("Analysis mode"), gc);
		gc.gridy = 3;
		c.add(finishBtn, gc);
		gc.anchor = GridBagConstraints.LINE_START;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1; gc.gridy = 0;
		c.add(xlBox, gc);
		gc.gridy = 1;
		c.add(siteField, gc);
		gc.gridy = 2;
		c.add(modeBox, gc);
		gc.gridy = 3;
		gc.fill = GridBagConstraints.NONE;
		c.add(cancelBtn, gc);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Maps the shown mode text back to its index in MODES. Text that matches no entry, including
	 * null from an empty box, gives 0.
	 */
	private int modeOf(Object item) {
		for (int i = 0; i < MODES.length; i++)
			if (MODES[i].equals(item))
				return i;
		return 0;
	}

	/**
	 * Offers the modes the chosen cross-linker allows, as MSPanel.setCrossLinker does: RISE needs
	 * essential fragments on both sites, proteome-wide two on one site, RISEUP both; quadratic is
	 * always possible. Keeps mode when it is still allowed, otherwise quadratic.
	 */
	private void refreshModes(int mode) {
		// The selected name is looked up in Settings.xlMap to get its CrossLinker, whose flags
		// decide the modes.
		CrossLinker xl = Settings.xlMap.get(xlBox.getSelectedItem());
		// The flags use the same indexes as MODES. For a cross-linker that allows RISE but not
		// proteome-wide, only quadratic and RISE are offered, and a previous mode 3 falls back to
		// 0.
		boolean[] allowed = {true, xl.allowRISEMode(), xl.allowProteomeWideMode(), xl.allowRISEMode() && xl.allowProteomeWideMode()};
		modeBox.removeAllItems();
		for (int i = 0; i < MODES.length; i++)
			if (allowed[i])
				modeBox.addItem(MODES[i]);
		// The range check guards the allowed[mode] lookup. Index 0 is always allowed, so the
		// fallback is always in the list.
		modeBox.setSelectedItem(MODES[mode >= 0 && mode < MODES.length && allowed[mode] ? mode : 0]);
	}

	private void finish() {
		ArrayList<ProteaseSite> sites = new ArrayList<ProteaseSite>();
		// Splitting the trimmed text on runs of whitespace turns "K?  ?D" into two sites. An empty
		// field gives one empty string, which has no '?' and is refused.
		for (String userSite : siteField.getText().trim().split("\\s+")) {
			// One bad site aborts the whole finish before any setting has changed, and the dialog
			// stays open.
			if (!userSite.contains("?")) {
				MessageWindow.showMessageDialog("<HTML>Error creating protease site. Site definition must contain a questionmark<br> determining the site of proteolysis!."
						+ " K? is for C-terminal proteolysis of lysines, ?D is for N-terminal proteolysis of aspartic acid", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A site that is already defined keeps its missed cleavages and blocking residue.
			ProteaseSite site = new ProteaseSite(userSite, Settings.getMaxMissedCleavage(), " ", false);
			// When several old sites match, the last one wins. A site typed twice is added twice.
			for (ProteaseSite old : Settings.sites)
				if (old.getUserSite().equals(userSite))
					site = old;
			sites.add(site);
		}
		// Settings is changed only after every site has passed the check, so a refused input
		// leaves all three values as they were.
		Settings.sites = sites;
		Settings.setCrosslinker(Settings.xlMap.get(xlBox.getSelectedItem()));
		Settings.setAnalysisMode(modeOf(modeBox.getSelectedItem()));
		// The file name is appended directly to Settings.getHomeDir() with no separator added.
		Settings.save(Settings.getHomeDir() + "properties.mxf");
		response = 1;
		dispose();
	}
}
