/*
 * Builds the "Tools" menu. Its items open file choosers and pass the chosen paths on to other
 * windows or handlers: protein analysis of a fasta file, downloading fasta sequences for IDs on
 * the clipboard, extracting spectra from result files into an MGF file, and opening a saved
 * network graph. The menu also embeds a panel with two text fields. Their document listeners
 * recompute a molecule mass or a peptide's charge-state masses on every edit and copy the result
 * to the system clipboard. Last-used directories are read from and written back to Settings keys,
 * so later dialogs start in the same place.
 */
package GUI;

import Central.Core;

import FileHandler.FastaHandler;
import FileHandler.FileHandler;
import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;

import Main.Settings;

import Molecules.Molecule;
import Molecules.Peptide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Everything is wired up in the constructor; the listeners are anonymous classes that close over
 * the fields and the local result labels.
 */
class ToolsMenu extends JMenu {
	private static final long serialVersionUID = -211044737172501644L;

	/**
	 * Holds an element formula; a field so the document and focus listeners can read it.
	 */
	private JTextField elementBox = new JTextField(10);

	/**
	 * Holds a peptide sequence, optionally followed by "_" and a modification part.
	 */
	private JTextField peptideBox = new JTextField(10);

	public ToolsMenu() {

		super("Tools");

		JMenuItem menuItem = new JMenuItem("Analyse Protein sequences");
		menuItem.setToolTipText("<html>Analyse distribution of proteolysis-sites and cross-linking sites in a fasta file");
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// An empty FASTADIR setting falls back to the general DIR setting as the chooser's
				// start folder.
				String directory = Settings.getProperty("FASTADIR");
				if (directory.equals("")) {
					directory = Settings.getProperty("DIR");
				}
				JFileChooser fc = new JFileChooser(directory);
				fc.setFileFilter(new UniversalFilter("Fasta-Files", "fasta"));
				int returnVal = fc.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Stores the chosen file's folder before the view opens, so the next fasta
					// chooser starts there.
					Settings.updateIni("FASTADIR", fc.getSelectedFile().getParent());

					// Reads the settings file only when no settings are loaded yet, before the
					// view is built.
					if (!Settings.areSettingsLoaded()) {
						SettingsHandler.loadSettings("properties.mxf");
					}

					ProteinAnalysisView frame = new ProteinAnalysisView(fc.getSelectedFile().getAbsolutePath());
					frame.setVisible(true);
				}
			}
		});
		this.add(menuItem);

		menuItem = new JMenuItem("Download Fasta using IDs in clipboard");
		menuItem.setToolTipText("<html>Copy a list of Uniprot IDs or fasta headers <br>and click here to download the corresponding fasta sequences");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				String directory = Settings.getProperty("FASTADIR");
				if (directory.equals("")) {
					directory = Settings.getProperty("DIR");
				}
				JFileChooser fc = new JFileChooser(directory);
				fc.setFileFilter(new UniversalFilter("Fasta-Files", "fasta"));
				// A save dialog, so the user can name a new output file that does not exist yet.
				int returnVal = fc.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {



					int MAXIMUM = 100;
					JProgressBar progressBar = new JProgressBar(0, MAXIMUM);
					// Nothing reports progress, so the bar stays indeterminate and its 0..100
					// range is never shown.
					progressBar.setIndeterminate(true);

					JTextArea msgLabel = new JTextArea("Downloading Fasta-Files and combining to one file");

					msgLabel.setEditable(false);
					JPanel panel = new JPanel(new BorderLayout(5, 5));
					panel.add(msgLabel, BorderLayout.PAGE_START);
					panel.add(progressBar, BorderLayout.CENTER);
					panel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

					final JDialog dialog = new JDialog();
					dialog.getContentPane().add(panel);
					dialog.setResizable(false);
					dialog.pack();
					dialog.setSize(500, dialog.getHeight());
					dialog.setLocationRelativeTo(null);
					// The user cannot close the dialog; only done() disposes it, once the worker
					// finishes.
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					dialog.setAlwaysOnTop(true);
					dialog.setVisible(true);
					// Matches the text area's background to the panel's after layout, so it reads
					// like a plain label.
					msgLabel.setBackground(panel.getBackground());

				
					// Runs the download off the event thread; done() then runs back on the event
					// thread to update the UI.
					SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {

						@Override
						protected void done() {
							// The dialog goes away first, on success and on failure alike.
							dialog.dispose();
							// get() rethrows any exception from doInBackground, which lands in the
							// catch and is shown as an error.
							try {
								// false: the error has been shown already
								if (Boolean.TRUE.equals(get()))
									MessageWindow.showMessageDialog("Fasta-file generated", "Done downloading", 1);
							} catch (Exception e) {
								MessageWindow.showErrorDialog("Error generating Fasta-file", e);
							}
						};

						@Override
						protected Object doInBackground() throws Exception {
							// A name whose extension is not "fasta" in any case gets it replaced,
							// for example "out.txt" becomes "out.fasta"; "out.FASTA" is kept as
							// is.
							String fileName = fc.getSelectedFile().getAbsolutePath();
							if (!FileHandler.getExtension(fileName).equalsIgnoreCase("fasta")) {
								fileName = FileHandler.getFileNoExtension(fileName) + ".fasta";
							}

							// This value reaches done() through get(); only Boolean.TRUE leads to
							// the success message.
							return FastaHandler.getFastaFromClipBoard(new File(fileName));
						}
					};
					worker.execute();
				}
			}
		});
		this.add(menuItem);

		menuItem = new JMenuItem("Extract spectra from Result-Files");
		menuItem.setToolTipText("<HTML>Choose result files to extract spectra<br> from and select an MGF-file to store them");
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				String directory = Settings.getProperty("RESDIR");
				if (directory.equals("")) {
					directory = Settings.getProperty("DIR");
				}
				// Several result files can be picked at once; the second chooser then picks one
				// MGF target.
				JFileChooser fc1 = new JFileChooser(directory);
				fc1.setFileFilter(new UniversalFilter("Result-files", "zhrm"));
				fc1.setMultiSelectionEnabled(true);
				int returnVal = fc1.showOpenDialog(null);
				// Cancelling the first chooser does nothing.
				if (returnVal != JFileChooser.APPROVE_OPTION) {
				} else {
					File[] files = fc1.getSelectedFiles();
					// The folder of the first selected file becomes the stored result directory.
					Settings.updateIni("RESDIR", files[0].getParent());

					// Starts in the directory read before the first chooser, not the one just
					// stored.
					JFileChooser fc2 = new JFileChooser(directory);
					fc2.setFileFilter(new UniversalFilter("Mascot generic file format", "mgf"));
					fc2.setMultiSelectionEnabled(false);
					returnVal = fc2.showSaveDialog(null);

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File f = fc2.getSelectedFile();
						String mgfFile = f.getAbsolutePath();
						// Called directly in the listener, so the event thread waits until the
						// spectra are written.
						ResultHandler.saveSpectraToMGF(files, mgfFile, true);
					}
				}
			}
		});
		this.add(menuItem);


		menuItem = new JMenuItem("Open Network Graph from file");
		menuItem.setToolTipText("Open a previously saved network graph");


		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// No start folder is set and no folder is remembered for graphs.
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new UniversalFilter("Graphs", "graph"));

				if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					NodeGraph graph = new NodeGraph(fc.getSelectedFile().getAbsolutePath());
					graph.setVisible(true);
				}
			}
		});
		this.add(menuItem);


		// Added to the menu itself, so the calculators appear inside the dropdown.
		JPanel massPanel = new JPanel();

		// Starting text for the placeholder formula set below; it is replaced on focus or on the
		// first edit.
		final JLabel elementResult = new JLabel("Mass = 196.085");

		elementBox.setText("C9O3N2H12");
		// Gray marks placeholder text; the focus listeners clear it and restore it.
		elementBox.setForeground(Color.gray);

		final JLabel peptideResult = new JLabel("<HTML>Composition: <br>[M]: 0.0<br>[M+H]+: 0.0<br>[M+2H]2+: 0.0<br>[M+3H]3+: 0.0<br>[M+4H]4+: 0.0");
		peptideBox.setText("TESTPEPTIDE");
		peptideBox.setForeground(Color.gray);

		massPanel.setLayout(new GridBagLayout());
		massPanel.setBorder(BorderFactory.createEmptyBorder());

		// One constraints object is reused; GridBagLayout copies it on each add, so changing gridx
		// and gridy between adds is fine.
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0;
		gc.weighty = 1;
		gc.insets = new Insets(2, 2, 2, 2);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTH;

		massPanel.add(new JLabel("Calculate Molecule Mass:"), gc);

		// A zero-height, 200-pixel-wide panel sets a minimum width for column 1, so the result
		// labels have room.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setPreferredSize(new Dimension(200, 0));
		gc.gridx = 1;
		massPanel.add(dummyPanel, gc);

		gc.gridx = 0;
		gc.gridy = 1;
		massPanel.add(elementBox, gc);
		gc.gridx = 1;
		massPanel.add(elementResult, gc);

		// gridx is still 1 from the previous add, hence the reset to 0.
		gc.gridy = 2;
		gc.gridx = 0;
		massPanel.add(new JLabel("Calculate Peptide Mass:"), gc);

		gc.gridy = 3;
		massPanel.add(peptideBox, gc);
		gc.gridx = 1;
		massPanel.add(peptideResult, gc);


		// Every edit fires calculate(), including the setText calls made by the focus listeners.
		elementBox.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				calculate();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				calculate();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				calculate();
			}

			// Standard settings are loaded on first use when none are present, before the formula
			// is parsed.
			public void calculate() {
				if (!Settings.areSettingsLoaded()) {
					SettingsHandler.loadStandardSettings();
				}
				Molecule mol = new Molecule(elementBox.getText());
				// A getMass() of exactly 1 is taken to mean an unknown element; any other value is
				// shown.
				if (mol.getMass() != 1) {
					// Only the number, with five digits, goes to the clipboard, not the label
					// text.
					String mass = Core.doubleToString(mol.getRealMass(), 5);
					elementResult.setText("<HTML>Mass = " + mass + "<br> (copied to Clipboard)");

					StringSelection stringSelection = new StringSelection(mass);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// A null owner means no callback when another program replaces the clipboard
					// contents.
					clipboard.setContents(stringSelection, null);
				} else {
					elementResult.setText("Contains unknown Element!");
				}

			}
		});
		elementBox.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent arg0) {
				// Clearing the text fires calculate() on empty input; the result label is reset
				// only after that, so "Mass = 0.0" is what remains.
				elementBox.setText("");
				elementBox.setForeground(Color.black);
				elementResult.setText("Mass = 0.0");
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				// The placeholder returns only when the field was left empty.
				if (elementBox.getText().equals("")) {
					elementBox.setText("C9O3N2H12");
					elementBox.setForeground(Color.gray);
				} else {
					elementBox.setForeground(Color.black);
				}

			}
		});


		peptideBox.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				calculate();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				calculate();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				calculate();
			}

			public void calculate() {
				if (!Settings.areSettingsLoaded()) {
					SettingsHandler.loadStandardSettings();
				}

				// The text before the first underscore is the sequence: "PEPTIDE_ox" gives
				// "PEPTIDE" and "_ox". For "A_b_c" only "_b" is kept.
				String peptide = peptideBox.getText().split("_")[0];
				String modification = "";
				// Without an underscore the split has one element, index 1 throws, and the
				// modification stays empty.
				try {
					modification = "_" + peptideBox.getText().split("_")[1];
				} catch (Exception e) {
					// no modification part given
				}

				// Adds the end markers that are missing: "PEPTIDE" becomes "[PEPTIDE]", and "{PEP"
				// becomes "{PEP]".
				if (!peptide.startsWith("[") && !peptide.startsWith("{")) {
					peptide = "[" + peptide;
				}
				if (!peptide.endsWith("]") && !peptide.endsWith("}")) {
					peptide += "]";
				}

				Peptide pep = new Peptide(peptide + modification);
				// Masses above 19.0 are shown. For a mass from 0 to 19.0 the label keeps its
				// previous text.
				if (pep.getRealMass() > 19.0) {

					// getRealMass() is treated as the [M+H]+ value. [M] subtracts one proton, and
					// z+ is (MH + (z-1)·p)/z; for example, MH 1001.0 with p 1.00728 gives [M+2H]2+
					// 501.00364.
					String text = 
					"Composition" + "\t" + pep.getAsMolecule().getElementCode() + "\n"
					+ "[M]" + "\t" + Core.doubleToString(pep.getRealMass() - Settings.ProtonRealMass(), 5) + "\n"
					+ "[M+H]+" + "\t" + Core.doubleToString(pep.getRealMass(), 5) + "\n"
					+ "[M+2H]2+" + "\t" + Core.doubleToString((pep.getRealMass() + 1 * Settings.ProtonRealMass()) / 2, 5) + "\n"
					+ "[M+3H]3+" + "\t" + Core.doubleToString((pep.getRealMass() + 2 * Settings.ProtonRealMass()) / 3, 5) + "\n"
					+ "[M+4H]4+" + "\t" + Core.doubleToString((pep.getRealMass() + 3 * Settings.ProtonRealMass()) / 4, 5);
					// The label turns newlines into breaks and tabs into ": ", while the clipboard
					// keeps the tab-separated lines.
					peptideResult.setText("<HTML>" + text.replaceAll("\\n", "<br>").replaceAll("\\t", ": ") + "<br>(copied to Clipboard)");

					StringSelection stringSelection = new StringSelection(text);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);

				} else if (pep.getRealMass() < 0) {
					// A negative mass marks an undefined amino acid; the empty lines keep the
					// label's height steady.
					peptideResult.setText("<HTML>Peptide contains <br> undefined amino acid<br>&nbsp<br>&nbsp<br>");
				}

			}
		});
		peptideBox.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent arg0) {
				// The emptied text fires calculate() first; the zero table set next is what the
				// user sees.
				peptideBox.setText("");
				peptideBox.setForeground(Color.black);
				peptideResult.setText("<HTML>Composition: <br>[M]: 0.0<br>[M+H]+: 0.0<br>[M+2H]2+: 0.0<br>[M+3H]3+: 0.0<br>[M+4H]4+: 0.0");
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				if (peptideBox.getText().equals("")) {
					peptideBox.setText("TESTPEPTIDE");
					peptideBox.setForeground(Color.gray);
				} else {
					peptideBox.setForeground(Color.black);
				}

			}
		});
		this.add(massPanel);

	}// end of constructor



}
