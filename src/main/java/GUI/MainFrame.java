/*
 * Shows the results of one result file in a sortable, filterable table, with the unique cross-link
 * sites derived from them in a second table below. The extension picks the reader: "zhrs" files go
 * through StavroXResultHandler, all others through ResultHandler. Both table models read the
 * shared results and sites lists directly, by model row. Every menu and popup item goes through
 * one listener, and the commands for the selected row end in resultAction. Cell edits and loaded
 * distances set the changed flag, which save clears. Closing asks about saving when this frame or
 * the latest isotope-pair window has changes.
 */
package GUI;

import Central.Candidate;
import Central.Core;
import Central.CoreResult;
import Central.Decoy;
import Central.ProteinCrossLinkSite;
import Central.Result;
import Central.ResultPair;
import Central.Spectrum;

import FileHandler.FileHandler;
import FileHandler.PDBHandler;
import FileHandler.ResultHandler;
import FileHandler.SaveCandidates;
import FileHandler.StavroXResultHandler;

import Main.Database;
import Main.Settings;

import Molecules.Protein;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * The result window: the results of one result file in a table, their unique cross-link sites, and
 * the views and exports of these results. Edits are written back into the result file on saving.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 3471596125834502127L;
	// The decoy types in the order the engine writes them to decoy.csv.
	private static final int[] DECOY_TYPES = { 4, 0, 1, 3, 2 };
	/**
	 * Row colours of the site table: INTRA for intra-protein sites, INTER for inter-protein ones.
	 */
	private static final Color INTRA = new Color(210, 230, 255);
	private static final Color INTER = new Color(255, 225, 190);

	/**
	 * The opened result file; save, the decoy loading and the spectrum lookups read it again.
	 */
	private File file;
	/**
	 * Path of the result file without its extension; save writes to it plus ".zhrm", and the
	 * detail and pair windows receive it.
	 */
	private String dir;
	/**
	 * True when the extension is "zhrs" in any case; it selects the handler for results, decoys,
	 * spectra and protein lengths.
	 */
	private boolean stavroX;
	/**
	 * Both models and the renderer index this list by model row, so its order has to stay in step
	 * with what the table was last told.
	 */
	private ArrayList<Result> results;
	/**
	 * Derived from the results once, in the constructor.
	 */
	private ArrayList<ProteinCrossLinkSite> sites;
	private ResultModel model = new ResultModel();
	private SiteModel siteModel = new SiteModel();
	private JTable table;
	private JTable siteTable;
	/**
	 * Sorts the result table and also holds the row filter set by the advanced filter.
	 */
	private TableRowSorter<ResultModel> sorter;
	/**
	 * The filters last saved in FilterFrame, handed back to it so that it opens with them.
	 */
	private ArrayList<FilterFrame.CustomFilter> filters = new ArrayList<FilterFrame.CustomFilter>();
	/**
	 * Set by cell edits and by loading distances, and cleared by save.
	 */
	private boolean changed = false;
	/**
	 * Null until isotope pairs are shown, and replaced each time they are shown again.
	 */
	private ResultPairFrame pairFrame;
	private TabbedFrame tabbedFrame = new TabbedFrame();

	/**
	 * JMenuItem uses its text as the action command when none is set, so the item texts are the
	 * case labels here.
	 */
	private ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			switch (e.getActionCommand()) {
			case "Save":
				save();
				break;
			case "Export table to CSV":
				Result.save(results);
				break;
			case "Export to xVis":
				new XvisExporter(results, file.getAbsolutePath()).setVisible(true);
				break;
			case "Export to xiVIEW":
				exportToXiView();
				break;
			case "Close":
				// A closing event, rather than dispose, runs the window listener and its prompt
				// about unsaved changes.
				dispatchEvent(new WindowEvent(MainFrame.this, WindowEvent.WINDOW_CLOSING));
				break;
			case "Advanced Filter":
				showFilter();
				break;
			case "Decoy Analysis":
				showDecoy();
				break;
			case "Isotope pairs":
				showPairs();
				break;
			case "Network graph":
				new NodeGraph(results).setVisible(true);
				break;
			case "Load PDB file":
				addDistances(false);
				break;
			case "Download PDB":
				addDistances(true);
				break;
			default:
				// The "Selected Result" items: spectrum details, save as image and the two protein
				// infos.
				resultAction(e.getActionCommand());
			}
		}
	};

	public MainFrame(File resultFile) {
		super(MainMeroXWindow.getSoftwareName() + " - " + resultFile.getAbsolutePath());
		file = resultFile;
		String path = file.getAbsolutePath();
		dir = FileHandler.getFileNoExtension(path);
		stavroX = FileHandler.getExtension(path).equalsIgnoreCase("zhrs");
		// The settings are loaded from the result file before its results are read.
		Settings.load(path);
		if (stavroX)
			results = StavroXResultHandler.loadResult(path, new Database(), true);
		else
			results = ResultHandler.loadResult(path, new Database(), true);
		sites = ProteinCrossLinkSite.getUniqueSites(results);
		tabbedFrame.tabbedPanel.setAsMain();

		table = new JTable(model) {
			private static final long serialVersionUID = -3250467162353526791L;

			// Highlighted rows are orange; the score cell is green, yellow or red by its q-value.
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// The renderer gets view rows, which the sorter and filter reorder, so the result
				// is looked up by model row.
				Result res = results.get(convertRowIndexToModel(row));
				double q = res.getQValue();
				// Selected rows keep the selection colour that super.prepareRenderer set.
				if (isRowSelected(row))
					return c;
				if (res.isHighlighted())
					c.setBackground(Color.ORANGE);
				else if (convertColumnIndexToModel(column) == 1 && q >= 0)
					c.setBackground(q <= 0.01 ? Color.GREEN : q <= Settings.getFdrCutOff() ? Color.YELLOW : Color.RED);
				else
					c.setBackground(getBackground());
				return c;
			}
		};
		sorter = new TableRowSorter<ResultModel>(model);
		List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
		// The initial sort is by score, highest first; column 1 is typed Integer, so it sorts
		// numerically.
		sortKeys.add(new RowSorter.SortKey(1, SortOrder.DESCENDING));
		sorter.setSortKeys(sortKeys);
		table.setRowSorter(sorter);
		// With 25 columns the table scrolls sideways instead of squeezing its columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Widens the peptide and protein columns of both peptides and the distance column.
		for (int col : new int[] { 10, 11, 14, 15, 24 })
			table.getColumnModel().getColumn(col).setPreferredWidth(150);
		table.setToolTipText("double-click for the annotated spectrum, right-click for more");
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click anywhere opens the details of the selected row; resultAction
				// reports when no row is selected.
				if (e.getClickCount() == 2)
					resultAction("Spectrum details");
			}
		});
		// Filled further down with the same items as the "Selected Result" menu.
		JPopupMenu popup = new JPopupMenu();
		table.setComponentPopupMenu(popup);

		siteTable = new JTable(siteModel) {
			private static final long serialVersionUID = 8190423310553296150L;

			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				if (!isRowSelected(row))
					c.setBackground(sites.get(convertRowIndexToModel(row)).isIntraProtein() ? INTRA : INTER);
				return c;
			}
		};
		siteTable.setAutoCreateRowSorter(true);
		siteTable.setToolTipText("<html>blue: intra-protein, orange: inter-protein cross-link sites<br>double-click to highlight the results of a site");
		siteTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && siteTable.getSelectedRow() >= 0) {
					ProteinCrossLinkSite site = sites.get(siteTable.convertRowIndexToModel(siteTable.getSelectedRow()));
					// Each result is set either way, so only the results of the site last
					// double-clicked stay highlighted.
					for (Result res : results)
						res.setHighlighted(site.getResults().contains(res));
					// Only the colours change, so a repaint is enough and no model event is
					// needed.
					table.repaint();
				}
			}
		});

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(siteTable));
		// Gives 70 % of any extra height to the result table.
		splitPane.setResizeWeight(0.7);
		add(splitPane);

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");
		addItem(menu, "Save").setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		addItem(menu, "Export table to CSV");
		addItem(menu, "Export to xVis");
		addItem(menu, "Export to xiVIEW");
		addItem(menu, "Close");
		menuBar.add(menu);
		menu = new JMenu("Analysis");
		addItem(menu, "Advanced Filter");
		addItem(menu, "Decoy Analysis");
		addItem(menu, "Isotope pairs");
		addItem(menu, "Network graph");
		addItem(menu, "Load PDB file");
		addItem(menu, "Download PDB");
		menuBar.add(menu);
		menu = new JMenu("Selected Result");
		// addItem builds a new JMenuItem on each call, since a Swing component can sit in only one
		// parent.
		for (JComponent m : new JComponent[] { menu, popup }) {
			addItem(m, "Spectrum details");
			addItem(m, "Save spectrum as image");
			addItem(m, "Protein info (1)");
			addItem(m, "Protein info (2)");
		}
		menuBar.add(menu);
		setJMenuBar(menuBar);

		// The callers set DO_NOTHING_ON_CLOSE: closing asks about unsaved changes here.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (changed || (pairFrame != null && pairFrame.isChanged())) {
					int choice = JOptionPane.showConfirmDialog(MainFrame.this, "Save changes to " + file.getName() + "?", "Save changes?",
							JOptionPane.YES_NO_CANCEL_OPTION);
					// Yes saves and closes, No closes unsaved, and Cancel or dismissing the dialog
					// returns and keeps the window open.
					if (choice == JOptionPane.YES_OPTION)
						save();
					else if (choice != JOptionPane.NO_OPTION)
						return;
				}
				dispose();
			}
		});
	}

	/**
	 * Returns the item so that the caller can add an accelerator to it.
	 */
	private JMenuItem addItem(JComponent menu, String text) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(menuListener);
		menu.add(item);
		return item;
	}

	/**
	 * Opens the decoy window of the result file; the decoy data are loaded in the background.
	 */
	public void showDecoy() {
		// The decoys are read off the event thread; done runs on it, and get rethrows a failure of
		// the loading as ExecutionException, which is shown as an error.
		new SwingWorker<Decoy[], Void>() {
			protected Decoy[] doInBackground() {
				return loadDecoys();
			}

			protected void done() {
				try {
					DecoyFrame frame = new DecoyFrame(get());
					frame.setIconImage(MainMeroXWindow.SoftwareIcon);
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.setSize(900, 700);
					frame.setVisible(true);
				} catch (InterruptedException | ExecutionException e) {
					MessageWindow.showErrorDialog("Error loading decoy analysis", e);
				}
			}
		}.execute();
	}

	/**
	 * One decoy per type of DECOY_TYPES, null for a type without data; the old format has three.
	 */
	private Decoy[] loadDecoys() {
		String path = file.getAbsolutePath();
		// The old format yields only types 4, 0 and 1, the first three entries of DECOY_TYPES.
		if (stavroX)
			return new Decoy[] { StavroXResultHandler.loadDecoy(path, 4, true), StavroXResultHandler.loadDecoy(path, 0, true),
					StavroXResultHandler.loadDecoy(path, 1, true) };
		Map<Integer, Decoy> map = ResultHandler.loadDecoys(path, DECOY_TYPES, true);
		Decoy[] decoys = new Decoy[DECOY_TYPES.length];
		// Keeps the order of DECOY_TYPES; a type missing from the map stays null here.
		for (int i = 0; i < decoys.length; i++)
			decoys[i] = map.get(DECOY_TYPES[i]);
		return decoys;
	}

	/**
	 * The gui flag is passed on to the handler; save asks with false.
	 */
	private Spectrum getSpectrum(UUID id, boolean gui) {
		if (stavroX)
			return StavroXResultHandler.getSpectrum(id, file.getAbsolutePath(), gui);
		return ResultHandler.getSpectrum(id, file.getAbsolutePath(), gui);
	}

	/**
	 * Writes the results with their edits back in the order Main.Merger writes a result file. The
	 * file is replaced, so everything kept from it is read first. The old format is saved as .zhrm.
	 */
	private void save() {
		String path = file.getAbsolutePath();
		ArrayList<String> entries = new ArrayList<String>();
		// The entries carry the edits (selection, Misc., distances) and are built before the file
		// is rewritten.
		for (Result res : results)
			entries.add(res.toEntry());
		Decoy[] decoys = loadDecoys();
		for (int i = 0; i < decoys.length; i++)
			if (decoys[i] == null)
				decoys[i] = new Decoy(new ArrayList<Double>(), new ArrayList<Double>(), new ArrayList<Double>(), DECOY_TYPES[i]);
		// Read with ResultHandler even for the old format; a null result skips coreResult.csv on
		// writing.
		ArrayList<String> coreResults = ResultHandler.getCoreResults(path);
		ArrayList<String> proteinLengths = stavroX ? StavroXResultHandler.getProteinLengths(path) : ResultHandler.getProteinLengths(path);
		// Several results can share a spectrum; keying by ID writes each spectrum once, in
		// first-seen order.
		Map<UUID, Spectrum> spectra = new LinkedHashMap<UUID, Spectrum>();
		for (Result res : results)
			if (!spectra.containsKey(res.getSpecID()))
				spectra.put(res.getSpecID(), getSpectrum(res.getSpecID(), false));
		// The fasta file is kept for the xiVIEW export.
		List<String> fasta = new ArrayList<String>();
		// The result file is opened as a zip file system; a missing entry or a failure to open
		// throws IOException, which leaves the list empty so the entry is not written.
		try (FileSystem zip = FileSystems.newFileSystem(file.toPath())) {
			fasta = Files.readAllLines(zip.getPath("db.fasta"));
		} catch (IOException e) {
		}
		List<String> report = new ArrayList<String>();
		try (FileSystem zip = FileSystems.newFileSystem(file.toPath())) {
			report = Files.readAllLines(zip.getPath("report.txt"));
		} catch (IOException e) {
		}

		// The target can be the file just read, which is why everything kept is read into memory
		// above first.
		ResultHandler.startZipStream(dir + ".zhrm");
		ResultHandler.saveResults(entries);
		ResultHandler.saveDecoy(decoys);
		if (coreResults != null)
			ResultHandler.saveStringListAs("deltaScore" + CoreResult.getSeparator() + CoreResult.getHeader(), coreResults, "coreResult.csv");
		ResultHandler.saveSettings();
		if (proteinLengths != null)
			ResultHandler.saveProteinLengths(proteinLengths);
		if (!fasta.isEmpty())
			ResultHandler.saveStringListAs(null, fasta, "db.fasta");
		if (!report.isEmpty())
			ResultHandler.saveStringListAs(null, report, "report.txt");
		for (Spectrum spec : spectra.values())
			ResultHandler.saveSpectrum(spec);
		ResultHandler.closeZipStream();
		// Only this frame's flag is cleared; the pair window keeps its own.
		changed = false;
	}

	private void showFilter() {
		FilterFrame ff = new FilterFrame(this, true, filters);
		ff.setLocationRelativeTo(this);
		ff.setVisible(true);
		// Only a SAVED response replaces the row filter and the kept filters; any other response
		// leaves both as they were.
		if (ff.getResponse() == FilterFrame.SAVED) {
			// andFilter shows a row only when every filter accepts it.
			sorter.setRowFilter(RowFilter.andFilter(ff.getFilter()));
			filters = ff.getFilterArrayList();
		}
	}

	private void showPairs() {
		ArrayList<ResultPair> pairs = ResultPair.findPairs(results);
		// Without pairs the message is shown and any earlier pair window stays the one checked on
		// closing.
		if (pairs.isEmpty()) {
			MessageWindow.showMessageDialog("No isotope pairs found in " + file.getName(), "Isotope pairs", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		pairFrame = new ResultPairFrame(pairs, dir);
		pairFrame.setIconImage(MainMeroXWindow.SoftwareIcon);
		pairFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pairFrame.setSize(1100, 700);
		pairFrame.setVisible(true);
	}

	private void exportToXiView() {
		JFileChooser fc = new JFileChooser(file.getParent());
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The extension of the chosen name is dropped; the message names the file as the name
			// plus "_XL.csv".
			String name = FileHandler.getFileNoExtension(fc.getSelectedFile().getAbsolutePath());
			ResultHandler.exportToXiViewer(name, file.getAbsolutePath(), results);
			MessageWindow.showMessageDialog("Results exported to " + name + "_XL.csv", "xiVIEW export", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Puts the shortest C-alpha distance of each result in a PDB structure, from a file or
	 * downloaded by its code, into the tables.
	 */
	private void addDistances(boolean download) {
		PDBHandler pdb = new PDBHandler();
		if (download) {
			String code = JOptionPane.showInputDialog(this, "PDB code of the structure", "Download PDB", JOptionPane.QUESTION_MESSAGE);
			// Cancelling the input dialog returns null, and nothing changes.
			if (code == null)
				return;
			pdb.downloadPDB(code.trim());
		} else {
			JFileChooser fc = new JFileChooser(file.getParent());
			fc.setFileFilter(new UniversalFilter("PDB-files", "pdb"));
			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			pdb.loadPDB(fc.getSelectedFile().getAbsolutePath());
		}
		// Every result's distance is replaced, and a result without one shows an empty cell.
		for (Result res : results)
			res.setDistance(pdb.getDistance(res));
		changed = true;
		model.fireTableDataChanged();
		// The site table is refreshed too, for its shortest distance column.
		siteModel.fireTableDataChanged();
	}

	/**
	 * The actions on the result selected in the table.
	 */
	private void resultAction(String command) {
		// The check avoids converting a row index of -1 when nothing is selected.
		if (table.getSelectedRow() < 0) {
			MessageWindow.showMessageDialog("Select a result in the table first.", "No result selected", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Result res = results.get(table.convertRowIndexToModel(table.getSelectedRow()));
		switch (command) {
		case "Spectrum details":
			tabbedFrame.addDetailFrame(new DetailFramePanel(res, res.getBestLinkPos(), dir));
			break;
		case "Save spectrum as image":
			UniversalFilter filter = new UniversalFilter("Images", "png", "jpg", "eps", "emf");
			JFileChooser fc = new JFileChooser(file.getParent());
			fc.setFileFilter(filter);
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				// An empty peak array means the spectrum was not loaded with the results, so it is
				// fetched and kept in the result.
				if (res.getSpectrum().getSpectrum().length == 0)
					res.setSpectrum(getSpectrum(res.getSpecID(), true));
				new SaveCandidates(res, res.getBestLinkPos(), filter.testFileExtension(fc.getSelectedFile().getAbsolutePath())).print();
			}
			break;
		default:
			// "Protein info (1)" passes true and picks the first peptide; "(2)" picks the second.
			String protein = res.getCandidate().getPeptide(command.endsWith("(1)")).getProtein();
			// The info window opens 50 pixels right of and below this frame's corner.
			ProteinInfoFramePanel info = new ProteinInfoFramePanel(Protein.getUniprotID(protein), getX() + 50, getY() + 50);
			info.setIconImage(MainMeroXWindow.SoftwareIcon);
			info.setSize(800, 700);
			info.setVisible(true);
		}
	}

	/**
	 * One row per result; the column numbers are the ones FilterFrame's filters address.
	 */
	private class ResultModel extends AbstractTableModel {
		private static final long serialVersionUID = -2791377271858716304L;
		/**
		 * The index in this array is the model column that getValueAt, getColumnClass,
		 * isCellEditable, the score colouring and the column widths all use.
		 */
		private final String[] columns = { "Sel.", "Score", "Q-value", "Pepscore1", "Pepscore2", "m/z", "z", "M+H+", "calc.", "Dev(ppm)",
				"Peptide(1)", "Protein(1)", "From(1)", "To(1)", "Peptide(2)", "Protein(2)", "From(2)", "To(2)", "Site(1)", "Site(2)", "Rank",
				"Scan", "RT", "Misc.", "Distance" };

		public int getRowCount() {
			return results.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		/**
		 * The classes let the sorter compare numbers numerically instead of as text.
		 */
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0:
				return Boolean.class;
			case 1:
			case 12:
			case 13:
			case 16:
			case 17:
			case 22:
				return Integer.class;
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
				return Double.class;
			default:
				// Sorted by text: the charge carries its sign and the rank of a lone result is empty.
				return Object.class;
			}
		}

		public Object getValueAt(int row, int column) {
			Result res = results.get(row);
			Candidate cand = res.getCandidate();
			switch (column) {
			case 0:
				return res.getSelected();
			case 1:
				// The cast truncates, so a score of 87.9 shows and sorts as 87.
				return (int) res.getFinalScore();
			case 2:
				return Core.doubleCutDigits(res.getQValue(), 3);
			case 3:
				return Core.doubleCutDigits(res.getPepScore1(), 1);
			case 4:
				return Core.doubleCutDigits(res.getPepScore2(), 1);
			case 5:
				return res.getRoundedSpecMZ();
			case 6:
				// Text made of the sign from Settings and the charge, so a charge of 3 shows as
				// that sign followed by 3.
				return "" + Settings.getSign() + res.getSpectrum().getCharge();
			case 7:
				return res.getRoundedSpecMass();
			case 8:
				return res.getRoundedCandidateMass();
			case 9:
				return res.getRoundedDeviation();
			case 10:
				return cand.getPeptideSequence(true);
			case 11:
				return cand.getProtein(true);
			case 12:
				return cand.getPeptide(true).getFrom();
			case 13:
				return cand.getPeptide(true).getTo();
			case 14:
				return cand.getPeptideSequence(false);
			case 15:
				return cand.getProtein(false);
			case 16:
				return cand.getPeptide(false).getFrom();
			case 17:
				return cand.getPeptide(false).getTo();
			case 18:
				return res.getPos1();
			case 19:
				return res.getPos2();
			case 20:
				// A rank of 0 is shown as an empty cell.
				return res.getRank() == 0 ? "" : res.getRank();
			case 21:
				return res.getSpectrum().getScan();
			case 22:
				return res.getSpectrum().getMeanRetention();
			case 23:
				return res.getMisc();
			default:
				// Column 24, Distance; it is empty when no distance is set.
				return res.getDistance() == null ? "" : res.getDistance().toTableEntry();
			}
		}

		public boolean isCellEditable(int row, int column) {
			// Only "Sel." (0) and "Misc." (23) can be edited.
			return column == 0 || column == 23;
		}

		public void setValueAt(Object value, int row, int column) {
			if (column == 0)
				results.get(row).setSelected((Boolean) value);
			else
				results.get(row).setMisc((String) value);
			// Every edit counts as a change, even one that keeps the old value.
			changed = true;
		}
	}

	/**
	 * One row per unique cross-link site.
	 */
	private class SiteModel extends AbstractTableModel {
		private static final long serialVersionUID = 5521904582906418113L;
		/**
		 * Columns 4 and 5 hold integers and are sorted as numbers; the others are compared as
		 * objects.
		 */
		private final String[] columns = { "Protein(1)", "Site(1)", "Protein(2)", "Site(2)", "Best score", "Spectra", "Shortest distance" };

		public int getRowCount() {
			return sites.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		public Class<?> getColumnClass(int column) {
			return column == 4 || column == 5 ? Integer.class : Object.class;
		}

		public Object getValueAt(int row, int column) {
			ProteinCrossLinkSite site = sites.get(row);
			switch (column) {
			case 0:
				return site.getProtein1();
			case 1:
				return site.getSite1();
			case 2:
				return site.getProtein2();
			case 3:
				return site.getSite2();
			case 4:
				// Truncated like the score in the result table.
				return (int) site.getMaxScore();
			case 5:
				return site.getFrequency();
			default:
				return site.getShortestDistance() == null ? "" : site.getShortestDistance().toTableEntry();
			}
		}
	}
}
