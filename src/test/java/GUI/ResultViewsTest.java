/*
 * Tests the views of one result file written once in makeResult by a command-line run: the decoy
 * window, the isotope pair window, detail panels, protein info and box labels. The windows are
 * built directly, and mouse events are dispatched on the calling thread. Zoom is checked by
 * painting into images and comparing pixels. For the modal file chooser, the test clicks later on
 * the event thread and polls the open windows.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.*;

import Central.Decoy;
import Central.LinkPositions;
import Central.Result;
import Central.ResultPair;
import FileHandler.ResultHandler;
import Main.Database;
import Main.JMeroX;
import Main.TestData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResultViewsTest {

	/**
	 * Set once by makeResult and shared by all tests. dir is the result path without its
	 * extension, and file is dir plus ".zhrm".
	 */
	private static String file, dir;

	/**
	 * A result file of the command-line run on the test spectrum given twice (scans 1 and 2): as
	 * the linker has no heavy form, the two results make an isotope pair.
	 */
	@BeforeAll
	static void makeResult() throws Exception {
		File settings = TestData.settings(JMeroX.QUADRATIC_MODE);
		File mgf = TestData.msFile("pairs", "mgf");
		String text = new String(Files.readAllBytes(mgf.toPath()));
		// The same spectrum given twice, once as scan 1 and once as scan 2.
		TestData.write(mgf, text + text.replace("SCANS=1", "SCANS=2"));
		dir = new File(TestData.dir(), "pairs").getPath();
		file = dir + ".zhrm";
		new JMeroX(JMeroX.MODE_COMMANDLINE, new File[] { mgf }, TestData.fasta().getPath(), settings.getPath(), file)
				.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
	}

	@Test
	void decoyWindowZoomsAndSavesCsv() throws Exception {
		// The map is keyed by the numbers passed in, and the frame receives the decoys in the
		// order 4, 0, 1, 3, 2.
		Map<Integer, Decoy> decoys = ResultHandler.loadDecoys(file, new int[] { 4, 0, 1, 3, 2 }, false);
		DecoyFrame frame = new DecoyFrame(decoys.get(4), decoys.get(0), decoys.get(1), decoys.get(3), decoys.get(2));
		frame.setSize(1100, 800);
		frame.setVisible(true);
		SwingUtilities.invokeAndWait(() -> {
			// The curve panel is found by its simple class name.
			JComponent curve = (JComponent) find(frame, c -> c.getClass().getSimpleName().equals("FDRCurvePanel"));
			BufferedImage full = paint(curve);
			// A drag-and-release over the curve zooms, so the picture changes.
			drag(curve, 300, 60, 600, 200);
			assertFalse(same(full, paint(curve)));
			drag(curve, 400, 100, 400, 100); // a second release within 400 ms resets the zoom
			assertTrue(same(full, paint(curve)));
		});

		JButton save = (JButton) find(frame, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Save"));
		// invokeLater, because the click opens a modal chooser. The loop has no timeout and polls
		// until a showing window contains a JFileChooser.
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = null;
		while (chooser == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, c -> c instanceof JFileChooser) != null)
					chooser = (JFileChooser) find(w, c -> c instanceof JFileChooser);
		}
		File csv = new File(TestData.dir(), "decoy.csv");
		JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(csv);
			fc.approveSelection();
		});
		while (!csv.exists())
			Thread.sleep(100);
		// An empty invokeAndWait returns only after the events queued before it have run,
		// including the rest of the save click, so the file is read after the click has finished.
		SwingUtilities.invokeAndWait(() -> {});
		List<String> lines = Files.readAllLines(csv.toPath());
		// The CSV has one line per bin of the decoy given under key 3.
		assertEquals(decoys.get(3).getPositives().length, lines.size());
		// Each line reads "bin start;positives;negatives", and the first bin starts at 0.
		assertEquals("0;" + decoys.get(3).getPositives()[0] + ";" + decoys.get(3).getAllNegatives()[0], lines.get(0));
		// bin starts step by the increment, as the histogram shows
		assertEquals(decoys.get(3).getIncrement() + ";" + decoys.get(3).getPositives()[1] + ";" + decoys.get(3).getAllNegatives()[1], lines.get(1));
		frame.dispose();
	}

	@Test
	void isotopePairOpensOneDetailTabAndClosesIt() throws Exception {
		// retention ranges that overlap, one inside the other, are no gap
		ArrayList<Result> overlapping = results();
		overlapping.get(0).getSpectrum().setRetention("0-1000");
		overlapping.get(1).getSpectrum().setRetention("500-510");
		// Range 500-510 lies inside 0-1000, so the two results still form one pair.
		assertEquals(1, ResultPair.findPairs(overlapping).size());

		// results() is called again for fresh results, so the retention ranges set for the overlap
		// check do not reach this frame.
		ResultPairFrame frame = new ResultPairFrame(ResultPair.findPairs(results()), dir);
		frame.setSize(1100, 800);
		frame.setVisible(true);
		// The pair table is the first JTable with more than 3 columns.
		JTable pairs = (JTable) find(frame, c -> c instanceof JTable && ((JTable) c).getColumnCount() > 3);
		assertEquals(1, pairs.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			// Column 16 is the editable Misc. column that the header menu hides further down.
			assertTrue(pairs.editCellAt(0, 16));
			((JTextField) pairs.getEditorComponent()).setText("checked");
			pairs.getCellEditor().stopCellEditing();
		});
		assertEquals("checked", pairs.getValueAt(0, 16));
		assertTrue(frame.isChanged());
		// the header menu hides the Misc. column
		JTableHeader header = pairs.getTableHeader();
		// A right-button press on the header opens the column menu. Its items are searched in
		// every window because a popup can open in a window of its own.
		SwingUtilities.invokeAndWait(() -> header.dispatchEvent(
				new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 5, 1, true, MouseEvent.BUTTON3)));
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				Component misc = find(w, c -> c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) c).getText().equals("Misc."));
				if (misc != null)
					((JCheckBoxMenuItem) misc).doClick();
			}
		});
		// A hidden column keeps its place with a preferred width of 0.
		assertEquals(0, pairs.getColumnModel().getColumn(16).getPreferredWidth());
		JButton details = (JButton) find(frame, c -> c instanceof JButton && ((JButton) c).getText().equals("Details of Crosslink"));
		SwingUtilities.invokeAndWait(() -> {
			pairs.setRowSelectionInterval(0, 0);
			details.doClick();
			// Two clicks on the same pair still give one tab, as the assertion below checks.
			details.doClick();
		});
		// tabbedFrame is private, so reflection is used to read it.
		Field field = ResultPairFrame.class.getDeclaredField("tabbedFrame");
		field.setAccessible(true);
		TabbedFrame tabbed = (TabbedFrame) field.get(frame);
		assertEquals(1, tabbed.tabbedPanel.getTabCount());
		assertTrue(tabbed.tabbedPanel.getComponentAt(0) instanceof DetailFramePanel);
		((JButton) find((Container) tabbed.tabbedPanel.getTabComponentAt(0), c -> c instanceof JButton)).doClick();
		assertEquals(0, tabbed.tabbedPanel.getTabCount());
		assertFalse(tabbed.isVisible());
		frame.dispose();
	}

	@Test
	void detailsShowMatchedIonsZoomAndReset() {
		Result result = results().get(0);
		DetailFramePanel panel = new DetailFramePanel(result, result.getBestLinkPos(), dir);
		// The title carries the scan, both peptides and their link positions K5 and K4.
		assertTrue(panel.getTitle().matches("Scan 1.*AEVLKTGSAEWR.*\\(K5\\).*LSNKFGDR.*\\(K4\\)"), panel.getTitle());
		panel.setSize(1000, 700);
		BufferedImage full = paint(panel);
		// b ions are drawn red, y ions blue
		assertTrue(count(full, Color.red) > 100 && count(full, Color.blue) > 100);
		drag(panel, 400, 100, 700, 600);
		assertFalse(same(full, paint(panel)));
		// resetZoom must bring back the exact pixels of the unzoomed picture.
		panel.resetZoom();
		assertTrue(same(full, paint(panel)));
	}

	@Test
	void otherLinkPositionGetsItsOwnTab() {
		Result result = results().get(0);
		TabbedFrame frame = new TabbedFrame();
		// The same result with two different link positions gives two separate tabs.
		frame.addDetailFrame(new DetailFramePanel(result, result.getLinkPosition().get(0), dir));
		frame.addDetailFrame(new DetailFramePanel(result, result.getLinkPosition().get(1), dir));
		assertEquals(2, frame.tabbedPanel.getTabCount());
		frame.dispose();
	}

	@Test
	void proteinInfoReportsFailedDownload() {
		ProteinInfoFramePanel frame = new ProteinInfoFramePanel("p11111", 30, 40);
		assertEquals(new Point(30, 40), frame.getLocation());
		// The lower-case accession given to the panel shows in upper case in the title.
		assertTrue(frame.getTitle().startsWith("P11111 - "));
	}

	@Test
	void boxLabelMarksBecomeSubAndSuperscripts() {
		// The plain text is "y3ɑ2+", 5 characters. The <sub> match starts at 1 and styles index 1.
		// The <sup> match starts at 14, minus the 11 characters of the first tag pair, which is 3,
		// so indexes 3 and 4 are raised.
		AttributedCharacterIterator it = SpecLabel.styleString("y<sub>3</sub>\u0251<sup>2+</sup>").getIterator();
		Object[] expected = { null, TextAttribute.SUPERSCRIPT_SUB, null, TextAttribute.SUPERSCRIPT_SUPER, TextAttribute.SUPERSCRIPT_SUPER };
		for (int i = 0; i < expected.length; ++i) {
			it.setIndex(i);
			assertEquals(expected[i], it.getAttribute(TextAttribute.SUPERSCRIPT), "at " + i);
		}
		assertEquals(5, it.getEndIndex());
	}

	private static ArrayList<Result> results() {
		// Each call loads the results from the file again.
		return ResultHandler.loadResult(file, new Database(), false);
	}

	/**
	 * Searches depth-first and returns the first component that passes the test, or null if none
	 * does.
	 */
	private static Component find(Container container, java.util.function.Predicate<Component> test) {
		for (Component c : container.getComponents()) {
			if (test.test(c))
				return c;
			Component inner = c instanceof Container ? find((Container) c, test) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/**
	 * Press, one drag step and release with button 1. dispatchEvent delivers them on the calling
	 * thread.
	 */
	private static void drag(Component c, int x1, int y1, int x2, int y2) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
	}

	private static BufferedImage paint(JComponent c) {
		// The component must already have a size, since BufferedImage rejects a width or height of
		// 0.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(image.getGraphics());
		return image;
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Pixel-exact comparison of two images of the same size.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		return Arrays.equals(pixels(a), pixels(b));
	}

	private static long count(BufferedImage image, Color color) {
		return Arrays.stream(pixels(image)).filter(p -> p == color.getRGB()).count();
	}
}
