/*
 * Each test opens a result window on a result file and starts one of its other windows or exports
 * through the menu. It then checks the window's tables, the files written or the console message.
 * The tests use the dialog, file chooser and polling helpers of MainFrameTest, and they dispose
 * all windows after each test.
 */
package GUI;

import static GUI.MainFrameTest.all;
import static GUI.MainFrameTest.button;
import static GUI.MainFrameTest.choose;
import static GUI.MainFrameTest.console;
import static GUI.MainFrameTest.item;
import static GUI.MainFrameTest.onEdt;
import static GUI.MainFrameTest.open;
import static GUI.MainFrameTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Main.TestData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The windows and exports the result window opens, each from its menu on a file of the
 * command-line run.
 */
class MainFrameViewsTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeWindows() throws Exception {
		MainFrameTest.closeAll();
	}

	@Test
	void isotopePairsWindowListsThePairsOrSaysThereAreNone() throws Exception {
		MainFrame frame = open(MainFrameTest.twoResults(dir));
		// The two-scan file from twoResults holds one isotope pair, so the pair window lists one
		// row.
		onEdt(() -> item(frame, "Isotope pairs").doClick());
		assertEquals(1, all(window(ResultPairFrame.class, null), JTable.class).get(0).getRowCount());
		MainFrame single = open(TestData.result());
		// The single-result file has no pair, and the message is read from captured standard
		// output.
		assertTrue(console(() -> onEdt(() -> item(single, "Isotope pairs").doClick())).contains("No isotope pairs found in result.zhrm"));
	}

	@Test
	void spectrumDetailsOfTheSelectedResultInATab() throws Exception {
		MainFrame frame = open(TestData.result());
		// Without a selected row only a message appears. Selecting row 0 then opens the detail
		// tab.
		assertTrue(console(() -> onEdt(() -> item(frame, "Spectrum details").doClick())).contains("Select a result in the table first."));
		onEdt(() -> {
			all(frame, JTable.class).get(0).setRowSelectionInterval(0, 0);
			item(frame, "Spectrum details").doClick();
		});
		DnDCloseButtonTabbedPane tabs = all(window(TabbedFrame.class, "Detail Window"), DnDCloseButtonTabbedPane.class).get(0);
		assertEquals(1, tabs.getTabCount());
		assertTrue(tabs.getTitleAt(0).contains(TestData.PEP1));
	}

	@Test
	void networkGraphIsSavedAndTheGraphFileReopens() throws Exception {
		MainFrame frame = open(TestData.result());
		onEdt(() -> item(frame, "Network graph").doClick());
		NodeGraph graph = window(NodeGraph.class, null);
		File graphFile = dir.resolve("net.graph").toFile(), png = dir.resolve("net.png").toFile();
		// Each save opens a file chooser, and choose returns only after the save click has
		// finished.
		choose(() -> button(graph, "Save network to file").doClick(), graphFile.getPath());
		choose(() -> button(graph, "Save network to image").doClick(), png.getPath());
		assertTrue(ImageIO.read(png) != null);
		// as the Tools menu's "Open Network Graph from file" does
		NodeGraph[] reopened = new NodeGraph[1];
		// Building NodeGraph from the saved path reads the graph file back.
		onEdt(() -> reopened[0] = new NodeGraph(graphFile.getPath()));
		assertEquals(2, all(reopened[0], JTable.class).get(0).getRowCount());
		JTable nodes = all(reopened[0], JTable.class).get(0);
		// the selection flags of the file are read back as such: combining the selected node works
		onEdt(() -> {
			// Column 3 holds the node selection flag. After combining, row 0 is renamed to
			// proA-combined.
			nodes.setValueAt(true, 0, 3);
			button(reopened[0], "Combine selected").doClick();
		});
		assertEquals("proA-combined", nodes.getValueAt(0, 0));
	}

	@Test
	void exportsWriteTheResults() throws Exception {
		MainFrame frame = open(TestData.result());
		// The CSV is ';'-separated, with each peptide in square brackets.
		choose(() -> item(frame, "Export table to CSV").doClick(), dir.resolve("table.csv").toString());
		assertTrue(read("table.csv").contains(";[" + TestData.PEP1 + "];"));
		onEdt(() -> item(frame, "Export to xVis").doClick());
		XvisExporter xvis = window(XvisExporter.class, null);
		choose(() -> button(xvis, "Save xVis File").doClick(), dir.resolve("xvis.csv").toString());
		assertTrue(read("xvis.csv").contains("sp|P11111|PROA_TEST,sp|P22222|PROB_TEST,9,9,162"));
		// The chosen name "xi" acts as a prefix: the export writes xi_XL.csv, among other files.
		choose(() -> item(frame, "Export to xiVIEW").doClick(), dir.resolve("xi").toString());
		assertTrue(read("xi_XL.csv").contains(TestData.PEP1 + "," + TestData.PEP2 + ","));
		onEdt(() -> all(frame, JTable.class).get(0).setRowSelectionInterval(0, 0));
		// The selected row provides the spectrum. The file extension chooses the format: .png is
		// read back as an image, and .eps must start with the PostScript header.
		choose(() -> item(frame, "Save spectrum as image").doClick(), dir.resolve("spectrum.png").toString());
		assertTrue(ImageIO.read(dir.resolve("spectrum.png").toFile()) != null);
		choose(() -> item(frame, "Save spectrum as image").doClick(), dir.resolve("spectrum.eps").toString());
		assertTrue(read("spectrum.eps").startsWith("%!PS"));
	}

	@Test
	void pdbDistancesAppearInTheTablesAndSurviveSaving() throws Exception {
		// C-alpha atoms of the two test proteins on two parallel lines 10 Å apart
		String[] codes = "A ALA R ARG N ASN D ASP C CYS Q GLN E GLU G GLY H HIS I ILE L LEU K LYS M MET F PHE P PRO S SER T THR W TRP Y TYR V VAL".split(" ");
		Map<Character, String> aa3 = new HashMap<>();
		for (int i = 0; i < codes.length; i += 2)
			aa3.put(codes[i].charAt(0), codes[i + 1]);
		// Chain A puts 4 residues before PEP1 and chain B puts 5 before PEP2. The sites table
		// gives both link positions as 9, which is residue 9 of each chain.
		String[] chains = { "MSDR" + TestData.PEP1 + "GHPSSIDEALR", "MTPEK" + TestData.PEP2 + "YVDNQFGAHHTGR" };
		StringBuilder pdb = new StringBuilder();
		for (int c = 0; c < 2; c++)
			for (int r = 1; r <= chains[c].length(); r++)
				pdb.append(String.format(Locale.US, "ATOM  %5d  CA  %s %c%4d    %8.3f%8.3f%8.3f%n", 30 * c + r, aa3.get(chains[c].charAt(r - 1)),
						(char) ('A' + c), r, 3.8 * r, 10.0 * c, 0.0));
		Files.writeString(dir.resolve("test.pdb"), pdb);
		File file = dir.resolve("pdb.zhrm").toFile();
		Files.copy(TestData.result().toPath(), file.toPath());

		MainFrame frame = open(file);
		choose(() -> item(frame, "Load PDB file").doClick(), dir.resolve("test.pdb").toString());
		JTable table = all(frame, JTable.class).get(0);
		// The distance appears in column 24 of the result table and column 6 of the sites table.
		assertEquals("10.0 (TEST)", table.getValueAt(0, 24));
		assertEquals("10.0 (TEST)", all(frame, JTable.class).get(1).getValueAt(0, 6));
		onEdt(() -> item(frame, "Save").doClick());
		// Reopening the saved file shows the distance was written into it.
		assertEquals("10.0 (TEST)", all(open(file), JTable.class).get(0).getValueAt(0, 24));
	}

	/**
	 * Returns "" when the file is missing or unreadable, so a missing export fails the contains
	 * assertion instead of throwing.
	 */
	private String read(String name) {
		try {
			return Files.readString(dir.resolve(name));
		} catch (Exception e) {
			return "";
		}
	}
}
